package com.talnora.android.followme;

import com.mivarix.paneslayout.PanesActivity;

/**
 * The base of the app's screens that fill the panes layout with their own views
 * (setContentView) rather than with fragments.
 */
public class TimedDualPaneActivity extends PanesActivity {
}
