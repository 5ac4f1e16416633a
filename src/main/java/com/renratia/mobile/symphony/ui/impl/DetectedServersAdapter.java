/*
 * Binds a list of detected servers to a ListView, one row each with a name/IP text, a radio button
 * and a "more" button. Selection is a single index, _selectedPosition, which row clicks and radio
 * clicks set and which GetSelectedServer reads. After each selection change,
 * onItemSelectionChanged re-checks the radio buttons of the rows currently on screen. Rows
 * scrolled off screen pick up the right state when getView rebinds them. The "more" button passes
 * the row position to the hosting DetectedServersActivity.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.locator.LocatorInfo;
import com.renratia.mobile.symphony.ui.activities.DetectedServersActivity;

import java.util.List;

public class DetectedServersAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * -1 means no selection; any index outside the data list also reads as no selection in
     * GetSelectedServer.
     */
    public int _selectedPosition = -1;

    private Activity _activity;
    private List<LocatorInfo> _data;
    /**
     * Static, so it is shared by every instance and replaced each time an adapter is constructed.
     */
    private static LayoutInflater _inflater = null;

    private ListView _parentListView;

    public DetectedServersAdapter(Activity activity, List<LocatorInfo> data, ListView listView)
    {
        _activity = activity;
        _data = data;
        _inflater = LayoutInflater.from(activity.getBaseContext());
        _parentListView = listView;
    }
    /**
     * Returns null when nothing is selected or the stored index is no longer valid, for example a
     * stored 3 after the list shrank to 2 items.
     */
    public LocatorInfo GetSelectedServer()
    {
        if(_data.size() > 0 && _selectedPosition >= 0 && _selectedPosition < _data.size())
        {
            return _data.get(_selectedPosition);
        }
        return null;
    }

    @Override
    public int getCount()
    {
        return _data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        DetectedServerViewHolder holder = null;

        if (convertView == null)
        {
            view = _inflater.inflate(R.layout.detected_server_row, null);
            holder = new DetectedServerViewHolder();
            holder._position = position;
            holder._serverOverviewText = (TextView) view.findViewById(R.id.detectedServerTextView);
            holder._isCheckedRadioButton = (RadioButton) view.findViewById(R.id.detectedServerRadioButton);
            holder._moreInfo = (ImageButton) view.findViewById(R.id.detectedServerButtonMore);
            view.setTag(holder);
        }
        else
        {
            holder = (DetectedServerViewHolder) view.getTag();
        }

        if(_data.size() > 0)
        {
            LocatorInfo item = _data.get(position);

            holder._position = position;
            holder._serverOverviewText.setText(buildOverviewText(item));
            holder._isCheckedRadioButton.setOnClickListener(new OnRadioButtonClickListener(position));
            // Resets the radio state explicitly, because a recycled view may still show the check
            // from the row it displayed before.
            holder._isCheckedRadioButton.setChecked(holder._position == _selectedPosition);
            holder._moreInfo.setOnClickListener(new OnMoreButtonClickListener(position));

            view.setOnClickListener(new OnItemClickListener(position));
        }

        return view;
    }
    private String buildOverviewText(LocatorInfo info)
    {
        String result = "";
        String serverName = info.ServerName;
        if(serverName.isEmpty())
        {
            serverName = info.HostName;
        }
        result += serverName;
        result += "\n";
        result += info.IP;

        return result;
    }
    @Override
    public void onClick(View v)
    {
    }
    /**
     * getChildAt indexes only the views currently attached to the list, so indices past them
     * return null and are skipped.
     */
    public void onItemSelectionChanged()
    {
        for (int i = 0; i < _parentListView.getCount(); i++)
        {
            View listItem = _parentListView.getChildAt(i);
            if(listItem == null)
            {
                continue;
            }
            // Rows without a DetectedServerViewHolder tag are skipped rather than cast.
            DetectedServerViewHolder viewHolder = (DetectedServerViewHolder) listItem.getTag();
            if(viewHolder == null)
            {
                continue;
            }

            viewHolder._isCheckedRadioButton.setChecked(viewHolder._position == _selectedPosition);
        }
    }

    // Subclass RadioButton ClickListener
    private class OnRadioButtonClickListener implements View.OnClickListener
    {
        private int _position;
        OnRadioButtonClickListener(int position)
        {
            _position = position;
        }
        @Override
        public void onClick(View v)
        {
            Log.v("OnRadioButtonClickListener", Integer.toString(_position));
            // Only the index is stored; the visible radio buttons are updated by the call below.
            _selectedPosition = _position;
            onItemSelectionChanged();
        }
    }
    // Subclass ImageButton (i) ClickListener
    private class OnMoreButtonClickListener implements View.OnClickListener
    {
        private int _position;
        OnMoreButtonClickListener(int position)
        {
            _position = position;
        }
        /**
         * The owning activity is cast to DetectedServersActivity, so clicking this button throws
         * ClassCastException if the adapter was built with any other activity.
         */
        @Override
        public void onClick(View v)
        {
            Log.v("OnMoreButtonClickListener", Integer.toString(_position));
            ((DetectedServersActivity)_activity).onMoreButtonClicked(_position);
        }
    }
    // Subclass generic OnItemClickListener
    private class OnItemClickListener implements View.OnClickListener
    {
        private int _position;
        OnItemClickListener(int position)
        {
            _position = position;
        }
        @Override
        public void onClick(View v)
        {
            Log.v("OnItemClickListener", Integer.toString(_position));

            _selectedPosition = _position;
            onItemSelectionChanged();
        }
    }

    // Custom viewHolder
    public static class DetectedServerViewHolder
    {
        public int _position = -1;
        public TextView _serverOverviewText;
        public RadioButton _isCheckedRadioButton;
        public ImageButton _moreInfo;
    }
}
