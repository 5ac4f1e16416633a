/*
 * Adapts GridAdapter to alarms: when the grid asks for or drops an alarm thumbnail, the request is
 * handed on to the controller of the activity that built the adapter.
 */
package com.renratia.mobile.symphony.ui.impl;

import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;

import java.util.List;

/**
 * Grid of alarm thumbnails; image requests go to the activity's AlarmsController.
 */
public class AlarmsGridAdapter extends GridAdapter<IAlarm>
{
	/**
	 * Kept apart from the base class so that each request reaches the activity's current
	 * controller.
	 */
	private final AlarmsActivity m_activity;

	public AlarmsGridAdapter(AlarmsActivity activity, List<IAlarm> alarms)
	{
		super(activity, alarms);
		m_activity = activity;
	}

	@Override
	protected void requestImage(IAlarm alarm, boolean checkPreviousImageId)
	{
		m_activity.getController().requestImage(alarm, checkPreviousImageId);
	}

	@Override
	protected void cancelImage(IAlarm alarm)
	{
		m_activity.getController().cancelImage(alarm);
	}
}
