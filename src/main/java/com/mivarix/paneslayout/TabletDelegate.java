/*
 * Runs the two-pane layout: addFragment picks R.id.pane_left or R.id.pane_right, records that
 * choice and the replaced fragment on a TimedFragment, and pushes every add onto the back stack
 * under its tag. left and right mirror what each pane holds and are read back from the
 * FragmentManager on recreation. The menu counts as open when the SlidingPaneLayout can slide and
 * is closed, and its onPanelOpened resets the menu to its root. onCreate also builds the second
 * bar and reinitialises the activity's bar modules.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBar;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Two panes side by side, each under its own bar (the second pane is
 * activity_secondary_content_wrapper). The first fragment added fills the right pane and the second
 * the left one: together they are the root. Later a fragment added from no fragment takes the left
 * pane, any other the right pane. Each add is a back-stack entry; the fragment remembers the one it
 * took the pane of (replaced). The side menu is the first child of a SlidingPaneLayout, uncovered
 * when the content slides aside.
 */
public class TabletDelegate extends ActivityDelegate {

    /** The fragments shown in the left and right panes. */
    public Fragment left;
    public Fragment right;

    private SlidingPaneLayout slidingPane;

    public TabletDelegate(PanesActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity.setContentView(R.layout.panes_tablet);
        slidingPane = (SlidingPaneLayout) mActivity.findViewById(R.id.panes_sliding);
        // The content starts over the menu.
        slidingPane.open();
        slidingPane.addPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelOpened(View panel) {
                // The content covers the menu again: opened again, the menu starts at its first
                // screen.
                mActivity.openRootMenu();
            }
        });
        mActivity.secondaryActionBar = new FlexibleActionBar(mActivity,
                (ViewGroup) mActivity.findViewById(R.id.secondary_action_bar_frame),
                (ViewGroup) mActivity.findViewById(R.id.secondary_control_bar_frame));
        if (mActivity.actionBar != null) {
            // The bar modules were built before this bar was there.
            mActivity.initActionBar();
        }
        if (savedInstanceState != null) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            // Read from the containers, so left and right match the panes the FragmentManager
            // brought back.
            left = fm.findFragmentById(R.id.pane_left);
            right = fm.findFragmentById(R.id.pane_right);
            restoreMenu();
        }
    }

    @Override
    public void addFragment(Fragment addedFromFragment, Fragment f) {
        // Traced: on the first add right is null, so the fragment goes right; on the second add
        // left is null, so it goes left; after that, a fragment added from a fragment goes right
        // and one added from null goes left. Nothing goes left before the right pane is filled.
        boolean toLeft = right != null && (left == null || addedFromFragment == null);
        // The fragment now losing its pane, stored as replaced when it is a TimedFragment; it is
        // null on the first add to each pane.
        Fragment previous = toLeft ? left : right;
        if (f instanceof TimedFragment) {
            ((TimedFragment) f).leftPaneFragment = toLeft;
            ((TimedFragment) f).replaced = previous instanceof TimedFragment ? (TimedFragment) previous : null;
        }
        if (toLeft) {
            left = f;
        } else {
            right = f;
        }
        String tag = tagOf(f);
        // Every add, the two root ones included, is a back-stack entry, so popping all entries
        // empties both panes.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(toLeft ? R.id.pane_left : R.id.pane_right, f, tag)
                .addToBackStack(tag)
                .commit();
        if (isMenuOpen()) {
            hideMenu();
        }
    }

    /**
     * The fragment of the last back-stack entry, else the left one.
     */
    @Override
    public Fragment getActiveFragment() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Back-stack names are the tags given by tagOf, so this finds the fragment of the
            // latest add; when no fragment has that tag, left is returned.
            Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (f != null) {
                return f;
            }
        }
        return left;
    }

    @Override
    public Fragment getTopFragment() {
        return getActiveFragment();
    }

    @Override
    public List<Fragment> getVisibleFragments() {
        List<Fragment> fragments = new ArrayList<>();
        if (left != null) {
            fragments.add(left);
        }
        if (right != null) {
            fragments.add(right);
        }
        return fragments;
    }

    public Fragment getRightFragment() {
        return right;
    }

    public int getNumPanes() {
        // Fixed at two, whatever the screen width.
        return 2;
    }

    /**
     * Open while the content is slid aside; a menu that fits beside the content is not.
     */
    @Override
    public boolean isMenuOpen() {
        return slidingPane.isSlideable() && !slidingPane.isOpen();
    }

    @Override
    public void showMenu() {
        // close slides the content aside and uncovers the menu; open covers it again.
        slidingPane.close();
    }

    @Override
    public void hideMenu() {
        slidingPane.open();
    }
}
