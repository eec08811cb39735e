package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.myprofile.MyProfileFragment;

import java.util.HashMap;
import java.util.List;

/**
 * Opens app links ({urlscheme}://host?...) in the panes: the host names the screen or handler that
 * answers it (alert, the meeting screens, pdf?handoutId=&type=, showsummary, emailnotes, map,
 * categoryFilter, book, qrCode, qrHistory, sync (the user's sync), profile, the account and backup
 * tools, the beacon debug lists beaconList and beaconMessagesList, dashboard, one of the show's
 * screens). Web pages open in the in-app browser, other links as FMUriLauncher opens them.
 */
public class PanesURILauncher {

	private static final String TAG = "PanesURILauncher";

	/**
	 * A link of this show: its scheme is the show's url scheme, abbreviation or group slug.
	 */
	public static boolean isAppUri(Context ctx, Uri uri) {
		String scheme = uri == null ? null : uri.getScheme();
		if (scheme == null) {
			return false;
		}
		String abbreviation = SyncEngine.abbreviation(ctx);
		return scheme.equalsIgnoreCase(SyncEngine.urlscheme(ctx))
				|| (abbreviation != null && scheme.equalsIgnoreCase(abbreviation))
				|| (SyncEngine.slug(ctx).length() > 0 && scheme.equalsIgnoreCase(SyncEngine.slug(ctx)));
	}

	/**
	 * What the link asks for; in a group's link ({slug}://{abbreviation}/what) the first path
	 * segment.
	 */
	static String getTarget(Context ctx, Uri uri) {
		String host = uri.getHost();
		List<String> path = uri.getPathSegments();
		if (SyncEngine.slug(ctx).length() > 0 && SyncEngine.slug(ctx).equalsIgnoreCase(uri.getScheme())
				&& host != null && host.equals(SyncEngine.abbreviation(ctx)) && path.size() > 0) {
			return path.get(0);
		}
		return host;
	}

