// Part of the server stand-in for tests/runs, not the real server.
package stub;

/** Settings: system properties "stub.<name>", then args "--<name> <value>" or "--<name>=<value>"; a bare flag means true. Port 0 = any free port. */
public class Settings {
	static final String[] NAMES = {"port", "api", "rtsp", "refuse-subscriptions", "server-ip", "user", "password", "video-port",
		"transmit-port", "locator-port", "server-name", "utc-offset", "alarm-interval", "bind"};

	public int port = 8433, api = 7, videoPort = 8554, transmitPort = 8556, locatorPort = 32325, utcOffset = 0, alarmInterval = 60;
	public boolean rtsp = true, refuseSubscriptions = false;
	public String serverIp = "127.0.0.1", user = "admin", password = "admin", serverName = "Stub Server", bind = "0.0.0.0";

	public static Settings parse(String[] args) {
		Settings s = new Settings();
		for (String k : NAMES) if (System.getProperty("stub." + k) != null) s.set(k, System.getProperty("stub." + k));
		for (int i = 0; i < args.length; i++) {
			String k = args[i].replaceFirst("^--", "");
			int eq = k.indexOf('=');
			if (eq > 0) s.set(k.substring(0, eq), k.substring(eq + 1));
			else s.set(k, i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true");
		}
		return s;
	}

	public Settings set(String k, String v) {
		switch (k) {
		case "port": port = Integer.parseInt(v); break;
		case "api": api = Integer.parseInt(v); break;
		case "rtsp": rtsp = Boolean.parseBoolean(v); break;
		case "refuse-subscriptions": refuseSubscriptions = Boolean.parseBoolean(v); break;
		case "server-ip": serverIp = v; break;
		case "user": user = v; break;
		case "password": password = v; break;
		case "video-port": videoPort = Integer.parseInt(v); break;
		case "transmit-port": transmitPort = Integer.parseInt(v); break;
		case "locator-port": locatorPort = Integer.parseInt(v); break;
		case "server-name": serverName = v; break;
		case "utc-offset": utcOffset = Integer.parseInt(v); break;
		case "alarm-interval": alarmInterval = Integer.parseInt(v); break;
		case "bind": bind = v; break;
		default: throw new IllegalArgumentException("unknown setting " + k);
		}
		return this;
	}
}
