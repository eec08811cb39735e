/*
 * Runs a fragment navigation UI that keeps two stacks of fragments, primary and secondary, next to
 * the FragmentManager back stack. Layout-specific work goes to an ActivityDelegate, which onCreate
 * sets to TabletDelegate or PhoneDelegate depending on Theming.isPanesTablet. Adding a fragment
 * pushes it onto the active stack and then hands it to the delegate. Popping removes it from that
 * stack, pops the back stack, and calls lifecycle methods by hand on the fragment leaving and on
 * the one now on top. Switching stacks pops the other stack's entries off the back stack, clears
 * that stack and restyles the action bar from SyncEngine theme variables.
 */
package com.mivarix.paneslayout;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talnora.android.followme.AcceleratedMapWrapperFragment;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.FMLog;
import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.QuickAccessModule;
import com.talnora.android.followme.NotesFragment;
import com.talnora.android.followme.PermissionHandler;
import com.talnora.android.followme.ScreenRendererFragment;
import com.talnora.android.followme.SendMessageFragment;
import com.talnora.android.followme.ShellFragmentActivity;
import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SplashScreenFragment;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.Utils.Theming;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public abstract class PanesActivity extends FlexibleActionBarActivity implements FragmentLauncher {
    /**
     * Chooses which of primaryNav and secondaryNav takes pushes and pops. It starts true and only
     * the two set…NavStackActive methods change it. initActionBar also reads it to pick the
     * secondary nav bar color.
     */
    private boolean primaryNavActive = true;
    protected static int rootIndex = 1;

    /** Fragments involved with the primary navigation stack. */
    private Stack<Fragment> primaryNav;

    /** Fragments involved with an alternative navigation stack. */
    private Stack<Fragment> secondaryNav;

    /**
     * The three modules are created only in initActionBar, and only the first time the matching
     * bar has no modules. secondaryDefaultBar exists only on panes tablets that have a secondary
     * action bar.
     */
    protected QuickAccessModule quickAccessBar;
    protected DefaultModule defaultBar;
    protected DefaultModule secondaryDefaultBar;

    /** Root fragment of the primary nav stack. */
    public Fragment primaryNavRoot;

    /** Root fragment of the secondary nav stack. */
    public Fragment secondaryNavRoot;

    /**
     * Created in onCreate; until then onRequestPermissionsResult skips it.
     */
    protected PermissionHandler permissionHandler;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Lets the delegate write its own state into the same bundle before the framework saves
        // fragment and view state. mDelegate is non-null only after onCreate.
        mDelegate.onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        permissionHandler = new PermissionHandler(this);

        // Both stacks start empty. addFragment, popLastFragment and the nav-root methods
        // dereference them without null checks.
        primaryNav = new Stack<>();
        secondaryNav = new Stack<>();

        // initActionBar dereferences actionBar directly, so here it only runs when the inherited
        // bar exists.
        if (actionBar != null) {
            initActionBar();
        }
        FMLog.init(this);

        // Picks the tablet or phone delegate and runs its onCreate with the saved state. Every
        // call that goes through mDelegate needs this step first.
        initActivityDelegate(b);

        // In this class setPaneSizer has an empty body, so the sizer only takes effect where a
        // subclass overrides that method.
        PanesActivity.this.setPaneSizer(new ExamplePaneSizer());

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open menu. Otherwise a TimedFragment on top handles back
                // itself. Any other active fragment, or none, finishes the activity.
                if(isMenuOpen()){
                    hideMenu();
                } else {
                    Fragment currentFragment = PanesActivity.this.getActiveFragment();
                    if (currentFragment instanceof TimedFragment) {
                        ((TimedFragment) currentFragment).onBackPressed();
                        return;
                    }
                    finish();
                }
            }
        };

        // Registered with this activity as the lifecycle owner, so the callback is only active
        // while the activity is started.
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHandler != null) {
            permissionHandler.handleRequestResponse(requestCode, permissions, grantResults);
        }
    }

    /**
     * Colors the action bar, and on panes tablets the secondary bar, from the
     * "secondary-theme-color" theme variable, or from a fixed fallback color when that variable is
     * missing. The modules are built only when the bar is empty, so later calls from the
     * stack-switching methods only recolor.
     */
    protected void initActionBar() {
        Map<String, ThemeVariable> syncEngineVariables = SyncEngine.getThemeVariables(this);

        if (syncEngineVariables != null && syncEngineVariables.containsKey("secondary-theme-color")) {
            actionBar.setBackgroundColor(Color
                    .parseColor(syncEngineVariables.get("secondary-theme-color").value));
            if (secondaryActionBar != null && Theming.isPanesTablet(this)) {
                secondaryActionBar.setBackgroundColor(Color
                        .parseColor(syncEngineVariables.get("secondary-theme-color").value));
            }
        } else {
            actionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            if (secondaryActionBar != null && Theming.isPanesTablet(this)) {
                secondaryActionBar.setBackgroundColor(Color.parseColor("#006BBD"));
            }
        }

        // Runs after the theme color on purpose. While the secondary stack is active, this color
        // replaces the one set just above.
        if (!primaryNavActive && syncEngineVariables != null
                && syncEngineVariables.containsKey("secondary-nav-bar-color")) {
            actionBar.setBackgroundColor(Color
                    .parseColor(syncEngineVariables.get("secondary-nav-bar-color").value));
            if (secondaryActionBar != null && Theming.isPanesTablet(this)) {
                secondaryActionBar.setBackgroundColor(Color
                        .parseColor(syncEngineVariables.get("secondary-nav-bar-color").value));
            }
        }

        // A module count of zero marks the first call. Without this guard every call would add
        // duplicate modules.
        if (actionBar.getModuleCount() < 1) {
            defaultBar = new DefaultModule(this);
            defaultBar.setIconEnabled(false);
            defaultBar.styleDefaultBar(syncEngineVariables);

            quickAccessBar = QuickAccessModule.getInstance(this);
            QuickAccessModule.styleSuperBar(quickAccessBar, syncEngineVariables);

            // The quick bar goes into the control bar only when the "quickBarOnBottom" feature
            // (default true) and the inherited quickAccessBarEnabled flag are both on. Otherwise
            // the control bar is switched off.
            if (SyncEngine.isFeatureEnabled(this, "quickBarOnBottom", true) && quickAccessBarEnabled) {
                quickAccessBar.setInControlBar(true);
                actionBar.setControlBarEnabled(true);
            } else {
                quickAccessBar.setInControlBar(false);
                actionBar.setControlBarEnabled(false);
            }

            if (quickAccessBarEnabled) {
                actionBar.addModule(quickAccessBar);
            }
            actionBar.addModule(defaultBar);
            // defaultBar anchors to quickAccessBar's id, so quickAccessBar is always created
            // above, even when it is not added to the bar.
            defaultBar.setAnchorId(quickAccessBar.getId());
        }

        // The secondary bar gets only a default module, created once, and only on panes tablets.
        if (secondaryActionBar != null && Theming.isPanesTablet(this)
                && secondaryActionBar.getModuleCount() < 1) {
            secondaryDefaultBar = new DefaultModule(this);
            secondaryDefaultBar.setIconEnabled(false);
            secondaryDefaultBar.styleDefaultBar(syncEngineVariables);

            secondaryActionBar.addModule(secondaryDefaultBar);
        }
    }
    /**
     * Set in initActivityDelegate and used by most methods below; null before onCreate.
     */
    public ActivityDelegate mDelegate;

    protected void initActivityDelegate(Bundle b) {
        if (Theming.isPanesTablet(this)) {
            mDelegate = new TabletDelegate(this);
        } else {
            mDelegate = new PhoneDelegate(this);
        }
        mDelegate.onCreate(b);
        setPaneSizer(new ExamplePaneSizer());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes to the delegate first and falls back to the superclass only when the delegate
        // does not consume it.
        if (item.getItemId() == android.R.id.home) {
            if (mDelegate.onOptionsItemSelected(item)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        else if (Theming.isPanesTablet(this)) {
            // On panes tablets every other item goes to the fragment whose tag the delegate
            // reports as active. The method reports the item as handled even when no such fragment
            // is added.
            String topTag = getActiveFragmentTag();
            Fragment topFragment = getSupportFragmentManager().findFragmentByTag(topTag);
            if (topFragment != null && topFragment.isAdded()) {
                topFragment.onOptionsItemSelected(item);
            }
            return true;
        }

        else {
            if (mDelegate.onOptionsItemSelected(item)) {
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDelegate.onConfigurationChanged(newConfig);
    }

    private void updateActionBarText() {
        if (Theming.isPanesTablet(this)) {
            Fragment activeFragment = getActiveFragment();
            if (activeFragment != null && activeFragment instanceof TimedFragment) {
                if (((TimedFragment) activeFragment).getActionBarTitle() != null) {
                    FlexibleActionBar actionBar = this.actionBar;
                }
            }
        }
    }

    protected boolean onBackPressedHelper() {
        // Returns the delegate's own result.
        if (mDelegate.onBackPressed()) {
            return true;
        }

        return false;
    }

    /**
     * Add a fragment to the current active navigation stack. This will
     * automatically put it on the correct side if we have two active panes or
     * send it to the correct nav-manager if one nav stack has been made active.
     */
    @Override
    public void addFragment(Fragment addedFromFragment, Fragment f) {
        // The keyboard is hidden after a short delay, not right away (see hideKeyboard).
        hideKeyboard();
        if (primaryNavActive) {
            // The fragment is pushed before the delegate shows it, so the active stack size grows
            // in step with added fragments.
            primaryNav.push(f);
        } else {
            secondaryNav.push(f);
        }
        mDelegate.addFragment(addedFromFragment, f);
        this.actionBar.show();

    }

    @Override
    public void addFragment(Fragment fragment) {
        // The delegate's current active fragment becomes the origin of the new fragment.
        addFragment(mDelegate.getActiveFragment(), fragment);
    }

    public boolean isRightFragment(Fragment f) {
        // The short-circuit keeps the cast to TabletDelegate from running on phone layouts, where
        // this returns false.
        return Theming.isPanesTablet(this)
                && f == ((TabletDelegate) mDelegate).getRightFragment();
    }

    public void setMenuFragment(Fragment f) {
        mDelegate.setMenuFragment(f);
    }

    public void clearFragments() {
        mDelegate.clearFragments();
    }

    public void clearFragments(int index) {
        mDelegate.clearFragments(index);
    }

    public Fragment getMenuFragment() {
        return mDelegate.getMenuFragment();
    }

    public Fragment getMenuFragmentByTag(String tag) {
        return mDelegate.getMenuFragmentByTag(tag);
    }

    public Fragment getTopFragment() {
        return mDelegate.getTopFragment();
    }

    public boolean isMenuOpen() {
        return mDelegate.isMenuOpen();
    }

    public boolean isAtRootMenu() {
        return mDelegate.isAtRootMenu();
    }

    public void showMenu() {
        mDelegate.showMenu();
    }

    public void hideMenu() {
        mDelegate.hideMenu();

    }

    public void openRootMenu() {
        Fragment f = getMenuFragment();
        // The root menu does not open while the menu shows a notes or send-message fragment.
        if (f instanceof NotesFragment || f instanceof SendMessageFragment)
            return;
        mDelegate.openRootMenu();
    }

    /**
     * Returns false for every context.
     */
    public static boolean isMultiPaneAllowed(Context context) {
        return false;
    }

    /**
     * Returns false for every context; the instance methods use Theming.isPanesTablet instead.
     */
    public static boolean isPanesTablet(Context context) {
        return false;
    }

    public static boolean isTablet(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masks the size bits out of screenLayout. Only large or xlarge screens count as tablets;
        // small and normal do not.
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public void addFirstPanesFragment(Fragment f) {
        // A null origin marks the fragment as the first one, added without a parent.
        addFragment(null, f);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FMApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the splash screen is disabled, the stop is not reported to FMApplication.
        if (!disableSplashScreen) {
            FMApplication.activityStopped(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actionBar != null && quickAccessBar != null) {
            // defaultBar is created together with quickAccessBar in initActionBar, so a non-null
            // quickAccessBar implies defaultBar exists.
            quickAccessBar.setDropShadowTarget(defaultBar.getModuleView());
        }
        if (Theming.isPanesTablet(this)) {
            // Panes tablets are locked to landscape on every resume.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            updateActionBarText();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // A "permLock" entry in the "Prefs" preferences skips splash handling and the forced-show
        // check. It also leaves disableSplashScreen unchanged.
        if (getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("permLock")) {
            return;
        }

        // disableSplashScreen works as a one-shot: it suppresses splash handling for one resume
        // and is then reset to false.
        if (!disableSplashScreen) {
            FMApplication.activityResumed(this, true);
            SplashScreenFragment.handleResume(this);
        } else {
            disableSplashScreen = false;
        }

        if(!(this instanceof ShellFragmentActivity)) {
            // The forced-show check is skipped for ShellFragmentActivity instances.
            checkForcedShow();
        }
    }

    /**
     * Read in onStop and onPostResume; cleared by onPostResume or enableSplashScreen.
     */
    boolean disableSplashScreen = false;

    public void disableSplashScreen() {
        // commit() writes the "skipSplashScreen" preference synchronously before the in-memory
        // flag is set.
        ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("skipSplashScreen", true).commit();
        this.disableSplashScreen = true;
    }

    public void enableSplashScreen() {
        disableSplashScreen = false;
    }

    public void popLastFragment() {
        popLastFragment(true);
    }

    public void popLastFragment(boolean immediate) {
        hideKeyboard();
        // Read before anything is popped. -1 means the FragmentManager back stack is popped here;
        // any other value is passed to clearFragments(index).
        int currentIndex = getCurrentIndex();

        // Remove the fragment from its navigation stack.
        try {
            // The active nav stack is popped on both paths, and an empty stack is left unchanged.
            if (primaryNavActive) {
                if (primaryNav.size() > 0) {
                    primaryNav.pop();
                }
            } else if (secondaryNav.size() > 0) {
                secondaryNav.pop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        // Pop the fragment from the FragmentManager.
        try {
            if (currentIndex == -1) {
                FragmentManager fm = getSupportFragmentManager();
                // The count before popping later decides between showing the dashboard and
                // finishing the activity.
                int currentFragmentNum = fm.getBackStackEntryCount();

                // Keep track of fragments that are about to be popped.
                boolean leftPaneFragment = false;
                TimedFragment replacedFragment = null;
                if (fm.getBackStackEntryCount() >= 1) {
                    // The top entry's name is used as the fragment tag. A fragment that is not a
                    // TimedFragment fails the cast, and the outer catch reports that.
                    String tagToPop = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
                    TimedFragment lastFrag = (TimedFragment) getSupportFragmentManager()
                            .findFragmentByTag(tagToPop);
                    if (lastFrag != null && lastFrag.isAdded()) {
                        // Stop the fragment that is being popped.
                        lastFrag.onPause();
                        lastFrag.onStop();
                        leftPaneFragment = lastFrag.leftPaneFragment;
                        replacedFragment = lastFrag.replaced;
                    }
                }

                // Pop either immediately or asynchronously.
                if (immediate) {
                    FragmentManager manager = getSupportFragmentManager();
                    // executePendingTransactions makes sure the count read below already reflects
                    // the pop.
                    manager.popBackStackImmediate();
                    manager.executePendingTransactions();
                } else {
                    getSupportFragmentManager().popBackStack();
                }

                // Start new top fragment. A deferred pop has not run yet, so the popped entry still
                // counts.
                if (getSupportFragmentManager().getBackStackEntryCount() >= (immediate ? 1 : 2)) {
                    // Example: with 3 entries, an immediate pop leaves 2 and the tag comes from
                    // index 1. A deferred pop still sees 3, needs at least 2, and also reads index
                    // 1, the entry below the top. A deferred pop with 1 entry falls to the else
                    // branch.
                    String currentTag = immediate ? getSupportFragmentManager()
                            .getBackStackEntryAt(
                                    getSupportFragmentManager().getBackStackEntryCount() - 1)
                            .getName() : getSupportFragmentManager().getBackStackEntryAt(
                            Math.max(getSupportFragmentManager().getBackStackEntryCount() - 2, 0))
                            .getName();
                    TimedFragment currentFrag = (TimedFragment) getSupportFragmentManager()
                            .findFragmentByTag(currentTag);

                    // On panes tablets, if the popped fragment had replaced another one and the
                    // new top is on the other side, the replaced fragment is the one resumed. It
                    // is also put back into the delegate's left or right slot, matching its side.
                    if (Theming.isPanesTablet(this) && replacedFragment != null) {
                        if (currentFrag.leftPaneFragment != leftPaneFragment) {
                            currentFrag = replacedFragment;
                        }

                        if (replacedFragment.leftPaneFragment == false) {
                            ((TabletDelegate) mDelegate).right = replacedFragment;
                        } else {
                            ((TabletDelegate) mDelegate).left = replacedFragment;
                        }
                    }

                    if (currentFrag != null && currentFrag.isAdded()) {
                        // A map wrapper is unhidden before it is started and resumed by hand.
                        if (currentFrag instanceof AcceleratedMapWrapperFragment) {
                            ((AcceleratedMapWrapperFragment) currentFrag).setHidden(false);
                        }
                        currentFrag.onStart();
                        currentFrag.onResume();
                    }
                } else {
                    // When no entry is left to resume, the dashboard renderer is resumed, or the
                    // delegate's top fragment if the dashboard is not added. This only happens for
                    // immediate pops. If the back stack was empty from the start, the activity
                    // finishes.
                    if (currentFragmentNum > 0) {
                        ScreenRendererFragment dashBoard = (ScreenRendererFragment) getSupportFragmentManager()
                                .findFragmentByTag("ScreenRendererFragment_dashboard");
                        if (immediate) {
                            if (dashBoard != null && dashBoard.isAdded()) {
                                dashBoard.onStart();
                                dashBoard.onResume();
                            } else {
                                Fragment f = getTopFragment();
                                f.onStart();
                                f.onResume();
                            }
                        }
                    } else {
                        finish();
                    }
                }
            } else {
                clearFragments(currentIndex);
            }
        } catch (Exception e) {
            // Failures are logged and reported silently, so a failed pop never propagates to the
            // caller.
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }
    }

    public void popBackTo(int to) {
        hideKeyboard();
        FragmentManager manager = getSupportFragmentManager();
        // Pops the entry at index to and every entry above it; an out-of-range index does nothing.
        // Example: 5 entries and to = 2 pops entries 2, 3 and 4 and leaves 2. The pop is
        // asynchronous, so callers flush pending transactions afterwards.
        if(to < manager.getBackStackEntryCount()){
            manager.popBackStack(manager.getBackStackEntryAt(to).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void popLastFragmentSync(PopFragmentListener callback) {
        // The task does nothing in the background. It only defers the pop to onPostExecute on the
        // UI thread, so the pop runs after this method returns.
        PopFragmentSync task = new PopFragmentSync(callback);
        task.execute();
    }

    public void replaceFragment(Fragment addedFromFragment, Fragment f) {
        // The deferred pop is queued before the add's transaction, so the new fragment lands on
        // top of the entry below the removed one.
        popLastFragment(false);
        addFragment(addedFromFragment, f);
    }

    private class PopFragmentSync extends AsyncTask<Void, Void, Void> {
        /**
         * Nullable listener, called after the pop.
         */
        PopFragmentListener mCallback;

        public PopFragmentSync(PopFragmentListener callback) {
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            // Fragments are popped on the UI thread. The listener may be null. When set, it is
            // notified once popLastFragment has returned.
            popLastFragment();
            if (mCallback != null) {
                mCallback.popFragmentComplete();
            }
        }
    }

    /**
     * Implemented by callers of popLastFragmentSync to learn when the deferred pop has run.
     */
    public interface PopFragmentListener {
        public void popFragmentComplete();
    }

    public void hideKeyboard() {
        // The Handler binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread. The work runs 10 ms later.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    // getCurrentFocus() can be null when no view has focus. The resulting
                    // exception is swallowed and the soft-input mode below is still applied.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {

                }
                try {
                    // Also sets the window's soft-input mode so the keyboard stays hidden when the
                    // window regains focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 10);
    }

    /**
     * Gets a Fragment by its tag
     *
     * @return Fragment found for tag (null if Fragment with arg tag was not
     *         found)
     */
    public Fragment getFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Gets the active Fragment from the delegate.
     *
     * @return the active Fragment
     */
    public Fragment getActiveFragment() {
        return mDelegate.getActiveFragment();
    }

    public String getActiveFragmentTag() {
        return mDelegate.getActiveFragmentTag();
    }

    /**
     * @return The number of panes, or 0 when not using the tablet delegate.
     */
    public int getNumPanes() {
        // Only the tablet delegate tracks panes; a phone layout reports 0.
        if (mDelegate instanceof TabletDelegate) {
            return ((TabletDelegate) mDelegate).getNumPanes();
        }

        return 0;
    }

    public int getCurrentIndex() {
        // -1 here sends popLastFragment down its back-stack path.
        return mDelegate.getCurrentIndex();
    }

    /**
     *
     * @return List of visible Fragments.
     */
    public List<Fragment> getVisibleFragments() {
        return mDelegate.getVisibleFragments();
    }

    /**
     * @return The left-hand Fragment. Null if in single-pane mode.
     */
    public Fragment getLeftFragment() {
        // Returns the first visible fragment that is not the active one, or null when every
        // visible fragment is active or the list is empty.
        List<Fragment> fragments = mDelegate.getVisibleFragments();
        Fragment displayedFragment = getActiveFragment();
        for (Fragment f : fragments) {
            if (!f.equals(displayedFragment)) {
                return f;
            }
        }

        return null;
    }

    public void openInMenu(Fragment f) {
        // The menu is shown first so the fragment opens inside a visible menu.
        if (!mDelegate.isMenuOpen()) {
            mDelegate.showMenu();
        }
        mDelegate.openInMenu(f);
    }

    public void menuBack() {
        mDelegate.menuBack();
    }

    public void close() {
        mDelegate.hideMenu();
    }

    public void setSecondaryNavStackActive() {
        // Example: 5 back-stack entries and 3 in primaryNav gives 2, so popBackTo(2) removes
        // entries 2 to 4. executePendingTransactions flushes that asynchronous pop. The flag is
        // flipped first, so initActionBar applies the secondary nav bar color.
        if (isPrimaryNavStackActive()) {
            primaryNavActive = false;

            // Pop the primary nav fragments off the back stack.
            FragmentManager manager = getSupportFragmentManager();

            int poppedFragments = manager.getBackStackEntryCount()
                    - primaryNav.size();
            if (poppedFragments > 0) {
                popBackTo(poppedFragments);
            }
            manager.executePendingTransactions();

            // Clear the primary nav stack.
            primaryNav.clear();

            initActionBar();
        }
    }

    public void setPrimaryNavStackActive() {
        // Mirror of setSecondaryNavStackActive. The back stack is trimmed by the secondary stack's
        // size, and primaryNavActive is set before initActionBar recolors the bar.
        if (!isPrimaryNavStackActive()) {
            primaryNavActive = true;

            // Pop the secondary nav fragments off the back stack.
            FragmentManager manager = getSupportFragmentManager();
            int poppedFragments = manager.getBackStackEntryCount()
                    - secondaryNav.size();
            if (poppedFragments > 0) {
                popBackTo(poppedFragments);
            }
            manager.executePendingTransactions();

            // Clear stack
            secondaryNav.clear();

            initActionBar();
        }
    }

    public boolean isPrimaryNavStackActive() {
        return primaryNavActive;
    }

    public boolean isSecondaryStackRoot() {
        // A single fragment counts as the root. On panes tablets two fragments also count, one per
        // pane.
        return (secondaryNav.size() == 1)
                || (Theming.isPanesTablet(this) && secondaryNav.size() == 2);
    }

    public boolean isPrimaryStackRoot() {
        return primaryNav.size() == 1
                || (Theming.isPanesTablet(this) && primaryNav.size() == 2);
    }

    public void addPrimaryNavRoot(Fragment f) {
        // Replaces the whole stack with f and records f as the root.
        primaryNav.clear();
        primaryNav.push(f);
        primaryNavRoot = f;
    }

    public void addSecondaryNavRoot(Fragment f) {
        // Replaces the whole stack with f and records f as the root.
        secondaryNav.clear();
        secondaryNav.push(f);
        secondaryNavRoot = f;
    }

    public Fragment getActiveNavTopFragment() {
        try {
            // Returns the top of the active stack, or the delegate's active fragment when that
            // stack is empty.
            if (primaryNavActive) {
                if (primaryNav.size() > 0) {
                    return primaryNav.peek();
                }
            } else if (secondaryNav.size() > 0) {
                return secondaryNav.peek();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return getActiveFragment();
    }

    public void popToNavRoot() {
        Stack<Fragment> activeNav = primaryNavActive ? primaryNav : secondaryNav;
        // The bottom of the stack is read before the stack is cleared, so it can still serve as
        // the fallback root.
        Fragment navBottom = activeNav.isEmpty() ? null : activeNav.firstElement();
        if (primaryNavActive) {
            primaryNav.clear();
        } else {
            secondaryNav.clear();
        }

        FragmentManager fm = getSupportFragmentManager();
        // The root is looked up in this order: placeholder, dashboard renderer, the bottom of the
        // nav stack (e.g. a start screen other than the dashboard).
        Fragment rootFrag = fm.findFragmentByTag("PlaceHolderFragment");
        if (rootFrag == null) {
            rootFrag = fm.findFragmentByTag("ScreenRendererFragment_dashboard");
        }

        if (rootFrag == null) {
            rootFrag = navBottom;
        }

        if (rootFrag != null && fm.getBackStackEntryCount() > 0) {
            // getIndex returns 0 for an unknown tag. On phones the entry at index is popped
            // inclusively; for example, a root entry at index 0 empties the back stack. On panes
            // tablets the entry at index + 1 is kept and only the entries above it are popped. An
            // index past the end throws and nothing is popped.
            int index = getIndex(rootFrag.getTag());
            if (Theming.isPanesTablet(this))
                index = index + 1;
            try {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(index);
                if (entry != null) {
                    fm.executePendingTransactions();
                    int flags = Theming.isPanesTablet(this) ? 0 : FragmentManager.POP_BACK_STACK_INCLUSIVE;
                    fm.popBackStackImmediate(entry.getId(), flags);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (primaryNavActive) {
            // The fragment now active becomes the only entry, and the root, of the active stack.
            addPrimaryNavRoot(getActiveFragment());
        } else {
            addSecondaryNavRoot(getActiveFragment());
        }

    }

    public void popToTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment rootFrag = fm.findFragmentByTag(tag);

        if (rootFrag == null) {
            // A bare name such as "dashboard" also matches the renderer tagged
            // "ScreenRendererFragment_dashboard".
            rootFrag = fm.findFragmentByTag("ScreenRendererFragment_" + tag);
        }
        if (rootFrag == null) {
            return;
        }

        if (fm.getBackStackEntryCount() > 0) {
            int index = getIndex(rootFrag.getTag());
            if (Theming.isPanesTablet(this))
                index = index + 1;
            try {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(index);
                if (entry != null) {
                    fm.executePendingTransactions();
                    // An entry named exactly tag is kept. Any other entry at that index is popped
                    // inclusively along with everything above it.
                    int flags = !entry.getName().equals(tag) ? FragmentManager.POP_BACK_STACK_INCLUSIVE
                            : 0;
                    fm.popBackStackImmediate(entry.getId(), flags);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fm.executePendingTransactions();
        if (primaryNavActive) {
            // Pops the active nav stack down to the fragment with rootFrag's tag. If no entry has
            // that tag, the stack ends up empty.
            while (!primaryNav.isEmpty()) {
                if (!rootFrag.getTag().equals(primaryNav.peek().getTag())) {
                    primaryNav.pop();
                } else
                    break;
            }
        } else {
            while (!secondaryNav.isEmpty()) {
                if (!rootFrag.getTag().equals(secondaryNav.peek().getTag())) {
                    secondaryNav.pop();
                } else
                    break;
            }
        }
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    /**
     * Finds the first back-stack entry from the bottom whose name matches, ignoring case. It
     * returns 0 when none matches, the same result as a match at the bottom entry.
     */
    private int getIndex(String name) {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if (fm.getBackStackEntryAt(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps any TimedFragment to the default pane type and everything else to the unknown type.
     */
    private class ExamplePaneSizer implements PanesSizer.PaneSizer {
        private static final int DEFAULT_PANE_TYPE = 0;
        private static final int UNKNOWN_PANE_TYPE = -1;

        /**
         * Half the container when it is wider than the last argument, the
         * whole container otherwise. Only default-type right panes are
         * supported.
         */
        @Override
        public int getWidth(int left, int right, int container, int drawer) {
            // Only right is checked, since the condition reduces to right being the default type.
            // Example: container 1200 and drawer 800 gives 600; container 600 and drawer 800 gives
            // 600. A right pane of unknown type throws.
            if (container > drawer) {
                if (right == DEFAULT_PANE_TYPE && left == DEFAULT_PANE_TYPE || (right == DEFAULT_PANE_TYPE)) {
                    return (int) (container * 0.5);
                } else {
                    throw new IllegalStateException("Pane has unknown type");
                }
            } else {
                if (right == DEFAULT_PANE_TYPE && left == DEFAULT_PANE_TYPE || (right == DEFAULT_PANE_TYPE)) {
                    return (int) (container * 1.0);
                } else {
                    throw new IllegalStateException("Pane has unknown type");
                }
            }
        }

        @Override
        public int getType(Object pane) {
            if (pane instanceof TimedFragment) {
                return DEFAULT_PANE_TYPE;
            } else {
                return UNKNOWN_PANE_TYPE;
            }
        }

        @Override
        public boolean getFocused(Object pane) {
            // No pane is ever reported as focused.
            return false;
        }

    }

    /**
     * Empty in this class, so a sizer passed here only has an effect where a subclass overrides
     * this method.
     */
    public void setPaneSizer(PanesSizer.PaneSizer sizer) {
    }

}
