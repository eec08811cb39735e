/*
 * Receives Firebase Cloud Messaging pushes and keeps this device's registration token in private
 * SharedPreferences. onMessageReceived checks for Google Play Services, shows any notification
 * part through sendNotification, and passes payloads marked "content-available" to triggerSync.
 * Both triggerSync and notifyMessageDelegate hand work to PushNotificationWorker through
 * WorkManager, and the worker can tell them apart only by their input Data. onNewToken stores the
 * new token, then starts a sync chosen by SyncEngine's state.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talnora.android.followme.Sync.ClientSyncManager;
import com.talnora.android.followme.Utils.Device;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

public class PushNotificationService extends FirebaseMessagingService {
  /**
   * Name of the SharedPreferences file that holds only the token; setRegistrationId and
   * getRegistrationId both reach it through getFcmPreferences.
   */
  private static final String PREFERENCES = "FCM_FOLLOWME_PREFERENCES";
  private static final String TOKEN_KEY = "FCM_TOKEN";
  private static final String TAG = "PushNotificationService";

  /**
   * Sets the FCM registration ID.
   *
   * @param context           The context for which the registration ID should be stored
   * @param registrationId    The registration ID to be stored
   */
  public static void setRegistrationId(Context context, String registrationId) {
    SharedPreferences prefs = getFcmPreferences(context);
    prefs.edit().putString(TOKEN_KEY, registrationId).apply();
  }

  /**
   * Gets the current FCM device registration ID.
   *
   * @param context             The context for which the registration ID should be retrieved
   * @param defValue            Default value to use if registration ID was not found in
   *                            SharedPreferences.
   * @return The FCM registration ID or defValue if none is stored
   */
  public static String getRegistrationId(Context context, String defValue) {
    SharedPreferences prefs = getFcmPreferences(context);
    return prefs.getString(TOKEN_KEY, defValue);
  }

  /**
   * Checks if Google Play Services are available on this device and are a
   * sufficient version.
   *
   * @return Boolean value of whether or not this device supports FCM
   */
  public static boolean hasGooglePlayServices(Context context) {
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    int gmsResult = googleApiAvailability.isGooglePlayServicesAvailable(context);
    // Besides SUCCESS, an installed Play Services that needs or is applying an update is still
    // counted as able to receive FCM; any other result, such as missing or disabled, gives false.
    return gmsResult == ConnectionResult.SUCCESS
      || gmsResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
      || gmsResult == ConnectionResult.SERVICE_UPDATING;
  }

  public static void subscribe(String topic) {
    try {
      // The returned Task is not observed, so only exceptions thrown by the call itself reach the
      // catch below; a failed subscription is not reported.
      FirebaseMessaging.getInstance().subscribeToTopic(topic);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void unsubscribe(String topic) {
    try {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Handle incoming FCM messages.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Any exception during handling is printed and swallowed, so one bad message cannot crash the
    // service.
    try {
      if (hasGooglePlayServices(this)) {
        Log.d(TAG, "Notification message received");
        Map<String, String> resultMap = remoteMessage.getData();
        if (resultMap == null) {
          Log.d(TAG, "No message data");
          return;
        }
        // A message may carry both a notification and "content-available"; in that case the
        // notification is shown and the sync is also queued.
        if (remoteMessage.getNotification() != null) {
          sendNotification(remoteMessage.getNotification().getBody(), resultMap);
        }
        if (resultMap.containsKey("content-available")) {
          triggerSync(resultMap);
        }
      } else {
        Log.d(TAG, "No Google Play Services.");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "New token received");
    // The token is stored before the sync starts, so a sync that reads getRegistrationId sees the
    // new value.
    setRegistrationId(this, token);
    Context ctx = getApplicationContext();
    // An open show takes precedence: the stats sync runs only when no show is open and isMSA
    // holds, and if neither holds only the token is saved.
    if (SyncEngine.hasOpenShow(ctx)) {
      ClientSyncManager.sync(ctx);
    } else if (SyncEngine.isMSA(ctx)) {
      ShellUtils.syncStats(ctx, null);
    }
  }

  private static SharedPreferences getFcmPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * What to do when we have a notification intended for the user.
   * @param message the content of the message
   * @param resultMap the data payload of the message
   */
  private void sendNotification(String message, final Map<String, String> resultMap) {
    Log.d(TAG, "Attempting to display notification.");
    String notificationType = resultMap.get("type");
    String slug = resultMap.get("slug");
    String target = resultMap.get("target");
    boolean showInTray = true;
    // A popup is requested only for a non-empty "slug"; message-type notifications pass false here
    // regardless.
    boolean showPopup = (slug != null && slug.length() > 0);
    if (notificationType != null) {
      if (notificationType.equals("message")) {
        Log.d(TAG, "Message Notification.");
        // For a body "Hi" the title becomes the localized "Message received" followed by ": Hi".
        String title = SyncEngine.localizeString(getApplicationContext(), "Message received") + ": " + message;
        Device.pushNotification(
          getApplicationContext(),
          title,
          target,
          showInTray,
          false);
        // After a chat message the worker is also queued with the "trigger-delegate" flag.
        notifyMessageDelegate();
      } else if (notificationType.equals("alert")) {
        Log.d(TAG, "Alert Notification.");
        String alertId = resultMap.get("alert_id");
        String displayAlertScheme = resultMap.get("abbreviation");
        String uri = null;
        if (alertId != null) {
          uri = "alert?alert=" + alertId;
        }
        if (displayAlertScheme != null && uri != null) {
          uri = displayAlertScheme + "://" + uri;
        }
        Device.pushNotification(
          getApplicationContext(),
          message,
          target,
          showInTray,
          showPopup,
          uri);
      }
    } else {
      Log.d(TAG, "No type, defaulting to Alert Notification.");
      Device.pushNotification(
        getApplicationContext(),
        message,
        target,
        showInTray,
        showPopup);
    }
  }

  private void triggerSync(Map<String, String> resultMap) {
    Log.d(TAG, "Background sync requested");
    final Data.Builder builder = new Data.Builder();
    Set<String> keys = resultMap.keySet();
    // Every data entry is copied as a string; WorkManager caps the size of Data, so an oversized
    // payload makes build() throw, and the catch in onMessageReceived then drops the sync.
    for(String key : keys) {
      builder.putString(key, resultMap.get(key));
    }
    final Constraints.Builder constraintsBuilder = new Constraints.Builder();
    // The work waits until the device has a network connection and the battery is not low, so the
    // sync may run well after the push arrives.
    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
    constraintsBuilder.setRequiresBatteryNotLow(true);
    OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(PushNotificationWorker.class);
    requestBuilder.setInputData(builder.build());
    requestBuilder.addTag("PushNotificationService");
    requestBuilder.setConstraints(constraintsBuilder.build());
    WorkManager.getInstance().enqueue(requestBuilder.build());
  }

  private void notifyMessageDelegate() {
    final Data.Builder builder = new Data.Builder();
    // This request carries only the flag, not the message payload, and uses the same constraints
    // and tag as triggerSync.
    builder.putBoolean("trigger-delegate", true);
    final Constraints.Builder constraintsBuilder = new Constraints.Builder();
    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
    constraintsBuilder.setRequiresBatteryNotLow(true);
    OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(PushNotificationWorker.class);
    requestBuilder.setInputData(builder.build());
    requestBuilder.addTag("PushNotificationService");
    requestBuilder.setConstraints(constraintsBuilder.build());
    WorkManager.getInstance().enqueue(requestBuilder.build());
  }
}
