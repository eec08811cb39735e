/*
 * Shows a full-screen, title-less dialog whose web view loads the server's delete page for the
 * current user, once a connectivity check reports a connection. After inflation, the view gets its
 * web and chrome clients, then init builds the request URL from a slug, a user id and a secure id,
 * loads it, and sets up a navbar whose Done item is the only way to dismiss. Links using the app's
 * own URL scheme, including the redirect passed to the page, are handed to PanesURILauncher
 * instead of being loaded.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.talnora.android.followme.FlexibleActionBar.SimpleNavbarController;
import com.talnora.android.followme.test_show.R;

public class DeleteUserFragment extends DialogFragment{

    protected WebViewMod webView;
    protected SimpleNavbarController navbar;
    protected View navbarView;
    protected FragmentActivity activity;

    public static void showDeleteUser(final FragmentActivity activity) {

        ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Any fragment already shown under the "dialog" tag is removed in the same
                // transaction, so only one such dialog is on screen.
                Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                DeleteUserFragment deleteUserFragment = new DeleteUserFragment();
                deleteUserFragment.setActivity(activity);
                // Back presses and outside touches do not close the dialog; the Done item is
                // needed.
                deleteUserFragment.setCancelable(false);
                try {
                    // show throws IllegalStateException when the activity's state is already
                    // saved; the trace is printed and no dialog appears.
                    deleteUserFragment.show(ft, "dialog");
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        });
    }

    /**
     * init and initNav use the activity; the view's creation takes the one the dialog is shown in,
     * also when the system recreates the dialog.
     */
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar plus a translucent theme lets the layout fill the screen.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = android.R.style.Theme_Translucent_NoTitleBar;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navbar_dialog, container, false);
        // Replaces any activity set before showing with the one the fragment is attached to now.
        activity = getActivity();

        webView = (WebViewMod) view.findViewById(R.id.webview);
        webView.setWebViewClient(new DeleteUserWebViewClient());
        webView.setWebChromeClient(new DeleteUserChromeClient());

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDisplayZoomControls(false);
        navbarView = view.findViewById(R.id.dialog_navbar);

        UserDatabase.logAction(activity, "Display Delete User Confirmation Page");

        init();

        return view;
    }

    private void init() {
        String slug = "";
        String abbr = SyncEngine.abbreviation(activity);
        String fmid = null;
        String secure_id = "";
        // An MSA build with no abbreviation falls back to the slug; every other case uses the
        // abbreviation.
        if(SyncEngine.isMSA(activity) && (abbr == null || abbr.length() < 1)) {
            slug = SyncEngine.slug(activity);
        } else {
            slug = abbr;
        }
        // The MSA id is used only when it and a non-empty secure id both exist; otherwise the
        // general id and the secure_id preference, defaulting to "", are used.
        if(SyncEngine.isMSA(activity)){
            secure_id = ShellUtils.getSecureId(activity);
            if (ShellUtils.getMSAId(activity) != null) {
                if(secure_id != null && secure_id.length() > 0){
                    fmid = ShellUtils.getMSAId(activity);
                }
            }
        }
        if(fmid == null) {
            fmid = SyncEngine.getFmid(activity);
            SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
            secure_id = prefs.getString("secure_id", "");
        }
        // For example, slug "abc" and id "42" give the server URL followed by "/abc/delete/42".
        String reqUrl = SyncEngine.getServerUrl(activity)+"/"+slug+"/delete/"+fmid;
        Uri.Builder uriBuilder = Uri.parse(reqUrl).buildUpon();
        // appendQueryParameter encodes the values, so the redirect URL with its "://" stays one
        // parameter.
        uriBuilder.appendQueryParameter("secure_id", secure_id);
        // When the page sends the browser to this address, handleOverride recognizes the scheme
        // and hands it to the launcher.
        uriBuilder.appendQueryParameter("redirectUrl", SyncEngine.urlscheme(activity)+"://deleteUser");
        webView.loadUrl(uriBuilder.build().toString());

        initNav();
    }

    protected void initNav() {
        // The icon is hidden and the title left empty, so Done is the navbar's only item.
        View icon = navbarView.findViewById(R.id.icon);
        icon.setVisibility(View.GONE);
        navbar = new SimpleNavbarController(this, navbarView, "");

        navbar.setIconEnabled(false);
        TextView doneTextView = new TextView(activity);
        doneTextView.setText(SyncEngine.localizeString(activity, "Done"));
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        navbar.addLeftMenuItem(doneTextView);
    }

    private class DeleteUserChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            // Console output from the page is printed to standard output; returning true marks it
            // handled.
            System.out.println(cmsg.message());
            return true;
        }
    }

    public class DeleteUserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            return handleOverride(view, request.getUrl().toString());
        }

        /**
         * Only called where the WebResourceRequest overload is not available.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleOverride(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url){
        }

        protected boolean handleOverride(WebView view, String url) {

            // Launch linked URIs appropriately
            Uri uri = Uri.parse(url);

            // A URL with no scheme gives null here, which does not equal the app scheme, so the
            // WebView loads it.
            if (SyncEngine.urlscheme(activity).equals(uri.getScheme())) {
                // Custom app-scheme actions processed here
                PanesURILauncher.launchUri(activity, uri, null);
                // Returning true stops the WebView from trying to load the custom-scheme URL
                // itself.
                return true;
            }

            // Otherwise allow the WebView to handle things
            return false;
        }
    }

}
