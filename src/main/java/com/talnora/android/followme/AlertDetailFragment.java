/*
 * Shows one alert's detail page by filling an HTML template and loading it into a WebView. A
 * static factory turns an action map into arguments. onActivityCreated starts an AsyncTask that
 * loads the alert on a worker thread; back on the main thread it follows a per-alert custom_detail
 * JSON layout or renders a heading plus description, then adds the show's theme block. Rendering
 * the description also sets timing fields, marks the alert read and, for beacon or geofenced
 * alerts opened inside the app, cancels their system notification. If the fragment is gone or no
 * alert is found, it navigates back.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.Conveniences.AlertConveniences;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.ShowDatabase;
import com.talnora.android.followme.DataTypes.Alert;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.talnora.android.followme.DataTypes.UserAlert;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Utils.Html;
import com.talnora.android.followme.Utils.Translation;
import com.talnora.android.followme.test_show.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDetailFragment extends FMTemplateFragment {
		
	public static final String TAG = "AlertDetailFragment";
	public static final String CAPTION_CONTEXT = "Alerts";

	/**
	 * The "alert" value becomes the serverid argument, and is null when that key is absent. "type"
	 * defaults to conferenceAlert. fromNotification is stored as true whenever the key is present,
	 * whatever its value, so {alert=42, fromNotification=0} gives serverid 42, type
	 * conferenceAlert and fromNotification true.
	 */
	public static TimedFragment handleAlertFragmentAction(HashMap<String, String> actions) {
		AlertDetailFragment frag = new AlertDetailFragment();
		Bundle args = new Bundle();
		args.putString("serverid", actions.get("alert"));
		if(actions.containsKey("type")) {
			args.putString("type", actions.get("type"));
		} else {
			// Default alert type
			args.putString("type", "conferenceAlert");
		}
		if(actions.containsKey("fromNotification")) {
			args.putBoolean("fromNotification", true);
		}
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Set only in onPreExecute when the fragment is in the sidebar; while it is null, the failure
	 * path in onPostExecute pops the fragment instead of calling back().
	 */
	private MessageCenterNav messageCenterNav;
	/**
	 * Stays null when the host activity does not implement the listener, because onAttach only
	 * logs the failed cast.
	 */
	ScreenRendererFragment.RefreshDashboardListener refreshDashboardListener;
	
	/**
	 * alert and alertType are written in doInBackground and read by the parse methods, which run
	 * from onPostExecute after the background step has finished.
	 */
	private Alert alert;
	private String alertType;
	/**
	 * Read in onPreExecute; used as the locale bound into the custom_detail query and as the
	 * target language when translating exhibitor names.
	 */
	private String language;
	
	public AlertDetailFragment() {
		fragmentTag = TAG;
		this.useActionBar = false;
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			refreshDashboardListener = (ScreenRendererFragment.RefreshDashboardListener) activity;
		} catch (ClassCastException e) {
			Log.d("debug", "Exception: " + activity.toString() + " does not implement ScreenRendererFragment.RefreshDashboardListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.message_center_detail);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	@Override
	public void onLoadFinished(WebView view, String url) {
		ScreenRendererActivity.updateNotifications(activity);
		helpManager.trigger("ch_tmpl_alert");
	}
	
	private void init() {
		new InitializeAlertDetailTask().execute();
	}

	/**
	 * Adds the show's theme block only when features has a themeBlock with content and
	 * themeSettings is a non-empty object. A missing features object throws JSONException, which
	 * is printed, and the template is returned without the block.
	 */
	private Template parseTheme(Template template) {
		JSONObject show;
		try {
			show = SyncEngine.getShowRecord(activity);
			JSONObject features = show.getJSONObject("features");

			JSONObject themeSettings = null;
			if (features.has("themeSettings")) {
				themeSettings = features.getJSONObject("themeSettings");
			}
			if (features.has("themeBlock") && (themeSettings != null && themeSettings.length() > 0)) {
				JSONObject themeBlock = features.getJSONObject("themeBlock");
				if (themeBlock.has("content")) {
					template.assign("SHOWTHEMEBLOCK", themeBlock.getString("content"));
					template.parse("main.showthemeblock");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return template;
	}
	
	private class InitializeAlertDetailTask extends AsyncTask<Void, Void, Alert> {

		@Override
		protected void onPreExecute() {
			// Defaults to true when the argument is missing, so the sidebar nav bar is built
			// unless the caller passes inSidebar false.
			inSidebar = getArguments().getBoolean("inSidebar",true);
			if (inSidebar) {
				messageCenterNav = new MessageCenterNav(AlertDetailFragment.this, parentView.findViewById(R.id.message_center_navbar), SyncEngine.localizeString(activity, "Alert", "Alert", "Alerts"), false);
				if(messageCenterNav != null) {
					MessageCenterFragment.openAlertsTab(activity);
				}
			}
			
			language = SyncEngine.getLanguage(activity);
		}

		@Override
		protected Alert doInBackground(Void... params) {
			alert = AlertConveniences.getAlert(activity, getArguments());
			alertType = AlertConveniences.getAlertType(alert);
			return alert;
		}
		
		@Override
		public void onPostExecute(Alert alert) {
			// Bails out when the fragment was detached or hidden while loading, or when no alert
			// was found. Going back uses messageCenterNav only when it exists and the action bar
			// is not in use.
			if (!isAdded() || !isVisible() || alert == null) {
				if(useActionBar || messageCenterNav == null) {
					popLastFragment();
				} else {
					messageCenterNav.back();
				}
				return;
			}
			// Timing starts only once the page will render; parseDescription fills in the timed
			// action and ids afterwards.
			startTiming();

			Template template = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, alert.serverId);

			// Takes a custom_detail layout for the current language, else one with no locale. LIMIT 1
			// means only one row is ever used.
			String sql = "SELECT value FROM objectAttributes WHERE objectId = ? AND (locale = ? OR locale IS NULL OR locale = '') AND value IS NOT NULL AND name = 'custom_detail' ORDER BY (locale IS NULL OR locale = '') LIMIT 1";

			ShowDatabase db = FMDatabase.getDatabase(activity);
			QueryResults results = db.rawQuery(sql, new String[] { alert.serverId, language });
			String customDetail = null;
			// The custom layout is used only when a row exists and its value parses as a JSON
			// array. A read failure, or a value such as a JSON object, leaves customDetailJSON
			// null, so the default heading and description are rendered instead.
			if (results.moveToFirst()) {
				try {
					customDetail = results.getString(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				JSONArray customDetailJSON = null;
				if (customDetail != null) {
					try {
						customDetailJSON = new JSONArray(customDetail);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (customDetailJSON != null) {
					parseCustomDetail(template, customDetailJSON);
				} else {
					parseDefaultDetail(template);
				}
			} else {
				parseDefaultDetail(template);
			}
			// main.content is parsed once, after every section has been added to it; the theme
			// block and the final page assembly follow.
			template.parse("main.content");
			// Registered before the HTML is loaded, so page scripts can reach
			// GenericJavascriptInterface as the global Android object.
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			webView.loadDataWithBaseURL(null, finishParsingTemplate(parseTheme(template)), "text/html", "UTF-8", null);
		}
		
		/**
		 * Renders sections in array order, dispatching on each entry's name. Heading, Description
		 * and Custom are handled, and any other name adds nothing, so
		 * [{name:Heading},{name:Heading}] renders the heading twice. After each entry that renders
		 * without throwing, the per-section placeholders are reset to empty, so a Custom entry's
		 * classes and ids do not leak into the next section. An exception in one entry is printed
		 * and the loop goes on.
		 */
		private void parseCustomDetail(Template template, JSONArray customDetailJSON) {
			for (int i = 0; i < customDetailJSON.length(); i++) {
				JSONObject sectionObject = customDetailJSON.optJSONObject(i);
				String contentBlock = sectionObject.optString("name");

				try {

					if (contentBlock.equals("Heading")) {
						parseHeader(template);
					} else if (contentBlock.equals("Description")) {
						parseDescription(template);
					} else if (contentBlock.equals("Custom")) {
						parseCustomSection(template, sectionObject);
					}

					template.assign("SECTIONCLASS", "");
					template.assign("SECTIONHEADERCLASS", "");
					template.assign("TABNAME", "");
					template.assign("SECTIONID", "");
					template.assign("BTNCLASS", "");
					template.assign("LISTCLASS", "");
					template.assign("ITEMCLASS", "");

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		
		private void parseDefaultDetail(Template template) {
			parseHeader(template);
			parseDescription(template);
		}
		
		/**
		 * Emits one section: a title item always, then a date item when alert.date is set. A
		 * formatting error drops only the date item. The localized pattern is chosen by the
		 * device's 24-hour setting.
		 */
		private void parseHeader(Template template) {

			SimpleDateFormat dateFormat;
			if (DateFormat.is24HourFormat(activity)) {
				dateFormat = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm", "Alerts"));
			} else {
				dateFormat = new SimpleDateFormat(SyncEngine.localizeString(activity, "dateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a", "Alerts"));
			}
			// Dates are formatted in the time zone from FMDatabase rather than the JVM default.
			dateFormat.setTimeZone(FMDatabase.getTimeZone(activity));

			template.assign("SECTIONHEADERCLASS", "header");
			template.assign("SECTIONCLASS", "section-header");
			template.assign("DETAILTYPE", "alert");
			// The title is parsed into its item before TEXT is reused for the date.
			template.assign("TEXT", alert.title);
			template.parse("main.content.section.item.title");

			// Add item.
			template.parse("main.content.section.item");

			if (alert.date != null) {
				try {
					template.assign("TEXT", dateFormat.format(alert.date));
					template.parse("main.content.section.item.paragraph");
					// Add item.
					template.parse("main.content.section.item");
				} catch (Exception e) {
					e.printStackTrace();
					FMApplication.handleSilentException(e);
				}
			}

			// Add section
			template.parse("main.content.section");
		}
		
		/**
		 * Besides rendering, this sets the timed action and id by alert type and marks an unread
		 * alert read. Items are an exhibitor link, when the alert names an exhibitor found in the
		 * database, followed by the description as HTML.
		 */
		private void parseDescription(Template template) {
			boolean fromNotification = getArguments().getBoolean("fromNotification", false);
			
			// A beacon alert is timed by the serverId of its data object; other types use the
			// alert's own serverId.
			if(alertType.equals("beaconAlert")) {
				setTimedAction("iBeacon Alert Opened");
				setTimedId(((IBeaconAlert)alert).data.serverId);
			} else if(alertType.equalsIgnoreCase("geofencedAlert")) {
				setTimedAction("GeoFenced Alert Detail View");
				setTimedId(alert.serverId);
			} else {
				setTimedAction("Alert Detail");
				setTimedId(alert.serverId);
			}
			
			template.assign("SECTIONCLASS", "section-description");
			template.assign("SECTIONHEADERCLASS", "");

			/*
			 * Check to see if the alert has been marked as read. If not, mark
			 * it.
			 */
			try {
				// Only an unread alert is marked and notifications refreshed; a failure is
				// reported silently and rendering continues.
				if (!alert.read) {
					alert.markAsRead(activity);
					ScreenRendererActivity.updateNotifications(activity);
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
			
			// Cleared when the exhibitor link or the description item is added; the closing check
			// below depends on it.
			boolean noItems = true;
			try {				
				String type = AlertConveniences.getAlertType(alert);				
			
				if(type.equals("conferenceAlert")) {
					UserAlert userAlert = (UserAlert) alert;
					if (userAlert.fromExhibitorId != null) {
						String sql = "SELECT name, serverId FROM exhibitors WHERE serverId = ?";
						ShowDatabase db = FMDatabase.getDatabase(activity);
						QueryResults results = db.rawQuery(sql, new String[] { userAlert.fromExhibitorId });
						if (results.moveToFirst()) {
							template.assign("BTNCLASS", "disclosed");
							String name = Translation.getTranslation(activity, "name", results.getString(0), language, userAlert.fromExhibitorId);
							template.assign("BTNTEXT", name);
							template.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + results.getString(1));
							template.parse("main.content.section.item.link");
							// Add item.
							template.parse("main.content.section.item");
							setTimedSubId(results.getString(1));
							noItems = false;
						}
					}
				} else if(alertType.equals("beaconAlert") || alertType.equals("geofencedAlert")) {
					// The notification's tag is the alert's serverId and its id the alert date in
					// milliseconds cast to int, which keeps the low 32 bits. For example, 4294967297 gives id 1.
					if(!fromNotification) {
						// Runs only when the page was opened from inside the app; opening it from
						// the notification skips the cancel.
						NotificationManager notifier = (NotificationManager)activity.getSystemService(Activity.NOTIFICATION_SERVICE);
						if(((IBeaconAlert)alert).date != null) {
							notifier.cancel(((IBeaconAlert)alert).serverId, (int) ((IBeaconAlert)alert).date.getTime());
						}
					}
					// Both beacon and geofenced alerts are read as IBeaconAlert, so both link to
					// exhibitorId in the same way as the conference case.
					IBeaconAlert ibeaconAlert = (IBeaconAlert) alert;
					if (ibeaconAlert.exhibitorId != null) {
						String sql = "SELECT name, serverId FROM exhibitors WHERE serverId = ?";
						ShowDatabase db = FMDatabase.getDatabase(activity);
						QueryResults results = db.rawQuery(sql, new String[] { ibeaconAlert.exhibitorId });
						if (results.moveToFirst()) {
							template.assign("BTNCLASS", "disclosed");
							String name = Translation.getTranslation(activity, "name", results.getString(0), language, ibeaconAlert.exhibitorId);
							template.assign("BTNTEXT", name);
							template.assign("BTNURL", SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + results.getString(1));
							template.parse("main.content.section.item.link");
							// Add item.
							template.parse("main.content.section.item");
							setTimedSubId(results.getString(1));
							noItems = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			try {
				// The description is converted from plain text to HTML first; an empty result adds
				// no item.
				if (alert.description != null && alert.description.length() > 0) {						
					String desc = Html.convertPlainTextToHtml(activity, alert.description, 14);

					if (desc != null && desc.length() > 0) {
						template.assign("SECTIONHEADERCLASS", "");
						template.assign("TEXT", desc);
						template.parse("main.content.section.item.paragraph");
						// Add item.
						template.parse("main.content.section.item");
						noItems = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}

			// If no sub-items were created, no section should be.
			if (!noItems){
				template.parse("main.content.section");
			}
		}
		
		/**
		 * Renders one raw-HTML section from the entry's contents after localizing them and
		 * replacing resource and variable references. Class, tab and id placeholders come from the
		 * entry, and optString gives an empty string for any missing key. Unlike parseDescription,
		 * this always emits its section, even with empty contents.
		 */
		private void parseCustomSection(Template template, JSONObject sectionObject) {
			if (sectionObject != null) {
				String contents = sectionObject.optString("contents");
				contents = SyncEngine.localizeTemplate(activity, contents, CAPTION_CONTEXT);
				contents = FMTemplateTheme.replaceResourceAndVariables(activity, contents, null);
				template.assign("HTML", contents);

				// these will be populated from the JSON
				template.assign("SECTIONCLASS", sectionObject.optString("sectionClass"));
				template.assign("SECTIONHEADERCLASS", sectionObject.optString("sectionHeaderClass"));
				template.assign("TABNAME", sectionObject.optString("tabName"));
				template.assign("SECTIONID", sectionObject.optString("sectionId"));

				template.parse("main.content.section.item.raw");

				// Add item.
				template.parse("main.content.section.item");
				// Add section
				template.parse("main.content.section");
			}
		}
	}
		
}
