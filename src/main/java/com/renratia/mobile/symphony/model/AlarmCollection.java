package com.renratia.mobile.symphony.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Interval;

/** Cache of downloaded alarms by id, shared by the alarm screens and the polling service. */
public class AlarmCollection
{
	private final Map<String, IAlarm> m_alarms = new LinkedHashMap<String, IAlarm>();

	public synchronized int size()
	{
		return m_alarms.size();
	}

	public synchronized IAlarm find(String id)
	{
		return id == null ? null : m_alarms.get(id);
	}

	/** Alarms with a timestamp inside interval, newest first. */
	public synchronized List<IAlarm> findAll(Interval interval)
	{
		List<IAlarm> result = new ArrayList<IAlarm>();
		for (IAlarm alarm : m_alarms.values())
		{
			if (interval.contains(alarm.getDate()))
				result.add(alarm);
		}
		Collections.sort(result);
		return result;
	}

	/** Adds the alarms, replacing those with the same id; returns how many were new. */
	public synchronized int addAll(List<IAlarm> alarms)
	{
		int added = 0;
		if (alarms == null)
			return 0;
		for (IAlarm alarm : alarms)
		{
			if (m_alarms.put(alarm.getId(), alarm) == null)
				added++;
		}
		return added;
	}

	public synchronized void clear()
	{
		m_alarms.clear();
	}

	public synchronized void clear(Interval interval)
	{
		for (Iterator<IAlarm> it = m_alarms.values().iterator(); it.hasNext(); )
		{
			if (interval.contains(it.next().getDate()))
				it.remove();
		}
	}
}
