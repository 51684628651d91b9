/*
 * One traffic log entry decoded by LogReader, with helpers that turn its raw numbers into text:
 * byte counts with a binary unit, a packed 32-bit address in dotted form, and a time stamp
 * followed by the connection's duration.
 */
package app.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LogEntry implements Comparable {

	public int uid;

	public int appId;
	public int port;
	public long address;
	public short networkType;
	public short protocol;
	public short direction;
	public long txPackets;
	public long rxPackets;
	public long txBytes;
	public long rxBytes;
	public long startTime;
	public long timestamp;

	public long endTime;

	public static String formatSize(long v) {
		if (v < 1024)
			return v + "B";
		// z is the power of 1024 at or below v: 1536 gives z 1 and "1.5K", 3000000 gives z 2 and
		// "2.9M".
		int z = (int) (Math.log(v) / Math.log(1024));
		return String.format(Locale.ENGLISH, "%.1f%s", v / Math.pow(1024, z), "KMGTPE".charAt(z - 1) + "");
	}

	public static String formatAddress(long distAddress) {
		return "" + ((distAddress >> 24) & 0xFF) + "." + ((distAddress >> 16) & 0xFF) + "." + ((distAddress >> 8) & 0x00FF) + "." + (distAddress & 0xFF);
	}

	public String formatTimeRange() {
		if (startTime == 0)
			return "null";
		// Times are in seconds, hence the multiplication by 1000 for Date.
		String timeStr = new SimpleDateFormat("MM-dd/HH:mm:ss", Locale.ENGLISH).format(new Date(timestamp*1000));
		// The duration runs to endTime, or to timestamp while endTime is 0, and is split into
		// days, hours, minutes and seconds: 90061 becomes "1d1h1m1s", 59 just "59s".
		long diff = (endTime == 0 ? timestamp : endTime) - startTime;
		String timeDiff = "";
		if (diff >= 0x15180) {
			long c = diff / 0x15180;
			timeDiff = "" + c + "d";
			diff -= c * 0x15180;
		}
		if (diff >= 0xE10) {
			long c = diff / 0xE10;
			timeDiff += c + "h";
			diff -= c * 0xE10;

		}
		if (diff >= 0x3C) {
			long c = diff / 0x3C;
			timeDiff += c + "m";
			diff -= c * 0x3C;
		}
		timeDiff += diff + "s";
		timeStr += "("+ timeDiff +")";
		return timeStr;
	}

	public String describeConnection() {
		String s = networkType == 1 ? "Wifi" : "Mobile";
		s += "|";
		s += protocol == 1 ? "TCP" : "UDP";
		s += "|";
		s += direction == 1 ? "Direct" : "Proxy";
		return s;

	}

    // newest first
    @Override
    public int compareTo(Object cb) {
        long diff = ((LogEntry)cb).timestamp - timestamp;
        if (diff < 0)
            return -1;
        else if (diff > 0)
            return 1;
        return 0;
    }

    @Override
    public String toString() {
        return "Log"+uid+": "+describeConnection()+", "+formatAddress(address)+":"+port+", "+formatTimeRange()+", "+ txPackets+"|"+formatSize(txBytes) + ", " + rxPackets+"|"+formatSize(rxBytes);
    }
}
