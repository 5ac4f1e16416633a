/*
 * Represents one camera received from the server, with Gson names for its JSON keys and the links
 * used for live and historical footage, tracking and PTZ control. getHistLink fills a URL template
 * from a point in time, and compareTo sorts cameras by name in locale order. The PTZ preset list,
 * PTZ mode and image last-modified text are client-side state kept on the object.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import java.text.Collator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Camera extends SymphonyItem implements ICamera
{
	@SerializedName("LiveFootageLink")
	private String m_liveLink;
	@SerializedName("LiveTrackerLink")
	private String m_liveTrackerLink;
	@SerializedName("HistTrackerLink")
	private String m_histTrackerLink;

	@SerializedName("HistFootageLink")
	private String m_histLink = "";
	@SerializedName("LocationLink")
	private String m_ptzLink = "";
	@SerializedName("LocationPresetsLink")
	private String m_ptzPresetsLink = "";
	
	@SerializedName("DeviceId")
	private int m_deviceId = 0;
	@SerializedName("ServerIP")
	private String m_serverIP = "";
	@SerializedName("Manufacturer")
	private String m_manufacturer = "";
	@SerializedName("ResolutionWidth")
	private String m_resolutionWidth = "";
	@SerializedName("Port")
	private int m_port = 0;
	
	/**
	 * Client-side state set through setPTZPresets, setPTZMode and setImageLastModified; the preset
	 * list stays null until presets are set.
	 */
	private List<IPTZPreset> m_ptzPresets = null;
	private volatile boolean m_ptzMode = false;
	private volatile String m_imageLastModified = "";
	private volatile Collator m_collator = null;
	
	
	public Camera(String id, String name, String link, String thumbnailLink, String liveLink, String histLink, String ptzLink, String ptzPresetsLink)
	{
		super(id, name, link, thumbnailLink);
		
		if (liveLink == null || liveLink.length() == 0) throw new IllegalArgumentException("liveLink");
		if (histLink == null || histLink.length() == 0) throw new IllegalArgumentException("liveLink");
		// ptzLink and ptzPresetsLink may be empty but not null; an empty ptzLink marks a camera
		// without PTZ.
		if (ptzLink == null) throw new IllegalArgumentException("ptzLink");
		if (ptzPresetsLink == null) throw new IllegalArgumentException("ptzPresetsLink");
		
		m_liveLink = liveLink;
		m_histLink = histLink;
		m_ptzLink = ptzLink;
		m_ptzPresetsLink = ptzPresetsLink;
	}

    @Override
    public long getSize()
    {
        // only the live link length is counted
        return m_liveLink.length();
    }
	
	@Override
	public String getLiveLink()
	{
		return m_liveLink;
	}
	
	@Override
	public String getLiveTrackerLink()
	{
		return m_liveTrackerLink;
	}
	
	@Override
	public String getServerIP() {
		return m_serverIP;
	}
		
	@Override
	public int getDeviceId() {
		return m_deviceId;
	}
	
	@Override
	public String getPTZLink()
	{
		return m_ptzLink;
	}
	
	@Override
	public String getPTZPresetsLink()
	{
		return m_ptzPresetsLink;
	}

	@Override
	public boolean isPTZCamera()
	{
		if (m_ptzLink == null)
		{
			return false;
		}

		// A null or empty link means no PTZ; any non-empty link counts as PTZ.
		if (m_ptzLink.length() > 0)
			return true;
		
		return false;
	}

    @Override
	public int compareTo(ISymphonyItem obj)
	{
		// Null and non-camera items return 1; cameras compare by name with the default-locale
		// Collator, so order follows local alphabet rules rather than raw char codes.
		if (obj == null)
		{
			return 1;
		}
		else if (obj instanceof ICamera)
		{
			ICamera other = (ICamera)obj;
			
			return getCollator().compare(getName(), other.getName());
		}
		else
		{
			return 1;
		}
	}
    
    private Collator getCollator()
    {
        // Lazy creation through a volatile field; two threads may each build a Collator, and
        // whichever is stored last stays.
        Collator collator = m_collator;
        if(collator == null)
        {
            collator = Collator.getInstance();
            m_collator = collator;
        }
        
        return collator;
    }
	
	@Override
	public boolean equals(Object o) 
	{
		if (o != null && o instanceof ICamera)
			return super.equals(o);
		else
			return false;
	}

	@Override
	public List<IPTZPreset> getPTZPresets()
	{
		return m_ptzPresets;
	}

	@Override
	public void setPTZPresets(List<IPTZPreset> presets)
	{
		m_ptzPresets = presets;
	}

	@Override
	public boolean isInPTZMode()
	{
		return m_ptzMode;
	}

	@Override
	public void setPTZMode(boolean ptz)
	{
		// Turning PTZ mode on takes effect only when isPTZCamera is true; otherwise the mode is
		// set off.
		if (isPTZCamera())
		{
			m_ptzMode = ptz; 
		}
		else
		{// force off for non PTZ cameras
			m_ptzMode = false;
		}
	}
	
	@Override
	public String getHistTrackerLink()
	{
		return m_histTrackerLink;
	}
	
	@Override
	public String getHistLink(IHistoricalSource historicalSource)
	{
		// Fields come from the time in UTC and are not zero-padded: month 3, day 5 and 45 ms give
		// "3", "5" and "45". Placeholders absent from the template are skipped, and any others are
		// left as they are.
		DateTime dt = historicalSource.toDateTime(DateTimeZone.UTC);
		String histLink = m_histLink;
		histLink = histLink.replace("{year}", Integer.toString(dt.getYear()));
		histLink = histLink.replace("{month}", Integer.toString(dt.getMonthOfYear()));
		histLink = histLink.replace("{day}", Integer.toString(dt.getDayOfMonth()));
		histLink = histLink.replace("{hour}", Integer.toString(dt.getHourOfDay()));
		histLink = histLink.replace("{minute}", Integer.toString(dt.getMinuteOfHour()));
		histLink = histLink.replace("{second}", Integer.toString(dt.getSecondOfMinute()));
		histLink = histLink.replace("{ms}", Integer.toString(dt.getMillisOfSecond()));
	
		return histLink;
	}

	@Override
	public void setImageLastModified(String lastModified)
	{
		// Stored as given in a volatile field, so a value written on one thread is seen by readers
		// on another.
		m_imageLastModified = lastModified;
	}

	@Override
	public String getImageLastModified()
	{
		return m_imageLastModified;
	}
	
	@Override
	public String getManufacturer()
	{
	    return m_manufacturer;
	}
	
	@Override
	public String getResolutionWidth() {
	    return m_resolutionWidth;
	}
	
	@Override
	public int getPort() {
	    return m_port;
	}
}
