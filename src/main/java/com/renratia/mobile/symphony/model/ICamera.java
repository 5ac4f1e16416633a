/*
 * Camera as the client sees it: links for live, historical, tracker and PTZ requests, and its
 * server address and port. It also holds client-side state for PTZ mode, presets and the last
 * image's modification tag.
 */
package com.renratia.mobile.symphony.model;

import java.util.List;

public interface ICamera extends ISymphonyItem
{
	String getLiveLink();
	String getLiveTrackerLink();
	String getHistTrackerLink();
	String getHistLink(IHistoricalSource historicalSource);
	String getServerIP();
	int getDeviceId();
	String getPTZLink();
	String getPTZPresetsLink();
	boolean isPTZCamera();
	List<IPTZPreset> getPTZPresets();
	void setPTZPresets(List<IPTZPreset> presets);
	boolean isInPTZMode();
	void setPTZMode(boolean ptz);
	void setImageLastModified(String lastModified);
	String getImageLastModified();
	String getManufacturer();
	String getResolutionWidth();
	int getPort();
}
