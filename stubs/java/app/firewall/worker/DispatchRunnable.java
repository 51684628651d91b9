// Stand-in for the image loader library's main-thread runnable that reports an unknown handler message.
package app.firewall.worker;

import android.os.Message;

public class DispatchRunnable implements Runnable {
    private final int kind;
    private final int what;

    public DispatchRunnable(int kind, Message message) {
        this.kind = kind;
        this.what = message.what;
    }

    @Override
    public void run() {
        if (kind == 0) {
            throw new AssertionError("Unknown handler message received: " + what);
        }
        throw new AssertionError("Unhandled stats message." + what);
    }
}
