/*
 * Builds Apache HttpClient SSL sockets from a private TLS context instead of from the key store
 * given to the base class. The context's only trust manager runs no certificate checks. Each
 * socket method asks the context for its socket factory at call time. createLayeredSocket goes
 * through the layered createSocket.
 */
package com.renratia.mobile.symphony.server.impl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.protocol.HttpContext;

/** SSL socket factory that accepts any server certificate (servers use self-signed ones). */
public class SymphonySSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Created when the field is initialised, before the constructor body runs; it must be
	 * initialised before any createSocket call, or getSocketFactory throws IllegalStateException.
	 */
	private final SSLContext m_sslContext = SSLContext.getInstance("TLS");

	public SymphonySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(truststore);

		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		// Null key managers and random source let the installed providers supply their defaults,
		// so only the trust managers are replaced.
		m_sslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return m_sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return m_sslContext.getSocketFactory().createSocket();
	}

	/** Used instead of createSocket(Socket, ...) by newer versions of the base class. */
	public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException
	{
		// autoClose is true, so closing the SSL socket also closes the wrapped plain socket; the
		// context argument is not used.
		return createSocket(socket, host, port, true);
	}
}
