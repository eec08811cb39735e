/*
 * Turns device location fixes and server-reported positions into points on place maps, and
 * publishes them to one listener. OS fixes arrive through the LocationListener callbacks and are
 * handled on a new thread. Each fix is mapped through the two reference points of a GPS place
 * nearest to it, then checked against that place's bounds. When the server feature is on, a timer
 * fetches a position over HTTP every 10 seconds. Both sources go through considerNewLocation and
 * reportNewLocation, which share volatile timestamps and locations. A second timer clears the
 * location once updates stop, and stopUpdatingLocation cancels both timers and the OS updates.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.DataTypes.PlaceGPSPoint;
import com.talnora.android.followme.DataTypes.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MapsLocationProvider implements LocationListener {

	/**
	 * Receives each accepted map location, or null when the location is cleared because no updates
	 * have arrived.
	 */
	public interface MapLocationChanged {
		public void newLocation(MapLocation mapLocation);
	}

	private LocationManager mLocationManager;
	private ArrayList<PlaceGPSPoint> referencePoints;
	private List<Place> gpsPlace;
	public MapLocationChanged mListener;

	/**
	 * Time of the last OS fix from any provider, written on a worker thread and read by
	 * considerNewLocation and getMostRecentDate.
	 */
	private volatile Date mLastGPSTime;

	/**
	 * Time of the last non-null server response; it is set before the place lookup, so it changes
	 * even when the place is unknown.
	 */
	private volatile Date mLastWifiTime;

	private Context mContext;

	/**
	 * Last OS fix that mapped onto a place; considerNewLocation compares wifi fixes against its
	 * accuracy and the age of mLastGPSTime.
	 */
	private volatile MapLocation mCurrentGPSLocation;
	private volatile MapLocation mCurrentWifiLocation;

	private Location mCurrentLMLoc;

	private Handler mHandler;

	private Timer mTimer;
	private Timer mClearTimer;

	private Location mOldLocation;
	/**
	 * Most accurate accepted location since the last clear; getCurrentLocation returns it and
	 * clearLocation resets it to null.
	 */
	private volatile MapLocation bestLocation;

	/**
	 * Number of nearest reference points kept per lookup; the transform reads indexes 0 and 1, so
	 * it needs at least 2.
	 */
	private int pointsToConsider = 2;
	/**
	 * Nearest reference point from the latest getMapCoordinateFrom call, recorded even when that
	 * call returns null.
	 */
	private PlaceGPSPoint closestPointToCurrentLoc;

	/**
	 * Feature flag read once in init; when true, startUpdatingLocation also polls the server.
	 */
	boolean hasServerProvided;

	/**
	 * Minimum update intervals in milliseconds, passed to requestLocationUpdates for background
	 * and foreground mode.
	 */
	public static long NINETY_SECONDS = 1000 * 90;
	public static long ONE_SECOND = 1000;

	static MapsLocationProvider instance;

	/**
	 * init runs before the Handler is created; the no-argument Handler binds to the looper of the
	 * thread that calls the constructor.
	 */
	public MapsLocationProvider(Context ctx) {
		mContext = ctx;
		init(mContext);
		mHandler = new Handler();
	}

	/**
	 * Creates the shared instance on the first call; later calls ignore ctx. The server task
	 * delivers its results to this instance.
	 */
	public static MapsLocationProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new MapsLocationProvider(ctx);
		}
		return instance;
	}

	public void init(Context ctx) {
		// Get the location manager
		mLocationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);

		// Loads the reference points and GPS places that fixes are mapped through; call
		// reloadPositionalPoints again when that data changes.
		reloadPositionalPoints();

		hasServerProvided = SyncEngine.isFeatureEnabled(ctx,
				"locationServerProvided", false);

	}

	/**
	 * Cancels any earlier timers before scheduling new ones, so repeated calls leave one of each
	 * running; background only changes the OS update interval.
	 */
	public void startUpdatingLocation(boolean background) {

		if (hasServerProvided) {
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();

			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Timer tasks run on the timer's own thread, so the AsyncTask is started
					// through mHandler on the handler's looper thread.
					mHandler.post(new Runnable() {
						public void run() {
							new GetServerLocationTask(mContext).execute();
						}
					});
				}

			}, 0, 10 * 1000);
		}
		if (mClearTimer != null) {
			mClearTimer.cancel();
		}
		mClearTimer = new Timer();

		// Runs at once and then every locationClearTimeout seconds; the int cast truncates the
		// setting, so 2.5 gives a 2000 ms period.
		mClearTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				clearLocation();
			}

		}, 0, 1000 * (int)SyncEngine.positiveFloatNamed(mContext,
				"locationClearTimeout", 30.0f));

		String gpsQuery = "SELECT serverId FROM places WHERE locationTechnology = 'gps' LIMIT 1";
		// OS updates are requested only when some place uses GPS and the user allowed location
		// access. Both modes use a 1 m minimum distance; background mode uses a 90 s minimum
		// interval and foreground mode 1 s.
		if (FMDatabase.queryHasResults(mContext, gpsQuery, null) && ContextCompat.checkSelfPermission(mContext,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if(background)
			{
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, NINETY_SECONDS, 1, this);
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, NINETY_SECONDS, 1,
						this);
			}
			else
			{
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, ONE_SECOND, 1, this);
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, ONE_SECOND, 1, this);
			}
			
		}
	}

	// Clear the location once no update has arrived within the configured timeout.
	public synchronized void clearLocation() {
		// Nothing is cleared before the first fix or server response, because getMostRecentDate is
		// null until then.
		Date lastLocation = getMostRecentDate();
		Date currentDate = new Date();
		if (lastLocation != null) {
			// With the default of 30, an update 31000 ms ago clears bestLocation and sends null to
			// the listener, while one 29000 ms ago leaves both alone.
			if ((currentDate.getTime() - lastLocation.getTime()) >= 1000 * (int)SyncEngine
					.positiveFloatNamed(mContext, "locationClearTimeout", 30.0f)) {
				bestLocation = null;
				// The null notice goes through mHandler, whereas reportNewLocation posts through
				// the Activity's UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						if (mListener != null) {
							mListener.newLocation(null);
						}
					}
				});

			}
		}
	}

	/**
	 * bestLocation and the timestamps are kept, so getCurrentLocation still returns the last
	 * location after stopping.
	 */
	public void stopUpdatingLocation() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mClearTimer != null) {
			mClearTimer.cancel();
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	// Code used to get the mapLocation from a gps programmatically.
	public MapLocation mapCoordinateFromLocation(Location location) {
		// Location accuracy is in metres; fixes worse than gpsAccuracyThreshold (default 100) are
		// dropped. Otherwise the first GPS place that yields an in-bounds point wins.
		if (location.getAccuracy() > SyncEngine.positiveFloatNamed(mContext,
				"gpsAccuracyThreshold", 100.0f)) {
			return null;
		}

		Iterator<Place> iter = gpsPlace.iterator();
		while (iter.hasNext()) {
			Place p = iter.next();
			MapLocation mcoord = getMapCoordinateFrom(location.getLongitude(),
					location.getLatitude(), p);
			if (mcoord != null) {
				return mcoord;
			}
		}

		return null;

	}

	/**
	 * x is longitude and y is latitude. The fix's offset from the nearest point is rotated by the
	 * difference between the pair's bearing in real and map coordinates, then scaled by their
	 * map-to-real distance ratio. Returns null if the place has fewer than two points or the
	 * result falls outside its bounds.
	 */
	public MapLocation getMapCoordinateFrom(double x, double y, Place place) {

		PlaceGPSPoint[] closestPoints = new PlaceGPSPoint[pointsToConsider];

		float[] distances = new float[pointsToConsider];
		for (int i = 0; i < pointsToConsider; i++) {
			distances[i] = Float.MAX_VALUE;
		}

		float distance = 0;
		Iterator<PlaceGPSPoint> iter = referencePoints.iterator();
		while (iter.hasNext()) {
			PlaceGPSPoint pp = iter.next();

			if (!pp.placeId.equals(place.serverId)) {
				continue;
			}

			distance = (float) Math.sqrt((x - pp.actualCoordinateX)
					* (x - pp.actualCoordinateX) + (y - pp.actualCoordinateY)
					* (y - pp.actualCoordinateY));

			// Keeps the arrays sorted by ascending distance by insertion. Example: distances 5, 3,
			// 4 give [5, MAX], then [3, 5], then [3, 4].
			for (int i = 0; i < pointsToConsider; i++) {
				if (distances[i] > distance) {

					for (int j = pointsToConsider - 1; j > i; j--) {
						distances[j] = distances[j - 1];
						closestPoints[j] = closestPoints[j - 1];
					}

					distances[i] = distance;
					closestPoints[i] = pp;
					break;
				}
			}
		}

		closestPointToCurrentLoc = closestPoints[0];
		// A place with fewer than two reference points cannot place the fix
		if (closestPoints[pointsToConsider - 1] == null) {
			return null;
		}

		MapLocation mapLocation = new MapLocation();

		PlaceGPSPoint bestCandidatePP = closestPoints[0];

		// Bearing of the pair in real coordinates. Each axis difference is multiplied by fsign of
		// the nearest point's coordinate, the same flip used for angleFromPP below.
		float angleOffLatitude = (float) Math
				.atan2(fsign(bestCandidatePP.actualCoordinateY)
						* ((closestPoints[1].actualCoordinateY - bestCandidatePP.actualCoordinateY)),
						fsign(bestCandidatePP.actualCoordinateX)
								* ((closestPoints[1].actualCoordinateX - bestCandidatePP.actualCoordinateX)));
		// Bearing of the same pair on the map, with no sign flip.
		float angleOffLongitude = (float) Math.atan2(
				(closestPoints[1].mapCoordinateY - bestCandidatePP.mapCoordinateY),
				(closestPoints[1].mapCoordinateX - bestCandidatePP.mapCoordinateX));

		float betweenPPDistance = (float) Math.sqrt(Math
				.pow(bestCandidatePP.actualCoordinateX
						- closestPoints[1].actualCoordinateX, 2)
				+ Math.pow(bestCandidatePP.actualCoordinateY
						- closestPoints[1].actualCoordinateY, 2));

		// Map units per real unit. For example, points 0.001 apart in real coordinates and 50
		// apart on the map give 50000.
		float scaleBetweenMapAndActualCoordinate = Math.abs((float) Math
				.sqrt(Math.pow(bestCandidatePP.mapCoordinateX
						- closestPoints[1].mapCoordinateX, 2)
						+ Math.pow(bestCandidatePP.mapCoordinateY
								- closestPoints[1].mapCoordinateY, 2))
				/ betweenPPDistance);
		// A configured actualToMapScale replaces the computed ratio; the computed ratio is only
		// the default.
		scaleBetweenMapAndActualCoordinate = SyncEngine.positiveFloatNamed(
				mContext, "actualToMapScale",
				scaleBetweenMapAndActualCoordinate);

		double distanceFromActual = Math.sqrt(Math.pow(x
				- bestCandidatePP.actualCoordinateX, 2)
				+ Math.pow(y - bestCandidatePP.actualCoordinateY, 2));
		double angleFromPP = Math
				.atan2(fsign(bestCandidatePP.actualCoordinateY)
						* (y - bestCandidatePP.actualCoordinateY),
						fsign(bestCandidatePP.actualCoordinateX)
								* (x - bestCandidatePP.actualCoordinateX));

		// Rotate the offset into the map's orientation and scale it to map units
		double angle = angleFromPP - angleOffLatitude + angleOffLongitude;
		// Example: with all angles 0, a fix 0.0002 greater in x than the nearest point, positive
		// coordinates and scale 50000, finalX is mapCoordinateX plus 10 and finalY is unchanged.
		double finalX = bestCandidatePP.mapCoordinateX
				+ Math.cos(angle) * distanceFromActual
				* scaleBetweenMapAndActualCoordinate;
		double finalY = bestCandidatePP.mapCoordinateY
				+ Math.sin(angle) * distanceFromActual
				* scaleBetweenMapAndActualCoordinate;

		// Bounds of the place; coordinates falling outside them are rejected
		HashMap<String, Float> bounds = PlaceConveniences.getPlaceBounds(
				mContext, closestPoints[0].place);

		RectF placeBox = new RectF(bounds.get("left"), bounds.get("top"),
				bounds.get("right"), bounds.get("bottom"));

		mapLocation.place = closestPoints[0].place;

		mapLocation.location = new Point((float) finalX, (float) finalY);

		// The point is multiplied by place.scale before the test, so the bounds are in scaled
		// units; RectF.contains excludes the right and bottom edges.
		if (!placeBox.contains(mapLocation.location.x
				* mapLocation.place.scale, mapLocation.location.y
				* mapLocation.place.scale)) {

			return null;

		}

		return mapLocation;

	}

	/**
	 * Returns 1 for zero as well, so a coordinate of exactly 0 counts as positive.
	 */
	float fsign(float f) {
		return f < 0 ? -1.0f : 1.0f;
	}

	public void reloadPositionalPoints() {
		referencePoints = PlaceGPSPoint.getAllPlaceGPSPoints(mContext);
		gpsPlace = PlaceConveniences.getPlacesMatching(mContext,
				"locationTechnology = 'gps'", null);
	}

	/**
	 * A GPS fix is reported if there is no competing location, if its accuracy value is smaller,
	 * or if the other source's last time is over 15 s old; wifi is judged the same way. Example:
	 * GPS 30 against wifi 20 is held back at 10 s and reported at 16 s. Any other technology is
	 * not reported.
	 */
	public void considerNewLocation(MapLocation mapLocation) {

		Date currentDate = new Date();
		if (mapLocation.technology.equals("gps")) {
			if (mCurrentWifiLocation == null
					|| (mapLocation.accuracy < mCurrentWifiLocation.accuracy)
					|| (mLastWifiTime != null && ((currentDate.getTime() - mLastWifiTime
							.getTime()) > (15 * 1000)))) {
				reportNewLocation(mapLocation);
			}
		} else if (mapLocation.technology.equals("wifi")) {
			if (mCurrentGPSLocation == null
					|| (mapLocation.accuracy < mCurrentGPSLocation.accuracy)
					|| (mLastGPSTime != null && ((currentDate.getTime() - mLastGPSTime
							.getTime()) > (15 * 1000)))) {

				reportNewLocation(mapLocation);
			}
		}
	}

	/**
	 * Accepts only accuracy below 1000 that is not NaN. bestLocation changes only on equal or
	 * better accuracy, yet the listener and UserDatabase get every accepted location. mContext
	 * must be an Activity, or the cast throws.
	 */
	public synchronized void reportNewLocation(final MapLocation mapLocation) {

		if (Float.isNaN(mapLocation.accuracy) == false
				&& mapLocation.accuracy < 1000) {

			if (bestLocation == null) {
				bestLocation = mapLocation;
			} else {

				if (bestLocation.accuracy >= mapLocation.accuracy) {
					bestLocation = mapLocation;
				}
			}
			if (mListener != null) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						mListener.newLocation(mapLocation);
					}
				});

			}
			UserDatabase.addUserLocation(mContext, mapLocation);
		}
	}

	@Override
	public void onLocationChanged(final Location location) {

		System.out.println( location.toString() );
		
		if (SyncEngine.abbreviation(mContext) == null) {
			return;
		}

		// Mapping and reporting run on a new thread for each fix, off the callback thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The timestamp is taken before mapping, so a fix that cannot be mapped still
				// holds off clearLocation.
				mLastGPSTime = new Date();

				mCurrentLMLoc = location;
				MapLocation mapLocation = mapCoordinateFromLocation(location);
				if (mapLocation == null) {
					return;
				}

				// Multiplying metres by 3.28084 gives feet, so 10 m becomes about 32.8; this is
				// the value compared against the 1000 limit in reportNewLocation.
				mapLocation.accuracy = 3.28084f * (location.getAccuracy());
				mapLocation.technology = location.getProvider();

				mCurrentGPSLocation = mapLocation;
				considerNewLocation(mapLocation);

			}
		}).start();

	}

	/**
	 * Called from onPostExecute; a null response, as any failure in the task produces, is ignored.
	 * Missing x, y or accuracy become NaN through optDouble, and reportNewLocation rejects a NaN
	 * accuracy.
	 */
	private void newServerLocationReported(JSONObject location) {
		if (location == null) {
			return;
		}

		mLastWifiTime = new Date();
		MapLocation mcoord = new MapLocation();
		mcoord.location = new Point((float) location.optDouble("x"),
				(float) location.optDouble("y"));

		if (location.has("place_id")) {
			mcoord.place = PlaceConveniences
					.getPlaceMatching(mContext, "serverId = ?",
							new String[] { location.optString("place_id") });
		}
		if (mcoord.place == null) {
			return;
		}

		// The place offset is removed from the server coordinates before they are used.
		mcoord.location.x -= mcoord.place.offsetX;
		mcoord.location.y -= mcoord.place.offsetY;

		mcoord.accuracy = (float) location.optDouble("accuracy");

		mcoord.technology = "wifi";
		considerNewLocation(mcoord);
	}

	/**
	 * Fetches the device position for the stored FMID and returns the parsed JSON, or null on any
	 * exception, such as an HTTP error status or a body that is not JSON. The result goes to the
	 * shared instance on the UI thread.
	 */
	public static class GetServerLocationTask extends
			AsyncTask<Void, Void, JSONObject> {

		Context mContext;

		public GetServerLocationTask(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			HttpURLConnection urlConnection = null;
			try {

				SharedPreferences settings = mContext.getSharedPreferences(
						"Prefs", Context.MODE_PRIVATE);
				String fmid = settings.getString("FMID", "");

				URL url = new URL(SyncEngine.getServerUrl(mContext) + "/"
						+ SyncEngine.abbreviation(mContext)
						+ "/deviceLocation?fmid=" + fmid);
				urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				StringBuilder builder = new StringBuilder();
				InputStream in = urlConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						in, "UTF-8"));
				String line;
				// readLine drops line breaks, which JSON parsing does not need.
				while ((line = rd.readLine()) != null) {
					builder.append(line);
				}
				rd.close();

				object = new JSONObject(builder.toString());
			} catch (Exception e) {

			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject object) {
			MapsLocationProvider.getInstance(mContext).newServerLocationReported(
					object);
		}
	}

	public MapLocation getCurrentLocation() {

		return bestLocation;
	}

	/**
	 * Returns the later of the two timestamps, or null when neither is set; when they are equal,
	 * the wifi time is returned.
	 */
	public Date getMostRecentDate() {
		if (mLastGPSTime == null && mLastWifiTime == null) {
			return null;
		}

		if (mLastWifiTime == null) {
			return mLastGPSTime;
		}

		if (mLastGPSTime == null) {
			return mLastWifiTime;
		}

		if (mLastGPSTime.getTime() > mLastWifiTime.getTime()) {
			return mLastGPSTime;
		} else {
			return mLastWifiTime;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Any provider being disabled stops everything, server polling included.
		stopUpdatingLocation();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Re-enabling always restarts in foreground mode, whatever mode was used before.
		startUpdatingLocation(false);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public boolean isLocationServerProvided() {
		return hasServerProvided;
	}


}
