/*
 * Chooses sidebar buttons for one template type from the theme's "defaults"/"sidebar-buttons"
 * array and renders them through a Template. getSidebarButtons keeps the theme entries whose name
 * is known, whose default-types include the template name and that setVisible has not hidden; it
 * preserves theme order and moves the help entry to the end. parse renders each chosen button that
 * is also listed in setSupportedButtons, filling the BTN* variables from theme data, overrides and
 * getButtonUrl. Overrides, URL variables, visibility and supported buttons must be set before
 * parse. toggleButton and toggleItem later update a button already rendered in the page.
 */
package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateSidebar extends TemplateInterface {

  /**
   * Only theme entries whose name appears here can become sidebar buttons; any other name is
   * ignored even if the theme lists it for this template.
   */
  static final String[] KNOWN_BUTTONS = {
    "request_arbitrary_meeting", "prem_doc_downlod", "meeting_decline", "meeting_accept", "meeting_change", "add_favorite", "mark_visited",
    "share", "product_rate", "download", "edit_notes", "survey", "session_checkin", "rate_session", "message_reply", "message_delete",
    "friend_message", "friend_notes", "friend_schedule", "friend_address", "friend_remove", "person_address", "person_request",
    "add_schedule", "add_schedule_session", "rate_exhibitor", "rate_speaker", "request_meeting", "get_directions", "see_booth",
    "session_add_calendar", "session_remove_calendar", "session_ars", "toggle_help", "cn_presentation", "session_get_directions"
  };

  Context ctx;
  Template tpl;
  /**
   * Matched against each theme entry's default-types and used as the query key in generated button
   * URLs.
   */
  String templateName;

  /**
   * Replaced by every getSidebarButtons call and null until the first call, so setToggled needs
   * getSidebarButtons or parse to have run first.
   */
  Map<String, JSONObject> sidebarButtons;
  Map<String, String> urlOverrides;
  /**
   * Each key K is substituted into button URLs wherever {K} appears.
   */
  Map<String, String> urlVariables;
  Map<String, String> classOverrides;
  Map<String, String> titleOverrides;
  /**
   * A button absent from this map counts as visible; only an explicit false hides it.
   */
  Map<String, Boolean> buttonVisibility;

  /**
   * Starts empty, so parse renders no buttons until setSupportedButtons supplies the names.
   */
  List supportedButtons;

  List knownButtonList;

  public TemplateSidebar(Context ctx, Template tpl,
      String templateName, WebView webview)
  {

    super(webview);

    this.ctx = ctx;
    this.templateName = templateName;
    this.tpl = tpl;

    urlOverrides = new HashMap<String, String>();
    urlVariables = new HashMap<String, String>();
    classOverrides = new HashMap<String, String>();
    buttonVisibility = new HashMap<String, Boolean>();
    titleOverrides = new HashMap<String, String>();

    knownButtonList = Arrays.asList(KNOWN_BUTTONS);
    supportedButtons = new ArrayList<String>();

  }

  /*
 OVERRIDE / SETUP METHODS
  */

  public void setUrlOverride(String button, String url) {
    urlOverrides.put(button, url);
  }

  public void addClassOverride(String button, String classOverride) {
    classOverrides.put(button, classOverride);
  }

  public void addTitleOverride(String button, String titleOverride) {
    titleOverrides.put(button, titleOverride);
  }

  public void setUrlVariable(String key, String value) {
    urlVariables.put(key, value);
  }

  public void setSupportedButtons(String[] buttonNames) {
    supportedButtons = Arrays.asList(buttonNames);
  }

  public Map<String, JSONObject> getSidebarButtons() {

    sidebarButtons = new LinkedHashMap<String, JSONObject>();

    try {

      JSONObject buttonInfo, defaultButtonInfo = null;
      JSONArray defaultTypes, defaults = SyncEngine.getThemeArray(ctx, "defaults", "sidebar-buttons");
      String buttonName;

      for (int i = 0; i < defaults.length(); i++) {
        buttonInfo = defaults.getJSONObject(i);
        buttonName = buttonInfo.optString("name");
        if (knownButtonList.contains(buttonName)) {

          // The help entry is held back rather than placed in theme order, so it can be appended
          // after all the others. If the theme lists it more than once, the last entry is kept.
          if ("toggle_help".equals(buttonName)) {
            defaultButtonInfo = buttonInfo;
            continue;
          }

          // Button is in the list of known buttons, check to
          // see if this is a default button for this type.
          defaultTypes = buttonInfo.optJSONArray("default-types");
          if (defaultTypes != null) {

            // A button explicitly set to false is skipped, and one never passed to setVisible is
            // treated as visible. Entries without a default-types array never reach this check.
            if (!buttonVisibility.containsKey(buttonName) || buttonVisibility.get(buttonName)) {
              // Button is visible by default or we have explicitly set a
              // visibility for the button
              for (int j = 0; j < defaultTypes.length(); j++) {
                String buttonType = defaultTypes.getString(j);
                // For example, templateName "session" matches an entry whose default-types is
                // ["exhibitor","session"], and the break stops at the first match.
                if (templateName.equals(buttonType)) {
                  // This button header should be added!
                  sidebarButtons.put(buttonName, buttonInfo);
                  break;
                }
              }
            }

          }

        }
      }

      // We want to try and make this button last.
      boolean helpVisibility =
        defaultButtonInfo != null && buttonVisibility.containsKey(defaultButtonInfo.optString("name")) ?
          buttonVisibility.get(defaultButtonInfo.optString("name"))
            : true;

      // Help is appended only when the theme has it, at least one other button was chosen and its
      // visibility is not explicitly false. A template with no other buttons therefore gets no
      // help button either.
      if (defaultButtonInfo != null && sidebarButtons.size() > 0 && helpVisibility) {
        sidebarButtons.put("toggle_help", defaultButtonInfo);
      }

    } catch (Exception e) {
      // Failed, probably because we don't have theme info. Continue.
      e.printStackTrace();
    }

    // If anything above throws, the map still holds whatever was added before the failure,
    // possibly nothing.
    return sidebarButtons;

  }

  /**
   * Marks a chosen button so that parse renders its toggled class and title. Names not in the
   * current map are ignored.
   */
  public void setToggled(String buttonName, String toggledClass) {
    if (!sidebarButtons.containsKey(buttonName))
      return;

    try {
      JSONObject button = sidebarButtons.get(buttonName);
      button.put("toggled", true).put("toggled_class", toggledClass);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  public void setVisible(String buttonName, boolean visible) {
    buttonVisibility.put(buttonName, visible);
  }

  public void parse(String locale) {

    getSidebarButtons();

    // When no button is chosen, neither the button blocks nor the main.sidebar block are parsed.
    if (sidebarButtons.size() < 1) {
      // No need to parse buttons if there aren't any buttons!
      return;
    }

    for (Map.Entry<String, JSONObject> button : sidebarButtons.entrySet()) {

      String buttonName = button.getKey();
      JSONObject themeInfo = button.getValue();

      // The button needs to be visible, and it needs to be in the
      // button list passed in to us
      if (!themeInfo.optBoolean("visible", true)) {
        continue;
      }

      // The theme entry can hide itself with "visible": false, and the supported list is a second
      // filter that the caller controls.
      if (!supportedButtons.contains(buttonName)) {
        continue;
      }

      boolean toggled = themeInfo.optBoolean("toggled", false);
      // For example, a toggled button with toggled_class "on" gets "sidebar_btn on". The help
      // button then has " sidebar_btn-help js-sidebarbtn-help" appended.
      String buttonClass = toggled ? "sidebar_btn " + themeInfo.optString("toggled_class") : "sidebar_btn";
      if ("toggle_help".equals(buttonName)) {
        buttonClass = buttonClass + " sidebar_btn-help js-sidebarbtn-help";
      }

      tpl.assign("BTNID", buttonName);
      tpl.assign("BTNICON", themeInfo.optString("icon"));
      tpl.assign("BTNURL", getButtonUrl(buttonName));

      // A class override replaces the computed class entirely, including the help classes.
      if (classOverrides.containsKey(buttonName)) {
        tpl.assign("BTNCLASS", classOverrides.get(buttonName));
      }
      else {
        tpl.assign("BTNCLASS", buttonClass);
      }

      if (titleOverrides.containsKey(buttonName)) {
        tpl.assign("BTNTEXT", titleOverrides.get(buttonName));
      }
      else {
        // The theme's title, or title_toggled when the button is toggled, serves both as the
        // localization key and as the fallback text.
        tpl.assign("BTNTEXT", !toggled ?
            SyncEngine.localizeString(ctx, themeInfo.optString("title"), themeInfo.optString("title"), locale)
              : SyncEngine.localizeString(ctx, themeInfo.optString("title_toggled"), themeInfo.optString("title_toggled"), locale));
      }

      // Each button is parsed as its own block instance from the variables assigned just above, so
      // every variable is reassigned for each button.
      tpl.parse("main.sidebar.sidebar_button");
    }

    tpl.parse("main.sidebar");
    // Cleared after the sidebar is parsed, so the last button's class no longer stays assigned in
    // the template.
    tpl.assign("BTNCLASS", "");

  }

  public String getButtonTitle(String buttonName, boolean toggled, String locale) {

    // Rebuilds the map through getSidebarButtons. Returns null for a button not chosen for this
    // template, and toggleButton then passes that null on as the title.
    JSONObject themeInfo = getSidebarButtons().get(buttonName);
    if (themeInfo == null)
      return null;

    String title = toggled ?
      themeInfo.optString("title_toggled")
        : themeInfo.optString("title");

    return SyncEngine.localizeString(ctx, title, title, locale);

  }

  public void toggleButton(String buttonName, boolean toggled, String locale) {

    toggleItem(buttonName, getButtonTitle(buttonName, toggled, locale), toggled);

  }

  public void toggleItem(String buttonName, String title, boolean toggled) {

    // buttonName and title go in as escaped string literals. A null title is passed as null.
    executeJavascript("Template.toggleSidebarItem(" + escapeParameter(buttonName) + ", " + toggled + ", " + escapeParameter(title) + ");");

  }

  protected String getButtonUrl(String buttonName){

    String url;
    if (urlOverrides.containsKey(buttonName)) {
      url = urlOverrides.get(buttonName);
    }
    else {
      String urlScheme = SyncEngine.urlscheme(ctx) + "://";

      if ("add_favorite".equals(buttonName)) {
        url = urlScheme+"toggleBookmark?"+templateName+"={SERVERID}";
      }

      else if ("mark_visited".equals(buttonName)) {
        url = urlScheme+"toggleVisit?"+templateName+"={SERVERID}";
      }

      else if ("edit_notes".equals(buttonName)) {
        url = urlScheme+"notes?"+templateName+"={SERVERID}";
      }

      else if ("add_schedule_session".equals(buttonName) ||
          "add_schedule".equals(buttonName))
      {
        url = urlScheme+"addToSchedule?"+templateName+"={SERVERID}";
      }

      else if ("person_address".equals(buttonName)) {
        url = urlScheme+"addPersonToContacts?"+templateName+"={SERVERID}";
      }

      else if ("friend_schedule".equals(buttonName)) {
        url = urlScheme+"friendSchedule?"+templateName+"={SERVERID}";
      }

      else if ("friend_notes".equals(buttonName)) {
        url = urlScheme+"friendNotes?"+templateName+"={SERVERID}";
      }

      else if ("friend_remove".equals(buttonName)) {
        url = urlScheme+"friendRemove?"+templateName+"={SERVERID}";
      }

      else if ("friend_message".equals(buttonName)) {
        url = urlScheme+"friendMessage?"+templateName+"={SERVERID}";
      }

      else if ("friend_address".equals(buttonName)) {
        url = urlScheme+"friendAddress?"+templateName+"={SERVERID}";
      }

      else if ("rate_exhibitor".equals(buttonName)) {
        url = urlScheme+"rateExhibitor?"+templateName+"={SERVERID}";
      }

      else if ("session_add_calendar".equals(buttonName)) {
        url = urlScheme+"sessionAddCalendar?"+templateName+"={SERVERID}";
      }

      else if ("rate_session".equals(buttonName)) {
        url = urlScheme+"rateSession?"+templateName+"={SERVERID}";
      }

      else if ("rate_speaker".equals(buttonName)) {
        url = urlScheme+"rateSpeaker?"+templateName+"={SERVERID}";
      }

      else if ("session_remove_calendar".equals(buttonName)) {
        url = urlScheme+"sessionRemoveCalendar?"+templateName+"={SERVERID}";
      }

      else if ("get_directions".equals(buttonName)) {
        url = urlScheme+"getDirections?"+templateName+"={SERVERID}";
      }

      else if ("session_checkin".equals(buttonName)) {
        url = urlScheme+"sessionCheckin?"+templateName+"={SERVERID}";
      }

      else if ("request_meeting".equals(buttonName)) {
        url = urlScheme+"requestMeeting";
      }

      else if ("survey".equals(buttonName)) {
        url = urlScheme+"survey?"+templateName+"={SERVERID}";
      }

      else if ("share".equals(buttonName)) {
        url = urlScheme+"share?"+templateName+"={SERVERID}";
      }

      else if ("session_ars".equals(buttonName)) {
        url = urlScheme+"ars?"+templateName+"={SERVERID}";
      }

      else {
        url = "#";
      }

    }


    // Substitute URL variables
    for (String replaceVar : urlVariables.keySet()) {
      url = url.replaceAll("\\{"+replaceVar+"\\}", urlVariables.get(replaceVar));
    }

    return url;
  }

}
