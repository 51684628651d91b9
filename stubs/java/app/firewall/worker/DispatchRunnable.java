// Stand-in for the image loader library's answer to a message its handlers don't know.
package app.firewall.worker;

import android.os.Message;

public class DispatchRunnable implements Runnable {
    private final int source;
    private final Message message;

    public DispatchRunnable(int source, Message message) {
        this.source = source;
        this.message = message;
    }

    @Override
    public void run() {
        throw new AssertionError("Unknown handler message received by " + (source == 0 ? "dispatcher" : "stats") + ": " + message.what);
    }
}
