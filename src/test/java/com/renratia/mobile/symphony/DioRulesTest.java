/*
 * Robolectric tests that drive the DIO and rules activities against the shared stub server
 * `s_stub` from StubTestBase. Each test connects, builds the activity, and waits until the list
 * rows match the stub's `dios` or `rules`. It then clicks toggle buttons and polls the stub's
 * `Point.state` until the change arrives. Both tests change stub points and set them back before
 * they end (Gate relay, Siren, Record on motion, After-hours alarm), so later tests start from the
 * same states. The helpers `row`, `find` and `point` look up list rows, nested views and stub
 * points by name.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renratia.mobile.symphony.model.impl.Dio;
import com.renratia.mobile.symphony.ui.activities.DioActivity;
import com.renratia.mobile.symphony.ui.activities.RulesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The DIO and rules screens list the stand-in's items and switch them on the stand-in. */
public class DioRulesTest extends StubTestBase
{
	/** The shown row whose name is the given one. */
	static View row(ListView list, String name)
	{
		// Only rows currently attached to the ListView are searched, so a row scrolled out of view
		// is not found and the lookup throws.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			// A row tagged with a DioListItemWidget is read through its dioName text; any other
			// row is read as a rule row through ruleName.
			if (((TextView) row.findViewById(row.getTag() instanceof com.renratia.mobile.symphony.ui.impl.DioListItemWidget ? R.id.dioName : R.id.ruleName)).getText().toString().equals(name))
				return row;
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * Depth-first search that returns the first view, the given one included, that is an instance
	 * of `type`, or null when the tree has none.
	 */
	static View find(View view, Class<?> type)
	{
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	static StubServer.Point point(java.util.List<StubServer.Point> points, String name)
	{
		// Throws NoSuchElementException from `get()` when the stub has no point of that name.
		return points.stream().filter(p -> p.name.equals(name)).findFirst().get();
	}

	@Test
	public void dioListsSwitchesOutputsSearchesAndRestoresOnFailure() throws Exception
	{
		connect();
		// The refresh time is set before the activity is built; the Siren check below relies on a
		// periodic refresh landing inside its 5000 ms wait.
		app().getSettingsManager().setDioRefreshTime(1);
		// while the server has none the placeholder row shows; the rows come in its place
		java.util.List<StubServer.Point> all = new java.util.ArrayList<>(s_stub.dios);
		s_stub.dios.clear();
		DioActivity activity = Robolectric.buildActivity(DioActivity.class).setup().get();
		ListView list = activity.getList();
		// The placeholder is a single row whose adapter item is null.
		boolean placeholder = waitFor(() -> list.getChildCount() == 1 && list.getAdapter().getItem(0) == null, 10000);
		// The DIOs go back into the stub before the assertion, so a failure here does not leave
		// the list empty for later tests.
		s_stub.dios.addAll(all);
		assertTrue(placeholder);
		assertTrue(waitFor(() -> list.getChildCount() == s_stub.dios.size(), 10000));

		ToggleButton input = row(list, "Door contact").findViewById(R.id.dioState);
		// Input rows get a disabled toggle, while output rows can be switched.
		assertFalse(input.isEnabled());
		ToggleButton gate = row(list, "Gate relay").findViewById(R.id.dioState);
		assertTrue(gate.isEnabled());
		assertFalse(gate.isChecked());
		// The click has to reach the server: the wait is on the stub's point turning on, not on
		// the button.
		gate.performClick();
		assertTrue(waitFor(() -> point(s_stub.dios, "Gate relay").state, 5000));

		// A change made on the server shows at the next periodic refresh.
		point(s_stub.dios, "Siren").state = true;
		assertTrue(waitFor(() -> ((ToggleButton) row(list, "Siren").findViewById(R.id.dioState)).isChecked(), 5000));
		// Put back so the next test sees Siren off.
		point(s_stub.dios, "Siren").state = false;

		// The server refuses a change (an input's link): the error shows and the state turns back.
		Dio refused = new Dio("1", "Door contact", "/api/dio/1", "/api/dio/1", "Output", false);
		refused.setState(true);
		activity.getController().onClicked(refused);
		String error = activity.getString(R.string.connectError008);
		assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(refused.isEnabled());
		assertFalse(point(s_stub.dios, "Door contact").state);

		// The search dialog's first EditText gets "RELAY", which matches "Gate relay" regardless
		// of case. Only that row stays, it is still on from the earlier click, and the title shows
		// the query.
		activity.getController().onSearchClicked();
		AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(search.getWindow().getDecorView(), EditText.class)).setText("RELAY");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> list.getChildCount() == 1, 5000));
		assertTrue(((ToggleButton) row(list, "Gate relay").findViewById(R.id.dioState)).isChecked());
		assertTrue(activity.getTitle().toString().contains("RELAY"));

		// A search with no match hides the list and shows the error text instead of an empty list.
		activity.getController().doSearch("nothing like it");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dioErrorText).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Put back for later tests; it was switched on above.
		point(s_stub.dios, "Gate relay").state = false;
	}

	@Test
	public void rulesListAndDisableOne() throws Exception
	{
		connect();
		RulesActivity activity = Robolectric.buildActivity(RulesActivity.class).setup().get();
		ListView list = activity.getList();
		// Waits up to 10 s for one row per stub rule.
		assertTrue(waitFor(() -> list.getChildCount() == s_stub.rules.size(), 10000));

		ToggleButton record = row(list, "Record on motion").findViewById(R.id.ruleState);
		assertTrue(record.isChecked());
		record.setPressed(true); // a touch keeps the button pressed while it clicks
		record.performClick();
		// The wait is on the stub's rule turning off, so the click has to reach the server.
		assertTrue(waitFor(() -> !point(s_stub.rules, "Record on motion").state, 5000));

		// A change made on the server shows after a refresh.
		point(s_stub.rules, "After-hours alarm").state = true;
		// The refresh is forced instead of waiting for a periodic one.
		activity.getController().refresh(true);
		// Three rows and a checked After-hours alarm show the refresh has landed; Record on motion
		// must stay off as the server now has it.
		assertTrue(waitFor(() -> list.getChildCount() == 3 && ((ToggleButton) row(list, "After-hours alarm").findViewById(R.id.ruleState)).isChecked(), 5000));
		assertFalse(((ToggleButton) row(list, "Record on motion").findViewById(R.id.ruleState)).isChecked());
		// Both rules go back to their starting states for later tests.
		point(s_stub.rules, "Record on motion").state = true;
		point(s_stub.rules, "After-hours alarm").state = false;
	}
}
