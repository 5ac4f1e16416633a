/*
 * Declares read and write access to the app's user settings: load and refresh choices for alarms,
 * images and cameras, refresh intervals for alarms, rules, I/O, images and cameras, video and
 * transmit parameters, alarm notification, grid column counts and the server timeout.
 */
package com.renratia.mobile.symphony.model;

public interface ISettingsManager
{	
	String getAlarmsLoad();
	String getAlarmsRefresh();
	String getImageLoad();
	String getImageRefresh();
	String getCamerasRefresh();
	String getLiveVideoAudio();
	
	int getAlarmsRefreshTime();
	int getRulesRefreshTime();
	int getDioRefreshTime();
	int getImageRefreshTime();
	int getCamerasRefreshTime();
	/**
	 * Video width and height, and the transmit width and height below, have getters but no setters
	 * in this interface, unlike the other settings.
	 */
	int getVideoWidth();
	int getVideoHeight();
	String getVideoQuality();
	int getVideoDecoration();
	int getTransmitVideoWidth();
	int getTransmitVideoHeight();
	int getTransmitFPS();
	String getTransmitResolution();
	int getAlarmsNotifyMethod();
	String getAlarmsNotify();
	int getNumColumnsLandscape();
	int getNumColumnsPortrait();

	int getServerTimeout();

	void setAlarmsLoad(String value);
	void setAlarmsRefresh(String value);
	void setCamerasRefresh(String value);
	void setImageLoad(String value);
	void setLiveVideoAudio(String value);
	void setImageRefresh(String value);

	void setRulesRefreshTime(int value);
	void setDioRefreshTime(int value);
	void setAlarmsRefreshTime(int value);
	void setImageRefreshTime(int value);
	void setCamerasRefreshTime(int value);
	void setVideoDecoration(int value);
	void setVideoQuality(String value);
	void setTransmitResolution(String value); 
	void setTransmitFPS(int value);
	void setAlarmsNotifyMethod(int value);
	void setAlarmsNotify(String value);
	void setNumColumnsPortrait(int value);
	void setNumColumnsLandscape(int value);

	void setServerTimeout(int value);

}