	public static void launchUri(Activity activity, Uri uri, Fragment origin) {
		if (uri == null) {
			return;
		}
		if (!isAppUri(activity, uri)) {
			// a web page opens in the in-app browser, in the panes where there are some
			if (FMUriLauncher.isWebUri(uri) && FMUriLauncher.videoIntent(activity, uri) == null && activity instanceof FragmentLauncher) {
				InternalBrowserFragment browser = new InternalBrowserFragment();
				Bundle args = new Bundle();
				args.putString("url", uri.toString());
				browser.setArguments(args);
				launchFragment(activity, browser, origin);
			} else {
				FMUriLauncher.launchUri(activity, uri);
			}
			return;
		}
		String target = getTarget(activity, uri);
		HashMap<String, String> parameters = Links.getUriParameters(activity, uri);

		if ("alert".equals(target)) {
			// the alert screen belongs to the side menu (message center)
			TimedFragment alert = AlertDetailFragment.handleAlertFragmentAction(parameters);
			if (activity instanceof PanesActivity) {
				((PanesActivity) activity).openInMenu(alert);
			} else {
				launchFragment(activity, alert, origin);
			}
		} else if ("meetingEdit".equals(target)) {
			launchFragment(activity, ArbitraryMeetingEditFragment.handleMeetingEditAction(parameters), origin);
		} else if ("requestMeeting".equals(target) && parameters.containsKey("exhibitor")) {
			// an exhibitor's free slots; "attendee" narrows them to one staff member
			Bundle args = new Bundle();
			args.putString("exhibitorserverid", parameters.get("exhibitor"));
			if (parameters.containsKey("attendee")) {
				args.putString("attendeeid", parameters.get("attendee"));
			}
			MeetingScheduleFragment schedule = new MeetingScheduleFragment();
			schedule.setArguments(args);
			launchFragment(activity, schedule, origin);
		} else if ("meetingAttendee".equals(target) && activity instanceof PanesActivity) {
			// the card of a meeting's attendee belongs to the side menu
			Bundle args = new Bundle();
			args.putString("attendeeId", parameters.get("attendeeId"));
			MeetingAttendeeDetailFragment card = new MeetingAttendeeDetailFragment();
			card.setArguments(args);
			((PanesActivity) activity).openInMenu(card);
		} else if ("pdf".equals(target)) {
			String type = parameters.get("type");
			PDFViewer.handlePDFAction(activity, parameters.get("handoutId"), type != null ? type : PDFViewer.TYPE_DOCUMENT);
		} else if ("showsummary".equals(target)) {
			ShowSummary.emailShowSummary(activity);
		} else if ("emailnotes".equals(target)) {
			ShowSummary.emailMSANotes(activity);
		} else if ("map".equals(target)) {
			launchFragment(activity, AcceleratedMapWrapperFragment.handleMapAction(parameters), origin);
		} else if ("categoryFilter".equals(target)) {
			PlacesFilterSelectionFragment filter = new PlacesFilterSelectionFragment();
			Bundle args = new Bundle();
			args.putString("context", parameters.get("context"));
			filter.setArguments(args);
			launchFragment(activity, filter, origin);
		} else if ("book".equals(target)) {
			BookFragment book = new BookFragment();
			Bundle args = new Bundle();
			args.putString("id", parameters.get("book"));
			book.setArguments(args);
			launchFragment(activity, book, origin);
		} else if ("qrCode".equals(target)) {
			QRCodeFragment.openUserQrCode(activity, origin);
		} else if ("sync".equals(target)) {
			// the user's own sync, as LaunchScreen's RETRY starts it
			Intent intent = new Intent(activity, LaunchScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("force_sync", true);
			intent.putExtra("no_delay", true);
			intent.putExtra("user_sync", true);
			activity.startActivity(intent);
		} else if ("profile".equals(target)) {
			launchFragment(activity, new MyProfileFragment(), origin);
		} else if ("qrHistory".equals(target)) {
			activity.startActivity(new Intent(activity, QRHistory.class));
		} else if ("deleteUser".equals(target)) {
			// the server deleted the user's data: the device's copy goes after this sync
			ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("userDeleted", true).commit();
			SyncEngine.autosync(activity, null, true, false, false);
		} else if ("deleteAccount".equals(target) && activity instanceof FragmentActivity) {
			DeleteUserFragment.showDeleteUser((FragmentActivity) activity);
		} else if ("emergencyBackup".equals(target)) {
			EmergencyBackup.createEmergencyBackup(activity);
		} else if ("lastOpenOverride".equals(target) && SyncEngine.isDevMode(activity)) {
			new LastOpenOverrideDialog().show(activity.getFragmentManager(), "lastOpenOverride");
		} else if ("beaconList".equalsIgnoreCase(target) || "beaconMessagesList".equalsIgnoreCase(target)) {
			// the beacon debug screens
			activity.startActivity(new Intent(activity, "beaconList".equalsIgnoreCase(target) ? BeaconList.class : BeaconMessagesList.class));
		} else if (target != null && ScreenRendererFragment.getScreen(activity, target) != null) {
			launchScreen(activity, target, origin);
		} else if (ScreenRendererFragment.DASHBOARD.equals(target)) {
			launchDashboard(activity, origin);
		} else {
			Log.w(TAG, "Nothing in the app answers " + uri);
		}
	}

	/**
	 * Back to the dashboard, where the panes have it; else it is added.
	 */
	public static void launchDashboard(Activity activity, Fragment origin) {
		launchScreen(activity, ScreenRendererFragment.DASHBOARD, origin);
	}

	public static void launchFragment(Activity activity, Fragment fragment, Fragment parent) {
		if (activity instanceof FragmentLauncher) {
			((FragmentLauncher) activity).addFragment(parent, fragment);
		} else {
			Log.w(TAG, activity + " shows no fragments, " + fragment + " not opened");
		}
	}

	/**
	 * A screen already in the panes is brought back (the screens over it are popped).
	 */
	private static void launchScreen(Activity activity, String name, Fragment origin) {
		String tag = "ScreenRendererFragment_" + name;
		if (activity instanceof PanesActivity && ((PanesActivity) activity).getFragmentByTag(tag) != null) {
			((PanesActivity) activity).popToTag(tag);
			return;
		}
		ScreenRendererFragment screen = new ScreenRendererFragment();
		screen.fragmentTag = tag;
		Bundle args = new Bundle();
		args.putString("name", name);
		screen.setArguments(args);
		launchFragment(activity, screen, origin);
	}
}
