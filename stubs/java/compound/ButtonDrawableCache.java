// Stand-in for the support library's CompoundButtonCompat: the cached reflective field of a button's drawable.
package compound;

import java.lang.reflect.Field;

public final class ButtonDrawableCache {
    public static boolean fieldFetched;
    public static Field buttonDrawableField;

    private ButtonDrawableCache() {
    }
}
