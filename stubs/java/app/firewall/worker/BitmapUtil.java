// Stand-in for the image loader library's utilities.
package app.firewall.worker;

import android.graphics.Bitmap;

public final class BitmapUtil {
    public static int getSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }
}
