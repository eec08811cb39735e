/*
 * Process-wide application class that, at start, installs a crash handler, sets up error
 * reporting, resets some stored flags, starts image-loader setup on a background task and builds
 * the Evernote session singleton. Static fields hold state shared across the app: the application
 * context, a saved map route, the current activity, the Rollbar client with its permission
 * handler, and activity lifecycle counters. Activities are expected to call activityResumed,
 * activityStopped and setActivity so the counters and the permission prompt stay current. The
 * Rollbar client is created by whichever init method runs first and reconfigured by later calls.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.attendee.PersonProvider;
import com.talnora.android.followme.test_show.R;
import com.evernote.client.android.EvernoteSession;
import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rollbar.notifier.PermissionResponseHandler;
import com.rollbar.notifier.Rollbar;
import com.rollbar.notifier.RollbarPermissionHandler;
import com.rollbar.notifier.config.Config;
import com.rollbar.notifier.config.ConfigBuilder;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class FMApplication extends MultiDexApplication implements LifecycleObserver {

	private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
	private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
	private static Rollbar rollbar;
	private static CoreAppRollbarPermissionHandler handler;
	private static Config config;
	private static Activity activity;
	private static List<String> activeRegions;
	private static int stoppedActivities;
	private static int resumedActivities;
	private static int pausedActivities;


	public static final String MIME_TYPE_PDF = "application/pdf";
	private static final boolean SUPPORT_APP_LINKED_NOTEBOOKS = true;
	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

    private static boolean inForeground = false;

	@Override
	public void onCreate(){
		super.onCreate();

		// Registers this object with the process lifecycle, so the ON_START and ON_STOP handlers
		// below flip inForeground when the app as a whole becomes visible or hidden.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

		FirebaseApp.initializeApp(this);
		// Uses commit rather than apply so the force_sync flag is written synchronously before
		// System.exit ends the process with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {

				throwable.printStackTrace();

				getSharedPreferences("State_Prefs", Context.MODE_PRIVATE).edit().putBoolean
						("force_sync", true).commit();
				System.exit(1);
			}
		});

		FMApplication.activity = null;
		// Wrapped so each list call is synchronized, as the list is static and reachable from any
		// thread.
		FMApplication.activeRegions = Collections.synchronizedList(new ArrayList<String>());

		SharedPreferences globalPrefs = ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE);
		// init rollbar
		initRollbar(this);
		FMApplication.updateRollbarCustomData(this);

		SharedPreferences.Editor prefsEdit = globalPrefs.edit();

		// The selected booth is dropped on every process start, so it never carries over between
		// runs.
		prefsEdit.remove("selectedBooth");

		// The key is absent on first run, so the default true marks it; both writes below go into
		// the single commit further down.
		boolean initialLaunch = globalPrefs.getBoolean("initialLaunch", true);
		if(initialLaunch){
			prefsEdit.putBoolean("initialLaunch", false);
			prefsEdit.putBoolean("skipSplashScreen", true);
		}

		prefsEdit.commit();

        // Must be set before the image loader task starts, because that task reads the context
        // through getContext().
        ctx = this;
		FMApplication.disableStrictMode();

		initUniversalImageLoaderAsync();

        // Counters restart at zero with the process; activityResumed and activityStopped compare
        // them to detect foreground and background moves.
        stoppedActivities = 0;
		resumedActivities = 0;
		pausedActivities = 0;

		SplashScreenFragment.Queue.clear(this);

		// asSingleton registers the built session so other code can fetch the same instance.
		new EvernoteSession.Builder(this)
				.setEvernoteService(EVERNOTE_SERVICE)
				.setSupportAppLinkedNotebooks(SUPPORT_APP_LINKED_NOTEBOOKS)
				.setForceAuthenticationInThirdPartyApp(true)
				.build(EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET)
		.asSingleton();

	}

	static Context ctx;
	static MapRoute route;

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
      inForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
      inForeground = true;
    }

    public static boolean inForeground() {
      return inForeground;
    }

	/**
	 * Receivers of the local "startMonitoring" broadcast get the extra message "foreground" only
	 * when the caller is a ScreenRendererActivity.
	 */
	public static void startMonitoringBeacons(Activity activity) {
		Intent local = new Intent("startMonitoring");
		if(activity instanceof ScreenRendererActivity) {
			local.putExtra("message", "foreground");
		}
		LocalBroadcastManager.getInstance(activity).sendBroadcast(local);
	}

	public static void stopMonitoringBeacons(Context context) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stopMonitoring"));
	}

    /**
     * Rebuilds the Rollbar config with person data taken from the attendee type and countries; the
     * first call creates the client and its permission handler, later calls only reconfigure it,
     * and any exception is printed rather than thrown.
     */
    public static void updateRollbarCustomData(Context ctx, String attendeeType, JSONObject countries){
        try {
					// A debuggable build reports under environment "debug", any other build under
					// "production".
					boolean isDebug = ((ctx.getApplicationInfo().flags &
							ApplicationInfo.FLAG_DEBUGGABLE) != 0);
					SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", MODE_PRIVATE);
					// Defaults to false, so the client handles uncaught errors only after the user
					// has accepted error reporting.
					boolean acceptErrorReporting = prefs.getBoolean("acceptErrorReporting", false);
					config =
							ConfigBuilder.withAccessToken(ctx.getString(R.string.rollbar_api_key))
									.environment(isDebug ? "debug" : "production")
									.handleUncaughtErrors(acceptErrorReporting)
									.person(new PersonProvider(attendeeType, countries))
									.client(new ClientProvider(ctx))
									.custom(new CustomRollbarProvider(ctx))
									.build();
					if(rollbar == null) {
						rollbar = Rollbar.init(config);
						handler = new CoreAppRollbarPermissionHandler(ctx.getApplicationContext());
						rollbar.setPermissionHandler(handler);
					}
					else {
						rollbar.configure(config);
					}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Same flow as the overload above, but the person data is built from the context alone.
	 */
	public static void updateRollbarCustomData(Context ctx) {
		try {
			boolean isDebug = ((ctx.getApplicationInfo().flags &
					ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			SharedPreferences prefs = ShellUtils.getShellSharedPreferences(ctx, "GlobalPrefs", MODE_PRIVATE);
			boolean acceptErrorReporting = prefs.getBoolean("acceptErrorReporting", false);
			config =
					ConfigBuilder.withAccessToken(ctx.getString(R.string.rollbar_api_key))
							.environment(isDebug ? "debug" : "production")
							.handleUncaughtErrors(acceptErrorReporting)
							.person(new PersonProvider(ctx))
							.client(new ClientProvider(ctx))
							.custom(new CustomRollbarProvider(ctx))
							.build();
			if(rollbar == null) {
				rollbar = Rollbar.init(config);
				handler = new CoreAppRollbarPermissionHandler(ctx.getApplicationContext());
				rollbar.setPermissionHandler(handler);
			}
			else {
				rollbar.configure(config);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each reflective step that fails lands in the catch and is logged as a warning, leaving the
	 * thread policy unchanged.
	 */
	public static void disableStrictMode() {
{
			try {
                // Sets a thread policy via reflection that detects all, logs only and permits disk reads and writes.
                Class<?> strictModeClass=Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
                Class<?> strictModeThreadPolicyClass=Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
                Class<?> strictModeThreadPolicyBuilderClass=Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());
                Method setThreadPolicy = strictModeClass.getMethod("setThreadPolicy", strictModeThreadPolicyClass);
                // Equivalent to new
                // Builder().detectAll().penaltyLog().permitDiskReads().permitDiskWrites().build(),
                // with each call invoked on the result of the one before.
                Object laxPolicy = strictModeThreadPolicyBuilderClass.getMethod("build").invoke(strictModeThreadPolicyBuilderClass.getMethod("permitDiskWrites").invoke(strictModeThreadPolicyBuilderClass.getMethod("permitDiskReads").invoke(strictModeThreadPolicyBuilderClass.getMethod("penaltyLog").invoke(((strictModeThreadPolicyBuilderClass.getMethod("detectAll").invoke(strictModeThreadPolicyBuilderClass.getConstructor().newInstance())))))));
                // setThreadPolicy is static, so the receiver passed to invoke is ignored.
                setThreadPolicy.invoke(strictModeClass, laxPolicy);
			} catch (Exception e) {
				Log.w("disableStrictMode", e);
			}
		}
	}


	/**
	 * Returns true when at least one activity matches the action under the default category; an
	 * empty result gives false.
	 */
	public static boolean isIntentAvailable(Context context, String action) {

		final PackageManager packageManager = context.getPackageManager();
		Intent i = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;

	}

	/**
	 * A single static slot: saving a new route replaces the old one, and getRoute returns null
	 * after clearSavedRoute.
	 */
	public static void saveRoute(MapRoute _route) {
		route = _route;
	}


	public static void clearSavedRoute() {
	    route = null;
	}


	public static MapRoute getRoute() {
		return route;
	}


	public static Context getContext() {
		return ctx;
	}

  private void initUniversalImageLoaderAsync(){
      InitUniversalImageLoaderTask task = new InitUniversalImageLoaderTask();
      task.execute();
  }

    /**
     * Runs the image loader init off the main thread; nothing waits for it to finish.
     */
    private class InitUniversalImageLoaderTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params){
            FMApplication.this.initUniversalImageLoader();
            return null;
        }
    }

	private void initUniversalImageLoader(){
        ImageLoader.getInstance().init(SyncEngine.getImageLoaderConfig(getContext()));
    }


	/**
	 * Network failures and missing-table database errors are dropped; everything else is sent to
	 * Rollbar, creating the client first if needed.
	 */
	public static void handleSilentException(Throwable t) {
		try {
			final Throwable ex = t;
			// network errors and missing tables are not reported
			final String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
			// && binds tighter than ||, so a SQLiteException is suppressed only when its
			// lowercased message contains "no such table", e.g. "No such table: foo" is suppressed
			// while "disk I/O error" is reported.
			boolean suppress = (t instanceof UnknownHostException || t instanceof SSLException || t instanceof SocketTimeoutException || t instanceof ConnectException || t instanceof SQLiteException && message.contains("no such table"));
			if(!suppress) {
				if (rollbar == null) {
						FMApplication.initRollbar(getSafeContext(getContext()));
				}
				// Each report gets its own thread, so the caller never blocks on sending; a
				// failure in sending is only printed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
								rollbar.log(ex);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends a plain text message through the same lazy-init and background-thread path as
	 * handleSilentException.
	 */
	public static void reportMessage(final String message) {
		try {
			if (rollbar == null) {
				FMApplication.initRollbar(getSafeContext(getContext()));
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
							rollbar.log(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Example: after three resumes and two stops, a third stop makes both counts 3, so the splash
     * screen queue is filled for the next return.
     */
    public static void activityStopped(Context ctx){
        stoppedActivities++;

        // Every resumed activity has been stopped: the app went to the background.
        if(resumedActivities == stoppedActivities){
            SplashScreenFragment.Queue.enqueue(ctx);
        }
    }

	public static void activityPaused(){
        pausedActivities++;
	}

	public static void activityResumed(Context ctx, boolean logOpen){
		resumedActivities++;

		// Exactly one more resume than stops: the app is coming to the foreground.
		if((resumedActivities - stoppedActivities) == 1 && logOpen){
			SponsorGraphics.logAppOpen(ctx);
		}
	}

	/**
	 * Unlike the update methods, this adds no custom data provider and lets exceptions reach the
	 * caller.
	 */
	public static void initRollbar(Context context) {
			boolean isDebug = ((context.getApplicationInfo().flags &
					ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			SharedPreferences prefs = ShellUtils.getShellSharedPreferences(context, "GlobalPrefs", MODE_PRIVATE);
			boolean acceptErrorReporting = prefs.getBoolean("acceptErrorReporting", false);
			config =
					ConfigBuilder.withAccessToken(context.getString(R.string.rollbar_api_key))
							.environment(isDebug ? "debug" : "production")
							.handleUncaughtErrors(acceptErrorReporting)
							.person(new PersonProvider(context))
							.client(new ClientProvider(context))
							.build();
			if(rollbar == null) {
				rollbar = Rollbar.init(config);
				handler = new CoreAppRollbarPermissionHandler(context.getApplicationContext());
				rollbar.setPermissionHandler(handler);
			}
			else {
				rollbar.configure(config);
			}

	}

	/**
	 * Lets Rollbar ask whether it may send, answering from the stored acceptErrorReporting choice.
	 */
	static class CoreAppRollbarPermissionHandler implements RollbarPermissionHandler {
		Context ctx;
		Activity activity;

		public CoreAppRollbarPermissionHandler(Context ctx) {
			this.ctx = ctx;
		}

		public void setActivity(Activity _activity) {
			activity = _activity;
		}

		@Override
		public boolean canReport() {
			SharedPreferences prefs = ctx.getSharedPreferences("GlobalPrefs", MODE_PRIVATE);
			// Reporting stays off until the preference is set to true.
			return prefs.getBoolean("acceptErrorReporting", false);
		}

		@Override
		public void requestPermission(PermissionResponseHandler permissionResponseHandler) {
			SharedPreferences prefs = ctx.getSharedPreferences("GlobalPrefs", MODE_PRIVATE);
			// Checking for the key separates an unanswered question from an explicit refusal
			// stored as false.
			boolean permissionAnswered = prefs.contains("acceptErrorReporting");
			if(permissionAnswered) {
				if(prefs.getBoolean("acceptErrorReporting", false)) {
					permissionResponseHandler.onGranted();
				}
				else {
					permissionResponseHandler.onDenied();
				}
			}
			else {
				// The prompt uses the activity last passed in through FMApplication.setActivity.
				ShellUtils.requestErrorReporting(activity, permissionResponseHandler);
			}
		}
	}

    /**
     * The handler only exists after Rollbar init, so before that only the static field is updated.
     */
    public static void setActivity(Activity _activity) {
        activity = _activity;
        if(handler != null) {
            handler.setActivity(activity);
        }
    }

	public static Activity getActivity() { return activity;}

	/**
	 * A null context falls back to the application context stored in onCreate.
	 */
	public static Context getSafeContext(Context context){
		if(context == null){
			return FMApplication.getContext();
		}
		return context;
	}
}
