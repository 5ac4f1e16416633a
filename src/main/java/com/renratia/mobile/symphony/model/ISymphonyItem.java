/*
 * Shared shape of server items: id, name, links, size, and ordering.
 */
package com.renratia.mobile.symphony.model;

public interface ISymphonyItem extends Comparable<ISymphonyItem>
{
	String getId();
	String getName();
	String getLink();
	String getThumbnailLink();
	long getSize();
}
