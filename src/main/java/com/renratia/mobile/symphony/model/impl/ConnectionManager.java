/*
 * Keeps one shared manager that holds the saved server connections, opens an authenticated proxy
 * to the chosen one, and turns that proxy's streams and status codes into parsed lists, saved
 * edits, images and a last-error string on the application. connect builds and authenticates the
 * proxy (m_server), which the fetch and save methods then use; most of them report failure by
 * returning null or false after setting the application's last error, often from the proxy's last
 * HTTP status. Saved connections come from the data manager and are reloaded after each save or
 * delete, which also notifies a registered handler. Push subscriptions are created, renewed or
 * dropped after connecting, according to the notification setting and network type.
 */
package com.renratia.mobile.symphony.model.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.model.BitmapAndTimestamp;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionChangedHandler;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.model.ImageNotModifiedException;
import com.renratia.mobile.symphony.model.ImageRetrievalException;
import com.renratia.mobile.symphony.model.SymphonyIllegalArgumentException;
import com.renratia.mobile.symphony.server.IMobileServerProxy;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.server.impl.JSONConverter;
import com.renratia.mobile.symphony.server.impl.MobileServerProxy;
import com.renratia.mobile.symphony.server.impl.SubscriptionProxy;
import com.renratia.mobile.symphony.server.impl.WiFiFirstServerIpTypePicker;
import com.renratia.mobile.symphony.services.NetworkChangeReceiver;
import com.renratia.mobile.symphony.tasks.UnsubscribeTask;
import com.renratia.mobile.symphony.tasks.handlers.ICancelledTaskHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.Instant;

/**
 * Singleton pattern
 */
public class ConnectionManager extends SymphonyConstants implements IConnectionManager {
    /**
     * True only between a successful authenticate in connect and the next disconnect; disconnect
     * uses it to decide whether the application's per-server state needs clearing.
     */
    private boolean m_connected = false;
    /**
     * The connection the user chose; connect reads it, and save swaps in the saved object when it
     * has the same server id.
     */
    private IServerConnection m_currentConnection = null;
    /**
     * Filled by LoadData and replaced on each save and delete; getExistingConnections hands out
     * this same list object.
     */
    private ArrayList<IServerConnection> m_connections = null;
    private IServerConnection m_defaultConnection = null;
    /**
     * Set by abort and cleared at the start of connect; connect checks it after authenticating and
     * gives up if it was set meanwhile.
     */
    private boolean m_close = false;

    private Context m_context = null;
    private ISymphonyApplication m_application = null;
    /**
     * Proxy to the connected server; null before connect and after disconnect, which is what most
     * methods test before making a request.
     */
    private IMobileServerProxy m_server = null;
    /**
     * Receives NotifyConnectionsChanged after each save and delete; only one handler is kept at a
     * time.
     */
    private IConnectionChangedHandler _handler;
    /**
     * Receives byte counts for parsed lists and downloaded images so usage can be tallied per
     * category.
     */
    private IUsageManager m_usage = null;
    /**
     * The single instance handed out by getConnectionManager.
     */
    private static IConnectionManager m_manager;
    private IServerIpTypePicker m_serverIpTypePicker = null;
    private NetworkChangeReceiver m_networkChangeReceiver = null;

    /**
     * Lazily creates the instance on the first call; later calls return it and ignore their
     * arguments, so the application and context from the first call are the ones kept.
     */
    public static IConnectionManager getConnectionManager(ISymphonyApplication application, Context context) {
        if (m_manager == null) {
            m_manager = new ConnectionManager(application, context);
        }
        return m_manager;
    }

    /**
     * Rejects null arguments, then registers a receiver for Wi-Fi and connectivity broadcasts on
     * the given context and passes that receiver to the IP type picker. It ends by loading the
     * saved connections.
     */
    private ConnectionManager(ISymphonyApplication application, Context context) {
        if (application == null) {
            throw new IllegalArgumentException("application");
        }
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        m_application = application;
        m_context = context;

        m_networkChangeReceiver = new NetworkChangeReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        m_context.registerReceiver(m_networkChangeReceiver, filter);

        // The picker is built from the same receiver instance that was just registered.
        m_serverIpTypePicker = new WiFiFirstServerIpTypePicker(m_networkChangeReceiver);

        // The usage manager is fetched once here and reused by every fetch.
        m_usage = m_application.getUsageManager();

        LoadData();
    }

    /**
     * Re-reads the saved connections and the default from the data manager, replacing both fields.
     * A current connection that is not in the freshly loaded list is appended so callers listing
     * connections still see it; contains relies on the connection type's equals.
     */
    private void LoadData() {
        DataManager dataManager = DataManager.getDataManager(m_context);
        m_connections = dataManager.getServerConnections();

        m_defaultConnection = dataManager.getDefaultServerConnection();

        // If the current connection does not exist in the list, add it
        if (m_currentConnection != null) {
            if (!m_connections.contains(m_currentConnection)) {
                m_connections.add(m_currentConnection);
            }
        }
    }

