/*
 * PTZ camera preset holding only the base item fields, ordered by name without regard to case; a
 * null other sorts first.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.ISymphonyItem;

public class PTZPreset extends SymphonyItem implements IPTZPreset
{
	public PTZPreset(String id, String name, String link, String thumbnailLink)
	{
		super(id, name, link, thumbnailLink);
	}

	@Override
	public int compareTo(ISymphonyItem other)
	{
		return other == null ? 1 : getName().compareToIgnoreCase(other.getName());
	}
}
