package com.renratia.mobile.symphony.server.impl;

import android.util.Log;

import com.renratia.mobile.symphony.server.IServerIpTypePicker;
import com.renratia.mobile.symphony.services.NetworkChangeReceiver;

/**
 * On WiFi the camera's internal server IP is tried first; once it fails, the connection's external
 * address is used until the network changes. Off WiFi the external address is always used.
 */
public class WiFiFirstServerIpTypePicker implements IServerIpTypePicker
{
	private final NetworkChangeReceiver m_receiver;
	private IpType m_lastType = IpType.Internal;
	private boolean m_internalFailed = false;
	private int m_networkChanges = -1;

	public WiFiFirstServerIpTypePicker(NetworkChangeReceiver receiver)
	{
		if (receiver == null) throw new IllegalArgumentException("receiver");
		m_receiver = receiver;
	}

	@Override
	public synchronized IpType pickServerIpType()
	{
		if (m_networkChanges != m_receiver.getChangeCount())
		{
			m_networkChanges = m_receiver.getChangeCount();
			m_internalFailed = false;
		}
		m_lastType = (m_receiver.isWifi() && !m_internalFailed) ? IpType.Internal : IpType.External;
		Log.d("Symphony", "WiFiFirstServerIpTypePicker::pickServerIpType() - " + m_lastType);
		return m_lastType;
	}

	@Override
	public synchronized void setLastIpTypeWorks(boolean works)
	{
		if (m_lastType == IpType.Internal)
			m_internalFailed = !works;
		else if (!works)
			m_internalFailed = false;
	}
}
