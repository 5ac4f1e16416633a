package com.renratia.mobile.symphony.ui.impl;

import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Holds the views of one DioListAdapter row. The state button is null for the placeholder row.
 */
public class DioListItemWidget
{
	private String m_id;
	private TextView m_name;
	private ToggleButton m_stateButton;
	private int m_position;

	public DioListItemWidget(String id, TextView name, ToggleButton stateButton, int position)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}

		m_id = id;
		m_name = name;
		m_stateButton = stateButton;
		m_position = position;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public void setPosition(int position)
	{
		m_position = position;
	}

	public TextView getName()
	{
		return m_name;
	}

	public ToggleButton getStateButton()
	{
		return m_stateButton;
	}
}
