/*
 * Shows a UrlPage web view inside a modal activity and loads the URL passed in the launching
 * intent's "url" extra. init builds the page view, attaches a KeyboardHelper, and registers a back
 * callback that lets the page handle back first and finishes the activity otherwise. The action
 * bar gets back, reload and forward image buttons that forward to the page, and the page's webview
 * is paused and resumed along with the activity. As the page's parent controller it returns itself
 * as context and activity and passes title updates to the action bar; its fragment, activity and
 * URL launch methods are empty, and handleScreen always returns false.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.test_show.R;

import java.util.List;

public class InternalBrowserActivity extends ModalActivity implements Page.ParentController {

    /**
     * Created in init and null before it runs, which is why onPause and onResume check it.
     */
    UrlPage urlPage;

    protected KeyboardHelper keyboardHelper = null;

    @Override
    public void init () {
        urlPage = new UrlPage(this, "", null, false, false);
        // The page's view goes into activityContentView, the same view KeyboardHelper pads while
        // the keyboard is open.
        activityContentView.addView(urlPage.initView(this));
        // Passing false turns off the helper's delayed JavaScript scroll of the focused element
        // into view.
        keyboardHelper = new KeyboardHelper(this, activityContentView, false);

        // Without extras or a "url" key, nothing is loaded and setUsePageTitle is never called.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("url")) {
            urlPage.setUsePageTitle(true);
            urlPage.loadUrl(b.getString("url"));
        }

        // Enabled from the start; when urlPage.onBackPressed returns false, the page did not take
        // the back press and the activity closes.
        OnBackPressedCallback callback = new OnBackPressedCallback(true/* boolean enabled by default*/) {
            @Override
            public void handleOnBackPressed() {
                if (!urlPage.onBackPressed()) {
                    finish();
                }
            }
        };
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // once the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback); // bind the CallBack which you defined above
    }


    @Override
    protected View createDoneButton() {
        // Only the localized text is set here; no click listener is attached in this method.
        TextView doneButton = new TextView(this);
        doneButton.setText(SyncEngine.localizeString(this, "Done"));
        return doneButton;
    }

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // One 24 by 24 pixel LayoutParams object is shared by all three buttons.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(24,24);

        ImageView backButton = new ImageView(this);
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
        // Buttons are added in the order back, reload, forward, which is the order they reach
        // menuItems.
        menuItems.add(backButton);

        ImageView syncButton = new ImageView(this);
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

        ImageView nextButton = new ImageView(this);
        nextButton.setClickable(true);
        nextButton.setImageResource(R.drawable.forward_small_white_2x);
        nextButton.setLayoutParams(p);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlPage.goForward();
            }
        });
        menuItems.add(nextButton);
    }

    @Override
    public void onPause () {
        super.onPause();
        // Any exception from the page's webview, such as a NullPointerException if that field is
        // unset, is printed and swallowed so pausing finishes.
        try {
            if (urlPage != null) {
                urlPage.webview.onPause();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        try {
            if (urlPage != null) {
                urlPage.webview.onResume();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Launch requests from the page are ignored in this host.
     */
    @Override
    public void launchFragment(Fragment fragment) {

    }

    @Override
    public void launchActivityForResult(Intent i, int requestCode) {

    }

    @Override
    public void launchActivity(Intent i) {

    }

    /**
     * No screen name is handled here.
     */
    @Override
    public boolean handleScreen(String screenName) {
        return false;
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void handleUrl(String url) {

    }

    @Override
    public void updateActionBar(String title) {
        // Page titles go straight to the action bar.
        setActionBarTitle(title);
    }

}
