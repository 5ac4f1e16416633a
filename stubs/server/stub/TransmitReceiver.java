// Part of the server stand-in for tests/runs, not the real server.
package stub;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives the phone's video on the mobile camera's port; all ints are 32-bit little-endian.
 * Login: version 1, hash length, type 0, then the hash = lowercase hex SHA-1 of "user:password".
 * Reply, 12 bytes in one write: version 1, type 1, status (1 accepted, 0 refused, then closed).
 * Then frames: 1, length, 0, followed by length bytes of H.264 data; they are counted.
 */
public class TransmitReceiver implements Runnable {
	final ServerSocket m_server;
	final Settings m_settings;
	public final AtomicLong frames = new AtomicLong(), bytes = new AtomicLong(), logins = new AtomicLong(), refused = new AtomicLong();
	public volatile byte[] lastFrame;

	TransmitReceiver(Settings s) throws IOException {
		m_settings = s;
		m_server = new ServerSocket();
		m_server.setReuseAddress(true);
		m_server.bind(new InetSocketAddress(InetAddress.getByName(s.bind), s.transmitPort));
		StubServer.daemon("stub-transmit").newThread(this).start();
	}

	public int port() {
		return m_server.getLocalPort();
	}

	@Override public void run() {
		while (!m_server.isClosed()) {
			try {
				Socket c = m_server.accept();
				StubServer.daemon("stub-transmit-conn").newThread(() -> serve(c)).start();
			} catch (IOException e) {
				if (!m_server.isClosed()) System.err.println("stub transmit: " + e);
			}
		}
	}

	static ByteBuffer read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	void serve(Socket c) {
		try (c) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			ByteBuffer h = read(in, 12);
			int version = h.getInt(), len = h.getInt(), type = h.getInt();
			if (version != 1 || type != 0 || len < 0 || len > 1024) return;
			boolean ok = new String(read(in, len).array(), StandardCharsets.US_ASCII).equals(Frames.sha1(m_settings.user + ":" + m_settings.password));
			c.getOutputStream().write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(1).putInt(ok ? 1 : 0).array());
			c.getOutputStream().flush();
			(ok ? logins : refused).incrementAndGet();
			while (ok) {
				ByteBuffer f = read(in, 12);
				int marker = f.getInt(), n = f.getInt();
				if (marker != 1 || n < 0 || n > (16 << 20)) return;
				lastFrame = read(in, n).array();
				frames.incrementAndGet();
				bytes.addAndGet(n);
			}
		} catch (EOFException e) {
			// the phone stopped sending
		} catch (IOException e) {
			if (!m_server.isClosed()) System.err.println("stub transmit: " + e);
		}
	}

	void close() throws IOException {
		m_server.close();
	}
}
