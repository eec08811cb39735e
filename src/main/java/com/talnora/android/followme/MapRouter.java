package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The walkable route graph of the show's maps: its nodes (routePoints) and the connections
 * between them (routeConnections), as the last sync stored them.
 */
public class MapRouter {

	static Map<String, MapRouteNode> nodes = new HashMap<String, MapRouteNode>();
	static List<MapRouteConnection> connections = new ArrayList<MapRouteConnection>();

	/**
	 * Reads the graph again from the show database; connections to unknown points are left out.
	 */
	public static synchronized void reloadRoutes() {
		Context ctx = FMApplication.getContext();
		Map<String, MapRouteNode> newNodes = new HashMap<String, MapRouteNode>();
		List<MapRouteConnection> newConnections = new ArrayList<MapRouteConnection>();
		if (FMDatabase.isValidDatabase(ctx)) {
			QueryResults points = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, x, y FROM routePoints", null);
			while (points.moveToNext()) {
				MapRouteNode node = new MapRouteNode();
				node.point = new RoutePoint();
				node.point.x = points.getFloat(1);
				node.point.y = points.getFloat(2);
				newNodes.put(points.getString(0), node);
			}
			QueryResults links = FMDatabase.getDatabase(ctx).rawQuery("SELECT pointA, pointB, weight FROM routeConnections", null);
			while (links.moveToNext()) {
				MapRouteConnection connection = new MapRouteConnection();
				connection.a = newNodes.get(links.getString(0));
				connection.b = newNodes.get(links.getString(1));
				connection.weight = links.isNull(2) ? 1f : links.getFloat(2);
				if (connection.a != null && connection.b != null) {
					newConnections.add(connection);
				}
			}
		}
		nodes = newNodes;
		connections = newConnections;
	}
}
