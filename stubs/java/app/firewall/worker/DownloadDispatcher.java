// Stand-in for the image loader library's dispatcher: its own thread runs MessageHandler mode 0.
package app.firewall.worker;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class DownloadDispatcher {
    public final Context context;
    public final MemoryCache cache;
    public final Handler resultHandler;
    public final NetworkStateListener executor = new NetworkStateListener();
    public final boolean checkNetwork = false;
    public final LinkedHashMap<String, DownloadTask> activeTasks = new LinkedHashMap<>();
    public final Set<Object> pausedTags = new HashSet<>();
    public final LinkedHashMap<String, DownloadRequest> waitingRequests = new LinkedHashMap<>();
    public final LinkedHashMap<String, DownloadRequest> pendingRequests = new LinkedHashMap<>();
    public final ArrayList<DownloadTask> deferredTasks = new ArrayList<>();
    public final Handler handler;

    public DownloadDispatcher(Context context, MemoryCache cache, Handler resultHandler) {
        this.context = context;
        this.cache = cache;
        this.resultHandler = resultHandler;
        MessageThread thread = new MessageThread("icon-dispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.handler = new MessageHandler(thread.getLooper(), this, 0);
    }

    public void submit(DownloadRequest request) {
        handler.sendMessage(handler.obtainMessage(1, request));
    }

    // On the dispatcher thread: joins a running task for the same key, or starts one.
    public void process(DownloadRequest request, boolean fromSubmit) {
        if (pausedTags.contains(request.tag)) {
            waitingRequests.put(request.getKey(), request);
            return;
        }
        DownloadTask task = activeTasks.get(request.key);
        if (task != null) {
            task.attach(request);
            return;
        }
        RetryPolicy policy = request.owner.handlerFor(request.uri);
        if (policy == null || executor.isShutdown()) {
            return;
        }
        task = new DownloadTask(this, request, policy);
        task.future = executor.submit(task);
        activeTasks.put(request.key, task);
    }

    public void onComplete(DownloadTask task) {
        deferredTasks.add(task);
        if (!handler.hasMessages(7)) {
            handler.sendEmptyMessageDelayed(7, 200);
        }
    }

    public void finish(DownloadTask task, boolean retry) {
        activeTasks.remove(task.key);
        if (retry) {
            for (DownloadRequest request : task.allRequests()) {
                pendingRequests.put(request.getKey(), request);
            }
        }
    }

    public void scheduleRetry(DownloadTask task) {
        handler.sendMessageDelayed(handler.obtainMessage(5, task), 500);
    }
}
