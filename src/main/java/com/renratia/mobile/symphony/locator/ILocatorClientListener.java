package com.renratia.mobile.symphony.locator;

/**
 * Told by LocatorClient, on its broadcast thread, about each newly found server.
 */
public interface ILocatorClientListener
{
	void notifyNewItemAdd(LocatorInfo info);
}
