/*
 * Tests that MessageCenterInterface holds the page's JavaScript calls until the template has
 * loaded and then sends them in the order they were made. It also tests that the bridge it
 * registers on the WebView as "Android" answers theme resource lookups and passes the page's
 * status and load events to the callbacks. RecordingWebView captures scripts instead of running
 * them, and Callbacks records what the bridge passes on. Each test starts its activity through
 * TestShows, so tearDown must reset it.
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talnora.android.followme.TestShows;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterInterfaceTest {

  @After
  public void tearDown() {
    // Ends the activity started by the test and clears the shared static state, so the next test
    // does not see this test's show or activity.
    TestShows.reset();
  }

  static class RecordingWebView extends WebView {
    /**
     * Holds every script handed to evaluateJavascript, in call order; the tests compare against
     * this list.
     */
    List<String> scripts = new ArrayList<String>();

    RecordingWebView(Context ctx) {
      super(ctx);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
      // Recording without calling super means no script ever runs, so the test sees only the exact
      // strings the interface built.
      scripts.add(script);
    }
  }

  static class Callbacks implements MessageCenterInterface.JavascriptCallbacks {
    int loaded;
    String userStatus;

    public void onMessageCenterLoaded() {
      loaded++;
    }

    public void onGetUserStatus(String userStatusJson) {
      userStatus = userStatusJson;
    }
  }

  @Test
  public void holdsThePagesJavascriptUntilItHasLoaded() {
    Activity activity = TestShows.start(Activity.class, null).get();
    RecordingWebView webView = new RecordingWebView(activity);
    MessageCenterInterface messageCenter = new MessageCenterInterface(activity, webView, new Callbacks());

    messageCenter.setFriendsCount(3);
    messageCenter.selectMessages();
    // Both calls came before setTemplateLoaded, so neither may have reached the page yet.
    assertTrue(webView.scripts.isEmpty());

    messageCenter.setTemplateLoaded(activity);
    messageCenter.setAlertsAvailable(true);
    // The two held calls are flushed first, in their original order, and the call made after
    // loading follows them directly.
    assertEquals(Arrays.asList("MessageCenter.setFriendsCount(3);", "MessageCenter.selectMessages();",
        "MessageCenter.setAlertsAvailable(true);"), webView.scripts);
  }

  @Test
  public void bridgeAnswersThePageWithThemeDataAndStatus() throws Exception {
    Activity activity = TestShows.start(Activity.class, null).get();
    // Installs a show whose theme "contents" has the key "help/sidebar"; the bridge's
    // getThemeResourceData looks the key up there.
    TestShows.install(activity, new JSONObject().put("contents", new JSONObject().put("help/sidebar", "<p>Tap a button</p>")));
    WebView webView = new WebView(activity);
    Callbacks callbacks = new Callbacks();
    new MessageCenterInterface(activity, webView, callbacks);

    // Robolectric's shadow returns the object the interface registered under the name "Android",
    // which is what the page would call.
    Object bridge = shadowOf(webView).getJavascriptInterface("Android");
    assertEquals("<p>Tap a button</p>", call(bridge, "getThemeResourceData", "help/sidebar"));
    call(bridge, "onGetUserStatus", "{\"online\":true}");
    call(bridge, "onLoaded");
    assertEquals("{\"online\":true}", callbacks.userStatus);
    assertEquals(1, callbacks.loaded);
  }

  /**
   * Finds a public method by name whose parameters are all String, one per argument, and invokes
   * it. setAccessible lets the invoke reach a public method declared in a class that is not itself
   * public.
   */
  private static Object call(Object bridge, String name, String... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    Method method = bridge.getClass().getMethod(name, types);
    method.setAccessible(true);
    return method.invoke(bridge, (Object[]) args);
  }
}
