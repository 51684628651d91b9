// Stand-in for the image loader library's network request handler (retried when the network returns).
package app.firewall.worker;

import android.net.NetworkInfo;

public abstract class NetworkRetryPolicy extends RetryPolicy {
    @Override
    public int getRetryCount() {
        return 2;
    }

    @Override
    public boolean shouldRetry(NetworkInfo info) {
        return info == null || info.isConnected();
    }
}
