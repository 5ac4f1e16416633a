/*
 * Sends a single HTTPS DELETE for a connection's push registration path and reports whether the
 * server answered 200. deleteSubscription first checks the connection's address, credentials, port
 * and registration. doDeleteInternal then builds the URL, and doHttpAction runs the request with a
 * fresh client from getHTTPSClient and a Basic Authorization header. doHttpAction maps exceptions
 * to SymphonyConstants status codes and afterwards shuts down the client's connection manager. All
 * members are static and no state is kept between calls; the user agent is rebuilt from package
 * and device data for every client.
 */
package com.renratia.mobile.symphony.server.impl;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.impl.SymphonyApplication;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.SettingsManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Removes push subscriptions from the server.
 */
public class SubscriptionProxy
{
	/**
	 * Quick method to check if a URI string contains illegal characters. 
	 * @param value URI string.
	 * @return True if the string is null, empty or has non-ASCII characters. False otherwise.
	 */
	private static boolean IsIllegal(String value)
	{
		// Null or empty counts as illegal, so callers can reject a missing address with this one
		// check.
		if(value == null || value.length() == 0)
		{
			return true;
		}

		boolean isLegal = true;
		for (int i = 0; i < value.length(); i++)
		{
			// Any char above 127 is outside ASCII; for example, an address containing an accented
			// letter makes this return true.
			if (value.charAt(i) > 127)
			{
				isLegal = false;
				break;
			}
		}
		return !isLegal;
	}
	
	/**
	 * Adds the authentication information to an HTTP request.
	 * @param connection The server connection with the credentials.
	 * @param request The HTTP request that gets the authentication.
	 * @return If the method succeeded.
	 */
	private static boolean addAuthentication(IServerConnection connection, HttpRequestBase request)
	{
		// remove line separators
		String username = Base64.encodeToString(connection.getUserName().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		// The header value is "Basic " followed by Base64 of the Base64-encoded user name, a colon
		// and the raw password; for example, a user name of a becomes YQ== before the colon.
		String value = username + ":" + connection.getPassword();

		byte[] encoding = value.getBytes(StandardCharsets.UTF_8);

		value = "Basic " + Base64.encodeToString(encoding, Base64.NO_WRAP);

		request.setHeader("Authorization", value);
		return true;
	}
	
	private static HttpClient getHTTPSClient(IServerConnection connection, boolean addRoutePlanner)
	{
		DefaultHttpClient httpClient = null;
		SchemeRegistry registry = new SchemeRegistry();
		try
		{
			KeyStore trustStore;
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream and null password yields an empty key store of the
			// default type.
			trustStore.load(null, null);
			SSLSocketFactory socketFactory = new SymphonySSLSocketFactory(trustStore);
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// The server timeout setting is scaled by 1000 to the milliseconds
			// HttpConnectionParams expects; for example, 30 gives 30000 for both the connect and
			// the socket read timeouts.
			int timeout = SettingsManager.getSettingsManager().getServerTimeout() * 1000;
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUserAgent(params, getUserAgent());
			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);
			// Only the https scheme is registered, on the connection's own port, so plain http
			// URLs have no scheme in this registry.
			registry.register(new Scheme("https", socketFactory, connection.getServerPort()));
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			httpClient = new DefaultHttpClient(manager, params);

		}
		catch (Exception e)
		{
			Log.e("Symphony", "MobileServerProxy::getHTTPSClient() - Client exception - " + e.toString());
			// The fallback client uses library defaults, without this user agent, timeouts or
			// socket factory. The registry may then hold nothing, and the route planner below
			// would use it as is.
			httpClient = new DefaultHttpClient();
		}

		if (addRoutePlanner)
		{
			// The route planner is bound to the same registry; doHttpAction asks for it on its
			// retry.
			httpClient.setRoutePlanner(new DefaultHttpRoutePlanner(registry));
		}

		return httpClient;
	}

	private static String getAppName()
	{
		Application app = (Application) SymphonyApplication.getInstance();
		return app.getString(R.string.app_name);
	}
	private static String getClientVersion()
	{
		// Returned unchanged if the package lookup fails.
		String clientVersion = "1.0";
		Application app = (Application) SymphonyApplication.getInstance();
		try
		{
			PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			clientVersion = pkgInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("Symphony", e.getMessage());
		}
		return clientVersion;
	}
	
