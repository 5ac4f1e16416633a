// Stand-in for Firebase's RemoteMessage: a push message's sender, data and notification text.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
	private final String m_from;
	private final Map<String, String> m_data;
	private final Notification m_notification;

	/**
	 * Firebase builds it from a Bundle or its Builder; here sender, data and body come directly.
	 */
	public RemoteMessage(String from, Map<String, String> data, String body)
	{
		m_from = from;
		m_data = data;
		m_notification = body == null ? null : new Notification(body);
	}

	public String getFrom()
	{
		return m_from;
	}

	public Map<String, String> getData()
	{
		return m_data;
	}

	public Notification getNotification()
	{
		return m_notification;
	}

	public static class Notification
	{
		private final String m_body;

		Notification(String body)
		{
			m_body = body;
		}

		public String getBody()
		{
			return m_body;
		}
	}
}
