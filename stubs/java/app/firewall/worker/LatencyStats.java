// Stand-in for the image loader library's stats; updated by MessageHandler mode 1 on its own thread.
package app.firewall.worker;

import android.os.Process;

public class LatencyStats {
    public long finishCount;
    public long missCount;
    public int delaySamples;
    public long totalDelay;
    public long averageDelay;
    public int sizeSamples;
    public long totalSize;
    public long averageSize;
    public int rttSamples;
    public long totalRtt;
    public long averageRtt;
    public final MessageHandler handler;

    LatencyStats() {
        MessageThread thread = new MessageThread("IconLoader-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        thread.setDaemon(true);
        thread.start();
        handler = new MessageHandler(thread.getLooper(), this, 1);
    }
}
