// Part of the server stand-in for tests/runs, not the real server.
package stub;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;

/** Answers every datagram holding "MobileBridge Locate" with "<ServerName>|<HostName>|<IP>", sent back to its sender. */
public class Locator implements Runnable {
	final DatagramSocket m_socket;
	final byte[] m_reply;
	public volatile int answered = 0;

	Locator(Settings s) throws IOException {
		m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(s.bind), s.locatorPort));
		m_reply = (s.serverName + "|" + InetAddress.getLocalHost().getHostName() + "|" + s.serverIp).getBytes(StandardCharsets.UTF_8);
		StubServer.daemon("stub-locator").newThread(this).start();
	}

	public int port() {
		return m_socket.getLocalPort();
	}

	@Override public void run() {
		byte[] buf = new byte[1024];
		while (!m_socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				m_socket.receive(p);
				if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).contains("MobileBridge Locate")) {
					m_socket.send(new DatagramPacket(m_reply, m_reply.length, p.getSocketAddress()));
					answered++;
				}
			} catch (IOException e) {
				if (!m_socket.isClosed()) System.err.println("stub locator: " + e);
			}
		}
	}

	void close() {
		m_socket.close();
	}
}
