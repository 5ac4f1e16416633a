package com.renratia.mobile.symphony.model.impl;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.model.ISettingsManager;

/**
 * Process-wide settings store. Values load once from the data manager when the singleton is built,
 * and each setter writes a changed value straight back under the same key that LoadData reads.
 */
public class SettingsManager extends SymphonyConstants implements ISettingsManager
{
    /** The Settings Manager object */
    public static ISettingsManager m_manager;

    /** The current application context */
    private Context m_context = null;

    /** Timeout in second for server connections */
    private int m_serverTimeout = SETTING_SERVER_TIMEOUT_DEFAULT;

    /** Whether images are refreshed */
    private String m_imageRefresh = SETTING_IMAGE_REFRESH_DEFAULT;

    /** How often in seconds to refresh images */
    private int m_imageRefreshTime = SETTING_IMAGE_REFRESH_TIME_DEFAULT;

    /** When to load images on startup */
    private String m_imageLoad = SETTING_IMAGE_LOAD_STARTUP_DEFAULT;

    /** Whether to refresh cameras automatically */
    private String m_camerasRefresh = SETTING_CAMERAS_REFRESH_DEFAULT;

    /** How often in seconds to load the camera list */
    private int m_camerasRefreshTime = SETTING_CAMERAS_REFRESH_TIME_DEFAULT;

    /** How often in seconds to load the DIO state list */
    private int m_dioRefreshTime = SETTING_DIO_REFRESH_TIME_DEFAULT;

    /** How often in seconds to load the rule state list */
    private int m_rulesRefreshTime = SETTING_RULES_REFRESH_TIME_DEFAULT;

    /** The number of columns to display in portrait. */
    private int m_numColumnsPortrait = SETTING_NUM_IMAGE_COLS_PORTRAIT_DEFAULT;

    /** The number of columns to display in landscape. */
    private int m_numColumnsLandscape = SETTING_NUM_IMAGE_COLS_LANDSCAPE_DEFAULT;

    /** When to refresh alarm images. */
    private String m_alarmsLoadImages = SETTING_ALARMS_LOAD_IMAGES_DEFAULT;

    /** When to refresh the alarm list. */
    private String m_alarmsRefresh = SETTING_ALARMS_REFRESH_DEFAULT;

    /** How often to refresh the alarm list. */
    private int m_alarmsRefreshTime = SETTING_ALARMS_REFRESH_TIME_DEFAULT;

    /** When to notify the user of new alarms. */
    private String m_alarmsNotify = SETTING_ALARMS_NOTIFY_DEFAULT;

    /** How to notify. */
    private int m_alarmsNotifyMethod = SETTING_ALARMS_NOTIFY_METHOD_DEFAULT;

    /** The transmit resolution. */
    private String m_transmitResolution = SETTING_TRANSMIT_RESOLUTION_DEFAULT;

    /** Transmit FPS. */
    private int m_transmitFPS = SETTING_TRANSMIT_FPS_DEFAULT;

    /** Whether to get audio while playing live video. */
    private String m_liveVideoAudio = SETTING_LIVE_VIDEO_AUDIO_DEFAULT;

    /** The quality setting of video. */
    private String m_videoQuality = SETTING_VIDEO_QUALITY_DEFAULT;

    /** How to decorate live video. */
    private int m_videoDecoration = SETTING_VIDEO_DECORATION_DEFAULT;

    /**
     * Returns the Settings Manager, which must already have been created.
     */
    public static ISettingsManager getSettingsManager()
    {
        // This overload cannot create the manager; call getSettingsManager(Context) first or this
        // throws.
        if (null == m_manager)
        {
            throw new IllegalArgumentException("SettingsManager::getSettingsManager() - Settings manager not created.");
        }
        return m_manager;
    }

    /**
     * Creates the manager on the first call only. Later calls return the existing instance and
     * ignore context, which may then be null.
     */
    public static ISettingsManager getSettingsManager(Context context)
    {
        if (null == m_manager)
        {
            if (null == context)
            {
                throw new IllegalArgumentException("context");
            }
            m_manager = new SettingsManager(context);
        }
        return m_manager;
    }

    @SuppressWarnings("hiding")
    private SettingsManager(Context context)
    {
        m_context = context;
        LoadData();
    }

