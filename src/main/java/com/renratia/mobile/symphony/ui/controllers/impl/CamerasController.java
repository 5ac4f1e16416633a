/*
 * Runs the camera grid screen, from connecting to the server through to showing camera thumbnails.
 * loadState does one of three things: it sends the user to the connections screen, starts a
 * ConnectTask, or calls onConnected directly. onConnected reuses or fetches the application's
 * cached camera list and starts a timer that reloads the list. showCameras filters the list by the
 * camera search text and builds a grid adapter whose image requests go into a queue, which at most
 * MAX_IMAGE_REQUEST_TASKS ImageTasks drain at once; each finished task starts the next. saveState
 * cancels both timers and all image work, and the next loadState rebuilds them.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IImageRequest;
import com.renratia.mobile.symphony.model.IServerConnection;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.ConnectTask;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.UpdateImageTask;
import com.renratia.mobile.symphony.tasks.UpdateListTask;
import com.renratia.mobile.symphony.tasks.handlers.IConnectionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.IIPLookupTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.ISymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.ImageTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.ui.activities.CameraActivityH264;
import com.renratia.mobile.symphony.ui.activities.CameraActivityJPEG;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.controllers.IImageTaskController;
import com.renratia.mobile.symphony.ui.controllers.IListController;
import com.renratia.mobile.symphony.ui.controllers.IScrollController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateController;
import com.renratia.mobile.symphony.ui.controllers.IUpdateImageController;
import com.renratia.mobile.symphony.ui.impl.GridAdapter;
import com.renratia.mobile.symphony.ui.impl.ScreenStateReceiver;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Controller of the connect screen: connects when needed, then keeps the camera grid, its
 * thumbnails, the camera list and the title (server name) up to date.
 */
