/*
 * Drives the alarm screens, services and push handling under Robolectric against the StubServer in
 * s_stub, comparing what the app shows with the server's own alarm records. Helpers reduce both
 * the server's records and the grid adapter to ordered lists of alarm ids, and waitFor polls until
 * they match. Other helpers work dialogs, options menus and the search box the way a user would.
 * Most tests call connect() first. The test that restarts the server with refused subscriptions
 * restores the default settings in a finally block.
 */
package com.renratia.mobile.symphony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.services.AlarmNotificationService;
import com.renratia.mobile.symphony.services.AlarmReceiver;
import com.renratia.mobile.symphony.services.AlarmService;
import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.SettingsActivity;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Alarms grid, alarm details, new-alarm notifications. */
public class AlarmsTest extends StubTestBase
{
	/** Ids of the stand-in's alarms on that day (its zone), newest first. */
	private static List<String> stubIds(LocalDate day)
	{
		// The day is taken in the server's zone, matching the LocalDate.now(s_stub.zone) the tests
		// use. Reversing the time order puts the newest alarm first. Ids become strings so they
		// compare with IAlarm.getId().
		return s_stub.alarms.stream().filter(a -> a.time.atZone(s_stub.zone).toLocalDate().equals(day))
			.sorted(Comparator.comparing((StubServer.AlarmRec a) -> a.time).reversed()).map(a -> Integer.toString(a.id)).collect(Collectors.toList());
	}

