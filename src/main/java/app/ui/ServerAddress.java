package app.ui;

public final class ServerAddress extends ConfigItem {

	public String bindAddress;
	public String host;
	public String port = "53";

	@Override
	public String toString() {
		String str = host + ":" + port;
		if (bindAddress != null) {
			str += "@" + bindAddress;
		}
		return str;
	}
}
