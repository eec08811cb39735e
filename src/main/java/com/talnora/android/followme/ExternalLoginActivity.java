/*
 * Shows the server's externalLogin page in a WebView and waits for it to navigate to a URL
 * containing externalProfileLinked. The query string asks for type=android when the ssoUnlock
 * extra is set or no FMID is stored. Otherwise it sends the installation id and the stored FMID.
 * When the linked URL is caught, the FMID, secure id and username from its query go into the Prefs
 * preferences and the SSI and EI counters are zeroed. Then LaunchScreen is started as a new task
 * with sync extras and this activity finishes. Load and SSL errors show a connection error
 * instead.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.test_show.R;

public class ExternalLoginActivity extends Activity {
    WebView webView;
    /**
     * Filled from the stored FMID only when the page is opened with install_id and fmid. While it
     * is null, a linked URL may supply one.
     */
    String fmid;
    /**
     * Set by handleOverride and read by onPageFinished to decide whether to relaunch.
     */
    boolean unlocked = false;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.external_login_layout);

        // Must run before loadExternalLoginPage, which loads through the webView field this sets.
        initWebView();

        loadExternalLoginPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
    }


    protected void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ExternalLoginWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    protected void loadExternalLoginPage() {
        String urlString = SyncEngine.getServerUrl(this) + "/" + SyncEngine.abbreviation(this) + "/externalLogin";
        Bundle extras = getIntent().getExtras();
        // Example: with no extras and an empty stored FMID the URL ends in
        // /externalLogin?type=android. With a stored FMID and no ssoUnlock it ends in
        // ?install_id=...&fmid=....
        if ((extras != null && extras.getBoolean("ssoUnlock")) || SyncEngine.getFmid(this) == null || SyncEngine.getFmid(this).length() <  1) {
            urlString += "?type=android";
        } else {
            fmid = SyncEngine.getFmid(this);
            urlString += "?install_id=" + Installation.id(this) + "&fmid=" + fmid;
        }

        webView.loadUrl(urlString);
    }

    /**
     * handleOverride calls this on every navigation, so the guard keeps dialogs from stacking. The
     * dialog can be cancelled, and cancelling dismisses it.
     */
    protected void showProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing())
            return;

        progressDialog = ProgressDialog.show(this, SyncEngine.localizeString(this, "Loading..."), null, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        progressDialog.setCancelable(true);
    }

    protected void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public class ExternalLoginWebViewClient extends WebViewClient {

        /**
         * Both overloads, the request form and the string form, go to handleOverride, so the same
         * links are caught on every API level.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleOverride(view, request.getUrl());
        }

        protected boolean handleOverride(WebView view, Uri uri) {
            // The dialog is shown even for URLs that are allowed to load. onPageFinished dismisses
            // it 750 ms after the page ends.
            showProgressDialog();
            String urlString = uri.toString();

            if (urlString.contains("externalProfileLinked")) {
                String fmid = uri.getQueryParameter("fmid");
                // A FMID that is already known is kept, and the link's value is stored only when
                // none was set.
                if (ExternalLoginActivity.this.fmid == null && fmid != null){
                    ExternalLoginActivity.this.fmid = fmid;
                    SyncEngine.setFmid(ExternalLoginActivity.this, ExternalLoginActivity.this.fmid);
                }
                String secureId = uri.getQueryParameter("secure_id");
                if (secureId != null) {
                    // secure_id is written with commit and username with apply. All of these
                    // writes go to the same Prefs file as the counter reset below.
                    ShellUtils.getSharedPreferences(ExternalLoginActivity.this, "Prefs", MODE_PRIVATE).edit().putString("secure_id", secureId).commit();
                }
                String username = uri.getQueryParameter("username");
                if (username != null) {
                    ShellUtils.getSharedPreferences(ExternalLoginActivity.this, "Prefs", MODE_PRIVATE).edit().putString("OnlineUsername", username).apply();
                }

                SharedPreferences.Editor editor = ShellUtils.getSharedPreferences(ExternalLoginActivity.this, "Prefs", MODE_PRIVATE).edit();
                editor.putInt("SSI", 0);
                editor.putInt("EI", 0);
                editor.commit();

                unlocked = true;
                // Returning true stops the WebView from loading this URL, so no page finishes
                // for it: onPageFinished, which checks the unlocked flag, relaunches now.
                onPageFinished(view, urlString);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleOverride(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (unlocked) {
                Intent intent = new Intent(ExternalLoginActivity.this, LaunchScreen.class);
                // CLEAR_TASK together with NEW_TASK removes the current task, so LaunchScreen
                // starts alone and the back button cannot return to this page.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("force_sync", true);
                intent.putExtra("no_delay", true);
                intent.putExtra("user_sync", true);
                intent.putExtra("unlocked", true);
                startActivity(intent);
                finish();
            }

            // Dismiss the progress dialog shortly after the page has finished loading
            view.postDelayed(new Runnable() {
                public void run() {
                    dismissProgressDialog();
                }
            }, 750);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.w("UrlPage", "Error:  " + failingUrl + " " + errorCode + " " + description);

            ConnectivityCheck.showConnectionError(ExternalLoginActivity.this, SyncEngine.localizeString(ExternalLoginActivity.this,
                "serverConnectionErrorTitle", "Unable to connect to server"), SyncEngine.localizeString(ExternalLoginActivity.this,
                "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base implementation cancels the request, so the page does not load and the user
            // gets the same connection error as for other load failures.
            super.onReceivedSslError(view, handler, error);

            Log.d("UrlPage", "SSL Error: " + error.toString());

            ConnectivityCheck.showConnectionError(ExternalLoginActivity.this, SyncEngine.localizeString(ExternalLoginActivity.this,
                "serverConnectionErrorTitle", "Unable to connect to server"), SyncEngine.localizeString(ExternalLoginActivity.this,
                "serverConnectionErrorBody", "The app is unable to connect to our servers at this time, please try again in a few minutes."), false, false);
        }
    }
}
