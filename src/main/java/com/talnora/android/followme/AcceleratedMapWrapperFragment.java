/*
 * Shows one place's map as a drawn view under a text caption and keeps both updated from
 * MapsLocationProvider. resumeMap and pauseMap, driven by onResume, onPause and setHidden,
 * register this fragment as the provider's listener and switch its update rate; running keeps them
 * from doing either twice. Each newLocation picks the place, rewrites the caption and redraws
 * MapStandInView, which reads the same place, location and saved route.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Place;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.PlaceConveniences;
import com.talnora.android.followme.test_show.R;

import java.util.HashMap;

/**
 * Holds the accelerated (libGDX) map. libGDX can't draw here (no OpenGL on the JVM), so a plain
 * stand-in view takes the map's place: the place's outline, the saved route (FMApplication.getRoute)
 * as a line and the user's location (MapsLocationProvider) as a dot, with a caption in words; see
 * README "Stand-ins".
 */
public class AcceleratedMapWrapperFragment extends TimedFragment implements MapsLocationProvider.MapLocationChanged {

	private boolean hidden = false;
	/**
	 * True while this fragment is the provider's listener at the foreground rate.
	 */
	private boolean running = false;
	private MapLocation location;
	private Place place;
	private TextView caption;
	private MapStandInView mapView;

	/**
	 * The map of a link ({scheme}://map?place=P&from=B1&to=B2): with from and to, the route between
	 * the two booths is found and saved first.
	 */
	public static AcceleratedMapWrapperFragment handleMapAction(HashMap<String, String> parameters) {
		// When from and to are both given but routeBetweenBooths returns null, the saved route is
		// cleared; only place goes into the arguments.
		if (parameters.containsKey("from") && parameters.containsKey("to")
				&& MapRouter.routeBetweenBooths(parameters.get("from"), parameters.get("to")) == null) {
			FMApplication.clearSavedRoute();
		}
		AcceleratedMapWrapperFragment map = new AcceleratedMapWrapperFragment();
		Bundle args = new Bundle();
		args.putString("place", parameters.get("place"));
		map.setArguments(args);
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.accelerated_map_wrapper);
		// Same rule as setHidden, for a view created while the map is already hidden.
		view.findViewById(R.id.accelerated_map).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		caption = (TextView) view.findViewById(R.id.map_caption);
		mapView = new MapStandInView(inflater.getContext());
		((ViewGroup) view.findViewById(R.id.accelerated_map)).addView(mapView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden map stays paused; setHidden(false) starts it later.
		if (!hidden) {
			resumeMap();
		}
	}

	@Override
	public void onPause() {
		pauseMap();
		super.onPause();
	}

	/**
	 * Hides the map while another screen covers it, and shows it again: hidden, it takes no
	 * location updates.
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		View map = findViewById(R.id.accelerated_map);
		if (map != null) {
			map.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}
		if (hidden) {
			pauseMap();
		} else if (isResumed()) {
			resumeMap();
		}
	}

	/**
	 * Location updates at the foreground rate while the map shows.
	 */
	private void resumeMap() {
		// A null activity means the fragment is not attached; running guards against a second
		// registration.
		if (running || activity == null) {
			return;
		}
		running = true;
		MapsLocationProvider provider = MapsLocationProvider.getInstance(activity);
		provider.mListener = this;
		provider.startUpdatingLocation(false);
		// Fed the current location at once, so the caption fills without waiting for an update.
		newLocation(provider.getCurrentLocation());
	}

	/**
	 * Back to the background rate the launch screen started.
	 */
	private void pauseMap() {
		if (!running) {
			return;
		}
		running = false;
		MapsLocationProvider provider = MapsLocationProvider.getInstance(activity);
		// Cleared only if it is still this fragment, so a listener registered since then by
		// another owner is kept.
		if (provider.mListener == this) {
			provider.mListener = null;
		}
		provider.startUpdatingLocation(true);
	}

