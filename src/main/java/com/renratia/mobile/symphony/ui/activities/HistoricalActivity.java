/*
 * Opens the pickers at the top video time in the server's time zone, or at the current time there
 * when there is none. OK builds the chosen time in that zone, replaces a future time with now, and
 * pops and pushes the application's video time before closing.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Picks the date and time of recorded video. OK replaces the application's top video time with
 * the chosen time (server time zone) and returns RESULT_OK; cancel leaves it unchanged.
 */
public class HistoricalActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "HistoricalActivity::onCreate().");
		setContentView(R.layout.historical);
		setTitle(R.string.historicalTitle);

		final ISymphonyApplication app = (ISymphonyApplication) getApplication();
		final DateTimeZone zone = app.getServerTimeZone();
		final IHistoricalSource current = app.getVideoTime();
		final DateTime time = current != null ? current.toDateTime(zone) : new DateTime(zone);

		// DatePicker months count from 0 and Joda months from 1; for example March is 3 in Joda
		// and 2 in the picker.
		getDatePicker().updateDate(time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
		getTimePicker().setIs24HourView(true);
		getTimePicker().setCurrentHour(time.getHourOfDay());
		getTimePicker().setCurrentMinute(time.getMinuteOfHour());

		findViewById(R.id.historicalOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				DatePicker date = getDatePicker();
				// Adding 1 turns the picker month back into the Joda month; seconds and
				// milliseconds are set to zero.
				DateTime chosen = new DateTime(date.getYear(), date.getMonth() + 1, date.getDayOfMonth(),
						getTimePicker().getCurrentHour(), getTimePicker().getCurrentMinute(), 0, 0, zone);
				if (chosen.isAfterNow())
				{
					chosen = new DateTime(zone);
				}

				Log.d("Symphony", "HistoricalActivity::onClick() - Playing recorded video from " + chosen);
				// Pop then push replaces the top entry instead of adding a second one.
				app.popVideoTime();
				app.pushVideoTime(new HistoricalSource(chosen));
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.historicalCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private DatePicker getDatePicker()
	{
		return (DatePicker) findViewById(R.id.historicalDate);
	}

	private TimePicker getTimePicker()
	{
		return (TimePicker) findViewById(R.id.historicalTime);
	}
}
