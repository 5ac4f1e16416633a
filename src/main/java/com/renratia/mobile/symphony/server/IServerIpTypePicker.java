package com.renratia.mobile.symphony.server;

/** Chooses which address reaches the video proxy: the camera's ServerIP or the connection address. */
public interface IServerIpTypePicker
{
	enum IpType { Internal, External }

	IpType pickServerIpType();
	/** Reports whether the last picked type worked. */
	void setLastIpTypeWorks(boolean works);
}
