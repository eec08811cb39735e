/*
 * Tests how the provider turns GPS fixes into map locations from a place's GPS reference points. A
 * fix inside place P2 is projected between its two points. Fixes outside the place, fixes that are
 * too inaccurate, and fixes in a place left with one point give no coordinate. It also checks that
 * the better of two reported locations is kept and that a server location naming a deleted place
 * is ignored. Each test syncs the demo show and takes the shared provider instance.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GPS fixes in the demo's outdoor place P2, whose GPS points G1 (-73.9857, 40.7484) and G2
 * (-73.9843, 40.7492) lie at map points (10, 110) and (150, 10).
 */
@RunWith(RobolectricTestRunner.class)
public class MapsLocationProviderTest {

	private Context context;
	private StubServer server;
	private MapsLocationProvider provider;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		provider = MapsLocationProvider.getInstance(context);
	}

	@After
	public void tearDown() {
		server.stop();
		TestShows.reset();
	}

	/**
	 * Builds a GPS location stamped with the current time, with its accuracy in metres.
	 */
	private static Location fix(double longitude, double latitude, float meters) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(meters);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void gpsFixInsideThePlaceBecomesItsMapLocation() throws Exception {
		shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The permission is granted before updates start. The simulated fix lies halfway:
		// (-73.9857 + -73.9843) / 2 = -73.9850 and (40.7484 + 40.7492) / 2 = 40.7488. It should
		// therefore land at ((10 + 150) / 2, (110 + 10) / 2) = (80, 60).
		provider.startUpdatingLocation(false);
		// halfway between the two GPS points
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(-73.9850, 40.7488, 10));
		// the fix is mapped on its own thread, which stores it last
		for (int i = 0; i < 250 && !stored(); i++) {
			// Waits up to about five seconds for the gps row to appear in the user database.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(stored());
		MapLocation location = provider.getCurrentLocation();
		assertEquals("P2", location.place.serverId);
		assertEquals(80, location.location.x, 1);
		assertEquals(60, location.location.y, 1);
		// The 10 m accuracy comes back as 32.8, the same distance in feet (10 × 3.28).
		assertEquals(32.8f, location.accuracy, 0.1f);
		assertEquals("gps", location.technology);
	}

	/**
	 * True once a stored location row with technology gps names place P2.
	 */
	private boolean stored() {
		Cursor rows = UserDatabase.getDatabase(context).rawQuery("SELECT placeId FROM userLocations WHERE technology = 'gps'", null);
		try {
			return rows.moveToFirst() && "P2".equals(rows.getString(0));
		} finally {
			rows.close();
		}
	}

	@Test
	public void fixOutsideThePlaceOrTooPoorIsDropped() {
		// Longitude -73.9800 lies east of both reference points, outside P2. The second fix has
		// the right position but 150 m accuracy. Both give null.
		assertNull(provider.mapCoordinateFromLocation(fix(-73.9800, 40.7488, 10)));
		assertNull(provider.mapCoordinateFromLocation(fix(-73.9850, 40.7488, 150)));
	}

	@Test
	public void bestLocationKeepsTheMoreAccurateFix() {
		provider.reportNewLocation(located(10));
		provider.reportNewLocation(located(50));
		// The report with accuracy 50 is less accurate than the one with 10, so the current
		// location keeps 10.
		assertEquals(10, provider.getCurrentLocation().accuracy, 0);
	}

	private static MapLocation located(float accuracy) {
		MapLocation location = new MapLocation();
		location.location = new Point(80, 60);
		location.accuracy = accuracy;
		location.technology = "gps";
		return location;
	}

	@Test
	public void aPlaceWithOneGpsPointPlacesNoFix() {
		// Removes G2, the point at map x 150. After the reload P2 has only G1, and the same
		// halfway fix maps to nothing.
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("DELETE FROM placeGPSPoints WHERE mapCoordinateX = 150");
		provider.reloadPositionalPoints();
		assertNull(provider.mapCoordinateFromLocation(fix(-73.9850, 40.7488, 10)));
	}

	@Test
	public void aServerLocationInAPlaceTheShowNoLongerHasIsIgnored() throws Exception {
		// the stub server places device A100 in P1
		context.getSharedPreferences("Prefs", 0).edit().putString("FMID", "A100").commit();
		FMDatabase.getDatabase(context).getSQLiteDatabase().execSQL("DELETE FROM places WHERE serverId = 'P1'");
		// Runs the server location task and blocks on get, then idles the main looper so any
		// posted result is delivered before the check.
		new MapsLocationProvider.GetServerLocationTask(context).execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(provider.getCurrentLocation());
	}
}
