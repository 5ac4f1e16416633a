// The server stand-in's RTSP video proxy for tests/runs: drawn frames as MPEG-4 Part 2 and a tone as AAC (mpeg4-generic)
// over RTP interleaved in RTSP/TCP. Live streams run at 10 frames a second of wall time; recorded ones (with seek) are
// sent as fast as the client reads them, their picture time following the frame number, and the player sets the pace.
package stub;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;

public class RtspProxy
{
	private static final int FPS = 10;
	private static final int MAX_PAYLOAD = 1400;
	private static final int AUDIO_RATE = 16000, TONE_HZ = 440;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S").withZone(ZoneId.systemDefault());

	private final ServerSocket m_server;
	private final String m_user;
	private final String m_password;
	private final IntFunction<String> m_cameraName;
	private final Set<Socket> m_clients = Collections.synchronizedSet(new HashSet<>());
	private final AtomicInteger m_framesSent = new AtomicInteger();

	private RtspProxy(int port, String user, String password, IntFunction<String> cameraName) throws IOException
	{
		m_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		m_user = user;
		m_password = password;
		m_cameraName = cameraName;
	}

	public static RtspProxy start(int port, String user, String password, IntFunction<String> cameraName) throws IOException
	{
		RtspProxy proxy = new RtspProxy(port, user, password, cameraName);
		Thread t = new Thread(proxy::acceptLoop, "RtspProxy");
		t.setDaemon(true);
		t.start();
		return proxy;
	}

	public void stop()
	{
		try { m_server.close(); } catch (IOException e) { }
		synchronized (m_clients)
		{
			for (Socket s : m_clients) try { s.close(); } catch (IOException e) { }
		}
	}

	public int framesSent()
	{
		return m_framesSent.get();
	}

	private void acceptLoop()
	{
		while (!m_server.isClosed())
		{
			try
			{
				Socket s = m_server.accept();
				m_clients.add(s);
				Thread t = new Thread(new Session(s), "RtspSession");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
			}
		}
	}

	private class Session implements Runnable
	{
		private final Socket m_socket;
		private OutputStream m_out;
		private AVCodecContext m_ctx;
		private AVCodecContext m_audio;
		private String m_name;
		private int m_width = 320, m_height = 240;
		private long m_seekMs = -1;
		private int m_speed = 20;
		private final String m_sessionId = Long.toHexString(new Random().nextLong() & 0xffffffffL);
		private volatile boolean m_playing;
		private Thread m_streamThread;

		Session(Socket socket)
		{
			m_socket = socket;
		}

		public void run()
		{
			try (Socket s = m_socket)
			{
				InputStream in = new BufferedInputStream(s.getInputStream());
				m_out = new BufferedOutputStream(s.getOutputStream());
				while (true)
				{
					int c = in.read();
					if (c < 0) break;
					if (c == '$')
					{
						// interleaved data from the client (RTCP receiver reports): skip it
						in.read();
						int len = (in.read() << 8) | in.read();
						in.skipNBytes(len);
						continue;
					}
					String requestLine = (char) c + readLine(in);
					Map<String, String> headers = new HashMap<>();
					for (String line; !(line = readLine(in)).isEmpty(); )
					{
						int i = line.indexOf(':');
						if (i > 0) headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
					}
					int bodyLength = Integer.parseInt(headers.getOrDefault("content-length", "0"));
					in.skipNBytes(bodyLength);
					if (!handle(requestLine.split(" "), headers)) break;
				}
			}
			catch (IOException | RuntimeException e)
			{
			}
			finally
			{
				stopStreaming();
				freeCodecs();
				m_clients.remove(m_socket);
			}
		}

		private String readLine(InputStream in) throws IOException
		{
			StringBuilder sb = new StringBuilder();
			for (int c; (c = in.read()) != '\n'; )
			{
				if (c < 0) throw new EOFException();
				if (c != '\r') sb.append((char) c);
			}
			return sb.toString();
		}

