package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.ISymphonyItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grid of items (layout grid_item) with a thumbnail each. The adapter keeps the images it was
 * given by id; subclasses say how an item's image is requested and cancelled.
 */
public abstract class GridAdapter<T extends ISymphonyItem> extends BaseAdapter
{
	private final LayoutInflater m_inflater;
	private final List<T> m_items;
	private final Map<String, Bitmap> m_images = new HashMap<String, Bitmap>();
	private final Set<String> m_errors = new HashSet<String>();
	// The widgets of the views made so far: the cells the grid shows.
	private final List<GridItemWidget> m_widgets = new ArrayList<GridItemWidget>();

	public GridAdapter(Activity activity, List<T> items)
	{
		if (activity == null) throw new IllegalArgumentException("activity");
		if (items == null) throw new IllegalArgumentException("items");

		m_inflater = LayoutInflater.from(activity);
		m_items = items;
	}

	/** Queues a request for the item's image; checkPreviousImageId sends the last ETag. */
	protected abstract void requestImage(T item, boolean checkPreviousImageId);

	/** Drops a queued request for the item's image. */
	protected abstract void cancelImage(T item);

	@Override
	public int getCount()
	{
		return m_items.size();
	}

	@Override
	public T getItem(int position)
	{
		return m_items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final T item = getItem(position);
		GridItemWidget tag;

		if (view == null)
		{
			view = m_inflater.inflate(R.layout.grid_item, parent, false);
			tag = new GridItemWidget(item.getId(), (TextView) view.findViewById(R.id.gridItemName), (ImageView) view.findViewById(R.id.gridItemImage), position);
			view.setTag(tag);
			m_widgets.add(tag);
		}
		else
		{
			tag = (GridItemWidget) view.getTag();

			// A recycled cell no longer needs the image of the item it showed before.
			if (!tag.getId().equals(item.getId()))
			{
				T previous = findItem(tag.getId());
				if (previous != null)
				{
					cancelImage(previous);
				}
			}

			tag.setId(item.getId());
			tag.setPosition(position);
		}

		if (parent instanceof GridView && ((GridView) parent).getColumnWidth() > 0)
		{
			tag.getImage().getLayoutParams().height = (int) (((GridView) parent).getColumnWidth() * SymphonyConstants.IMAGE_HEIGHT_SCALE_MULTIPLE);
		}

		tag.getName().setText(item.getName());
		showImage(tag);

		return view;
	}

	/**
	 * Keeps the image of an item (a null bitmap keeps the previous one) and shows it in the cell
	 * of that item, with the title marked as an error when error is set.
	 */
	public void setImage(T item, Bitmap bitmap, boolean error)
	{
		final String id = item.getId();

		if (bitmap != null)
		{
			m_images.put(id, bitmap);
		}

		if (error)
		{
			m_errors.add(id);
		}
		else
		{
			m_errors.remove(id);
		}

		for (GridItemWidget widget : m_widgets)
		{
			if (widget.getId().equals(id))
			{
				showImage(widget);
			}
		}
	}

	/**
	 * Requests the images of the items in the cells shown.
	 *
	 * @param onlyMissing Only for items that have no image yet.
	 * @param checkPreviousImageId Passed on to requestImage.
	 */
	public void loadVisibleImages(boolean onlyMissing, boolean checkPreviousImageId)
	{
		final Set<String> requested = new HashSet<String>();

		for (GridItemWidget widget : new ArrayList<GridItemWidget>(m_widgets))
		{
			final int position = widget.getPosition();

			if (position < 0 || position >= m_items.size())
			{
				continue;
			}

			final T item = m_items.get(position);

			if (item.getId().equals(widget.getId()) && (!onlyMissing || !m_images.containsKey(item.getId())) && requested.add(item.getId()))
			{
				requestImage(item, checkPreviousImageId);
			}
		}
	}

	private void showImage(GridItemWidget widget)
	{
		final Bitmap bitmap = m_images.get(widget.getId());
		if (bitmap != null)
		{
			widget.getImage().setImageBitmap(bitmap);
		}
		else
		{
			widget.getImage().setImageDrawable(null);
		}

		if (m_errors.contains(widget.getId()))
		{
			widget.error();
		}
		else
		{
			widget.normal();
		}
	}

	private T findItem(String id)
	{
		for (T item : m_items)
		{
			if (item.getId().equals(id))
			{
				return item;
			}
		}

		return null;
	}
}
