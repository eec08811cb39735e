/*
 * Shows a UrlPage inside a fragment, loading the "url" argument, and serves as both the page's
 * parent controller and its web callback. onCreateView builds the page view, and onActivityCreated
 * registers the callback and loads the URL. If the quick access bar is visible on activity
 * creation or on resume, it is hidden and hidQuickAccessBar remembers that, so exit or onDestroy
 * can show it again. Each resume re-adds a Done button to the default bar and refreshes the back
 * and forward buttons' enabled look from the page history, as does every finished page load. Back
 * steps through the page history until none is left, then leaves through the superclass back
 * handling; URLs the page hands over go to PanesURILauncher.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class InternalBrowserFragment extends TimedFragment implements Page.ParentController, UrlPage.WebCallback {

    /**
     * Copied into fragmentTag by the constructor.
     */
    public static final String TAG = "InternalBrowserFragment";

    /**
     * Created in onCreateView, so it is null before then; onPause and onResume check it.
     */
    UrlPage urlPage;

    /**
     * Created once on the first resume and reused, being moved onto the bar again on each resume.
     */
    TextView doneButton;
    /**
     * Stays null until populateActionBarMenuItems runs; toggleButtons skips null buttons.
     */
    ImageView backButton = null;
    ImageView forwardButton = null;

    /**
     * True only while this fragment has hidden the quick access bar, so it shows the bar again
     * only if it hid it, and clearing the flag makes that happen once.
     */
    boolean hidQuickAccessBar = false;

    String title = null;

    public InternalBrowserFragment() {
        fragmentTag = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        urlPage = new UrlPage(this, "", null, false, false);
        // Built with the activity field rather than getActivity(), and kept as parentView.
        parentView = urlPage.initView(activity);
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here so onPageFinished reaches toggleButtons after each load.
        urlPage.setCallback(this);

        Bundle args = getArguments();
        if (args != null && args.containsKey("url")) {
            urlPage.setUsePageTitle(true);
            urlPage.loadUrl(args.getString("url"));
        }

        // The same check runs in onResume, so a visible bar is hidden again on every resume.
        if (quickAccessBarVisible) {
            hideQuickAccessBar();
            hidQuickAccessBar = true;
        }
    }

    @Override
    public void onPause () {
        // The webview is paused before super.onPause, the reverse of the resume order.
        try {
            if (urlPage != null) {
                urlPage.webview.onPause();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();

        if (quickAccessBarVisible) {
            hideQuickAccessBar();
            hidQuickAccessBar = true;
        }

        setDoneButton();

        try {
            if (urlPage != null) {
                urlPage.webview.onResume();
                // Inside the try, an exception from webview.onResume skips the button refresh.
                toggleButtons();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Restores the bar when the fragment is destroyed without going through exit.
        if (hidQuickAccessBar) {
            showQuickAccessBar();
            hidQuickAccessBar = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Example: two pages deep, the first back returns to the first page; the next, with no
        // history left, calls exit.
        if (urlPage.canGoBack()) {
            urlPage.goBack();
        }
        else {
            this.exit();
        }
    }

    @Override
    public void launchFragment(Fragment fragment) {
        this.addFragment(fragment);
    }

    @Override
    public void launchActivityForResult(Intent i, int requestCode) {
        this.startActivityForResult(i, requestCode);
    }

    @Override
    public void launchActivity(Intent i) {
        this.startActivity(i);
    }

    @Override
    public boolean handleScreen(String screenName) {
        return false;
    }

    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void handleUrl(String url) {
        // The URL string is parsed and handed to the launcher with this fragment as controller.
        PanesURILauncher.launchUri(activity, Uri.parse(url), this);
    }

    @Override
    public void updateActionBar(String title) {
        //do nothing
    }

    @Override
    public Context getContext() {
        // Falls back to the activity field when the fragment is not attached.
        return (getActivity() == null) ? activity : getActivity();
    }

    @Override
    public void runOnUiThread(Runnable r) {
        getActivity().runOnUiThread(r);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(24,24);

        // Back and forward are kept in fields so toggleButtons can update them; the reload button
        // stays local.
        backButton = new ImageView(activity);
        backButton.setClickable(true);
        backButton.setImageResource(R.drawable.back_small_white_2x);
        backButton.setLayoutParams(p);
        backButton.setScaleType(ImageView.ScaleType.FIT_XY);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //attempt to go back within the UrlPage
                urlPage.goBack();
            }
        });
        menuItems.add(backButton);

        ImageView syncButton = new ImageView(activity);
        syncButton.setClickable(true);
        syncButton.setImageResource(R.drawable.sync_ab);
        syncButton.setLayoutParams(p);
        syncButton.setScaleType(ImageView.ScaleType.FIT_XY);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlPage.reload();
            }
        });
        menuItems.add(syncButton);

        forwardButton = new ImageView(activity);
        forwardButton.setClickable(true);
        forwardButton.setImageResource(R.drawable.forward_small_white_2x);
        forwardButton.setLayoutParams(p);
        forwardButton.setScaleType(ImageView.ScaleType.FIT_XY);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlPage.goForward();
            }
        });
        menuItems.add(forwardButton);
    }

    @Override
    public void onPageFinished(String url) {
        // Runs after every finished load, so history-dependent buttons match the new page.
        toggleButtons();
    }

    private void setDoneButton() {
        if (doneButton == null) {

            doneButton = new TextView(activity);
            doneButton.setText(SyncEngine.localizeString(activity, "Done"));
            doneButton.setTextColor(Color.WHITE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });

        }
        // A View can have only one parent, and addView throws if it already has one, so it is
        // detached before being re-added.
        if (doneButton.getParent() != null) {
            ((ViewGroup)doneButton.getParent()).removeView(doneButton);
        }

        // The bar icon is turned off before the Done button is put on the right.
        defaultBar.setIconEnabled(false);
        defaultBar.addViewToRight(doneButton);
    }

    private void toggleButtons() {
        if (backButton != null) {
            // On the first page, with no history, the back button gets the disabled look.
            if (urlPage.canGoBack()) {
                Theming.toggleDisabled(backButton, false);
            }
            else {
                Theming.toggleDisabled(backButton, true);
            }
        }
        if (forwardButton != null) {
            if (urlPage.canGoForward()) {
                Theming.toggleDisabled(forwardButton, false);
            }
            else {
                Theming.toggleDisabled(forwardButton, true);
            }
        }
    }

    private void exit() {
        if (hidQuickAccessBar) {
            showQuickAccessBar();
            hidQuickAccessBar = false;
        }
        // Calls the superclass handler, not this class's onBackPressed, so it does not loop back
        // into exit.
        super.onBackPressed();
    }

}
