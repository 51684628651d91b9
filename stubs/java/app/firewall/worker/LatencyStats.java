// Stand-in for the image loader library's statistics: counted on their own thread by MessageHandler mode 1.
package app.firewall.worker;

import android.os.Handler;

public class LatencyStats {
    public final Handler handler;
    public long finishCount;
    public long missCount;
    public long delaySamples;
    public long totalDelay;
    public long averageDelay;
    public long sizeSamples;
    public long totalSize;
    public long averageSize;
    public long rttSamples;
    public long totalRtt;
    public long averageRtt;

    public LatencyStats() {
        MessageThread thread = new MessageThread("icon-stats", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new MessageHandler(thread.getLooper(), this, 1);
    }
}
