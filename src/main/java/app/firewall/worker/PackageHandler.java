/*
 * Turns a "package" URI into a bitmap of that app's icon: packageUri builds the URI from a package
 * name, canHandleRequest accepts it by scheme alone, and load looks the package up in
 * packageManager and returns either the icon's own bitmap or one drawn from it.
 */
package app.firewall.worker;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;

// The icon loader's request handler for app icons: "package://<package name>".
public final class PackageHandler extends RetryPolicy {
    private static final String SCHEME = "package";

    /**
     * Left null by the constructor; it must be set before load, which dereferences it.
     */
    public PackageManager packageManager;

    public PackageHandler() {
    }

    public static Uri packageUri(String pkg) {
        return new Uri.Builder().scheme(SCHEME).authority(pkg).build();
    }

    @Override
    public boolean canHandleRequest(Uri uri) {
        return SCHEME.equals(uri.getScheme());
    }

    @Override
    public Bitmap load(Uri uri) throws IOException {
        Drawable icon;
        try {
            icon = packageManager.getApplicationInfo(uri.getAuthority(), 0).loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package becomes an unchecked exception, not the declared IOException.
            throw new IllegalStateException("No such package: " + uri.getAuthority(), e);
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // A drawable with no size reports -1; clamping to 1 keeps createBitmap from rejecting it,
        // so such an icon becomes a 1x1 bitmap.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set before drawing because a drawable paints only inside its bounds.
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
