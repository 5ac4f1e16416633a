// Part of the server stand-in for tests/runs, not the real server.
package stub;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javax.net.ssl.*;

/** HTTPS stand-in of the surveillance server with in-memory state, plus the locator and the transmit receiver. */
public class StubServer {
	public static final DateTimeFormatter API_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String[] ALARM_TYPES = {"Motion", "Line crossing", "Video loss", "Tampering", "Object left"};
	static final char[] KEY_PW = "stubstub".toCharArray();
	static KeyStore s_keyStore;

	public static class Preset {
		public final String id, name;
		public final int pan, tilt, zoom;
		Preset(String id, String name, int pan, int tilt, int zoom) { this.id = id; this.name = name; this.pan = pan; this.tilt = tilt; this.zoom = zoom; }
	}

	public static class Cam {
		public final int id;
		public final String name, manufacturer;
		public final List<Preset> presets = new ArrayList<>();
		public volatile int pan, tilt, zoom = 1;
		public volatile String preset = "", lastCommand;
		Cam(int id, String name, String manufacturer) { this.id = id; this.name = name; this.manufacturer = manufacturer; }
		public boolean isPtz() { return !presets.isEmpty(); }
		public boolean isMobile() { return manufacturer.equals("Mobile"); }
	}

	public static class AlarmRec {
		public final int id;
		public final String name, cameraId;
		public final Instant time;
		public volatile String comment = "", ackReason, ackTime, ackBy;
		AlarmRec(int id, String name, String cameraId, Instant time) { this.id = id; this.name = name; this.cameraId = cameraId; this.time = time; }
	}

	/** A digital input/output (type "Input"/"Output", state) or a rule (type "Rule", state = enabled). */
	public static class Point {
		public final String id, name, type;
		public volatile boolean state;
		Point(String id, String name, String type, boolean state) { this.id = id; this.name = name; this.type = type; this.state = state; }
	}

	public final Settings settings;
	public final ZoneOffset zone;
	public final List<Cam> cameras = new CopyOnWriteArrayList<>();
	public final List<AlarmRec> alarms = new CopyOnWriteArrayList<>();
	public final List<Point> dios = new CopyOnWriteArrayList<>(), rules = new CopyOnWriteArrayList<>();
	public final Map<Integer, String> subscriptions = new ConcurrentHashMap<>();
	final AtomicInteger m_nextAlarm = new AtomicInteger(1), m_nextSub = new AtomicInteger(1);
	HttpsServer m_http;
	ExecutorService m_pool;
	ScheduledExecutorService m_timer;
	public Locator locator;
	public TransmitReceiver transmit;
	public RtspProxy rtsp;

	StubServer(Settings s) {
		settings = s;
		zone = ZoneOffset.ofTotalSeconds(s.utcOffset * 60);
		cameras.add(new Cam(1, "Entrance", "Stub"));
		Cam ptz = new Cam(2, "Parking PTZ", "Stub");
		ptz.presets.add(new Preset("1", "Home", 0, 0, 1));
		ptz.presets.add(new Preset("2", "Gate", -60, -10, 4));
		ptz.presets.add(new Preset("3", "Loading bay", 90, -20, 8));
		cameras.add(ptz);
		cameras.add(new Cam(3, "Lobby", "Stub"));
		cameras.add(new Cam(4, "Warehouse", "Stub"));
		cameras.add(new Cam(5, "Phone camera", "Mobile"));
		dios.add(new Point("1", "Door contact", "Input", false));
		dios.add(new Point("2", "Motion sensor", "Input", true));
		dios.add(new Point("3", "Siren", "Output", false));
		dios.add(new Point("4", "Gate relay", "Output", false));
		dios.add(new Point("5", "Floodlight", "Output", true));
		rules.add(new Point("1", "Record on motion", "Rule", true));
		rules.add(new Point("2", "After-hours alarm", "Rule", false));
		rules.add(new Point("3", "Email on tampering", "Rule", true));
		ZonedDateTime now = ZonedDateTime.now(zone);
		Random r = new Random(7);
		for (int d = 3; d >= 0; d--)
			for (int k = 0; k < 6; k++) {
				ZonedDateTime t = now.toLocalDate().minusDays(d).atStartOfDay(zone).plusMinutes(k * 240 + r.nextInt(200)).plusSeconds(r.nextInt(60));
				if (t.isBefore(now.minusMinutes(3))) addAlarm(t.toInstant().plusMillis(r.nextInt(1000)));
			}
		addAlarm(now.minusMinutes(2).toInstant());
	}

