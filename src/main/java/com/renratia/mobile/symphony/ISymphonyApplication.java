/*
 * Declares the application-wide state that screens and services share. It exposes the connection,
 * settings, usage and alarm-store managers and the server time zone, and keeps search text and
 * scroll position for the alarm, camera, rule and digital I/O lists. Alarms can be queried by
 * Joda-Time interval or by day, and navigation returns the alarm next to or before a given one.
 * Camera, alarm time and video time each have a get, push, pop and popAll group, so a caller can
 * layer a value and later drop one of them or all of them.
 */
package com.renratia.mobile.symphony;

import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISettingsManager;
import com.renratia.mobile.symphony.model.IUsageManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.Interval;

public interface ISymphonyApplication
{
	IConnectionManager getConnectionManager();
	ISettingsManager getSettingsManager();
	IUsageManager getUsageManager();
	AlarmRepository getAlarmRepository();
	DateTimeZone getServerTimeZone();

	String getLastError();
	Instant getLastAlarmTime();
	int getAlarmScrollPosition();
	int getCameraScrollPosition();

	String getAlarmSearchCriteria();
	boolean hasAlarms();
	/**
	 * Alarm lookup is by string id, while next and previous take the current alarm object as their
	 * reference point.
	 */
	IAlarm getAlarmById(String alarmId);
	IAlarm getNextAlarm(IAlarm alarm);
	IAlarm getPreviousAlarm(IAlarm alarm);
	List<IAlarm> getAlarms(Interval interval);
	List<IAlarm> getAlarmsOnDay(DateTime date);
	/**
	 * One overload clears only the alarms inside the given interval; the no-argument form takes no
	 * range.
	 */
	void clearAlarms(Interval interval);
	public void clearAlarms();
	int addOrUpdateAlarms(List<IAlarm> alarms);
	public void startAlarmsService();
	public void stopAlarmsService();

	String getCameraSearchCriteria();
	ICamera getPreviousCamera();
	ICamera getNextCamera();
	ICamera getCameraById(String id);

	ICamera getCamera();
	void pushCamera(ICamera camera);
	void popCamera();
	void popAllCameras();


	/**
	 * The transmit camera uses a plain getter and setter, kept apart from the camera push and pop
	 * group above.
	 */
	ICamera getTransmitCamera();
	void setTransmitCamera(ICamera camera);

	IHistoricalSource getAlarmTime();
	void pushAlarmTime(IHistoricalSource time);
	void popAlarmTime();
	void popAllAlarmTimes();

	IHistoricalSource getVideoTime();
	void pushVideoTime(IHistoricalSource time);
	void popVideoTime();
	void popAllVideoTimes();

	void setLastError(String lastError);
	void setLastAlarmTime(Instant time);
	void setAlarmSearchCriteria(String criteria);
	void setAlarmScrollPosition(int position);
	void setCameraScrollPosition(int position);
	void setCameraSearchCriteria(String criteria);

	/**
	 * The camera, rule and DIO collections use the concrete ArrayList type, so implementations
	 * must return one and callers must pass one.
	 */
	ArrayList<ICamera> getCameras();
	void setCameras(ArrayList<ICamera> cameras);

	ArrayList<IRule> getRules();
	void setRules(ArrayList<IRule> rules);
	int getRulesScrollPosition();
	void setRulesScrollPosition(int rulesScrollPosition);
	String getRulesSearchCriteria();
	void setRulesSearchCriteria(String rulesSearchCriteria);

	String getDioSearchCriteria();
	void setDioSearchCriteria(String dioSearchCriteria);
	public ArrayList<IDIO> getDIOs();
	public void setDIOs(ArrayList<IDIO> inputs);
	public int getDioScrollPosition();
	public void setDioScrollPosition(int inputsScrollPosition);

	boolean isWifi();

	String getFirebaseToken();
}
