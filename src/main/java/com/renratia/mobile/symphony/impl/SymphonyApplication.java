/*
 * Holds the app-wide state that screens and services share for the life of the process, reached
 * through the static getInstance. The connection, settings and usage managers are built lazily:
 * any of their getters that finds its field null calls init, which fills every missing manager,
 * asks Firebase for an instance token in the background and creates the image cache. Navigation
 * state is kept in stacks whose top entry is the current item: the drilled-into camera, the time
 * on the Alarms screen and the time on the Playback screen. Downloaded alarms live in one
 * AlarmCollection that is shared with the lazily built AlarmRepository, so both see the same
 * cache. startAlarmsService and stopAlarmsService schedule and cancel AlarmReceiver broadcasts
 * through AlarmManager.
 */
package com.renratia.mobile.symphony.impl;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.data.impl.ImageCache;
import com.renratia.mobile.symphony.model.AlarmCollection;
import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.model.impl.AlarmRepositoryImpl;
import com.renratia.mobile.symphony.model.impl.ConnectionManager;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.SettingsManager;
import com.renratia.mobile.symphony.model.impl.UsageManager;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.services.AlarmReceiver;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Interval;

public class SymphonyApplication extends Application implements ISymphonyApplication
{
    /**
     * Stores this in the static field so getInstance works without a Context. The alarm collection
     * is built here rather than lazily, so the alarm lookups, hasAlarms and the repository never
     * see it null.
     */
    public SymphonyApplication()
    {
        m_instance = this;

        // create the cache of alarms
        m_alarmCollection = new AlarmCollection();
    }

    /**
     * Returns null until the constructor has run.
     */
    public static ISymphonyApplication getInstance()
    {
        return m_instance;
    }

    @Override
    public void onTerminate()
    {
        // The connection manager is aborted and disconnected only if something already created it,
        // so terminating never runs init.
        if (m_manager != null)
        {
            m_manager.abort();
            m_manager.disconnect();
        }

        super.onTerminate();
    }

    /**
     * Calls init when the field is still null; init creates whichever managers are missing, so the
     * first getter to run builds all three.
     */
    public IConnectionManager getConnectionManager()
    {
        if (m_manager == null)
            init();

        return m_manager;
    }

    public ISettingsManager getSettingsManager()
    {
        if (m_settings == null)
            init();

        return m_settings;
    }

    public IUsageManager getUsageManager()
    {
        if (m_usage == null)
            init();

        return m_usage;
    }

    /**
     * Returns the stored list reference itself, which is null until setCameras is called;
     * getNextCamera, getPreviousCamera and getCameraById all read this same list.
     */
    public ArrayList<ICamera> getCameras()
    {
        return m_cameras;
    }

    public void setCameras(ArrayList<ICamera> cameras)
    {
        m_cameras = cameras;
    }

    public ArrayList<IDIO> getDIOs()
    {
        return m_dios;
    }

    public void setDIOs(ArrayList<IDIO> dios)
    {
        m_dios = dios;
    }

    public ArrayList<IRule> getRules()
    {
        return m_rules;
    }

    public void setRules(ArrayList<IRule> rules)
    {
        m_rules = rules;
    }

    public Instant getLastAlarmTime()
    {
        return m_lastAlarmTime;
    }

    public void setLastAlarmTime(Instant time)
    {
        m_lastAlarmTime = time;
    }

    public String getLastError()
    {
        return m_lastError;
    }

    public void setLastError(String error)
    {
        // Null becomes the empty string, so getLastError never returns null; the search criteria
        // setters below follow the same rule.
        if (error != null)
            m_lastError = error;
        else
            m_lastError = "";
    }

    /**
     * The top of the camera stack is the current camera; dropping null here means getCamera
     * returns null only when the stack is empty.
     */
    public void pushCamera(ICamera camera)
    {
        // make sure camera is not null
        if (camera == null)
            return;

        m_currentCameras.push(camera);
    }

