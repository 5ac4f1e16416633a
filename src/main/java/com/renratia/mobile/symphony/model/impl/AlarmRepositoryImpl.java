/*
 * Serves AlarmRepository from two sources: id lookups read the shared in-memory AlarmCollection,
 * while detail reads and saves go to the connection manager. Both are required at construction, so
 * the methods never check them.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.AlarmCollection;
import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;

public class AlarmRepositoryImpl implements AlarmRepository
{
	private final AlarmCollection m_alarms;
	private final IConnectionManager m_connectionManager;

	public AlarmRepositoryImpl(AlarmCollection alarms, IConnectionManager connectionManager)
	{
		if (alarms == null) throw new IllegalArgumentException("alarms");
		if (connectionManager == null) throw new IllegalArgumentException("connectionManager");
		m_alarms = alarms;
		m_connectionManager = connectionManager;
	}

	@Override
	public IAlarm getAlarm(String id)
	{
		return m_alarms.find(id);
	}

	@Override
	public IDetailedAlarm getDetailedAlarm(IAlarm alarm)
	{
		// A null alarm returns null without any server call.
		if (alarm == null)
			return null;
		return m_connectionManager.getAlarmDetails(alarm);
	}

	@Override
	public boolean save(IDetailedAlarm alarm)
	{
		// A null alarm short-circuits to false before reaching the connection manager.
		return alarm != null && m_connectionManager.saveDetailedAlarm(alarm);
	}
}
