/*
 * Declares the operations the app runs against servers: keeping the saved connection list and
 * picking current and default entries, then connecting, disconnecting and aborting. Once connected
 * it reads or changes server data such as cameras, rules, alarms, digital I/O and PTZ presets, and
 * fetches images. connect takes a handler for a cancelled connect, and most changing actions
 * report success as a boolean.
 */
package com.renratia.mobile.symphony.model;

import com.renratia.mobile.symphony.server.IMobileServerProxy;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Instant;

public interface IConnectionManager
{
	void setConnectionsChangedHandler(IConnectionChangedHandler handler);
	
	boolean hasExistingConnections();
	boolean hasDefaultConnection();
	ArrayList<IServerConnection> getExistingConnections();
	IServerConnection getCurrentConnection();
	IServerConnection getDefaultConnection();
	
	void setCurrentConnection(IServerConnection connection);
	void delete(IServerConnection connection);
	void save(IServerConnection connection);
	
	IServerConnection getConnection(int id);
	
	String updateSubscription();
	boolean unsubscribe(IServerConnection connection);
	
	void disconnect();
	boolean connect(ICancelledTaskHandler connectCancelledHandler);
	void abort();
	void abortRequest();
	boolean isConnected();
	
	ArrayList<ICamera> getCameraList();
	ArrayList<IRule> getRuleList();
	
	int getLastStatusCode();
	
	ArrayList<IAlarm> getAlarmList(IHistoricalSource deviceHistoricalSource);
	ArrayList<IAlarm> getAlarmListFromTime(IHistoricalSource currentTimeSource, Instant lastAlarmTimeStamp);
	boolean saveDetailedAlarm(IDetailedAlarm detailedAlarm);
	IDetailedAlarm getAlarmDetails(IAlarm alarm);
	
	ArrayList<IDIO> getDioList();
	boolean saveDio(IDIO dio);
	
	List<IPTZPreset> getPTZPresets(ICamera camera);
	boolean doPTZAction(ICamera camera, int action);
	boolean doPTZPreset(IPTZPreset preset);
	
	boolean useRtsp();
	String getVideoProxyUrl(String link);
    boolean useJpeg();
	int getApiVersion();
	/**
	 * Declares two checked exceptions, so callers must handle an unchanged image separately from a
	 * failed retrieval; the lastModified text is passed in with each request.
	 */
	BitmapAndTimestamp getImage(String link, int width, int height, boolean isInAllAlarmsList, boolean streamingVideo, String lastModified) throws ImageNotModifiedException, ImageRetrievalException;
	
	void newStream();
	
	IServerInformation getConnectedServerInformation();
	IMobileServerProxy getServer();
	boolean saveRule(IRule rule);
	
	IServerIpTypePicker getServerIpTypePicker();
}
