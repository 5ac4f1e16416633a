/*
 * Blocking HTTPS client for the server's REST API. Each call turns a link into a URL with toUrl,
 * adds Basic authorization and runs through execute, which records the status and returns the body
 * only for the expected status. authenticate or updateCapabilities has to succeed first: it loads
 * /api/server into m_serverInfo, and the alarm, camera, DIO and rule list calls return null while
 * that is unset. A single pooled, thread-safe HTTP client is built on first use and shared by all
 * calls. disconnect shuts it down, and the next request builds a new one.
 */
package com.renratia.mobile.symphony.server.impl;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.SymphonyIllegalArgumentException;
import com.renratia.mobile.symphony.model.impl.ImageResponse;
import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.server.IMobileServerProxy;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Talks HTTPS to the server; each call returns null/false on failure and leaves the status in getLastStatus. */
public class MobileServerProxy implements IMobileServerProxy
{
	/**
	 * Chooses whether getAuthorization Base64-encodes the user name on its own before the usual
	 * encoding of name and password.
	 */
	public enum EncodingMode { ENCODE_USER_NAME_BASE64, DO_NOT_ENCODE_USER_NAME }

	/**
	 * Query timestamps carry milliseconds and a numeric offset such as +0200, whose + needs URL
	 * encoding.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private final String m_address;
	private final int m_port;
	private final String m_userName;
	private final String m_password;
	private final String m_appName;
	private EncodingMode m_encodingMode = EncodingMode.ENCODE_USER_NAME_BASE64;
	/**
	 * Built lazily by getHTTPSClient and reset to null by disconnect; every access holds this
	 * object's lock.
	 */
	private DefaultHttpClient m_httpClient = null;
	/**
	 * The request being sent, so abort on another thread can cancel it; when calls overlap it
	 * holds the most recently started one.
	 */
	private volatile HttpRequestBase m_currentRequest = null;
	/**
	 * Status of the latest call: an HTTP code, or a SymphonyConstants HTTP_ value for a timeout,
	 * another failure, an empty link or a too-old server.
	 */
	private volatile int m_lastStatus = SymphonyConstants.HTTP_UNKNOWN;
	/**
	 * Set only by a successful parse in updateCapabilities; the list paths, API version and RTSP
	 * port come from it.
	 */
	private volatile ServerInformation m_serverInfo = null;

	public MobileServerProxy(String address, int port, String userName, String password, String companyName, String appName)
	{
		if (address == null || address.trim().length() == 0 || !address.trim().matches("[A-Za-z0-9._:\\[\\]-]+"))
			throw new SymphonyIllegalArgumentException(R.string.modelErrorServerAddress);
		if (port <= 0 || port > 0xFFFF)
			throw new SymphonyIllegalArgumentException(R.string.modelErrorServerPort);
		// An empty password passes; only a null one is rejected.
		if (userName == null || userName.length() == 0 || password == null)
			throw new SymphonyIllegalArgumentException(R.string.modelErrorUserName);

		m_address = address.trim();
		m_port = port;
		m_userName = userName;
		m_password = password;
		m_appName = appName;
		Log.d("Symphony", "MobileServerProxy::MobileServerProxy() - " + companyName + " " + appName + " client for " + m_address + ":" + m_port);
	}

