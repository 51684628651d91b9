// Stand-in for the image loader library's executor, whose thread count follows the network.
package app.firewall.worker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkStateListener extends ThreadPoolExecutor {
    public NetworkStateListener() {
        super(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    // 1 to 4: slow to fast networks.
    public void replaceData(int state) {
        int threads = Math.max(1, state);
        setMaximumPoolSize(Math.max(threads, getCorePoolSize()));
        setCorePoolSize(threads);
        setMaximumPoolSize(threads);
    }
}
