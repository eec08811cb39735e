package com.talnora.android.followme;

/**
 * The send-message screen; while it is in the side menu, the menu does not go back to its root.
 */
public class SendMessageFragment extends TimedFragment {
}