    @Override
    public void popCamera()
    {
        // if the stack is empty, do nothing
        if (m_currentCameras.empty())
            return;

        // remove the camera from the stack
        m_currentCameras.pop();
    }

    @Override
    public void popAllCameras()
    {
        m_currentCameras.clear();
    }

    @Override
    public ICamera getCamera()
    {
        // if the stack is empty, there is no camera
        if (m_currentCameras.empty())
            return null;

        return m_currentCameras.peek();
    }

    public void setCameraSearchCriteria(String criteria)
    {
        if (criteria != null)
            m_cameraSearchCriteria = criteria;
        else
            m_cameraSearchCriteria = "";
    }

    public String getCameraSearchCriteria()
    {
        return m_cameraSearchCriteria;
    }

    public void setAlarmSearchCriteria(String criteria)
    {
        if (criteria != null)
            m_alarmSearchCriteria = criteria;
        else
            m_alarmSearchCriteria = "";
    }

    public String getAlarmSearchCriteria()
    {
        return m_alarmSearchCriteria;
    }

    public void setDioSearchCriteria(String criteria)
    {
        if (criteria != null)
            m_dioSearchCriteria = criteria;
        else
            m_dioSearchCriteria = "";
    }

    public String getDioSearchCriteria()
    {
        return m_dioSearchCriteria;
    }

    public void setRulesSearchCriteria(String criteria)
    {
        if (criteria != null)
            m_rulesSearchCriteria = criteria;
        else
            m_rulesSearchCriteria = "";
    }

    public String getRulesSearchCriteria()
    {
        return m_rulesSearchCriteria;
    }

    /**
     * Scroll positions are plain ints kept across screens, with no range check; they start at 0.
     */
    public int getCameraScrollPosition()
    {
        return m_cameraScrollPosition;
    }

    public void setCameraScrollPosition(int position)
    {
        m_cameraScrollPosition = position;
    }

    public int getDioScrollPosition()
    {
        return m_dioScrollPosition;
    }

    public void setDioScrollPosition(int position)
    {
        m_dioScrollPosition = position;
    }

    public int getRulesScrollPosition()
    {
        return m_rulesScrollPosition;
    }

    public void setRulesScrollPosition(int position)
    {
        m_rulesScrollPosition = position;
    }

    public int getAlarmScrollPosition()
    {
        return m_alarmScrollPosition;
    }

    public void setAlarmScrollPosition(int position)
    {
        m_alarmScrollPosition = position;
    }

    /**
     * Null until the asynchronous token request started in init succeeds.
     */
    public String getFirebaseToken()
    {
        return m_firebaseToken;
    }

    /**
     * Each manager is created only if its field is null, so repeated calls keep existing
     * instances. The Firebase request and ImageCache.create run on every call, not just the first.
     */
    private void init()
    {
        if (m_usage == null)
        {
            Log.d("Symphony", "SymphonyApplication::init() - Creating new usage manager.");
            m_usage = UsageManager.getUsageManager(getApplicationContext());
            Log.d("Symphony", "SymphonyApplication::init() - Usage manager created.");
        }
        else
        {
            Log.d("Symphony", "SymphonyApplication::init() - Using existing usage manager.");
        }

        if (m_manager == null)
        {
            Log.d("Symphony", "SymphonyApplication::init() - Creating new connection manager.");
            // The connection manager receives this application as well as the context.
            m_manager = ConnectionManager.getConnectionManager(this, getApplicationContext());
            Log.d("Symphony", "SymphonyApplication::init() - Connection manager created.");
        }
        else
        {
            Log.d("Symphony", "SymphonyApplication::init() - Using existing connection manager.");
        }

        if (m_settings == null)
        {
            Log.d("Symphony", "SymphonyApplication::init() - Creating new settings manager.");
            m_settings = SettingsManager.getSettingsManager(getApplicationContext());
            Log.d("Symphony", "SymphonyApplication::init() - Settings manager created.");
        }
        else
        {
            Log.d("Symphony", "SymphonyApplication::init() - Using existing settings manager.");
        }

		// The token arrives later on the task's completion callback, so getFirebaseToken may still
		// return null right after init returns.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
		{
			@Override
			public void onComplete(Task<InstanceIdResult> task)
			{
				// On failure the exception is logged and m_firebaseToken keeps whatever value it
				// had before.
				if (task.isSuccessful() == false)
				{
					Log.w("Symphony", "SymphonyApplication::init() - Failed to get firebase token", task.getException());
					return;
				}

				m_firebaseToken = task.getResult().getToken();
				Log.d("Symphony", "SymphonyApplication::init() - Got firebase token.");
			}
		});

