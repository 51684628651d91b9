// Stand-in for the image loader library's request creator: one icon URI going into one ImageView.
package app.firewall.worker;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public class AppIconLoader {
    private final AppContext owner;
    private final Uri uri;

    public AppIconLoader(AppContext owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    public void into(ImageView view) {
        String key = uri.toString();
        Bitmap cached;
        synchronized (owner.memoryCache) {
            cached = owner.memoryCache.map.get(key);
        }
        owner.stats.handler.sendEmptyMessage(cached != null ? 0 : 1);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        owner.dispatcher.submit(new DownloadRequest(owner, uri, view));
    }
}
