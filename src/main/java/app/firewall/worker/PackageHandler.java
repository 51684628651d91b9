package app.firewall.worker;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;

/**
 * Serves "package://<name>" URIs to the icon loader with the installed package's icon.
 */
public final class PackageHandler extends RetryPolicy {
    public PackageManager packageManager;

    public static Uri packageUri(String pkg) {
        return new Uri.Builder().scheme("package").authority(pkg).build();
    }

    @Override
    public boolean canHandle(Uri uri) {
        return "package".equals(uri.getScheme());
    }

    @Override
    public Bitmap load(Uri uri) throws IOException {
        Drawable icon;
        try {
            icon = packageManager.getApplicationIcon(uri.getAuthority());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }
}
