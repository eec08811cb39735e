package com.talnora.android.followme;

/**
 * The notes screen; while it is in the side menu, the menu does not go back to its root.
 */
public class NotesFragment extends TimedFragment {
}
