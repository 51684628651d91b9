/*
 * Formats a server as host:port, with port defaulting to "53", and appends @proxyName when one is
 * set.
 */
package app.ui;

public final class ServerAddress extends ConfigItem {

	public String proxyName;
	public String host;
	public String port = "53";

	@Override
	public String toString() {
		String str = host + ":" + port;
		if (proxyName != null) {
			str += "@" + proxyName;
		}
		return str;
	}
}
