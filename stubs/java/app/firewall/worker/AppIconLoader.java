// Stand-in for the image loader library's request creator: loads one Uri into an ImageView.
package app.firewall.worker;

import android.net.Uri;
import android.widget.ImageView;

public class AppIconLoader {
    private final AppContext appContext;
    private final Uri uri;

    public AppIconLoader(AppContext appContext, Uri uri) {
        this.appContext = appContext;
        this.uri = uri;
    }

    public void into(ImageView view) {
        // Runs with no check of the calling thread and none for a null view; the library's into
        // throws in both cases.
        appContext.load(uri, view);
    }
}
