/*
 * Keeps six per-category usage counters (alarms, cameras, digital IO, rules, JPEG video, H.264
 * video) in memory as a process-wide singleton and mirrors each change into DataManager storage.
 * The instance is created through getUsageManager(Context). That call builds it once and loads
 * every counter from storage, keeping the SymphonyConstants default for any counter whose read
 * throws. Reads return the in-memory value. Each set writes to storage only when the value
 * changes, and each add is a set of the current value plus delta. The no-argument getUsageManager
 * works only after a call that takes a Context has created the instance.
 */
package com.renratia.mobile.symphony.model.impl;

import android.content.Context;
import android.util.Log;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.data.impl.DataManager;
import com.renratia.mobile.symphony.model.IUsageManager;

public class UsageManager extends SymphonyConstants implements IUsageManager
{
	private Context		m_context			= null;
	private long		m_alarmsUsage		= USAGE_ALARMS_DEFAULT;
	private long		m_camerasUsage		= USAGE_CAMERAS_DEFAULT;
	private long		m_dioUsage			= USAGE_DIO_DEFAULT;
	private long		m_rulesUsage		= USAGE_RULES_DEFAULT;
	private long		m_videoJPEGUsage	= USAGE_VIDEO_JPEG_DEFAULT;
	private long		m_videoH264Usage	= USAGE_VIDEO_H264_DEFAULT;

	/**
	 * Shared instance; it stays null until the first getUsageManager(Context) call with a non-null
	 * context, and nothing here resets it.
	 */
	public static IUsageManager m_manager = null;
	
	public static IUsageManager getUsageManager()
	{
		if(m_manager == null)
		{
			throw new IllegalArgumentException("UsageManager::getUsageManager() - Usage manager not created.");
		}
		// The instance exists at this point, so passing null never reaches the null-context check.
		return getUsageManager(null);
	}
	
	public static IUsageManager getUsageManager(Context context)
	{
		if(m_manager == null)
		{
			// A context is required only for the first creation; once the instance exists, the
			// argument is ignored, even if it differs.
			if(context == null)
			{
				throw new IllegalArgumentException("context");
			}
			m_manager = new UsageManager(context);
		}
		return m_manager;
	}

	private UsageManager(Context context)
	{
		m_context = context;
		LoadData();
	}

	private void LoadData()
	{
		Log.d("Symphony", "UsageManager::LoadData() - Loading Usage Data. . .");
		
		// Each counter passes its field default as the fallback, so a failed read leaves that
		// default in place.
		m_alarmsUsage		= loadUsage(USAGE_ALARMS, m_alarmsUsage);
		m_camerasUsage		= loadUsage(USAGE_CAMERAS, m_camerasUsage);
		m_dioUsage			= loadUsage(USAGE_DIO, m_dioUsage);
		m_rulesUsage		= loadUsage(USAGE_RULES, m_rulesUsage);
		m_videoJPEGUsage	= loadUsage(USAGE_VIDEO_JPEG, m_videoJPEGUsage);
		m_videoH264Usage	= loadUsage(USAGE_VIDEO_H264, m_videoH264Usage);
		
		Log.d("Symphony", "UsageManager::LoadData() - Usage data loaded.");
	}
	
	private long loadUsage(String key, long currentValue)
	{
		long localValue = currentValue;
		try
		{
			// Any exception thrown by the lookup or the read is swallowed, and currentValue is
			// returned instead.
			localValue = getDataManager().getUsageValue(key);
		}
		catch(Exception ex)
		{
			// keep the current value when the stored one can't be read
		}

		return localValue;
	}

	private DataManager getDataManager()
	{
		// Looked up on each call rather than cached, using the context stored at construction.
		return DataManager.getDataManager(m_context);
	}
	
	@Override
	public long getAlarmsUsage()
	{
		return m_alarmsUsage;
	}