    /**
     * Loads the settings through the data manager.
     */
    private void LoadData()
    {
        Log.d("Symphony", "SettingsManager::LoadData() - Loading Settings. . .");

        // Each field's initializer is its default: a key with no stored value, or an int key whose
        // value does not parse, keeps it.
        m_serverTimeout = loadSettingAsInt(SETTING_SERVER_TIMEOUT, m_serverTimeout);
        m_imageLoad = loadSettingAsString(SETTING_IMAGE_LOAD_STARTUP, m_imageLoad);
        m_imageRefresh = loadSettingAsString(SETTING_IMAGE_REFRESH, m_imageRefresh);
        m_imageRefreshTime = loadSettingAsInt(SETTING_IMAGE_REFRESH_TIME, m_imageRefreshTime);
        m_camerasRefresh = loadSettingAsString(SETTING_CAMERAS_REFRESH, m_camerasRefresh);
        m_camerasRefreshTime = loadSettingAsInt(SETTING_CAMERAS_REFRESH_TIME, m_camerasRefreshTime);

        m_numColumnsPortrait = loadSettingAsInt(SETTING_NUM_IMAGE_COLS_PORTRAIT, m_numColumnsPortrait);
        m_numColumnsLandscape = loadSettingAsInt(SETTING_NUM_IMAGE_COLS_LANDSCAPE, m_numColumnsLandscape);
        m_alarmsLoadImages = loadSettingAsString(SETTING_ALARMS_LOAD_IMAGES, m_alarmsLoadImages);
        m_alarmsRefresh = loadSettingAsString(SETTING_ALARMS_REFRESH, m_alarmsRefresh);
        m_alarmsRefreshTime = loadSettingAsInt(SETTING_ALARMS_REFRESH_TIME, m_alarmsRefreshTime);
        m_alarmsNotify = loadSettingAsString(SETTING_ALARMS_NOTIFY, m_alarmsNotify);
        m_alarmsNotifyMethod = loadSettingAsInt(SETTING_ALARMS_NOTIFY_METHOD, m_alarmsNotifyMethod);
        m_liveVideoAudio = loadSettingAsString(SETTING_LIVE_VIDEO_AUDIO, m_liveVideoAudio);

        // Normalize right after loading, so a stored value outside the three supported sizes
        // becomes 640x480 before getVideoWidth or getVideoHeight parse it.
        m_videoQuality = loadSettingAsString(SETTING_VIDEO_QUALITY, m_videoQuality);
        m_videoQuality = ensureVideoQualityFromRange(m_videoQuality);
        m_videoDecoration = loadSettingAsInt(SETTING_VIDEO_DECORATION, m_videoDecoration);
        m_dioRefreshTime = loadSettingAsInt(SETTING_DIO_REFRESH_TIME, m_dioRefreshTime);
        m_rulesRefreshTime = loadSettingAsInt(SETTING_RULES_REFRESH_TIME, m_rulesRefreshTime);

        m_transmitResolution = loadSettingAsString(SETTING_TRANSMIT_RESOLUTION, m_transmitResolution);
        m_transmitFPS = loadSettingAsInt(SETTING_TRANSMIT_FPS, m_transmitFPS);
        Log.d("Symphony", "SettingsManager::LoadData() - Settings loaded.");
    }

