/*
 * Drives the saved-servers screen and checks what it persists and shows. The helpers walk the view
 * tree to find its list and editor fields, click menu items and long-press options, and rebuild
 * the app's managers to read back what was saved. One test adds, edits, reloads, connects through
 * and deletes a server. The other checks the message shown for each kind of failed connect, and
 * that cancelling stops a hanging login quietly.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.renratia.mobile.symphony.model.impl.ServerConnection;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The saved servers screen, and the connect messages as it shows them. */
public class ConnectionsTest extends StubTestBase
{
	/**
	 * A depth-first walk that adds matches parent before children into found, and returns that
	 * same list.
	 */
	static <T extends View> List<T> views(View view, Class<T> type, List<T> found)
	{
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	static ListView list(Activity activity)
	{
		// Takes the first ListView in the window; throws if there is none.
		return views(activity.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
	}

	static List<String> labels(ConnectionsActivity activity)
	{
		ListView list = list(activity);
		List<String> labels = new ArrayList<>();
		// With no adapter yet, the result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			labels.add((String) list.getAdapter().getItem(i));
		return labels;
	}

	static void menu(Activity activity, int id)
	{
		// A fresh menu is filled by the screen itself and then clicked by id, as a user's choice
		// would be.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(id)).click();
	}

	/** Fills the server editor (address, port, description, user, password, default) and saves. */
	static void fillEditor(Boolean isDefault, String... values)
	{
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> edits = views(shadowOf(editor).getView(), EditText.class, new ArrayList<>());
		// Values go to the EditTexts in view order: address, port, description, user, password. A
		// null value leaves that field's current text.
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				edits.get(i).setText(values[i]);
		// A null isDefault leaves the checkbox as it is.
		if (isDefault != null)
			views(shadowOf(editor).getView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(isDefault);
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void longClick(ConnectionsActivity activity, int position, int option)
	{
		ListView list = list(activity);
		// The listener is called directly with a null view, then the option at that index is
		// picked in the dialog it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** A fresh start: the app's managers and the database reader are made again. */
	static ConnectionsActivity reload() throws Exception
	{
		// The cached managers are cleared so the next screen rebuilds them from the database.
		resetSingletons();
		for (String field : new String[] { "m_manager", "m_usage", "m_settings" })
			ReflectionHelpers.setField(app(), field, null);
		return Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
	}

	@Test
	public void addEditConnectDelete() throws Exception
	{
		s_stub.subscriptions.clear(); // left by earlier tests' connections
		ConnectionsActivity activity = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
		assertTrue(labels(activity).isEmpty());
		// Menu item 1 opens an empty editor for a new server.
		menu(activity, 1);
		fillEditor(false, "127.0.0.1", Integer.toString(s_stub.httpPort()), "Stub", "admin", "admin");
		assertTrue(waitFor(() -> labels(activity).equals(List.of("Stub")), 2000));

		// Option 1 edits the server; only the description changes and it becomes the default, so
		// the label gains the default mark.
		longClick(activity, 0, 1);
		fillEditor(true, null, null, "Office");
		String label = "Office" + activity.getString(R.string.serverDefaultMark);
		assertTrue(waitFor(() -> labels(activity).equals(List.of(label)), 2000));

		ConnectionsActivity reloaded = reload();
		assertEquals(List.of(label), labels(reloaded));
		// After the rebuild, the port must still come from the database.
		assertEquals(s_stub.httpPort(), app().getConnectionManager().getDefaultConnection().getServerPort());

		// The token is awaited so that connecting creates the one subscription checked below.
		waitFor(() -> app().getFirebaseToken() != null, 5000);
		list(reloaded).performItemClick(null, 0, 0);
		follow(reloaded, CamerasActivity.class, 15000);
		assertEquals(Activity.RESULT_OK, shadowOf(reloaded).getResultCode());
		assertTrue(reloaded.isFinishing() && app().getConnectionManager().isConnected());
		assertEquals(1, s_stub.subscriptions.size());

		ConnectionsActivity again = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
		// Option 2 deletes the server. That must also remove its subscription and disconnect.
		longClick(again, 0, 2);
		assertTrue(waitFor(() -> labels(again).isEmpty() && s_stub.subscriptions.isEmpty(), 5000));
		assertFalse(app().getConnectionManager().isConnected());
		assertTrue(labels(reload()).isEmpty());
	}

	private static String connectFails(ConnectionsActivity activity, String label) throws InterruptedException
	{
		list(activity).performItemClick(null, labels(activity).indexOf(label), 0);
		// The progress dialog must appear at once. The connect is taken as finished when another
		// dialog replaces it, and that dialog's message is returned.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != progress, 10000));
		assertFalse(progress.isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void connectMessages() throws Exception
	{
		// A socket that is bound but never answers makes the Silent login hang. Try-with-resources
		// closes it at the end.
		try (ServerSocket silent = new ServerSocket(0))
		{
			saveStubConnection("wrong", false);
			app().getConnectionManager().save(new ServerConnection(-1, "127.0.0.1", freePort(), "Nobody", "admin", "admin", false, ""));
			app().getConnectionManager().save(new ServerConnection(-1, "127.0.0.1", silent.getLocalPort(), "Silent", "admin", "admin", false, ""));
			ConnectionsActivity activity = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();

			assertEquals(activity.getString(R.string.connectError403), connectFails(activity, "Stub"));
			assertEquals(activity.getString(R.string.serverUnreachable), connectFails(activity, "Nobody"));

			// cancel: the hanging login is aborted at once and the screen stays quiet
			app().setLastError("");
			list(activity).performItemClick(null, labels(activity).indexOf("Silent"), 0);
			AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
			waitFor(() -> false, 500);
			progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// The cancel must close the progress dialog quickly and still leave an error text.
			assertTrue(waitFor(() -> !progress.isShowing() && !app().getLastError().isEmpty(), 3000));
			waitFor(() -> false, 500);
			// No new dialog, no started screen and no connection may follow the cancel.
			assertSame(progress, ShadowDialog.getLatestDialog());
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertFalse(activity.isFinishing() || app().getConnectionManager().isConnected());
		}
	}
}
