/*
 * Hosts the panes screens and the message-center menu. On create, unless the "Prefs" file holds a
 * "permLock" key, it registers one local broadcast receiver, works out the start screen from the
 * show record's initial target, builds the menu and quick access bar, and adds the first screen
 * fragment. Deep links and extras such as beacon, alert or survey requests are launched 500 ms
 * later against that first fragment, and onNewIntent handles the same inputs against the active
 * fragment. The receiver only sets navigateToDashOnResume, and the next onResume acts on it.
 * Static helpers send the local broadcasts, and onLoginFinished finishes a note upload that was
 * marked as pending before the Evernote login.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.talnora.android.followme.Conveniences.NotesConveniences;
import com.talnora.android.followme.Conveniences.ShowManagement;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.myprofile.MyProfileFragment;
import com.talnora.android.followme.test_show.R;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the pane fragments as the content view for the activity
 * and any corresponding children (menus, additional fragments, etc)
 */
public class ScreenRendererActivity extends FMPanesActivity implements AndroidFragmentApplication.Callbacks, EvernoteLoginFragment.ResultCallback {

    /**
     * Action of the local broadcast that sets navigateToDashOnResume. navigateBackToDashboard
     * sends it, and onCreate registers mMessageReceiver for it.
     */
    public static final String NAVIGATE_BACK_TO_DASH_ON_RESUME = "navigateBackToDashboardOnResume";
    /**
     * Action sent by reloadDashboard. This activity registers no receiver for it. Its value also
     * matches the preference key that onActivityResult writes.
     */
    public static final String DASHBOARD_REFRESH = "dashboardRefresh";
    public static final String DASHBOARD_UPDATE_NOTIFICATIONS = "dashboardUpdateNotifications";
    /**
     * Set in onCreate from whether the "Prefs" file contains a "permLock" key; the key's value is
     * never read. When true, onCreate stops after showing the lock, and onResume skips beacon
     * monitoring and the dashboard return.
     */
    boolean isPermLocked = false;
    /**
     * True from onSaveInstanceState until the next onRestoreInstanceState.
     */
    private boolean onSaveInstanceStateCalled = false;
    /**
     * Written by mMessageReceiver and read in onResume, which clears it after handling it. A
     * broadcast therefore only marks the request, and the navigation happens on the next resume.
     */
    private boolean navigateToDashOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when Play services are present is the availability check made. Otherwise a warning
        // is logged and creation goes on without push notifications.
        if (PushNotificationService.hasGooglePlayServices(this)) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        } else {
            Log.w("Firebase", "Google Play Services are unavailable. Push notifications have been disabled.");
        }

        // Paired with stopCacheReceiver in onDestroy, which runs even for a perm-locked activity.
        ScreenConveniences.startCacheReceiver(this);

        SharedPreferences prefs = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        isPermLocked = prefs.contains("permLock");
        if (isPermLocked)
        {
            // The early return skips receiver registration, the menu and all fragments, so a
            // locked activity shows only the lock with the action bar hidden.
            PermLockFragment.showPermLock(this);
            if(actionBar != null) { actionBar.hide(); }
            return;
        }

        // Receivers are registered on every create and unregistered in onDestroy. The menu and the
        // first fragments are set up only when there is no saved state, so a recreated activity
        // does not add them a second time.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("sync_started"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("sync_complete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(NAVIGATE_BACK_TO_DASH_ON_RESUME));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("outOfSpace"));
        if (savedInstanceState == null) {

            final Bundle activityArgs = getIntent().getExtras();
            // Starts as the "name" extra, which may be null; a matched show target below can
            // replace it.
            String startScreen = getIntent().getStringExtra("name");

            boolean disableSplash = getIntent().getBooleanExtra("disableSplash", false);
            if (disableSplash) {
                this.disableSplashScreen();
            }

            // initialTarget stays empty when there is no show record or no features object, and an
            // empty target skips the whole resolution block.
            JSONObject showRecord = SyncEngine.getShowRecord(this);
            String initialTarget = "";
            if (showRecord != null) {
                JSONObject features = showRecord.optJSONObject("features");
                initialTarget = features != null ? features.optString("initialAppTarget", "") : "";
            }

            // Resolve the show's initial app target to a start screen
            boolean disableInitialAppTarget = false;
            // A "user_sync" extra keeps the intent's own start screen and ignores the show's
            // initial target.
            if (activityArgs != null && activityArgs.containsKey("user_sync"))
                disableInitialAppTarget = true;

            if (!initialTarget.isEmpty() && !disableInitialAppTarget) {
                // The target is parsed with the show's own scheme. For example, with scheme "abc"
                // and target "schedule/day1", the host is "schedule" and the only path segment is
                // "day1".
                Uri showUri = Uri.parse(SyncEngine.urlscheme(this) + "://" + initialTarget);
                HashMap<String, String> uriParams = Links.getUriParameters(this, showUri);
                // The "position" parameter chooses the active nav stack before any fragment is
                // added. A value other than "secondary" or "primary" leaves the stack unchanged.
                if (uriParams.containsKey("position")) {
                    if (uriParams.get("position").equals("secondary")) {
                        setSecondaryNavStackActive();
                    } else if (uriParams.get("position").equals("primary")) {
                        setPrimaryNavStackActive();
                    }
                }
                // Candidates are the path segments in order. The host is added last, except when
                // the URI's scheme equals the non-empty slug and its host equals the abbreviation;
                // in that case the host names the show rather than a screen.
                ArrayList<String> possiblePaths = new ArrayList<>();
                possiblePaths.addAll(showUri.getPathSegments());
                JSONArray screens = SyncEngine.getShowRecord(this).optJSONArray("screens");
                if (SyncEngine.slug(this).length() > 0
                        && SyncEngine.slug(this).equals(showUri.getScheme())
                        && SyncEngine.abbreviation(this) != null && SyncEngine.abbreviation(this).equals(showUri.getHost())) {
                } else {
                    possiblePaths.add(showUri.getHost());
                }
                // For each candidate, a match in the record's "screens" array sets startScreen,
                // but that break leaves only the inner loop. Only a row in the screens table stops
                // the outer loop. For segments "a" and "b" that are both in the array but not in
                // the table, startScreen ends as "b".
                for (String possiblePath : possiblePaths) {
                    if (screens != null) {
                        for (int i = 0; i < screens.length(); i++) {
                            JSONObject screen = screens.optJSONObject(i);
                            if (possiblePath.equals(screen.optString("name"))) {
                                startScreen = possiblePath;
                                break;
                            }
                        }
                    }
                    // The lookup is parameterized, and the cursor is closed on both the match and
                    // the no-match path.
                    Cursor query = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM screens WHERE name = ?", new String[]{possiblePath});
                    if (query.moveToFirst()) {
                        query.close();
                        startScreen = possiblePath;
                        break;
                    }
                    query.close();
                }
            }

            AdEngine.setEnabled(true);
            // Despite its name, this bundle becomes the first screen fragment's arguments (see
            // setArguments below), not the menu's.
            Bundle menuArgs = new Bundle();
            menuArgs.putString("name", startScreen);
            FrameLayout menuFrame = findViewById(R.id.menu_frame);
            ViewGroup.LayoutParams menuLp;
            // On phones the menu frame is laid out as a DrawerLayout child, and on panes tablets
            // as a SlidingPaneLayout child. Existing params are cast to that type, and new
            // match-parent params are made only when the frame has none.
            if (!Theming.isPanesTablet(this)) {
                if (menuFrame.getLayoutParams() != null) {
                    menuLp = (DrawerLayout.LayoutParams) menuFrame.getLayoutParams();
                } else {
                    menuLp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
                }
            } else {
                if (menuFrame.getLayoutParams() != null) {
                    menuLp = (SlidingPaneLayout.LayoutParams) menuFrame.getLayoutParams();
                } else {
                    menuLp = new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
                }
            }
            // The width comes from MessageCenterFragment, which is the same rule
            // resizeMessageCenter applies on configuration changes.
            menuLp.width = MessageCenterFragment.getMessageCenterWidth(this);
            menuFrame.setLayoutParams(menuLp);

            // The message-center data fetch starts before the fragment is handed to the delegate
            // as the menu.
            Fragment menu = new MessageCenterFragment();
            ((MessageCenterFragment) menu).fetchMessageCenterData(this);

            mDelegate.setMenuFragment(menu);

            setupQuickAccessBar(this);

            final ScreenRendererFragment firstFragment = new ScreenRendererFragment();
            // The tag names the start screen. A start screen of "map" gives
            // "ScreenRendererFragment_map", and a null or empty one gives
            // "ScreenRendererFragment_dashboard", which is the tag onResume checks for.
            firstFragment.fragmentTag = "ScreenRendererFragment_" + (startScreen != null && startScreen.length() > 0 ? startScreen : "dashboard");

            // A "startBgSync" extra is passed on as a boolean argument of the first fragment.
            if (activityArgs != null && activityArgs.containsKey("startBgSync")) {
                menuArgs.putBoolean("startBgSync", true);
            }
            firstFragment.setArguments(menuArgs);

            // On panes tablets a placeholder fragment is added first with no origin, and then the
            // first screen fragment is added.
            if (Theming.isPanesTablet(this)) {
                final PlaceHolderFragment placeholderFragment = new PlaceHolderFragment();
                placeholderFragment.fragmentTag = "PlaceHolderFragment";
                addFragment(null, placeholderFragment);
            }
            addFirstPanesFragment(firstFragment);

            Uri deepLinkedUri = getIntent().getData();
            if (deepLinkedUri != null) {
                final ScreenRendererActivity screenActivity = this;

                Handler mainHandler = new Handler(getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        PanesURILauncher.launchUri(screenActivity, deepLinkedUri, firstFragment);
                    }
                };
                // The launch runs 500 ms later on the main looper, after onCreate has returned,
                // with firstFragment as its origin. The return below means that when a deep link
                // is present, extras are not handled and the menu is not resized again.
                mainHandler.postDelayed(myRunnable, 500);
                return;
            }

            // After the same 500 ms delay, the first matching key wins, checked in the order
            // beaconurl, alerturl, huntSurvey, show_uri. Key presence is tested on the captured
            // bundle, but URI strings are re-read from getIntent().
            if (activityArgs != null) {
                final ScreenRendererActivity screenActivity = this;
                Handler mainHandler = new Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (activityArgs.containsKey("beaconurl")) {
                            String uriString = getIntent().getExtras().getString("beaconurl");
                            Uri uri = Uri.parse(uriString);
                            PanesURILauncher.launchUri(screenActivity, uri, firstFragment);
                        } else if (activityArgs.containsKey("alerturl")) {
                            String uriString = getIntent().getExtras().getString("alerturl");
                            Uri uri = Uri.parse(uriString);
                            PanesURILauncher.launchUri(screenActivity, uri, firstFragment);
                        } else if (activityArgs.containsKey("huntSurvey")) {
                            // The survey receives the whole extras bundle as its arguments and is
                            // added with firstFragment as its origin.
                            TimedFragment surveyFragment = new SurveyFragment();
                            surveyFragment.setArguments(activityArgs);
                            addFragment(firstFragment, surveyFragment);
                        } else if (activityArgs.containsKey("show_uri")) {
                            String uriString = getIntent().getExtras().getString("show_uri");
                            Uri uri = Uri.parse(uriString);
                            PanesURILauncher.launchUri(screenActivity, uri, firstFragment);
                        }
                    }
                };
                mainHandler.postDelayed(myRunnable, 500);
            }

            // Reached only when there is no deep link, because that branch returns before this
            // call.
            this.resizeMessageCenter();
        }
    }

    @Override
    public void onDestroy() {
        ScreenConveniences.stopCacheReceiver(this);
        // A single unregister call removes the receiver from all four actions it was registered
        // for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes each later getIntent() call in this method, and
        // elsewhere, read the new extras.
        this.setIntent(intent);

        // A data URI takes precedence over extras here as well. Extras are checked in the order
        // beaconurl, alerturl, huntSurvey, show_uri, then name (a screen of the show).
        if (getIntent().getData() != null) {
            PanesURILauncher.launchUri(this, getIntent().getData(), getActiveFragment());
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("beaconurl")) {
                    String uriString = getIntent().getExtras().getString("beaconurl");
                    Uri uri = Uri.parse(uriString);
                    PanesURILauncher.launchUri(this, uri, getActiveFragment());
                } else if (extras.containsKey("alerturl")) {
                    String uriString = getIntent().getExtras().getString("alerturl");
                    Uri uri = Uri.parse(uriString);
                    PanesURILauncher.launchUri(this, uri, getActiveFragment());
                } else if (extras.containsKey("huntSurvey")) {
                    TimedFragment surveyFragment = new SurveyFragment();
                    surveyFragment.setArguments(extras);
                    addFragment(getActiveFragment(), surveyFragment);
                } else if (extras.containsKey("show_uri")) {
                    PanesURILauncher.launchUri(this, Uri.parse(extras.getString("show_uri")), getActiveFragment());
                } else if (extras.containsKey("name")) {
                    PanesURILauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://" + extras.getString("name")), getActiveFragment());
                }
            }
        }
    }

    /**
     * Rebuilds the bar only when its stored version differs from the current show version or when
     * it has no items. The version is stored even when the bar is disabled or has no buttons. A
     * bar left empty therefore passes the item-count test again on the next call. Existing items
     * are cleared before new buttons load. A missing record or features object throws, and the
     * exception is reported silently.
     */
    private void setupQuickAccessBar(Context context) {
        int showVersion = SyncEngine.getCurrentShowVersion(context);
        JSONObject showRecord = SyncEngine.getShowRecord(context);
        try {
            JSONObject jsFeatures = showRecord.getJSONObject("features");

            if (quickAccessBar.getVersion() != showVersion || quickAccessBar.getItemCount() <= 0) {
                quickAccessBar.setEnabled(jsFeatures.optBoolean("quickBarEnabled", true));
                if (quickAccessBar.enabled()) {
                    JSONArray buttonArray = jsFeatures.optJSONArray("quickBarButtons");
                    if (buttonArray != null && buttonArray.length() > 0) {
                        if (quickAccessBar.getItemCount() > 0) {
                            quickAccessBar.clearMenu();
                        }
                        quickAccessBar.loadMenuItems(buttonArray);
                    }
                }
                quickAccessBar.setVersion(showVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    /**
     * Static, so the value is shared by every instance of this activity. It is set once monitoring
     * has been started.
     */
    private static boolean beaconMonitoring;

    public void startBeaconMonitoring() {
        FMApplication.startMonitoringBeacons(this);
        beaconMonitoring = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Workaround for bug 19917
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(savedInstanceState);
        // The flag is set after super has saved state.
        this.onSaveInstanceStateCalled = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.onSaveInstanceStateCalled = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this instance with FMApplication as the current activity on every resume.
        FMApplication.setActivity(this);

        // quickBarEnabled is re-read on each resume and defaults to true when absent. A record
        // without features throws, and the exception is reported silently.
        if (quickAccessBar != null) {
            try {
                JSONObject showRecord = SyncEngine.getShowRecord(this);
                if (showRecord != null) {
                    JSONObject jsFeatures = showRecord.getJSONObject("features");
                    quickAccessBar.setEnabled(jsFeatures.optBoolean("quickBarEnabled", true));
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        }

        // The bar is rebuilt here only when it is enabled and still has no items.
        if (quickAccessBar != null && quickAccessBar.enabled() && quickAccessBar.getItemCount() < 1) {
            setupQuickAccessBar(this);
        }

        // A perm-locked activity stops here, after the quick bar work but before beacons and
        // navigation.
        if(isPermLocked) return;

        if (IBeaconManger.shouldStartBeaconMonitoring(this)) {
            startBeaconMonitoring();
        }

        // The dashboard is launched from the active fragment unless that fragment's tag is already
        // the dashboard tag. The flag is cleared even when there is no active fragment, so the
        // request is dropped rather than retried.
        if (navigateToDashOnResume) {
            Fragment activeFragment = getActiveFragment();
            if (activeFragment != null) {
                if (!activeFragment.getTag().equals("ScreenRendererFragment_dashboard"))
                {
                    PanesURILauncher.launchDashboard(this, activeFragment);
                }
            }
            navigateToDashOnResume = false;
        }
    }

    /**
     * Handles four local actions: navigation back to the dashboard, out-of-space alerts, and the
     * start and end of a sync. Each action only touches UI state or the resume flag.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NAVIGATE_BACK_TO_DASH_ON_RESUME)) {
                navigateToDashOnResume = true;

            } else if (intent.getAction().equals("outOfSpace")) {
                // A single Dismiss button closes the dialog; the download is not retried.
                final AlertDialog alertDialog = new AlertDialog.Builder(ScreenRendererActivity.this).create();
                alertDialog.setTitle(SyncEngine.localizeString(ScreenRendererActivity.this, "Cannot download file"));
                alertDialog.setMessage(SyncEngine.localizeString(ScreenRendererActivity.this, "There is not enough free space on your device to store this file."));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SyncEngine.localizeString(ScreenRendererActivity.this, "Dismiss"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

            } else if (intent.getAction().equals("sync_started")) {
                setScreenStatusMessage(SyncEngine.localizeString(ScreenRendererActivity.this, "Updating Show Data"));
                // The status height comes from the show setting "statusBarNotificationHeight",
                // with 5.0 as the default.
                setScreenStatusHeight(SyncEngine.positiveFloatNamed(ScreenRendererActivity.this, "statusBarNotificationHeight", 5.0F));

                toggleScreenStatus(true);

            } else if (intent.getAction().equals("sync_complete")) {

                // The status bar is hidden, and the user-deleted check runs, only when the show
                // abbreviation is non-empty. Otherwise the "Updating Show Data" status stays
                // visible.
                if (SyncEngine.abbreviation(context) != null && SyncEngine.abbreviation(context).length() >= 1) {
                    toggleScreenStatus(false);
                    ShowManagement.checkUserDeleted(ScreenRendererActivity.this);
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.resizeMessageCenter();

    }

    @Override
    public void exit() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 1001 to 1003 are forwarded to MyProfileFragment when it is found and
        // attached. The "dashboardRefresh" preference is then set to false. Any failure is
        // reported silently.
        if (requestCode == 1003 || requestCode == 1002 || requestCode == 1001) {
            try {
                MyProfileFragment f = (MyProfileFragment) getSupportFragmentManager().findFragmentByTag("MyProfileFragment");
                if (f != null && f.isAdded()) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                final SharedPreferences prefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dashboardRefresh", false);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
            }
        } else if (data != null && data.hasExtra("uri")) {
            final String uri = data.getStringExtra("uri");

            Handler mainHandler = new Handler();
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    PanesURILauncher.launchUri(ScreenRendererActivity.this, Uri.parse(uri), getActiveFragment());
                }
            };
            mainHandler.post(myRunnable);
        } else {
            // Results with neither a profile request code nor a "uri" extra go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Repeats the onCreate menu-width step so the frame's width follows configuration changes. The
     * same layout-params casts apply.
     */
    public void resizeMessageCenter() {
        // resize menu
        FrameLayout menuFrame = findViewById(R.id.menu_frame);
        ViewGroup.LayoutParams menuLp;
        if (!Theming.isPanesTablet(this)){
            if (menuFrame.getLayoutParams() != null) {
                menuLp = (DrawerLayout.LayoutParams) menuFrame.getLayoutParams();
            } else {
                menuLp = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
            }
        } else {
            if (menuFrame.getLayoutParams() != null) {
                menuLp = (SlidingPaneLayout.LayoutParams) menuFrame.getLayoutParams();
            } else {
                menuLp = new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.MATCH_PARENT, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
            }
        }
        menuLp.width = MessageCenterFragment.getMessageCenterWidth(this);
        menuFrame.setLayoutParams(menuLp);
    }

    public static void reloadDashboard(Context context) {
        Intent sendIntent = new Intent(DASHBOARD_REFRESH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    public static void updateNotifications(Context context) {
        Intent sendIntent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    /**
     * For beacon alerts the id is joined with the alert date in milliseconds; a serverId of 42 at
     * 1000 ms gives "42_1000". Other alert types send the server id alone.
     */
    public static void updateNotifications(Context context, Alert alert, String alertType) {
        Intent sendIntent = new Intent(DASHBOARD_UPDATE_NOTIFICATIONS);
        if("beaconAlert".equals(alertType)){
            sendIntent.putExtra("alert", alert.serverId + "_" + alert.date.getTime());
        } else {
            sendIntent.putExtra("alert", alert.serverId);
        }
        sendIntent.putExtra("alertType", alertType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    public static void navigateBackToDashboard(Context context) {
        Intent sendIntent = new Intent(NAVIGATE_BACK_TO_DASH_ON_RESUME);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendIntent);
    }

    /**
     * Looks for a row marked EVERNOTE_PENDING_UPLOAD, first in userNotes and then in userMapNotes,
     * and the first row found decides the action. On success the note is opened with that row's
     * values, and every marked row in that table is deleted. On failure a dialog offers RETRY,
     * which repeats the lookup with no fragment, or CANCEL, which deletes marked rows from both
     * tables. When no row is found, nothing happens.
     */
    @Override
    public void onLoginFinished(boolean success) {
        Cursor query = null;
        FMTemplateFragment fragment = null;
        Fragment activeFragment = getActiveFragment();
        // The fragment stays null when the active fragment is not an FMTemplateFragment, and it is
        // passed to openEvernote as-is.
        if (activeFragment instanceof FMTemplateFragment) {
            fragment = (FMTemplateFragment) activeFragment;
        }
        try {
            String actionType = null;
            query = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, linkedId, noteType from userNotes WHERE evernoteRef = ?",
                    new String[]{"EVERNOTE_PENDING_UPLOAD"});
            boolean pendingNote = query.moveToNext();
            if (pendingNote) {
                // For userNotes rows, column 2 (noteType) becomes the action type.
                actionType = query.getString(2);
            }
            if (!pendingNote) {
                query.close();
                query = UserDatabase.getDatabase(this).
                        rawQuery("SELECT rowid, placeId, notes, x, y from userMapNotes WHERE evernoteRef = ?",
                                new String[]{"EVERNOTE_PENDING_UPLOAD"});
                pendingNote = query.moveToNext();
                if (pendingNote) {
                    actionType = "map";
                }
            }
            if (actionType != null) {
                if (success) {
                    if (actionType.equals("map")) {
                        // Map rows pass placeId, notes, rowid, x and y in that order, taken from
                        // the column positions of the map query.
                        NotesConveniences.openEvernote(this, fragment, "map", query.getString(1), query.getString(2), query.getString(0), query.getString(3), query.getString(4));
                        UserDatabase.getDatabase(this).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
                    } else {
                        // Text notes pass noteType, linkedId and linkedName from the userNotes
                        // query.
                        NotesConveniences.openEvernote(this, fragment, query.getString(2), query.getString(1), query.getString(0), null, null, null);
                        UserDatabase.getDatabase(this).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?", new String[]{"EVERNOTE_PENDING_UPLOAD"});
                    }
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(SyncEngine.localizeString(this, "Alert", "Alert"));
                    alertDialog.setMessage(SyncEngine.localizeString(this, "Authentication with Evernote failed.", "Authentication with Evernote failed."));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            SyncEngine.localizeString(this, "RETRY", "RETRY"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Cursor query = UserDatabase.getDatabase(ScreenRendererActivity.this).rawQuery("SELECT linkedName, linkedId, noteType from userNotes WHERE evernoteRef = ?",
                                            new String[]{"EVERNOTE_PENDING_UPLOAD"});
                                    boolean pendingNote = query.moveToNext();
                                    if (pendingNote) {
                                        // The retry checks userNotes before userMapNotes, matching
                                        // the order of the first lookup.
                                        NotesConveniences.openEvernote(ScreenRendererActivity.this, null, query.getString(2), query.getString(1), query.getString(0), null, null, null);
                                    } else {
                                        query.close();
                                        query = UserDatabase.getDatabase(ScreenRendererActivity.this).
                                                rawQuery("SELECT rowid, placeId, notes, x, y from userMapNotes WHERE evernoteRef = ?",
                                                        new String[]{"EVERNOTE_PENDING_UPLOAD"});
                                        pendingNote = query.moveToNext();
                                        if (pendingNote) {
                                            NotesConveniences.openEvernote(ScreenRendererActivity.this, null, "map", query.getString(1), query.getString(2), query.getString(0), query.getString(3), query.getString(4));
                                        }
                                    }
                                    // Closes whichever cursor the retry ended with.
                                    query.close();
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            SyncEngine.localizeString(this, "CANCEL", "CANCEL"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    UserDatabase.getDatabase(ScreenRendererActivity.this).execSQL("DELETE FROM userNotes WHERE evernoteRef = ?",
                                            new String[]{"EVERNOTE_PENDING_UPLOAD"});
                                    UserDatabase.getDatabase(ScreenRendererActivity.this).execSQL("DELETE FROM userMapNotes WHERE evernoteRef = ?",
                                            new String[]{"EVERNOTE_PENDING_UPLOAD"});
                                    dialog.dismiss();

                                }
                            });
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        } finally {
            // Closes whichever cursor is current, including when an exception was thrown partway
            // through.
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * GONE hides the menu frame and also removes it from layout, so it takes no space until
     * enableMessageCenter is called.
     */
    public void disableMessageCenter(){
        findViewById(R.id.menu_frame).setVisibility(View.GONE);
    }

    public void enableMessageCenter() {
        findViewById(R.id.menu_frame).setVisibility(View.VISIBLE);
    }
}
