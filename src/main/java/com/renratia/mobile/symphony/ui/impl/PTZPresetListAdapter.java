/*
 * Shows a camera's PTZ presets in the platform's select_dialog_item row layout. Each row shows the
 * preset's getName() instead of the toString text that ArrayAdapter would bind.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renratia.mobile.symphony.model.IPTZPreset;

import java.util.List;

/**
 * Lists the names of a camera's PTZ presets for the preset dialog.
 */
public class PTZPresetListAdapter extends ArrayAdapter<IPTZPreset>
{
	public PTZPresetListAdapter(Context context, List<IPTZPreset> presets)
	{
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, presets);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The base class inflates or reuses the row. The line that follows then writes over the
		// text the base class set.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
		return view;
	}
}
