/*
 * Plain holder for one record, filled field by field by LogReader.readRecordHeader.
 */
package app.ui;

public final class LogRecordHeader {

	public int uid;
	public short type;
	public short flags;
	public long timestamp;
	public short mode;
	public short status;
	public int port;
	public byte[] payload;
	public long extra;
}