    @Override
    public boolean hasExistingConnections() {
        // Reads the list filled by LoadData, so it reflects the last save, delete or construction.
        return (!m_connections.isEmpty());
    }

    @Override
    public boolean hasDefaultConnection() {
        return (m_defaultConnection != null);
    }

    @Override
    public boolean isConnected() {
        return m_connected;
    }

    @Override
    public IServerConnection getCurrentConnection() {
        return m_currentConnection;
    }

    @Override
    public ArrayList<IServerConnection> getExistingConnections() {
        return m_connections;
    }

    @Override
    public IServerConnection getDefaultConnection() {
        return m_defaultConnection;
    }

    @Override
    public void setCurrentConnection(IServerConnection serverConnection) {
        m_currentConnection = serverConnection;
    }

    /**
     * Linear search returning the first connection whose server id matches; no match logs and
     * returns null.
     */
    @Override
    public IServerConnection getConnection(int serverId) {
        for (IServerConnection conn : m_connections) {
            if (conn.getServerId() == serverId) {
                return conn;
            }
        }

        Log.d("Symphony", "ConnectionManager::getConnection(" + serverId + ") - Cannot find connection matching id.");

        return null;
    }

    /**
     * With no proxy there is no last response, so HTTP_UNKNOWN is returned instead.
     */
    @Override
    public int getLastStatusCode() {
        if (m_server == null) {
            return HTTP_UNKNOWN;
        }
        return m_server.getLastStatus();
    }

    @Override
    public int getApiVersion() {
        // -1 stands for no proxy, which keeps useRtsp false.
        if (m_server == null) {
            return -1;
        }
        return m_server.getApiVersion();
    }

    @Override
    public boolean useRtsp() {
        // RTSP is chosen only when the API version is above 6 and the server reports support; for
        // example version 7 with support gives true, while version 6 gives false whatever the
        // support, and no proxy gives -1 and false.
        return getApiVersion() > 6 && isRtspSupported();
    }

    @Override
    public boolean useJpeg() {
        // Exact complement of useRtsp, so exactly one of the two is true.
        return !useRtsp();
    }

    @Override
    public IServerInformation getConnectedServerInformation() {
        if (m_server == null) {
            return null;
        }
        return m_server.getServerInformation();
    }

    @Override
    public IServerIpTypePicker getServerIpTypePicker() {
        return m_serverIpTypePicker;
    }

    private boolean isRtspSupported() {
        if (m_server == null) {
            return false;
        }
        return m_server.isRtspSupported();
    }

    /**
     * Records the message for the proxy's last status as the application's last error. The handler
     * here never throws, so the checked ImageRetrievalException declared by the shared helper
     * cannot arise and is rethrown as an AssertionError.
     */
    private void processResponseCode() {
        try {
            getAndProcessResponseCode(new HttpResponseStatusHandler() {
                @Override
                public void handleStatus(int statusCode, String errorMessage) {
                    m_application.setLastError(errorMessage);
                }
            });
        } catch (ImageRetrievalException e) {
            // This should never occur.
            throw new AssertionError(e);
        }
    }

    /**
     * Like processResponseCode but throws after recording the message: a 304 status becomes
     * ImageNotModifiedException and any other status becomes ImageRetrievalException. When
     * m_server is null the helper returns before calling the handler, so nothing is thrown.
     */
    private void processImageResponseCode() throws ImageNotModifiedException, ImageRetrievalException {
        getAndProcessResponseCode(new HttpResponseStatusHandler() {
            @Override
            public void handleStatus(int statusCode, String errorMessage) throws ImageRetrievalException {
                m_application.setLastError(errorMessage);
                if (statusCode == HTTP_NOT_MODIFIED) {
                    throw new ImageNotModifiedException(errorMessage);
                }
                else {
                    throw new ImageRetrievalException(errorMessage);
                }
            }
        });
    }

    /**
     * Shared step for both status handlers: a null handler is an error, while a missing proxy is
     * silently skipped without touching the last error.
     */
    private void getAndProcessResponseCode(HttpResponseStatusHandler handler) throws ImageRetrievalException {
        if (handler == null) {
            throw new NullPointerException("handler");
        }

        if (m_server == null) {
            return;
        }
        int lastStatus = m_server.getLastStatus();

        String errorMessage = getErrorMessageForHttpStatus(lastStatus);

        handler.handleStatus(lastStatus, errorMessage);
    }

