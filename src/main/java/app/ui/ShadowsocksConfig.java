package app.ui;

public final class ShadowsocksConfig extends ConfigItem {

	public String method;
	public String password;

	public String host;
	public String port;
	public String hostOverride;

	public String auth;
	public String obfs;
	public String obfsParam;

	public String getQuery() {
		return "auth=" + auth + "&obfs=" + obfs + "&obfs_param=" + obfsParam;
	}

	/**
	 * For host h, override o and method m the tag is "o(h)#m"; with no override it is "h#m".
	 */
	public String getTag() {
		String tag = method;
		if (hostOverride != null) {
			return hostOverride + "(" + host + ")#" + tag;
		}
		return host + "#" + tag;
	}

	@Override
	public String toString() {
		return "ss://" + method + ":" + password + "@" + host + ":" + port +
				(hostOverride != null ? ",host=" + hostOverride : "") + "?" + getQuery();
	}
}
