// Stand-in for the image loader library's request handler: says which URIs it serves and loads them.
package app.firewall.worker;

import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;

public abstract class RetryPolicy {
    public abstract boolean canHandle(Uri uri);

    public abstract Bitmap load(Uri uri) throws IOException;

    public boolean shouldRetry(NetworkInfo info) {
        return false;
    }
}