	private static StubServer.AlarmRec stubAlarm(String id)
	{
		// get() throws if no record has that id, which fails the test at once.
		return s_stub.alarms.stream().filter(a -> Integer.toString(a.id).equals(id)).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	private static List<String> gridIds(AlarmsActivity activity)
	{
		// While the grid has no adapter, an empty list lets waitFor keep polling instead of
		// throwing on null.
		GridAdapter<IAlarm> adapter = (GridAdapter<IAlarm>) activity.getGrid().getAdapter();
		return adapter == null ? List.of() : java.util.stream.IntStream.range(0, adapter.getCount()).mapToObj(i -> adapter.getItem(i).getId()).collect(Collectors.toList());
	}

	private static boolean thumbnailsShown(GridView grid)
	{
		// Any shown cell without a drawable means its thumbnail is still missing, since
		// GridAdapter sets a null drawable until the bitmap is known.
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.gridItemImage)).getDrawable() == null)
				return false;
		// A grid with no children has shown nothing yet, so it counts as false.
		return grid.getChildCount() > 0;
	}

	private static void pickDate(LocalDate day)
	{
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0 and LocalDate months start at 1, so one is taken off.
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// Depth-first search that returns the first view of the type, or null. It reaches the
		// search dialog's EditText without knowing its id.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private static void menu(android.app.Activity activity, int id)
	{
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		// performIdentifierAction returns false when no item has the id, and the assertion turns
		// that into a failure.
		Menu menu = new android.widget.PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.performIdentifierAction(id, 0));
	}

	private static AlarmsActivity search(AlarmsActivity activity, String criteria) throws InterruptedException
	{
		// Opens the search dialog through the controller, types the criteria and confirms. It then
		// returns the AlarmsActivity that follow finds within 5000 ms.
		activity.getController().onSearchClicked();
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText(criteria);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return follow(activity, AlarmsActivity.class, 5000);
	}

	@Test
	public void gridListsDaysSearchesAndRefreshes() throws Exception
	{
		// Adds an alarm so that today is not empty. The wait compares the whole grid with today's
		// server ids, order included.
		s_stub.addAlarm();
		connect();
		LocalDate today = LocalDate.now(s_stub.zone);
		ActivityController<AlarmsActivity> controller = Robolectric.buildActivity(AlarmsActivity.class).setup();
		AlarmsActivity activity = controller.get();
		assertTrue(waitFor(() -> gridIds(activity).equals(stubIds(today)), 10000));
		assertTrue(waitFor(() -> thumbnailsShown(activity.getGrid()), 10000));
		IAlarm newest = (IAlarm) activity.getGrid().getAdapter().getItem(0);
		// The title must contain the newest alarm's time in medium date-time format, printed in
		// the server's time zone.
		assertTrue(activity.getTitle().toString().contains(org.joda.time.format.DateTimeFormat.mediumDateTime()
			.withZone(app().getServerTimeZone()).print(newest.getDate())));

		// search by a name only one alarm of the day has: its details open
		List<String> names = stubIds(today).stream().map(id -> stubAlarm(id).name).collect(Collectors.toList());
		// Keeps the first name whose first and last indices coincide, that is, a name found once.
		// get() fails if every name repeats.
		String unique = names.stream().filter(n -> names.indexOf(n) == names.lastIndexOf(n)).findFirst().get();
		AlarmsActivity results = search(activity, unique);
		AlarmDetailsActivity details = follow(results, AlarmDetailsActivity.class, 5000);
		// The names and stubIds(today) share their order, so the name's index gives the id the
		// details screen must receive.
		assertEquals(stubIds(today).get(names.indexOf(unique)), details.getIntent().getStringExtra("SymphonyAlarmId"));
		assertTrue(results.isFinishing());

		// back on the day's grid: the whole day again; refresh shows an alarm added meanwhile
		controller.pause().resume();
		assertFalse(activity.isFinishing());
		assertTrue(waitFor(() -> gridIds(activity).equals(stubIds(today)), 5000));
		String added = Integer.toString(s_stub.addAlarm().id);
		// Chooses option item 2 through the activity's own menu. The wait then expects the
		// just-added alarm at the head of the grid.
		menu(activity, 2);
		assertTrue(waitFor(() -> gridIds(activity).size() > 0 && gridIds(activity).get(0).equals(added), 10000));

		// an earlier day chosen in the date picker, then a day without alarms
		menu(activity, 3);
		pickDate(today.minusDays(2));
		assertTrue(waitFor(() -> gridIds(activity).equals(stubIds(today.minusDays(2))), 10000));
		// Besides matching the server's list, the earlier day must hold exactly this many alarms.
		assertEquals(6, gridIds(activity).size());
		menu(activity, 3);
		pickDate(today.minusDays(10));
		TextView error = activity.findViewById(R.id.alarmsErrorText);
		assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE, 10000));
		assertEquals(activity.getString(R.string.alarmsNone), error.getText().toString());
		// For a day with no alarms, the grid is hidden and only the error text is shown.
		assertEquals(View.GONE, activity.getGrid().getVisibility());
	}

	@Test
	public void gridUpdatesPeriodicallyAndSearchFindsNoneOrMany() throws Exception
	{
		connect();
		// With a refresh time of 1, periodic reloading alone must bring the added alarm into view;
		// no menu action is taken.
		app().getSettingsManager().setAlarmsRefreshTime(1);
		LocalDate today = LocalDate.now(s_stub.zone);
		AlarmsActivity activity = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
		assertTrue(waitFor(() -> gridIds(activity).equals(stubIds(today)), 10000));
		String added = Integer.toString(s_stub.addAlarm().id);
		assertTrue(waitFor(() -> gridIds(activity).equals(stubIds(today)) && gridIds(activity).get(0).equals(added), 10000));

		AlarmsActivity none = search(activity, "no such alarm");
		TextView error = none.findViewById(R.id.alarmsErrorText);
		assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE, 5000));
		// The expected message is searchResultsNone with its @1 placeholder replaced by the
		// criteria.
		assertEquals(none.getString(R.string.searchResultsNone).replace("@1", "no such alarm"), error.getText().toString());
		// Clears the criteria the app kept from the first search before the second one is typed.
		app().setAlarmSearchCriteria("");
		// The spaces are part of the criteria. The title shows them unchanged in parentheses, and
		// every alarm of today is expected to match.
		AlarmsActivity many = search(activity, " AT ");
		assertTrue(waitFor(() -> gridIds(many).equals(stubIds(today)), 5000));
		assertEquals(many.getString(R.string.searchResults) + " ( AT )", many.getTitle().toString());
	}

	@Test
	public void alarmsWithoutConnectionOpenServerList() throws Exception
	{
		// Without connect(), the activity finishes and starts ConnectionsActivity instead of
		// loading alarms.
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class).setup().get();
		assertTrue(alarms.isFinishing());
		assertEquals(ConnectionsActivity.class.getName(), shadowOf(alarms).getNextStartedActivity().getComponent().getClassName());
	}

	private static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ActivityController<AlarmDetailsActivity> details(String id) throws InterruptedException
	{
		// Starts the details screen with only the alarm id extra. It then waits until the comments
		// field is enabled and the image holds a BitmapDrawable. The controller is returned so
		// callers can drive the lifecycle.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmDetailsActivity.class).putExtra("SymphonyAlarmId", id);
		ActivityController<AlarmDetailsActivity> controller = Robolectric.buildActivity(AlarmDetailsActivity.class, intent).setup();
		AlarmDetailsActivity activity = controller.get();
		assertTrue(waitFor(() -> activity.findViewById(R.id.comments).isEnabled()
			&& ((ImageView) activity.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable, 10000));
		return controller;
	}

	@Test
	public void detailsAcknowledgeCommentCancelSwipeFootageAndImage() throws Exception
	{
		s_stub.addAlarm();
		IConnectionManager manager = connect();
		app().setCameras(manager.getCameraList());
		List<String> ids = stubIds(LocalDate.now(s_stub.zone));
		StubServer.AlarmRec alarm = stubAlarm(ids.get(0));

		// shown from the id alone (the cache is empty: the details screen loads the day itself)
		ActivityController<AlarmDetailsActivity> controller = details(alarm.id + "");
		AlarmDetailsActivity activity = controller.get();
		assertEquals(alarm.name, text(activity, R.id.name));
		assertEquals(s_stub.camera(Integer.parseInt(alarm.cameraId)).name, text(activity, R.id.cameraName));
		// An unacknowledged alarm shows an empty acknowledged-by field.
		assertEquals("", text(activity, R.id.ackBy));

		// acknowledged as real with a comment: Save leaves, and leaving saves
		activity.findViewById(R.id.ackRealRadio).performClick();
		((EditText) activity.findViewById(R.id.comments)).setText("Guard checked");
		activity.findViewById(R.id.saveButton).performClick();
		assertTrue(activity.isFinishing());
		// After the full lifecycle ends, the wait polls the server's record for the saved reason
		// and comment. The toast must name the alarm id.
		controller.pause().stop().destroy();
		assertTrue(waitFor(() -> "Real".equals(alarm.ackReason) && "Guard checked".equals(alarm.comment), 10000));
		assertEquals(activity.getString(R.string.alarmSaved) + " " + alarm.id, ShadowToast.getTextOfLatestToast());

		// read again: acknowledgement and comment shown
		controller = details(alarm.id + "");
		AlarmDetailsActivity again = controller.get();
		// The acknowledgement is credited to the user in the server's settings, and the shown time
		// equals the record's ackTime.
		assertEquals(s_stub.settings.user, text(again, R.id.ackBy));
		assertEquals(alarm.ackTime, text(again, R.id.ackTimestamp));
		assertEquals("Guard checked", text(again, R.id.comments));
		assertTrue(((android.widget.RadioButton) again.findViewById(R.id.ackRealRadio)).isChecked());

		// the picture plays the camera's recorded video at the alarm's time
		again.findViewById(R.id.image).performClick();
		Intent footage = shadowOf(again).getNextStartedActivity();
		// Which camera activity opens depends on useJpeg(). The app must also hold the alarm's
		// camera and its time in epoch milliseconds.
		assertEquals((manager.useJpeg() ? CameraActivityJPEG.class : CameraActivityH264.class).getName(), footage.getComponent().getClassName());
		assertEquals(alarm.cameraId, app().getCamera().getId());
		assertEquals(alarm.time.toEpochMilli(), app().getVideoTime().getMillis());

		// e-mail and save the image
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Menu.FIRST + 1 is the item that leads to the send chooser, and Menu.FIRST the one that
		// leads to the saved toast, as the checks show.
		again.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		// The one-element array lets the lambda keep the started chooser. The real send intent is
		// inside it as EXTRA_INTENT.
		Intent[] chooser = new Intent[1];
		assertTrue(waitFor(() -> (chooser[0] = shadowOf(again).getNextStartedActivity()) != null, 10000));
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains(alarm.name));
		again.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		assertTrue(waitFor(() -> again.getString(R.string.alarmImageSaved).equals(ShadowToast.getTextOfLatestToast()), 10000));

		// swipes open the neighbours of the day (newest first, wrapping)
		again.handleRightSwipe();
		assertEquals(ids.get(1), shadowOf(again).getNextStartedActivity().getStringExtra("SymphonyAlarmId"));
		again.handleLeftSwipe();
		assertEquals(ids.get(ids.size() - 1), shadowOf(again).getNextStartedActivity().getStringExtra("SymphonyAlarmId"));

		// cancel discards the changes
		again.findViewById(R.id.ackFalseRadio).performClick();
		((EditText) again.findViewById(R.id.comments)).setText("Discard me");
		again.findViewById(R.id.cancelButton).performClick();
		controller.pause().stop().destroy();
		// The condition is never true, so this just waits the full 1000 ms for any stray save
		// before checking that the record kept the earlier values.
		waitFor(() -> false, 1000);
		assertEquals("Real", alarm.ackReason);
		assertEquals("Guard checked", alarm.comment);
	}

	private static List<Notification> notifications()
	{
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void pushSubscriptionFollowsNotifySettingAndMessageOpensAlarm() throws Exception
	{
		// The subscription checks compare against the Firebase token, so both settings and token
		// must exist first.
		assertTrue(waitFor(() -> app().getSettingsManager() != null && app().getFirebaseToken() != null, 5000));
		IConnectionManager manager = connect();
		String path = manager.getCurrentConnection().getPushRegistration();
		// The last segment of the registration path is the key of the server's subscriptions map.
		Integer sub = Integer.valueOf(path.substring(path.lastIndexOf('/') + 1));
		assertEquals(app().getFirebaseToken(), s_stub.subscriptions.get(sub));
		// updateSubscription keeps the path while the server still holds the entry. After the
		// entry is removed, it registers again under a new key.
		assertEquals(path, manager.updateSubscription());
		s_stub.subscriptions.remove(sub);
		String fresh = manager.updateSubscription();
		assertNotEquals(path, fresh);
		Integer freshSub = Integer.valueOf(fresh.substring(fresh.lastIndexOf('/') + 1));
		assertEquals(app().getFirebaseToken(), s_stub.subscriptions.get(freshSub));

		// the notify setting "Never" removes the subscription
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.getController().onAlarmsNotifySettingChanged("Never");
		// Both sides must drop the subscription: the server's map loses the key and the
		// connection's registration becomes empty.
		assertTrue(waitFor(() -> !s_stub.subscriptions.containsKey(freshSub) && manager.getCurrentConnection().getPushRegistration().isEmpty(), 5000));

		// a push message becomes a notification that opens that alarm; one without data posts nothing
		StubServer.AlarmRec alarm = s_stub.addAlarm();
		AlarmNotificationService service = Robolectric.setupService(AlarmNotificationService.class);
		service.onMessageReceived(new RemoteMessage("stub", Map.of(), "nothing"));
		assertTrue(notifications().isEmpty());
		service.onMessageReceived(new RemoteMessage("stub", Map.of("SymphonyAlarmId", alarm.id + ""), "Stub: " + alarm.name));
		Notification notification = notifications().get(0);
		assertEquals("Stub: " + alarm.name, shadowOf(notification).getContentText());
		// The content intent carries the alarm id. Opening it loads that alarm and clears the
		// notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity.class, open).setup().get();
		assertTrue(waitFor(() -> alarm.name.equals(text(details, R.id.name)), 10000));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void refusedSubscriptionPollsAndNotifiesNewAlarm() throws Exception
	{
		// With subscriptions refused, the connection keeps an empty push registration, and the
		// test follows the polling path.
		restartStub(stubSettings().set("refuse-subscriptions", "true"));
		try
		{
			assertTrue(waitFor(() -> app().getSettingsManager() != null && app().getFirebaseToken() != null, 5000));
			IConnectionManager manager = connect();
			assertEquals("", manager.getCurrentConnection().getPushRegistration());

			// polling: the broadcast scheduled for AlarmReceiver (delivered here by hand) schedules AlarmService's job
			ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
			// The next scheduled alarm is the poll, and its PendingIntent targets AlarmReceiver.
			ShadowAlarmManager.ScheduledAlarm poll = alarms.peekNextScheduledAlarm();
			assertEquals(AlarmReceiver.class.getName(), shadowOf(poll.operation).getSavedIntent().getComponent().getClassName());
			new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), shadowOf(poll.operation).getSavedIntent());
			JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
			assertTrue(waitFor(() -> jobs.getPendingJob(0) != null, 5000));
			assertEquals(AlarmService.class.getName(), jobs.getPendingJob(0).getService().getClassName());
			// Handling the broadcast also schedules the following poll, more than 50 seconds
			// ahead.
			assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 50000);

			// the first run (disconnected: it connects itself) only caches the alarms; the next one notifies of an alarm added meanwhile
			manager.disconnect();
			s_stub.addAlarm(); // today has an alarm to cache, also just after midnight
			AlarmService service = Robolectric.setupService(AlarmService.class);
			// true means the job goes on working after returning, so completion is observed
			// through getIsJobFinished.
			assertTrue(service.onStartJob(null));
			assertTrue(waitFor(() -> shadowOf(service).getIsJobFinished(), 10000));
			assertTrue(manager.isConnected());
			// The first run only fills the cache; hence no notification yet.
			assertTrue(app().hasAlarms());
			assertTrue(notifications().isEmpty());
			StubServer.AlarmRec alarm = s_stub.addAlarm();
			assertTrue(service.onStartJob(null));
			assertTrue(waitFor(() -> !notifications().isEmpty(), 10000));
			// The notification text ends with the new alarm's name, and its intent opens that
			// alarm.
			assertTrue(shadowOf(notifications().get(0)).getContentText().toString().endsWith(": " + alarm.name));
			assertEquals(alarm.id + "", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("SymphonyAlarmId"));

			// with notifications off the job does nothing
			app().getSettingsManager().setAlarmsNotify("Never");
			// With notifications set to Never, onStartJob returns false, meaning no work is left
			// running.
			assertFalse(service.onStartJob(null));
		}
		finally
		{
			// Runs even after a failure, so the next test finds the server with default settings.
			restartStub(stubSettings());
		}
	}
}
