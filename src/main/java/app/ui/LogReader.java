/*
 * Decodes two log buffers held by Firewall. loadEntries reads a header and a ring of fixed 40-byte
 * entries from primaryBuffer, groups them per app id and per address, and sorts them newest first;
 * loadRecords walks a ring of variable-length records in secondaryBuffer and returns them
 * reversed. Both methods are synchronized and cache their result, parsing again only when the
 * header's position fields change or nothing was parsed yet.
 */
package app.ui;

import android.util.SparseArray;

import co.torverel.firewall.Firewall;

import stats.TrafficStats;
import collection.UidStats;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class LogReader {

	public int recordCount;
	public int entryCount;

	public int entryOffset;
	public int entrySize;
	public int logVersion;
	public TrafficStats trafficStats;
	public SparseArray uidMap;
	public ArrayList records;
	public LogEntry[] entries;

	public int recordsOffset;
	public int recordsSize;

	public static LogRecordHeader readRecordHeader(Firewall firewall) {

		ByteBuffer bb = firewall.secondaryBuffer;
		LogRecordHeader result = new LogRecordHeader();
		// Every field is masked so it reads as unsigned; the fixed part takes 12 bytes.
		result.uid = bb.getShort() & 0xffff;
		result.type = (short)(bb.get()&0xff);
		result.flags = (short)(bb.get()&0xff);
		result.timestamp = bb.getInt() & 0xffffffffL;
		bb.get(); // skipped byte
		result.status = (short)(bb.get() & 0xff);
		result.mode = (short)(bb.get() & 0xff);
		// the size byte is read for every record
		short psize = (short)(bb.get() & 0xff);
		// Mode 1 ends with a 4-byte extra and a 2-byte port and ignores psize; any other mode ends
		// with psize payload bytes, so the buffer moves 18 or 12+psize bytes.
		if (result.mode == 1) {
			result.extra = bb.getInt() & 0xffffffffL;
			result.port = bb.getShort() & 0xffff;
		} else {
			result.payload = new byte[psize];
			bb.get(result.payload);
		}
		
		return result;
	}

	public LogEntry readEntry(Firewall firewall, int i) {
		LogEntry result = new LogEntry();
		ByteBuffer mbb = firewall.primaryBuffer;
		// Reading starts at slot entrySize and runs to entryCount before wrapping to slot 0:
		// entryCount 100 and entrySize 98 give ids 99, 100, then 1 with the buffer reset to byte
		// 52.
		int entId = i + entrySize + 1;
		// wrap around to the first entry after the header
		if (entId == entryCount + 1) {
			mbb.position(52);
		}
		if (entId > entryCount) {
			entId -= entryCount;
		}
		result.uid = entId;
    	// Each entry is 40 bytes read in this fixed order from the current position.
    	result.appId = mbb.getShort() & 0xffff;
    	result.port = mbb.getShort() & 0xffff;
    	result.address = mbb.getInt() & 0xffffffffL;
    	result.networkType = (short) (mbb.get() & 0xff);
    	result.protocol = (short) (mbb.get() & 0xff);
    	result.direction = (short) (mbb.get() & 0xff);
    	mbb.get(); // skipped byte
    	result.startTime = mbb.getInt() & 0xffffffffL;
    	result.endTime = mbb.getInt() & 0xffffffffL;
    	result.timestamp = mbb.getInt() & 0xffffffffL;
    	result.txPackets = mbb.getInt() & 0xffffffffL;
    	result.rxPackets = mbb.getInt() & 0xffffffffL;
    	result.txBytes = mbb.getInt() & 0xffffffffL;
    	result.rxBytes = mbb.getInt() & 0xffffffffL;

    	return result;
    }

	public synchronized LogEntry[] loadEntries(Firewall firewall) {
		ByteBuffer mbb = firewall.primaryBuffer;
		mbb.clear();
		int oldEntrySize = entrySize;
		int oldOffset = entryOffset;
		recordCount = (int)(mbb.getInt() & 0xffffffffL);
		entryCount = (int)(mbb.getInt() & 0xffffffffL);
		entryOffset = (int)(mbb.getInt() & 0xffffffffL);
		entrySize = (int)(mbb.getInt() & 0xffffffffL);
		logVersion = (int)(mbb.getInt() & 0xffffffffL);

		// entrySize and entryOffset act as the change marker; if both match the last call, the
		// cached sorted array is returned untouched.
		if (oldEntrySize != entrySize || oldOffset != entryOffset || entries == null) {
			// Entry slots start at byte 52, so this seeks to slot entrySize, where readEntry
			// expects the first read.
			mbb.position(52 + entrySize * 40);

			System.nanoTime();
			entries = new LogEntry[entryOffset];
			uidMap = new SparseArray();
			trafficStats = new TrafficStats();
			trafficStats.totals = new TrafficTotals(-1);
			trafficStats.byUid = new SparseArray();

			for (int i = 0; i < entryOffset; i++) {
				LogEntry log = readEntry(firewall, i);
				entries[i] = log;
				// uidMap buckets entries by appId, and each bucket maps an address to its
				// ConnectionStats.
				UidStats uidBucket = (UidStats) uidMap.get(log.appId);
				if (uidBucket == null) {
					uidBucket = new UidStats();
					uidMap.put(log.appId, uidBucket);
				}

				ConnectionStats conn = (ConnectionStats) uidBucket.get(log.address);
				if (conn == null) {
					conn = new ConnectionStats();
					conn.address = log.address;
					uidBucket.put(log.address, conn);
				}
				conn.add(log);
				trafficStats.addEntry(log);
			}
			System.nanoTime();
			Arrays.sort(entries);
			System.nanoTime();
			return entries;
		} else {

			return entries;
		}
	}

	public synchronized ArrayList loadRecords(Firewall firewall) {

		MappedByteBuffer bb = firewall.secondaryBuffer;
		bb.clear();
		int oldOff = recordsOffset;
		int oldSize = recordsSize;
		bb.get(); // skipped byte
		bb.get(); // skipped byte
		recordsOffset = bb.getShort() & 0xffff;
		recordsSize = bb.getShort() & 0xffff;
		bb.getShort(); // skipped short
		// recordsOffset and recordsSize act as the change marker, as entrySize and entryOffset do
		// for the entries.
		if (oldOff != recordsOffset || oldSize != recordsSize || records == null) {
			bb.position(8 + recordsOffset);
			records = new ArrayList();


			if (recordsOffset == 0 && recordsSize == 0) {
				return records;
			}

			System.nanoTime();
			do {
				LogRecordHeader rec = readRecordHeader(firewall);
				records.add(rec);
				// Stops once the position lands exactly on 9 + recordsSize, wraps back to byte 8
				// past 65007, and stops after 4000 records in any case.
				if (bb.position() == (1+8) + recordsSize) {
					break;
				} else if (bb.position() > 65007) {
					// wrap around to the start of the record area
					bb.position(8);
				}
			} while (records.size() < 4000);

			System.nanoTime();
			// Reversed so the last record read comes first.
			Collections.reverse(records);
			System.nanoTime();
			records.size();
			return records;
		} else {
			return records;
		}
	}

	@Override
	public String toString() {
		return "Logs: " + recordCount + ", " + entryCount + ", " + entryOffset + ", " + entrySize + ", " + logVersion;
	}
}