	public static StubServer start(Settings s) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StubServer st = new StubServer(s);
		st.transmit = new TransmitReceiver(s);
		st.locator = new Locator(s);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), KEY_PW);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		st.m_http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(s.bind), s.port), 50);
		st.m_http.setHttpsConfigurator(new HttpsConfigurator(ssl));
		st.m_http.setExecutor(st.m_pool = Executors.newCachedThreadPool(daemon("stub-http")));
		st.m_http.createContext("/", st::handle);
		st.m_http.start();
		st.m_timer = Executors.newSingleThreadScheduledExecutor(daemon("stub-alarms"));
		if (s.alarmInterval > 0) st.m_timer.scheduleAtFixedRate(st::addAlarm, s.alarmInterval, s.alarmInterval, TimeUnit.SECONDS);
		if (s.rtsp) st.startRtsp();
		return st;
	}

	void startRtsp() throws IOException {
		rtsp = RtspProxy.start(settings.videoPort, settings.user, settings.password, id -> camera(id) == null ? null : camera(id).name);
	}

	public void stop() {
		m_http.stop(0);
		m_pool.shutdownNow();
		m_timer.shutdownNow();
		locator.close();
		if (rtsp != null) rtsp.stop();
		try { transmit.close(); } catch (IOException e) { /* already closed */ }
	}

	public static void main(String[] args) throws Exception {
		StubServer st = start(Settings.parse(args));
		Runtime.getRuntime().addShutdownHook(new Thread(st::stop));
		Settings s = st.settings;
		System.out.println("Stub server: HTTPS " + s.bind + ":" + st.httpPort() + ", locator UDP " + st.locator.port() + ", transmit TCP "
			+ st.transmit.port() + ", API " + s.api + ", RTSP " + (s.rtsp ? s.videoPort : "off") + ", login " + s.user);
		Thread.currentThread().join();
	}

	static ThreadFactory daemon(String name) {
		return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
	}

	/** A self-signed certificate, made once per process by keytool. */
	static synchronized KeyStore keyStore() throws Exception {
		if (s_keyStore != null) return s_keyStore;
		File f = File.createTempFile("stub-cert", ".p12");
		f.delete();
		File tool = new File(System.getProperty("java.home"), "bin/keytool");
		Process p = new ProcessBuilder(tool.exists() ? tool.getPath() : "keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
			"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
			"-keystore", f.getPath(), "-storepass", new String(KEY_PW), "-keypass", new String(KEY_PW)).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(f)) { ks.load(in, KEY_PW); }
		f.delete();
		return s_keyStore = ks;
	}

	// ---- state for tests and the RTSP part ----

	public int httpPort() { return m_http.getAddress().getPort(); }
	public long transmitFrames() { return transmit.frames.get(); }
	public long transmitBytes() { return transmit.bytes.get(); }
	public String lastPtzCommand(int cameraId) { Cam c = camera(cameraId); return c == null ? null : c.lastCommand; }

	public Cam camera(int id) {
		for (Cam c : cameras) if (c.id == id) return c;
		return null;
	}

	public AlarmRec addAlarm() {
		return addAlarm(Instant.now());
	}

	AlarmRec addAlarm(Instant t) {
		int id = m_nextAlarm.getAndIncrement();
		Cam c = cameras.get(id % cameras.size());
		AlarmRec a = new AlarmRec(id, ALARM_TYPES[id % ALARM_TYPES.length] + " at " + c.name, Integer.toString(c.id), t.truncatedTo(ChronoUnit.MILLIS));
		alarms.add(a);
		return a;
	}

	public String format(Instant t) { return API_DATE.format(t.atZone(zone)); }
	String shown(Instant t) { return SHOWN.format(t.atZone(zone)); }

	/** Title, time text and extra lines of a camera picture, live (recorded == null) or recorded. */
	public String[] cameraText(Cam c, Instant recorded) {
		String extra = recorded != null ? "Recorded" : c.isPtz() ? String.format("Pan %d Tilt %d Zoom %dx%s", c.pan, c.tilt, c.zoom, c.preset.isEmpty() ? "" : "\nPreset " + c.preset)
			: c.isMobile() ? "Frames received " + transmit.frames.get() : "Live";
		return new String[] {c.name, shown(recorded != null ? recorded : Instant.now()), extra};
	}

	public byte[] cameraJpeg(int deviceId, Instant recorded, int w, int h) {
		String[] t = cameraText(camera(deviceId), recorded);
		return Frames.drawFrameJpeg(t[0], t[1], w, h, t[2]);
	}

	// ---- JSON ----

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	Map<String, Object> serverJson() {
		return map("ApiVersion", settings.api, "ServerAgent", "Stub Server/1.0", "AlarmsLink", "/api/alarms", "CamerasLink", "/api/cameras",
			"DigitalIOsLink", "/api/dio", "RulesLink", "/api/rules", "UtcOffset", settings.utcOffset, "StatusCode", 200, "Status", "OK",
			"FarmId", 1, "VendorType", "Stub", "Licensed", true, "RTSPPort", settings.rtsp ? settings.videoPort : 0,
			"VideoProxyListeningPort", settings.videoPort, "ServerId", "stub-1");
	}

	Map<String, Object> camJson(Cam c) {
		String l = "/api/cameras/" + c.id;
		return map("Id", Integer.toString(c.id), "Name", c.name, "Link", l, "ThumbnailLink", l + "/thumbnail", "LiveFootageLink", l + "/live",
			"HistFootageLink", l + "/hist/{year}/{month}/{day}/{hour}/{minute}/{second}/{ms}", "LocationLink", c.isPtz() ? l + "/ptz" : "",
			"LocationPresetsLink", c.isPtz() ? l + "/presets" : "", "DeviceId", c.id, "ServerIP", settings.serverIp, "Manufacturer", c.manufacturer,
			"ResolutionWidth", "1280", "Port", c.isMobile() ? transmit.port() : 0);
	}

	Map<String, Object> alarmJson(AlarmRec a) {
		String l = "/api/alarms/" + a.id;
		return map("Id", Integer.toString(a.id), "Name", a.name, "Link", l, "ThumbnailLink", l + "/thumbnail", "Timestamp", format(a.time),
			"CanChange", true, "Viewed", a.ackReason != null, "AcknowledgementLink", l + "/ack", "CommentLink", l + "/comment",
			"ViewLink", l + "/image", "CameraId", a.cameraId);
	}

	Map<String, Object> pointJson(Point p) {
		String l = (p.type.equals("Rule") ? "/api/rules/" : "/api/dio/") + p.id;
		Map<String, Object> m = map("Id", p.id, "Name", p.name, "Link", l, "ThumbnailLink", l + "/thumbnail");
		if (p.type.equals("Rule")) m.put("Enabled", p.state);
		else { m.put("Type", p.type); m.put("State", p.state); }
		return m;
	}

	// ---- HTTP ----

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) x.getResponseBody().write(body);
	}

	/** Answers with the JSON of o; returns 0 = answered. */
	static int json(HttpExchange x, Object o) throws IOException {
		send(x, 200, "application/json; charset=utf-8", new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
		return 0;
	}

	static Instant parseDate(String s) {
		return ZonedDateTime.parse(s.trim().replace(' ', '+'), API_DATE).toInstant();
	}

	boolean loggedIn(HttpExchange x) {
		String h = x.getRequestHeaders().getFirst("Authorization"), v;
		if (h == null || !h.startsWith("Basic ")) return false;
		try { v = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return false; }
		int i = v.indexOf(':');
		if (i < 0 || !v.substring(i + 1).equals(settings.password)) return false;
		String u = v.substring(0, i);
		return u.equals(settings.user) || u.equals(Base64.getEncoder().encodeToString(settings.user.getBytes(StandardCharsets.UTF_8)));
	}

	void handle(HttpExchange x) throws IOException {
		try {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (!loggedIn(x)) { send(x, 401, null, null); return; }
			Map<String, String> q = new HashMap<>();
			String raw = x.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
			String[] p = x.getRequestURI().getPath().split("/");
			JsonObject in = null;
			try { in = JsonParser.parseString(body).getAsJsonObject(); } catch (RuntimeException e) { /* not a JSON object */ }
			int code = p.length < 3 || !p[1].equals("api") ? 404 : route(x, x.getRequestMethod(), p, q, body, in);
			if (code != 0) send(x, code, null, null);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(x, 500, null, null);
		} finally {
			x.close();
		}
	}

	/** Answers the request itself and returns 0, or returns the status to send without a body. PUT and POST both write. */
	int route(HttpExchange x, String method, String[] p, Map<String, String> q, String body, JsonObject in) throws IOException {
		boolean get = method.equals("GET"), write = method.equals("PUT") || method.equals("POST");
		String id = p.length > 3 ? p[3] : null, sub = p.length > 4 ? p[4] : null;
		switch (p[2]) {
		case "server":
			return p.length != 3 ? 404 : !get ? 405 : json(x, serverJson());
		case "cameras": {
			if (id == null) return !get ? 405 : json(x, cameras.stream().map(this::camJson).collect(Collectors.toList()));
			Cam c = id.matches("\\d{1,9}") ? camera(Integer.parseInt(id)) : null;
			if (c == null) return 404;
			if (sub == null && get) return json(x, camJson(c));
			if (("thumbnail".equals(sub) || "live".equals(sub)) && get && p.length == 5) return image(x, cameraText(c, null), q);
			if ("hist".equals(sub) && get && p.length == 12) {
				int[] f = new int[7];
				for (int i = 0; i < 7; i++) if (!p[5 + i].matches("\\d{1,4}")) return 400; else f[i] = Integer.parseInt(p[5 + i]);
				return image(x, cameraText(c, ZonedDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5], f[6] * 1000000, ZoneOffset.UTC).toInstant()), q);
			}
			if (!c.isPtz()) return 404;
			if ("ptz".equals(sub) && write && p.length == 5) return ptz(c, in);
			if ("presets".equals(sub) && get && p.length == 5)
				return json(x, c.presets.stream().map(pr -> map("Id", pr.id, "Name", pr.name, "Link", "/api/cameras/" + c.id + "/presets/" + pr.id,
					"ThumbnailLink", "/api/cameras/" + c.id + "/thumbnail")).collect(Collectors.toList()));
			String pid = in != null && in.has("Id") ? in.get("Id").getAsString() : p.length == 6 ? p[5] : null;
			for (Preset pr : c.presets)
				if ("presets".equals(sub) && write && p.length == 6 && pr.id.equals(pid)) {
					c.pan = pr.pan; c.tilt = pr.tilt; c.zoom = pr.zoom; c.preset = pr.name; c.lastCommand = "Preset " + pr.id;
					return 200;
				}
			return 404;
		}
		case "alarms":
			return alarms(x, get, write, id, sub, q, body, in, p.length);
		case "dio":
		case "rules": {
			List<Point> list = p[2].equals("dio") ? dios : rules;
			if (id == null) return !get ? 405 : json(x, list.stream().map(this::pointJson).collect(Collectors.toList()));
			Point pt = list.stream().filter(d -> d.id.equals(id)).findFirst().orElse(null);
			if (pt == null || p.length > 5) return 404;
			if ("thumbnail".equals(sub) && get) return image(x, new String[] {pt.name, shown(Instant.now()), pt.type + (pt.state ? " on" : " off")}, q);
			if (sub != null) return 404;
			if (get) return json(x, pointJson(pt));
			if (!write) return 405;
			if (pt.type.equals("Input")) return 403;
			// saveDio serves rules too, so either key is taken
			String key = in == null ? null : in.has("State") ? "State" : in.has("Enabled") ? "Enabled" : null;
			if (key == null) return 400;
			pt.state = in.get(key).getAsBoolean();
			return 200;
		}
		case "subscriptions":
			if (id == null) {
				if (!method.equals("POST")) return 405;
				if (settings.refuseSubscriptions) return 503;
				if (in == null || !in.has("PushId")) return 400;
				int n = m_nextSub.getAndIncrement();
				subscriptions.put(n, in.get("PushId").getAsString());
				send(x, 201, "text/plain", ("/api/subscriptions/" + n).getBytes(StandardCharsets.UTF_8));
				return 0;
			}
			Integer n = id.matches("\\d{1,9}") ? Integer.valueOf(id) : null;
			if (n == null || !subscriptions.containsKey(n) || p.length != 4) return 404;
			if (method.equals("DELETE")) { subscriptions.remove(n); return 200; }
			if (!method.equals("PUT")) return 405;
			if (in == null || !in.has("PushId")) return 400;
			subscriptions.put(n, in.get("PushId").getAsString());
			return 200;
		default:
			return 404;
		}
	}

	static int ptz(Cam c, JsonObject in) {
		String cmd = in == null || !in.has("Command") ? "" : in.get("Command").getAsString();
		switch (cmd) {
		case "PanLeft": c.pan = (c.pan + 530) % 360 - 180; break;
		case "PanRight": c.pan = (c.pan + 190) % 360 - 180; break;
		case "TiltUp": c.tilt = Math.min(90, c.tilt + 5); break;
		case "TiltDown": c.tilt = Math.max(-90, c.tilt - 5); break;
		case "ZoomIn": c.zoom = Math.min(20, c.zoom + 1); break;
		case "ZoomOut": c.zoom = Math.max(1, c.zoom - 1); break;
		case "Stop": break;
		default: return 400;
		}
		if (!cmd.equals("Stop")) c.preset = "";
		c.lastCommand = cmd;
		return 200;
	}

	int alarms(HttpExchange x, boolean get, boolean write, String id, String sub, Map<String, String> q, String body, JsonObject in, int len) throws IOException {
		if (id == null) {
			if (!get) return 405;
			Instant s, e, a;
			try {
				s = q.containsKey("start") ? parseDate(q.get("start")) : Instant.MIN;
				e = q.containsKey("end") ? parseDate(q.get("end")) : Instant.MAX;
				a = q.containsKey("after") ? parseDate(q.get("after")) : null;
			} catch (RuntimeException ex) {
				return 400;
			}
			return json(x, alarms.stream().filter(al -> !al.time.isBefore(s) && al.time.isBefore(e) && (a == null || al.time.isAfter(a)))
				.sorted(Comparator.comparing((AlarmRec al) -> al.time).reversed()).map(this::alarmJson).collect(Collectors.toList()));
		}
		AlarmRec a = alarms.stream().filter(al -> Integer.toString(al.id).equals(id)).findFirst().orElse(null);
		if (a == null || len > 5) return 404;
		if (sub == null) return get ? json(x, alarmJson(a)) : 405;
		switch (sub) {
		case "thumbnail":
		case "image":
			Cam c = camera(Integer.parseInt(a.cameraId));
			return !get ? 405 : image(x, new String[] {a.name, shown(a.time), "Alarm on " + c.name}, q);
		case "comment":
			if (get) { send(x, 200, "text/plain; charset=utf-8", a.comment.getBytes(StandardCharsets.UTF_8)); return 0; }
			if (!write) return 405;
			a.comment = body;
			return 200;
		case "ack":
			if (get) return a.ackReason == null ? 404 : json(x, map("Reason", a.ackReason, "Time", a.ackTime, "By", a.ackBy));
			if (!write) return 405;
			if (in == null || !in.has("Reason")) return 400;
			a.ackTime = format(Instant.now());
			a.ackBy = settings.user;
			a.ackReason = in.get("Reason").getAsString();
			return 200;
		default:
			return 404;
		}
	}

	/** A picture of t = {title, time, extra} at the requested size, with its ETag; 304 when If-None-Match holds that ETag. */
	static int image(HttpExchange x, String[] t, Map<String, String> q) throws IOException {
		String ws = q.getOrDefault("width", "320"), hs = q.getOrDefault("height", "240");
		if (!ws.matches("\\d{1,5}") || !hs.matches("\\d{1,5}")) return 400;
		int w = Math.max(16, Math.min(1920, Integer.parseInt(ws))), h = Math.max(16, Math.min(1080, Integer.parseInt(hs)));
		String tag = Frames.etag(t[0], t[1], w, h, t[2]), inm = x.getRequestHeaders().getFirst("If-None-Match");
		x.getResponseHeaders().set("ETag", tag);
		if (inm != null && inm.replace("\"", "").trim().equals(tag.replace("\"", ""))) return 304;
		send(x, 200, "image/jpeg", Frames.drawFrameJpeg(t[0], t[1], w, h, t[2]));
		return 0;
	}
}
