/*
 * Shows one alarm's details, chosen by the alarm id extra in the launching intent. Each resume
 * looks the alarm up in the repository, downloading the alarm list first if it is not there. It
 * then fills the views and starts two background loads, one for the acknowledgement details and
 * one for the thumbnail. Each pause writes the acknowledgement state and comment back if the user
 * changed them. Menu items save or email the alarm image once storage permission is granted.
 * Tapping the image plays the footage, and swipes open the next or previous alarm.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.renratia.mobile.symphony.ISymphonyApplication;
import com.renratia.mobile.symphony.SymphonyConstants;
import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.AlarmRepository;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.model.IConnectionManager;
import com.renratia.mobile.symphony.model.IDetailedAlarm;
import com.renratia.mobile.symphony.model.impl.HistoricalSource;
import com.renratia.mobile.symphony.model.impl.ImageRequest;
import com.renratia.mobile.symphony.tasks.AlarmsListTask;
import com.renratia.mobile.symphony.tasks.IImageTaskArgs;
import com.renratia.mobile.symphony.tasks.ImageTask;
import com.renratia.mobile.symphony.tasks.ImageTaskArgs;
import com.renratia.mobile.symphony.tasks.handlers.IImageTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.INetworkTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.HelpMenuItemClickHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.SymphonyItemListTaskHandler;
import com.renratia.mobile.symphony.tasks.handlers.impl.TouchHandler;
import com.renratia.mobile.symphony.ui.controllers.IGestureController;
import com.renratia.mobile.symphony.ui.controllers.IListController;

import java.util.ArrayList;

/**
 * An activity showing the details of a particular alarm.
 */
public class AlarmDetailsActivity extends Activity implements IGestureController {
    /**
     * Menu item ids are offsets from Menu.FIRST so they stay distinct; onOptionsItemSelected
     * switches on the same constants.
     */
    private static final int MENU_SAVE = Menu.FIRST;
    private static final int MENU_EMAIL = Menu.FIRST + 1;
    private static final int MENU_DISMISS = Menu.FIRST + 2;
    private static final int MENU_SETTINGS = Menu.FIRST + 3;
    private static final int MENU_HELP = Menu.FIRST + 4;
    /**
     * Checked in onActivityResult so the camera and video time pushed by onImageClicked are popped
     * only when footage playback returns.
     */
    private static final int REQUEST_PLAY_ALARM_FOOTAGE = 1;

    private View mTopLevelView;
    private ImageButton mImageView;
    private TextView mIdView;
    private TextView mNameView;
    private TextView mTimestampView;
    private TextView mCameraName;
    private RadioGroup mAckRadioGroup;
    private RadioButton mAckFalseRadio;
    private RadioButton mAckRealRadio;
    private TextView mAckTimestampView;
    private TextView mAckByView;
    private TextView mCommentView;
    /**
     * Summary alarm for the intent's id; null until updateAlarm finds it in the repository, and
     * null again if neither the cache nor the download has it.
     */
    private IAlarm mAlarm;
    /**
     * Acknowledgement details loaded by updateAckDetailsAsync. Null means not loaded yet or
     * deliberately discarded; saveAlarmAsync does nothing while it is null.
     */
    private IDetailedAlarm mDetailedAlarm;
    private AlarmRepository mAlarmRepository;
    /**
     * Set by the save and email menu items before the permission request, because the grant may
     * arrive later. Read by the image callback to choose between emailing and a toast.
     */
    private boolean mEmailAfter;

