package com.renratia.mobile.symphony.ui.controllers.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.tasks.UpdateSubscriptionTask;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

/**
 * Controller for the settings screen
 */
public class SettingsController extends SymphonyControllerBase<SettingsActivity>
{
  /**
   * Constructor
   *
   * @param activity
   */
  public SettingsController(SettingsActivity activity)
  {
    super(activity);
    Log.d("Symphony", "SettingsController::SettingsController() - Initialization complete.");
  }

  /**
   * Saves all state
   */
  @Override
  public void saveState()
  {
    ISettingsManager settings = getApplication().getSettingsManager();
    SettingsActivity activity = getActivity();

    // Set all of the settings
    settings.setServerTimeout(activity.getServerTimeout());
    settings.setImageLoad(activity.getImageLoad());
    settings.setImageRefresh(activity.getImageRefresh());
    settings.setImageRefreshTime(activity.getImageRefreshTime());
    settings.setCamerasRefresh(activity.getCamerasRefresh());
    settings.setCamerasRefreshTime(activity.getCamerasRefreshTime());
    settings.setDioRefreshTime(activity.getDioRefreshTime());
    settings.setRulesRefreshTime(activity.getRulesRefreshTime());
    settings.setNumColumnsPortrait(activity.getNumColumnsPortrait());
    settings.setNumColumnsLandscape(activity.getNumColumnsLandscape());
    settings.setAlarmsLoad(activity.getAlarmsImageLoad());
    settings.setAlarmsRefresh(activity.getAlarmsRefresh());
    settings.setAlarmsRefreshTime(activity.getAlarmsRefreshTime());
    settings.setAlarmsNotify(activity.getAlarmsNotify());
    settings.setAlarmsNotifyMethod(activity.getAlarmsNotifyMethod());
    settings.setTransmitResolution(activity.getVideoTransmitResolution());
    settings.setTransmitFPS(activity.getVideoTransmitFPS());
    
    // If we are connected and RTSP is enabled, save the RTSP video settings. Otherwise keep the previous values.
    IConnectionManager connection = getConnectionManager();  
    if (connection.isConnected() && connection.useRtsp())
    {
    	settings.setVideoQuality(activity.getVideoQuality());
    	settings.setVideoDecoration(activity.getVideoDecoration());
    	settings.setLiveVideoAudio(activity.getLiveVideoAudio());
    }

    Log.d("Symphony", "SettingsController::SaveState() - Save complete.");

    // Call onto the base class to save it's state
    super.saveState();
  }

  /**
   * Loads all state
   */
  @Override
  public void loadState()
  {
    // Call onto the base class to load it's state
    super.loadState();

    // Get the activity device settings
    ISettingsManager settings = getApplication().getSettingsManager();
    SettingsActivity activity = getActivity();

    // Fill in the server information and usage
    activity.setServerAbout();
    activity.setUsage();

    // Set all of the settings
    activity.setServerTimeout(settings.getServerTimeout());
    activity.setImageLoad(settings.getImageLoad());
    activity.setImageRefresh(settings.getImageRefresh());
    activity.setImageRefreshTime(settings.getImageRefreshTime());
    activity.setCamerasRefresh(settings.getCamerasRefresh());
    activity.setCamerasRefreshTime(settings.getCamerasRefreshTime());
    activity.setDioRefreshTime(settings.getDioRefreshTime());
    activity.setRulesRefreshTime(settings.getRulesRefreshTime());
    activity.setNumColumnsPortrait(settings.getNumColumnsPortrait());
    activity.setNumColumnsLandscape(settings.getNumColumnsLandscape());
    activity.setAlarmsImageLoad(settings.getAlarmsLoad());
    activity.setAlarmsRefresh(settings.getAlarmsRefresh());
    activity.setAlarmsRefreshTime(settings.getAlarmsRefreshTime());
    activity.setAlarmsNotify(settings.getAlarmsNotify());
    activity.setAlarmsNotifyMethod(settings.getAlarmsNotifyMethod());
    activity.setVideoTransmitResolution(settings.getTransmitResolution());
    activity.setVideoTransmitFPS(settings.getTransmitFPS());

    IConnectionManager connection = getConnectionManager();
    
    // If we are currently connected:
    if (connection.isConnected())
    {
    	if (connection.useRtsp())
    	{
    		// We've connected via RTSP
    		activity.setLiveVideoFormat(SETTING_LIVE_VIDEO_TYPE_RTSP);
    		activity.setVideoQuality(settings.getVideoQuality());
    		activity.setVideoDecoration(settings.getVideoDecoration());
    		activity.setLiveVideoAudio(settings.getLiveVideoAudio());
    	}
	    else
	    {
	    	// We've connected without RTSP. Just set the the live video format to 
	    	// JPEG and disable the other options
	    	activity.setLiveVideoFormat(SETTING_LIVE_VIDEO_TYPE_JPEG);
	    	activity.setVideoQuality("");
	    	activity.setVideoDecoration(BIT_ALL);
	    	activity.setLiveVideoAudio(SETTING_LIVE_VIDEO_AUDIO_DISABLED);
	    }
    }
    else
    {
    	// There is no connection, so clear all of the RTSP settings
    	activity.setLiveVideoFormat("");
    	activity.setVideoQuality("");
    	activity.setVideoDecoration(BIT_ALL);
    	activity.setLiveVideoAudio("");
    }

    // Update the visibility of all elements based on the settings of various check boxes
    updateVisibility();

    Log.d("Symphony", "SettingsController::LoadState() - Load complete.");
  }

