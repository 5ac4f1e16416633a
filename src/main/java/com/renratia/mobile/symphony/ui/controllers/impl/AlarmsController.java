/*
 * Drives the alarm grid screen for one selected day. loadState checks for a live connection, then
 * either shows the alarms already stored in the application for the server's current day or starts
 * an AlarmsListTask, whose handler calls back into handleListSuccess or handleListFailure. The
 * first list received builds the grid adapter, applies any active search and starts a fixed-rate
 * timer whose update() fetches only newer alarms; later results are merged into storage and the
 * adapter is rebuilt from it. Thumbnails come from a queue of image requests drained by ImageTask
 * runs, each finished task starting the next. saveState must run before the screen goes away: it
 * stops the timers and tasks and nulls m_adapter, which marks the next list as new.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.AlarmsListTask;
import com.renratia.mobile.symphony.tasks.IImageTaskArgs;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.UpdateImageTask;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.AlarmDetailsActivity;
import com.renratia.mobile.symphony.ui.activities.AlarmsActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateImageController;
import com.renratia.mobile.symphony.ui.impl.AlarmsGridAdapter;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.ScreenStateReceiver;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Interval;

public class AlarmsController extends SymphonyControllerBase<AlarmsActivity> 
	implements IListController<IAlarm>, IImageTaskController<IAlarm>, IUpdateImageController, IScrollController, IUpdateController
{
	/**
	 * One-shot timer that runs UpdateImageTask 500 ms after a list arrives; it is replaced, never
	 * stacked.
	 */
	private Timer m_loadImagesTimer = null;
	/**
	 * Repeating timer that runs UpdateListTask; null means no periodic refresh is active.
	 */
	private Timer m_getNewAlarmsTimer = null;
	
	/**
	 * Thumbnail size in pixels, set by updateForRotation and passed to every image task; zero
	 * until loadState has run.
	 */
	private int m_imageHeight = 0;
	private int m_imageWidth = 0;

	/**
	 * Null means the next list result is treated as a new list in handleNewAlarmList rather than
	 * merged.
	 */
	private GridAdapter<IAlarm> m_adapter = null;

	public AlarmsController(AlarmsActivity activity)
	{
		super(activity);		
	    	    			
		NotificationManager mgr;
	    mgr = (NotificationManager) getActivity().getApplicationContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    // Clears every notification posted by this application when the alarm screen is created.
	    mgr.cancelAll();    
	    Log.d("Symphony", "AlarmsController::AlarmsController() - Initialization complete.");
	}

	@Override
	public void saveState() 
	{
		// Timers stop first so none of them can queue images or start tasks after the task list
		// and queue are emptied.
		stopNewAlarmsTimer();
		stopLoadImagesTimer();
		stopAllImageTasks();
		clearImagesQueue();
		
		m_adapter = null;
		super.saveState();
	}

	@Override
	public void loadState()
	{
		super.loadState();
		
		// Column count and image size are recomputed on every load because the orientation may
		// have changed.
		updateForRotation();
		AlarmsActivity activity = getActivity();
		IServerConnection connection = getCurrentConnection();
		ISymphonyApplication app = getApplication();
		DateTimeZone serverZone = app.getServerTimeZone();
		
		if (connection != null && getConnectionManager().isConnected())
		{
			IHistoricalSource time = app.getAlarmTime();
			
			// The first visit defaults to the server's current time and pushes it onto the
			// application's alarm time stack, which SetDate later pops and replaces.
			if (time == null)
			{
				time = HistoricalSource.now(serverZone);
				app.pushAlarmTime(time);
			}			
			List<IAlarm> alarms = app.getAlarmsOnDay(time.toDateTime(serverZone));
			
			// No saved alarms for the day, so the saved last alarm time is no longer valid
			if (alarms.isEmpty())
				app.setLastAlarmTime(null);
			
			// Only show saved alarms if they are from the server's current day
			if (app.getLastAlarmTime() != null && isSameDateAsServerNow(time))
			{
				activity.setTitleText(app.getLastAlarmTime());
				handleListSuccess(alarms);
			}
			else
			{
				activity.showLoadingAlarmsDialog();
				loadAlarms();
			}
		}
		else
		{
			// Without a connection this screen closes and the connections screen opens; a negative
			// request code means no result comes back here.
			activity.finish();
			
			Intent loginActivity = new Intent(activity, ConnectionsActivity.class);
			activity.startActivityForResult(loginActivity, -1);
		}
	}

	private boolean isSameDateAsServerNow(IHistoricalSource time)
	{
		// Uses the server's zone, not the device's, so "today" means the server's day.
		DateTime now = DateTime.now(getApplication().getServerTimeZone());
		return time.isSameDate(now);
	}
	
	private void updateForRotation()
	{
		AlarmsActivity activity = getActivity();
		// For example, a width of 1080 with 3 columns gives an image width of 360; the height is
		// that width times a scale constant, with its own constant for a single landscape column.
		int columns = (activity.isLandscape()) ? 
				getSettings().getNumColumnsLandscape() : getSettings().getNumColumnsPortrait();
		
		activity.getGrid().setNumColumns(columns);

		m_imageWidth = activity.getWidth() / columns;
		
		if (activity.isLandscape() && columns == 1)
		{
			m_imageHeight = (int)((double)m_imageWidth * IMAGE_HEIGHT_SCALE_SINGLE);		
		}
		else
		{
			m_imageHeight = (int)((double)m_imageWidth * IMAGE_HEIGHT_SCALE_MULTIPLE);	
		}
	}

	public void refresh(boolean allAlarms) 
	{
		Log.d("Symphony", "AlarmsController::refresh() - Refreshing alarm data.");
		
		ISymphonyApplication app = getApplication();
		// The scroll position resets on both paths, so the refreshed list opens at the top.
		app.setAlarmScrollPosition(0);
		
		String searchCriteria = app.getAlarmSearchCriteria();
		// With no active search, or when all alarms are asked for, the stored alarms for the day
		// are cleared and reloaded; otherwise the search prompt is shown again.
		if (searchCriteria == null || searchCriteria.length() == 0 || allAlarms)
		{
			app.clearAlarms(getCurrentInterval());
			m_adapter = null;
			loadState();
		}
		else
		{
			onSearchClicked();
		}
	}

    private Interval getCurrentInterval()
	{
		IHistoricalSource time = getApplication().getAlarmTime();
		// The interval runs from midnight of the selected day for 24 standard hours, so a selected
		// time of 14:30 covers that whole day.
		DateMidnight last = time.toDateTime().toDateMidnight();
		return new Interval(last, Duration.standardDays(1));
	}

	private void	loadAlarms()
	{
        Log.d("Symphony", "AlarmsController::loadAlarms() - Loading alarms data");
        
        getActivity().showLoadingAlarmsDialog();
        clearImagesQueue();
        
        // The handler routes the task's result back to handleListSuccess or handleListFailure; the
        // task is bound to the selected alarm time.
        AlarmsListTask task = new AlarmsListTask(new SymphonyItemListTaskHandler(this), getApplication().getAlarmTime());
        task.execute(getConnectionManager());     
	}
	
	@Override
	public void handleListFailure()
	{
		String errorMessage = getApplication().getLastError();
		AlarmsActivity activity = getActivity();
		
		activity.hideLoadingAlarmsDialog();
		
		// The error text only replaces the grid when nothing is stored for the day, so alarms
		// already shown stay visible after a failed refresh.
		if (isCurrentDayEmpty())
			activity.setAlarmsError(errorMessage);
		
	    Log.d("Symphony", "AlarmsController::handleAlarmListFailure() - Load alarm data failed: " + errorMessage);
	}
	
	public void handleListSuccess(List<IAlarm> items)
	{
		// Copies any List into an ArrayList so that one overload handles every result.
		handleListSuccess(new ArrayList<IAlarm>(items));
	}

	@Override
	public void handleListSuccess(ArrayList<IAlarm> alarms)
	{
		ISymphonyApplication app = getApplication();
		AlarmsActivity activity = getActivity();

		// The first alarm in the received list is taken as the latest one, and it is recorded only
		// when the selected day is the server's today.
		if (isSameDateAsServerNow(app.getAlarmTime()) && alarms.size() > 0) 
			app.setLastAlarmTime(alarms.get(0).getDate().toInstant());

		boolean setTitle = true;
		
		// handleNewAlarmList returns false when it has already set a search-results title, which
		// must not be overwritten below.
		if (m_adapter == null)
			setTitle = handleNewAlarmList(alarms);
		else
			handleAddToAlarmList(alarms);
	
		// The empty check reads stored alarms, not the received list, so an empty incremental
		// update still leaves the stored alarms on screen.
		if (isCurrentDayEmpty())
		{
			activity.setAlarmsError(getResources().getString(R.string.alarmsNone));
			if (setTitle)
				activity.resetTitleText();
		}
		else
		{
			if (setTitle)
				activity.setTitleText(getLastAlarmDate());
			
			// A pending image timer is cancelled before a new one is scheduled, so quick
			// successive updates lead to one image load 500 ms after the last.
			stopLoadImagesTimer();
			if (shouldLoadImages())
			{
				m_loadImagesTimer = new Timer();
				m_loadImagesTimer.schedule(new UpdateImageTask(this), 500);		
			}
		}
	}
	
	private boolean isCurrentDayEmpty() 
	{
		List<IAlarm>alarms = getAlarmsOnCurrentDay();
		return alarms.isEmpty();		
	}

	private void handleAddToAlarmList(ArrayList<IAlarm> alarms)
	{
		// An empty incremental result leaves the adapter and scroll state untouched.
		if (alarms.size() == 0)
		{
			return;
		}
		
		ISymphonyApplication app = getApplication();
    	app.addOrUpdateAlarms(alarms);
		// The adapter is rebuilt from storage for the whole day, not from the delta alone.
		recreateAdapter();
		Log.d("Symphony", "AlarmsController::handleAddToAlarmList() - Updated alarm data.");			
	}

	public void recreateAdapter() 
	{
		setGridAdapter(createGridAdapter(getAlarmsOnCurrentDay()));
	}
	
	private List<IAlarm> getAlarmsOnCurrentDay() 
	{
		return getApplication().getAlarms(getCurrentInterval());
	}

	/**
	 * Returns whether the caller may set the page title; only the multi-match search path returns
	 * false.
	 */
	private Boolean handleNewAlarmList(ArrayList<IAlarm> list)
	{
		boolean updatePageTitle = true;
		
		ISymphonyApplication app = getApplication();
		AlarmsActivity activity = getActivity();
		
		activity.hideLoadingAlarmsDialog();
		
		// persist the newly loaded alarms in the application
		app.addOrUpdateAlarms(list);
		
		clearImagesQueue();
		
		// check whether a search should occur here
		String criteria = app.getAlarmSearchCriteria();
		AlarmsGridAdapter adapter;
		if (criteria != null && criteria.length() != 0)
		{
			ArrayList<IAlarm> matches = new ArrayList<IAlarm>();
			for (IAlarm alarm : list)
			{
				// Case-insensitive substring match on the name; criteria "door" matches "Front
				// Door Open".
				if (alarm.getName().toLowerCase().contains(criteria.toLowerCase()))
					matches.add(alarm);
			}
			
			// With no matches, "@1" in the message becomes the criteria, and the method returns
			// before any adapter or refresh timer is set.
			if (matches.size() == 0)
			{
				activity.setAlarmsError(getResources().getString(R.string.searchResultsNone).replace("@1", criteria));
				return true;
			}
			
			// A single match opens its details directly and clears the criteria, so coming back
			// does not repeat the jump.
			if (matches.size() == 1)
			{
				activity.finish();
				goLive(matches.get(0));
				app.setAlarmSearchCriteria("");
				return true;
			}

			// Sorting uses the natural ordering of IAlarm.
			Collections.sort(matches);

			adapter = new AlarmsGridAdapter(activity, matches);
			activity.setTitle(getResources().getString(R.string.searchResults) + " (" + criteria + ")");
			updatePageTitle = false;
		}
		else
		{
			Collections.sort(list);
			
			adapter = new AlarmsGridAdapter(activity, list);
		}
		
		setGridAdapter(adapter);
		
		// set up a timer to periodically fetch new alarms, using the configured refresh time
		stopNewAlarmsTimer();
		// The refresh timer is only restarted here, so merged updates do not reset its schedule.
		if (shouldUpdateAlarms())
		{
			// The setting is in seconds: 60 gives a 60000 ms first delay and period, while 0 turns
			// refreshing off.
			Integer interval = getSettings().getAlarmsRefreshTime() * 1000;
			if (interval != 0)
			{
				m_getNewAlarmsTimer = new Timer();
				m_getNewAlarmsTimer.scheduleAtFixedRate(new UpdateListTask(this), interval, interval);
			}
		}
		
        Log.d("Symphony", "AlarmsController::handleNewAlarmList() - Loaded alarm data.");
        
		return updatePageTitle;
	}
	
	private AlarmsGridAdapter createGridAdapter(List<IAlarm> list)
	{		
		AlarmsActivity activity = getActivity();
		return new AlarmsGridAdapter(activity, list);
	}

	private void setGridAdapter(AlarmsGridAdapter adapter)
	{
		m_adapter = adapter;

		ISymphonyApplication app = getApplication();
		AlarmsActivity activity = getActivity();

		activity.setGridAdapter(m_adapter);
		
		GridView grid = activity.getGrid();
		// The listener reads m_adapter at click time, so it always uses whichever adapter is
		// current.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				IAlarm selectedAlarm = m_adapter.getItem(position);
				goLive(selectedAlarm);
			}
        });	
        
        // Restores the position saved by scrollStop.
        grid.setSelection(app.getAlarmScrollPosition());				
	}

	/**
	 * Pending thumbnail requests; every edit of this queue locks on the list itself.
	 */
	private ArrayList<IImageRequest<IAlarm>> m_imagesToLoad = new ArrayList<IImageRequest<IAlarm>>();
	/**
	 * Running image tasks; each is removed when its handler reports back or when stopAllImageTasks
	 * runs.
	 */
	private ArrayList<ImageTask<IAlarm>> m_imageTasks = new ArrayList<ImageTask<IAlarm>>();

	public void requestImage(IAlarm alarm, boolean checkPreviousImageId)
	{
    	// Requests are dropped while the screen is off, since nothing would show them.
    	if (ScreenStateReceiver.IsScreenOn() == false)
    	{
    		return;
    	}
		
        Log.d("Symphony", "AlarmsController::requestImageForAlarm() - Requesting Image for Alarm: " + alarm.getName());

		synchronized(m_imagesToLoad)
		{
			ImageRequest<IAlarm> request = new ImageRequest<IAlarm>(alarm);
			
			// contains relies on ImageRequest equality, so a request equal to one already queued
			// is not added twice.
			if (!m_imagesToLoad.contains(request))
			{
				m_imagesToLoad.add(request);
			}
		}
		
		loadNextAlarmImage();
	}
	
	public void cancelImage(IAlarm alarm)
	{
		synchronized(m_imagesToLoad)
		{
			ImageRequest<IAlarm> request = new ImageRequest<IAlarm>(alarm);
			
			if (m_imagesToLoad.contains(request))
			{
				m_imagesToLoad.remove(request);
			}
		}
	}
	
	private void loadNextAlarmImage()
	{
		// A new task starts only while 4 or fewer are running, so at most 5 run at once.
		if (m_imageTasks.size() > 4 || ScreenStateReceiver.IsScreenOn() == false)
		{
			return;
		}
		
		IImageRequest<IAlarm> request;

		synchronized (m_imagesToLoad)
		{
			if (m_imagesToLoad.isEmpty())
			{
				Log.d("Symphony", "AlarmsController::loadNextAlarmImage() - Finished loading alarm images.");
				return;
			}
			
			// Requests are taken oldest first.
			request = m_imagesToLoad.remove(0);
			Log.d("Symphony", "AlarmsController::loadNextAlarmImage() - Loading image for alarm: " + request.getItem().getName());
		}

		ImageTask<IAlarm> task = new ImageTask<IAlarm>(new ImageTaskHandler<IAlarm>(this));
        IImageTaskArgs args = ImageTaskArgs.createArgsForThumbnail(getConnectionManager(), request, m_imageWidth, m_imageHeight);
                
        m_imageTasks.add(task);
        task.execute(args);
	}
	
	@Override
	public void handleImageFailure(ImageTask<IAlarm> task, IAlarm item, int errorMessageResourceId)
	{
		Log.d("Symphony", "AlarmsController::handleAlarmImageFailure() - Error loading image for alarm: " + item.getName());
		
		// Failure, not-modified and success all go through this path, so each finished task frees
		// a slot and starts the next request.
		cancelTaskAndLoadNextImage(task);
	}

	@Override
	public void handleImageNotModified(ImageTask<IAlarm> task, IAlarm item)
	{
		Log.d("Symphony", "AlarmsController::handleAlarmImageFailure() - Image not modified for alarm " + item.getName());
		
		cancelTaskAndLoadNextImage(task);
	}
	
	@Override
	public void handleImageSuccess(ImageTask<IAlarm> task, IAlarm item, Bitmap b, String imageId)
	{
		Log.d("Symphony", "AlarmsController::handleAlarmImageSuccess() - Loaded image for alarm: " + item.getName());
			
		// The adapter is null after saveState, and a late image is then dropped.
		if (m_adapter != null)
			m_adapter.setImage(item, b, false);
			
		cancelTaskAndLoadNextImage(task);
	}
	
	private void cancelTask(ImageTask<IAlarm> task)
	{
		task.cancel(true);
		m_imageTasks.remove(task);
	}
	
	private void cancelTaskAndLoadNextImage(ImageTask<IAlarm> task)
	{
		cancelTask(task);
		loadNextAlarmImage();
	}

	@Override
	public void update() 
	{
		Log.d("Symphony", "AlarmsController::updateAlarms() - Updating alarms data");
		
		SymphonyItemListTaskHandler handler = new SymphonyItemListTaskHandler<IAlarm>(this);
		AlarmsListTask task = new AlarmsListTask(handler, getApplication().getAlarmTime());
		
		// if the list has entries then only fetch alarms newer than the latest one
		if (!isCurrentDayEmpty())
			task.setLastUpdateTime(getLastAlarmDate().toInstant());
		
		task.execute(getConnectionManager());		
	}

	@Override
	public void updateImages() 
	{
		if (m_adapter != null)
		{
			// Visible images are queued only while the queue is shorter than
			// ALARM_IMAGE_QUEUE_LOAD_FACTOR, so requests do not pile onto a long backlog.
			if (m_imagesToLoad.size() < ALARM_IMAGE_QUEUE_LOAD_FACTOR)
			{
		        Log.d("Symphony", "AlarmsController:loadImages() - Loading images.");
		        m_adapter.loadVisibleImages(true, false);
			}
        }
	}
	
	public void goLive(IAlarm alarm)
	{
        Log.d("Symphony", "AlarmsController::goLive() - Switching to details view for alarm " + alarm.getName());
    	
		Activity activity = getActivity();
		
		Intent alarmDetails = new Intent(activity, AlarmDetailsActivity.class);
		// The details screen receives only the alarm id, under ALARM_ID.
		alarmDetails.putExtra(ALARM_ID, alarm.getId());
        
        activity.startActivity(alarmDetails);
	}

	public int 		getImageWidth()	{ return m_imageWidth; }
	public int 		getImageHeight(){ return m_imageHeight; }

	public void onSearchClicked()
	{
		ISymphonyApplication app = getApplication();
		app.setAlarmScrollPosition(0);

		getActivity().getAlarmSearchCriteria(app.getAlarmSearchCriteria());
	}

	@Override
	public void		doSearch(String search)
	{
		AlarmsActivity activity = getActivity();
		ISymphonyApplication app = getApplication();

		activity.hideSearchDialog();
		
		// An empty search clears an active search and closes this screen; with no active search it
		// only hides the dialog.
		if (search == null || search.length() == 0)
		{
			String current = app.getAlarmSearchCriteria();
			if (current != null && current.length() != 0)
			{
				app.setAlarmSearchCriteria("");
				activity.finish();
			}
			
			return;						
		}

		// A non-empty search is stored and a new AlarmsActivity is started, whose controller
		// filters the list in handleNewAlarmList.
		app.setAlarmSearchCriteria(search);

		Intent i = new Intent();
    	i.setClass(activity, AlarmsActivity.class);
		activity.startActivity(i);			
	}
	
	@Override
	public void scrollStop() 
	{
		ISymphonyApplication app = getApplication();
		// Saves the first visible position so setGridAdapter can restore it later.
		app.setAlarmScrollPosition(getActivity().getGrid().getFirstVisiblePosition());
		
		// The same rule as shouldLoadImages: always, or only on Wi-Fi when that option is set.
		boolean loadImages = getSettings().getAlarmsLoad().equals(SETTING_ALARMS_LOAD_IMAGES_ALWAYS);
		
		loadImages |= app.isWifi() && getSettings().getAlarmsLoad().equals(SETTING_ALARMS_LOAD_IMAGES_WIFI);

		if (loadImages)
			updateImages();
	}
	
	@Override
	public void scrollStarting() 
	{
		// Starting a scroll cancels all image work, so only the images visible when scrolling
		// stops are fetched.
		stopAllImageTasks();
		clearImagesQueue();	
	}
	
	public void goLiveComplete() {}

	public void	doChangeDate() { getActivity().showDatePicker(getDate()); }
	public IHistoricalSource getDate()	{ return getApplication().getAlarmTime(); }
	public void				SetDate(IHistoricalSource date) 
	{ 
		// The top of the alarm time stack is replaced, and the adapter is dropped so the new day's
		// list is built fresh.
		getApplication().popAlarmTime();
		getApplication().pushAlarmTime(date);
		m_adapter = null;
		loadState();		
	}

	private void stopAllImageTasks()
	{
		while (!m_imageTasks.isEmpty())
		{
			m_imageTasks.remove(0).cancel(true);
		}
		
		m_imageTasks.clear();
	}
	
	private void stopNewAlarmsTimer()
	{
		if (m_getNewAlarmsTimer != null)
		{
			// cancel stops future runs, purge removes the cancelled tasks and the null lets the
			// stop methods be called again safely.
			m_getNewAlarmsTimer.cancel();
			m_getNewAlarmsTimer.purge();
			m_getNewAlarmsTimer = null;
		}
	}
	
	private void stopLoadImagesTimer()
	{
		if (m_loadImagesTimer != null)
		{
			m_loadImagesTimer.cancel();
			m_loadImagesTimer.purge();
			m_loadImagesTimer = null;
		}	
	}
	
	private void clearImagesQueue()
	{
		synchronized (m_imagesToLoad)
		{
			m_imagesToLoad.clear();
		}
	}
	
	private boolean shouldLoadImages()
	{
		String setting = getSettings().getAlarmsLoad();
		// && binds tighter than ||, so the Wi-Fi check only applies to the Wi-Fi setting.
		return (setting.equals(SETTING_ALARMS_LOAD_IMAGES_ALWAYS) || getApplication().isWifi() && setting.equals(SETTING_ALARMS_LOAD_IMAGES_WIFI));		
	}
	
	private boolean shouldUpdateAlarms()
	{
		String setting = getSettings().getAlarmsRefresh();
		return (setting.equals(SETTING_ALARMS_REFRESH_ALWAYS) || getApplication().isWifi() && setting.equals(SETTING_ALARMS_REFRESH_WIFI));		
	}

	private DateTime getLastAlarmDate()
	{
		List<IAlarm> alarms = getAlarmsOnCurrentDay();
		// The first stored alarm of the day is taken as the latest; get(0) throws on an empty day,
		// so both callers check isCurrentDayEmpty first.
		return alarms.get(0).getDate();
	}
}
