/*
 * Maps the server's JSON to model objects and builds the small JSON bodies sent back. Readers pass
 * a whole stream to one shared gson instance as an array of the concrete model class, then return
 * it under the interface type. Writers wrap a single property in a JsonObject. Every stream reader
 * closes the stream it is given, and every reader logs a failure before returning its fallback.
 */
package com.renratia.mobile.symphony.server.impl;

import android.util.Log;

import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.model.ISymphonyItem;
import com.renratia.mobile.symphony.model.impl.Alarm;
import com.renratia.mobile.symphony.model.impl.Camera;
import com.renratia.mobile.symphony.model.impl.DetailedAlarm;
import com.renratia.mobile.symphony.model.impl.Dio;
import com.renratia.mobile.symphony.model.impl.PTZPreset;
import com.renratia.mobile.symphony.model.impl.Rule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Converts between the server's JSON and the model objects. Parse failures give null. */
public class JSONConverter
{
	/** Volatile fields hold client-side state (e.g. Camera's Collator, which gson cannot reflect on a JVM). */
	private static final Gson s_gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.VOLATILE).create();

	public static ArrayList<ICamera> streamToCameras(InputStream stream)
	{
		// Camera[] tells gson which concrete class to build; the list comes back typed as ICamera.
		return streamToList(stream, Camera[].class);
	}

	public static ArrayList<IAlarm> streamToAlarms(InputStream stream)
	{
		return streamToList(stream, Alarm[].class);
	}

	public static ArrayList<IDIO> streamToDios(InputStream stream)
	{
		return streamToList(stream, Dio[].class);
	}

	public static ArrayList<IRule> streamToRules(InputStream stream)
	{
		return streamToList(stream, Rule[].class);
	}

	public static ArrayList<IPTZPreset> streamToPTZPresets(InputStream stream)
	{
		return streamToList(stream, PTZPreset[].class);
	}

	public static ServerInformation streamToServerInformation(InputStream stream)
	{
		// The resource is opened inside the try, so the exception from a null stream is caught
		// too; closing the reader also closes the caller's stream.
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
		{
			return s_gson.fromJson(reader, ServerInformation.class);
		}
		catch (Exception e)
		{
			Log.e("Symphony", "JSONConverter::streamToServerInformation() - " + e);
			return null;
		}
	}

	/** Items without an id or a name are dropped. */
	private static <T extends ISymphonyItem> ArrayList<T> streamToList(InputStream stream, Class<? extends T[]> type)
	{
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8))
		{
			T[] items = s_gson.fromJson(reader, type);
			// A JSON null or empty body gives null, unlike an empty array, which gives an empty
			// list.
			if (items == null)
				return null;
			ArrayList<T> list = new ArrayList<T>();
			for (T item : items)
			{
				// Example: of three elements, one null and one lacking a name, only the remaining
				// one is kept.
				if (item != null && item.getId() != null && item.getName() != null)
					list.add(item);
			}
			return list;
		}
		catch (Exception e)
		{
			// getSimpleName, e.g. Camera[], shows which list failed.
			Log.e("Symphony", "JSONConverter::streamToList() - " + type.getSimpleName() + ": " + e);
			return null;
		}
	}

	/** Reads {"Reason", "Time", "By"}; unreadable JSON gives an unacknowledged alarm. */
	public static IDetailedAlarm stringToAlarmDetails(IAlarm alarm, String json)
	{
		try
		{
			// Malformed text, a null string, or a non-object value such as an array throws a
			// RuntimeException and reaches the fallback below.
			JsonObject o = JsonParser.parseString(json).getAsJsonObject();
			// A missing or JSON-null Reason becomes None, and Time and By become empty; the last
			// argument is always empty here.
			return new DetailedAlarm(alarm, getString(o, "Reason", "None"), getString(o, "Time", ""), getString(o, "By", ""), "");
		}
		catch (RuntimeException e)
		{
			Log.e("Symphony", "JSONConverter::stringToAlarmDetails() - " + e);
			// Same values as an object that lacks all three keys.
			return new DetailedAlarm(alarm, "None", "", "", "");
		}
	}

	private static String getString(JsonObject o, String name, String fallback)
	{
		JsonElement e = o.get(name);
		// An object or array value makes getAsString throw, which stringToAlarmDetails turns into
		// its fallback.
		return (e == null || e.isJsonNull()) ? fallback : e.getAsString();
	}

	public static String alarmDetailsToString(IDetailedAlarm alarm)
	{
		// Only the state string is sent, under Reason; the comment and the ack-clicked flag are
		// not in this body.
		return propertyToString("Reason", alarm.getStateAsString());
	}

	/** The PTZ command for one of SymphonyConstants' PTZ_ actions, or null for any other value. */
	public static String ptzCommandToString(int action)
	{
		String command;
		// Example: PTZ_LEFT gives {"Command":"PanLeft"}.
		switch (action)
		{
		case SymphonyConstants.PTZ_UP: command = "TiltUp"; break;
		case SymphonyConstants.PTZ_DOWN: command = "TiltDown"; break;
		case SymphonyConstants.PTZ_LEFT: command = "PanLeft"; break;
		case SymphonyConstants.PTZ_RIGHT: command = "PanRight"; break;
		case SymphonyConstants.PTZ_ZOOM_IN: command = "ZoomIn"; break;
		case SymphonyConstants.PTZ_ZOOM_OUT: command = "ZoomOut"; break;
		default: return null;
		}
		return propertyToString("Command", command);
	}

	public static String ptzPresetToString(IPTZPreset preset)
	{
		// A null preset yields null instead of a body.
		return preset == null ? null : propertyToString("Id", preset.getId());
	}

	public static String propertyToString(String name, String value)
	{
		JsonObject o = new JsonObject();
		o.addProperty(name, value);
		// gson omits nulls by default, so a null value produces {}.
		return s_gson.toJson(o);
	}

	public static String propertyToString(String name, boolean value)
	{
		JsonObject o = new JsonObject();
		o.addProperty(name, value);
		// Writes a JSON boolean, e.g. {"State":true} for saveDio.
		return s_gson.toJson(o);
	}
}
