// Stand-in for the image loader library's hunter: loads one key's bitmap on the executor.
package app.firewall.worker;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class DownloadTask implements Runnable {
    public final Object owner;
    public final DownloadDispatcher dispatcher;
    public final String key;
    public final Uri uri;
    public final RetryPolicy retryPolicy;
    public int retryCount;
    public int flags;
    public DownloadRequest request;
    public ArrayList<DownloadRequest> requests;
    public volatile Future<?> future;
    public volatile Bitmap bitmap;
    public volatile Exception responseHandler;

    DownloadTask(DownloadRequest request, DownloadDispatcher dispatcher, RetryPolicy retryPolicy) {
        this.owner = request.target;
        this.dispatcher = dispatcher;
        this.request = request;
        this.key = request.key;
        this.uri = request.uri;
        this.retryPolicy = retryPolicy;
        this.retryCount = retryPolicy != null ? retryPolicy.getRetryCount() : 0;
    }

    @Override
    public void run() {
        MessageHandler handler = dispatcher.handler;
        try {
            // flags bit 1: skip the memory cache
            Bitmap result = (flags & 1) == 0 ? ((AppContext) owner).cached(key) : null;
            if (result == null) {
                if (retryPolicy == null) {
                    throw new IllegalStateException("Unrecognized type of request: " + uri);
                }
                result = retryPolicy.load(uri);
                if (result != null) {
                    dispatcher.stats.handler.sendMessage(dispatcher.stats.handler.obtainMessage(2, BitmapUtil.getSize(result), 0));
                }
            }
            bitmap = result;
            handler.sendMessage(handler.obtainMessage(result != null ? 4 : 6, this));
        } catch (IOException e) {
            responseHandler = e;
            handler.sendMessage(handler.obtainMessage(5, this));
        } catch (Exception e) {
            // Only Exception is caught, so an OutOfMemoryError escapes the task; the library's
            // hunter catches it and reports the load as failed.
            responseHandler = e;
            handler.sendMessage(handler.obtainMessage(6, this));
        }
    }

    void attachRequest(DownloadRequest other) {
        if (request == null) {
            request = other;
            return;
        }
        if (requests == null) {
            requests = new ArrayList<>(3);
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

    // True when no request is left and the running load could be cancelled.
    public boolean isFinished() {
        return request == null && (requests == null || requests.isEmpty()) && future != null && future.cancel(false);
    }
}
