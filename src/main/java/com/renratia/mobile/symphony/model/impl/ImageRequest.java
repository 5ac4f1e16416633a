/*
 * Immutable description of one image fetch: a non-null item and whether a full image rather than a
 * thumbnail is wanted, usable as a map or set key.
 */
package com.renratia.mobile.symphony.model.impl;

import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.ISymphonyItem;

public class ImageRequest<T extends ISymphonyItem> implements IImageRequest<T>
{
	private final T m_item;
	private final boolean m_fullImage;

	public ImageRequest(T item)
	{
		this(item, false);
	}

	public ImageRequest(T item, boolean fullImage)
	{
		if (item == null) throw new IllegalArgumentException("item");
		m_item = item;
		m_fullImage = fullImage;
	}

	@Override
	public T getItem()
	{
		return m_item;
	}

	@Override
	public boolean isFullImage()
	{
		return m_fullImage;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ImageRequest))
			return false;
		ImageRequest<?> other = (ImageRequest<?>)o;
		// The flag takes part, so full and thumbnail requests for one item differ.
		return m_fullImage == other.m_fullImage && m_item.equals(other.m_item);
	}

	@Override
	public int hashCode()
	{
		// Hashes the item id only and ignores the flag; this stays consistent with equals as long
		// as equal items share an id.
		return m_item.getId().hashCode();
	}
}
