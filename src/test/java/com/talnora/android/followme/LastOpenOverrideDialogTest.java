/*
 * Opens the developer lastOpenOverride dialog through its demo link, picks a date and presses Set.
 * It then checks that lastOpenedTime in forcedShowData holds that day and that the dialog fragment
 * is gone. The dialog lives in the framework fragment manager, not the support one.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talnora.android.followme.test_show.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LastOpenOverrideDialogTest {

	@After
	public void tearDown() {
		TestShows.reset();
	}

	@Test
	public void theDeveloperDateDialogStoresTheForcedLastOpenTime() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").commit();
		FragmentActivity activity = TestShows.start(FragmentActivity.class, null).get();
		PanesURILauncher.launchUri(activity, Uri.parse("demo://lastOpenOverride"), null);
		shadowOf(Looper.getMainLooper()).idle();

		View dialog = activity.getFragmentManager().findFragmentByTag("lastOpenOverride").getView();
		assertEquals("Force show after 14 days", ((TextView) dialog.findViewById(R.id.caption)).getText().toString());
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2024, Calendar.MARCH, 1);
		dialog.findViewById(R.id.set).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Calendar stored = Calendar.getInstance();
		// The stored value is epoch milliseconds, read back in the default time zone; a missing
		// key gives 0, i.e. 1970, and fails the year check.
		stored.setTimeInMillis(context.getSharedPreferences("forcedShowData", 0).getLong("lastOpenedTime", 0));
		assertEquals(2024, stored.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, stored.get(Calendar.MONTH));
		assertEquals(1, stored.get(Calendar.DAY_OF_MONTH));
		assertNull("the dialog closed", activity.getFragmentManager().findFragmentByTag("lastOpenOverride"));
	}
}
