/*
 * Keeps the WebView, a loaded flag and the held scripts; the flag and the list change only under
 * the instance lock, while scripts run outside it on the UI thread.
 */
package com.talnora.android.followme.Template;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs JavaScript in a template page. Calls made through executeUiJavascript before the page has
 * loaded are held and run, in order, once setTemplateLoaded is called.
 */
public class TemplateInterface {

  protected WebView webview;

  private boolean templateLoaded = false;
  private List<String> heldJavascript = new ArrayList<String>();

  public TemplateInterface() {
  }

  public TemplateInterface(WebView webview) {
    this.webview = webview;
  }

  public void setWebview(WebView webview) {
    this.webview = webview;
  }

  // A JavaScript string literal with quotes; null gives the literal null.
  public String escapeParameter(String value) {
    if (value == null) {
      return "null";
    }
    // JSONObject.quote escapes quotes, backslashes and control characters; U+2028 and U+2029 are
    // escaped too, as older JavaScript takes them as line ends inside a string literal.
    return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
  }

  public void executeUiJavascript(Activity activity, final String js) {
    synchronized (this) {
      if (!templateLoaded) {
        heldJavascript.add(js);
        return;
      }
    }
    // Posted to the UI thread, so this may be called from any thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        executeJavascript(js);
      }
    });
  }

  // Runs the script at once; the caller is on the UI thread.
  public void executeJavascript(String js) {
    if (webview != null) {
      webview.evaluateJavascript(js, null);
    }
  }

  public void setTemplateLoaded(Activity activity) {
    List<String> held;
    synchronized (this) {
      templateLoaded = true;
      // The list is swapped under the lock and run outside it; with the flag now set, each script
      // is posted straight away, in order.
      held = heldJavascript;
      heldJavascript = new ArrayList<String>();
    }
    for (String js : held) {
      executeUiJavascript(activity, js);
    }
  }

  // For a page that is loaded again: calls are held until it has loaded, those still held are dropped.
  public synchronized void resetTemplateStatus() {
    templateLoaded = false;
    heldJavascript.clear();
  }

}