    /**
     * Accepts 640x480, 1920x1080 and 3840x2160 in any letter case and returns it in lower case, as
     * the width and height getters split it; anything else yields "640x480". A null value throws
     * NullPointerException.
     */
    private String ensureVideoQualityFromRange(String videoQuality)
    {
        if (!(videoQuality.equalsIgnoreCase(SETTING_VIDEO_QUALITY_LOW))
            && !(videoQuality.equalsIgnoreCase(SETTING_VIDEO_QUALITY_HIGH))
            && !(videoQuality.equalsIgnoreCase(SETTING_VIDEO_QUALITY_HIGHEST)))
        {
            videoQuality = SETTING_VIDEO_QUALITY_DEFAULT;
        }
        return videoQuality.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the stored string, which may be empty, or defaultValue when the data manager has
     * nothing for key.
     */
    private String loadSettingAsString(String key, String defaultValue)
    {
        String ret = defaultValue;
        String val = getDataManager().getSetting(key);
        if (val != null)
        {
            ret = val;
            Log.d("Symphony", "SettinsgManager::LoadData() - " + key + " --> " + ret);
        }
        else
        {
            Log.d("Symphony",
                "SettinsgManager::LoadData() - Could not load setting - " + key + " using default value of: " + defaultValue);
        }
        return ret;
    }

    /**
     * Returns defaultValue when the key is missing or its value is not a decimal int, e.g. "15s"
     * or "" fall back to the default.
     */
    private int loadSettingAsInt(String key, int defaultValue)
    {
        int ret = defaultValue;

        String val = getDataManager().getSetting(key);
        if (val != null)
        {
            try
            {
                // Integer.parseInt does not trim, so " 30" also fails and falls back.
                ret = Integer.parseInt(val);
                Log.d("Symphony", "SettinsgManager::LoadData() - " + key + " --> " + ret);
            }
            catch (NumberFormatException e)
            {
                Log.d("Symphony",
                    "SettinsgManager::LoadData() - Could not load setting - " + key + " using default value of: " + defaultValue);
            }
        }
        else
        {
            Log.d("Symphony",
                "SettinsgManager::LoadData() - Could not load setting - " + key + " using default value of: " + defaultValue);
        }
        return ret;
    }

    /**
     * Retrieves a data manager object to perform data operations.
     * 
     * @return The data manager.
     */
    private DataManager getDataManager()
    {
        // Asks for the data manager on every call, using the context captured when the singleton
        // was created.
        return DataManager.getDataManager(m_context);
    }

    /**
     * Returns the current server timeout.
     * 
     * @return An int representing the server timeout in seconds.
     */
    public int getServerTimeout()
    {
        return m_serverTimeout;
    }

    /**
     * Sets the Server Timeout
     * 
     * @param timeout An int representing the server timeout in seconds.
     */
    public void setServerTimeout(int timeout)
    {
        // Unchanged values return early, so no write reaches the data manager; every setter below
        // follows this pattern.
        if (timeout == m_serverTimeout)
        {
            return;
        }

        m_serverTimeout = timeout;
        getDataManager().saveSetting(SETTING_SERVER_TIMEOUT, m_serverTimeout);
    }

    /**
     * Returns how often to refresh Camera thumbnails
     * 
     * @return A VALUE_* value.
     */
    public String getImageRefresh()
    {
        return m_imageRefresh;
    }

    /**
     * Sets how often to refresh Camera thumnails
     * 
     * @param refresh A VALUE_* representing the camera refresh.
     */
    public void setImageRefresh(String refresh)
    {
        // refresh must be non-null, since equals is called on it; the same holds for every String
        // setter here.
        if (refresh.equals(m_imageRefresh))
        {
            return;
        }

        m_imageRefresh = refresh;
        getDataManager().saveSetting(SETTING_IMAGE_REFRESH, m_imageRefresh);
    }

    /**
     * Gets the time between image refreshes in seconds.
     * 
     * @return The time between updates.
     */
    public int getImageRefreshTime()
    {
        return m_imageRefreshTime;
    }

    /**
     * Sets the time to wait between image refreshes in seconds.
     * 
     * @param time The time between updates.
     */
    public void setImageRefreshTime(int time)
    {
        if (time == m_imageRefreshTime)
        {
            return;
        }

        m_imageRefreshTime = time;
        getDataManager().saveSetting(SETTING_IMAGE_REFRESH_TIME, m_imageRefreshTime);
    }

    /**
     * Gets when images are loaded on startup .
     * 
     * @return A string representing when to load them.
     */
    public String getImageLoad()
    {
        return m_imageLoad;
    }

    /**
     * Sets when images should be loaded on startup.
     * 
     * @param onStartup A string representing when to load them.
     */
    public void setImageLoad(String onStartup)
    {
        if (onStartup.equals(m_imageLoad))
        {
            return;
        }

        m_imageLoad = onStartup;
        getDataManager().saveSetting(SETTING_IMAGE_LOAD_STARTUP, m_imageLoad);
    }

    /** Gets whether to refresh camera information as well. */
    public String getCamerasRefresh()
    {
        return m_camerasRefresh;
    }

    /**
     * Selects whether to refresh camera information as well. Default is never.
     * 
     * @param cameras A VALUE_* representing when to refresh cameras.
     */
    public void setCamerasRefresh(String cameras)
    {
        if (cameras.equals(m_camerasRefresh))
        {
            return;
        }

        m_camerasRefresh = cameras;
        getDataManager().saveSetting(SETTING_CAMERAS_REFRESH, cameras);
    }

    /** Gets the time between refreshes for camera info. */
    public int getCamerasRefreshTime()
    {
        return m_camerasRefreshTime;
    }

    /**
     * Sets how long to wait between refreshes for camera information.
     * 
     * @param time The time to wait between loads.
     */
    public void setCamerasRefreshTime(int time)
    {
        if (time == m_camerasRefreshTime)
        {
            return;
        }

        m_camerasRefreshTime = time;
        getDataManager().saveSetting(SETTING_CAMERAS_REFRESH_TIME, m_camerasRefreshTime);
    }

    /**
     * Gets the time between refresh for DIO state list.
     * 
     * @return The time between refreshes in seconds.
     */
    public int getDioRefreshTime()
    {
        return m_dioRefreshTime;
    }

    /**
     * Sets the time to wait between DIO state list refreshes in seconds.
     * 
     * @param time The time in seconds to wait.
     */
    public void setDioRefreshTime(int time)
    {
        if (time == m_dioRefreshTime)
        {
            return;
        }

        m_dioRefreshTime = time;

        getDataManager().saveSetting(SETTING_DIO_REFRESH_TIME, m_dioRefreshTime);
    }

    /**
     * Gets the time between refreshes of the Rules State List.
     * 
     * @return The time between refreshes in seconds.
     */
    public int getRulesRefreshTime()
    {
        return m_rulesRefreshTime;
    }

    /**
     * Sets the time to wait between refreshes.
     * 
     * @param time The time in seconds to wait.
     */
    public void setRulesRefreshTime(int time)
    {
        if (time == m_rulesRefreshTime)
        {
            return;
        }

        m_rulesRefreshTime = time;

        getDataManager().saveSetting(SETTING_RULES_REFRESH_TIME, m_rulesRefreshTime);
    }

    /**
     * Gets the number of camera images to display in portrait
     * 
     * @return The number of columns to display in portrait.
     */
    public int getNumColumnsPortrait()
    {
        return m_numColumnsPortrait;
    }

    /**
     * Sets the number of columns to display in portrait.
     * 
     * @param numColumns The number of columns.
     */
    public void setNumColumnsPortrait(int numColumns)
    {
        if (numColumns == m_numColumnsPortrait)
        {
            return;
        }

        m_numColumnsPortrait = numColumns;

        getDataManager().saveSetting(SETTING_NUM_IMAGE_COLS_PORTRAIT, m_numColumnsPortrait);
    }

    /**
     * Gets the number of columns to display in landscape.
     * 
     * @return The number of columns.
     */
    public int getNumColumnsLandscape()
    {
        return m_numColumnsLandscape;
    }

    /**
     * Sets the number of column to use in Landscape.
     * 
     * @param numColumns The number of columns for landscape.
     */
    public void setNumColumnsLandscape(int numColumns)
    {
        if (numColumns == m_numColumnsLandscape)
        {
            return;
        }

        m_numColumnsLandscape = numColumns;

        getDataManager().saveSetting(SETTING_NUM_IMAGE_COLS_LANDSCAPE, m_numColumnsLandscape);
    }

    /** @return The VALUE representing when alarm images should load. */
    public String getAlarmsLoad()
    {
        return m_alarmsLoadImages;
    }

    /**
     * Sets when alarm images should load.
     * 
     * @param load A VALUE* constant of when to check.
     */
    public void setAlarmsLoad(String load)
    {
        if (load.equals(m_alarmsLoadImages))
        {
            return;
        }

        m_alarmsLoadImages = load;

        getDataManager().saveSetting(SETTING_ALARMS_LOAD_IMAGES, m_alarmsLoadImages);
    }

    /** @return The VALUE representing when alarms will refresh. */
    public String getAlarmsRefresh()
    {
        return m_alarmsRefresh;
    }

    /**
     * Sets when alarms will refresh.
     * 
     * @param refresh A VALUE* constant of when to check for new alarms.
     */
    public void setAlarmsRefresh(String refresh)
    {
        if (refresh.equals(m_alarmsRefresh))
        {
            return;
        }

        m_alarmsRefresh = refresh;

        getDataManager().saveSetting(SETTING_ALARMS_REFRESH, m_alarmsRefresh);
    }

    /** @return The time between alarm refreshes in seconds. */
    public int getAlarmsRefreshTime()
    {
        return m_alarmsRefreshTime;
    }

    /**
     * Sets the time between alarm refreshes in seconds.
     * 
     * @param time The time between refreshes in seconds.
     */
    public void setAlarmsRefreshTime(int time)
    {
        if (time == m_alarmsRefreshTime)
        {
            return;
        }

        m_alarmsRefreshTime = time;

        getDataManager().saveSetting(SETTING_ALARMS_REFRESH_TIME, m_alarmsRefreshTime);
    }

    /** @return The VALUE representing when to notify the user of new alarms. */
    public String getAlarmsNotify()
    {
        return m_alarmsNotify;
    }

    /**
     * Sets when to notify the user of new alarms.
     * 
     * @param notify The VALUE* representing when to notify.
     */
    public void setAlarmsNotify(String notify)
    {
        if (notify.equals(m_alarmsNotify))
        {
            return;
        }

        m_alarmsNotify = notify;

        getDataManager().saveSetting(SETTING_ALARMS_NOTIFY, m_alarmsNotify);
    }

    /** @return The method of notifying the user. */
    public int getAlarmsNotifyMethod()
    {
        return m_alarmsNotifyMethod;
    }

    /**
     * Sets which method to use to notify the user.
     * 
     * @param method The method of notifying the user.
     */
    public void setAlarmsNotifyMethod(int method)
    {
        if (method == m_alarmsNotifyMethod)
        {
            return;
        }

        m_alarmsNotifyMethod = method;

        getDataManager().saveSetting(SETTING_ALARMS_NOTIFY_METHOD, m_alarmsNotifyMethod);
    }

    /**
     * Gets the quality setting for video.
     * 
     * @return The quality of video.
     */
    public String getVideoQuality()
    {
        return m_videoQuality;
    }

    /**
     * Sets the quality setting for video.
     * 
     * @param quality The quality setting.
     */
    public void setVideoQuality(String quality)
    {
        // No range check here; ensureVideoQualityFromRange runs only in LoadData, so a value set
        // here is stored and returned as given until the next load.
        if (quality.equals(m_videoQuality))
        {
            return;
        }

        m_videoQuality = quality;

        getDataManager().saveSetting(SETTING_VIDEO_QUALITY, m_videoQuality);
    }

    /**
     * Gets how to decorate video.
     * 
     * @return The flags representing whether or not to decorate video.
     */
    public int getVideoDecoration()
    {
        return m_videoDecoration;
    }

    /**
     * Sets how to decorate video.
     * 
     * @param videoDeco How to decorate.
     */
    public void setVideoDecoration(int videoDeco)
    {
        if (videoDeco == m_videoDecoration)
        {
            return;
        }

        m_videoDecoration = videoDeco;

        getDataManager().saveSetting(SETTING_VIDEO_DECORATION, m_videoDecoration);
    }

    /**
     * Get the width of the video setting.
     */
    public int getVideoWidth()
    {
        // Splits on 'x': "1920x1080" gives 1920.
        return Integer.parseInt(getVideoQuality().split("x")[0]);
    }

    /**
     * Gets the height of the video setting.
     */
    public int getVideoHeight()
    {
        // "1920x1080" gives 1080. A value with no 'x' has no second part and throws
        // ArrayIndexOutOfBoundsException.
        return Integer.parseInt(getVideoQuality().split("x")[1]);
    }

    /**
     * Gets what to do with audio.
     */
    public String getLiveVideoAudio()
    {
        return m_liveVideoAudio;
    }

    /**
     * Sets what to do with audio.
     * 
     * @param setting VALUE of what to do with audio.
     */
    public void setLiveVideoAudio(String setting)
    {
        if (setting.equals(m_liveVideoAudio))
        {
            return;
        }

        m_liveVideoAudio = setting;
        getDataManager().saveSetting(SETTING_LIVE_VIDEO_AUDIO, m_liveVideoAudio);
    }

    /**
     * Returns the transmit resolution
     **/
    public String getTransmitResolution()
    {
        return m_transmitResolution;
    }

    /**
     * Sets the transmit resolution
     * 
     * @param resolution
     */
    public void setTransmitResolution(String resolution)
    {
        if (resolution.equals(m_transmitResolution))
        {
            return;
        }

        m_transmitResolution = resolution;
        getDataManager().saveSetting(SETTING_TRANSMIT_RESOLUTION, m_transmitResolution);
    }

    /**
     * Same parsing on the transmit resolution: the default "640x360" gives 640 here and 360 for
     * the height. This setting gets no range check at load or set.
     */
    public int getTransmitVideoWidth()
    {
        return Integer.parseInt(getTransmitResolution().split("x")[0]);
    }

    public int getTransmitVideoHeight()
    {
        return Integer.parseInt(getTransmitResolution().split("x")[1]);
    }

    /**
     * Returns the transmit fps
     **/
    public int getTransmitFPS()
    {
        return m_transmitFPS;
    }

    /**
     * Sets the transmit fps
     **/
    public void setTransmitFPS(int fps)
    {
        if (fps == m_transmitFPS)
        {
            return;
        }

        m_transmitFPS = fps;
        getDataManager().saveSetting(SETTING_TRANSMIT_FPS, m_transmitFPS);
    }
}