        ImageCache.create(getApplicationContext());
    }

    /**
     * The PendingIntent is identified by request code 0 and an Intent for AlarmReceiver.
     * FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent and builds a fresh one. A
     * trigger time of 0 in RTC_WAKEUP lies in the past, so the alarm fires at once.
     */
    public void startAlarmsService()
    {
        Context context = getApplicationContext();
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // get the alarm manager
        AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // dozing and doze maintenance not available until sdk 23
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, 0, intent);
        }
        else
        {
            // set to an inexact repeating alarm to start immediately, for every minute
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, 60000, intent);
        }
    }

    /**
     * AlarmManager.cancel matches alarms by Intent equality, so this must build the same
     * AlarmReceiver intent with the same request code as startAlarmsService.
     */
    public void stopAlarmsService()
    {
        Context context = getApplicationContext();

        // cancel the start service for alarms intent
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // cancel the alarm
        AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        manager.cancel(intent);
    }

    /**
     * Any connected network whose type name is not MOBILE counts as WiFi, so Ethernet, for
     * example, also yields true. With MOBILE connected and WIFI disconnected, isMobile is true and
     * isWifi stays false, so the method returns false and logs "mobile only".
     */
    public boolean isWifi()
    {
        // get the state of the network connections
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = manager.getAllNetworkInfo();

        boolean isWifi = false;
        boolean isMobile = false;

        // go through the list and find if it is connected
        for (NetworkInfo currentInfo : info)
        {
            if (currentInfo.getTypeName().equalsIgnoreCase("MOBILE") && currentInfo.isConnected())
            {
                isMobile = true;
            }
            else if (currentInfo.isConnected())
            {
                isWifi = true;
            }
        }

        // isWifi is tested first, so when WiFi and mobile are both connected the log reports WiFi.
        if (isWifi)
        {
            Log.d("Symphony", "SymphonyApplication::isWifi() - WiFi connected.");
        }
        else if (isMobile)
        {
            Log.d("Symphony", "SymphonyApplication::isWifi() - WiFi not connected (mobile only).");
        }
        else
        {
            Log.d("Symphony", "SymphonyApplication::isWifi() - No network connection.");
        }

        return isWifi;
    }


    /**
     * Finds the current camera in m_cameras with indexOf (equals) and returns the one after it,
     * wrapping to the start. With 3 cameras and the current one at index 2, index becomes 3 and
     * resets to 0. Returns null when there is no current camera, no list, or the current camera is
     * not in the list.
     */
    @Override
    public ICamera getNextCamera()
    {
        ICamera camera = getCamera();
        if (camera == null)
            return null;

        if (m_cameras == null)
            return null;

        int index = m_cameras.indexOf(camera);
        if (index == -1)
            return null;

        index++;
        if (index >= m_cameras.size())
            index = 0;

        return m_cameras.get(index);
    }

    /**
     * Mirror of getNextCamera: from index 0 the index becomes -1 and wraps to size - 1, the last
     * camera.
     */
    @Override
    public ICamera getPreviousCamera()
    {
        ICamera camera = getCamera();
        if (camera == null)
            return null;

        if (m_cameras == null)
            return null;

        int index = m_cameras.indexOf(camera);
        if (index == -1)
            return null;

        index--;
        if (index < 0)
            index = m_cameras.size() - 1;

        return m_cameras.get(index);
    }

    /**
     * Linear scan that returns the first camera whose getId equals id, or null.
     */
    @Override
    public ICamera getCameraById(String id)
    {
        if (m_cameras == null)
            return null;

        if (id == null)
            return null;

        for (ICamera camera : m_cameras)
        {
            if (camera.getId().equals(id))
                return camera;
        }

        return null;
    }

    @Override
    public IAlarm getNextAlarm(IAlarm currentAlarm)
    {
        // to go to the next alarm, actually go back one in the collection
        return getAlarmOffsetFromCurrent(currentAlarm, -1);
    }

    @Override
    public IAlarm getPreviousAlarm(IAlarm currentAlarm)
    {
        // to go to the previous alarm, actually go forward one in the collection
        return getAlarmOffsetFromCurrent(currentAlarm, 1);
    }

    /**
     * Steps through the alarms on the current alarm's day, wrapping at both ends; the list order
     * comes from AlarmCollection.findAll. Because indexOf found the alarm, size is at least 1 and
     * the modulo never divides by zero.
     */
    private IAlarm getAlarmOffsetFromCurrent(IAlarm currentAlarm, int offset)
    {
        // if there is no current alarm, there isn't a next one
        if (currentAlarm == null)
            return null;

        // get a list of alarms on the same day
        List<IAlarm> alarms = getAlarmsOnDay(currentAlarm.getDate());

        // determine where we are in the list
        int index = alarms.indexOf(currentAlarm);
        if (index == -1)
            return null;

        // get the size of the array
        int size = alarms.size();

        // offset the index
        index += offset;
        // In Java the remainder keeps the sign of the left operand, so negative results are
        // shifted up. Example with 4 alarms: index 0 with offset -1 gives -1, -1 % 4 = -1, plus 4
        // = 3. Index 3 with offset +1 gives 4 % 4 = 0.
        index %= size;
        if (index < 0)
            index += size;

        return alarms.get(index);
    }

    @Override
    public IAlarm getAlarmById(String alarmId)
    {
        // use the cached collection of alarms
        return m_alarmCollection.find(alarmId);
    }

    /**
     * When the stack is empty, a "now" source is pushed, not only returned, so later calls get
     * that same instance until it is popped. getServerTimeZone may run init through
     * getConnectionManager.
     */
    @Override
    public IHistoricalSource getAlarmTime()
    {
        // if the stack is empty, we are in current mode
        if (m_alarmTimes.empty())
            pushAlarmTime(HistoricalSource.now(getServerTimeZone()));

        return m_alarmTimes.peek();
    }

    @Override
    public void pushAlarmTime(IHistoricalSource alarmTime)
    {
        // Null is ignored, so the stack never holds null and getAlarmTime never returns null.
        if (alarmTime == null)
            return;

        m_alarmTimes.push(alarmTime);
    }

    @Override
    public void popAlarmTime()
    {
        if (m_alarmTimes.empty())
            return;

        m_alarmTimes.pop();
    }

    @Override
    public void popAllAlarmTimes()
    {
        m_alarmTimes.clear();
    }

    /**
     * Unlike getAlarmTime, an empty stack yields a fresh "now" source on every call without
     * pushing it.
     */
    @Override
    public IHistoricalSource getVideoTime()
    {
        // if the stack is empty, we are in current mode
        if (m_videoTimes.empty())
            return HistoricalSource.now(getServerTimeZone());

        return m_videoTimes.peek();
    }

    @Override
    public void pushVideoTime(IHistoricalSource videoTime)
    {
        // Unlike pushAlarmTime, null is pushed as is, and getVideoTime returns that null while it
        // stays on top.
        m_videoTimes.push(videoTime);
    }

    @Override
    public void popVideoTime()
    {
        if (m_videoTimes.empty())
            return;

        m_videoTimes.pop();
    }

    @Override
    public void popAllVideoTimes()
    {
        m_videoTimes.clear();
    }

    /**
     * Falls back to UTC when there is no connection manager or no connected server information.
     * Calling getConnectionManager can run init as a side effect.
     */
    @Override
    public DateTimeZone getServerTimeZone()
    {
        DateTimeZone timeZone = DateTimeZone.UTC;

        // make sure the connection manager exists
        IConnectionManager connectionManager = getConnectionManager();
        if (connectionManager != null)
        {
            // make sure there is server information available
            IServerInformation serverInformation = connectionManager.getConnectedServerInformation();
            if (serverInformation != null)
            {
                // get the time zone from the server information
                timeZone = serverInformation.getTimeZone();
            }
        }

        return timeZone;
    }

    @Override
    public boolean hasAlarms()
    {
        // find how many objects are in the collection
        return (m_alarmCollection.size() > 0);
    }

    @Override
    public List<IAlarm> getAlarmsOnDay(DateTime dateTime)
    {
        // convert day to an interval
        Interval interval = new Interval(dateTime.toDateMidnight(), Duration.standardDays(1));

        return getAlarms(interval);
    }

    @Override
    public List<IAlarm> getAlarms(Interval interval)
    {
        // use the cached collection of alarms to get the data
        return m_alarmCollection.findAll(interval);
    }

    /**
     * Writes into the same collection the repository uses, so the repository sees these alarms
     * too.
     */
    @Override
    public int addOrUpdateAlarms(List<IAlarm> alarms)
    {
        // add the data to the cached collection of alarms
        return m_alarmCollection.addAll(alarms);
    }

    @Override
    public void clearAlarms()
    {
        // clear the cached alarm collection
        m_alarmCollection.clear();
    }

    @Override
    public void clearAlarms(Interval interval)
    {
        // clear the cached alarm collection
        m_alarmCollection.clear(interval);
    }

    /**
     * Built once, on first use, over the shared m_alarmCollection. Alarms it stores are visible
     * through getAlarmById and getAlarms, and clearAlarms empties them for it as well.
     */
    @Override
    public AlarmRepository getAlarmRepository()
    {
        if (m_alarmRepository == null)
            m_alarmRepository = new AlarmRepositoryImpl(m_alarmCollection, getConnectionManager());

        return m_alarmRepository;
    }

    @Override
    public ICamera getTransmitCamera()
    {
        return m_currentTransmitCamera;
    }

    @Override
    public void setTransmitCamera(ICamera camera)
    {
        m_currentTransmitCamera = camera;
    }


    /**
     * Set by the constructor; the framework creates the Application object once per process.
     */
    private static ISymphonyApplication m_instance;

    private AlarmRepository m_alarmRepository;

    private Instant m_lastAlarmTime;

    private IConnectionManager m_manager = null;
    private ISettingsManager   m_settings = null;
    private IUsageManager      m_usage = null;

    private ArrayList<ICamera> m_cameras = null;
    private ArrayList<IDIO>    m_dios = null;
    private ArrayList<IRule>   m_rules = null;

    private String m_lastError = "";

    private Stack<ICamera> m_currentCameras = new Stack<>();

    private String m_cameraSearchCriteria = "";
    private String m_alarmSearchCriteria = "";
    private String m_dioSearchCriteria = "";
    private String m_rulesSearchCriteria = "";

    private int m_cameraScrollPosition = 0;
    private int m_dioScrollPosition = 0;
    private int m_alarmScrollPosition = 0;
    private int m_rulesScrollPosition = 0;

    private AlarmCollection m_alarmCollection;           // cache of alarms that have already been downloaded
    /**
     * The top entry is current; an empty stack means live ("now") mode.
     */
    private Stack<IHistoricalSource> m_alarmTimes = new Stack<>();    // the current selected time on the Alarms screen
    private Stack<IHistoricalSource> m_videoTimes = new Stack<>();    // the current selected time on the Playback screen

    private ICamera m_currentTransmitCamera;


    /**
     * Written from the Firebase completion callback and read through getFirebaseToken.
     */
    private String m_firebaseToken;
}
