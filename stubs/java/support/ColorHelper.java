// Stand-in for the support library's ContextCompat: a colour resource.
package support;

import android.content.Context;

public final class ColorHelper {
    private ColorHelper() {
    }

    public static int getColor(Context context, int id) {
        // Calls Context.getColor on every API level; ContextCompat uses the resources' getColor
        // below API 23.
        return context.getColor(id);
    }
}
