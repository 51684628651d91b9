// Stand-in for the image loader library's builder.
package app.firewall.worker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RequestBuilder {
    private final Context context;
    public List<RetryPolicy> requestHandlers;

    public RequestBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    public AppContext build() {
        return new AppContext(context, requestHandlers != null ? requestHandlers : new ArrayList<RetryPolicy>());
    }
}
