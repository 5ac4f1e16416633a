/*
 * Builds the whole settings form in code inside a ScrollView and hands itself to a
 * SettingsController, which fills it through the set methods, reads it through the get methods and
 * switches rows with the enable methods. Each spinner is a Choice stored in m_choices under its
 * constant key. A user selection runs that Choice's OnChange, which passes the value to the
 * controller and parses it to an int first for numeric settings. The decoration check boxes stand
 * for the bits in DECORATION_BITS, and m_settingDecoration stops their callbacks while the
 * controller sets them. setServerAbout and setUsage fill the server and data usage texts, and the
 * reset button clears usage and shows it again.
 */
package com.renratia.mobile.symphony.ui.activities;

import static com.renratia.mobile.symphony.SymphonyConstants.*;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.IUsageManager;
import com.renratia.mobile.symphony.server.IServerInformation;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.ui.controllers.impl.SettingsController;
import com.renratia.mobile.symphony.ui.impl.SymphonyActivityBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every setting as a choice list (keyed by its SymphonyConstants name), the video decoration as
 * check boxes, the connected server, the data usage and a link to the about screen.
 */
public class SettingsActivity extends SymphonyActivityBase<SettingsController>
{
	/**
	 * Box i stands for DECORATION_BITS[i], so this order must match the settingsDecoration labels.
	 */
	private static final int[] DECORATION_BITS = { BIT_BOXES, BIT_MESSAGES, BIT_TIME, BIT_PATHS, BIT_DATE, BIT_OTHERS };

	private interface OnChange
	{
		/**
		 * Receives the value string of a newly chosen entry.
		 */
		void changed(String value);
	}

	/**
	 * A spinner over values with their labels. Only a selection by the user reports a change.
	 */
	private class Choice implements AdapterView.OnItemSelectedListener
	{
		private final Spinner m_spinner = new Spinner(SettingsActivity.this);
		/**
		 * The values run parallel to m_labels; the same index is the same entry in both.
		 */
		private final ArrayList<String> m_values = new ArrayList<String>();
		private final ArrayAdapter<String> m_labels = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item);
		private final OnChange m_onChange;
		/**
		 * Last value set or selected, and "" until then; onItemSelected compares against it so
		 * that only real changes are reported.
		 */
		private String m_value = "";

		Choice(String[] values, String[] labels, OnChange onChange)
		{
			m_onChange = onChange;
			// With no labels, each value is shown as its own label; a labels array must have at
			// least as many entries as values.
			for (int i = 0; i < values.length; i++)
				add(values[i], labels == null ? values[i] : labels[i]);
			m_labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_spinner.setAdapter(m_labels);
			m_spinner.setOnItemSelectedListener(this);
		}

		private void add(String value, String label)
		{
			m_values.add(value);
			m_labels.add(label);
		}