	private synchronized DefaultHttpClient getHTTPSClient()
	{
		// Reused after the first build; the lock stops two threads from building two clients.
		if (m_httpClient != null)
			return m_httpClient;

		SchemeRegistry registry = new SchemeRegistry();
		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null arguments gives an empty key store, which is handed to
			// SymphonySSLSocketFactory.
			trustStore.load(null, null);
			SSLSocketFactory socketFactory = new SymphonySSLSocketFactory(trustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// The setting is multiplied by 1000 because the params take milliseconds, e.g. 30
			// gives 30000 for both the connect and read timeouts.
			int timeout = SettingsManager.getSettingsManager().getServerTimeout() * 1000;
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUserAgent(params, getUserAgent());
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
			// image tasks run in parallel; the default allows only 2 connections
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(SymphonyConstants.MAX_IMAGE_REQUEST_TASKS * 2));
			// The https scheme uses m_port as the default for URLs that carry no port.
			registry.register(new Scheme("https", socketFactory, m_port));
			m_httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		catch (Exception e)
		{
			Log.e("Symphony", "MobileServerProxy::getHTTPSClient() - Client exception - " + e.toString());
			// The fallback client lacks the timeouts, user agent and per-route limit set above.
			m_httpClient = new DefaultHttpClient();
		}
		m_httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(registry));
		return m_httpClient;
	}

	private String getUserAgent()
	{
		String version = "1.0";
		String versionCode = "1";
		Application app = (Application)SymphonyApplication.getInstance();
		try
		{
			PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			version = pkgInfo.versionName;
			versionCode = Integer.toString(pkgInfo.versionCode);
		}
		catch (Exception e)
		{
			Log.e("Symphony", "MobileServerProxy::getUserAgent() - " + e);
		}
		// Shape: app/version (maker model; Android release; country_language) API/2
		// Mobile/versionCode, using ISO three-letter codes, with the API number fixed at 2.
		return String.format(Locale.ROOT, "%s/%s (%s %s; Android %s; %s_%s) API/%d Mobile/%s", m_appName, version,
			Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
			Locale.getDefault().getISO3Country(), Locale.getDefault().getISO3Language(), 2, versionCode);
	}

	private String getAuthorization()
	{
		// In Base64 mode the name is encoded twice: admin becomes YWRtaW4=, and then
		// YWRtaW4=:password is encoded again for the header.
		String user = m_userName;
		if (m_encodingMode == EncodingMode.ENCODE_USER_NAME_BASE64)
			user = Base64.encodeToString(m_userName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		byte[] value = (user + ":" + m_password).getBytes(StandardCharsets.UTF_8);
		// NO_WRAP keeps the value on one line; the default flags would end it with a newline,
		// which breaks the header.
		return "Basic " + Base64.encodeToString(value, Base64.NO_WRAP);
	}

	private String toUrl(String link)
	{
		// Absolute links are used as they are; a relative one gets https, the address, the port
		// and a slash if it lacks one, so api/x and /api/x give the same URL.
		if (link.startsWith("http://") || link.startsWith("https://"))
			return link;
		return "https://" + m_address + ":" + m_port + (link.startsWith("/") ? "" : "/") + link;
	}

	/** Sends the request; returns the body when the status is expectedStatus, else null. The status goes to m_lastStatus. */
	private byte[] execute(HttpRequestBase request, int expectedStatus, Header[] responseHeaders)
	{
		// Added per request, so it reflects the m_encodingMode current at send time.
		request.addHeader("Authorization", getAuthorization());
		// Stored before the blocking call so that abort can reach it meanwhile.
		m_currentRequest = request;
		Log.d("Symphony", "MobileServerProxy::execute() - Sending Request: " + request.getMethod() + " " + request.getURI());
		try
		{
			HttpResponse response = getHTTPSClient().execute(request);
			m_lastStatus = response.getStatusLine().getStatusCode();
			Log.d("Symphony", "MobileServerProxy::execute() - Status Code: " + m_lastStatus);
			// The body is read in full for every status, which consumes the entity and frees the
			// pooled connection.
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (responseHeaders != null)
				responseHeaders[0] = response.getFirstHeader("ETag");
			// Example: getImage expects 200, so a 304 returns null and leaves 304 in m_lastStatus.
			return m_lastStatus == expectedStatus ? body : null;
		}
		catch (ConnectTimeoutException | SocketTimeoutException ex)
		{
			Log.e("Symphony", "MobileServerProxy::execute() - Timeout exception - " + ex.toString());
			m_lastStatus = SymphonyConstants.HTTP_TIMEOUT;
		}
		catch (IOException | RuntimeException ex)
		{
			Log.e("Symphony", "MobileServerProxy::execute() - Exception - " + ex.toString());
			m_lastStatus = SymphonyConstants.HTTP_UNKNOWN;
		}
		finally
		{
			// Cleared on every path so a later abort does not touch a finished request.
			m_currentRequest = null;
		}
		return null;
	}

	private InputStream get(String link)
	{
		// A null or empty link never reaches the network and is reported as HTTP_NO_RESOURCE.
		if (link == null || link.length() == 0)
		{
			m_lastStatus = SymphonyConstants.HTTP_NO_RESOURCE;
			return null;
		}
		byte[] body = execute(new HttpGet(toUrl(link)), SymphonyConstants.HTTP_OK, null);
		return body == null ? null : new ByteArrayInputStream(body);
	}

	private byte[] send(HttpEntityEnclosingRequestBase request, String body, String contentType, int expectedStatus)
	{
		// Sent as UTF-8 and labelled so, e.g. application/json; charset=UTF-8.
		StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
		entity.setContentType(contentType + "; charset=UTF-8");
		request.setEntity(entity);
		return execute(request, expectedStatus, null);
	}

	private boolean put(String link, String json)
	{
		// Only 200 counts; a 201 or 204 reply makes put and post return false.
		return send(new HttpPut(toUrl(link)), json, "application/json", SymphonyConstants.HTTP_OK) != null;
	}

	private boolean post(String link, String json)
	{
		return send(new HttpPost(toUrl(link)), json, "application/json", SymphonyConstants.HTTP_OK) != null;
	}

	@Override
	public void abort()
	{
		// Read once into a local, because execute may clear the field between the check and the
		// call.
		HttpRequestBase request = m_currentRequest;
		if (request != null)
			request.abort();
	}

	@Override
	public boolean authenticate(ICancelledTaskHandler taskHandler, EncodingMode encodingMode)
	{
		// Stored before the cancel check, so the mode sticks even when nothing is sent.
		m_encodingMode = encodingMode;
		if (taskHandler != null && taskHandler.isCancelled())
			return false;
		// A failed fetch or parse keeps any earlier m_serverInfo.
		updateCapabilities();
		// A reachable server older than MIN_SUPPORTED_VER turns 200 into HTTP_BAD_VERSION, which
		// also makes the result false.
		if (m_lastStatus == SymphonyConstants.HTTP_OK && m_serverInfo != null && m_serverInfo.getApiVersion() < SymphonyConstants.MIN_SUPPORTED_VER)
			m_lastStatus = SymphonyConstants.HTTP_BAD_VERSION;
		return m_lastStatus == SymphonyConstants.HTTP_OK && m_serverInfo != null;
	}

	@Override
	public void updateCapabilities()
	{
		InputStream stream = get("/api/server");
		if (stream == null)
			return;
		ServerInformation info = JSONConverter.streamToServerInformation(stream);
		if (info != null)
			m_serverInfo = info;
	}

	@Override
	public synchronized void disconnect()
	{
		abort();
		if (m_httpClient != null)
		{
			m_httpClient.getConnectionManager().shutdown();
			m_httpClient = null;
		}
	}

	/** Drops pooled connections so the next request (a new stream) opens a fresh one; requests in flight go on. */
	@Override
	public synchronized void resetConnection()
	{
		if (m_httpClient != null)
			m_httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
	}

	@Override
	public String getAddress()
	{
		return m_address;
	}

	@Override
	public InputStream getAlarmList(IHistoricalSource day, Instant lastTime)
	{
		// The alarms path comes from server information, so nothing is sent before it is loaded.
		if (m_serverInfo == null)
			return null;
		// Start of day in the day's own zone; plusDays keeps that zone, so on a daylight-saving
		// change the window spans 23 or 25 hours.
		DateTime start = day.toDateTime().withTimeAtStartOfDay();
		// encode turns the offset's + into %2B, which a query would otherwise read as a space.
		String query = "?start=" + encode(DATE_FORMAT.print(start)) + "&end=" + encode(DATE_FORMAT.print(start.plusDays(1)));
		if (lastTime != null)
			query += "&after=" + encode(DATE_FORMAT.withZone(start.getZone()).print(lastTime));
		return get(m_serverInfo.getAlarmsPath() + query);
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Unreachable in practice: every Java platform must support UTF-8.
			throw new AssertionError(e);
		}
	}

	@Override
	public InputStream getCameraList()
	{
		return m_serverInfo == null ? null : get(m_serverInfo.getCamerasPath());
	}

	@Override
	public InputStream getDioList()
	{
		return m_serverInfo == null ? null : get(m_serverInfo.getDioPath());
	}

	@Override
	public InputStream getRuleList()
	{
		return m_serverInfo == null ? null : get(m_serverInfo.getRulesPath());
	}

	/** timestamp is the ETag of the image already shown; the server answers 304 while it is current. */
	@Override
	public ImageResponse getImage(String uri, String timestamp)
	{
		HttpGet request = new HttpGet(toUrl(uri));
		// No If-None-Match is sent for a null or empty timestamp, so a first fetch always asks for
		// the full image.
		if (timestamp != null && timestamp.length() > 0)
			request.addHeader("If-None-Match", timestamp);
		// One-element array through which execute returns the ETag alongside the body.
		Header[] eTag = new Header[1];
		byte[] body = execute(request, SymphonyConstants.HTTP_OK, eTag);
		// A 304 also arrives here as null; getLastStatus tells it apart from a failure.
		if (body == null)
			return null;
		// A missing ETag becomes empty, so passing it back later sends no If-None-Match.
		return new ImageResponse(new ByteArrayInputStream(body), eTag[0] == null ? "" : eTag[0].getValue());
	}

	@Override
	public IServerInformation getServerInformation()
	{
		return m_serverInfo;
	}

	@Override
	public int getLastStatus()
	{
		return m_lastStatus;
	}

	@Override
	public int getApiVersion()
	{
		return m_serverInfo == null ? -1 : m_serverInfo.getApiVersion();
	}

	/** The text at a comment or acknowledgement link, or null (a 404 acknowledgement means not acknowledged). */
	@Override
	public String getAlarmDetails(String link)
	{
		InputStream stream = get(link);
		// The cast holds because get only returns a ByteArrayInputStream; the bytes are decoded as
		// UTF-8.
		return stream == null ? null : new String(((ByteArrayInputStream)stream).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Override
	public boolean saveAlarmAck(String ackLink, String json)
	{
		return put(ackLink, json);
	}

	@Override
	public boolean saveAlarmComment(String commentLink, String comment)
	{
		// The comment goes as raw text/plain, not wrapped in JSON.
		return send(new HttpPut(toUrl(commentLink)), comment, "text/plain", SymphonyConstants.HTTP_OK) != null;
	}

	@Override
	public boolean saveDio(String dioEntryUri, boolean status)
	{
		// Body is {"State":true} or {"State":false}.
		return put(dioEntryUri, JSONConverter.propertyToString("State", status));
	}

	@Override
	public boolean saveRule(String ruleEntryUri, boolean status)
	{
		return put(ruleEntryUri, JSONConverter.propertyToString("Enabled", status));
	}

	/** Returns the new subscription's path, or null when the server gives none (polling is used then). */
	@Override
	public String createSubscription(String pushRegistration)
	{
		// Success here is 201 Created; any other status, 200 included, gives null.
		byte[] body = send(new HttpPost(toUrl("/api/subscriptions")), JSONConverter.propertyToString("PushId", pushRegistration),
			"application/json", SymphonyConstants.HTTP_CREATED);
		// The body is the path as plain text; it is trimmed, and an empty one also yields null.
		String path = body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
		return path.length() == 0 ? null : path;
	}

	@Override
	public boolean updateSubscription(String subscriptionId, String pushRegistration)
	{
		// subscriptionId is the path createSubscription returned, turned into a URL by toUrl.
		return put(subscriptionId, JSONConverter.propertyToString("PushId", pushRegistration));
	}

	@Override
	public boolean deleteSubscription(String subscriptionId)
	{
		// DELETE has no body; only 200 counts as success.
		return execute(new HttpDelete(toUrl(subscriptionId)), SymphonyConstants.HTTP_OK, null) != null;
	}

	@Override
	public String getVideoProxyUrl(String link)
	{
		// Only builds the URL; no request is made and no authorization is attached.
		return toUrl(link);
	}

	@Override
	public boolean doPTZAction(String ptzLink, String json)
	{
		return post(ptzLink, json);
	}

	@Override
	public boolean doPTZPresetAction(String presetLink, String json)
	{
		return post(presetLink, json);
	}

	@Override
	public InputStream getPTZPresets(String ptzPresetsLink)
	{
		return get(ptzPresetsLink);
	}

	@Override
	public boolean isRtspSupported()
	{
		// Counts as supported only when server information reports an RTSP port above 0.
		return m_serverInfo != null && m_serverInfo.getRtspPort() > 0;
	}
}
