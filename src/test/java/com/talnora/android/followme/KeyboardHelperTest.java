/*
 * Checks that KeyboardHelper pads the content view by the keyboard's height less the action bar's
 * height. The keyboard is simulated by shrinking the default display and dispatching a global
 * layout on the decor view. With the display back at full height, the padding returns to zero.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.talnora.android.followme.FlexibleActionBar.DefaultModule;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class KeyboardHelperTest {

	@After
	public void tearDown() {
		TestShows.reset();
	}

	@Test
	public void padsTheContentByTheKeyboardLessTheActionBar() {
		FlexibleActionBarActivity activity = TestShows.start(FlexibleActionBarActivity.class, null).get();
		// The action bar gets a module before the helper is attached, so getActionBarHeight below
		// has a bar to measure.
		activity.actionBar.addModule(new DefaultModule(activity));
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		new KeyboardHelper(activity, content, false);
		shadowOf(Looper.getMainLooper()).idle();
		View decorView = activity.getWindow().getDecorView();
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		int barHeight = activity.getActionBarHeight();

		// the keyboard takes the bottom 300 px of the window
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screenHeight - 300);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		// E.g. with a 56 px action bar, a 300 px keyboard gives a bottom padding of 244 px.
		assertEquals(300 - barHeight, content.getPaddingBottom());

		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screenHeight);
		decorView.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(0, content.getPaddingBottom());
	}
}
