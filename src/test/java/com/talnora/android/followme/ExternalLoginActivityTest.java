/*
 * Exercises single sign-on for a locked show against a stub server set as the custom staging API.
 * The unlock screen's SSO button starts ExternalLoginActivity with ssoUnlock set, and its WebView
 * loads the server's externalLogin page. The redirect the server gives for a sign-in is fed back
 * to the WebView. After that, the app must hold the linked fmid, username and secure id, and the
 * server must recognise that secure id. Finally, the login activity must restart LaunchScreen in a
 * cleared task with the unlocked and sync extras set.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ExternalLoginActivityTest {

	private Context context;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the stub server take any free port; its URL is then stored as
		// customStagingAPIUrl so the app's requests reach it.
		server = StubServer.start(0);
		// a locked show, chosen in the launch screen's dialog
		context.getSharedPreferences("Prefs", 0).edit().putString("fm_abbreviation", "demo").putBoolean("locked", true)
				.putBoolean("staging", true).putString("customStagingAPIUrl", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	@Test
	public void singleSignOnLinksTheProfileAndRestartsTheAppUnlocked() throws Exception {
		Activity unlock = TestShows.start(UnlockActivity.class, null).get();
		unlock.findViewById(R.id.sso_button).performClick();
		Intent loginIntent = shadowOf(unlock).getNextStartedActivity();
		assertTrue(loginIntent.getBooleanExtra("ssoUnlock", false));

		Activity login = TestShows.start(ExternalLoginActivity.class, loginIntent).get();
		WebView webView = login.findViewById(R.id.webview);
		String page = shadowOf(webView).getLastLoadedUrl();
		assertEquals(server.url() + "/demo/externalLogin?type=android", page);

		// the user signs in on the server's page as lee
		String linked = WebNavigation.redirectOf(page.replace("?type=android", ""), "fmid=&install_id=&username=lee&password=demo");
		assertTrue(WebNavigation.navigate(webView, linked));

		SharedPreferences prefs = context.getSharedPreferences("Prefs", 0);
		assertEquals("A101", SyncEngine.getFmid(context));
		assertEquals("lee", prefs.getString("OnlineUsername", null));
		assertEquals(Uri.parse(linked).getQueryParameter("secure_id"), prefs.getString("secure_id", null));
		// the server knows the profile by the secure id the app keeps
		HttpURLConnection check = (HttpURLConnection) new URL(server.url() + "/externalProfileLinked?fmid=A101&secure_id="
				+ prefs.getString("secure_id", null)).openConnection();
		assertEquals(200, check.getResponseCode());
		assertTrue(new String(check.getInputStream().readAllBytes(), "UTF-8").contains("Signed in as lee"));

		// FLAG_ACTIVITY_CLEAR_TASK means the restarted LaunchScreen replaces the whole task
		// instead of sitting on top of the unlock and login screens.
		Intent restart = shadowOf(login).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("unlocked", false));
		assertTrue(restart.getBooleanExtra("force_sync", false));
		assertTrue(restart.getBooleanExtra("user_sync", false));
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(login.isFinishing());
	}
}