    /**
     * Maps the status to a string resource, then resolves it through the context's resources.
     */
    private String getErrorMessageForHttpStatus(int statusCode) {
        int resourceId = getStringResIdForHttpStatus(statusCode);
        return m_context.getResources().getString(resourceId);
    }

    @Override
    public IMobileServerProxy getServer() {
        return m_server;
    }

    /**
     * A null proxy, a null stream and unparseable JSON each return null with a different last
     * error: connectError000, the message for the proxy's status, or connectError001. On success
     * each camera's size is added to camera usage, the last error is cleared, and the list is
     * sorted by the camera type's natural order.
     */
    @Override
    public ArrayList<ICamera> getCameraList() {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getCameraList() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        InputStream stream = m_server.getCameraList();
        if (stream == null) {
            processResponseCode();
            return null;
        }
        else {
            ArrayList<ICamera> cameras = JSONConverter.streamToCameras(stream);
            if (cameras == null) {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError001));
                return null;
            }
            for (int i = 0; i < cameras.size(); i++) {
                ICamera cam = cameras.get(i);
                m_usage.addCamerasUsage(cam.getSize());
            }
            // An empty string marks the last operation as having succeeded.
            m_application.setLastError("");
            Collections.sort(cameras);
            return cameras;
        }
    }


    /**
     * Same pattern as getCameraList, with parse failures reported as connectError004 and sizes
     * counted as DIO usage.
     */
    @Override
    public ArrayList<IDIO> getDioList() {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getDioList() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        // Servers whose information says DIO is unsupported get an UnsupportedOperationException
        // rather than a null result, so callers must check support first.
        if (!m_server.getServerInformation().supportsDio()) {
            throw new UnsupportedOperationException();
        }

        InputStream stream = m_server.getDioList();
        if (stream == null) {
            processResponseCode();
            return null;
        }
        else {
            ArrayList<IDIO> dios = JSONConverter.streamToDios(stream);
            if (dios == null) {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError004));
                return null;
            }
            for (int i = 0; i < dios.size(); i++) {
                IDIO dio = dios.get(i);
                m_usage.addDIOUsage(dio.getSize());
            }
            m_application.setLastError("");
            Collections.sort(dios);
            return dios;
        }
    }

    /**
     * Same pattern as getDioList, gated on rules support, with connectError010 for parse failures
     * and sizes counted as rule usage.
     */
    @Override
    public ArrayList<IRule> getRuleList() {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getRuleList() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        if (!m_server.getServerInformation().supportsRules()) {
            throw new UnsupportedOperationException();
        }

        InputStream stream = m_server.getRuleList();
        if (stream == null) {
            processResponseCode();
            return null;
        }
        else {
            ArrayList<IRule> rules = JSONConverter.streamToRules(stream);
            if (rules == null) {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError010));
                return null;
            }
            for (int i = 0; i < rules.size(); i++) {
                IRule rule = rules.get(i);
                m_usage.addRuleUsage(rule.getSize());
            }
            m_application.setLastError("");
            Collections.sort(rules);
            return rules;
        }
    }

    @Override
    public ArrayList<IAlarm> getAlarmList(IHistoricalSource source) {
        // Passes a null start time to the shared fetch.
        return getAlarmListInternal(source, null);
    }

    @Override
    public ArrayList<IAlarm> getAlarmListFromTime(IHistoricalSource source, Instant startTime) {
        // Passes the given start time through to the proxy request.
        return getAlarmListInternal(source, startTime);
    }

    /**
     * Unlike the other lists, alarms are returned in the order the parser produced, without
     * sorting; parse failures set connectError003 and each alarm's size is counted as alarm usage.
     */
    private ArrayList<IAlarm> getAlarmListInternal(IHistoricalSource source, Instant startTime) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getAlarmListInternal() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        InputStream stream = m_server.getAlarmList(source, startTime);
        if (stream == null) {
            processResponseCode();
            return null;
        }
        else {
            ArrayList<IAlarm> alarms = JSONConverter.streamToAlarms(stream);
            if (alarms == null) {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError003));
                return null;
            }
            for (int i = 0; i < alarms.size(); i++) {
                IAlarm alarm = alarms.get(i);
                m_usage.addAlarmsUsage(alarm.getSize());
            }

            m_application.setLastError("");
            return alarms;
        }
    }

    /**
     * Makes two requests, the comment link first and then the acknowledgement link. A missing
     * comment is a failure. A missing ack with status HTTP_NO_RESOURCE counts as an alarm that was
     * never acknowledged and yields a DetailedAlarm built from the alarm, the literal None, two
     * empty strings and the comment; any other missing ack is a failure.
     */
    @Override
    public IDetailedAlarm getAlarmDetails(IAlarm alarm) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getAlarmDetails() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return null;
        }

        // The comment text is fetched as a plain string rather than a stream.
        String comment = m_server.getAlarmDetails(alarm.getCommentLink());
        if (comment == null) {
            processResponseCode();
            return null;
        }

        String ack = m_server.getAlarmDetails(alarm.getAckLink());
        if (ack == null) {
            // The alarm was not acked
            if (m_server.getLastStatus() == HTTP_NO_RESOURCE) {
                m_application.setLastError("");
                return new DetailedAlarm(alarm, "None", "", "", comment);
            }
            processResponseCode();
            return null;
        }

        m_application.setLastError("");
        // The ack JSON is parsed into the detailed alarm, the comment is then attached, and its
        // size is counted as alarm usage.
        IDetailedAlarm ret = JSONConverter.stringToAlarmDetails(alarm, ack);
        ret.setComment(comment);
        m_usage.addAlarmsUsage(ret.getSize());
        return ret;
    }


    /**
     * Serialises the action code to JSON and posts it to the camera's PTZ link. A null JSON result
     * returns false, and the proxy's result is returned as-is; neither path changes the last
     * error.
     */
    @Override
    public boolean doPTZAction(ICamera camera, int action) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::doPTZAction() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        String json = JSONConverter.ptzCommandToString(action);
        if (json != null) {
            return m_server.doPTZAction(camera.getPTZLink(), json);
        }

        return false;
    }

    /**
     * Same flow as doPTZAction, but the preset itself is serialised and posted to the preset's own
     * link.
     */
    @Override
    public boolean doPTZPreset(IPTZPreset ptzPreset) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::doPTZPreset() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        String json = JSONConverter.ptzPresetToString(ptzPreset);
        if (json != null) {
            return m_server.doPTZPresetAction(ptzPreset.getLink(), json);
        }
        return false;
    }

    /**
     * Fetches, parses and sorts the presets for the camera's presets link; a null stream sets the
     * status message and a failed parse sets connectError007, both returning null. No usage is
     * recorded here.
     */
    @Override
    public List<IPTZPreset> getPTZPresets(ICamera cam) {
        final InputStream stream = m_server.getPTZPresets(cam.getPTZPresetsLink());
        if (stream == null) {
            processResponseCode();
            return null;
        } else {
            final ArrayList<IPTZPreset> presets = JSONConverter.streamToPTZPresets(stream);
            if (presets == null) {
                m_application.setLastError(m_context.getResources().getString(R.string.connectError007));
                return null;
            }
            m_application.setLastError("");
            Collections.sort(presets);
            return presets;
        }
    }

    /**
     * Sends the DIO's enabled flag to its link; a false result is logged with the proxy's status
     * and reported as connectError008.
     */
    @Override
    public boolean saveDio(IDIO dio) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::saveDio() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        // Only the enabled flag is sent; no other DIO state is part of the request.
        boolean result = m_server.saveDio(dio.getLink(), dio.isEnabled());
        if (!result) {
            Log.e("Symphony", "ConnectionManager::saveDio() - error saving dio - status code:" + m_server.getLastStatus());
            m_application.setLastError(m_context.getResources().getString(R.string.connectError008));
            return false;
        }
        Log.d("Symphony", "ConnectionManager::saveDio() - Saved dio state - status code: " + m_server.getLastStatus());
        m_application.setLastError("");

        return true;
    }


    /**
     * Same as saveDio, for a rule's enabled flag, with connectError011 on failure.
     */
    @Override
    public boolean saveRule(IRule rule) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::saveRule() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        boolean result = m_server.saveRule(rule.getLink(), rule.isEnabled());
        if (!result) {
            Log.e("Symphony", "ConnectionManager::saveRule() - error saving rule - status code:" + m_server.getLastStatus());
            m_application.setLastError(m_context.getResources().getString(R.string.connectError011));
            return false;
        }
        Log.d("Symphony", "ConnectionManager::saveRule() - Saved rule state - status code: " + m_server.getLastStatus());
        m_application.setLastError("");

        return true;
    }


    /**
     * Saves the comment first; if that fails nothing else is sent and connectError005 is set. The
     * acknowledgement JSON is posted only when the state is non-zero, so a state of 0 saves just
     * the comment.
     */
    @Override
    public boolean saveDetailedAlarm(IDetailedAlarm da) {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getDetailedAlarm() - m_server was null");
            m_application.setLastError(m_context.getResources().getString(R.string.connectError000));
            return false;
        }

        boolean result = m_server.saveAlarmComment(da.getCommentLink(), da.getComment());
        if (!result) {
            Log.e("Symphony", "ConnectionManager::saveDetailedAlarm() - error saving comment - status code:" + m_server.getLastStatus());
            m_application.setLastError(m_context.getResources().getString(R.string.connectError005));
            return false;
        }
        Log.d("Symphony", "ConnectionManager::saveDetailedAlarm() - Saved comment " + da.getComment() + " - status code:" + m_server.getLastStatus());

        if (da.getState() != 0) {
            String json = JSONConverter.alarmDetailsToString(da);
            result = m_server.saveAlarmAck(da.getAckLink(), json);
            // A failed ack returns false with connectError006 even though the comment was already
            // stored on the server.
            if (!result) {
                Log.e("Symphony", "ConnectionManager::saveDetailedAlarm() - error saving ack data - status code:" + m_server.getLastStatus());
                m_application.setLastError(m_context.getResources().getString(R.string.connectError006));
                return false;
            }
            Log.d("Symphony", "ConnectionManager::saveDetailedAlarm() - Saved ack state " + da.getState() + " - status code:" + m_server.getLastStatus());
        }

        m_application.setLastError("");

        return true;
    }

    /**
     * Stops the alarms service up front, then settles the push registration for the current
     * connection, returning the registration in use or an empty string. An existing registration
     * is renewed with the current push token; if renewal fails or there was none, a new one is
     * created, and if that also fails the alarms service is started again.
     */
    @Override
    public String updateSubscription() {
        m_application.stopAlarmsService();

        IServerConnection conn = m_currentConnection;
        if (conn == null) {
            Log.e("Symphony", "ConnectionManager::updateSubscription() - m_currentConnection was null");
            // Returning here leaves the alarms service stopped.
            return "";
        }

        String alarmsNotify = m_application.getSettingsManager().getAlarmsNotify();

        // Notifications are wanted unless the setting is never, or it is Wi-Fi only while not on
        // Wi-Fi. For example the Wi-Fi setting on mobile data gives false, the Wi-Fi setting on
        // Wi-Fi gives true, and any other setting besides never gives true on either network.
        final boolean shouldNotify = !alarmsNotify.equals(SETTING_ALARMS_NOTIFY_NEVER) &&
            (m_application.isWifi() || !alarmsNotify.equals(SETTING_ALARMS_NOTIFY_WIFI));

        // Notifications are not wanted on the current network, so remove the push registration
        if (!shouldNotify) {
            // unsubscribe blanks the registration on the object in either case, but it is
            // persisted here only when the server delete succeeded.
            if (unsubscribe(conn)) {
                conn.setPushRegistration("");
                save(conn);
            }

            return "";
        }

        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::updateSubscription() - m_server was null");
            return "";
        }

        // The current push token is sent both when renewing and when creating a registration.
        String pushId = m_application.getFirebaseToken();

        String pushRegistration = conn.getPushRegistration();
        if (pushRegistration != null && !pushRegistration.isEmpty()) {
            boolean success = m_server.updateSubscription(pushRegistration, pushId);

            if (success) {
                Log.d("Symphony", "ConnectionManager::updateSubscription() - Updated subscription: " + pushRegistration);
                return pushRegistration;
            }

            // If subscription update fails we need to continue and create new one
            Log.e("Symphony", "ConnectionManager::updateSubscription() - error updating subscription - status code:" + m_server.getLastStatus());
            // The stale registration is cleared and persisted before a new one is requested, so a
            // failed create leaves none stored.
            conn.setPushRegistration("");
            save(conn);
        }

        String newPushRegistration = m_server.createSubscription(pushId);
        if (newPushRegistration == null) {
            // Creation failing falls back to the alarms service that was stopped at the top.
            Log.i("Symphony", "ConnectionManager::updateSubscription() - unable to create subscription, using polling instead - status code:" + m_server.getLastStatus());
            m_application.startAlarmsService();

            return "";
        }

        // The new registration is stored on the connection and saved, which also reloads the
        // connection list.
        conn.setPushRegistration(newPushRegistration);
        save(conn);

        Log.d("Symphony", "ConnectionManager::updateSubscription() - Created subscription: " + newPushRegistration);
        return newPushRegistration;
    }

    /**
     * Deletes the subscription through SubscriptionProxy using only the connection passed in, not
     * m_server. The registration on the object is cleared whether or not the delete succeeded;
     * only the log line differs.
     */
    @Override
    public boolean unsubscribe(IServerConnection conn) {
        if (conn == null) {
            return false;
        }

        boolean result = SubscriptionProxy.deleteSubscription(conn);
        conn.setPushRegistration("");

        if (result) {
            Log.d("Symphony", "ConnectionManager::unsubscribe() - Unsubscribed from notifications for " + conn.getServerAddress());
        }
        else {
            Log.e("Symphony", "ConnectionManager::unsubscribe() - Unsubscribe from notifications failed for " + conn.getServerAddress());
        }

        return result;
    }

    /**
     * Builds the request from the link plus width and height, and passes lastModified along with
     * it. Streaming frames are always fetched and never cached. Otherwise, for the all-alarms
     * list, a cached bitmap for the same query is returned with an empty tag and no request; every
     * other request goes to the server and stores successful decodes in the cache.
     */
    @Override
    public BitmapAndTimestamp getImage(String link, int width, int height, boolean isInAllAlarmsList, boolean streamingVideo, String lastModified) throws ImageNotModifiedException, ImageRetrievalException {
        if (m_server == null) {
            Log.e("Symphony", "ConnectionManager::getImage() - m_server was null");
            String error = m_context.getResources().getString(R.string.connectError000);
            m_application.setLastError(error);
            throw new ImageRetrievalException(error);
        }

        // For example link /cameras/3/thumbnail with 160 by 120 gives
        // /cameras/3/thumbnail?width=160&height=120, which is also the cache key.
        String query = link + "?width=" + width + "&height=" + height;

        if (streamingVideo) {
            ImageResponse response = m_server.getImage(query, lastModified);

            // A null response ends in processImageResponseCode, which throws whenever a proxy is
            // present; the return null after it is reached only if m_server is null at that point.
            if (response == null) {
                processImageResponseCode();
                return null;
            }

            Bitmap bm = null;
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                // Copies the whole body into memory in 16 KB chunks; any read error becomes an
                // ImageRetrievalException carrying that error's message.
                byte[] buf = new byte[16384];
                int len;
                InputStream is = response.getStream();
                try {
                    while ((len = is.read(buf, 0, buf.length)) != -1) {
                        byteStream.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    final String message = e.getLocalizedMessage();
                    throw new ImageRetrievalException(message);
                }

                byte[] bytes = byteStream.toByteArray();

                // The usage category is chosen by substrings of the whole query, so
                // /alarms/9/thumbnail?width=80&height=60 counts as alarm usage, while a query with
                // neither thumbnail pair counts as video.
                if (query.contains("thumbnail") && query.contains("cameras"))
                    // for camera cell, increment the user statistics usage (camera thumbnails)
                    m_usage.addCamerasUsage(bytes.length);
                else if (query.contains("thumbnail") && query.contains("alarms")) {
                    // for all alarms screen, increment the user statistics usage (alarm thumbnails)
                    m_usage.addAlarmsUsage(bytes.length);
                }
                else {
                    // otherwise this is a video frame, increment video usage (video image)
                    m_usage.addVideoJPEGUsage(bytes.length);
                }

                // decode to bitmap
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError e) {
                // could not decode bitmap
                Log.e("Symphony", "ConnectionManager::getImage() - out of memory attempting to decode bitmap.");
                // Running out of memory while copying or decoding becomes an
                // ImageRetrievalException instead of propagating as an Error.
                final String message = e.getLocalizedMessage();
                throw new ImageRetrievalException(message);
            }
            // The bitmap is null when BitmapFactory could not decode the bytes; the response's
            // ETag travels with it.
            return new BitmapAndTimestamp(bm, response.getETag());
        }
        else {
            // Non-streaming requests share the process-wide image cache.
            ImageCache imageCache = ImageCache.getInstance();

            // The cache is only read for the all-alarms list; other callers always go to the
            // server even if an entry exists.
            if (isInAllAlarmsList && imageCache.hasImage(query)) {
                return new BitmapAndTimestamp(ImageCache.getInstance().getImage(query), "");
            }
            else {
                ImageResponse response = m_server.getImage(query, lastModified);
                if (response == null) {
                    processImageResponseCode();
                    return null;
                }

                Bitmap bm = null;
                try {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                    byte[] buf = new byte[16384];
                    int len;
                    InputStream is = response.getStream();
                    try {
                        while ((len = is.read(buf, 0, buf.length)) != -1) {
                            byteStream.write(buf, 0, len);
                        }
                    } catch (Exception e) {
                        final String message = e.getLocalizedMessage();
                        throw new ImageRetrievalException(message);
                    }

                    byte[] bytes = byteStream.toByteArray();

                    if (query.contains("thumbnail") && query.contains("cameras"))
                        // for camera cell, increment the user statistics usage (camera thumbnails)
                        m_usage.addCamerasUsage(bytes.length);
                    else if (query.contains("thumbnail") && query.contains("alarms")) {
                        // for all alarms screen, increment the user statistics usage (alarm thumbnails)
                        m_usage.addAlarmsUsage(bytes.length);
                    }
                    else {
                        // otherwise this is a video frame, increment video usage (video image)
                        m_usage.addVideoJPEGUsage(bytes.length);
                    }

                    // decode to bitmap
                    bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // Only decoded bitmaps are cached, keyed by the full query, so the same link
                    // at two sizes makes two entries.
                    if (bm != null) {
                        imageCache.setImage(query, bm);
                    }

                    // Undecodable bytes still return a result whose bitmap is null, together with
                    // the ETag.
                    return new BitmapAndTimestamp(bm, response.getETag());
                } catch (OutOfMemoryError e) {
                    // could not decode bitmap
                    Log.e("Symphony", "ConnectionManager::getImage() - out of memory attempting to decode bitmap.");
                    final String message = e.getLocalizedMessage();
                    throw new ImageRetrievalException(message);
                }
            }
        }
    }

    @Override
    public String getVideoProxyUrl(String link) {
        // Delegates straight to the proxy to turn a video link into a URL.
        return m_server.getVideoProxyUrl(link);
    }

    /**
     * Drops any existing connection and clears the abort flag, then builds a new proxy from the
     * current connection's address, port and credentials. On success the capabilities are
     * refreshed and the push subscription updated before the abort flag is checked, so an abort
     * during that work still ends in disconnect and connectError500. Exceptions and Errors become
     * last-error text and a false result.
     */
    @Override
    public boolean connect(ICancelledTaskHandler cancelledTaskHandler) {
        disconnect();
        m_close = false;

        // without a current connection there is nothing to connect to
        IServerConnection conn = getCurrentConnection();
        if (conn == null) {
            return false;
        }

        Log.d("Symphony", "Connecting to server - " + conn.getServerAddress() + ":" + conn.getServerPort() + "...");
        try {
            m_server = new MobileServerProxy(conn.getServerAddress(), conn.getServerPort(),
                conn.getUserName(), conn.getPassword(),
                m_context.getResources().getString(R.string.company_name),
                m_context.getResources().getString(R.string.app_name));

            // The base64-encoded user name is tried first; the unencoded name is tried only when
            // that attempt fails, so a rejected first attempt costs a second request.
            m_connected = m_server.authenticate(cancelledTaskHandler, MobileServerProxy.EncodingMode.ENCODE_USER_NAME_BASE64);
            if (!m_connected) {
                m_connected = m_server.authenticate(cancelledTaskHandler, MobileServerProxy.EncodingMode.DO_NOT_ENCODE_USER_NAME);
            }

            if (m_connected) {
                Log.d("Symphony", "Connected to server - " + conn.getServerAddress() + ":" + conn.getServerPort() + ".");
                // Capabilities are refreshed before updateSubscription, which uses m_server.
                m_server.updateCapabilities();
                updateSubscription();
            }
            else {
                Log.d("Symphony", "Error connecting to server - " + conn.getServerAddress() + ":" + conn.getServerPort() + ".");
            }
            // if someone else set m_close true, we'll return false
            if (m_close) {
                disconnect();
                m_application.setLastError(m_context.getResources().getString(R.string.connectError500));
                return false;
            }

            // A plain authentication failure is reported with the message for the proxy's last
            // status.
            if (!m_connected) {
                processResponseCode();
                return false;
            }
        } catch (SymphonyIllegalArgumentException e) {
            // This exception carries its own string resource id, which is resolved for the
            // message.
            m_application.setLastError(m_context.getResources().getString(e.GetResourceId()));
            return false;
        } catch (Error e) {
            m_application.setLastError(e.getMessage());
            return false;
        } catch (Exception e) {
            m_application.setLastError(e.getMessage());
            return false;
        }

        // first successful connection with this conn: save it, and make the saved
        // copy the current connection with its cached host name carried over
        if (conn.isNew()) {
            // save reloads the list. When the saved connection still has server id -1, the loop
            // finds the stored copy by address, description, user name and password, gives it the
            // cached host name and makes it current; with no match the unsaved object stays
            // current.
            save(conn);
            if (conn.getServerId() == -1) {
                // then we couldn't secure a server id
                // so we will have to find the one that did get saved

                for (IServerConnection existing : m_connections) {
                    if (existing.getServerAddress().equals(conn.getServerAddress())
                        && existing.getServerDescription().equals(conn.getServerDescription())
                        && existing.getUserName().equals(conn.getUserName())
                        && existing.getPassword().equals(conn.getPassword())
                        ) {
                        existing.setCachedHostName(conn.getCachedHostName());
                        setCurrentConnection(existing);
                        break;
                    }
                }
            }
        }

        m_application.setLastError("");

        // the image cache only keeps images for a single server address
        ImageCache.getInstance().setServerAddress(conn.getServerAddress());

        return true;
    }

    /**
     * When the saved connection is default, every other loaded connection with the default flag is
     * cleared and persisted. A connection with the current one's server id replaces
     * m_currentConnection. It then persists, notifies the handler and reloads the list and default
     * from the data manager.
     */
    @Override
    public void save(IServerConnection serverConnection) {
        DataManager dataManager = DataManager.getDataManager(m_context);
        if (serverConnection.isDefault()) {
            // only one default connection allowed:
            for (IServerConnection existing : m_connections) {
                // The connection being saved is skipped by equals so its own default flag is kept.
                if (existing.equals(serverConnection)) {
                    continue;
                }
                if (existing.isDefault()) {
                    existing.setDefault(false);
                    dataManager.saveServerConnection(existing);
                }
            }
        }
        if (getCurrentConnection() != null && serverConnection.getServerId() == getCurrentConnection().getServerId()) {
            m_currentConnection = serverConnection;
        }

        dataManager.saveServerConnection(serverConnection);

        // tell the handler that the connections list changed
        if (_handler != null) {
            _handler.NotifyConnectionsChanged();
        }

        LoadData();
    }

    /**
     * Starts an UnsubscribeTask with a null handler for the connection, deletes it from storage,
     * notifies the handler and reloads. If it is the current connection, LoadData appends it back
     * to the list because it is still m_currentConnection.
     */
    @Override
    public void delete(IServerConnection serverConnection) {
        new UnsubscribeTask(null).execute(serverConnection);

        DataManager.getDataManager(m_context).deleteServerConnection(serverConnection);

        // tell the handler that the connections list changed
        if (_handler != null) {
            _handler.NotifyConnectionsChanged();
        }

        LoadData();
    }

    /**
     * Stops the proxy's in-flight request, whereas abort only sets the flag connect checks; a
     * no-op without a proxy.
     */
    @Override
    public void abortRequest() {
        if (m_server != null) {
            m_server.abort();
        }
    }

    @Override
    public void abort() {
        m_close = true;
    }

    /**
     * When connected, clears the current connection's cached host name and resets the
     * application's server-specific state: cameras, DIOs, rules, alarms, search text, scroll
     * positions, time stacks, and the image cache's server address.
     */
    @Override
    public void disconnect() {

        // without a lock on m_connected/the context, there is a data race as using
        // m_connected/context vs just m_server
        // and a data race on m_currentConnection
        if (m_connected) {
            IServerConnection conn = getCurrentConnection();
            if (conn != null) {
                Log.d("Symphony", "Disconnecting from server - " + conn.getServerAddress() + "....");
                conn.setCachedHostName("");
            }
            m_application.popAllCameras();
            m_application.setCameras(null);
            m_application.setDIOs(null);
            m_application.setRules(null);
            m_application.clearAlarms();
            m_application.setLastAlarmTime(null);
            m_application.setLastError("");
            m_application.setAlarmSearchCriteria("");
            m_application.setCameraSearchCriteria("");
            m_application.setAlarmScrollPosition(0);
            m_application.setCameraScrollPosition(0);
            m_application.popAllAlarmTimes();
            m_application.popAllVideoTimes();
            // clear the imagecache since we don't want any images from the old host being shown on a new host with the same name
            ImageCache.getInstance().setServerAddress("");

            m_connected = false;
        }

        // The proxy is disconnected and dropped even when the connected flag was false, so a proxy
        // left by a failed authentication is released too.
        if (m_server != null) {
            m_server.disconnect();
            m_server = null;
        }
    }

    @Override
    public void newStream() {
        // Asks the proxy to reset its connection; nothing happens when no proxy exists.
        if (m_server != null) {
            m_server.resetConnection();
        }
    }

    @Override
    public void setConnectionsChangedHandler(IConnectionChangedHandler handler) {
        // Replaces any earlier handler; passing null stops notifications.
        _handler = handler;
    }


    /**
     * 401 and 403 share one message; any code not listed, including success codes, falls to
     * connectError000, the same text used when there is no server.
     */
    private int getStringResIdForHttpStatus(int statusCode) {
        switch (statusCode) {
            case HTTP_NO_AUTH_401:
            case HTTP_NO_AUTH_403:
                return R.string.connectError403;
            case HTTP_NO_RESOURCE:
                return R.string.connectError404;
            case HTTP_ERROR:
                return R.string.connectError500;
            case HTTP_NOT_MODIFIED:
                return R.string.connectError304;
            case HTTP_NO_SERVICE:
                return R.string.connectError503;
            case HTTP_BAD_VERSION:
                return R.string.connectError510;
            case HTTP_TIMEOUT:
                return R.string.connectError002;
            default:
                return R.string.connectError000;
        }
    }

    /**
     * Callback given the last status and its message, letting the plain handler only record the
     * error while the image handler also throws.
     */
    private interface HttpResponseStatusHandler {
        public void handleStatus(int statusCode, String errorMessage) throws ImageRetrievalException;
    }
}
