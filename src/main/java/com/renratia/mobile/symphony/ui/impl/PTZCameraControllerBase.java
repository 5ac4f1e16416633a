package com.renratia.mobile.symphony.ui.impl;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.tasks.PTZActionTask;
import com.renratia.mobile.symphony.tasks.PTZPresetsTask;
import com.renratia.mobile.symphony.tasks.handlers.IPTZActionTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.IPTZPresetsTaskHandler;
import com.renratia.mobile.symphony.ui.IVideoUrlProvider;
import com.renratia.mobile.symphony.ui.activities.CamerasActivity;
import com.renratia.mobile.symphony.ui.activities.HistoricalActivity;
import com.renratia.mobile.symphony.ui.controllers.IGestureController;

import java.util.List;

/**
 * Base controller for camera screens that show live or recorded video. It handles PTZ commands,
 * swiping between cameras, searching and stepping the historical playback speed. Subclasses supply
 * pauseVideo and refresh.
 */
public abstract class PTZCameraControllerBase<T extends PTZCameraActivityBase>
extends SymphonyControllerBase<T> implements IGestureController, IPTZActionTaskHandler, IPTZPresetsTaskHandler
{
    /**
     * Used as a callback during swipe gesture operations. The member function getCamera should
     * be called to get the required information from the application and returned to the user.
     *
     */
    public interface IGetCamera
    {
        ICamera getCamera(ISymphonyApplication application);
    }



    // The camera associated with this activity. If this value is null the activity finishes itself.
    protected ICamera m_camera = null;



    // The supplier of the URI for obtaining video for rendering.
    protected IVideoUrlProvider m_videoUrlProvider = null;

    // Constants for controlling the acceleration of historical playback.
    protected int m_speeds[] = new int[] {-32,-16,-8,-4,-2,-1,1,2,4,8,16,32};
    /**
     * Index 6 selects 1, normal forward speed. speedup, slowdown and handlePlayPause jump to fixed
     * indices into m_speeds, so reordering or resizing the array changes what those numbers mean.
     */
    protected int m_speedIndex = 6;


    /**
     * Initializes a new instance of this object.
     *
     * @param activity The activity which is being controlled by this controller. Cannot be null.
     */
    public PTZCameraControllerBase(T activity)
    {
        super(activity);

        Log.d("Symphony", "PTZCameraControllerBase::PTZCameraControllerBase() - Initialization complete.");
    }

    @Override
    public void saveState()
    {
        // Hide the search dialog if it is open.
        getActivity().hideSearchDialog();

        // If recorded video was being played, we should pause it.
        if (getActivity().isLive() != true)
        {
            // Only recorded playback is paused; a live view is left running.
            pauseVideo();
        }

        // Clear the cached PTZ presets.
        if (m_camera != null)
        {
            // loadState only requests presets while getPTZPresets() is null, so clearing them here
            // makes the next load fetch them from the server again.
            m_camera.setPTZPresets(null);
        }

        super.saveState();
    }

    @Override
    public void loadState()
    {
        super.loadState();

        PTZCameraActivityBase activity = getActivity();
        // The camera is read from the application on every load. After a swipe this is how the
        // newly pushed camera becomes the assigned one.
        m_camera = getApplication().getCamera();

        // Returning here skips building the video URL provider, so m_videoUrlProvider keeps its
        // previous value, which is null on a first load.
        if (m_camera == null)
        {
            // We don't continue in this case.
            activity.finish();
            return;
        }
        else
        {
            activity.showCameraName(m_camera.getName());

            if (activity.isLive())
            {
                // Presets are requested only for live views of PTZ cameras that have none cached.
                // The result arrives asynchronously through onLoadPTZPresetsSuccess.
                if (m_camera.isPTZCamera() && m_camera.getPTZPresets() == null)
                {
                    // Load PTZ presets.
                    new PTZPresetsTask(m_camera, this).execute(getConnectionManager());
                }

                if (m_camera.isInPTZMode())
                {
                    activity.updatePTZMode();
                }
            }

            activity.resetScaleFactor();
        }

        final IConnectionManager manager = getConnectionManager();

        // The provider is chosen again on every load, so a change in the manager's RTSP setting
        // takes effect on the next resume or swipe.
        if (manager.useRtsp())
        {
            m_videoUrlProvider = new VideoUrlProviderV7(manager, m_camera);
        }
        else
        {
            // Update the video URL provider.
            m_videoUrlProvider = new VideoUrlProviderV6(getConnectionManager(), m_camera);
        }
    }

    @Override
    public void onLoadPTZPresetsSuccess(ICamera camera)
    {
        // The camera handed back by the task replaces the assigned one, carrying the loaded
        // presets, unless a swipe has assigned another camera meanwhile.
        if (camera.equals(m_camera))
        {
            m_camera = camera;
        }
    }

    @Override
    public void onLoadPTZPresetsFailed()
    {
    }




    //------------------------------------------------------//
    //------------------ IGestureController ----------------//
    //------------------------------------------------------//

    @Override
    public void handleLeftSwipe()
    {
        // Left moves to the previous camera in the application's list; right moves to the next.
        handleSwipe(new IGetCamera() {
            @Override
            public ICamera getCamera(ISymphonyApplication application) {
                return application.getPreviousCamera();
            };
        });
    }

    @Override
    public void handleRightSwipe()
    {
        handleSwipe(new IGetCamera() {
            @Override
            public ICamera getCamera(ISymphonyApplication application) {
                return application.getNextCamera();
            };
        });
    }




    //------------------------------------------------------//
    //------------------ PTZCameraController ---------------//
    //------------------------------------------------------//

    public IVideoUrlProvider getVideoUrlProvider()
    {
        return m_videoUrlProvider;
    }

    /**
     * Gets the Camera assigned to this activity.
     *
     * @return An ICamera object. May be null but it shouldn't be.
     */
    public ICamera getAssignedCamera()
    {
        return m_camera;
    }

    /**
     * Performs the actions required when handling a swipe gesture.
     *
     * @param getCamera An implementation of an interface which obtains a different camera to be
     * worked with. The member function getCamera should be called on the interface as required and
     * will be given information in order to determine which camera should be selected. The returned
     * camera will be what is worked with. Cannot be null. NO CHECKS ARE MADE OF THIS REQUIREMENT.
     */
    protected void handleSwipe(IGetCamera getCamera)
    {
        // saveState runs before the new camera is looked up. If there is no camera to move to, the
        // video stays paused and the presets stay cleared, and loadState is not called.
        saveState();

        final ISymphonyApplication application = getApplication();
        final ICamera newCamera = getCamera.getCamera(application);

        if (newCamera == null)
        {
            return;
        }

        // Pop then push replaces the top of the application's camera stack, so the stack keeps the
        // same depth.
        application.popCamera();
        application.pushCamera(newCamera);

        loadState();
    }

    /**
     * Called when the search button has been pressed on the activity. This function handles the
     * search box creation.
     */
    public void onSearchClicked()
    {
        getActivity().getCameraSearchCriteria(getApplication().getCameraSearchCriteria());
    }

    @Override
    public void doSearch(final String criteria)
    {
        final PTZCameraActivityBase activity = getActivity();
        final ISymphonyApplication application = getApplication();

        activity.hideSearchDialog();
        // The criteria is stored on the application and not put in the intent.
        application.setCameraSearchCriteria(criteria);

        // Call up the cameras activity so the search can be performed.
        Intent intent = new Intent();
        intent.setClass(activity, CamerasActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Handles the request to change whether PTZ operations are enabled or not on the camera.
     */
    public void handlePTZModeChange()
    {
        // Requires an assigned camera, as do the other handlers below that use m_camera.
        m_camera.setPTZMode(!m_camera.isInPTZMode());

        // Update UI.
        getActivity().updatePTZMode();
    }

    /**
     * Returns indication as to whether the camera has any registered PTZ presets.
     *
     * @return True if the camera is marked as having PTZ presets; false otherwise.
     */
    public boolean hasPTZPresets()
    {
        // A null value of PTZ presets means haven't tried to load (so false). An empty list also
        // returns false.
        final List<IPTZPreset> presets = m_camera.getPTZPresets();

        if (presets == null)
        {
            return false;
        }

        return !presets.isEmpty();
    }

    /**
     * Handles the request to display the PTZ presets for the camera. Popups the system list dialog.
     */
    public void handlePTZPresetClicked()
    {
        getActivity().showPTZPresets(m_camera.getPTZPresets());
    }

    /**
     * Handles the selection of a preset.
     *
     * @param preset A reference to a IPTZPreset object to switch the camera to.
     */
    public void handlePTZPreset(IPTZPreset preset)
    {
        Log.d("Symphony", "PTZCameraControllerBase::handlePTZPreset() - Switching to preset - " + preset.getName());

        // A preset action is built from the preset alone, without m_camera.
        final PTZActionTask job = new PTZActionTask(preset, this);
        final IConnectionManager manager = getConnectionManager();

        job.execute(manager);
    }

    /**
     * Handles the request to do a pan operation to the left.
     */
    public void handlePanLeft()
    {
        Log.d("Symphony", "PTZCameraControllerBase::Panning Left...");

        // Each press starts its own task.
        new PTZActionTask(m_camera, PTZ_LEFT, this).execute(getConnectionManager());
    }

    /**
     * Handles the request to do a pan operation to the right.
     */
    public void handlePanRight()
    {
        Log.d("Symphony", "PTZCameraControllerBase::Panning Right...");

        new PTZActionTask(m_camera, PTZ_RIGHT, this).execute(getConnectionManager());
    }

    /**
     * Handles the request to do a tilt operation in the upward direction.
     */
    public void handleTiltUp()
    {
        Log.d("Symphony", "PTZCameraControllerBase::Tilting Up...");

        new PTZActionTask(m_camera, PTZ_UP, this).execute(getConnectionManager());
    }

    /**
     * Handles the request to do a tilt operation in the downward direction.
     */
    public void handleTiltDown()
    {
        Log.d("Symphony", "PTZCameraControllerBase::Tilting Down...");

        new PTZActionTask(m_camera, PTZ_DOWN, this).execute(getConnectionManager());
    }

    /**
     * Handles the request to perform a zoom in operation.
     */
    public void handleZoomIn()
    {
        Log.d("Symphony", "PTZCameraControllerBase::Zooming In...");

        new PTZActionTask(m_camera, PTZ_ZOOM_IN, this).execute(getConnectionManager());
    }

    /**
     * Handles the request to perform a zoom out operation.
     */
    public void handleZoomOut()
    {
        Log.d("Symphony", "PTZCameraControllerBase::Zooming Out...");

        new PTZActionTask(m_camera, PTZ_ZOOM_OUT, this).execute(getConnectionManager());
    }

    /**
     * True if the mode is set to PTZ; false otherwise.
     */
    public boolean getPTZMode()
    {
        return m_camera.isInPTZMode();
    }

    /**
     * Determines if the selected camera supports PTZ operations.
     *
     * @return True if PTZ operations are supported; false otherwise.
     */
    public boolean isPTZSupported()
    {
        return m_camera.isPTZCamera();
    }

    @Override
    public void onPTZActionSuccess(int action)
    {
        Log.d("Symphony", "PTZCameraControllerBase::onPTZActionSuccess(" + action + ")");
    }

    @Override
    public void onPTZActionFailed(int action)
    {
        Log.e("Symphony", "PTZCameraControllerBase::onPTZActionFailed(" + action + ")");
    }

    /**
     * Handles the request to show the Historical activity view.
     */
    public void handleHistorical()
    {
        // Each push here must be matched by exactly one pop in handleHistoricalComplete, or the
        // camera stack grows.
        getApplication().pushCamera(m_camera);

        // Execute an intent to view the historical activity.
        Intent intent = new Intent();
        intent.setClass(getActivity(), HistoricalActivity.class);

        getActivity().startActivityForResult(intent, LIVE_VIDEO_COMPLETE_ACTIVITY_CODE);
    }

    /**
     * Handles the request for the historical activity following it being closed.
     */
    public void handleHistoricalComplete()
    {
        // Remove the camera from the stack as historical operations have terminated.
        getApplication().popCamera();
    }

    /**
     * Handles the request to load a live video view.
     */
    public void handleLive()
    {
        final ISymphonyApplication application = getApplication();

        // We return to a live view of the camera. No time entries are provided.
        application.popVideoTime();
        // Replacing the top video time with null keeps the stack depth and marks the view as live.
        application.pushVideoTime(null);

        // Leave PTZ mode.
        m_camera.setPTZMode(false);

        // Update UI.
        getActivity().updatePTZMode();

        // Reload the video.
        refresh();
    }

    /**
     * Handles a single-touch event on the view which toggles the playback controls
     */
    @Override
    public void onSingleTap()
    {
        getActivity().togglePlaybackControls();
    }

    /**
     * To be implemented by sub-classes to handle the state capable of changing the direction of video being played.
     */
    public void handleDirectionChange()
    {

    }

    /**
     * Handles changing the playback speed making it run fast.
     */
    public void speedup()
    {
        // At index 11 (32x forward) this wraps back to index 6 (1x) rather than holding at the
        // maximum. From reverse it steps toward forward, e.g. -2 (index 4) then -1 (index 5) then
        // 1 (index 6).
        if (m_speedIndex == m_speeds.length-1)
        {
            // Return to normal speed.
            m_speedIndex = 6;
        }
        else
        {
            ++m_speedIndex;
        }
    }

    /**
     * Handles changing the playback speed so that it runs slowly.
     */
    public void slowdown()
    {
        // Step towards the fastest reverse speed, wrapping to normal reverse speed at the end.
        if (m_speedIndex == 0)
        {
            // Index 0 (-32) wraps to index 5 (-1). From 1x forward (index 6) one step gives -1
            // (index 5), then -2 (index 4).
            m_speedIndex = 5;
        }
        else
        {
            --m_speedIndex;
        }
    }

    /**
     * Handles the request to change the speed at which the video is played.
     */
    public void handleSpeedChange()
    {

    }

    /**
     * Handles the request to play or pause the video during historical playback.
     */
    public void handlePlayPause()
    {
        // Reset to normal forward speed.
        m_speedIndex = 6;
    }

    /**
     * Handles the request to adjust the video volume.
     */
    public void handleToggleMute()
    {

    }

    /**
     * Gets the current playback speed.
     *
     * @return A positive or negative integer representing the speed at which the video is being played.
     */
    public int getPlaybackSpeed()
    {
        // The methods in this class keep m_speedIndex within 0 to m_speeds.length - 1.
        return m_speeds[m_speedIndex];
    }

    /**
     * Gets the current playback speed and the associated direction as a printed string representation.
     *
     * @return A string containing the information.
     */
    public String getPlaybackSpeedAsString()
    {
        // m_speeds holds no zero, so a non-positive speed always means reverse. Example: index 2
        // gives -8, producing the speedPlaying text, "8x ", then the speedBackwards text.
        final int speed = m_speeds[m_speedIndex];
        final boolean forwards = speed > 0;
        final Resources resources = getActivity().getResources();
        String playing = resources.getString(R.string.speedPlaying) + " ";
        playing += Math.abs(speed);
        playing += "x ";

        playing += forwards ? resources.getString(R.string.speedForwards) : resources.getString(R.string.speedBackwards);

        return playing;
    }

    /**
     * To be implemented by sub-classes to pause whatever producer of the video is being used.
     */
    protected abstract void pauseVideo();

    /**
     * To be implemented by sub-classes to handle the refreshing of the video.
     */
    public abstract void refresh();

    /**
     * Gets an object which provides information on the source of historical video.
     *
     * @return An IHistoricalSource object describing information about the historical video.
     */
    public IHistoricalSource getHistoricalSource()
    {
        return getApplication().getVideoTime();
    }
}
