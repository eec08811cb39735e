/*
 * Holds the show's walking graph in three static collections that reloadRoutes rebuilds from the
 * show database and swaps in together. routeBetweenBooths loads them lazily, then runs a
 * best-first search over routes from one booth's node toward another's. Each route taken from the
 * queue is extended by every connection that touches its last node, and the first route to reach
 * the end gets its booth details and is saved. Both methods are synchronized on the class, so a
 * search never sees a half-swapped graph.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.DataTypes.BoothWrapper;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * The walkable route graph of the show's maps: its nodes (routePoints) and the connections
 * between them (routeConnections), as the last sync stored them; loaded when first asked for a
 * route, and again by reloadRoutes after a sync.
 */
public class MapRouter {

	/**
	 * Nodes by route point serverId; every stored connection holds nodes from this map.
	 */
	static Map<String, MapRouteNode> nodes = new HashMap<String, MapRouteNode>();
	/**
	 * Nodes by booth id; when several points share a booth, the last one read wins.
	 */
	static Map<String, MapRouteNode> boothNodes = new HashMap<String, MapRouteNode>();
	/**
	 * Scanned in full for each route taken off the queue.
	 */
	static List<MapRouteConnection> connections = new ArrayList<MapRouteConnection>();

	/**
	 * Reads the graph again from the show database; connections to unknown points are left out.
	 */
	public static synchronized void reloadRoutes() {
		Context ctx = FMApplication.getContext();
		Map<String, MapRouteNode> newNodes = new HashMap<String, MapRouteNode>();
		Map<String, MapRouteNode> newBoothNodes = new HashMap<String, MapRouteNode>();
		List<MapRouteConnection> newConnections = new ArrayList<MapRouteConnection>();
		if (FMDatabase.isValidDatabase(ctx)) {
			QueryResults points = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, x, y, placeId, boothId FROM routePoints", null);
			while (points.moveToNext()) {
				MapRouteNode node = new MapRouteNode();
				node.point = new RoutePoint();
				node.point.serverId = points.getString(0);
				node.point.x = points.getFloat(1);
				node.point.y = points.getFloat(2);
				node.point.placeId = points.getString(3);
				node.point.boothId = points.getString(4);
				newNodes.put(points.getString(0), node);
				if (node.point.boothId != null) {
					newBoothNodes.put(node.point.boothId, node);
				}
			}
			QueryResults links = FMDatabase.getDatabase(ctx).rawQuery("SELECT pointA, pointB, weight FROM routeConnections", null);
			while (links.moveToNext()) {
				MapRouteConnection connection = new MapRouteConnection();
				connection.a = newNodes.get(links.getString(0));
				connection.b = newNodes.get(links.getString(1));
				// A null weight counts as 1.
				connection.weight = links.isNull(2) ? 1f : links.getFloat(2);
				if (connection.a != null && connection.b != null) {
					newConnections.add(connection);
				}
			}
		}
		// The swap happens only after both queries, so the old graph stays until the new one is
		// complete; with no valid database, all three become empty.
		nodes = newNodes;
		boothNodes = newBoothNodes;
		connections = newConnections;
	}

	/**
	 * The route between the route points of two booths with the lowest effective score (length
	 * times weight, plus a penalty per turn), kept for the map with FMApplication.saveRoute; null
	 * when a booth has no route point or no connections join them.
	 */
	public static synchronized MapRoute routeBetweenBooths(String startBoothId, String endBoothId) {
		if (nodes.isEmpty()) {
			// not loaded yet in this process (reloadRoutes runs after a sync)
			reloadRoutes();
		}
		MapRouteNode start = boothNodes.get(startBoothId);
		MapRouteNode end = boothNodes.get(endBoothId);
		if (start == null || end == null) {
			return null;
		}
		// MapRoute orders a lower score as greater, so the reversed order takes the best route first.
		// Scores only grow as a route goes on, so the first route to reach the end is the best one.
		PriorityQueue<MapRoute> open = new PriorityQueue<MapRoute>(11, Collections.<MapRoute>reverseOrder());
		// A turn depends on the node before, so a node is done once per node it was reached from
		Set<List<MapRouteNode>> done = new HashSet<List<MapRouteNode>>();
		open.add(MapRoute.routeWithPoint(start));
		while (!open.isEmpty()) {
			MapRoute route = open.poll();
			MapRouteNode last = route.getEndPoint();
			// The end is tested when a route is taken off the queue, not when it is added, so a
			// cheaper route added later still comes first.
			if (last == end) {
				route.startRoutePoint = start.point;
				route.endRoutePoint = end.point;
				route.startBoothWrapper = boothWrapper(startBoothId);
				route.endBoothWrapper = boothWrapper(endBoothId);
				FMApplication.saveRoute(route);
				return route;
			}
			// The start route has one point, so its previous node is null and it is marked done
			// under (null, start).
			MapRouteNode previous = route.points.size() > 1 ? route.points.get(route.points.size() - 2) : null;
			// For example, reaching C from B a second time, with no better score, is skipped,
			// while reaching C from D is still expanded because the turn at C differs.
			if (!done.add(Arrays.asList(previous, last))) {
				continue;
			}
			for (MapRouteConnection connection : connections) {
				if (connection.a != last && connection.b != last) {
					continue;
				}
				// Nodes already on this route are not added again, so routes never loop.
				if (!route.points.contains(connection.a == last ? connection.b : connection.a)) {
					open.add(route.routeByAddingConnection(connection));
				}
			}
		}
		return null;
	}

	private static BoothWrapper boothWrapper(String boothId) {
		BoothWrapper booth = new BoothWrapper();
		booth.serverId = boothId;
		QueryResults results = FMDatabase.getDatabase(FMApplication.getContext()).rawQuery("SELECT number FROM booths WHERE serverId = ?", new String[] { boothId });
		// With no booths row, the id itself serves as the number.
		booth.number = results.moveToFirst() ? results.getString(0) : boothId;
		return booth;
	}
}
