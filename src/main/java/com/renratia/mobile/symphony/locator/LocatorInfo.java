package com.renratia.mobile.symphony.locator;

/**
 * One server found by the locator. The reply text is "<ServerName>|<HostName>|<IP>"; a missing IP
 * falls back to the address the reply came from.
 */
public class LocatorInfo
{
	public String ServerName = "";
	public String HostName = "";
	public String IP = "";

	public LocatorInfo(String response, String remoteIp)
	{
		String[] parts = (response == null ? "" : response).split("\\|", -1);
		ServerName = parts[0].trim();
		HostName = parts.length > 1 ? parts[1].trim() : "";
		IP = parts.length > 2 && parts[2].trim().length() > 0 ? parts[2].trim() : remoteIp;
	}
}
