// Stand-in for the image loader library's dispatcher; its messages are handled by MessageHandler mode 0.
package app.firewall.worker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadDispatcher {
    public final Context context;
    public final NetworkStateListener executor;
    public final Handler resultHandler;
    public final MemoryCache cache;
    public final LatencyStats stats;
    public final boolean checkNetwork;
    public final Map<String, DownloadTask> activeTasks = new LinkedHashMap<>();
    public final Set<Object> pausedTags = new HashSet<>();
    public final Map<Object, DownloadRequest> waitingRequests = new LinkedHashMap<>();
    public final Map<Object, DownloadRequest> pendingRequests = new LinkedHashMap<>();
    public final List<DownloadTask> deferredTasks = new ArrayList<>();
    public final MessageHandler handler;

    DownloadDispatcher(Context context, NetworkStateListener executor, Handler resultHandler, MemoryCache cache, LatencyStats stats) {
        this.context = context;
        this.executor = executor;
        this.resultHandler = resultHandler;
        this.cache = cache;
        this.stats = stats;
        this.checkNetwork = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        MessageThread thread = new MessageThread("IconLoader-Dispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        thread.setDaemon(true);
        thread.start();
        this.handler = new MessageHandler(thread.getLooper(), this, 0);
    }

    // Submit: join a running task for the same key, or start a new one.
    public void process(DownloadRequest request, boolean dismissFailed) {
        // dismissFailed is ignored here; the library's dispatcher removes the view's earlier
        // failed request when it is true.
        if (pausedTags.contains(request.tag)) {
            waitingRequests.put(request.getKey(), request);
            return;
        }
        DownloadTask task = activeTasks.get(request.key);
        if (task != null) {
            task.attachRequest(request);
            return;
        }
        if (executor.isShutdown()) {
            return;
        }
        task = new DownloadTask(request, this, request.target.handlerFor(request.uri));
        task.future = executor.submit(task);
        activeTasks.put(request.key, task);
    }

    public void onComplete(DownloadTask task) {
        if (task.future != null && task.future.isCancelled()) {
            return;
        }
        deferredTasks.add(task);
        // The batch message is sent at once; the library's dispatcher sends it with a delay, so
        // tasks that finish close together are delivered in one batch.
        if (!handler.hasMessages(7)) {
            handler.sendEmptyMessage(7);
        }
    }

    public void finish(DownloadTask task, boolean willReplay) {
        activeTasks.remove(task.key);
        onComplete(task);
    }

    public void scheduleRetry(DownloadTask task) {
        if (task.request != null) {
            pendingRequests.put(task.request.getKey(), task.request);
        }
        if (task.requests != null) {
            for (DownloadRequest request : task.requests) {
                pendingRequests.put(request.getKey(), request);
            }
        }
    }
}
