package com.renratia.mobile.symphony.server;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Information about the server.
 */
public interface IServerInformation
{
	/**
	 * Gets the server API version.
	 * @return
	 */
	public int getApiVersion();
	
	/**
	 * Reports if the server supports digital IO points.
	 * @return
	 */
	public boolean supportsDio();
	
	/**
	 * Reports if the server supports Rules.
	 * @return
	 */
	public boolean supportsRules();
	
	/**
	 * Gets the server agent.
	 * @return
	 */
	public String getServerAgent();
	
	/**
	 * Gets the server AlarmPath.
	 * @return
	 */
	public String getAlarmsPath();
	
	/**
	 * Gets the server CamerasPath.
	 * @return
	 */
	public String getCamerasPath();
	
	/**
	 * Gets the server DioPath.
	 * @return
	 */
	public String getDioPath();
	
	/**
	 * Gets the server RulesPath.
	 * @return
	 */
	public String getRulesPath();
	
	/**
	 * Gets the server time zone.
	 * @return
	 */
	public DateTimeZone getTimeZone();
	
	/**
	 * Gets the local time on the server.
	 * @return
	 */
	public DateTime getLocalTime();
	
	/**
	 * Gets the offset between UTC and the time zone on the server.
	 * @return
	 */
	public Duration getUtcOffset();
	
	/**
	 * Gets the status resource ID.
	 * @return
	 */
	public int getStatusResourceID();
	
	/**
	 * Gets the status code.
	 * @return
	 */
	public int getStatusCode();
	
	/**
	 * Gets the status string.
	 * @return
	 */
	public String getStatus();
	
	
	/**
	 * Gets the farm ID.
	 * @return
	 */
	public int getFarmId();
	
	/**
	 * Gets the vendor type.
	 * @return
	 */
	public String getVendorType();
	
	/**
	 * Checks if the server is licensed.
	 */
	public boolean isLicensed();
	
	/**
	 * Gets the server RTSP port. 
	 * @return
	 */
	public int getRtspPort();
	
	public int getVideoProxyListeningPort();

	public String getServerId();
}
