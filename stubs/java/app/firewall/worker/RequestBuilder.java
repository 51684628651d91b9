// Stand-in for the image loader library's builder.
package app.firewall.worker;

import android.content.Context;

import java.util.List;

public class RequestBuilder {
    private final Context context;
    public List<RetryPolicy> requestHandlers;

    public RequestBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public AppContext build() {
        // Takes a seventh of the VM's maximum heap; the library's builder takes a seventh of the
        // memory class that ActivityManager reports.
        int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 7, Integer.MAX_VALUE);
        return new AppContext(context, requestHandlers, new MemoryCache(maxSize));
    }
}
