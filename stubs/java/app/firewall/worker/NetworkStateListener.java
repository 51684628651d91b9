// Stand-in for the image loader library's executor service, sized by network type.
package app.firewall.worker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkStateListener extends ThreadPoolExecutor {
    public NetworkStateListener() {
        // Tasks wait in a plain FIFO queue; the library's executor keeps them in a priority queue
        // ordered by request priority.
        super(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
            Thread thread = new Thread(runnable, "IconLoader-Worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void replaceData(int threads) {
        if (threads > getMaximumPoolSize()) {
            setMaximumPoolSize(threads);
            setCorePoolSize(threads);
        } else {
            setCorePoolSize(threads);
            setMaximumPoolSize(threads);
        }
    }
}
