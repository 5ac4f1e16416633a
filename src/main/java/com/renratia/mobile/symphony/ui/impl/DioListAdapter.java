package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.ui.controllers.impl.DioController;

import java.util.List;

/**
 * Adapter for ListViews that will let us correctly display information for of lists of IDIO devices
 */
public class DioListAdapter extends BaseAdapter implements Filterable
{
    private LayoutInflater m_inflater;

    private List<IDIO> m_items;

    private DioController m_controller;

    /**
     * Creates the adapter
     */
    public DioListAdapter(Activity activity, List<IDIO> items, DioController controller)
    {
        // Each null argument is rejected with an IllegalArgumentException that names it.
        if(activity == null)
        {
            throw new IllegalArgumentException("activity");
        }
        else if(items == null)
        {
            throw new IllegalArgumentException("items");
        }
        else if(controller == null)
        {
            throw new IllegalArgumentException("controller");
        }

        m_inflater = LayoutInflater.from(activity.getBaseContext());

        m_items = items;
        m_controller = controller;
    }

    /** The placeholder row of an empty list has no state button, so its view is never reused for a row with one. */
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return m_items.size() == 0 ? 1 : 0;
    }

    @Override
    public int getCount()
    {
        // An empty list still reports one row, so the "no DIO" placeholder row is shown.
        if(m_items.size() == 0)
        {
            return 1;
        }

        return m_items.size();
    }

    @Override
    public IDIO getItem(int i)
    {
        // The placeholder row has no device behind it.
        if(m_items.size() == 0)
        {
            return null;
        }

        return m_items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Every row reports the same id, so ids cannot tell rows apart.
        return 0L;
    }

	/**
	 * Set the value for m_items
	 * @param items The new value
	 */
	public void setItems(List<IDIO> items)
	{
		// This does not notify the list view; call notifyDataSetChanged afterwards so the rows are
		// rebuilt.
		m_items = items;
	}

    /**
     * Get the layout inflater associated with this object
     */
    protected LayoutInflater getInflater()
    {
        return m_inflater;
    }

    @Override
    public synchronized View getView(final int position, View view, ViewGroup viewGroup)
    {
        DioListItemWidget tag;

        if(m_items.size() == 0)
        {
            if(view == null)
            {
                view = getInflater().inflate(R.layout.dio_row_adapter_empty, null);

                // Init the tag with the widgets
                TextView name = (TextView)view.findViewById(R.id.dioName);
                // The placeholder row has no state button, so none is passed in.
                tag = new DioListItemWidget("-", name, null, position);

                view.setTag(tag);
            }
            else
            {
                tag = (DioListItemWidget)view.getTag();

                // Make sure we update the position of the new view
                tag.setId("-");
                tag.setPosition(position);
            }

            // Primary Property
            tag.getName().setText(R.string.noDio);
        }
        else
        {
            final IDIO device = getItem(position); 

            if(view == null)
            {
                view = getInflater().inflate(R.layout.dio_row_adapter, null);

                // Init the tag with the widgets
                TextView name = (TextView)view.findViewById(R.id.dioName);
                ToggleButton stateButton = (ToggleButton)view.findViewById(R.id.dioState);

                tag = new DioListItemWidget(device.getId(), name, stateButton, position);

                view.setTag(tag);
            }
            else
            {
                tag = (DioListItemWidget)view.getTag();

                // Make sure we update the position of the new view
                tag.setId(device.getId());
                tag.setPosition(position);
            }

            // Primary Property
            tag.getName().setText(device.getName());

            // State logic

            // Only enable button if we are an output
            tag.getStateButton().setEnabled(device.canChange() && device.isOutput());

            // This prevents toggling from changing the DIO state via the listener below
            tag.getStateButton().setOnCheckedChangeListener(null);

            // Set the initial state
            tag.getStateButton().setChecked(device.isEnabled());

            // A new listener is attached per bind, carrying this row's position. The listener was
            // cleared before setChecked, so binding itself never triggers it.
            tag.getStateButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                /**
                 * Current position of the item in the list; keep this as a local variable in case the
                 * object changes position and we don't have a reference to an updated tag
                 */
                private int m_position = position;

                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked)
                {
                    // If setState throws IllegalAccessException for a read-only device, the error
                    // is logged and the controller is not called.
                    try {
                        // The device is looked up when the button is toggled, so it is whatever
                        // item sits at that position in the current list.
                        IDIO dio = getItem(m_position);
                        // Set state
                        dio.setState(checked);
                        // Invoke controller to set the DIO state
                        m_controller.onClicked(dio);
                    }
                    catch(IllegalAccessException e)
                    {
                        // We should never get here since this button will be disabled for Inputs
                        Log.e("Symphony", "DioListAdapter::OnCheckChangedListener::onCheckChanged() - Error Tried to change a DIO that was read-only!! --> " + e);
                    }
                }

            });
        }

        return view;
    }

    /**
     * @return always null
     */
    @Override
    public Filter getFilter()
    {
        // This adapter provides no filter.
        return null;
    }
}
