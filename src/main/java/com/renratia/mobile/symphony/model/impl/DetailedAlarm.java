/*
 * Extends the base alarm with acknowledgement details: a state string, an acknowledgement date
 * string, the acknowledging user's name, a comment, and a local flag for whether acknowledge was
 * clicked. The state is stored as the server's string and converted to and from 1, 2 or 0 on
 * demand. The date stays a string until getAckDate parses it with the formatter shared from
 * SymphonyItem.
 */
package com.renratia.mobile.symphony.model.impl;

import android.util.Log;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class DetailedAlarm extends Alarm implements IDetailedAlarm
{
    /**
     * Gson fills these three fields from the JSON keys "Reason", "Time" and "By".
     */
    @SerializedName("Reason")
    private String m_state;
    @SerializedName("Time")
    private String m_ackDate;
    @SerializedName("By")
    private String m_ackUserName;
    private String m_comment;
    private boolean m_isAckClicked = false;
    
    /**
     * State and ackDate may be null, but ackUserName and comment must not be, though both may be
     * empty; the superclass checks the other arguments.
     */
    public DetailedAlarm(String id, String name, String dateString, String link, String thumbnailLink, boolean viewed, String ackLink,
            String commentLink, String viewLink, String state, String ackDate, String ackUserName, String comment, String cameraId,
            boolean canChange)
    {
        super(id, name, dateString, link, thumbnailLink, viewed, ackLink, commentLink, viewLink, cameraId, canChange);
        
        if(ackUserName == null)
        {
            throw new IllegalArgumentException("ackUserName");
        }
        if(comment == null)
        {
            throw new IllegalArgumentException("comment");
        }
        
        m_state = state;
        m_ackDate = ackDate;
        m_ackUserName = ackUserName;
        m_comment = comment;
    }
    
    /**
     * Copies every base field from an existing alarm and adds the acknowledgement details, so the
     * same null checks apply.
     */
    public DetailedAlarm(IAlarm alarm, String state, String ackDate, String ackUserName, String comment)
    {
        this(alarm.getId(), alarm.getName(), alarm.getDateString(), alarm.getLink(), alarm.getThumbnailLink(), alarm.isViewed(), alarm.getAckLink(), 
            alarm.getCommentLink(), alarm.getViewLink(), state, ackDate, ackUserName, comment, alarm.getCameraId(), alarm.canChange());
        
    }
    
    
    

    public long getSize()
    {
        // A null state or date adds 0. For example, state "Real", a null date, user "op" and
        // comment "" give the superclass size plus 4 + 0 + 2 + 0.
        return super.getSize() + (m_state == null ? 0 : m_state.length()) + (m_ackDate == null ? 0 : m_ackDate.length()) + m_ackUserName.length() + m_comment.length();
    }
    
    
    public int getState()
    {
        return stringToAlarmAckState(m_state);
    }
    
    
    public String getStateAsString()
    {
        return m_state;
    }
    
    
    public void setState(int state)
    {
         // Codes other than 1 and 2 are stored as "None", which getState reads back as 0; for
         // example, setState(5) followed by getState() returns 0.
         m_state = alarmAckStateToString(state);
    }
    
    
    public void setState(String state)
    {
        m_state = state;
    }

    
    public String getAckDateString()
    {
        return m_ackDate;
    }
    
    
    public DateTime getAckDate()
    {
        // A missing or empty date yields null without logging.
        if(m_ackDate == null || m_ackDate.length() == 0)
        {
            return null;
        }
        
        try
        {
            // The formatter keeps the offset written in the string rather than converting it to
            // the device's zone.
            return m_dateTimeFormatter.parseDateTime(m_ackDate);
        }
        catch (IllegalArgumentException e) 
        {
            Log.e("Symphony", "DetailedAlarm::getAckDate() - Error parsing date for alarm " + m_ackDate);
            // Unparsable text is logged and reported as null, so callers cannot tell it apart from
            // a missing date.
            return null;
        }
    }

    
    public String getAckUserName()
    {
        return m_ackUserName;
    }

    
    public String getComment()
    {
        return m_comment;
    }
    
    
    public void setComment(String comment)
    {
        if(comment == null)
        {
            throw new IllegalArgumentException("comment");
        }
        m_comment = comment;
    }
    
    
    public boolean isAckClicked()
    {
        return m_isAckClicked;
    }


    public void setAckClicked(boolean isAckClicked)
    {
        m_isAckClicked = isAckClicked;
                
    }
    
    
    
    /** Maps the server's state string to 1 (real), 2 (false positive) or 0 (none, also for null). */
    private int stringToAlarmAckState(String state)
    {
        if("Real".equals(state))
        {
            return 1;
        }
        else if("FalsePositive".equals(state))
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }
    
    
    
    /**
     * Inverse of stringToAlarmAckState; any unknown code becomes "None".
     */
    private String alarmAckStateToString(int state)
    {
        switch(state)
        {
        case 1:
            return "Real";
        case 2:
            return "FalsePositive";
        default:
            return "None";
        }
    }
}
