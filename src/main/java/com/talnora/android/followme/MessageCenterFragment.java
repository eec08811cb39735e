package com.talnora.android.followme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.Template.MessageCenterInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.Utils.Theming;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The side menu: the theme's message-center page (template "message_center"), driven through
 * MessageCenterInterface. It lists the show's alerts; a tapped alert opens in the menu.
 */
public class MessageCenterFragment extends FMTemplateFragment implements MessageCenterInterface.JavascriptCallbacks {

	public static final String TAG = "MessageCenterFragment";
	public static final String TEMPLATE_NAME = "message_center";

	private MessageCenterInterface messageCenterInterface;
	private List<Alert> alerts = new ArrayList<Alert>();

	private BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (activity != null) {
				fetchMessageCenterData(activity);
			}
		}
	};

	public MessageCenterFragment() {
		fragmentTag = TAG;
		useActionBar = false;
		inSidebar = true;
	}

	/**
	 * The menu's width in pixels: the screen less a strip of the content on a phone, a fixed width
	 * beside the panes on a tablet.
	 */
	public static int getMessageCenterWidth(Context ctx) {
		if (Theming.isPanesTablet(ctx)) {
			return Graphics.dpToPx(ctx, 320);
		}
		return Math.min(SyncEngine.getScreenWidth(ctx) - Graphics.dpToPx(ctx, 56), Graphics.dpToPx(ctx, 400));
	}

	/**
	 * Shows the alerts in the message center of the activity's menu.
	 */
	public static void openAlertsTab(Activity activity) {
		if (!(activity instanceof PanesActivity)) {
			return;
		}
		Fragment menu = ((PanesActivity) activity).getMenuFragmentByTag(TAG);
		if (menu instanceof MessageCenterFragment && ((MessageCenterFragment) menu).messageCenterInterface != null) {
			((MessageCenterFragment) menu).messageCenterInterface.selectAlerts();
		}
	}

	/**
	 * Reads the show's alerts again and shows them once the page is there.
	 */
	public void fetchMessageCenterData(Activity activity) {
		alerts = AlertConveniences.getConferenceAlerts(activity);
		if (messageCenterInterface != null) {
			showAlerts();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(activity).registerReceiver(notificationsReceiver, new IntentFilter(ScreenRendererActivity.DASHBOARD_UPDATE_NOTIFICATIONS));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		messageCenterInterface = new MessageCenterInterface(activity, webView, this);
		Template template = FMTemplateTheme.getTemplate(activity, null, TEMPLATE_NAME, null);
		template.assign("URLSCHEME", SyncEngine.urlscheme(activity));
		webView.loadDataWithBaseURL(null, finishParsingTemplate(template), "text/html", "UTF-8", null);

		// held until the page reports it has loaded
		messageCenterInterface.setup(null, false, false, true,
				SyncEngine.localizeString(activity, "Friends"), SyncEngine.localizeString(activity, "Messages"),
				SyncEngine.localizeString(activity, "Alerts"), SyncEngine.localizeString(activity, "Activity"),
				SyncEngine.localizeString(activity, "Friend"), SyncEngine.localizeString(activity, "Message"),
				false, false, "alerts");
		fetchMessageCenterData(activity);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationsReceiver);
		super.onDestroy();
	}

	private void showAlerts() {
		SimpleDateFormat format = Temporal.getDateTimeFormat(activity);
		format.setTimeZone(FMDatabase.getTimeZone(activity));
		int unread = 0;
		messageCenterInterface.clearAlerts();
		for (Alert alert : alerts) {
			messageCenterInterface.setAlert(alert.serverId, alert.date != null ? format.format(alert.date) : "", alert.title, false, "");
			if (!alert.read) {
				unread++;
			}
		}
		messageCenterInterface.setAlertsCount(unread);
	}

	@Override
	public void onMessageCenterLoaded() {
		messageCenterInterface.setTemplateLoaded(activity);
	}

	@Override
	public void onGetUserStatus(String userStatusJson) {
	}
}
