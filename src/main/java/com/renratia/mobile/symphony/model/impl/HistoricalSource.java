/*
 * Immutable wrapper around one non-null DateTime that marks a playback or alarm-day point; each
 * accessor returns that same instant, optionally shown in another zone.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IHistoricalSource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class HistoricalSource implements IHistoricalSource
{
	private final DateTime m_time;

	public HistoricalSource(DateTime time)
	{
		if (time == null) throw new IllegalArgumentException("time");
		m_time = time;
	}

	/** The current time in zone (the default zone when null). */
	public static HistoricalSource now(DateTimeZone zone)
	{
		return new HistoricalSource(new DateTime(zone));
	}

	@Override
	public long getMillis()
	{
		return m_time.getMillis();
	}

	@Override
	public DateTime toDateTime()
	{
		return m_time;
	}

	@Override
	public DateTime toDateTime(DateTimeZone zone)
	{
		return m_time.withZone(zone);
	}

	@Override
	public boolean isSameDate(DateTime date)
	{
		// Moves this instant into date's zone before comparing calendar days, so 23:30 UTC and
		// 01:30 of the next day at UTC+2 count as the same day. A null date gives false.
		return date != null && m_time.withZone(date.getZone()).toLocalDate().equals(date.toLocalDate());
	}

	@Override
	public String toString()
	{
		return m_time.toString();
	}
}
