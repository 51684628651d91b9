/*
 * Running traffic sums for one uid, filled by accumulate from log entries. compareTo sorts by
 * totalBytes descending, so 500 comes before 200; on a tie the instance with uid -1, which
 * LogReader uses for its overall totals, goes first.
 */
package app.ui;

public final class TrafficTotals implements Comparable {

	public final int uid;
	public long firstSeen, lastSeen;
	public long txPackets, txBytesSum, rxPackets, rxBytesSum;
	public int count;
	public long totalPackets;
	public long totalBytes;

	public TrafficTotals(int uid) {
		this.uid = uid;
	}

	public void accumulate(LogEntry entry) {
		txPackets += entry.txPackets;
		txBytesSum += entry.txBytes;
		rxPackets += entry.rxPackets;
		rxBytesSum += entry.rxBytes;
		totalPackets += entry.txPackets + entry.rxPackets;
		totalBytes += entry.txBytes + entry.rxBytes;
	}

	@Override
	public int compareTo(Object other) {
		// Put most traffic first
		TrafficTotals t = (TrafficTotals) other;
		if (totalBytes < t.totalBytes)
			return 1;
		if (totalBytes > t.totalBytes)
			return -1;
		if (uid == -1)
			return -1;
		if (t.uid == -1)
			return 1;
		return 0;
	}
}
