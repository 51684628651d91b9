// Stand-in for the image loader library's singleton: loads icons through its request handlers on a dispatcher thread.
package app.firewall.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.util.List;

public class AppContext {
    private static volatile AppContext instance;

    // Results come back on the main thread: what 8 is a batch of finished tasks, what 13 requests to resume.
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 8) {
                for (Object item : (List<?>) message.obj) {
                    DownloadTask task = (DownloadTask) item;
                    for (DownloadRequest request : task.allRequests()) {
                        ((ImageView) request.target).setImageBitmap(task.bitmap);
                    }
                }
            } else if (message.what == 13) {
                for (Object item : (List<?>) message.obj) {
                    DownloadRequest request = (DownloadRequest) item;
                    request.owner.dispatcher.submit(request);
                }
            }
        }
    };

    public final Context context;
    public final List<RetryPolicy> requestHandlers;
    public final MemoryCache memoryCache;
    public final LatencyStats stats;
    public final DownloadDispatcher dispatcher;

    AppContext(Context context, List<RetryPolicy> requestHandlers) {
        this.context = context;
        this.requestHandlers = requestHandlers;
        this.memoryCache = new MemoryCache(4 * 1024 * 1024);
        this.stats = new LatencyStats();
        this.dispatcher = new DownloadDispatcher(context, memoryCache, mainHandler);
    }

    public static AppContext getInstance(Context context) {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new RequestBuilder(context).build();
                }
            }
        }
        return instance;
    }

    public static void setInstance(AppContext appContext) {
        synchronized (AppContext.class) {
            instance = appContext;
        }
    }

    public void remove(Uri uri) {
        synchronized (memoryCache) {
            Bitmap bitmap = memoryCache.map.remove(uri.toString());
            if (bitmap != null) {
                memoryCache.size -= BitmapUtil.getSize(bitmap);
            }
        }
    }

    RetryPolicy handlerFor(Uri uri) {
        for (RetryPolicy handler : requestHandlers) {
            if (handler.canHandle(uri)) {
                return handler;
            }
        }
        return null;
    }
}
