/*
 * Declares addFragment both with and without the fragment the new one is added from.
 */
package com.mivarix.paneslayout;

import androidx.fragment.app.Fragment;

/**
 * Shows fragments in the navigation of an activity (PanesActivity).
 */
public interface FragmentLauncher {

    void addFragment(Fragment addedFromFragment, Fragment f);

    void addFragment(Fragment f);
}
