/*
 * Aggregates traffic per remote address: add folds one LogEntry's packet and byte counts into the
 * running totals, keeps the newest timestamp and tracks the protocol, while compareTo orders
 * instances by ascending address.
 */
package app.ui;

public final class ConnectionStats implements Comparable {

	public long address;

	public short netType;
	public long rxPackets;
	public long txPackets;
	public long rxBytes;
	public long txBytes;

	public long lastTime;

	public String[] hosts;
	public String addresses;

	public void add(LogEntry log) {
		txPackets += log.txPackets;
		rxBytes += log.rxBytes;
		rxPackets += log.rxPackets;
		txBytes += log.txBytes;

		if (log.timestamp > lastTime) {
			lastTime = log.timestamp;
		}

		// 3 marks a mix of protocols
		if (netType == 0) {
			netType = log.protocol;
		} else if (netType != log.protocol) {
			netType = 3;
		}
	}

	@Override
	public int compareTo(Object other) {
		// The addresses fit in 32 bits, so the long difference cannot overflow.
		long diff = address - ((ConnectionStats) other).address;
        if (diff < 0)
            return -1;
        else if (diff > 0)
            return 1;
        return 0;
    }

}
