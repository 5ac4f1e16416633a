/*
 * Usage counters for six categories: alarms, cameras, DIO, rules, JPEG video and H.264 video. Each
 * can be read, raised by a delta or overwritten, and there is a combined total and a reset.
 */
package com.renratia.mobile.symphony.model;

public interface IUsageManager
{
	long getAlarmsUsage();
	void addAlarmsUsage(long delta);
	void setAlarmsUsage(long alarmsUsage);
	long getCamerasUsage();
	void addCamerasUsage(long delta);
	void setCamerasUsage(long camerasUsage);
	long getDIOUsage();
	void addDIOUsage(long delta);
	void setDIOUsage(long dioUsage);
	long getRuleUsage();
	void addRuleUsage(long delta);
	void setRuleUsage(long rulesUsage);
	long getVideoJPEGUsage();
	void addVideoJPEGUsage(long delta);
	void setVideoJPEGUsage(long videoJPEGUsage);
	long getVideoH264Usage();
	void addVideoH264Usage(long delta);
	void setVideoH264Usage(long videoH264Usage);
	long getTotalUsage();
	void resetUsage();
}
