/*
 * Pushes native state into a message center page hosted in a WebView and receives the page's
 * replies. Each public setter turns its arguments into one JavaScript statement against the page's
 * global MessageCenter object. It hands that statement to executeUiJavascript together with the
 * stored activity. In the other direction, the constructor registers an inner bridge object under
 * the name "Android", and page script uses it to report loading and user status to the caller's
 * JavascriptCallbacks. getUserStatus is a round trip: it asks the page for a status, and the page
 * answers through that same bridge.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talnora.android.followme.SyncEngine;

public class MessageCenterInterface extends TemplateInterface {

  /**
   * Passed to every executeUiJavascript call, and used as the context when the bridge looks up
   * theme resources.
   */
  private Activity activity;
  /**
   * Implemented by the caller to receive events raised from page script. onGetUserStatus gets
   * whatever text the page's MessageCenter.getUserStatus produced.
   */
  public interface JavascriptCallbacks {
    public void onMessageCenterLoaded();
    public void onGetUserStatus(String userStatusJson);
  }
  /**
   * May be null; the bridge checks for this and then drops the event.
   */
  JavascriptCallbacks callbacks;

  public MessageCenterInterface(Activity activity, WebView webview, final JavascriptCallbacks callbacks) {

    super(webview);

    this.activity = activity;
    this.callbacks = callbacks;

    // The bridge is attached from the activity's UI thread, so page script can reach "Android"
    // only after this posted task has run. The name must match the "Android." prefix used in
    // getUserStatus.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        webview.addJavascriptInterface(new MessageCenterJavascriptInterface(), "Android");
      }
    });

  }


  /**
   * Arguments go out by position in exactly this order: key, three module flags, four titles, two
   * singular titles, two visibility flags, then the feed name. Reordering here without changing
   * the page's setup breaks the mapping. Strings pass through escapeParameter and booleans are
   * written as bare true or false.
   */
  public void setup(String facebookApiKey, boolean friendsModuleEnabled,
      boolean messagingModuleEnabled, boolean alertsModuleEnabled,
      String friendsTitle, String messagesTitle, String alertsTitle, String activityFeedTitle,
      String friendsTitleSingular, String messagesTitleSingular,
      boolean initialFriendsIsVisible, boolean initialMessagesIsVisible,
      String initialFeedName) {

    executeUiJavascript(activity, "MessageCenter.setup(" +
      escapeParameter(facebookApiKey) + "," +
      Boolean.toString(friendsModuleEnabled) + "," +
      Boolean.toString(messagingModuleEnabled) + "," +
      Boolean.toString(alertsModuleEnabled) + "," +
      escapeParameter(friendsTitle) + "," +
      escapeParameter(messagesTitle) + "," +
      escapeParameter(alertsTitle) + "," +
      escapeParameter(activityFeedTitle) + "," +
      escapeParameter(friendsTitleSingular) + "," +
      escapeParameter(messagesTitleSingular) + "," +
      Boolean.toString(initialFriendsIsVisible) + "," +
      Boolean.toString(initialMessagesIsVisible) + "," +
      escapeParameter(initialFeedName) + ");"
    );

  }

  public void setProfileInformation(
      boolean loggedIn, String userName, String userImageUrl, String userDescription
  ) {

    // When absent, the image URL is written as a JavaScript null instead of being escaped. The
    // other strings always go through escapeParameter.
    executeUiJavascript(activity, "MessageCenter.setProfileInformation(" +
      Boolean.toString(loggedIn) + "," +
      escapeParameter(userName) + "," +
      (userImageUrl != null ? escapeParameter(userImageUrl) : "null") + ", " +
      escapeParameter(userDescription) + ");"
    );

  }

  public void setFriendsAvailable(boolean available) {
    executeUiJavascript(activity, "MessageCenter.setFriendsAvailable(" +
      Boolean.toString(available) + ");"
    );
  }

  public void setMessageAvailable(boolean available) {
    executeUiJavascript(activity, "MessageCenter.setMessagesAvailable(" +
      Boolean.toString(available) + ");"
    );
  }

  public void setAlertsAvailable(boolean available) {
    executeUiJavascript(activity, "MessageCenter.setAlertsAvailable(" +
      Boolean.toString(available) + ");"
    );
  }

  public void setActivityFeedAvailable(boolean available) {
    executeUiJavascript(activity, "MessageCenter.setActivityFeedAvailable(" +
      Boolean.toString(available) + ");"
    );
  }

  /**
   * The page evaluates MessageCenter.getUserStatus() and feeds the result straight back to the
   * bridge. The answer therefore arrives later in JavascriptCallbacks.onGetUserStatus, not as a
   * return value here.
   */
  public void getUserStatus() {
    executeUiJavascript(activity, "Android.onGetUserStatus(MessageCenter.getUserStatus());");
  }

  public void selectFriends() {
    executeUiJavascript(activity, "MessageCenter.selectFriends();");
  }

  public void selectMessages() {
    executeUiJavascript(activity, "MessageCenter.selectMessages();");
  }

  public void selectAlerts() {
    executeUiJavascript(activity, "MessageCenter.selectAlerts();");
  }

  /**
   * Calls the page's selectActivity function.
   */
  public void selectActivityFeed() {
    executeUiJavascript(activity, "MessageCenter.selectActivity();");
  }

  /**
   * Counts are written as plain integer literals; for example, 7 becomes
   * MessageCenter.setFriendsCount(7);.
   */
  public void setFriendsCount(int count) {
    executeUiJavascript(activity, "MessageCenter.setFriendsCount(" +
      Integer.toString(count) + ");");
  }

  public void setMessagesCount(int count) {
    executeUiJavascript(activity, "MessageCenter.setMessagesCount(" +
      Integer.toString(count) + ");");
  }

  public void setAlertsCount(int count) {
    executeUiJavascript(activity, "MessageCenter.setAlertsCount(" +
      Integer.toString(count) + ");");
  }

  public void setActivityCount(int count) {
    executeUiJavascript(activity, "MessageCenter.setActivityCount(" +
      Integer.toString(count) + ");");
  }

  public void clearFriends() {
    executeUiJavascript(activity, "MessageCenter.clearFriends();");
  }

  public void setFriend(
    String serverId, String name, String photoUrl, String email, String company, String isCurrentUser
  ) {

    // Company is the only field here that becomes a JavaScript null when absent. isCurrentUser is
    // sent as an escaped string, not as a boolean.
    executeUiJavascript(activity, "MessageCenter.setFriend(" +
      escapeParameter(serverId) + "," +
      escapeParameter(name) + "," +
      escapeParameter(photoUrl) + "," +
      escapeParameter(email) + "," +
      (company != null ? escapeParameter(company) : "null") + "," +
      escapeParameter(isCurrentUser) + ");"
    );

  }

  public void setFriendRequest(
    String serverId, String userServerId, String photoUrl,
    String company, String name, String date, String message
  ) {

    executeUiJavascript(activity, "MessageCenter.setFriendRequest(" +
      escapeParameter(serverId) + "," +
      escapeParameter(userServerId) + "," +
      escapeParameter(photoUrl) + "," +
      (company != null ? escapeParameter(company) : "null") + "," +
      escapeParameter(name) + "," +
      escapeParameter(date) + "," +
      escapeParameter(message) + ");"
    );

  }

  public void removeFriend(String serverId) {

    executeUiJavascript(activity, "MessageCenter.removeFriend(" +
      escapeParameter(serverId) + ");"
    );

  }

  public void removeFriendRequest(String serverId) {

    executeUiJavascript(activity, "MessageCenter.removeFriendRequest(" +
      escapeParameter(serverId) + ");"
    );

  }

  public void clearAlerts() {
    executeUiJavascript(activity, "MessageCenter.clearAlerts();");
  }

  public void setAlert(
    String serverId, String date, String title, boolean eventAlert, String itemServerId
  ) {

    executeUiJavascript(activity, "MessageCenter.setAlert(" +
      escapeParameter(serverId) + "," +
      escapeParameter(date) + "," +
      escapeParameter(title) + "," +
      Boolean.toString(eventAlert) + "," +
      escapeParameter(itemServerId) + ");"
    );

  }

  public void clearMessages() {
    executeUiJavascript(activity, "MessageCenter.clearMessages();");
  }

  public void setMessage(
    String serverId, String date, String title, boolean isFromCurrentUser, String userName
  ) {

    executeUiJavascript(activity, "MessageCenter.setMessage(" +
      escapeParameter(serverId) + "," +
      escapeParameter(date) + "," +
      escapeParameter(title) + "," +
      Boolean.toString(isFromCurrentUser) + "," +
      escapeParameter(userName) + ");"
    );

  }

  public void clearActivities() {
    executeUiJavascript(activity, "MessageCenter.clearActivities();");
  }

  public void setActivityItem(
    String serverId, String date, String title, String userServerId, String userName,
    String userPhotoUrl, String type, String filter, boolean isFriendEntry
  ) {

    // An empty filter is replaced by "#" before escaping, while a null filter later becomes an
    // empty string literal.
    if (filter != null && filter.isEmpty())
      filter = "#";

    StringBuilder sb = new StringBuilder();
    // Null text fields are sent as an empty string literal, but userServerId becomes JavaScript
    // null when it is null or empty. For example, userServerId "" with filter "" sends null for
    // the user and "#" for the filter. serverId has no null guard and always goes through
    // escapeParameter.
    sb.append("MessageCenter.setActivityItem(")
      .append(escapeParameter(serverId)).append(",")
      .append(date != null ? escapeParameter(date) : "\"\"").append(",")
      .append(title != null ? escapeParameter(title) : "\"\"").append(",")
      .append((userServerId != null && userServerId.length() > 0) ? escapeParameter(userServerId) : "null").append(",")
      .append(userName != null ? escapeParameter(userName) : "\"\"").append(",")
      .append(userPhotoUrl != null ? escapeParameter(userPhotoUrl) : "\"\"").append(",")
      .append(type != null ? escapeParameter(type) : "\"\"").append(",")
      .append(filter != null ? escapeParameter(filter) : "\"\"").append(",")
      .append(Boolean.toString(isFriendEntry)).append(");");

    executeUiJavascript(activity, sb.toString());

  }

  public void setMeetingItem(
    String serverId, String userServerId, String userName, String userPhotoUrl, String comment,
    String requestStatus, String direction, String status)
  {

    StringBuilder sb = new StringBuilder();
    sb.append("MessageCenter.setMeetingItem(")
      .append(escapeParameter(serverId)).append(",")
      .append(userServerId != null ? escapeParameter(userServerId) : "\"\"").append(",")
      .append(userName != null ? escapeParameter(userName) : "\"\"").append(",")
      .append(userPhotoUrl != null ? escapeParameter(userPhotoUrl) : "\"\"").append(",")
      .append(comment != null ? escapeParameter(comment) : "\"\"").append(",")
      .append(requestStatus == null ? "0" : requestStatus).append(",")
      .append(direction == null ? "0" : direction).append(",")
      .append(status != null ? escapeParameter(status) : "\"\"")
      .append(");");

    executeUiJavascript(activity, sb.toString());

  }

  public void clearMeetings() {
    executeUiJavascript(activity, "MessageCenter.clearMeetings();");
  }
  
  public void setMeetingsAvailable(boolean available) {
    StringBuilder sb = new StringBuilder();
    sb.append("MessageCenter.setMeetingsAvailable(")
    .append(Boolean.toString(available))
    .append(");");

  executeUiJavascript(activity, sb.toString());
  }

  /**
   * This object is exposed to page script as "Android", and the page can call only the methods
   * annotated with JavascriptInterface. WebView invokes these methods on its own background
   * thread, so the callbacks receive events off the main thread.
   */
  private class MessageCenterJavascriptInterface {

    @JavascriptInterface
    public void onLoaded() {
      if (callbacks != null)
        callbacks.onMessageCenterLoaded();
    }

    @JavascriptInterface
    public void onGetUserStatus(String userStatusJson) {
      if (callbacks != null)
        callbacks.onGetUserStatus(userStatusJson);
    }

    /**
     * Accepts the page's template-loaded notification and does nothing with it.
     */
    @JavascriptInterface
    public void onTemplateLoaded(){ }
    /**
     * Lets page script read theme resource contents by path. The answer comes back synchronously
     * from SyncEngine, using the activity as the context.
     */
    @JavascriptInterface
    public String getThemeResourceData(String path) { return SyncEngine.getThemeVariableContents(activity, path); }
  }

}
