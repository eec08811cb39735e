/*
 * Runs the startup sequence that decides whether the app syncs show data, asks which show or group
 * to use, unlocks a locked show, or goes straight to the dashboard. onCreate may first refresh
 * group data, then continueSetup and setupLaunchScreen pick a path. That path leads either to an
 * auto-sync check and launchMainActivity, or to LaunchScreenSync, then connectivity and storage
 * checks, initializeApp, handleSync, appUpdateCheck and runSync. SyncEngine reports back through
 * the delegate methods and syncDone. An artificial delay timer and syncDone share the syncFinished
 * and launchNewActivity flags, so exactly one of them calls launchMainActivity. Flags kept in
 * several SharedPreferences files ("Prefs", "State_Prefs", "SlugPrefs", "GCM", "global_flags")
 * steer each step.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;

import com.talnora.android.followme.Conveniences.FMDatabaseConveniences;
import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.Sync.SyncConveniences;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Launch activity and sync delegate: SyncEngine calls syncDone when a sync ends and calls
 * updateStatus, setMaxProgress and setCurrentProgress while it runs. It receives these calls
 * because runSync registers this instance as the progress delegate.
 */
public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate, SyncEngine.ProgressDelegate {
    /**
     * Set to the running instance in onCreate, so getContext, the dialogs and static helpers all
     * use the latest launch activity.
     */
    static Context ctx;
    /**
     * Bitmap chosen by LaunchScreenSync for the full-screen image view; onStop sets it back to
     * null so the bitmap can be collected.
     */
    static Bitmap scaledImage;

    /**
     * Holds the show dialog's server choices in a fixed order: index 0 production, 1 staging, 2
     * custom URL. verifyAbbreviation and saveServerUrl read these by index.
     */
    private CheckBox[] chkArray;

    /**
     * Non-null only while the artificial delay is pending; syncDone treats a null timer as
     * permission to launch the main activity itself.
     */
    private Timer artificialDelayTimer;
    /**
     * True once a sync has finished with valid data and the main activity has not yet been
     * launched; cleared by whichever path does the launch.
     */
    private boolean launchNewActivity;
    private boolean syncFinished;

    /**
     * Taken from the "force_sync" flag in State_Prefs and forwarded to the shell screen as
     * "shellRefresh" when the group has no show abbreviation yet.
     */
    public static boolean shellRefreshRequested = false;

    /**
     * Set from the "AlternateSyncLook" feature in LaunchScreenSync.onPostExecute; it selects the
     * alternate progress view, status text, progress bar and cancel button.
     */
    private boolean alternateInterfaceEnabled = false;
    ProgressDialog loadingDialog;

    /**
     * Refreshed from SyncEngine.isExhibitorDevice on every handleSync call, so it reflects the
     * latest show record.
     */
    public static boolean isExhDevice;

    /**
     * Set by the Cancel button of the group update dialog; it stops onPostExecute from running
     * continueSetup a second time after Cancel has already run it.
     */
    private boolean cancelGroupUpdate = false;
    AsyncTask<Void, Void, Void> updateTask = null;

    public static Context getContext() {
        return ctx;
    }

    /**
     * Runs when SyncEngine ends a sync. If theme resources are missing, it offers Retry, which
     * restarts this activity in a new task with forced, undelayed, user-started sync extras, or
     * Cancel, which closes it. Otherwise it checks that the database, theme JSON and show record
     * are usable. If they are, it records the newest past alert and reloads ads. It then launches
     * the main activity only when the delay timer has already fired or was never started; while
     * the timer is alive, the flags it sets let the timer do the launch.
     */
    @Override
    public void syncDone() {
        if (!SyncEngine.verifyThemeResources(ctx)) {
            launchNewActivity = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(SyncEngine.localizeString(ctx, "ERROR", "ERROR"));
            builder.setMessage("Failed to download theme resources");
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "RETRY", "RETRY"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ctx, LaunchScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("force_sync", true);
                    intent.putExtra("no_delay", true);
                    intent.putExtra("user_sync", true);
                    ctx.startActivity(intent);
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(this, "CANCEL", "CANCEL"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            return;
        }

        // For a group (non-empty slug), the current show abbreviation is stored as a true key in
        // SlugPrefs. A pending "syncOpenMsaShell" request then sends the user back to the group
        // shell instead of the dashboard, and the request is cleared so it fires once.
        if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
            SharedPreferences p = ctx.getSharedPreferences("SlugPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            e.putBoolean(ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", ""), true);
            e.commit();

            if (p.getBoolean("syncOpenMsaShell", false)) {
                Intent intent = new Intent(this, ShellFragmentActivity.class);
                intent.putExtra("shellRefresh", extras != null && extras.getBoolean("shellRefresh"));
                startActivity(intent);
                finish();
                e.putBoolean("syncOpenMsaShell", false);
                e.commit();
                return;
            }
        }

        MapRouter.reloadRoutes();
        // Any missing piece of synced data means the sync did not produce a usable show. The bad
        // data is purged and launchNewActivity stays false, so the delay timer will not launch
        // either.
        if (!FMDatabase.isValidDatabase(this)
                || !SyncEngine.hasValidThemeJson(this)
                || SyncEngine.getShowRecord(this) == null) {

            ConnectivityCheck.showConnectionError(this,
                    SyncEngine.localizeString(this, "serverConnectionErrorTitle", "Unable to connect to server"),
                    SyncEngine.localizeString(this, "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."),
                     true, true);
            SyncEngine.purgeBadData(ctx);
            syncFinished = true;
            launchNewActivity = false;
        } else {
            launchNewActivity = true;
            syncFinished = true;
            FMDatabaseConveniences.resetTrackCache();
            ShowDatabase db = FMDatabase.getDatabase(this);
            // Alert dates are compared in epoch seconds, so dividing the current milliseconds by
            // 1000 makes the query pick the most recent alert dated before now. Its serverId is
            // saved as LatestAlertId; a failed query only logs.
            if (SyncEngine.downloadedUpdates()) {
                try {
                    QueryResults alert = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1",
                            new String[] { "" + (new Date().getTime() / 1000) });
                    if (alert.moveToFirst()) {
                        SharedPreferences.Editor ed = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit();
                        ed.putString("LatestAlertId", alert.getString(0));
                        ed.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            AdEngine.setEnabled(true);
            AdEngine.reload(this);

            // Both this method and the timer run on the UI thread. A null timer means it already
            // fired (or no_delay skipped it), so the launch has to happen here. Otherwise the
            // timer will see syncFinished and launchNewActivity true and launch when it fires.
            if (launchNewActivity && artificialDelayTimer == null) {
                launchNewActivity = false;
                launchMainActivity(false);
            } else {
                System.out.println("Sync finished, but timer appears to be alive");
            }
        }
    }

    /**
     * Starts the background pieces the rest of the app needs, then leaves the launch screen. A
     * "launch_uri" extra is handed to FMUriLauncher instead of opening the dashboard. When the
     * "screens" feature is on, which is the default, it opens the dashboard screen and passes
     * along the intent data and the user_sync, show_uri and alerturl extras. The activity always
     * finishes, even when no screen was started. background is true only when the auto-sync check
     * allows a background data sync.
     */
    private void launchMainActivity(boolean background) {
        if (!BootReceiver.installed) {
            BootReceiver.installAlarm(this);
        }

        DownloadsManager.startServiceIfNeeded(this);
        ConnectivityCheck.startServiceIfNeeded(this);

        this.runOnUiThread(new Runnable()  {
            public void run() {
                // Location updates start only if the database has GPS-located places or the server
                // provides location; it runs on the UI thread because this method is also reached
                // from timer and callback paths.
                if ((FMDatabase.isValidDatabase(ctx) && FMDatabase.queryHasResults(ctx, "SELECT serverId FROM places WHERE locationTechnology = 'gps'", null)) ||
                        MapsLocationProvider.getInstance(ctx).isLocationServerProvided()) {
                    MapsLocationProvider.getInstance(ctx).startUpdatingLocation(true);
                }
            }
        });

        Bundle extras = getIntent().getExtras();

        // URI specified, handle it and return
        if (extras != null && extras.containsKey("launch_uri")) {
            Uri uri = Uri.parse(extras.getString("launch_uri"));
            FMUriLauncher.launchUri(ctx, uri);

            finish();
            return;
        }

        if (SyncEngine.isFeatureEnabled(this, "screens", true)) {

            Intent intent = new Intent(this, ScreenRendererActivity.class);
            Uri intentData = getIntent().getData();
            if (intentData != null) {
                intent.setData(intentData);
            }
            intent.putExtra("name", "dashboard");
            if (extras != null && extras.containsKey("user_sync")) {
                intent.putExtra("user_sync", true);
            }
            if (extras != null && extras.containsKey("show_uri")) {
                intent.putExtra("show_uri", Uri.parse(extras.getString("show_uri")).toString());
            }
            if (extras != null && extras.containsKey("alerturl")) {
                intent.putExtra("alerturl", Uri.parse(extras.getString("alerturl")).toString());
            }
            // With background set and the "backgroundShowDataSync" feature on (default true), the
            // dashboard is told to start the show data sync itself, since this screen skipped it.
            boolean bgSyncEnabled = SyncEngine.isFeatureEnabled(this, "backgroundShowDataSync", true);
            if (background && bgSyncEnabled && bgSyncEnabled) {
                intent.putExtra("startBgSync", true);
            }
            // A forced sync has already shown this screen, so the dashboard's splash is turned off
            // in that case.
            intent.putExtra("disableSplash", (extras != null && extras.containsKey("force_sync")));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Every dialog prepared through the managed-dialog path also asks for a title-less, fullscreen
     * window, matching the launch screen's own fullscreen flag.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        logResumes = false;
        final Context context = ctx.getApplicationContext();
        try {
            // The token arrives later on the listener; a failed task only logs, and a successful
            // one stores the registration id and subscribes to the push channels. An
            // IllegalStateException from FirebaseMessaging.getInstance is reported silently so
            // launch goes on without push.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("FirebaseInstance", "getInstanceId failed", task.getException());
                                return;
                            }

                            if (task.isComplete()) {
                                String registrationId = task.getResult();
                                if (context != null) {
                                    PushNotificationService.setRegistrationId(context, registrationId);
                                    LaunchScreen.this.subscribeToAllChannels(context);
                                }
                            }
                        }
                    });
        } catch (IllegalStateException e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
        // The current orientation is pinned for the life of this screen; onDestroy releases it
        // back to SCREEN_ORIENTATION_USER.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        disableSplashScreen();

        // Announce boot completion on BlackBerry devices
        if (Device.isBlackBerry(this)) {
            Intent bootupIntent = new Intent();
            bootupIntent.setAction("com.talnora.android.followme.BB10_BOOT_COMPLETED");
            this.sendBroadcast(bootupIntent);
        }


        // On a paned tablet the content wrapper is set to full width and the secondary pane is
        // hidden below, together with the menu frame, so the launch image uses the whole screen.
        if (Theming.isPanesTablet(this)) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.activity_content_wrapper);

            LinearLayout.LayoutParams params;
            if (layout.getLayoutParams() != null) {
                params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        FrameLayout menuFrame = (FrameLayout) findViewById(R.id.menu_frame);
        menuFrame.setVisibility(View.GONE);

        if (Theming.isPanesTablet(this)) {
            View secondaryPane = findViewById(R.id.activity_secondary_content_wrapper);
            secondaryPane.setVisibility(View.GONE);
        }

        setContentView(R.layout.launch_screen);

        if (actionBar != null) {
            actionBar.hide();
        }

        // Detect and clean up if sync was interrupted
        SharedPreferences p = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        // An interrupted sync is only cleaned up for a group that already has a chosen show. The
        // show is deactivated and the flag cleared, so the partial data is not used and the
        // cleanup does not repeat.
        if (p.getBoolean("sync_incomplete", false) &&
                SyncEngine.slug(this).length() != 0 &&
                SyncEngine.abbreviation(this) != null &&
                SyncEngine.abbreviation(this).length() > 0) {
            ShowManagement.deactivateShow(this);

            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("sync_incomplete", false);
            editor.commit();
        }

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                LaunchScreen.this.cancelSync(null);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
            final SharedPreferences prefs = getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
            final boolean forceMsaSync = prefs.getBoolean("force_sync", false);
            // The group refresh needs a real connection: on no network, or on a captive network,
            // setup continues with the stored group data. forceMsaSync or a "force_sync" extra
            // skips the refresh, because the forced sync later in the flow covers it.
            if (!forceMsaSync && (extras == null || !extras.containsKey("force_sync")) && forceAfterDaysSinceOpen()) {
                ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                    @Override
                    public void onConnectionDetermined(boolean isConnected, boolean isCaptiveNetwork) {
                        if (isConnected && !isCaptiveNetwork) {
                            updateGroupsData();
                        } else {
                            if (!forceMsaSync && checkForcedShow()) {
                                return;
                            }

                            continueSetup();
                        }
                    }
                });
            } else {
                if (!forceMsaSync && checkForcedShow()) {
                    return;
                }
                continueSetup();
            }
        } else {
            continueSetup();
        }
    }

    /**
     * Downloads fresh group data on a background thread while a non-cancelable progress dialog
     * with a Cancel button is shown. Cancel marks the update cancelled, cancels the task and
     * continues setup at once. Otherwise setup continues after the download unless checkForcedShow
     * returns true. The dialog is built on the UI thread, and the earlier loading dialog is
     * dismissed once it shows.
     */
    private void updateGroupsData() {
        updateTask = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                cancelGroupUpdate = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(LaunchScreen.this);
                        progressDialog.setMessage(SyncEngine.localizeString(LaunchScreen.this, "Downloading Updates", "Downloading Updates"));
                        progressDialog.setCancelable(false);
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is set before cancelling, so a completion that races
                                // with the click still sees it in onPostExecute and does not call
                                // continueSetup twice.
                                cancelGroupUpdate = true;
                                if (updateTask != null) {
                                    updateTask.cancel(true);
                                }
                                dialog.dismiss();
                                continueSetup();
                            }
                        });
                        progressDialog.show();
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ShellUtils.updateShellData(LaunchScreen.this);
                } catch (Exception e) {
                    // The stored group data stays, and setup goes on as it does offline
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                if (!cancelGroupUpdate && !checkForcedShow()) {
                    continueSetup();
                }
            }
        };
        updateTask.execute();
    }

    /**
     * Single entry into the launch flow after the optional group refresh; the ad refresh handler
     * of ScreenRendererFragment is reset before setupLaunchScreen decides on the path.
     */
    private void continueSetup() {
        ScreenRendererFragment.resetAdRefreshHandler();
        setupLaunchScreen();
    }

    /**
     * Copies the text typed into a watched field into the given target field, with every
     * underscore replaced by a hyphen. For example, typing "my_show" in the abbreviation field
     * fills the URL scheme field with "my-show".
     */
    private class AbbreviationChangeListener implements TextWatcher {

        EditText editText;

        public AbbreviationChangeListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            editText.setText(s.toString().replaceAll("_", "-"));
        }
    }

    /**
     * Chooses the next step. A group with no show picked yet goes to the group shell, carrying
     * "shellRefresh" and "abbreviation". A valid local show, when no sync is forced, goes through
     * the auto-sync check and either launches directly or syncs on this screen. Everything else
     * runs LaunchScreenSync, which always ends in a sync or a setup dialog.
     */
    protected void setupLaunchScreen() {
        Bundle extras = getIntent().getExtras();

        final SharedPreferences prefs = getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
        shellRefreshRequested = prefs.getBoolean("force_sync", false);

        if (SyncEngine.slug(this).length() != 0 &&
                (SyncEngine.abbreviation(this) == null ||
                        SyncEngine.abbreviation(this).length() == 0)) {
            Intent i = new Intent(this, ShellFragmentActivity.class);
            if (extras != null) {
                if (extras.containsKey("shellRefresh")) {
                    i.putExtra("shellRefresh", extras.getBoolean("shellRefresh"));
                    // An explicit shellRefresh extra overrides the stored force_sync flag, so the
                    // flag is not also applied below.
                    shellRefreshRequested = false;
                }
                if (extras.containsKey("abbreviation")) {
                    i.putExtra("abbreviation", extras.getString("abbreviation"));
                }
            }
            if (shellRefreshRequested) {
                i.putExtra("shellRefresh", true);
            }
            shellRefreshRequested = false;
            startActivity(i);
            finish();
            return;
        } else {
            // A sync is forced either by the intent extra or by the "force_sync" flag in
            // State_Prefs, which runSync later clears.
            boolean forceSync = (extras != null && extras.containsKey("force_sync")) ||
                    prefs.getBoolean("force_sync", false);

            if (FMDatabase.isValidDatabase(ctx)
                    && SyncEngine.hasValidThemeJson(ctx)
                    && SyncEngine.getShowRecord(ctx, false, false) != null
                    && !forceSync) {
                // onContinue means data may be synced: with background sync enabled the dashboard
                // syncs by itself, otherwise this screen runs LaunchScreenSync. onSkip opens the
                // dashboard without a sync after caching screens in the background. onAbort does
                // nothing.
                SyncConveniences.performAutoSyncCheck(ctx, new SyncConveniences.SyncCheckCallback() {
                    @Override
                    public void onContinue() {
                        if (SyncEngine.isFeatureEnabled(ctx, "backgroundShowDataSync", true)) {
                            // Sync stats
                            if (SyncEngine.slug(ctx) != null && SyncEngine.slug(ctx).length()>0) {
                                Log.d("LaunchScreen", "Syncing Shell Stats");
                                ShellUtils.syncStats(getApplicationContext(), null);
                            }

                            launchMainActivity(true);
                        } else {
                            new LaunchScreenSync(forceSync).execute();
                        }
                    }

                    @Override
                    public void onSkip() {
                        if (SyncEngine.slug(ctx) != null && SyncEngine.slug(ctx).length()>0) {
                            Log.d("LaunchScreen", "Syncing Shell Stats");
                            ShellUtils.syncStats(getApplicationContext(), null);
                        }
                        ScreenConveniences.backgroundCache(ctx.getApplicationContext());
                        launchMainActivity(false);
                    }

                    @Override
                    public void onAbort() {}
                });
            } else {
                // Not a background sync
                new LaunchScreenSync(forceSync).execute();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the image view and the static bitmap on stop drops the only references this
        // class holds to the large launch bitmap.
        ImageView iv = (ImageView) findViewById(R.id.image);
        iv.setImageBitmap(null);

        scaledImage = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Dismisses and forgets the first-run loading dialog; it is called from several paths, so it
     * accepts a dialog that is missing or already hidden.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Prepares the sync screen and starts the sync chain through appUpdateCheck. The progress view
     * stays hidden until the artificial delay ends, so the launch or sponsor image shows on its
     * own first. With a "no_delay" extra there is no timer and the progress view appears at once.
     * The delay also lets syncDone and the timer agree on who launches the main activity.
     */
    public void handleSync() {
        if (SyncEngine.slug(this) != null && SyncEngine.slug(this).length() > 0) {
            Log.d("LaunchScreen", "Syncing Shell Stats");
            ShellUtils.syncStats(getApplicationContext(), null);
        }

        Bundle extras = getIntent().getExtras();

        syncFinished = false;

        final LinearLayout progressView;

        if (alternateInterfaceEnabled)
            progressView = (LinearLayout) findViewById(R.id.progress_view_alt);
        else
            progressView = (LinearLayout) findViewById(R.id.progress_view);

        if (alternateInterfaceEnabled) {
            // Positioning is posted so it runs after layout, when the container and progress view
            // heights are known. For example, AlternateSyncHeightPercentage 25 gives 0.25; with a
            // 1000 px container and a 200 px progress view, the free space is 800 px and the top
            // margin is 200 px. Values outside 0 to 100 leave the view where it is.
            progressView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        float fpInterfaceLocation = (float) SyncEngine.getShowRecord(LaunchScreen.this).optJSONObject("features").optDouble("AlternateSyncHeightPercentage", 0.0);
                        fpInterfaceLocation /= 100;

                        // Invalid value for what this number is supposed to represent, ignore it
                        if (fpInterfaceLocation < 0.0f || fpInterfaceLocation > 1.0f)
                            return;

                        int containerHeight = ((RelativeLayout) findViewById(R.id.launch_screen_root_layout)).getHeight();


                        int progressViewHeight = progressView.getHeight();

                        int topPosition = containerHeight - progressViewHeight;

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
                        params.setMargins(0, (int)(topPosition * fpInterfaceLocation), 0, 0);
                        progressView.setLayoutParams(params);

                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                }
            });
        } else
            progressView.setBackgroundResource(R.drawable.progress_background);


        boolean canSponsorLaunch = false;
        boolean canSponsorGraphic = false;

        // Only one sponsor source counts: the legacy single sponsor launch URL when there are not
        // several sponsor graphics, otherwise whether SponsorGraphics wants to show its next
        // graphic now. Either one lengthens the delay.
        if (!SponsorGraphics.hasMultipleSponsorLaunchGraphics(this)) {
            canSponsorLaunch = hasLegacySponsorLaunch(this, true);
        } else {
            canSponsorGraphic = SponsorGraphics.shouldShowGraphic(ctx, false);
        }

        boolean disableArtificial = false;
        if (extras != null && extras.containsKey("no_delay")) {
            disableArtificial = true;
        } else {

            // Without a sponsor, the delay is "sponsor_resume_duration" seconds; with one, it is
            // twice "sponsor_launch_duration". In both cases 1.5 is passed as the fallback, giving
            // 1500 ms or 3000 ms. When it fires, the timer launches the main activity if the sync
            // already succeeded, does nothing if the sync failed, or reveals the progress view if
            // the sync is still running.
            artificialDelayTimer = new Timer();
            artificialDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // On the UI thread, as syncDone, so only one of them launches the main activity
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The timer is cancelled and set to null before the flags are checked,
                            // so a syncDone that runs after this sees no timer and launches
                            // itself.
                            artificialDelayTimer.cancel();
                            artificialDelayTimer = null;
                            if (syncFinished) {
                                if (launchNewActivity) {
                                    launchMainActivity(false);
                                    System.out.println("Launching main activity from timer");
                                } else {
                                    System.out.println("Sync finished, but launchNewActivity is false");
                                }
                            } else {
                                System.out.println("Displaying progress bar...");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setVisibility(View.VISIBLE);
                                        dismissLoadingDialog();
                                    }
                                });
                            }
                        }
                    });
                }
            }, (long) (1000 * (((!canSponsorLaunch && !canSponsorGraphic)?
                    SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) :
                    SyncEngine.positiveFloatNamed(this, "sponsor_launch_duration", 1.5f) * 2))));
        }

        isExhDevice = SyncEngine.isExhibitorDevice(this);

        // Starts the app update check, which continues into runSync; the visibility set just below
        // therefore applies while the sync is under way.
        appUpdateCheck();

        // Without the delay the progress is shown at once, otherwise the timer reveals it
        if (disableArtificial) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces this screen with the unlock screen; the flow continues there rather than syncing.
     */
    private void handleUnlock() {
        Intent unlockIntent = new Intent(this, UnlockActivity.class);
        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(unlockIntent);
        finish();
    }

    /**
     * Runs after the storage check passes. For a locked show it marks that the app has left
     * preview and requires an unlock: an "unlocked" extra records the unlock permanently,
     * otherwise the unlock screen opens and no sync starts. A group keeps the flags in its shell
     * "Prefs" and a single show in this activity's own preferences. Unlocked or unlocked-free
     * shows go on to handleSync.
     */
    private void initializeApp() {
        // unlock logic
        if (SyncEngine.showLocked(this)) {
            SharedPreferences prefs;

            if (SyncEngine.slug(this).length() > 0) { // MSA version of locking always uses its own shell prefs
                prefs = ShellUtils.getSharedPreferences(this, "Prefs", 0);
            }	else { // Non MSA version uses default shared prefs
                prefs = getPreferences(0);
            }
            prefs.edit().putBoolean("outOfPreview", true).commit();

            if (!prefs.contains("unlocked")) {
                Bundle extras = getIntent().getExtras();
                if (extras != null && extras.containsKey("unlocked")) {
                    prefs.edit().putBoolean("unlocked", true).commit();
                } else {
                    handleUnlock();
                    return;
                }
            }

            handleSync();
        } else {
            handleSync();
        }
    }

    /**
     * Shows the setup dialog for choosing a show abbreviation or a group slug, a URL scheme, the
     * server (production, staging or custom URL), a "rot" toggle, tablet multi-pane mode and a
     * show lock. OK checks that a custom URL is filled in when chosen and that the device has a
     * usable connection, then hands every value to verifyAbbreviation. A missing custom URL
     * reopens the dialog.
     */
    public void showAbbreviationDialog() {
        LayoutInflater factory = LayoutInflater.from(ctx);
        final View view = factory.inflate(R.layout.abbr_dialog, null);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText("Please enter which show abbreviation or group slug to use. (Leave blank for " + getString(R.string.default_show) + ")");

        final EditText etAbbr = (EditText) view.findViewById(R.id.username);
        etAbbr.setHint("Show Abbreviation");
        etAbbr.setTransformationMethod(null);

        final EditText etSlug = (EditText) view.findViewById(R.id.unlock_code);
        etSlug.setHint("Slug");
        etSlug.setTransformationMethod(null);

        final EditText etUrlScheme = (EditText) view.findViewById(R.id.urlscheme);
        etUrlScheme.setVisibility(View.VISIBLE);
        etUrlScheme.setHint("Urlscheme (def: " + ctx.getString(R.string.fm_shortcode) + ")");

        // ROT
        View rotLayout = view.findViewById(R.id.rotLayout);
        // The "rot" toggle's state is passed to verifyAbbreviation and saved as the "rot"
        // preference.
        rotLayout.setVisibility(View.VISIBLE);
        final ToggleButton rotToggle = (ToggleButton) view.findViewById(R.id.toggleRot);
        rotToggle.setVisibility(View.VISIBLE);


        final ToggleButton tabletToggle = (ToggleButton) view.findViewById(R.id.toggleTabletMode);
        // The multi-pane toggle is only shown on tablets that allow it, and starts from the saved
        // "multiPane" setting. Elsewhere it stays unchecked, so verifyAbbreviation saves false.
        if (Device.isTablet(this) && Theming.isMultiPaneAllowed(this)) {
            View tabletLayout = view.findViewById(R.id.tabletLayout);
            tabletLayout.setVisibility(View.VISIBLE);

            SharedPreferences shellPrefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
            tabletToggle.setChecked(shellPrefs.getBoolean("multiPane", false));
        }


        // Allow locking a show so that a generic lock can be enabled
        View lockedLayout = view.findViewById(R.id.lockedLayout);
        lockedLayout.setVisibility(View.VISIBLE);
        final ToggleButton lockToggle = (ToggleButton) view.findViewById(R.id.toggleLocked);
        // Locking applies to a single show only: with a slug entered, the toggle springs back. A
        // blank abbreviation falls back to the default show. Turning it on stores "locked" in that
        // show's own "Prefs" and downloads its lock data; turning it off removes the flag.
        lockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                String abbreviation = etAbbr.getText().toString();
                String slug = etSlug.getText().toString();
                if (checked) {
                    if (slug.length() > 0) {
                        Toast.makeText(LaunchScreen.this, "An MSA cannot be locked", Toast.LENGTH_LONG).show();
                        lockToggle.setChecked(false);
                        return;
                    }
                    if (abbreviation.length() < 1) {
                        abbreviation = getString(R.string.default_show);
                        Toast.makeText(LaunchScreen.this, "No abbreviation specified, using default: " + abbreviation, Toast.LENGTH_LONG).show();
                    }
                    ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs", 0, abbreviation).edit().putBoolean("locked", true).apply();
                    downloadLockdata(abbreviation);
                } else {
                    ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs", 0, abbreviation).edit().remove("locked").apply();
                }
            }

        });

        /* Prepare text changed listeners */
        final AbbreviationChangeListener listener1 = new AbbreviationChangeListener(etUrlScheme);
        // Both watchers write into the URL scheme field, so whichever of abbreviation or slug was
        // edited last sets the suggested scheme.
        etAbbr.addTextChangedListener(listener1);

        final AbbreviationChangeListener listener2 = new AbbreviationChangeListener(etUrlScheme);
        etSlug.addTextChangedListener(listener2);

        /* Prepare checkbox click listeners */
        chkArray = new CheckBox[3];
        // The three checkboxes act as radio buttons: a click checks the clicked one and unchecks
        // the others by id, and the custom URL field shows only while the custom choice is
        // checked.
        chkArray[0] = (CheckBox) view.findViewById(R.id.chkProd);
        chkArray[1] = (CheckBox) view.findViewById(R.id.chkStaging);
        chkArray[2]= (CheckBox) view.findViewById(R.id.chkCustom);
        final int checkedIdCustomUrl = chkArray[2].getId();
        final EditText etCustomUrl = (EditText) view.findViewById(R.id.etCustomUrl);
        etCustomUrl.setHint(getString(R.string.server_m_url_staging));

        View.OnClickListener oclCB = new View.OnClickListener()
        {
            public void onClick(View currentCB)
            {
                int currentCBId = currentCB.getId();
                for(int i=0; i < LaunchScreen.this.chkArray.length; ++i)
                {
                    CheckBox cb = LaunchScreen.this.chkArray[i];
                    if(cb.getId() == currentCBId)
                        cb.setChecked(true);
                    else
                        cb.setChecked(false);
                }

                if (currentCBId == checkedIdCustomUrl) {
                    etCustomUrl.setVisibility(View.VISIBLE);
                } else {
                    etCustomUrl.setVisibility(View.GONE);
                }
            }
        };

        View permissionsView = view.findViewById(R.id.newStagingLayout);
        permissionsView.setVisibility(View.VISIBLE);
        chkArray[0].setOnClickListener(oclCB);
        chkArray[1].setOnClickListener(oclCB);
        chkArray[2].setOnClickListener(oclCB);

        // The title shows the app name and the version reported by SyncEngine.getFMVersion.
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(
                "Which Show? " + getString(R.string.app_name) + " V" + SyncEngine.getFMVersion(ctx))
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        if (chkArray[2].isChecked() && etCustomUrl.getText().toString().trim().length() < 1) {
                            Toast.makeText(LaunchScreen.this, "Please Enter a custom url...", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            showAbbreviationDialog();
                        } else {
                            ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {
                                @Override
                                public void onConnectionDetermined(boolean isConnected, boolean isCaptiveNetwork) {
                                    // A captive network gets its own message about Wifi login or
                                    // terms, separate from having no connection at all; in both
                                    // error cases the dialog is not reopened.
                                    if (isConnected && !isCaptiveNetwork) {
                                        verifyAbbreviation(dialog, etUrlScheme.getText(), etAbbr.getText(), etSlug.getText(), etCustomUrl.getText(),
                                               rotToggle.isChecked(), tabletToggle.isChecked());
                                    } else if (isCaptiveNetwork) {
                                        ConnectivityCheck.showConnectionError(
                                                LaunchScreen.this,
                                                SyncEngine.localizeString(LaunchScreen.this, "onCapturedWifiTitle", "Unable to connect to server"),
                                                SyncEngine.localizeString(LaunchScreen.this, "onCapturedWifiBody", "You may be on a Wifi connection that requires login credentials or an acceptance of terms."),
                                                false, false);
                                    } else {
                                        ConnectivityCheck.showConnectionError(
                                                LaunchScreen.this,
                                                SyncEngine.localizeString(LaunchScreen.this, "noConnectionTitle", "Unable to connect to the internet"),
                                                SyncEngine.localizeString(LaunchScreen.this, "noConnectionBody", "Please check that you have either a Wifi connection or access to the cellular data network and try again."),
                                                false, false);
                                    }
                                }
                            });
                        }
                    }
                }).create();
        dialog.show();
    }

    /**
     * Fetches the lock configuration for the given show on a background thread. On the UI thread
     * it then reports whether it arrived and starts caching its logo image, so the unlock screen
     * has them offline.
     */
    protected void downloadLockdata(final String abbr) {
        new AsyncTask<Void, Void, JSONObject>() {
            Context ctx = getApplicationContext();
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject lockData = UnlockActivity.downloadLockData(ctx, abbr);
                return lockData;
            }

            protected void onPostExecute(JSONObject lockData) {
                if (lockData == null) {
                    Toast.makeText(ctx, "Invalid or missing lock configuration.", Toast.LENGTH_LONG).show();
                } else {
                    String logoUrl = lockData.optString("logo");
                    if (logoUrl != null) {
                        ImageCaching.imageForURL(ctx, logoUrl, true);
                    }
                    Toast.makeText(ctx, "Lock configuration cached.", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Checks the chosen show or group against the server before saving it, then continues setup.
     * The base URL is production unless dev mode is on and production is not checked, in which
     * case it is the custom URL or staging. An abbreviation is checked against
     * apiUrl/api/<abbr>/data/currentVersion and then passes through the storage check into
     * initializeApp. A slug is checked against apiUrl/groups/<slug> and then opens the group
     * shell. Both fields filled, or a failed check, reopens the dialog. Both blank saves the
     * default show without any check.
     */
    protected void verifyAbbreviation(DialogInterface dialog, Editable urlScheme, Editable abbreviation, Editable slug, Editable customUrl,
                                      boolean restOfTheInternet, boolean tabletMode) {
        SharedPreferences globalPrefs = ShellUtils.getShellSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = globalPrefs.edit();

        final String scheme = urlScheme != null && urlScheme.length() > 0 ? urlScheme.toString() : null;

        String apiUrl = "";

        if (SyncEngine.isDevMode(ctx) && !chkArray[0].isChecked()) {
            apiUrl += chkArray[2].isChecked() ? customUrl.toString().trim() : ctx.getString(R.string.server_m_url_staging);
        } else {
            apiUrl += ctx.getString(R.string.server_m_url);
        }
        if (abbreviation.toString().length() > 0 && slug.toString().length() == 0) {
            CheckAbbrevationTask checkAbbreviation = new CheckAbbrevationTask(apiUrl + "/api/" + abbreviation.toString() + "/data/currentVersion") {
                // The answer is taken on the UI thread once the check is done, which it does not block
                @Override
                protected void onPostExecute(Boolean success) {
                    try {
                        if (success == true) {
                            saveServerUrl(editor, customUrl);
                            editor.putBoolean("rot", restOfTheInternet);
                            // Underscores become hyphens before storing, matching the form the URL
                            // scheme field gets from AbbreviationChangeListener.
                            editor.putString("fm_abbreviation", abbreviation.toString().replace("_", "-"));
                            if (scheme != null) {
                                editor.putString("urlscheme", scheme);
                            }
                            editor.commit();
                            FMApplication.updateRollbarCustomData(LaunchScreen.this);
                            SyncConveniences.performDeviceStorageCheck(LaunchScreen.this, new StorageSpaceCheckCallback(), true);
                        } else {
                            Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            showAbbreviationDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            checkAbbreviation.execute();
        } else if (slug.toString().length() > 0 && abbreviation.toString().length() == 0) {
            CheckAbbrevationTask check = new CheckAbbrevationTask(apiUrl + "/groups/" + slug.toString()) {
                @Override
                protected void onPostExecute(Boolean success) {
                    try {
                        if (success == true) {
                            saveServerUrl(editor, customUrl);
                            editor.putString("fm_slug", slug.toString());
                            editor.putBoolean("rot", restOfTheInternet);
                            if (scheme != null) {
                                editor.putString("urlscheme", scheme);
                            }
                            editor.commit();
                            Intent intent = new Intent(LaunchScreen.this, ShellFragmentActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Toast.makeText(ctx, "Invalid slug", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            showAbbreviationDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            check.execute();
        } else if (slug.toString().length() > 0 && abbreviation.toString().length() > 0) {
            Toast.makeText(ctx, "Enter either an abbreviation or a slug.", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            showAbbreviationDialog();
        } else { //Abbreviation is blank
            // A blank abbreviation with no slug selects the app's default show and needs no server
            // check.
            editor.putBoolean("rot", restOfTheInternet);
            saveServerUrl(editor, customUrl);
            editor.putString("fm_abbreviation", getString(R.string.default_show));
            if (scheme != null) {
                editor.putString("urlscheme", scheme);
            }
            editor.commit();
            FMApplication.updateRollbarCustomData(this);
            SyncConveniences.performDeviceStorageCheck(this, new StorageSpaceCheckCallback(), true);
        }

        // The multi-pane choice is written here, right away and whatever the result, while both
        // server checks are still running.
        globalPrefs.edit().putBoolean("multiPane", tabletMode).commit();
    }

    /**
     * Stores the server choice from the checkboxes. Production clears "staging"; staging sets it;
     * custom sets it and stores the trimmed custom API URL. With no box checked, nothing is
     * written.
     */
    private void saveServerUrl(SharedPreferences.Editor editor, Editable customUrl) {
        if (chkArray[0].isChecked()) {
            editor.putBoolean("staging", false);
        } else if (chkArray[1].isChecked()) {
            editor.putBoolean("staging", true);
        } else if (chkArray[2].isChecked()) {
            editor.putBoolean("staging", true);
            editor.putString("customStagingAPIUrl", customUrl.toString().trim());
        }
    }

    /**
     * Result handler for the device storage check: continuing or skipping both move on to
     * initializeApp, and aborting closes the launch screen.
     */
    class StorageSpaceCheckCallback implements SyncConveniences.SyncCheckCallback {
        @Override
        public void onContinue() {
            initializeApp();
        }

        @Override
        public void onSkip() {
            initializeApp();
        }

        @Override
        public void onAbort() {
            dismissLoadingDialog();
            finish();
        }
    }

    /**
     * Picks and shows the launch image off the UI thread, then runs the connectivity check that
     * decides whether to sync, ask for a show, or open the dashboard offline. The loading dialog
     * opens only for a group that has never synced, meaning no "last_sync_date" in its prefs.
     */
    class LaunchScreenSync extends AsyncTask<Void, Void, Boolean> {
        boolean forceSync;
        JSONObject show;
        float bitmapWidth;
        float bitmapHeight;
        public LaunchScreenSync (boolean forceSync) {
            this.forceSync = forceSync;
        }

        @Override
        protected void onPreExecute() {
            View content = findViewById(android.R.id.content);
            content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            SharedPreferences prefs = ShellUtils.getSharedPreferences(LaunchScreen.this, "Prefs", Context.MODE_PRIVATE);
            if (!prefs.contains("last_sync_date") &&
                    SyncEngine.slug(LaunchScreen.this) != null && SyncEngine.slug(LaunchScreen.this).length() > 0) {
                loadingDialog = new ProgressDialog(LaunchScreen.this);
                loadingDialog.setMessage(SyncEngine.localizeString(LaunchScreen.this, "Loading...", "Loading..."));
                loadingDialog.setCancelable(true);
                loadingDialog.show();
            }
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // Each image source below is tried only while none has loaded yet, and each load
            // failure, out-of-memory included, is reported silently. The next source is then
            // tried, and the screen may end up with no image at all.
            show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
            scaledImage = null;
            boolean shouldCache = false;
            boolean loadedImage = false;
            float screenWidth = getResources().getDisplayMetrics().widthPixels;
            float screenHeight = getResources().getDisplayMetrics().heightPixels;

            // Target decode size: the short side becomes 1152 on screens whose short side is under
            // 1152, otherwise the height becomes 2048, keeping the screen's aspect ratio. For
            // example, 1080x1920 gives 1152x2048, and 1440x2560 gives 1152x2048 as well.
            if (Math.min(screenWidth, screenHeight) < 1152) {
                bitmapWidth = 1152;
                bitmapHeight = bitmapWidth * (screenHeight / screenWidth);
            } else {
                bitmapHeight = 2048;
                bitmapWidth = bitmapHeight * (screenWidth / screenHeight);
            }

            // A sponsor image is only shown when a sync is forced: the single legacy sponsor
            // launch image, logged as a sponsor view, or the next of several sponsor graphics.
            // Only a sponsor image makes the return value true.
            if (forceSync && show != null) {
                boolean multiSponsorGraphics = SponsorGraphics.hasMultipleSponsorLaunchGraphics(LaunchScreen.this);
                if (!multiSponsorGraphics && hasLegacySponsorLaunch(LaunchScreen.this, true)) {
                    try {
                        scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "sponsor", show.optJSONObject("graphics"), shouldCache);
                        UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
                        loadedImage = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } catch (java.lang.OutOfMemoryError e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                } else if (multiSponsorGraphics) {
                    try {
                        scaledImage = SponsorGraphics.loadNextSponsorBitmap(LaunchScreen.this);
                        loadedImage = scaledImage != null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } catch (java.lang.OutOfMemoryError e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                }
            }
            // Fallback order when no sponsor image loaded: the initial launch image when there are
            // no show graphics or no slug; then the show's own offline launch image from its
            // graphics; then the packaged launch_screen drawable at the size computed above.
            if (!loadedImage) {
                // show the initial launch image when there are no show graphics or no slug
                if (show == null || show.optJSONObject("graphics") == null || SyncEngine.slug(ctx) == null || SyncEngine.slug(ctx).length() < 1) {
                    try {
                        scaledImage = SyncEngine.initialLaunchImage(LaunchScreen.this, "launch");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } catch (java.lang.OutOfMemoryError e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }


                }

                // if the theme.json has been loaded, check if an offline launch is available
                if (scaledImage == null && show != null && show.optJSONObject("graphics") != null) {
                    try {
                        scaledImage = SyncEngine.fullScreenImage(LaunchScreen.this, "launch", show.optJSONObject("graphics"), shouldCache);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } catch (java.lang.OutOfMemoryError e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                }
                // display default launch from res
                if (scaledImage == null) {
                    try {
                        scaledImage = Image.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen, (int) bitmapWidth, (int) bitmapHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    } catch (java.lang.OutOfMemoryError e) {
                        e.printStackTrace();
                        FMApplication.handleSilentException(e);
                    }
                }
            }

            return loadedImage;
        }


        @Override
        protected void onPostExecute(Boolean loadedImage) {
            // The alternate look is decided here, before handleSync and the progress callbacks,
            // which rely on this flag to pick the alternate views.
            alternateInterfaceEnabled = SyncEngine.isFeatureEnabled(LaunchScreen.this, "AlternateSyncLook", false);

            Button cancelButton;

            if (alternateInterfaceEnabled)
                cancelButton = (Button) findViewById(R.id.cancel_button_alt);
            else
                cancelButton = (Button) findViewById(R.id.cancel_button);

            cancelButton.setText(SyncEngine.localizeString(LaunchScreen.this, "Cancel"));

            if (Device.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
                cancelButton.setTextColor(Color.WHITE);
            }

            updateStatus(SyncEngine.localizeString(LaunchScreen.this, "Downloading Updates", "Downloading Updates"));
            ImageView iv = (ImageView) findViewById(R.id.image);

            // Scale type choice: FIT_XY stretches any image that fits the screen and any
            // non-square image. For example, with a 1080x1920 screen, a 1000x1000 image stretches,
            // a 2000x1000 image stretches, and a 2000x2000 image is centered unscaled.
            if (scaledImage != null && !scaledImage.isRecycled()) {
                int width = SyncEngine.getScreenWidth(ctx);
                int height = SyncEngine.getScreenHeight(ctx);
                int newWidth = scaledImage.getWidth();
                int newHeight = scaledImage.getHeight();
                // Only square images larger than the screen are centered unscaled
                if ((newWidth <= width && newHeight <= height) || newWidth != newHeight) {
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    iv.setScaleType(ImageView.ScaleType.CENTER);
                }

                iv.setImageBitmap(scaledImage);
            }

            boolean forceSync = false;

            if (getIntent().getExtras() != null) {
                forceSync = getIntent().getExtras().containsKey("force_sync");
            }

            // onContinue asks for a show when none is chosen, otherwise runs the storage check on
            // the way to initializeApp and the sync. onSkip opens the dashboard without syncing
            // and passes user_sync along. onAbort closes the screen.
            SyncConveniences.performSyncConnectivityCheck(LaunchScreen.this, forceSync, new SyncConveniences.SyncCheckCallback() {
                @Override
                public void onContinue() {
                    if (SyncEngine.abbreviation(LaunchScreen.this) == null) {
                        showAbbreviationDialog();
                    } else {
                        SyncConveniences.performDeviceStorageCheck(LaunchScreen.this, new StorageSpaceCheckCallback(), true);
                    }
                }

                @Override
                public void onSkip() {
                    dismissLoadingDialog();

                    Intent intent = new Intent(LaunchScreen.this, ScreenRendererActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("name", "dashboard");
                    Bundle extras = getIntent().getExtras();
                    if (extras != null && extras.containsKey("user_sync")) {
                        intent.putExtra("user_sync", true);
                    }
                    startActivity(intent);

                    LaunchScreen.this.finish();
                }

                @Override
                public void onAbort() {
                    dismissLoadingDialog();
                    finish();
                }
            });
        }
    }

    /**
     * Checks whether a URL answers a GET with HTTP 200. Any other status, and any exception while
     * connecting, counts as false; subclasses read the result in onPostExecute.
     */
    private class CheckAbbrevationTask extends AsyncTask<Void, Void, Boolean> {

        String url;

        public CheckAbbrevationTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                int code = connection.getResponseCode();
                connection.disconnect();

                if (code == HttpURLConnection.HTTP_OK) {
                    return true;
                }
                return false;
            } catch (Exception e) {

            }

            return false;
        }


    }

    @Override
    public void initDialog() {
        dismissLoadingDialog();
    }

    @Override
    public void updateStatus(String message) {
        TextView tv;

        if (alternateInterfaceEnabled)
            tv = (TextView) findViewById(R.id.status_text_view_alt);
        else
            tv = (TextView) findViewById(R.id.status_text_view);

        tv.setText(message);

        if (alternateInterfaceEnabled && tv.getLineCount() > 1 && message.length() > 4) {
            tv.setText(message.substring(0, tv.getLayout().getLineEnd(0) - 3) + "...");
        }
    }

    @Override
    public void setMaxProgress(int max) {
        ProgressBar pb;
        if (alternateInterfaceEnabled)
            pb = (ProgressBar) findViewById(R.id.progress_alt);
        else
            pb = (ProgressBar) findViewById(R.id.progress);

        pb.setMax(max);
    }

    @Override
    public void setCurrentProgress(int progress) {
        // The first progress update means the sync is visibly running, so the loading dialog is no
        // longer needed.
        dismissLoadingDialog();

        ProgressBar pb;
        if (alternateInterfaceEnabled)
            pb = (ProgressBar) findViewById(R.id.progress_alt);
        else
            pb = (ProgressBar) findViewById(R.id.progress);

        pb.setProgress(progress);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reports whether the show record has a legacy "sponsor_launch_url". With useMemCache, it also
     * makes sure the image is cached. If the cache lookup returns nothing, caching starts; if it
     * returns a bitmap, that bitmap was only a probe and is recycled at once.
     */
    public static boolean hasLegacySponsorLaunch(Context ctx, boolean useMemCache) {
        boolean legacySponsorLaunch = false;
        JSONObject show = SyncEngine.getShowRecord(ctx, false, false);
        if (show != null && show.has("sponsor_launch_url")) {
            legacySponsorLaunch = true;
            if (useMemCache) {
                Bitmap bmp = ImageCaching.imageForURL(ctx, show.optString("sponsor_launch_url"), false);
                if (bmp == null) {
                    ImageCaching.cacheURL(ctx, show.optString("sponsor_launch_url"), null);
                } else {
                    bmp.recycle();
                }
            }
        }
        return legacySponsorLaunch;
    }

	/**
	 * Sets SyncEngine's cancelled flag, which the running sync reads; this method only shows
	 * "Cancelling..." and leaves the rest to the sync. It is wired to the back button and takes a
	 * View, so a layout click handler can also call it.
	 */
	public void cancelSync(View v) {
        SyncEngine.cancelled  = true;
        updateStatus(SyncEngine.localizeString(this, "Cancelling..."));
    }

    public void appUpdateCheck() {
        // A pending update-check flag skips the app update check once and forces the sync
        SharedPreferences p = ShellUtils.getAppPreferences(this, "global_flags", Context.MODE_PRIVATE);
        // Without the flag, the app update check runs: continuing or skipping starts a normal
        // sync, and aborting closes the screen. With the flag, it is cleared first, so the bypass
        // happens once, and then a forced sync runs.
        if (!p.getBoolean("shell_update_check", false)) {
            SyncConveniences.performAppUpdateCheck(this, new SyncConveniences.SyncCheckCallback() {
                @Override
                public void onContinue() {
                    runSync(false);
                }
                @Override
                public void onSkip() {
                    runSync(false);
                }
                @Override
                public void onAbort() {
                    dismissLoadingDialog();
                    finish();
                }
            }, true);
        } else {
            p.edit().putBoolean("shell_update_check", false).commit();
            runSync(true);
        }
    }

    /**
     * Registers this activity for progress callbacks and starts SyncEngine. A full sync runs when
     * the intent asks for one, when the one-shot "force_sync" flag in State_Prefs is set (removed
     * here so it applies once), or when the "forceSync" flag in the GCM prefs is set; otherwise an
     * auto-sync runs. force comes from appUpdateCheck, and forceDownload comes from the
     * "forceFullDownload" extra.
     */
    private void runSync(boolean force) {
        Bundle extras = getIntent().getExtras();
        SharedPreferences p = ShellUtils.getSharedPreferences(this, "GCM", Context.MODE_PRIVATE);
        SyncEngine.setProgressDelegate(this, this);

        final SharedPreferences prefs = getSharedPreferences("State_Prefs", Context.MODE_PRIVATE);
        final boolean forceMsaSync = prefs.getBoolean("force_sync", false);
        prefs.edit().remove("force_sync").apply();

        boolean forceDownload = false;
        if (extras != null && extras.containsKey("forceFullDownload")) {
            forceDownload = extras.getBoolean("forceFullDownload");
        }

        if ((extras != null && extras.containsKey("force_sync")) || forceMsaSync || p.getBoolean("forceSync", false)) {
            SyncEngine.sync(this, this, false, force, forceDownload);
        } else {
            SyncEngine.autosync(this, this, false, force, forceDownload);
        }
    }

    /**
     * Subscribes only when Google Play Services is present, and always to the "android" channel. A
     * group also subscribes to its slug and to each installed show's abbreviation; a single show
     * subscribes to its abbreviation. Hyphens become underscores, so "my-show" subscribes as
     * "my_show".
     */
    private void subscribeToAllChannels(Context ctx) {
        if (PushNotificationService.hasGooglePlayServices(ctx)) {
            PushNotificationService.subscribe("android");

            String slug = SyncEngine.slug(ctx);
            if (slug != null && slug.length() > 0) {
                PushNotificationService.subscribe(slug.replace("-", "_"));
                for (FMShow s : ShellUtils.getAllShows(ctx)) {
                    if (ShellUtils.isShowInstalled(ctx, s)) {
                        PushNotificationService.subscribe(s.abbreviation.replace("-", "_"));
                    }
                }
            } else {
                String abbreviation = SyncEngine.abbreviation(this);
                if (abbreviation != null && abbreviation.length() > 0) {
                    PushNotificationService.subscribe(abbreviation.replace("-", "_"));
                }
            }
        }
    }
}
