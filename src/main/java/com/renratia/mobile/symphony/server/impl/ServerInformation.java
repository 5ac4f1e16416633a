package com.renratia.mobile.symphony.server.impl;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * The implementation of server's information.
 */
public class ServerInformation implements IServerInformation
{
    @SerializedName("ApiVersion")
    private int apiVersion;
    @SerializedName("ServerAgent")
    private String serverAgent;
    @SerializedName("AlarmsLink")
    private String alarmsPath;
    @SerializedName("CamerasLink")
    private String camerasPath;
    @SerializedName("DigitalIOsLink")
    private String dioPath;
    @SerializedName("RulesLink")
    private String rulesPath;
    @SerializedName("UtcOffset")
    private int utcOffset;
    @SerializedName("Disabled_LocalTime")
    private DateTime localTime;
    @SerializedName("StatusCode")
    private int statusCode;
    @SerializedName("Status")
    private String status;
    @SerializedName("FarmId")
    private int farmId;
    @SerializedName("VendorType")
    private String vendorType;
    @SerializedName("Licensed")
    private boolean licensed;
    @SerializedName("RTSPPort")
    private int rtspPort;
    @SerializedName("VideoProxyListeningPort")
    private int videoProxyListeningPort;
    @SerializedName("ServerId")
    private String serverId;

    /**
     * The server API version.
     * 
     * @return
     */
    @Override
    public int getApiVersion()
    {
        return apiVersion;
    }

    /**
     * True if the server supports digital IO points.
     * 
     * @return
     */
    @Override
    public boolean supportsDio()
    {
        return apiVersion >= SymphonyConstants.API_REQUIRED_FOR_DIO;
    }

    /**
     * True if the server supports rules.
     * 
     * @return
     */
    @Override
    public boolean supportsRules()
    {
        return apiVersion >= SymphonyConstants.API_REQUIRED_FOR_RULES;
    }

    /**
     * The server agent.
     * 
     * @return
     */
    @Override
    public String getServerAgent()
    {
        return serverAgent;
    }

    /**
     * The URI path for the alarms in the server.
     * 
     * @return
     */
    @Override
    public String getAlarmsPath()
    {
        return alarmsPath;
    }

    /**
     * The URI path for the cameras in the server.
     * 
     * @return
     */
    @Override
    public String getCamerasPath()
    {
        return camerasPath;
    }

    /**
     * The URI path for the digital IO points in the server.
     * 
     * @return
     */
    @Override
    public String getDioPath()
    {
        return dioPath;
    }

    /**
     * The URI path for the rules in the server.
     * 
     * @return
     */
    @Override
    public String getRulesPath()
    {
        return rulesPath;
    }

    /**
     * The time zone in the server.
     * 
     * @return
     */
    @Override
    public DateTimeZone getTimeZone()
    {
        return DateTimeZone.forOffsetMillis(utcOffset * 60 * 1000);
    }

    /**
     * The UTC offset; the server reports it in minutes.
     * 
     * @return
     */
    @Override
    public Duration getUtcOffset()
    {
        return Duration.standardMinutes(utcOffset);
    }

    /**
     * The status string resource ID representing the server status.
     * 
     * @return
     */
    @Override
    public int getStatusResourceID()
    {
        switch (statusCode)
        {
        case SymphonyConstants.HTTP_OK:
            return R.string.settingsAboutStatus200;
        case SymphonyConstants.HTTP_NO_AUTH_401:
            return R.string.settingsAboutStatus401;
        case SymphonyConstants.HTTP_NO_AUTH_403:
            return R.string.settingsAboutStatus403;
        case SymphonyConstants.HTTP_NO_RESOURCE:
            return R.string.settingsAboutStatus404;
        default:
            return R.string.settingsAboutStatus500;
        }
    }

    /**
     * True if the server is licensed.
     * 
     * @return
     */
    @Override
    public boolean isLicensed()
    {
        return licensed;
    }

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public String getStatus()
	{
		return status;
	}

	@Override
	public int getFarmId()
	{
		return farmId;
	}

	@Override
	public String getVendorType()
	{
		return vendorType;
	}

	@Override
	public DateTime getLocalTime()
	{
		return localTime;
	}

	@Override
	public int getRtspPort()
	{
		return rtspPort;
	}

	@Override
	public int getVideoProxyListeningPort()
	{
		return videoProxyListeningPort;
	}

	@Override
	public String getServerId()
	{
		return serverId;
	}
}
