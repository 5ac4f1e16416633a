package com.renratia.mobile.symphony.server;

import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageResponse;
import com.renratia.mobile.symphony.server.impl.MobileServerProxy;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.io.InputStream;

import org.joda.time.Instant;

/**
 * Interface that gives access to all server operations.
 */
public interface IMobileServerProxy
{
    /**
     * Aborts the current server activity.
     */
    public void abort();

	/**
	 * Initializes connection with the server and does basic authentication.
	 * @param taskHandler
	 * @param encodingMode
	 * @return
	 */
	public boolean authenticate(ICancelledTaskHandler taskHandler, MobileServerProxy.EncodingMode encodingMode);

	/**
	 * Disconnects from server. 
	 */
	public void disconnect();

	/**
	 * Gets the server access protocol, address and port information.
	 * @return
	 */
	public String getAddress();

	/**
	 * Get the archived alarms from the server. 
	 * @param day
	 * @param lastTime
	 * @return
	 */
	public InputStream getAlarmList(IHistoricalSource day, Instant lastTime);

	/**
	 * Gets a list of cameras from the server.
	 * @return
	 */
	public InputStream getCameraList();

	/**
	 * Gets a list of DIO points from the server.
	 * @return
	 */
	public InputStream getDioList();

	/**
	 * Gets an image from the server.
	 * @param uri URI to the image.
	 * @param timestamp
	 * @return The image object.
	 */
	public ImageResponse getImage(String uri, String timestamp);
	
	/**
	 * Provides the server information. For example the farm ID, status, time information.
	 * @return The farm information.
	 */
	public IServerInformation getServerInformation();

	/**
	 * Provides the list of all rules in the system.
	 * @return
	 */
	public InputStream getRuleList();
	
	/**
	 * Gets the error return status of the most recent request.
	 * @return The error code.
	 */
	public int getLastStatus();
	
	/**
	 * Gets the API Version supported by the server.
	 * @return The API version.
	 */
	public int getApiVersion();

	/**
	 * Gets the alarm details.
	 */
	String getAlarmDetails(String link);

	boolean saveAlarmAck(String ackLink, String json);
	boolean saveAlarmComment(String commentLink,String comment);

	boolean saveDio(String dioEntryUri, boolean status);

	boolean saveRule(String ruleEntryUri, boolean status);

	String createSubscription(String pushRegistration);

	boolean updateSubscription(String subscriptionId, String pushRegistration);

	String getVideoProxyUrl(String link);

    /**
     * Executes a PTZ action on the given camera.
     * 
     * @param ptzLink The camera's PTZ link.
     * @param json The PTZ action as JSON.
     * @return True for successful operation; otherwise false.
     */
    public boolean doPTZAction(String ptzLink, String json);
    /**
     * Executes a preset PTZ on the camera.
     * 
     * @param ptzUri The PTZ URI of the camera.
     * @param presetId The preset ID.
     * @return True for successful operation; otherwise false.
     */
	public boolean doPTZPresetAction(String ptzUri, String presetId);
	/**
	 * Gets a list of preset actions for a camera.
	 * @return The stream with all preset actions.
	 */
	public InputStream getPTZPresets(String ptzUri);
	public boolean deleteSubscription(String subscriptionId);

	public void resetConnection();

	public boolean isRtspSupported();

	public void updateCapabilities();

}