		void set(String value)
		{
			// A value missing from the presets is appended with itself as its label, so a stored
			// value still shows; for example a timeout of 20 adds "20".
			if (!m_values.contains(value))
				add(value, value);
			// m_value is set before setSelection, so the selection callback that follows finds the
			// same value and reports nothing back to the controller.
			m_value = value;
			m_spinner.setSelection(m_values.indexOf(value));
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// position indexes m_values in the same order as the labels in the adapter.
			String value = m_values.get(position);
			if (!value.equals(m_value))
			{
				m_value = value;
				m_onChange.changed(value);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/**
	 * Key to Choice; get, set and enable on a key that was never added throw NullPointerException.
	 */
	private final Map<String, Choice> m_choices = new HashMap<String, Choice>();
	private final CheckBox[] m_decoration = new CheckBox[DECORATION_BITS.length];
	/**
	 * True only while setVideoDecoration changes the boxes.
	 */
	private boolean m_settingDecoration = false;
	private LinearLayout m_form;
	private TextView m_about;
	private TextView m_usage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Symphony", "SettingsActivity::onCreate().");
		setTitle(R.string.menuSettings);
		m_form = new LinearLayout(this);
		m_form.setOrientation(LinearLayout.VERTICAL);
		m_form.setPadding(24, 16, 24, 16);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(m_form);
		setContentView(scroll);
		setController(new SettingsController(this));

		// m_about is the text under the server heading that setServerAbout fills.
		m_about = addText(R.string.settingServer);
		addButton(R.string.settingAbout).setOnClickListener(v -> startActivity(new Intent(this, AboutSettingsActivity.class)));

		// The same three values are used with the settingsWhen labels, so that array must list its
		// labels in this order.
		String[] when = { SETTING_IMAGE_LOAD_STARTUP_NEVER, SETTING_IMAGE_LOAD_STARTUP_ALWAYS, SETTING_IMAGE_LOAD_STARTUP_WIFI };
		// Second values shared by the refresh time choices.
		String[] seconds = { "5", "10", "15", "30", "60", "120", "300", "600" };
		// Numeric choices pass 0 for labels, so their values show as they are and are parsed to
		// int when changed.
		addChoice(SETTING_SERVER_TIMEOUT, R.string.settingServerTimeout, new String[] { "5", "10", "15", "30", "60" }, 0, v -> getController().onServerTimeoutSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_IMAGE_LOAD_STARTUP, R.string.settingImageLoad, when, R.array.settingsWhen, v -> getController().onImageLoadSettingChanged(v));
		addChoice(SETTING_IMAGE_REFRESH, R.string.settingImageRefresh, when, R.array.settingsWhen, v -> getController().onImageRefreshSettingChanged(v));
		addChoice(SETTING_IMAGE_REFRESH_TIME, R.string.settingImageRefreshTime, seconds, 0, v -> getController().onImageRefreshTimeSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_CAMERAS_REFRESH, R.string.settingCamerasRefresh, when, R.array.settingsWhen, v -> getController().onCamerasRefreshSettingChanged(v));
		addChoice(SETTING_CAMERAS_REFRESH_TIME, R.string.settingCamerasRefreshTime, seconds, 0, v -> getController().onCamerasRefreshTimeSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_NUM_IMAGE_COLS_PORTRAIT, R.string.settingColumnsPortrait, new String[] { "1", "2", "3", "4" }, 0, v -> getController().onNumColumnsPortraitSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_NUM_IMAGE_COLS_LANDSCAPE, R.string.settingColumnsLandscape, new String[] { "1", "2", "3", "4", "5", "6" }, 0, v -> getController().onNumColumnsLandscapeSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_DIO_REFRESH_TIME, R.string.settingDioRefreshTime, seconds, 0, v -> getController().onDioRefreshTimeSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_RULES_REFRESH_TIME, R.string.settingRulesRefreshTime, seconds, 0, v -> getController().onRulesRefreshTimeSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_ALARMS_LOAD_IMAGES, R.string.settingAlarmsLoad, when, R.array.settingsWhen, v -> getController().onAlarmsImageLoadSettingChanged(v));
		addChoice(SETTING_ALARMS_REFRESH, R.string.settingAlarmsRefresh, when, R.array.settingsWhen, v -> getController().onAlarmsRefreshSettingChanged(v));
		addChoice(SETTING_ALARMS_REFRESH_TIME, R.string.settingAlarmsRefreshTime, seconds, 0, v -> getController().onAlarmsRefreshTimeSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_ALARMS_NOTIFY, R.string.settingAlarmsNotify, when, R.array.settingsWhen, v -> getController().onAlarmsNotifySettingChanged(v));
		// The notify method ints are turned into strings so that they match the String.valueOf
		// form that set uses.
		addChoice(SETTING_ALARMS_NOTIFY_METHOD, R.string.settingAlarmsNotifyMethod,
			new String[] { "" + SETTING_ALARMS_NOTIFY_METHOD_NONE, "" + SETTING_ALARMS_NOTIFY_METHOD_SOUND, "" + SETTING_ALARMS_NOTIFY_METHOD_VIBRATE },
			R.array.settingsNotifyMethods, v -> getController().onAlarmsNotifyMethodSettingChanged(Integer.parseInt(v)));
		addChoice(SETTING_LIVE_VIDEO_TYPE, R.string.settingLiveVideoFormat, new String[] { SETTING_LIVE_VIDEO_TYPE_JPEG, SETTING_LIVE_VIDEO_TYPE_RTSP }, 0, v -> getController().onLiveVideoSettingChanged(v));
		addChoice(SETTING_VIDEO_QUALITY, R.string.settingVideoQuality, new String[] { SETTING_VIDEO_QUALITY_LOW, SETTING_VIDEO_QUALITY_HIGH, SETTING_VIDEO_QUALITY_HIGHEST }, 0, v -> getController().onVideoQualitySettingChanged(v));
		addChoice(SETTING_LIVE_VIDEO_AUDIO, R.string.settingLiveVideoAudio, new String[] { SETTING_LIVE_VIDEO_AUDIO_ENABLED, SETTING_LIVE_VIDEO_AUDIO_DISABLED }, 0, v -> getController().onLiveVideoAudioSettingChanged(v));

		addText(R.string.settingVideoDecoration);
		// The names array must hold at least one entry per decoration box.
		String[] names = getResources().getStringArray(R.array.settingsDecoration);
		for (int i = 0; i < m_decoration.length; i++)
		{
			m_decoration[i] = new CheckBox(this);
			m_decoration[i].setText(names[i]);
			// Each box sends the whole bitmask from getVideoDecoration, not just its own bit.
			m_decoration[i].setOnCheckedChangeListener((box, checked) -> {
				if (!m_settingDecoration)
					getController().onVideoDecorationSettingChanged(getVideoDecoration());
			});
			m_form.addView(m_decoration[i]);
		}

		addChoice(SETTING_TRANSMIT_RESOLUTION, R.string.settingTransmitResolution,
			new String[] { SETTING_TRANSMIT_RESOLUTION_LOW, SETTING_TRANSMIT_RESOLUTION_MEDIUM, SETTING_TRANSMIT_RESOLUTION_HIGH }, 0, v -> getController().onTransmitResolutionSettingChanged(v));
		addChoice(SETTING_TRANSMIT_FPS, R.string.settingTransmitFps, new String[] { "1", "5", "10", "15", "30" }, 0, v -> getController().onTransmitFPSSettingChanged(Integer.parseInt(v)));

		m_usage = addText(R.string.settingUsage);
		// Usage is reset through the application's usage manager and the text is redrawn at once.
		addButton(R.string.settingUsageReset).setOnClickListener(v -> {
			((ISymphonyApplication) getApplication()).getUsageManager().resetUsage();
			setUsage();
		});
	}

	/**
	 * Adds a heading and an empty text below it, and returns the empty text for later filling.
	 */
	private TextView addText(int title)
	{
		TextView label = new TextView(this);
		label.setText(title);
		label.setPadding(0, 24, 0, 0);
		m_form.addView(label);
		TextView text = new TextView(this);
		m_form.addView(text);
		return text;
	}

	private Button addButton(int text)
	{
		Button button = new Button(this);
		button.setText(text);
		m_form.addView(button);
		return button;
	}

	private void addChoice(String key, int title, String[] values, int labels, OnChange onChange)
	{
		// A labels id of 0 means no array resource, so the values serve as labels.
		Choice choice = new Choice(values, labels == 0 ? null : getResources().getStringArray(labels), onChange);
		TextView label = new TextView(this);
		label.setText(title);
		label.setPadding(0, 24, 0, 0);
		m_form.addView(label);
		m_form.addView(choice.m_spinner);
		m_choices.put(key, choice);
	}

	private String get(String key)
	{
		return m_choices.get(key).m_value;
	}

	private int getInt(String key)
	{
		// Integer.parseInt throws NumberFormatException for a value that is not a number,
		// including the empty starting value.
		return Integer.parseInt(get(key));
	}

	private void set(String key, Object value)
	{
		// String.valueOf lets int settings match the string values; for example 30 becomes "30".
		m_choices.get(key).set(String.valueOf(value));
	}

	private void enable(String key, boolean enabled)
	{
		m_choices.get(key).m_spinner.setEnabled(enabled);
	}

	public void setServerAbout()
	{
		IConnectionManager manager = getController().getConnectionManager();
		IServerInformation server = manager.getConnectedServerInformation();
		IServerConnection connection = manager.getCurrentConnection();
		// Without both the server information and a current connection, only the no-connection
		// text is shown.
		if (server == null || connection == null)
		{
			m_about.setText(R.string.settingNoServerConnection);
			return;
		}
		String name = connection.useDescription() ? connection.getServerDescription() : connection.getServerAddress();
		m_about.setText(getResources().getString(R.string.settingServerText, name, server.getServerAgent(), server.getApiVersion()));
	}

	public void setUsage()
	{
		IUsageManager usage = ((ISymphonyApplication) getApplication()).getUsageManager();
		// The order must match the placeholders in settingUsageText, with the total last.
		long[] values = { usage.getCamerasUsage(), usage.getAlarmsUsage(), usage.getDIOUsage(), usage.getRuleUsage(),
			usage.getVideoJPEGUsage(), usage.getVideoH264Usage(), usage.getTotalUsage() };
		Object[] sizes = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			sizes[i] = Formatter.formatFileSize(this, values[i]);
		m_usage.setText(getResources().getString(R.string.settingUsageText, sizes));
	}

	public int getServerTimeout() { return getInt(SETTING_SERVER_TIMEOUT); }
	public String getImageLoad() { return get(SETTING_IMAGE_LOAD_STARTUP); }
	public String getImageRefresh() { return get(SETTING_IMAGE_REFRESH); }
	public int getImageRefreshTime() { return getInt(SETTING_IMAGE_REFRESH_TIME); }
	public String getCamerasRefresh() { return get(SETTING_CAMERAS_REFRESH); }
	public int getCamerasRefreshTime() { return getInt(SETTING_CAMERAS_REFRESH_TIME); }
	public int getDioRefreshTime() { return getInt(SETTING_DIO_REFRESH_TIME); }
	public int getRulesRefreshTime() { return getInt(SETTING_RULES_REFRESH_TIME); }
	public int getNumColumnsPortrait() { return getInt(SETTING_NUM_IMAGE_COLS_PORTRAIT); }
	public int getNumColumnsLandscape() { return getInt(SETTING_NUM_IMAGE_COLS_LANDSCAPE); }
	public String getAlarmsImageLoad() { return get(SETTING_ALARMS_LOAD_IMAGES); }
	public String getAlarmsRefresh() { return get(SETTING_ALARMS_REFRESH); }
	public int getAlarmsRefreshTime() { return getInt(SETTING_ALARMS_REFRESH_TIME); }
	public String getAlarmsNotify() { return get(SETTING_ALARMS_NOTIFY); }
	public int getAlarmsNotifyMethod() { return getInt(SETTING_ALARMS_NOTIFY_METHOD); }
	public String getVideoTransmitResolution() { return get(SETTING_TRANSMIT_RESOLUTION); }
	public int getVideoTransmitFPS() { return getInt(SETTING_TRANSMIT_FPS); }
	public String getVideoQuality() { return get(SETTING_VIDEO_QUALITY); }
	public String getLiveVideoAudio() { return get(SETTING_LIVE_VIDEO_AUDIO); }

	public int getVideoDecoration()
	{
		// ORs the bit of each checked box; for example, with the first and third boxes checked the
		// result is BIT_BOXES | BIT_TIME.
		int value = 0;
		for (int i = 0; i < m_decoration.length; i++)
		{
			if (m_decoration[i].isChecked())
				value |= DECORATION_BITS[i];
		}
		return value;
	}

	public void setServerTimeout(int value) { set(SETTING_SERVER_TIMEOUT, value); }
	public void setImageLoad(String value) { set(SETTING_IMAGE_LOAD_STARTUP, value); }
	public void setImageRefresh(String value) { set(SETTING_IMAGE_REFRESH, value); }
	public void setImageRefreshTime(int value) { set(SETTING_IMAGE_REFRESH_TIME, value); }
	public void setCamerasRefresh(String value) { set(SETTING_CAMERAS_REFRESH, value); }
	public void setCamerasRefreshTime(int value) { set(SETTING_CAMERAS_REFRESH_TIME, value); }
	public void setDioRefreshTime(int value) { set(SETTING_DIO_REFRESH_TIME, value); }
	public void setRulesRefreshTime(int value) { set(SETTING_RULES_REFRESH_TIME, value); }
	public void setNumColumnsPortrait(int value) { set(SETTING_NUM_IMAGE_COLS_PORTRAIT, value); }
	public void setNumColumnsLandscape(int value) { set(SETTING_NUM_IMAGE_COLS_LANDSCAPE, value); }
	public void setAlarmsImageLoad(String value) { set(SETTING_ALARMS_LOAD_IMAGES, value); }
	public void setAlarmsRefresh(String value) { set(SETTING_ALARMS_REFRESH, value); }
	public void setAlarmsRefreshTime(int value) { set(SETTING_ALARMS_REFRESH_TIME, value); }
	public void setAlarmsNotify(String value) { set(SETTING_ALARMS_NOTIFY, value); }
	public void setAlarmsNotifyMethod(int value) { set(SETTING_ALARMS_NOTIFY_METHOD, value); }
	public void setVideoTransmitResolution(String value) { set(SETTING_TRANSMIT_RESOLUTION, value); }
	public void setVideoTransmitFPS(int value) { set(SETTING_TRANSMIT_FPS, value); }
	public void setLiveVideoFormat(String value) { set(SETTING_LIVE_VIDEO_TYPE, value); }
	public void setVideoQuality(String value) { set(SETTING_VIDEO_QUALITY, value); }
	public void setLiveVideoAudio(String value) { set(SETTING_LIVE_VIDEO_AUDIO, value); }

	public void setVideoDecoration(int value)
	{
		// The flag silences each box's listener, so setting six boxes sends nothing back to the
		// controller.
		m_settingDecoration = true;
		for (int i = 0; i < m_decoration.length; i++)
			m_decoration[i].setChecked((value & DECORATION_BITS[i]) == DECORATION_BITS[i]);
		m_settingDecoration = false;
	}

	public void enableImageRefresh(boolean enabled) { enable(SETTING_IMAGE_REFRESH, enabled); }
	public void enableImageRefreshTime(boolean enabled) { enable(SETTING_IMAGE_REFRESH_TIME, enabled); }
	public void enableCamerasRefreshTime(boolean enabled) { enable(SETTING_CAMERAS_REFRESH_TIME, enabled); }
	public void enableAlarmsRefreshTime(boolean enabled) { enable(SETTING_ALARMS_REFRESH_TIME, enabled); }
	public void enableAlarmsNotifyMethod(boolean enabled) { enable(SETTING_ALARMS_NOTIFY_METHOD, enabled); }
	public void enableLiveVideoFormat(boolean enabled) { enable(SETTING_LIVE_VIDEO_TYPE, enabled); }
	public void enableLiveVideoAudio(boolean enabled) { enable(SETTING_LIVE_VIDEO_AUDIO, enabled); }
	public void enableVideoQuality(boolean enabled) { enable(SETTING_VIDEO_QUALITY, enabled); }

	public void enableVideoDecoration(boolean enabled)
	{
		for (CheckBox box : m_decoration)
			box.setEnabled(enabled);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids double as order; the base class puts the DIO and rules items at 3 and 5.
		addItem(menu, 1, R.string.menuAlarms, R.drawable.m_alarms, MenuItemCompat.SHOW_AS_ACTION_ALWAYS, () -> getController().onAlarmsClicked());
		addItem(menu, 2, R.string.menuCameras, R.drawable.m_cameras, MenuItemCompat.SHOW_AS_ACTION_ALWAYS, () -> getController().onCamerasClicked());
		addDioMenuItem(menu, 3, false, item -> { getController().onDioClicked(); return true; });
		addRulesMenuItem(menu, 5, false, item -> { getController().onRulesClicked(); return true; });
		addItem(menu, 7, R.string.menuServers, R.drawable.m_servers, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onServersClicked());
		addItem(menu, 8, R.string.menuTransmit, R.drawable.m_transmit, MenuItemCompat.SHOW_AS_ACTION_NEVER, () -> getController().onTransmitClicked());
		menu.add(Menu.FIRST, 9, 9, R.string.menuHelp).setIcon(R.drawable.m_help).setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));
		return true;
	}

	/**
	 * Helper: order doubles as the item id, and the click runs the action and returns true to mark
	 * the click as handled.
	 */
	private void addItem(Menu menu, int order, int title, int icon, int showAs, final Runnable action)
	{
		MenuItem item = menu.add(Menu.FIRST, order, order, title).setIcon(icon);
		item.setOnMenuItemClickListener(i -> { action.run(); return true; });
		MenuItemCompat.setShowAsAction(item, showAs);
	}
}
