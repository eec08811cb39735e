/*
 * Opens the map through a demo link from booth B1 to B11 and reads its caption while the location
 * provider fills in the user's position. setUp syncs the demo show and sets A100 as the device id
 * the stub server locates. openMap starts the dashboard, follows the link and idles the main
 * looper until the map fragment is active. awaitCaption then polls, because the position arrives
 * asynchronously.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.talnora.android.followme.test_show.R;
import com.talnora.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The map opened by a link, with the user's position from the stub server (the demo show has
 * locationServerProvided; user A100 stands at 80, 60 in the Exhibit Hall).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	private Context context;
	private StubServer server;
	private ScreenRendererActivity activity;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		context.getSharedPreferences("Prefs", 0).edit().putString("FMID", "A100").commit();
		// as after a start without a sync, the route graph is not loaded (TestShows.reset)
	}

	@After
	public void tearDown() {
		server.stop();
		FMApplication.clearSavedRoute();
		TestShows.reset();
	}

	private AcceleratedMapWrapperFragment openMap() {
		Intent intent = new Intent(context, ScreenRendererActivity.class).putExtra("name", "dashboard");
		activity = TestShows.start(ScreenRendererActivity.class, intent).get();
		PanesURILauncher.launchUri(activity, Uri.parse("demo://map?from=B1&to=B11"), activity.getActiveFragment());
		shadowOf(Looper.getMainLooper()).idle();
		return (AcceleratedMapWrapperFragment) activity.getActiveFragment();
	}

	/**
	 * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
	 * round. It returns the caption even if the part never appears, so the following assertion
	 * reports the actual text.
	 */
	private String awaitCaption(AcceleratedMapWrapperFragment map, String part) throws InterruptedException {
		TextView caption = (TextView) map.getView().findViewById(R.id.map_caption);
		for (int i = 0; i < 250 && !caption.getText().toString().contains(part); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return caption.getText().toString();
	}

	@Test
	public void mapLinkShowsTheRouteAndTheServerLocation() throws Exception {
		AcceleratedMapWrapperFragment map = openMap();

		String caption = awaitCaption(map, "You are here");
		// The route line ends at the name the router gives B11. The four route points match the
		// path in MapRouterTest.
		assertEquals("Exhibit Hall\nYou are here: 80, 60 (±3 ft)\nRoute: 101 → Room B", caption);
		assertEquals(4, FMApplication.getRoute().points.size());
	}

	@Test
	public void hiddenMapTakesNoUpdatesAndAStaleLocationClears() throws Exception {
		File file = SyncEngine.showDocumentFile(context, "demo");
		JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Rewrites the synced show document with a one-second locationClearTimeout before the map
		// opens.
		document.getJSONObject("show").getJSONObject("features").put("locationClearTimeout", 1);
		FileOutputStream out = new FileOutputStream(file);
		out.write(document.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// Called after the file is written and before the map opens, so the map works from the
		// edited document.
		SyncEngine.forgetShowDocument();
		AcceleratedMapWrapperFragment map = openMap();
		awaitCaption(map, "You are here");

		// Hiding the map unregisters it as the provider's listener, and showing it registers it
		// again. The provider is a shared instance, so the same object is checked both times.
		map.setHidden(true);
		assertNull(MapsLocationProvider.getInstance(activity).mListener);
		map.setHidden(false);
		assertSame(map, MapsLocationProvider.getInstance(activity).mListener);

		// no fix for a second: the provider sends "no location"
		assertTrue(awaitCaption(map, "No location").contains("\nNo location\n"));
		// The cleared location is gone from the provider as well, not only from the caption.
		assertNull(MapsLocationProvider.getInstance(activity).getCurrentLocation());
	}
}
