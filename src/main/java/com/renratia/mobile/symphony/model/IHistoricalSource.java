package com.renratia.mobile.symphony.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/** A point in time of recorded video or of the alarm day shown. */
public interface IHistoricalSource
{
	long getMillis();
	DateTime toDateTime();
	DateTime toDateTime(DateTimeZone zone);
	/** True when this point falls on the same calendar day as date, in date's zone. */
	boolean isSameDate(DateTime date);
}