  /**
   * Updates the visibility of all affected UI elements
   */
  private void updateVisibility()
  {
    // Get the activity and settings
    ISettingsManager settings = getApplication().getSettingsManager();
    SettingsActivity activity = getActivity();

    // Define all of the variables we need to make a decision about our button visibility
    boolean loadImages = !settings.getImageLoad().equals(SETTING_IMAGE_LOAD_STARTUP_NEVER);
    boolean refreshLiveImages = loadImages && (!settings.getImageRefresh().equals(SETTING_IMAGE_REFRESH_NEVER));
    boolean refreshAlarms = !settings.getAlarmsRefresh().equals(SETTING_ALARMS_REFRESH_NEVER);
    boolean refreshCameras = !settings.getCamerasRefresh().equals(SETTING_CAMERAS_REFRESH_NEVER);
    boolean streamLiveVideo = false;
    boolean notifyAlarms = !settings.getAlarmsNotify().equals(SETTING_ALARMS_NOTIFY_NEVER);
    
    // Check if we're connected at all / using RTSP
    IConnectionManager connection = getConnectionManager();  
    if (connection.isConnected() && connection.useRtsp())
    {
    	streamLiveVideo = true;
    }

    // Set the visibility accordingly
    activity.enableCamerasRefreshTime(refreshCameras);
    activity.enableImageRefresh(loadImages);
    activity.enableImageRefreshTime(refreshLiveImages);
    activity.enableAlarmsRefreshTime(refreshAlarms);
    
    // The live video format is never editable here
    activity.enableLiveVideoFormat(false);
    
    // Enable/Disable the Video settings based on our connection status
    activity.enableLiveVideoAudio(streamLiveVideo);
    activity.enableVideoQuality(streamLiveVideo);
    activity.enableVideoDecoration(streamLiveVideo);
    
    // Enable/Disable the alarm notification method based on whether we've enabled notifications
    activity.enableAlarmsNotifyMethod(notifyAlarms);
  }

  /**
   * Called when the image load setting is changed
   *
   * @param value
   */
  public void onImageLoadSettingChanged(String value)
  {
    // Set the new image load setting
    getApplication().getSettingsManager().setImageLoad(value);

    // Update the visibility of components
    updateVisibility();
  }

  /**
   * Called when the image refresh setting is changed
   *
   * @param value
   */
  public void onImageRefreshSettingChanged(String value)
  {
    // Set the new image refresh setting
    getApplication().getSettingsManager().setImageRefresh(value);

    // Update the visibility of components
    updateVisibility();
  }

  /**
   * Called when the image refresh time is changed
   *
   * @param value
   */
  public void onImageRefreshTimeSettingChanged(int value)
  {
    // Set the new image refresh time setting
    getApplication().getSettingsManager().setImageRefreshTime(value);

    // Update the visibility of components
    updateVisibility();
  }

  public void onDioRefreshTimeSettingChanged(int value)
  {
    getApplication().getSettingsManager().setDioRefreshTime(value);

    // Update the visibility of components
    updateVisibility();
  }

