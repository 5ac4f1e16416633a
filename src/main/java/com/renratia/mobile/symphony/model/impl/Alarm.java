/*
 * Holds one alarm received from the server, with Gson names for its JSON keys, its timestamp text
 * and the links for acknowledging, commenting on and viewing it. getDate parses the timestamp
 * through the inherited formatter, and compareTo orders alarms by that date, newest first.
 */
package com.renratia.mobile.symphony.model.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Alarm extends SymphonyItem implements IAlarm
{
	@SerializedName("Timestamp")
	private String m_date = "";
	@SerializedName("CanChange")
	private boolean m_canChange = true;
	@SerializedName("Viewed")
	private boolean m_viewed = false;
	@SerializedName("AcknowledgementLink")
	private String m_ackLink;
	@SerializedName("CommentLink")
	private String m_commentLink;

	@SerializedName("ViewLink")
	private String m_viewLink;
	@SerializedName("CameraId")
	private String m_cameraId;

	public Alarm(String id, String name, String date, String link, String thumbnailLink, boolean viewed, String ackLink, 
			String commentLink, String viewLink, String cameraId, boolean canChange)
	{
		super(id, name, link, thumbnailLink);
		
		// Each of these five strings must be non-null and non-empty, else IllegalArgumentException
		// names the parameter.
		if (date == null || date.length() == 0) throw new IllegalArgumentException("date");
		if (ackLink == null || ackLink.length() == 0)	throw new IllegalArgumentException("ackLink");
		if (commentLink == null || commentLink.length() == 0) throw new IllegalArgumentException("commentLink");
		if (viewLink == null || viewLink.length() == 0) throw new IllegalArgumentException("viewLink");
		if (cameraId == null || cameraId.length() == 0) throw new IllegalArgumentException("cameraId");
		
		m_date = date;
		m_viewed = viewed;
		m_ackLink = ackLink;
		m_commentLink = commentLink;
		m_viewLink = viewLink;
		m_cameraId = cameraId;
		m_canChange = canChange;
	}
	
    @Override
    public long getSize()
    {
        // only the date length is counted
        return m_date.length();
    }

    @Override
    public String getDateString()
    {
    	return m_date;
    }
    
	@Override
	public DateTime getDate()
	{
		// A timestamp the formatter rejects is logged and replaced by the current time, so such an
		// alarm sorts as the newest.
		try
		{
			return m_dateTimeFormatter.parseDateTime(m_date);
		}
		catch(IllegalArgumentException e)
		{
			Log.e("Symphony", "Alarm::getDate() - Error parsing date for alarm " + m_date);
		}

		return new DateTime();
	}

	@Override
	public boolean isViewed()
	{
		return m_viewed;
	}

	@Override
	public String getAckLink()
	{
		return m_ackLink;
	}

	@Override
	public String getCommentLink()
	{
		return m_commentLink;
	}

	@Override
	public String getViewLink()
	{
		return m_viewLink;
	}

	@Override
	public String getCameraId()
	{
		return m_cameraId;
	}

	@Override
	public int compareTo(ISymphonyItem obj)
	{
		// Null and non-alarm items both return 1.
		if (obj == null)
		{
			return 1;
		}
		else if (obj instanceof IAlarm)
		{
			return compareTo((IAlarm)obj);
		}
		else
		{
			return 1;
		}
	}
	
	public int compareTo(IAlarm other)
	{
		if (other == null)
			return 1;
		// The arguments are reversed so later dates come first: this at 10:00 and other at 11:00
		// gives a positive result, placing this after other.
		return other.getDate().compareTo(getDate());
	}
	
	@Override
	public boolean equals(Object o) 
	{
		// Only IAlarm instances can be equal; the comparison itself is SymphonyItem's.
		if (o != null && o instanceof IAlarm)
			return super.equals(o);
		else
			return false;
	}

	@Override
	public boolean canChange()
	{
		return m_canChange;
	}
}