public class CamerasController extends SymphonyControllerBase<CamerasActivity>
	implements IConnectionTaskHandler, IIPLookupTaskHandler, IListController<ICamera>, IImageTaskController<ICamera>,
	IUpdateImageController, IUpdateController, IScrollController
{
	/**
	 * Non-null only while a connect is running; loadState returns early on it so a second connect
	 * never starts, and cancelConnect uses it to abort.
	 */
	private ConnectTask m_connectTask = null;
	/**
	 * Drives UpdateImageTask; showCameras replaces it and saveState cancels it.
	 */
	private Timer m_imagesTimer = null;
	/**
	 * Drives the periodic camera-list reload through UpdateListTask; onConnected creates it.
	 */
	private Timer m_listTimer = null;
	/**
	 * Null means no grid is shown; loadNextImage, the image callbacks and the same-list shortcut
	 * in handleListSuccess all test it.
	 */
	private GridAdapter<ICamera> m_adapter = null;
	/**
	 * Thumbnail size in pixels, set by updateForRotation and sent with every thumbnail request.
	 */
	private int m_imageWidth = 0;
	private int m_imageHeight = 0;
	// Set while a camera opened as the only search match is shown from a search results screen.
	private boolean m_closeAfterCamera = false;

	/**
	 * Pending thumbnail requests in first-in, first-out order; every access to its contents locks
	 * the list itself, and contains/remove match through ImageRequest's equals.
	 */
	private final ArrayList<IImageRequest<ICamera>> m_imagesToLoad = new ArrayList<IImageRequest<ICamera>>();
	/**
	 * Running thumbnail tasks; their count caps how many loadNextImage starts.
	 */
	private final ArrayList<ImageTask<ICamera>> m_imageTasks = new ArrayList<ImageTask<ICamera>>();

	public CamerasController(CamerasActivity activity)
	{
		super(activity);
		Log.d("Symphony", "CamerasController::CamerasController() - Initialization complete.");
	}

	@Override
	public void saveState()
	{
		stopImagesTimer();
		stopListTimer();
		stopAllImageTasks();
		// With the adapter gone, image callbacks that still arrive no longer touch the old grid.
		m_adapter = null;
		super.saveState();
	}

	@Override
	public void loadState()
	{
		super.loadState();

		// The orientation may have changed while the screen was away, so the columns and thumbnail
		// size are worked out again on every resume.
		updateForRotation();
		final IConnectionManager manager = getConnectionManager();

		// A connect is already running, and its onSuccess or onFailed carries on from here.
		if (m_connectTask != null)
		{
			return;
		}

		if (getCurrentConnection() == null)
		{
			goToConnections();
		}
		else if (!manager.isConnected())
		{
			Log.d("Symphony", "CamerasController::loadState() - Connecting to " + getCurrentConnection().getServerAddress());
			getActivity().showConnectingDialog();
			m_connectTask = new ConnectTask(this);
			m_connectTask.execute(manager);
		}
		else
		{
			onConnected();
		}
	}

	private void updateForRotation()
	{
		CamerasActivity activity = getActivity();
		int columns = activity.isLandscape() ? getSettings().getNumColumnsLandscape() : getSettings().getNumColumnsPortrait();
		// A zero or negative setting becomes 1, so the division below never divides by zero.
		columns = Math.max(1, columns);

		activity.getGrid().setNumColumns(columns);
		// For example, a width of 1080 with 3 columns gives 360-pixel-wide thumbnails; the height
		// is that width times the chosen scale.
		m_imageWidth = activity.getWidth() / columns;
		m_imageHeight = (int) (m_imageWidth * (activity.isLandscape() && columns == 1 ? IMAGE_HEIGHT_SCALE_SINGLE : IMAGE_HEIGHT_SCALE_MULTIPLE));
	}

	private void goToConnections()
	{
		CamerasActivity activity = getActivity();
		// requestCode -1 is negative, so Android delivers no result back for the connections
		// screen.
		activity.finish();
		activity.startActivityForResult(new Intent(activity, ConnectionsActivity.class), -1);
	}

	//------------------ connecting ------------------//

	public void cancelConnect()
	{
		if (m_connectTask != null)
		{
			Log.d("Symphony", "CamerasController::cancelConnect() - Connect cancelled.");
			m_connectTask.cancel(true);
			m_connectTask = null;
			// Cancelling the AsyncTask alone would leave the connection manager's request running,
			// so it is aborted too.
			getConnectionManager().abortRequest();
			goToConnections();
		}
	}

	@Override
	public void onSuccess()
	{
		m_connectTask = null;
		getActivity().hideProgressDialog();
		// the menu was built before the server was known; its server-dependent items come now
		getActivity().invalidateOptionsMenu();
		onConnected();
	}

	@Override
	public void onFailed()
	{
		m_connectTask = null;
		getActivity().hideProgressDialog();

		String error = getApplication().getLastError();
		// Falls back to a generic message when the application recorded no error text.
		if (error == null || error.length() == 0)
		{
			error = getResources().getString(R.string.connectError000);
		}
		Log.d("Symphony", "CamerasController::onFailed() - Connect failed: " + error);
		Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
		goToConnections();
	}

	private void onConnected()
	{
		// This controller is passed as the handler; onSuccess(String) caches the name and sets the
		// title.
		requestServerName(this);

		ArrayList<ICamera> cameras = getApplication().getCameras();
		if (cameras == null)
		{
			// A null cache means the list was never loaded or refresh cleared it, so it is fetched
			// with the progress dialog.
			loadCameras(true);
		}
		else
		{
			showCameras(cameras);
		}

		// Cancels any earlier timer so repeated calls don't stack list reloads.
		stopListTimer();
		if (isAllowed(getSettings().getCamerasRefresh()))
		{
			// Seconds to milliseconds in long arithmetic; zero or less schedules nothing.
			long interval = getSettings().getCamerasRefreshTime() * 1000L;
			if (interval > 0)
			{
				m_listTimer = new Timer();
				m_listTimer.scheduleAtFixedRate(new UpdateListTask(this), interval, interval);
			}
		}
	}

	@Override
	public void onSuccess(String serverName)
	{
		IServerConnection connection = getCurrentConnection();
		if (connection != null)
		{
			connection.setCachedHostName(serverName);
		}

		// While a search is shown, the title stays on the search results text.
		if (!isSearching())
		{
			getActivity().setTitleText(serverName);
		}
	}

	//------------------ camera list ------------------//

	private void loadCameras(boolean showProgress)
	{
		if (showProgress)
		{
			getActivity().showLoadingCamerasDialog();
		}
		// The handler wraps this controller, and the fetched list or the failure comes back to
		// handleListSuccess or handleListFailure.
		new CamerasListTask(new SymphonyItemListTaskHandler<ICamera>(this)).execute(getConnectionManager());
	}

	public void refresh()
	{
		Log.d("Symphony", "CamerasController::refresh() - Refreshing cameras.");
		// Clearing the cached list makes the following loadState fetch it again, starting at the
		// top of the grid.
		getApplication().setCameraScrollPosition(0);
		getApplication().setCameras(null);
		m_adapter = null;
		stopAllImageTasks();
		loadState();
	}

	@Override
	public void update()
	{
		Log.d("Symphony", "CamerasController::update() - Updating camera list.");
		// Called by the list timer; no dialog is shown, and an unchanged list leaves the grid
		// alone.
		loadCameras(false);
	}

	@Override
	public void handleListSuccess(ArrayList<ICamera> cameras)
	{
		getActivity().hideProgressDialog();
		ISymphonyApplication app = getApplication();

		// A periodic update that brings the same cameras leaves the grid as it is.
		if (m_adapter != null && cameras.equals(app.getCameras()))
		{
			return;
		}

		app.setCameras(cameras);
		showCameras(cameras);
	}

	@Override
	public void handleListFailure()
	{
		getActivity().hideProgressDialog();
		Log.d("Symphony", "CamerasController::handleListFailure() - " + getApplication().getLastError());

		// When a grid is already shown, a failed periodic reload keeps it instead of replacing it
		// with the error.
		if (m_adapter == null)
		{
			getActivity().setCamerasError(getApplication().getLastError());
		}
	}

	private boolean isSearching()
	{
		String criteria = getApplication().getCameraSearchCriteria();
		// A null or empty criteria means no search is active.
		return criteria != null && criteria.length() != 0;
	}

	private void showCameras(ArrayList<ICamera> cameras)
	{
		final CamerasActivity activity = getActivity();
		final ISymphonyApplication app = getApplication();
		ArrayList<ICamera> shown = cameras;

		// Queued and running thumbnail work belongs to the grid about to be replaced.
		stopAllImageTasks();

		if (isSearching())
		{
			final String criteria = app.getCameraSearchCriteria();
			shown = new ArrayList<ICamera>();
			for (ICamera camera : cameras)
			{
				// A case-insensitive substring match: criteria "door" matches "Front Door".
				if (camera.getName().toLowerCase().contains(criteria.toLowerCase()))
				{
					shown.add(camera);
				}
			}

			if (shown.isEmpty())
			{
				m_adapter = null;
				// "@1" in the message is replaced by the search text.
				activity.setCamerasError(getResources().getString(R.string.camerasSearchNone).replace("@1", criteria));
				return;
			}

			if (shown.size() == 1)
			{
				// The only match opens at once; this results screen closes when it returns.
				app.setCameraSearchCriteria("");
				// Set only on a results screen stacked on top of another screen; a root screen
				// stays open after the camera closes.
				m_closeAfterCamera = !activity.isTaskRoot();
				openCamera(shown.get(0));
				return;
			}

			activity.setTitleText(getResources().getString(R.string.searchResults) + " (" + criteria + ")");
		}

		if (shown.isEmpty())
		{
			m_adapter = null;
			activity.setCamerasError(getResources().getString(R.string.camerasNone));
			return;
		}

		m_adapter = new GridAdapter<ICamera>(activity, shown) {
			@Override
			protected void requestImage(ICamera item, boolean checkPreviousImageId)
			{
				// The checkPreviousImageId flag is not passed on; every request goes into the same
				// queue.
				CamerasController.this.requestImage(item);
			}

			@Override
			protected void cancelImage(ICamera item)
			{
				CamerasController.this.cancelImage(item);
			}
		};
		activity.setGridAdapter(m_adapter);
		activity.getGrid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The listener outlives the adapter, which saveState or an empty result may have
				// cleared.
				if (m_adapter != null)
				{
					openCamera(m_adapter.getItem(position));
				}
			}
		});
		// Restores the saved scroll position, which is 0 after refresh or a new search.
		activity.getGrid().setSelection(app.getCameraScrollPosition());

		// The visible thumbnails load shortly after the grid is laid out, then again every
		// ImageRefreshTime when refreshing is allowed.
		stopImagesTimer();
		if (isAllowed(getSettings().getImageLoad()))
		{
			m_imagesTimer = new Timer();
			long interval = getSettings().getImageRefreshTime() * 1000L;
			if (isAllowed(getSettings().getImageRefresh()) && interval > 0)
			{
				// The first run comes 500 ms after the grid is built, then it repeats every
				// interval.
				m_imagesTimer.scheduleAtFixedRate(new UpdateImageTask(this), 500, interval);
			}
			else
			{
				// Without repeated refreshing, the visible thumbnails load once.
				m_imagesTimer.schedule(new UpdateImageTask(this), 500);
			}
		}
	}

	/**
	 * Opens the live view of a camera; the camera and a live (null) video time are pushed here and
	 * popped in onCameraClosed.
	 */
	public void openCamera(ICamera camera)
	{
		Log.d("Symphony", "CamerasController::openCamera() - Opening camera " + camera.getName());
		ISymphonyApplication app = getApplication();
		app.pushCamera(camera);
		app.pushVideoTime(null);

		// The connection manager's useJpeg decides whether the JPEG or the H.264 viewer opens.
		Intent intent = new Intent(getActivity(), getConnectionManager().useJpeg() ? CameraActivityJPEG.class : CameraActivityH264.class);
		getActivity().startActivityForResult(intent, CamerasActivity.REQUEST_CAMERA);
	}

	public void onCameraClosed()
	{
		ISymphonyApplication app = getApplication();
		// The values come off in the reverse order from the pushes in openCamera.
		app.popVideoTime();
		app.popCamera();

		if (m_closeAfterCamera)
		{
			m_closeAfterCamera = false;
			// Closes the results screen that opened its only match, so the user lands on the
			// screen below.
			getActivity().finish();
		}
	}

	//------------------ search ------------------//

	public void onSearchClicked()
	{
		// New search results start at the top of the grid.
		getApplication().setCameraScrollPosition(0);
		getActivity().getCameraSearchCriteria(getApplication().getCameraSearchCriteria());
	}

	@Override
	public void doSearch(String search)
	{
		CamerasActivity activity = getActivity();
		ISymphonyApplication app = getApplication();

		activity.hideSearchDialog();

		// An empty search ends a search in progress and closes its results screen.
		if (search == null || search.trim().length() == 0)
		{
			if (isSearching())
			{
				app.setCameraSearchCriteria("");
				if (activity.isTaskRoot())
				{
					// On the root screen the full list is shown again in place; on a stacked
					// results screen, finishing reveals the screen below.
					loadState();
				}
				else
				{
					activity.finish();
				}
			}
			return;
		}

		// Surrounding spaces are trimmed: "  door " is stored as "door".
		app.setCameraSearchCriteria(search.trim());

		Intent intent = new Intent();
		intent.setClass(activity, CamerasActivity.class);
		// The new screen's own controller reads the stored criteria and shows only the matches.
		activity.startActivity(intent);
	}

	public void onBackPressed()
	{
		// Clearing the search on back means later showCameras calls are not filtered by it.
		getApplication().setCameraSearchCriteria("");
	}

	//------------------ images ------------------//

	private boolean isAllowed(String setting)
	{
		// True for the "always" value, or for the Wi-Fi value while on Wi-Fi; any other value
		// disables the feature.
		return SETTING_IMAGE_REFRESH_ALWAYS.equals(setting) || (SETTING_IMAGE_REFRESH_WIFI.equals(setting) && getApplication().isWifi());
	}

	public void requestImage(ICamera camera)
	{
		// Nothing is queued while the screen is off.
		if (!ScreenStateReceiver.IsScreenOn())
		{
			return;
		}

		synchronized (m_imagesToLoad)
		{
			ImageRequest<ICamera> request = new ImageRequest<ICamera>(camera);
			if (!m_imagesToLoad.contains(request))
			{
				m_imagesToLoad.add(request);
			}
		}

		// Starts a task at once if a slot is free; otherwise finishTask picks the request up
		// later.
		loadNextImage();
	}

	public void cancelImage(ICamera camera)
	{
		synchronized (m_imagesToLoad)
		{
			// Only a queued request is dropped; a task already running for the camera carries on.
			m_imagesToLoad.remove(new ImageRequest<ICamera>(camera));
		}
	}

	private void loadNextImage()
	{
		// With MAX_IMAGE_REQUEST_TASKS running, this returns and the next finishTask pulls from
		// the queue again.
		if (m_adapter == null || m_imageTasks.size() >= MAX_IMAGE_REQUEST_TASKS || !ScreenStateReceiver.IsScreenOn())
		{
			return;
		}

		IImageRequest<ICamera> request;
		synchronized (m_imagesToLoad)
		{
			if (m_imagesToLoad.isEmpty())
			{
				return;
			}
			// The oldest request is served first.
			request = m_imagesToLoad.remove(0);
		}

		ImageTask<ICamera> task = new ImageTask<ICamera>(new ImageTaskHandler<ICamera>(this));
		m_imageTasks.add(task);
		task.execute(ImageTaskArgs.createArgsForThumbnail(getConnectionManager(), request, m_imageWidth, m_imageHeight));
	}

	@Override
	public void handleImageSuccess(ImageTask<ICamera> task, ICamera item, Bitmap b, String imageId)
	{
		if (m_adapter != null)
		{
			m_adapter.setImage(item, b, false);
		}
		finishTask(task);
	}

	@Override
	public void handleImageNotModified(ImageTask<ICamera> task, ICamera item)
	{
		finishTask(task);
	}

	@Override
	public void handleImageFailure(ImageTask<ICamera> task, ICamera item, int errorMessageResourceId)
	{
		Log.d("Symphony", "CamerasController::handleImageFailure() - Error loading image for camera: " + item.getName());
		if (m_adapter != null)
		{
			// A null bitmap with the error flag set marks the failed thumbnail.
			m_adapter.setImage(item, null, true);
		}
		finishTask(task);
	}

	private void finishTask(ImageTask<ICamera> task)
	{
		m_imageTasks.remove(task);
		// Each finished task, whatever its result, frees a slot for the next queued request.
		loadNextImage();
	}

	@Override
	public void updateImages()
	{
		// Skips the refresh while CAMERA_GRID_QUEUE_LOAD_FACTOR or more requests are already
		// waiting, so a slow server does not build up a backlog.
		if (m_adapter != null && m_imagesToLoad.size() < CAMERA_GRID_QUEUE_LOAD_FACTOR)
		{
			m_adapter.loadVisibleImages(false, true);
		}
	}

	@Override
	public void scrollStarting()
	{
		// Thumbnail work is cancelled while scrolling; scrollStop asks for the visible images
		// again.
		stopAllImageTasks();
	}

	@Override
	public void scrollStop()
	{
		// The first visible cell is stored so the grid returns to it when rebuilt.
		getApplication().setCameraScrollPosition(getActivity().getGrid().getFirstVisiblePosition());

		if (m_adapter != null && isAllowed(getSettings().getImageLoad()))
		{
			m_adapter.loadVisibleImages(true, false);
		}
	}

	private void stopAllImageTasks()
	{
		while (!m_imageTasks.isEmpty())
		{
			// Each task leaves the list before it is cancelled, so the loop ends even if cancel
			// has no effect.
			m_imageTasks.remove(0).cancel(true);
		}

		synchronized (m_imagesToLoad)
		{
			m_imagesToLoad.clear();
		}
	}

	private void stopImagesTimer()
	{
		if (m_imagesTimer != null)
		{
			m_imagesTimer.cancel();
			m_imagesTimer = null;
		}
	}

	private void stopListTimer()
	{
		if (m_listTimer != null)
		{
			m_listTimer.cancel();
			m_listTimer = null;
		}
	}

	/**
	 * Fetches the camera list of the connected server.
	 */
	private static class CamerasListTask extends AsyncTask<IConnectionManager, Void, ArrayList<ICamera>>
	{
		private final ISymphonyItemListTaskHandler<ICamera> m_handler;

		CamerasListTask(ISymphonyItemListTaskHandler<ICamera> handler)
		{
			m_handler = handler;
		}

		@Override
		protected ArrayList<ICamera> doInBackground(IConnectionManager... params)
		{
			// Runs off the UI thread; a null list marks a failed fetch.
			return params[0].getCameraList();
		}

		@Override
		protected void onPostExecute(ArrayList<ICamera> cameras)
		{
			// onPostExecute runs on the UI thread, so the handler may update views.
			if (cameras == null)
			{
				m_handler.onFailed();
			}
			else
			{
				m_handler.onSuccess(cameras);
			}
		}
	}
}