	@Override
	public void newLocation(MapLocation mapLocation) {
		location = mapLocation;
		// Before onCreateView the location is still stored, and the next call draws it; caption
		// and mapView are set together there, so mapView is non-null past this point.
		if (activity == null || caption == null) {
			return;
		}
		MapRoute route = FMApplication.getRoute();
		// The place id is chosen in order: the place argument, then the route's start place, then
		// the place the user is in; with none of these, the query runs with no selection.
		String placeId = getArguments() == null ? null : getArguments().getString("place");
		if (placeId == null && route != null && route.startRoutePoint != null) {
			placeId = route.startRoutePoint.placeId;
		}
		if (placeId == null && location != null && location.place != null) {
			placeId = location.place.serverId;
		}
		place = placeId == null ? PlaceConveniences.getPlaceMatching(activity, null, null)
				: PlaceConveniences.getPlaceMatching(activity, "serverId = ?", new String[] { placeId });
		if (place == null) {
			caption.setText(SyncEngine.localizeString(activity, "No map", "No map"));
			return;
		}
		setActionBarTitle(place.name);
		StringBuilder text = new StringBuilder(place.name);
		if (location == null || location.place == null) {
			text.append("\n").append(SyncEngine.localizeString(activity, "No location", "No location"));
		} else if (location.place.serverId.equals(place.serverId)) {
			text.append("\n").append(SyncEngine.localizeString(activity, "You are here", "You are here"))
					.append(String.format(": %.0f, %.0f (±%.0f ft)", location.location.x, location.location.y, location.accuracy));
		} else {
			text.append("\n").append(SyncEngine.localizeString(activity, "You are in", "You are in")).append(" ").append(location.place.name);
		}
		// The route line is added only when the saved route starts in the place shown.
		if (onMap(route)) {
			text.append("\n").append(SyncEngine.localizeString(activity, "Route", "Route")).append(": ")
					.append(route.startBoothWrapper.number).append(" → ").append(route.endBoothWrapper.number);
		}
		caption.setText(text.toString());
		mapView.invalidate();
	}

	private boolean onMap(MapRoute route) {
		return route != null && route.startRoutePoint != null && place != null
				&& place.serverId.equals(route.startRoutePoint.placeId);
	}

	/**
	 * The place fitted into the view: its bounds as a white box, the route as a blue line, the
	 * user as a red dot.
	 */
	private class MapStandInView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapStandInView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (place == null) {
				return;
			}
			HashMap<String, Float> bounds = PlaceConveniences.getPlaceBounds(getContext(), place);
			float width = bounds.get("right") - bounds.get("left");
			float height = bounds.get("bottom") - bounds.get("top");
			if (width <= 0 || height <= 0) {
				return;
			}
			// bounds are in scaled units: a map point is multiplied by place.scale
			float fit = Math.min(getWidth() / width, getHeight() / height) * 0.9f;
			// Centres the fitted box: with left and top at 0, it is shifted by (1000 − 900) / 2 =
			// 50 and (500 − 450) / 2 = 25.
			canvas.translate((getWidth() - width * fit) / 2 - bounds.get("left") * fit,
					(getHeight() - height * fit) / 2 - bounds.get("top") * fit);
			// Route and location points are in map units, so they take scale on top of fit; a
			// scale of 0 or less counts as 1.
			float unit = fit * (place.scale > 0 ? place.scale : 1f);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawRect(bounds.get("left") * fit, bounds.get("top") * fit, bounds.get("right") * fit, bounds.get("bottom") * fit, paint);
			MapRoute route = FMApplication.getRoute();
			if (onMap(route)) {
				paint.setColor(Color.BLUE);
				// 4 dp, turned into pixels by the screen density.
				paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
				MapRouteNode from = null;
				// Lines join consecutive nodes, so a route of one node draws nothing.
				for (MapRouteNode node : route.points) {
					if (from != null) {
						canvas.drawLine(from.point.x * unit, from.point.y * unit, node.point.x * unit, node.point.y * unit, paint);
					}
					from = node;
				}
			}
			// The dot is drawn only when the user is in the place shown.
			if (location != null && location.place != null && location.place.serverId.equals(place.serverId)) {
				paint.setColor(Color.RED);
				canvas.drawCircle(location.location.x * unit, location.location.y * unit, 6 * getResources().getDisplayMetrics().density, paint);
			}
		}
	}
}