		private boolean handle(String[] request, Map<String, String> headers) throws IOException
		{
			String method = request[0], url = request.length > 1 ? request[1] : "";
			String cseq = "CSeq: " + headers.getOrDefault("cseq", "0") + "\r\n";
			switch (method)
			{
				case "OPTIONS":
					reply("200 OK", cseq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n", null);
					return true;
				case "DESCRIBE":
					String status = describe(url);
					if (status != null)
					{
						reply(status, cseq, null);
						return true;
					}
					String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=" + m_name + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
						+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 MP4V-ES/90000\r\n"
						+ "a=fmtp:96 profile-level-id=1;config=" + config(m_ctx) + "\r\na=control:trackID=0\r\n"
						+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/" + AUDIO_RATE + "/1\r\n"
						+ "a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config="
						+ config(m_audio) + "\r\na=control:trackID=1\r\n";
					reply("200 OK", cseq + "Content-Type: application/sdp\r\n", sdp);
					return true;
				case "SETUP":
					String transport = headers.getOrDefault("transport", "");
					if (m_ctx == null) reply("455 Method Not Valid in This State", cseq, null);
					else if (!transport.contains("RTP/AVP/TCP")) reply("461 Unsupported Transport", cseq, null);
					else reply("200 OK", cseq + "Transport: RTP/AVP/TCP;unicast;interleaved=" + (url.endsWith("trackID=1") ? "2-3" : "0-1")
						+ "\r\nSession: " + m_sessionId + ";timeout=60\r\n", null);
					return true;
				case "PLAY":
					if (m_ctx == null)
					{
						reply("455 Method Not Valid in This State", cseq, null);
						return true;
					}
					reply("200 OK", cseq + "Session: " + m_sessionId + "\r\nRange: npt=0.000-\r\n", null);
					if (m_streamThread == null)
					{
						m_playing = true;
						m_streamThread = new Thread(this::stream, "RtspStream");
						m_streamThread.setDaemon(true);
						m_streamThread.start();
					}
					return true;
				case "GET_PARAMETER":
					reply("200 OK", cseq + "Session: " + m_sessionId + "\r\n", null);
					return true;
				case "TEARDOWN":
					stopStreaming();
					reply("200 OK", cseq + "Session: " + m_sessionId + "\r\n", null);
					return false;
				default:
					reply("501 Not Implemented", cseq, null);
					return true;
			}
		}

		// Checks the URL and opens the encoder; returns an error status or null.
		private String describe(String url) throws IOException
		{
			URI uri = URI.create(url);
			if (!"/live".equals(uri.getPath()) || uri.getRawQuery() == null) return "404 Not Found";
			Map<String, String> q = new HashMap<>();
			for (String p : uri.getRawQuery().split("&"))
			{
				int i = p.indexOf('=');
				if (i > 0) q.put(p.substring(0, i).toLowerCase(), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
			String pass;
			try
			{
				pass = new String(Base64.getDecoder().decode(q.getOrDefault("pass", "")), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				pass = null;
			}
			if (!m_user.equals(q.get("user")) || !m_password.equals(pass)) return "401 Unauthorized";
			try
			{
				m_name = m_cameraName.apply(Integer.parseInt(q.getOrDefault("camera", "")));
				String[] res = q.getOrDefault("maxres", "").split("x");
				if (res.length == 2 && Integer.parseInt(res[0]) >= 16 && Integer.parseInt(res[1]) >= 16)
				{
					m_width = Math.min(Integer.parseInt(res[0]), 3840) & ~1;
					m_height = Math.min(Integer.parseInt(res[1]), 2160) & ~1;
				}
				if (q.containsKey("seek")) m_seekMs = Long.parseLong(q.get("seek")) / 10000;
				if (q.containsKey("speed")) m_speed = Integer.parseInt(q.get("speed"));
			}
			catch (NumberFormatException e)
			{
				return "400 Bad Request";
			}
			if (m_name == null) return "404 Not Found";
			stopStreaming();
			freeCodecs();
			AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
			m_ctx = avcodec_alloc_context3(codec);
			m_ctx.width(m_width).height(m_height).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, FPS)).framerate(av_make_q(FPS, 1))
				.gop_size(FPS).max_b_frames(0).bit_rate((long) m_width * m_height * 4).flags(m_ctx.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
			// ffmpeg's own AAC encoder: mono float samples in, so the player decodes them to one FloatBuffer
			AVCodec aac = avcodec_find_encoder(AV_CODEC_ID_AAC);
			m_audio = avcodec_alloc_context3(aac);
			m_audio.sample_fmt(AV_SAMPLE_FMT_FLTP).sample_rate(AUDIO_RATE).channels(1).channel_layout(AV_CH_LAYOUT_MONO).bit_rate(32000)
				.time_base(av_make_q(1, AUDIO_RATE)).flags(m_audio.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
			if (avcodec_open2(m_ctx, codec, (org.bytedeco.ffmpeg.avutil.AVDictionary) null) < 0
				|| avcodec_open2(m_audio, aac, (org.bytedeco.ffmpeg.avutil.AVDictionary) null) < 0)
			{
				freeCodecs();
				return "500 Internal Server Error";
			}
			return null;
		}

		private void freeCodecs()
		{
			if (m_ctx != null) avcodec_free_context(m_ctx);
			if (m_audio != null) avcodec_free_context(m_audio);
			m_ctx = null;
			m_audio = null;
		}

		// The codec's global header (extradata) in hex, for the SDP's config.
		private String config(AVCodecContext ctx)
		{
			StringBuilder config = new StringBuilder();
			byte[] extra = new byte[ctx.extradata_size()];
			ctx.extradata().get(extra);
			for (byte b : extra) config.append(String.format("%02X", b & 0xff));
			return config.toString();
		}

		private void reply(String status, String headers, String body) throws IOException
		{
			byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			String head = "RTSP/1.0 " + status + "\r\n" + headers + (b.length > 0 ? "Content-Length: " + b.length + "\r\n" : "") + "\r\n";
			synchronized (m_out)
			{
				m_out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				m_out.write(b);
				m_out.flush();
			}
		}

		private void stopStreaming()
		{
			m_playing = false;
			if (m_streamThread != null && m_streamThread != Thread.currentThread())
			{
				try { m_streamThread.join(); } catch (InterruptedException e) { }
			}
			m_streamThread = null;
		}

		private void stream()
		{
			AVFrame frame = av_frame_alloc(), sound = av_frame_alloc();
			AVPacket packet = av_packet_alloc();
			BufferedImage img = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_RGB);
			int ssrc = new Random().nextInt(), seq = 0, audioSeq = 0;
			long start = System.currentTimeMillis(), samples = 0, audioTs = 0;
			float[] tone = new float[m_audio.frame_size()];
			try
			{
				frame.format(AV_PIX_FMT_YUV420P).width(m_width).height(m_height);
				av_frame_get_buffer(frame, 32);
				sound.format(AV_SAMPLE_FMT_FLTP).nb_samples(tone.length).channels(1).channel_layout(AV_CH_LAYOUT_MONO).sample_rate(AUDIO_RATE);
				av_frame_get_buffer(sound, 0);
				for (int n = 0; m_playing; n++)
				{
					// recorded: 100 ms of recorded time a frame, backwards (picture and RTP time) for a negative speed
					long shown = m_seekMs < 0 ? System.currentTimeMillis() : m_seekMs + n * 1000L / FPS * Integer.signum(m_speed);
					draw(img, n, shown);
					av_frame_make_writable(frame);
					toYuv(img, frame);
					frame.pts(n);
					if (avcodec_send_frame(m_ctx, frame) < 0) break;
					while (avcodec_receive_packet(m_ctx, packet) >= 0)
					{
						byte[] data = new byte[packet.size()];
						packet.data().get(data);
						av_packet_unref(packet);
						for (int off = 0; off < data.length; off += MAX_PAYLOAD)
						{
							int len = Math.min(MAX_PAYLOAD, data.length - off);
							rtp(0, 96, off + len == data.length, seq++, (m_seekMs >= 0 && m_speed < 0 ? -n : n) * (90000 / FPS), ssrc, data, off, len);
						}
						m_framesSent.incrementAndGet();
					}
					// the tone up to the next frame's time, one AAC frame (AU header section + AU) a packet
					while (samples * FPS < (n + 1) * AUDIO_RATE)
					{
						for (int i = 0; i < tone.length; i++) tone[i] = (float) (0.3 * Math.sin(2 * Math.PI * TONE_HZ * (samples + i) / AUDIO_RATE));
						av_frame_make_writable(sound);
						new FloatPointer(sound.data(0)).put(tone);
						sound.pts(samples);
						samples += tone.length;
						if (avcodec_send_frame(m_audio, sound) < 0) break;
						while (avcodec_receive_packet(m_audio, packet) >= 0)
						{
							byte[] au = new byte[4 + packet.size()];
							packet.data().get(au, 4, packet.size());
							au[1] = 16;
							au[2] = (byte) (packet.size() >> 5);
							au[3] = (byte) (packet.size() << 3);
							av_packet_unref(packet);
							rtp(2, 97, true, audioSeq++, audioTs, ssrc + 1, au, 0, au.length);
							audioTs += tone.length;
						}
					}
					synchronized (m_out)
					{
						m_out.flush();
					}
					// a recorded stream is paced by the client's reading (TCP back-pressure), a live one by the clock
					long wait = start + (n + 1) * 1000L / FPS - System.currentTimeMillis();
					if (m_seekMs < 0 && wait > 0) Thread.sleep(wait);
				}
			}
			catch (IOException | InterruptedException e)
			{
				try { m_socket.close(); } catch (IOException x) { }
			}
			finally
			{
				m_playing = false;
				av_frame_free(frame);
				av_frame_free(sound);
				av_packet_free(packet);
			}
		}

		private void rtp(int channel, int type, boolean last, int seq, long ts, int ssrc, byte[] data, int off, int len) throws IOException
		{
			byte[] rtp = new byte[16 + len];
			rtp[0] = '$'; rtp[1] = (byte) channel; rtp[2] = (byte) ((12 + len) >> 8); rtp[3] = (byte) (12 + len);
			rtp[4] = (byte) 0x80;
			rtp[5] = (byte) ((last ? 0x80 : 0) | type);
			rtp[6] = (byte) (seq >> 8); rtp[7] = (byte) seq;
			for (int i = 0; i < 4; i++)
			{
				rtp[8 + i] = (byte) (ts >> (24 - 8 * i));
				rtp[12 + i] = (byte) (ssrc >> (24 - 8 * i));
			}
			System.arraycopy(data, off, rtp, 16, len);
			synchronized (m_out)
			{
				m_out.write(rtp);
			}
		}

		private void draw(BufferedImage img, int n, long shown)
		{
			Graphics2D g = img.createGraphics();
			g.setColor(m_seekMs < 0 ? new Color(20, 60, 100) : new Color(90, 40, 20));
			g.fillRect(0, 0, m_width, m_height);
			g.setColor(Color.ORANGE);
			g.fillRect((n * 8) % m_width, m_height - m_height / 6, m_width / 10, m_height / 12);
			g.setColor(Color.WHITE);
			int size = Math.max(8, Math.min(m_height / 12, m_width / 20));
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
			g.drawString(m_name, size / 2, size * 3 / 2);
			g.drawString((m_seekMs < 0 ? "Live " : "Recorded ") + TIME.format(Instant.ofEpochMilli(shown)), size / 2, size * 3);
			g.drawString("Frame " + n + (m_seekMs < 0 ? "" : "  speed " + m_speed), size / 2, size * 9 / 2);
			g.dispose();
		}

		private void toYuv(BufferedImage img, AVFrame frame)
		{
			int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
			int ly = frame.linesize(0), lu = frame.linesize(1), lv = frame.linesize(2);
			byte[] y = new byte[ly * m_height], u = new byte[lu * m_height / 2], v = new byte[lv * m_height / 2];
			for (int j = 0; j < m_height; j++)
			{
				for (int i = 0; i < m_width; i++)
				{
					int p = px[j * m_width + i], r = (p >> 16) & 0xff, gr = (p >> 8) & 0xff, b = p & 0xff;
					y[j * ly + i] = (byte) (((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16);
					if ((j & 1) == 0 && (i & 1) == 0)
					{
						u[j / 2 * lu + i / 2] = (byte) (((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
						v[j / 2 * lv + i / 2] = (byte) (((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
					}
				}
			}
			frame.data(0).put(y);
			frame.data(1).put(u);
			frame.data(2).put(v);
		}
	}
}
