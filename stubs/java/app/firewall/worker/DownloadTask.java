// Stand-in for the image loader library's hunter: loads one URI on the executor for the requests waiting on it.
package app.firewall.worker;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DownloadTask implements Runnable {
    public final DownloadDispatcher dispatcher;
    public final AppContext owner;
    public final String key;
    public final RetryPolicy retryPolicy;
    public DownloadRequest request;
    public ArrayList<DownloadRequest> requests;
    public volatile Bitmap bitmap;
    public volatile Exception responseHandler;
    public Future future;
    public int retryCount = 1;
    public int flags;

    public DownloadTask(DownloadDispatcher dispatcher, DownloadRequest request, RetryPolicy retryPolicy) {
        this.dispatcher = dispatcher;
        this.owner = request.owner;
        this.key = request.key;
        this.request = request;
        this.retryPolicy = retryPolicy;
    }

    public void attach(DownloadRequest other) {
        if (request == null) {
            request = other;
            return;
        }
        if (requests == null) {
            requests = new ArrayList<>();
        }
        requests.add(other);
    }

    public void detachRequest(DownloadRequest other) {
        if (request == other) {
            request = null;
        } else if (requests != null) {
            requests.remove(other);
        }
    }

    public boolean isFinished() {
        return request == null && (requests == null || requests.isEmpty());
    }

    public List<DownloadRequest> allRequests() {
        List<DownloadRequest> all = new ArrayList<>();
        if (request != null) {
            all.add(request);
        }
        if (requests != null) {
            all.addAll(requests);
        }
        return all;
    }

    @Override
    public void run() {
        try {
            bitmap = retryPolicy.load(request != null ? request.uri : requests.get(0).uri);
            dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(bitmap != null ? 4 : 6, this));
        } catch (IOException e) {
            responseHandler = e;
            dispatcher.handler.sendMessage(dispatcher.handler.obtainMessage(5, this));
        }
    }
}
