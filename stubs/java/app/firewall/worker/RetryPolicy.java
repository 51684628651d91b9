// Stand-in for the image loader library's request handler base class.
package app.firewall.worker;

import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;

public abstract class RetryPolicy {
    public abstract boolean canHandleRequest(Uri uri);

    public abstract Bitmap load(Uri uri) throws IOException;

    public int getRetryCount() {
        return 0;
    }

    public boolean shouldRetry(NetworkInfo info) {
        return false;
    }
}
