/*
 * resolveId returns 1 for any arguments, and resolveName returns null for any id.
 */
package app.text;

import android.content.Context;

public class ResourceResolver {
    public int resolveId(Context context, String type, String name) {
        return 1;
    }

    public String resolveName(String id) {
        return null;
    }
}