  public void onRulesRefreshTimeSettingChanged(int value)
  {
    getApplication().getSettingsManager().setRulesRefreshTime(value);
    updateVisibility();
  }
  /**
   * Called when the cameras refresh setting is changed
   *
   * @param value
   */
  public void onCamerasRefreshSettingChanged(String value)
  {
    // Set the new cameras refresh setting
    getApplication().getSettingsManager().setCamerasRefresh(value);

    // Update the visibility of components
    updateVisibility();
  }

  /**
   * Called when the server timeout setting has changed
   *
   * @param value
   */
  public void onServerTimeoutSettingChanged(int value)
  {
    // Set the server timeout setting
    getApplication().getSettingsManager().setServerTimeout(value);
  }

  /**
   * Called when the cameras refresh time has changed
   *
   * @param value
   */
  public void onCamerasRefreshTimeSettingChanged(int value)
  {
    // Set the new cameras refresh time setting
    getApplication().getSettingsManager().setCamerasRefreshTime(value);
  }

  /**
   * Called when the alarm refresh timeout setting has changed
   *
   * @param value
   */
  public void onAlarmsRefreshTimeSettingChanged(int value)
  {
    // Set the alarms refresh timeout setting
    getApplication().getSettingsManager().setAlarmsRefreshTime(value);
  }

  /**
   * Called when the number of columns (landscape) setting has changed
   *
   * @param value
   */
  public void onNumColumnsLandscapeSettingChanged(int value)
  {
    // Set the new value for the Number of Columns (landscape mode)
    getApplication().getSettingsManager().setNumColumnsLandscape(value);
  }

  /**
   * Called when the number of columns (portrait) setting has changed
   *
   * @param value
   */
  public void onNumColumnsPortraitSettingChanged(int value)
  {
    // Set the new value for the Number of Columns (portrait mode)
    getApplication().getSettingsManager().setNumColumnsPortrait(value);
  }

  /**
   * Called when the alarms refresh setting is changed
   *
   * @param value
   */
  public void onAlarmsRefreshSettingChanged(String value)
  {
    // Set the new alarms refresh setting
    getApplication().getSettingsManager().setAlarmsRefresh(value);

    // Update the visibility of components
    updateVisibility();
  }

  /**
   * Called when the alarms image load setting is changed
   *
   * @param value
   */
  public void onAlarmsImageLoadSettingChanged(String value)
  {
    // Set the new alarms image load setting
    getApplication().getSettingsManager().setAlarmsLoad(value);
  }

  /**
   * Called when the alarms notification setting is changed
   *
   * @param value
   */
  public void onAlarmsNotifySettingChanged(String value)
  {
    // Set the new alarms notification setting
    getApplication().getSettingsManager().setAlarmsNotify(value);

    // Update the subscription flags
    IConnectionManager connection = getConnectionManager();
    if (connection.isConnected())
    {
      UpdateSubscriptionTask updateSubscription = new UpdateSubscriptionTask(null);
      updateSubscription.execute(connection);
    }

    updateVisibility();
  }

	/**
	 * Called when the alarms notification method setting is changed
	 *
	 * @param value
	 */
	public void onAlarmsNotifyMethodSettingChanged(int value)
	{
		getApplication().getSettingsManager().setAlarmsNotifyMethod(value);
	}
  /**
   * Called when the live video format setting is changed
   *
   * @param value
   */
  public void onLiveVideoSettingChanged(String value)
  {
    // Update the visibility of components
    updateVisibility();
  }

  public void onVideoQualitySettingChanged(String value)
  {
  	getApplication().getSettingsManager().setVideoQuality(value);
  }
  
  public void onVideoDecorationSettingChanged(int value)
  {
	  getApplication().getSettingsManager().setVideoDecoration(value);
  }
  
  public void onLiveVideoAudioSettingChanged(String value)
  {
  	getApplication().getSettingsManager().setLiveVideoAudio(value);
  }
  
  public void onTransmitResolutionSettingChanged(String value)
  {
	  getApplication().getSettingsManager().setTransmitResolution(value);
  }
  
  public void onTransmitFPSSettingChanged(int value)
  {
	  getApplication().getSettingsManager().setTransmitFPS(value);
  }
  
}
