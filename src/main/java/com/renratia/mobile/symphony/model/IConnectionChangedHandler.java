/*
 * Single callback invoked when the set of connections changes.
 */
package com.renratia.mobile.symphony.model;

public interface IConnectionChangedHandler
{
	void NotifyConnectionsChanged();
}
