/*
 * Holds the layout-independent part of a panes activity: the home button and back key toggle the
 * side menu through the abstract isMenuOpen, showMenu and hideMenu, while subclasses place content
 * fragments and say which one is active. Content history lives in the FragmentManager back stack,
 * which clearFragments pops. The menu is tracked here as menuRoot plus menuStack, kept in step
 * with fragment transactions on R.id.menu_frame. restoreMenu rebuilds both after recreation, and
 * every transaction names its fragment through tagOf.
 */
package com.mivarix.paneslayout;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

import java.util.List;
import java.util.Stack;

/**
 * Lays out a PanesActivity: sets its content view (the panes and R.id.menu_frame, the side menu)
 * and shows the fragments the activity adds. Every added fragment is a back-stack entry named with
 * the fragment's tag, so the activity pops them through the FragmentManager (getCurrentIndex -1).
 * The side menu keeps its own stack: openInMenu covers the menu's fragment, menuBack uncovers it,
 * and a closed menu goes back to its root (PanesActivity.openRootMenu).
 */
public abstract class ActivityDelegate {

    protected PanesActivity mActivity;

    /**
     * The fragment set by setMenuFragment; it stays in menu_frame under whatever openInMenu
     * pushes.
     */
    private Fragment menuRoot;
    /**
     * Fragments opened over the root, with the latest on top; empty means the root is showing.
     */
    private Stack<Fragment> menuStack = new Stack<>();

    public ActivityDelegate(PanesActivity activity) {
        mActivity = activity;
    }

    /**
     * Sets the activity's content view. Called from the activity's onCreate.
     */
    public abstract void onCreate(Bundle savedInstanceState);

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * The home button opens or closes the side menu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        if (isMenuOpen()) {
            hideMenu();
        } else {
            showMenu();
        }
        return true;
    }

    /**
     * Back closes an open menu; false when there was none.
     */
    public boolean onBackPressed() {
        if (isMenuOpen()) {
            hideMenu();
            return true;
        }
        return false;
    }

    public abstract void addFragment(Fragment addedFromFragment, Fragment f);

    /**
     * The fragment the user works in: the last one shown.
     */
    public abstract Fragment getActiveFragment();

    public String getActiveFragmentTag() {
        Fragment f = getActiveFragment();
        return f == null ? null : f.getTag();
    }

    public abstract Fragment getTopFragment();

    public abstract List<Fragment> getVisibleFragments();

    /**
     * Always the FragmentManager path.
     */
    public int getCurrentIndex() {
        return -1;
    }

    /**
     * Pops every added fragment, back to the first ones shown.
     */
    public void clearFragments() {
        clearFragments(0);
    }

    /**
     * Pops the back stack down to index entries.
     */
    public void clearFragments(int index) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // An index outside 0..count-1 pops nothing. Popping inclusively down to entry index leaves
        // index entries: with 3 entries, index 1 removes entries 1 and 2 and keeps entry 0, and
        // index 0 empties the stack.
        if (index >= 0 && index < fm.getBackStackEntryCount()) {
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // ---- the side menu

    public abstract boolean isMenuOpen();

    public abstract void showMenu();

    public abstract void hideMenu();

    /**
     * The root of the menu; whatever was opened over the menu is dropped.
     */
    public void setMenuFragment(Fragment f) {
        menuRoot = f;
        // The stack is cleared because replace takes every fragment out of menu_frame, including
        // those pushed by openInMenu.
        menuStack.clear();
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_frame, f, tagOf(f))
                .commit();
    }

    /**
     * The fragment showing in the menu.
     */
    public Fragment getMenuFragment() {
        return menuStack.isEmpty() ? menuRoot : menuStack.peek();
    }

    public Fragment getMenuFragmentByTag(String tag) {
        Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        // The container check keeps a content fragment with the same tag from being returned.
        return f != null && f.getId() == R.id.menu_frame ? f : null;
    }

    public boolean isAtRootMenu() {
        return menuStack.isEmpty();
    }

    public void openInMenu(Fragment f) {
        // Read before the push, else getMenuFragment would return f itself and the transaction
        // would hide it.
        Fragment covered = getMenuFragment();
        menuStack.push(f);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.menu_frame, f, tagOf(f));
        if (covered != null) {
            transaction.hide(covered);
        }
        transaction.commit();
    }

    /**
     * Back to the menu's previous fragment; at the root the menu closes.
     */
    public void menuBack() {
        if (menuStack.isEmpty()) {
            hideMenu();
            return;
        }
        Fragment f = menuStack.pop();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction()
                .remove(f);
        // After the pop, getMenuFragment is the fragment below, or the root when the stack is now
        // empty, and that fragment is shown again.
        if (getMenuFragment() != null) {
            transaction.show(getMenuFragment());
        }
        transaction.commit();
    }

    public void openRootMenu() {
        // Already at the root: no empty transaction is committed.
        if (menuStack.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = mActivity.getSupportFragmentManager()
                .beginTransaction();
        // All removals and the showing of the root go into one transaction, so the menu changes in
        // a single commit.
        while (!menuStack.isEmpty()) {
            transaction.remove(menuStack.pop());
        }
        if (menuRoot != null) {
            transaction.show(menuRoot);
        }
        transaction.commit();
    }

    /**
     * After the activity was recreated: the menu's fragments, as the FragmentManager restored
     * them (root first).
     */
    protected void restoreMenu() {
        menuRoot = null;
        menuStack.clear();
        // Relies on getFragments listing menu_frame fragments in the order they were added: the
        // first found becomes the root, and the rest are pushed so the last one is on top.
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f.getId() != R.id.menu_frame) {
                continue;
            }
            if (menuRoot == null) {
                menuRoot = f;
            } else {
                menuStack.push(f);
            }
        }
    }

    /**
     * The transaction and back-stack name of a fragment: its fragmentTag, else its class name.
     */
    protected static String tagOf(Fragment f) {
        // A TimedFragment without fragmentTag, and any other fragment, falls back to the simple
        // class name, so two such fragments of one class get the same tag and back-stack name.
        if (f instanceof TimedFragment && ((TimedFragment) f).fragmentTag != null) {
            return ((TimedFragment) f).fragmentTag;
        }
        return f.getClass().getSimpleName();
    }
}
