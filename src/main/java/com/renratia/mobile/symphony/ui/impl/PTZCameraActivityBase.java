/*
 * Base activity for full-screen camera video screens that forwards every button, menu and search
 * action to the controller from getController(). The controller reports back through the public
 * methods: setError/clearError, the show* feedback methods, updatePTZMode and showPTZPresets.
 * Three fields hold the shared state. m_showError drives updateViewVisibility, m_ptzPresetBox
 * caches the preset dialog until onPause, and m_controlsHideTimer fades the playback controls out
 * five seconds after the last interaction. Subclasses supply isLive(), which decides whether the
 * PTZ or the history/live buttons are offered.
 */
package com.renratia.mobile.symphony.ui.impl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.model.IHistoricalSource;
import com.renratia.mobile.symphony.model.IPTZPreset;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class PTZCameraActivityBase extends SymphonyActivityBase<PTZCameraControllerBase<?>> {
    /**
     * True from setError until clearError. updateViewVisibility reads it to decide whether the
     * error layout, error text and refresh button are shown.
     */
    protected boolean m_showError = false;

    /**
     * Built on the first showPTZPresets call and reshown on later calls. It is cleared in onPause
     * so that the next call builds a new dialog.
     */
    private AlertDialog m_ptzPresetBox = null;
    /**
     * Null when no auto-hide is pending. startControlsTimer cancels any existing timer before
     * creating one, so at most one hide task is ever scheduled.
     */
    private Timer m_controlsHideTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Symphony", "PTZCameraActivityBase::onCreate().");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On a new instance m_showError is false, so this hides the error layout, error text and
        // refresh button before any handler can fire.
        updateViewVisibility();
        setupButtonHandlers();
        this.updatePTZButtons(false);

        // All mode and navigation buttons start hidden until updatePTZMode decides which apply.
        // Nothing in this class makes the mute button visible again.
        getHistoricalButton().setVisibility(View.GONE);
        getLiveButton().setVisibility(View.GONE);
        getPTZModeButton().setVisibility(View.GONE);
        getPTZPresetButton().setVisibility(View.GONE);
        getMuteButton().setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the historical time selection.
        if (requestCode == SymphonyConstants.LIVE_VIDEO_COMPLETE_ACTIVITY_CODE) {
            // Only the request code is checked, so the controller is told the historical selection
            // finished whatever result code came back.
            getController().handleHistoricalComplete();
        }
    }

    @Override
    protected void onResume() {
        // Restarting the timer on resume means visible playback controls fade out five seconds
        // after the screen returns.
        startControlsTimer();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed and dropped so it does not outlive the paused window. An
        // IllegalArgumentException from dismiss is logged and otherwise ignored.
        if (m_ptzPresetBox != null) {
            try {
                m_ptzPresetBox.dismiss();
            }
            catch (IllegalArgumentException ex) {
                Log.e("Symphony", "PTZCameraActivityBase::onPause() - Exception closing ptz preset box: " + ex.toString());
            }
            m_ptzPresetBox = null;
        }

        // Stops the pending hide task so it cannot post UI work while the activity is paused.
        stopControlsTimer();
        super.onPause();
    }

    /**
     * Each view getter calls findViewById on every use instead of caching. If the current layout
     * lacks the id, the getter returns null and the caller's first method call on it throws.
     */
    protected LinearLayout getErrorLayout() {
        return (LinearLayout) this.findViewById(R.id.errorLayout);
    }

    protected TextView getErrorText() {
        return (TextView) this.findViewById(R.id.cameraErrorText);
    }

    protected Button getRefreshButton() {
        return (Button) this.findViewById(R.id.refreshButton);
    }

    private ImageButton getPTZUpButton() {
        return (ImageButton) this.findViewById(R.id.ptzUpButton);
    }

    private ImageButton getPTZDownButton() {
        return (ImageButton) this.findViewById(R.id.ptzDownButton);
    }

    private ImageButton getPTZLeftButton() {
        return (ImageButton) this.findViewById(R.id.ptzLeftButton);
    }

    private ImageButton getPTZRightButton() {
        return (ImageButton) this.findViewById(R.id.ptzRightButton);
    }

    private ImageButton getPTZPlusButton() {
        return (ImageButton) this.findViewById(R.id.ptzPlusButton);
    }

    private ImageButton getPTZMinusButton() {
        return (ImageButton) this.findViewById(R.id.ptzMinusButton);
    }

    protected ImageButton getHistoricalButton() {
        return (ImageButton) this.findViewById(R.id.historyButton);
    }

    protected ImageButton getLiveButton() {
        return (ImageButton) this.findViewById(R.id.liveButton);
    }

    protected ImageButton getPTZModeButton() {
        return (ImageButton) this.findViewById(R.id.ptzModeButton);
    }

    protected ImageButton getPTZPresetButton() {
        return (ImageButton) this.findViewById(R.id.ptzPresetButton);
    }

    protected LinearLayout getPlaybackControlsLayout() {
        return (LinearLayout) this.findViewById(R.id.playbackControls);
    }

    protected ImageButton getPlayPauseButton() {
        return (ImageButton) this.findViewById(R.id.playPauseButton);
    }

    protected ImageButton getNextButton() {
        return (ImageButton) this.findViewById(R.id.nextButton);
    }

    protected ImageButton getPrevButton() {
        return (ImageButton) this.findViewById(R.id.prevButton);
    }

    protected ImageButton getMuteButton() {
        return (ImageButton) this.findViewById(R.id.muteButton);
    }

    /**
     * The error views follow m_showError in both directions. Playback controls are only ever
     * hidden here; clearing the error does not bring them back, and only togglePlaybackControls
     * shows them again.
     */
    protected void updateViewVisibility() {
        getErrorLayout().setVisibility(m_showError ? View.VISIBLE : View.GONE);
        getErrorText().setVisibility(m_showError ? View.VISIBLE : View.GONE);

        getRefreshButton().setVisibility(m_showError ? View.VISIBLE : View.GONE);

        if (m_showError) {
            this.getPlaybackControlsLayout().setVisibility(View.GONE);
        }
    }

    /**
     * Sets the six direction and zoom buttons to one shared state. The PTZ mode and preset buttons
     * are left to updatePTZMode.
     */
    protected void updatePTZButtons(boolean ptzMode) {

        int viewState = View.GONE;
        if (ptzMode) {
            viewState = View.VISIBLE;
        }

        getPTZUpButton().setVisibility(viewState);
        getPTZDownButton().setVisibility(viewState);
        getPTZLeftButton().setVisibility(viewState);
        getPTZRightButton().setVisibility(viewState);
        getPTZPlusButton().setVisibility(viewState);
        getPTZMinusButton().setVisibility(viewState);
    }

    /**
     * Every listener calls getController() when clicked, not when registered, so it always acts on
     * the controller current at click time.
     */
    protected void setupButtonHandlers() {
        getRefreshButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().refresh();
            }
        });

        getPTZModeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handlePTZModeChange();
            }
        });

        getPTZPresetButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handlePTZPresetClicked();
            }
        });

        getPTZUpButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handleTiltUp();
            }

        });

        getPTZDownButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handleTiltDown();
            }

        });

        getPTZLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handlePanLeft();
            }

        });

        getPTZRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handlePanRight();
            }
        });

        getPTZPlusButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handleZoomIn();
            }

        });

        getPTZMinusButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handleZoomOut();
            }

        });

        getHistoricalButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getController().handleHistorical();
            }
        });

        getLiveButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getController().handleLive();
            }
        });

        getPlayPauseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handlePlayPause();

                // Restarts the five-second countdown so the controls stay up after each tap.
                startControlsTimer();
            }
        });

        getNextButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old speed is captured before speedup so notifyControllerAboutSpeedChange can
                // compare signs afterwards.
                int oldValue = getController().getPlaybackSpeed();

                // Attempts to change play speed.
                getController().speedup();

                // The speed text is shown even if speedup left the speed unchanged.
                showText(getController().getPlaybackSpeedAsString());

                startControlsTimer();

                ISymphonyApplication application = (ISymphonyApplication) getApplication();
                // With no stored video time, the top entry is popped and replaced with the current
                // time in the server's time zone. updatePTZMode then re-evaluates which buttons
                // isLive() allows.
                if (application.getVideoTime() == null) {
                    IHistoricalSource now = HistoricalSource.now(application.getServerTimeZone());
                    application.popVideoTime();
                    application.pushVideoTime(now);
                    updatePTZMode();
                }

                // The speed is read again after the change. For example, old 1 and new 2 give a
                // speed change, while old 1 and new -1 give a direction change.
                notifyControllerAboutSpeedChange(getController().getPlaybackSpeed(), oldValue);
            }
        });

        getPrevButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next button but calls slowdown. It follows the same toast, timer,
                // video-time seeding and notification steps.
                int oldValue = getController().getPlaybackSpeed();

                // Attempts to change play speed.
                getController().slowdown();

                showText(getController().getPlaybackSpeedAsString());

                startControlsTimer();

                ISymphonyApplication application = (ISymphonyApplication) getApplication();
                if (application.getVideoTime() == null) {
                    IHistoricalSource now = HistoricalSource.now(application.getServerTimeZone());
                    application.popVideoTime();
                    application.pushVideoTime(now);
                    updatePTZMode();
                }

                notifyControllerAboutSpeedChange(getController().getPlaybackSpeed(), oldValue);
            }
        });

        getMuteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getController().handleToggleMute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item order comes from the fourth argument, 1 to 7. Each item dispatches through its own
        // listener rather than by id.
        MenuItem searchItem = menu.add(Menu.FIRST, 1, 1, getResources().getString(R.string.menuSearch));
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getController().onSearchClicked();

                return true;
            }
        });
        searchItem.setIcon(R.drawable.m_search);

        MenuItem camerasItem = menu.add(Menu.FIRST, 2, 2, getResources().getString(R.string.menuCameras));
        camerasItem.setIcon(R.drawable.m_cameras);
        camerasItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getController().onCamerasClicked();
                return true;
            }
        });

        // Alarms has item id 7 but order 3, so it is listed third, between Cameras and Servers.
        MenuItem alarmsItem = menu.add(Menu.FIRST, 7, 3, getResources().getString(R.string.menuAlarms));
        alarmsItem.setIcon(R.drawable.m_alarms);
        alarmsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getController().onAlarmsClicked();
                return true;
            }
        });

        MenuItem serversItem = menu.add(Menu.FIRST, 3, 4, getResources().getString(R.string.menuServers));
        serversItem.setIcon(R.drawable.m_servers);
        serversItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getController().onServersClicked();
                return true;
            }
        });

        MenuItem transmitItem = menu.add(Menu.FIRST, 4, 5, getResources().getString(R.string.menuTransmit));
        transmitItem.setIcon(R.drawable.m_transmit);
        transmitItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getController().onTransmitClicked();
                return true;
            }
        });

        MenuItem settingsItem = menu.add(Menu.FIRST, 5, 6, getResources().getString(R.string.menuSettings));
        settingsItem.setIcon(R.drawable.m_settings);
        settingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getController().onSettingsClicked();
                return true;
            }
        });

        MenuItem helpItem = menu.add(Menu.FIRST, 6, 7, getResources().getString(R.string.menuHelp));
        helpItem.setIcon(R.drawable.m_help);
        // Help is the only item handled by a separate handler class, which is given this activity.
        helpItem.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // The hardware or system search request routes to the same controller action as the Search
        // menu item. Returning true marks it handled.
        getController().onSearchClicked();
        return true;
    }

    /**
     * The flag is set before updateViewVisibility, so the error views appear and the playback
     * controls are hidden. bringToFront then draws the error layout above its siblings.
     */
    public void setError(String error) {
        m_showError = true;

        this.getErrorText().setText(error);

        updateViewVisibility();

        this.getErrorLayout().bringToFront();
    }

    /**
     * The scale factor is fixed at 1.0 and resetScaleFactor does nothing; subclasses can override
     * both.
     */
    public float getScaleFactor() {
        return 1.0f;
    }

    public void resetScaleFactor() {

    }

    protected abstract boolean isLive();

    /**
     * Hides the error views again. The playback controls stay hidden until toggled.
     */
    public void clearError() {
        m_showError = false;

        updateViewVisibility();
    }

    public void showCameraName(String name) {
        showText(name);
    }

    public void showPaused() {
        // showPaused and showPlaying set the button icon to the action the next tap performs: the
        // play icon while paused, the pause icon while playing.
        showText(getResources().getString(R.string.paused));
        getPlayPauseButton().setImageResource(R.drawable.play);
    }

    public void showPlaying() {
        showText(getResources().getString(R.string.playing));
        getPlayPauseButton().setImageResource(R.drawable.pause);
    }

    public void showMuted() {
        showText(getResources().getString(R.string.audioMuted));
        getMuteButton().setImageResource(R.drawable.c_mute);
    }

    public void showUnmuted() {
        showText(getResources().getString(R.string.audioUnmuted));
        getMuteButton().setImageResource(R.drawable.c_unmute);
    }

    public void showHighestQualityNotSupported() {
        showText(getResources().getString(R.string.insufficientMemory));
    }

    /**
     * Shows a short toast centred horizontally near the top of the screen, offset 50 pixels down.
     */
    private void showText(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 50);
        toast.show();
    }

    /**
     * Live with PTZ support shows the mode button, shows the preset button only when presets
     * exist, and sets the mode icon and direction buttons from getPTZMode. Live without PTZ
     * support hides all PTZ controls. Every path shows the history button. The live button is
     * shown only when not live, where all PTZ controls are hidden.
     */
    public void updatePTZMode() {
        if (this.isLive()) {
            boolean supportsPtz = getController().isPTZSupported();
            boolean hasPtzPresets = getController().hasPTZPresets();

            if (supportsPtz) {
                getPTZModeButton().setVisibility(View.VISIBLE);
                if (hasPtzPresets) {
                    getPTZPresetButton().setVisibility(View.VISIBLE);
                }

                boolean ptzMode = getController().getPTZMode();
                if (ptzMode) {
                    getPTZModeButton().setImageResource(R.drawable.c_ptz_p);
                    updatePTZButtons(true);
                } else {
                    getPTZModeButton().setImageResource(R.drawable.c_ptz);
                    updatePTZButtons(false);
                }
            } else {
                updatePTZButtons(false);

                getPTZModeButton().setVisibility(View.GONE);
                getPTZPresetButton().setVisibility(View.GONE);
            }

            getHistoricalButton().setVisibility(View.VISIBLE);
            getLiveButton().setVisibility(View.GONE);
        } else {
            this.updatePTZButtons(false);

            getPTZModeButton().setVisibility(View.GONE);
            getPTZPresetButton().setVisibility(View.GONE);

            getHistoricalButton().setVisibility(View.VISIBLE);
            getLiveButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Once built, the dialog keeps the adapter and list given on its first call. Later calls
     * reshow it and do not use their presets argument until onPause clears the cache.
     */
    public void showPTZPresets(final List<IPTZPreset> presets) {
        if (m_ptzPresetBox != null) {
            try {
                m_ptzPresetBox.show();
            }
            catch (WindowManager.BadTokenException ex) {
                // A BadTokenException from an invalid window is logged and otherwise ignored, and
                // the dialog stays cached for the next attempt.
                Log.e("Symphony", "PTZCameraActivity::showPTZPresets() - Bad window handle to show dialog -->" + ex.getMessage());
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.ptzPresetTitle));
            builder.setIcon(R.drawable.icon);

            builder.setAdapter(new PTZPresetListAdapter(this, presets), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's position in the adapter and is used as an index
                    // into the same list, so row 0 selects presets.get(0).
                    getController().handlePTZPreset(presets.get(which));
                }

            });

            m_ptzPresetBox = builder.create();

            try {
                m_ptzPresetBox.show();
            }
            catch (WindowManager.BadTokenException ex) {
                Log.e("Symphony", "PTZCameraActivity::showPTZPresets() - Bad window handle to show dialog -->" + ex.getMessage());
            }
        }
    }

    /**
     * Any pending hide is cancelled first. Showing starts a fresh timer and hiding leaves none, so
     * the next auto-hide counts from this toggle.
     */
    public void togglePlaybackControls() {
        stopControlsTimer();
        if (getPlaybackControlsLayout().getVisibility() == View.GONE) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    /**
     * Zero counts as a direction change because it matches neither sign test. For example, old 0
     * and new 1 calls handleDirectionChange.
     */
    private void notifyControllerAboutSpeedChange(int newValue, int oldValue) {
        // Same sign means only the speed changed, otherwise the direction changed.
        if ((newValue < 0 && oldValue < 0) || (newValue > 0 && oldValue > 0)) {
            getController().handleSpeedChange();
        } else {
            getController().handleDirectionChange();
        }
    }

    /**
     * The layout is set to GONE only when the fade ends. Until then it still reports visible, so a
     * toggle during the fade hides it again instead of showing it.
     */
    private void hidePlaybackControls() {
        Animation animation = AnimationUtils.loadAnimation(PTZCameraActivityBase.this, android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getPlaybackControlsLayout().setVisibility(View.GONE);
            }
        });
        getPlaybackControlsLayout().startAnimation(animation);
    }

    private void showPlaybackControls() {
        Animation animation = AnimationUtils.loadAnimation(PTZCameraActivityBase.this, android.R.anim.fade_in);
        // Visibility is set before the animation starts so the fade-in is drawn. The timer then
        // schedules the automatic hide.
        getPlaybackControlsLayout().setVisibility(View.VISIBLE);
        getPlaybackControlsLayout().startAnimation(animation);

        startControlsTimer();
    }

    /**
     * Cancels any existing timer so only one hide is pending, then hides the controls after 5000
     * ms. The TimerTask runs on the Timer's own thread, so the hide is posted with runOnUiThread
     * because views may only be touched on the UI thread.
     */
    private void startControlsTimer() {
        stopControlsTimer();
        m_controlsHideTimer = new Timer();
        m_controlsHideTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePlaybackControls();
                    }
                });
            }
        }, 5000);
    }

    /**
     * Cancelling stops the timer thread and drops its scheduled task. Clearing the field lets
     * later calls see that nothing is pending, and with no timer the call does nothing.
     */
    private void stopControlsTimer() {
        if (m_controlsHideTimer != null) {
            m_controlsHideTimer.cancel();
            m_controlsHideTimer.purge();
            m_controlsHideTimer = null;
        }
    }
}
