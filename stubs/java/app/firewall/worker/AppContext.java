// Stand-in for the image loader library's singleton (the loader that owns the cache, dispatcher and stats).
package app.firewall.worker;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AppContext {
    private static volatile AppContext instance;

    // Main-thread handler; it is also the dispatcher's resultHandler (8 = batch complete, 13 = resume).
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 3 falls through to the AssertionError here; the library's main handler
            // treats it as a request whose target was garbage collected and cancels that request.
            if (msg.what == 8) {
                for (DownloadTask task : (List<DownloadTask>) msg.obj) {
                    ((AppContext) task.owner).complete(task);
                }
            } else if (msg.what == 13) {
                for (DownloadRequest request : (List<DownloadRequest>) msg.obj) {
                    request.target.resume(request);
                }
            } else {
                throw new AssertionError("Unknown handler message received: " + msg.what);
            }
        }
    };

    public final Context context;
    public final MemoryCache memoryCache;
    public final List<RetryPolicy> requestHandlers;
    public final LatencyStats stats;
    public final DownloadDispatcher dispatcher;
    private final Map<ImageView, DownloadRequest> targets = new WeakHashMap<>();

    AppContext(Context context, List<RetryPolicy> requestHandlers, MemoryCache memoryCache) {
        this.context = context;
        this.requestHandlers = requestHandlers != null ? requestHandlers : new ArrayList<RetryPolicy>();
        this.memoryCache = memoryCache;
        this.stats = new LatencyStats();
        this.dispatcher = new DownloadDispatcher(context, new NetworkStateListener(), mainHandler, memoryCache, stats);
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
        // Overwrites any instance already set; the library's setter throws IllegalStateException
        // once the singleton exists.
        synchronized (AppContext.class) {
            instance = appContext;
        }
    }

    public void remove(Uri uri) {
        // Drops only the entry keyed by the exact Uri string; the library's invalidate removes
        // every cached key that begins with that Uri followed by its key separator.
        String key = uri.toString();
        synchronized (memoryCache) {
            Bitmap previous = memoryCache.map.remove(key);
            if (previous != null) {
                memoryCache.size -= BitmapUtil.getSize(previous);
            }
        }
    }

    Bitmap cached(String key) {
        synchronized (memoryCache) {
            return memoryCache.map.get(key);
        }
    }

    RetryPolicy handlerFor(Uri uri) {
        for (RetryPolicy handler : requestHandlers) {
            if (handler.canHandleRequest(uri)) {
                return handler;
            }
        }
        return null;
    }

    // Main thread: show a cached bitmap at once, or queue a request for the view.
    void load(Uri uri, ImageView view) {
        DownloadRequest old = targets.remove(view);
        if (old != null) {
            old.cancelled = true;
            dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(2, old));
        }
        String key = uri.toString();
        Bitmap bitmap = cached(key);
        if (bitmap != null) {
            stats.handler.sendEmptyMessage(0);
            view.setImageBitmap(bitmap);
            return;
        }
        stats.handler.sendEmptyMessage(1);
        view.setImageDrawable(null);
        enqueue(new DownloadRequest(this, view, uri, key));
    }

    void enqueue(DownloadRequest request) {
        ImageView view = request.view.get();
        if (view == null) {
            return;
        }
        targets.put(view, request);
        dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(1, request));
    }

    void resume(DownloadRequest request) {
        Bitmap bitmap = cached(request.key);
        if (bitmap != null) {
            deliver(request, bitmap);
        } else {
            enqueue(request);
        }
    }

    void complete(DownloadTask task) {
        deliver(task.request, task.bitmap);
        if (task.requests != null) {
            for (DownloadRequest request : task.requests) {
                deliver(request, task.bitmap);
            }
        }
    }

    private void deliver(DownloadRequest request, Bitmap bitmap) {
        if (request == null || request.cancelled) {
            return;
        }
        ImageView view = request.view.get();
        if (view == null) {
            return;
        }
        if (targets.get(view) == request) {
            targets.remove(view);
        }
        // A null bitmap always shows the platform default app icon; the library shows the
        // request's error drawable only when one was set, and otherwise leaves the view unchanged.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }
}
