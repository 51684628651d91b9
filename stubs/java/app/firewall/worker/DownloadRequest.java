// Stand-in for the image loader library's action: one ImageView waiting for one Uri.
package app.firewall.worker;

import android.net.Uri;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class DownloadRequest {
    public final AppContext target;
    public final WeakReference<ImageView> view;
    public final Uri uri;
    public final String key;
    public final Object tag;
    volatile boolean cancelled;

    DownloadRequest(AppContext target, ImageView view, Uri uri, String key) {
        this.target = target;
        this.view = new WeakReference<>(view);
        this.uri = uri;
        this.key = key;
        // Always the request itself; the library's action uses a tag given by the caller when
        // there is one.
        this.tag = this;
    }

    // The target view, used as the key of the waiting and pending maps.
    public Object getKey() {
        return view.get();
    }
}
