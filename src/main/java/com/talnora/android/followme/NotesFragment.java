package com.talnora.android.followme;

/**
 * The notes screen; while it is in the side menu, the menu does not go back to its root.
 */
public class NotesFragment extends TimedFragment {

	/**
	 * The theme's template the user's notes are laid out with (as the notes screen shows them and
	 * as they are emailed).
	 */
	public static String getNotesTemplateName() {
		return "notes";
	}
}
