package com.renratia.mobile.symphony.model;

public interface AlarmRepository
{
	/** The cached alarm with this id, or null. */
	IAlarm getAlarm(String id);
	/** Reads comment and acknowledgement from the server (blocking); null on failure. */
	IDetailedAlarm getDetailedAlarm(IAlarm alarm);
	/** Saves comment and acknowledgement to the server (blocking). */
	boolean save(IDetailedAlarm alarm);
}