	private static String getClientVersionCode()
	{
		// Returned unchanged if the package lookup fails; otherwise the integer version code is
		// turned into a string.
		String versionCode = "1.0";
		Application app = (Application) SymphonyApplication.getInstance();
		try
		{
			PackageInfo pkgInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			versionCode = Integer.toString(pkgInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("Symphony", e.getMessage());
		}
		return versionCode;
	}
	
	private static String getUserAgent()
	{
		// Builds a string such as Name/2.1 (Maker Model; Android 13; USA_eng) API/2 Mobile/57. It
		// draws on the app name, version name, device build fields, the default locale's
		// three-letter country and language codes, a fixed API number and the version code.
		// Locale.ROOT keeps the number formatting independent of the device locale.
		return String.format(Locale.ROOT, "%s/%s (%s %s; Android %s; %s_%s) API/%d Mobile/%s", 
				SubscriptionProxy.getAppName(),
				SubscriptionProxy.getClientVersion(), 
				Build.MANUFACTURER,
				Build.MODEL,
				Build.VERSION.RELEASE,
				Locale.getDefault().getISO3Country(), 
				Locale.getDefault().getISO3Language(),
				2, 
				SubscriptionProxy.getClientVersionCode());
	}

	private static int doHttpAction(IServerConnection connection, HttpRequestBase httpRequest, boolean doRoutePlanner)
	{
		// A request without a URI or host never reaches the network and reports HTTP_UNKNOWN.
		if (httpRequest == null || httpRequest.getURI() == null || httpRequest.getURI().getHost() == null)
		{
			return SymphonyConstants.HTTP_UNKNOWN;
		}
		
		HttpContext httpContext = new BasicHttpContext();
		// A new client is built for each call; its connection manager is shut down in the finally
		// block.
		HttpClient httpClient = getHTTPSClient(connection, doRoutePlanner);

		if (!addAuthentication(connection, httpRequest))
		{
			return SymphonyConstants.HTTP_NO_AUTH_403;
		}

		Log.d("Symphony", "MobileServerProxy::doHttpAction() - Sending Request: " + httpRequest.getURI().toString());
		try
		{
			// Only the status line is read; the response body is not consumed here.
			HttpResponse response = httpClient.execute(httpRequest, httpContext);
			return getStatusCode(response);
		}
		catch (ClientProtocolException ex)
		{
			Log.e("Symphony", "MobileServerProxy::doHttpAction() - Client protocol exception - " + ex.toString());
			return SymphonyConstants.HTTP_UNKNOWN;
		}
		catch (ConnectTimeoutException ex)
		{
			Log.e("Symphony", "MobileServerProxy::doHttpAction() - Timeout exception - " + ex.toString());
			return SymphonyConstants.HTTP_TIMEOUT;
		}
		catch (IOException ex)
		{
			Log.e("Symphony", "MobileServerProxy::doHttpAction() - IO exception - " + ex.toString());
			return SymphonyConstants.HTTP_UNKNOWN;
		}
		catch (IllegalStateException ex)
		{
			// retry once with a route planner
			if (!doRoutePlanner)
			{
				// The retry builds and later shuts down its own client, while this call's finally
				// block still shuts down the first one; passing true prevents a second retry.
				return doHttpAction(connection, httpRequest, true);
			}
			Log.e("Symphony", "MobileServerProxy::doHttpAction() - Illegal state exception - " + ex.toString());
			return SymphonyConstants.HTTP_UNKNOWN;
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
	
    private static int doDeleteInternal(IServerConnection connection, String pushRegistration)
    {
        HttpDelete httpDel = new HttpDelete("https://" + connection.getServerAddress() + ":" + connection.getServerPort() + pushRegistration);
        return doHttpAction(connection, httpDel, false);
    }
    
	/**
	 * Extract the status code from a server response.
	 * @param response Server response.
	 * @return The status code.
	 */
	private static int getStatusCode(HttpResponse response)
	{
		int retStatus = response.getStatusLine().getStatusCode();
		Log.d("Symphony", "MobileServerProxy::getStatusCode() - Status Code: " + retStatus);
		return retStatus;
	}
	
	private static boolean nullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}
	
	private static boolean isInvalid(IServerConnection conn)
	{
		// The port must lie in 1 to 65535, and an empty address, user name or password also fails
		// the check.
		return nullOrEmpty(conn.getServerAddress()) || nullOrEmpty(conn.getUserName()) || nullOrEmpty(conn.getPassword())
				|| conn.getServerPort() <= 0 || conn.getServerPort() > 0xFFFF;
	}
	
	public static boolean deleteSubscription(IServerConnection connection)
	{    
		// The address is checked for non-ASCII before the other fields, so a null address returns
		// false here rather than in isInvalid.
		if (IsIllegal(connection.getServerAddress()))
		{
			return false;
		}
		String subscriptionPath = null;
	
		if (isInvalid(connection))
        {
        	return false;
        }
		subscriptionPath = connection.getPushRegistration();
		
		if (subscriptionPath == null || subscriptionPath.isEmpty())
        {
            return false;
        }
        int statusCode = doDeleteInternal(connection, subscriptionPath);
        // Only 200 counts as success; any other code, including other 2xx codes and the error
        // codes from doHttpAction, gives false.
        switch (statusCode)
        {
            case HttpURLConnection.HTTP_OK:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
	}
	

}
