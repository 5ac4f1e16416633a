/*
 * Lists the server's cameras that have a transmit port so the phone can send its camera to one.
 * loadState sends the user to the connections screen when there is no connection; otherwise it
 * fetches the whole camera list once in an AsyncTask and shows only the cameras with a positive
 * port. Choosing a camera stores it in the application as the transmit camera and opens
 * VideoTransmitActivity. saveState and cancelLoadingCameras cancel the fetch and abort the
 * manager's request.
 */
package com.renratia.mobile.symphony.ui.controllers.impl;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.activities.ConnectionsActivity;
import com.renratia.mobile.symphony.ui.activities.MobileCamerasActivity;
import com.renratia.mobile.symphony.ui.activities.VideoTransmitActivity;
import com.renratia.mobile.symphony.ui.impl.SymphonyControllerBase;

import java.util.ArrayList;

/**
 * Lists the server's mobile cameras (those with a transmit port) that this phone can send its
 * camera to.
 */
public class MobileCamerasController extends SymphonyControllerBase<MobileCamerasActivity>
{
	/**
	 * Non-null while the fetch runs; cancelLoadingCameras uses it.
	 */
	private AsyncTask<Void, Void, ArrayList<ICamera>> m_loadTask = null;

	public MobileCamerasController(MobileCamerasActivity activity)
	{
		super(activity);
		Log.d("Symphony", "MobileCamerasController::MobileCamerasController() - Initialization complete.");
	}

	@Override
	public void loadState()
	{
		super.loadState();
		final MobileCamerasActivity activity = getActivity();

		if (!getConnectionManager().isConnected())
		{
			activity.finish();
			activity.startActivityForResult(new Intent(activity, ConnectionsActivity.class), -1);
			return;
		}

		activity.showLoadingCamerasDialog();
		m_loadTask = new AsyncTask<Void, Void, ArrayList<ICamera>>() {
			@Override
			protected ArrayList<ICamera> doInBackground(Void... params)
			{
				return getConnectionManager().getCameraList();
			}

			@Override
			protected void onPostExecute(ArrayList<ICamera> cameras)
			{
				// The fetch is over, so a later cancel has nothing to abort.
				m_loadTask = null;
				activity.hideLoadingCamerasDialog();
				if (cameras == null)
				{
					Toast.makeText(activity, getApplication().getLastError(), Toast.LENGTH_LONG).show();
					return;
				}

				ArrayList<ICamera> mobile = new ArrayList<ICamera>();
				for (ICamera camera : cameras)
				{
					// A camera with port 0 or less is left out.
					if (camera.getPort() > 0)
						mobile.add(camera);
				}
				if (mobile.isEmpty())
					Toast.makeText(activity, R.string.noMobileCameras, Toast.LENGTH_LONG).show();
				// The adapter is set even when nothing matched, so the list shows empty alongside
				// the message.
				activity.setArrayAdapter(new ArrayAdapter<ICamera>(activity, android.R.layout.simple_list_item_1, mobile));
			}
		};
		m_loadTask.execute();
	}

	@Override
	public void saveState()
	{
		cancelLoadingCameras();
		super.saveState();
	}

	public void cancelLoadingCameras()
	{
		if (m_loadTask != null)
		{
			m_loadTask.cancel(true);
			m_loadTask = null;
			// Cancelling the task alone would leave the server request running.
			getConnectionManager().abortRequest();
		}
		// The dialog is hidden even when no fetch was running.
		getActivity().hideLoadingCamerasDialog();
	}

	/**
	 * Opens the transmit screen for the chosen mobile camera.
	 */
	public void onCameraSelected(ICamera camera)
	{
		getApplication().setTransmitCamera(camera);
		getActivity().startActivity(new Intent(getActivity(), VideoTransmitActivity.class));
	}
}
