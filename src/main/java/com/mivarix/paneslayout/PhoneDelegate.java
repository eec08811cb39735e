/*
 * Runs a single-pane layout: addFragment puts content in R.id.panes_content, the DrawerLayout's
 * drawer holds menu_frame, and closing the drawer resets the menu to its root. rootAdded decides
 * whether an add starts the content or replaces it, and it is rebuilt from the FragmentManager
 * when the activity is recreated.
 */
package com.mivarix.paneslayout;

import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnora.android.followme.test_show.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One pane: each added fragment replaces the one shown. The first fragment is the root and stays
 * off the back stack, so popping every entry returns to it. The side menu is the start drawer of a
 * DrawerLayout.
 */
public class PhoneDelegate extends ActivityDelegate {

    private DrawerLayout drawer;
    private View menuFrame;
    /**
     * True once a content fragment exists; while it is false, the next add becomes the root.
     */
    private boolean rootAdded = false;

    public PhoneDelegate(PanesActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity.setContentView(R.layout.panes_phone);
        drawer = (DrawerLayout) mActivity.findViewById(R.id.panes_drawer);
        menuFrame = mActivity.findViewById(R.id.menu_frame);
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // Opened again, the menu starts at its first screen.
                mActivity.openRootMenu();
            }
        });
        if (savedInstanceState != null) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            // After recreation, a content fragment or any back-stack entry means the root was
            // already added, so the next add replaces it and is pushed.
            rootAdded = fm.findFragmentById(R.id.panes_content) != null || fm.getBackStackEntryCount() > 0;
            restoreMenu();
        }
    }

    @Override
    public void addFragment(Fragment addedFromFragment, Fragment f) {
        String tag = tagOf(f);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        if (!rootAdded) {
            rootAdded = true;
            // The root is added without a back-stack entry: with root A, adding B and then C gives
            // two entries, and clearFragments() pops both, back to A.
            transaction.add(R.id.panes_content, f, tag);
        } else {
            transaction.replace(R.id.panes_content, f, tag);
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        // Showing new content closes the drawer so the new fragment can be seen.
        if (isMenuOpen()) {
            hideMenu();
        }
    }

    @Override
    public Fragment getActiveFragment() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.panes_content);
    }

    @Override
    public Fragment getTopFragment() {
        return getActiveFragment();
    }

    @Override
    public List<Fragment> getVisibleFragments() {
        List<Fragment> fragments = new ArrayList<>();
        if (getActiveFragment() != null) {
            fragments.add(getActiveFragment());
        }
        return fragments;
    }

    @Override
    public boolean isMenuOpen() {
        return drawer.isDrawerOpen(menuFrame);
    }

    /**
     * A menu the activity took away (menu_frame GONE) stays closed.
     */
    @Override
    public void showMenu() {
        if (menuFrame.getVisibility() != View.GONE) {
            // false opens the drawer without animation; hideMenu closes it the same way.
            drawer.openDrawer(menuFrame, false);
        }
    }

    @Override
    public void hideMenu() {
        drawer.closeDrawer(menuFrame, false);
    }
}
