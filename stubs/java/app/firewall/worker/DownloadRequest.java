// Stand-in for the image loader library's action: one URI wanted by one target view.
package app.firewall.worker;

import android.net.Uri;

public class DownloadRequest {
    public final AppContext owner;
    public final Uri uri;
    public final String key;
    public final Object tag = "icons";
    public final Object target;

    public DownloadRequest(AppContext owner, Uri uri, Object target) {
        this.owner = owner;
        this.uri = uri;
        this.key = uri.toString();
        this.target = target;
    }

    public String getKey() {
        return key;
    }
}
