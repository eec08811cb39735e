package com.talnora.android.followme;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.test_show.R;

/**
 * Detects the soft keyboard from layout changes of the window's decor view and pads contentView's
 * bottom so content stays above it.
 */
public class KeyboardHelper {

    private Activity activity;
    private View decorView;

    private View contentView;

    private boolean enableAutoScroll;

    private boolean enabled = false;

    /**
     * Same as the three-argument form with auto-scroll enabled.
     */
    public KeyboardHelper(Activity activity, View contentView) {
        this.activity = activity;
        decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
        // Registered at once, which matches enabled starting as true. Field initializers run
        // before this body, so the listener is not null here.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        enabled = true;
        enableAutoScroll = true;
    }

    public KeyboardHelper(Activity activity, View contentView, boolean enableAutoScroll) {
        this.activity = activity;
        decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        enabled = true;
        this.enableAutoScroll = enableAutoScroll;
    }

    public void enable() {
        enabled = true;

        //activate when enabling, once even if already enabled
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void disable() {
        enabled = false;

        //deactivate when disabling
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Runs on every global layout pass of the window, so it must stay cheap when nothing changed.
     */
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            decorView.getWindowVisibleDisplayFrame(r);

            // Any gap between the display height and the visible bottom counts as an open
            // keyboard. Example: 1920 - 1200 = 720, and with a 56 px action bar the padding
            // becomes 664.
            int heightDifference =  decorView.getContext().getResources().getDisplayMetrics().heightPixels
                    - r.bottom;
            if (heightDifference != 0) {
                // keypad is open

                if (contentView.getPaddingBottom() != heightDifference) {

                    //if we have an actionbar, pad the view by the height of the actionbar so it doesn't extend over the actionbar
                    int actionBarHeight = 0;
                    // The activity must be a FlexibleActionBarActivity or a ModalActivity; any
                    // other type fails this cast.
                    if (activity instanceof FlexibleActionBarActivity) {
                        actionBarHeight = ((FlexibleActionBarActivity) activity).getActionBarHeight();
                    }
                    else {
                        actionBarHeight = ((ModalActivity)activity).getActionBarHeight();
                    }

                    //pad the view, but have it not cover any area occupied by an actionbar
                    contentView.setPadding(0, 0, 0, heightDifference - actionBarHeight);

                    if (enableAutoScroll) {
                        //run this delayed by 100 ms to allow the view to resize before we attempt JS injection to scroll
                        if (enabled) { //dumb but true.  Hide the keyboard while quickly focusing outside the webview and this will run, leaving the wrong focusable height
                            try {
                                // The Handler binds to the calling thread's looper, which is the
                                // UI thread during layout callbacks.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            WebViewMod webview = contentView.findViewById(R.id.webview);
                                            // enabled is checked again because disable() may run
                                            // during the 100 ms delay.
                                            if (webview != null && enabled) {
                                                // evaluateJavascript exists only from API 19; older
                                                // versions run the script through a javascript: URL.
                                                if (Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) { //API 19
                                                    webview.evaluateJavascript("document.activeElement.scrollIntoView();", null);
                                                } else {
                                                    webview.loadUrl("javascript:document.activeElement.scrollIntoView();");
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            else {
                // keyboard is closed
                if (contentView.getPaddingBottom()!= 0){
                    // Padding is cleared only when it is set, so an unchanged layout does not
                    // reset it again.
                    contentView.setPadding(0,0,0, 0);
                }
            }
        }
    };

    /**
     * Does nothing when there is no activity or no focused view.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Needs a focused view in the activity even though it shows input for the given view;
     * otherwise nothing happens.
     */
    public static void showKeyboard (Activity activity, View view) {
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

}
