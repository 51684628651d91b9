// Stand-in for the support library's DrawableCompat: a tintable copy of a drawable, and its tint.
package drawables;

import android.graphics.drawable.Drawable;

public class DrawableHelper {
    public static final DrawableHelper impl = new DrawableHelper();

    public Drawable wrap(Drawable drawable) {
        // Mutates the drawable here, where DrawableCompat.wrap returns the drawable as it is on
        // API 23 and up.
        return drawable.mutate();
    }

    public static void setTint(Drawable drawable, int color) {
        drawable.setTint(color);
    }
}