	@Override
	public void addAlarmsUsage(long delta)
	{
		// A negative delta lowers the counter, and the sum uses long arithmetic, so it wraps past
		// Long.MAX_VALUE; for example, a current value of 100 and a delta of 25 call
		// setAlarmsUsage(125).
		setAlarmsUsage(getAlarmsUsage() + delta);
	}

	@Override
	public void setAlarmsUsage(long alarmsUsage)
	{
		// An equal value skips the write, so repeated sets of the same number cost no storage
		// access.
		if(alarmsUsage != m_alarmsUsage)
		{
			m_alarmsUsage = alarmsUsage;
			getDataManager().saveUsageValue(USAGE_ALARMS, m_alarmsUsage);
		}
	}

	@Override
	public long getCamerasUsage()
	{
		return m_camerasUsage;
	}

	@Override
	public void addCamerasUsage(long delta)
	{
		setCamerasUsage(getCamerasUsage() + delta);
	}

	@Override
	public void setCamerasUsage(long camerasUsage)
	{
		if(camerasUsage != m_camerasUsage)
		{
			m_camerasUsage = camerasUsage;
			getDataManager().saveUsageValue(USAGE_CAMERAS, m_camerasUsage);
		}
	}

	@Override
	public long getDIOUsage()
	{
		return m_dioUsage;
	}

	@Override
	public void addDIOUsage(long delta)
	{
		setDIOUsage(getDIOUsage() + delta);
	}

	@Override
	public void setDIOUsage(long dioUsage)
	{
		if(dioUsage != m_dioUsage)
		{
			m_dioUsage = dioUsage;
			getDataManager().saveUsageValue(USAGE_DIO, m_dioUsage);
		}
	}

	@Override
	public long getRuleUsage()
	{
		return m_rulesUsage;
	}

	@Override
	public void addRuleUsage(long delta)
	{
		setRuleUsage(getRuleUsage() + delta);
	}

	@Override
	public void setRuleUsage(long rulesUsage)
	{
		if(rulesUsage != m_rulesUsage)
		{
			m_rulesUsage = rulesUsage;
			getDataManager().saveUsageValue(USAGE_RULES, m_rulesUsage);
		}
	}

	@Override
	public long getVideoJPEGUsage()
	{
		return m_videoJPEGUsage;
	}

	@Override
	public void addVideoJPEGUsage(long delta)
	{
		setVideoJPEGUsage(getVideoJPEGUsage() + delta);
	}

	@Override
	public void setVideoJPEGUsage(long videoJPEGUsage)
	{
		if(videoJPEGUsage != m_videoJPEGUsage)
		{
			m_videoJPEGUsage = videoJPEGUsage;
			getDataManager().saveUsageValue(USAGE_VIDEO_JPEG, m_videoJPEGUsage);
		}
	}

	@Override
	public long getVideoH264Usage()
	{
		return m_videoH264Usage;
	}

	@Override
	public void addVideoH264Usage(long delta)
	{
		setVideoH264Usage(getVideoH264Usage() + delta);
	}

	@Override
	public void setVideoH264Usage(long videoH264Usage)
	{
		if(videoH264Usage != m_videoH264Usage)
		{			
			m_videoH264Usage = videoH264Usage;
			getDataManager().saveUsageValue(USAGE_VIDEO_H264, m_videoH264Usage);
		}
	}

	@Override
	public long getTotalUsage()
	{
		// Plain long sum of all six in-memory counters; it does not touch storage and wraps on
		// overflow.
		return getAlarmsUsage() + getCamerasUsage() + getDIOUsage() + getRuleUsage() + getVideoJPEGUsage() + getVideoH264Usage();
	}

	@Override
	public void resetUsage()
	{
		// Each setter saves only counters that are not already zero, so resetting a manager that
		// is already all zeros writes nothing.
		setAlarmsUsage(0);
		setCamerasUsage(0);
		setDIOUsage(0);
		setRuleUsage(0);
		setVideoH264Usage(0);
		setVideoJPEGUsage(0);
	}
}