    /**
     * @see Activity#onNewIntent(Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the new alarm id in
        // getIdFromIntent; without this getIntent would still return the first alarm's id.
        setIntent(intent);
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached before any view or lifecycle code reads it, since updateAlarm, the background
        // tasks and the save all use this repository.
        mAlarmRepository = ((ISymphonyApplication) getApplication()).getAlarmRepository();
        setContentView(R.layout.alarm_details);
        displayHomeAsUpIfSupported();
        findAndCacheViews();
        subscribeToImageClick();
        subscribeToSwipe();

        // The save button only leaves the screen; the actual write happens in onPause through
        // saveAlarmAsync, because mDetailedAlarm is kept.
        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelChanges();
            }
        });
    }

    /**
     * Clearing mDetailedAlarm before navigating makes the save in onPause return early, so any
     * edits are discarded. Returns true because onNavigateUpSelected always does.
     */
    boolean cancelChanges() {
        mDetailedAlarm = null;
        return onNavigateUpSelected();
    }

    private void displayHomeAsUpIfSupported() {
        // The action bar's up affordance is enabled only on API level 11 and above.
        if (Build.VERSION.SDK_INT >= 11) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void findAndCacheViews() {
        mTopLevelView = findViewById(R.id.topLevelView);
        mImageView = (ImageButton) findViewById(R.id.image);
        mIdView = findTextViewById(R.id.id);
        mNameView = findTextViewById(R.id.name);
        mTimestampView = findTextViewById(R.id.timestamp);
        mCameraName = findTextViewById(R.id.cameraName);
        mAckRadioGroup = (RadioGroup) findViewById(R.id.ackRadioGroup);
        mAckRealRadio = (RadioButton) findViewById(R.id.ackRealRadio);
        mAckFalseRadio = (RadioButton) findViewById(R.id.ackFalseRadio);
        mAckTimestampView = findTextViewById(R.id.ackTimestamp);
        mAckByView = findTextViewById(R.id.ackBy);
        mCommentView = findTextViewById(R.id.comments);
    }

    private TextView findTextViewById(int id) {
        return (TextView) findViewById(id);
    }

    private void subscribeToImageClick() {
        mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onImageClicked();
            }
        });
    }

    private void subscribeToSwipe() {
        // Passes this activity, which implements IGestureController, as the controller for touches
        // on the whole layout.
        mTopLevelView.setOnTouchListener(new TouchHandler(this));
    }

    /**
     * @see Activity#onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items below are added whatever super returns, and that result is passed back
        // unchanged.
        boolean superResult = super.onCreateOptionsMenu(menu);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_SAVE, 0, R.string.menuSaveImage)
                        .setIcon(android.R.drawable.ic_menu_save),
                MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_EMAIL, 0, R.string.menuEmailImage)
                        .setIcon(android.R.drawable.ic_menu_send),
                MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_DISMISS, 0, R.string.menuDismiss)
                        .setIcon(android.R.drawable.ic_menu_revert),
                MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.menuSettings)
                        .setIcon(R.drawable.m_settings),
                MenuItem.SHOW_AS_ACTION_NEVER);

        // Help has its own click listener rather than a case in onOptionsItemSelected, where
        // MENU_HELP would fall to the default branch.
        MenuItem helpMenuItem = menu.add(Menu.NONE, MENU_HELP, 0, R.string.menuHelp).setIcon(R.drawable.m_help);
        MenuItemCompat.setShowAsAction(helpMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        helpMenuItem.setOnMenuItemClickListener(new HelpMenuItemClickHandler(this));

        return superResult;
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE: {
                // Cleared so a later grant callback saves the image and toasts instead of opening
                // an email chooser.
                mEmailAfter = false;
                RequestPermissionForSaveAlarmImage();
                return true;
            }
            case MENU_EMAIL: {
                // Set before the request so the image callback, however late it runs, knows to
                // open the email chooser with the saved image's URI.
                mEmailAfter = true;
                RequestPermissionForSaveAlarmImage();
                return true;
            }
            case MENU_DISMISS:
                return cancelChanges();
            case MENU_SETTINGS: {
                Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsActivityIntent);
                return true;
            }
            // The action bar's home button takes the same path as Dismiss but keeps
            // mDetailedAlarm, so changes are still saved on pause.
            case android.R.id.home:
                return onNavigateUpSelected();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The request code here must match the case in onRequestPermissionsResult. If permission is
     * already granted, the image is saved at once.
     */
    private void RequestPermissionForSaveAlarmImage() {
        // The image is saved at once when the permission is already held; otherwise the save waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SymphonyConstants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else {
            onSaveAlarmImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SymphonyConstants.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty result array means the request was interrupted. Only the first result
                // is checked because only one permission is requested, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onSaveAlarmImage();
        }
    }

    private void onSaveAlarmImage() {
        // Fetches the alarm image through an ImageTask sized to the display. On success it is
        // inserted into MediaStore and then either emailed or confirmed with a toast, depending on
        // mEmailAfter.
        final IConnectionManager cm = this.getConnectionManager();

        final ImageRequest ir = new ImageRequest<IAlarm>(mAlarm, true);

        final IImageTaskHandler taskHandler = new IImageTaskHandler<IAlarm>() {
            @Override
            public void onSuccess(ImageTask<IAlarm> imageTask, final Bitmap image, String imageId, IAlarm metadata) {
                // Posted to the UI thread so the MediaStore insert, the toast and the chooser
                // launch run there, whatever thread the handler is called on.
                AlarmDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // insertImage returns the new image's content URI as a string; that string
                        // is what createEmailForImage attaches.
                        String uriimage = MediaStore.Images.Media.insertImage(getContentResolver(), image, mAlarm.getName(), "");
                        if ( mEmailAfter ) {
                            createEmailForImage( uriimage );
                        }
                        else {
                            Toast.makeText( AlarmDetailsActivity.this, R.string.alarmImageSaved, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onNotModified(ImageTask<IAlarm> imageTask, IAlarm metadata) {
            }

            @Override
            public void onFailed(ImageTask<IAlarm> imageTask, IAlarm metadata, int errorMessageResourceId) {
                Toast.makeText( AlarmDetailsActivity.this, R.string.alarmImageFetchError, Toast.LENGTH_SHORT).show();
            }
        };

        final ImageTask it = new ImageTask<IAlarm>(taskHandler);

        Display display = getWindowManager().getDefaultDisplay();
        // The display's width and height are passed as the requested thumbnail dimensions.
        it.execute(new IImageTaskArgs[]{ImageTaskArgs.createArgsForThumbnail(cm, ir, display.getWidth(), display.getHeight())});
    }

    /**
     * Builds an ACTION_SEND intent with the saved image as the stream extra and wraps it in a
     * chooser so the user picks the sending app.
     */
    private void createEmailForImage(String imageuri ) {
        Uri uri = Uri.parse( imageuri );

        Intent emailintent = new Intent(Intent.ACTION_SEND);
        emailintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailintent.putExtra(Intent.EXTRA_STREAM, uri);
        emailintent.setType("image/png");
        // The subject format receives only the alarm name, while the body format receives id, name
        // and date in that order, so the string resources' placeholders must match those
        // positions.
        emailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, String
                .format(getResources().getString(R.string.emailSubject),
                        mAlarm.getName()));
        emailintent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(
                getResources().getString(R.string.emailBody), mAlarm.getId(),
                mAlarm.getName(), mAlarm.getDateString()));
        startActivity(Intent.createChooser(emailintent, getResources().getString(R.string.emailPrompt)));
    }

    private boolean onNavigateUpSelected() {
        Intent upIntent = new Intent(this, AlarmsActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is not part of the application's task, so create a new task
            // with a synthesized back stack.
            TaskStackBuilder.from(this)
                    .addNextIntent(upIntent)
                    .startActivities();
            finish();
        }
        else {
            // This activity is part of the application's task, so just navigate up.
            NavUtils.navigateUpTo(this, upIntent);
        }
        // Always reports the event as handled, whichever branch ran.
        return true;
    }

    /**
     * Returns silently if the application does not know the alarm's camera. Otherwise it hands the
     * camera and a historical start time to the playback activity through the application's
     * stacks.
     */
    private void onImageClicked() {
        final ISymphonyApplication app = (ISymphonyApplication) this.getApplication();
        final ICamera camera = app.getCameraById(mAlarm.getCameraId());
        if (camera == null)
            return;
        // The playback position is the alarm's own date, so the footage starts at the moment the
        // alarm fired.
        final HistoricalSource source = new HistoricalSource(mAlarm.getDate());
        camera.setPTZMode(false);

        // The camera is pushed before the time and popped after it in onActivityResult, keeping
        // the two stacks in step.
        app.pushCamera(camera);
        app.pushVideoTime(source);

        Intent intent;
        // The connection manager's useJpeg setting picks between the JPEG and H.264 playback
        // activities; both are started with the same request code.
        if (getConnectionManager().useJpeg()) {
            intent = new Intent(this, CameraActivityJPEG.class);
        } else {
            intent = new Intent(this, CameraActivityH264.class);
        }
        startActivityForResult(intent, REQUEST_PLAY_ALARM_FOOTAGE);
    }

    /**
     * @see Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pops happen for any result code, so the stacks stay balanced whether playback
        // finished or was cancelled.
        if (requestCode == REQUEST_PLAY_ALARM_FOOTAGE) {
            final ISymphonyApplication app = (ISymphonyApplication) this.getApplication();
            app.popVideoTime();
            app.popCamera();
        }
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Every resume removes all notifications this app posted, not just the one for this alarm.
        clearNotifications();

        // Runs once the alarm lookup ends. With an alarm it fills the views, then starts the
        // acknowledgement and image loads; without one it leaves the screen through cancelChanges.
        final INetworkTaskHandler postTaskHandler = new INetworkTaskHandler() {
            public void onNetworkTaskComplete(String message) {
                if (mAlarm != null) {
                    updateViews();
                    updateAckDetailsAsync();
                    updateImageAsync();
                } else {
                    cancelChanges();
                }
            }
        };

        updateAlarm( postTaskHandler );
    }

    // Remove all notifications posted by the app
    private void clearNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    private void updateAlarm(final INetworkTaskHandler handler) {
        // Null if the launching intent carried no alarm id extra.
        final String id = this.getIdFromIntent();

        // If we're displaying details for another alarm it's no longer valid.
        if (mDetailedAlarm != null && !mDetailedAlarm.getId().equals(id)) {
            // Dropping stale details also means onPause will not write them back. For example,
            // details kept for alarm 7 are discarded when the intent now names alarm 8.
            mDetailedAlarm = null;
        }

        // A cache hit completes synchronously through the else branch; a miss falls back to
        // downloading the alarm list.
        mAlarm = mAlarmRepository.getAlarm(id);

        if (mAlarm == null) {
            // The list task uses the application's alarm time. On success the alarms are merged
            // into the application and the id is looked up again. Success and failure both call
            // the handler, which leaves the screen if mAlarm is still null.
            final AlarmsListTask alarmsListTask = new AlarmsListTask(
                    new SymphonyItemListTaskHandler(
                            new IListController<IAlarm>() {
                                public void handleListSuccess(ArrayList<IAlarm> alarms) {
                                    final ISymphonyApplication app = (ISymphonyApplication) getApplication();

                                    app.addOrUpdateAlarms(alarms);
                                    mAlarm = mAlarmRepository.getAlarm(id);
                                    handler.onNetworkTaskComplete(null);
                                }

                                public void handleListFailure() {
                                    handler.onNetworkTaskComplete(null);
                                }
                            }),
                    ((ISymphonyApplication) this.getApplication()).getAlarmTime()
            );

            // The task receives the connection manager as its only argument.
            alarmsListTask.execute(getConnectionManager());
        } else {
            handler.onNetworkTaskComplete(null);
        }
    }

    private String getIdFromIntent() {
        final Intent i = this.getIntent();
        return i.getStringExtra(SymphonyConstants.ALARM_ID);
    }

    private void updateViews() {
        final String name = mAlarm.getName();
        final String id = mAlarm.getId();

        // The title is "name (id)"; for example, an alarm named Door with id 42 shows "Door (42)".
        setTitle(String.format("%s (%s)", name, id));
        mIdView.setText(id);
        mNameView.setText(name);

        mTimestampView.setText(mAlarm.getDateString());
        // The camera name is written only when the application knows the camera; otherwise the
        // view keeps its previous text.
        final ICamera c = ((ISymphonyApplication) getApplication()).getCameraById(mAlarm.getCameraId());
        if (c != null){
            mCameraName.setText(c.getName());
        }

        // Shows the placeholder drawable until updateImageAsync's success callback replaces it
        // with the fetched bitmap.
        mImageView.setImageResource(R.drawable.alarm);

        // Without details, the acknowledgement fields are blanked and disabled so nothing can be
        // edited before the details arrive or after they fail to load.
        if (mDetailedAlarm == null) {
            mAckRadioGroup.clearCheck();
            mAckTimestampView.setText("");
            mAckByView.setText("");
            mCommentView.setText("");
            setAckFieldsState(false);
        }
        else {
            // State 1 checks the real radio and 2 the false one; any other value, such as 0,
            // leaves both unchecked. This is the same mapping saveAlarmAsync uses when reading the
            // radios back.
            int state = mDetailedAlarm.getState();
            mAckRealRadio.setChecked(state == 1);
            mAckFalseRadio.setChecked(state == 2);

            mAckTimestampView.setText(mDetailedAlarm.getAckDateString());
            mAckByView.setText(mDetailedAlarm.getAckUserName());
            mCommentView.setText(mDetailedAlarm.getComment());
            // Editing is allowed only when the detailed alarm reports canChange.
            setAckFieldsState(mDetailedAlarm.canChange());
        }
    }

    /**
     * The radio group itself stays enabled; only its two buttons and the comment view are toggled.
     */
    private void setAckFieldsState(boolean enabled) {
        this.mCommentView.setEnabled(enabled);
        this.mAckFalseRadio.setEnabled(enabled);
        this.mAckRealRadio.setEnabled(enabled);
    }

    private void updateImageAsync() {
        final Display display = this.getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();
        final IConnectionManager cm = this.getConnectionManager();

        // Builds the same request as onSaveAlarmImage, but the result is shown in the image button
        // instead of being stored.
        final ImageRequest ir = new ImageRequest<IAlarm>(mAlarm, true);

        final IImageTaskHandler taskHandler = new IImageTaskHandler<IAlarm>() {
            @Override
            public void onSuccess(ImageTask<IAlarm> imageTask, final Bitmap image, String imageId, IAlarm metadata) {
                mImageView.setImageBitmap(image);
            }

            @Override
            public void onNotModified(ImageTask<IAlarm> imageTask, IAlarm metadata) {
            }

            @Override
            public void onFailed(ImageTask<IAlarm> imageTask, IAlarm metadata, int errorMessageResourceId) {
                Toast.makeText( AlarmDetailsActivity.this, R.string.alarmImageFetchError, Toast.LENGTH_SHORT).show();
            }
        };

        final ImageTask it = new ImageTask<IAlarm>(taskHandler);

        it.execute(new IImageTaskArgs[]{ImageTaskArgs.createArgsForThumbnail(cm, ir, width, height)});
    }

    private IConnectionManager getConnectionManager() {
        return ((ISymphonyApplication) this.getApplication()).getConnectionManager();
    }

    /**
     * Loads the acknowledgement details on a background thread, then applies them on the UI thread
     * in onPostExecute.
     */
    private void updateAckDetailsAsync() {
        final AsyncTask<IAlarm, Void, IDetailedAlarm> task = new AsyncTask<IAlarm, Void, IDetailedAlarm>() {

            @Override
            protected IDetailedAlarm doInBackground(IAlarm... params) {
                // params[0] is mAlarm as it was when execute was called.
                return mAlarmRepository.getDetailedAlarm(params[0]);
            }

            @Override
            protected void onPostExecute(IDetailedAlarm detailedAlarm) {
                if (detailedAlarm == null) {
                    Toast.makeText( AlarmDetailsActivity.this, R.string.alarmDetailsFetchError, Toast.LENGTH_SHORT).show();
                }
                // A null result is still stored, after the toast, so updateViews clears and
                // disables the acknowledgement fields.
                mDetailedAlarm = detailedAlarm;
                updateViews();
            }
        };

        task.execute(mAlarm);
    }

    /**
     * @see Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Every pause attempts a save, including leaving through the save button or the action
        // bar's up button; only cancelChanges prevents it by clearing mDetailedAlarm first.
        saveAlarmAsync();
    }

    private void saveAlarmAsync() {
        // A local copy, so the work below uses one object even if the field is reassigned.
        IDetailedAlarm da = mDetailedAlarm;
        if (da == null) {
            return;
        }

        // if the user hasn't made any changes, don't save the details.
        String comment = this.mCommentView.getText().toString();
        // Maps the radios back to state codes, 1 for real, 2 for false and 0 for neither, matching
        // updateViews.
        int ackState;
        if (mAckRealRadio.isChecked()) {
            ackState = 1;
        } else if (mAckFalseRadio.isChecked()) {
            ackState = 2;
        } else {
            ackState = 0;
        }
        // For example, a stored state of 0 with the real radio now checked gives 1 != 0, so a save
        // is needed. A null stored comment always counts as changed, because equals(null) is
        // false.
        boolean saveNeeded = !comment.equals(da.getComment()) || ackState != da.getState();

        if (!saveNeeded) {
            return;
        }

        // The detailed alarm is changed in place before the background save, so a later pause
        // compares against the new values and does not save twice.
        da.setComment(comment);
        da.setState(ackState);

        saveAlarmAsync(da);
    }

    private void saveAlarmAsync(final IDetailedAlarm alarm) {
        final AsyncTask<IDetailedAlarm, Void, Boolean> task = new AsyncTask<IDetailedAlarm, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(IDetailedAlarm... params) {
                // The repository's result decides which toast onPostExecute shows.
                return mAlarmRepository.save(params[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The message is the saved or error string, a space, then the alarm id, e.g.
                // "<saved text> 42".
                String message = result
                        ? getResources().getString(R.string.alarmSaved) + " "
                        + alarm.getId()
                        : getResources().getString(R.string.alarmSaveError)
                        + " " + alarm.getId();
                Toast.makeText(AlarmDetailsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        };

        task.execute(alarm);
    }

    /**
     * Required by IGestureController; a single tap does nothing here.
     */
    public void onSingleTap() {

    }

    /**
     * A left swipe opens the application's next alarm after the current one; a right swipe opens
     * the previous one.
     */
    public void handleLeftSwipe() {
        final IAlarm alarm = ((ISymphonyApplication) getApplication()).getNextAlarm(mAlarm);
        switchToAlarm(alarm);
    }

    public void handleRightSwipe() {
        final IAlarm alarm = ((ISymphonyApplication) getApplication()).getPreviousAlarm(mAlarm);
        switchToAlarm(alarm);
    }

    private void switchToAlarm(IAlarm alarm) {
        Intent alarmDetailsIntent = new Intent(AlarmDetailsActivity.this, AlarmDetailsActivity.class);
        // The neighbour's id goes in the same extra getIdFromIntent reads, so the activity that
        // handles this intent loads that alarm on resume.
        alarmDetailsIntent.putExtra(SymphonyConstants.ALARM_ID, alarm.getId());
        startActivity(alarmDetailsIntent);
    }

}
