/*
 * A candidate path through a graph of map nodes, grown one connection at a time during a route
 * search. routeWithPoint seeds a one-node route, and routeByAddingConnection returns an extended
 * copy whose score gains the connection's weighted length. effectiveScore adds a per-turn penalty,
 * 20 unless configured, and compareTo orders routes by descending effective score.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;
import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;

import java.util.LinkedList;

public class MapRoute implements Comparable<MapRoute>{
	public LinkedList<MapRouteNode> points;	
	public float score;

	public BoothWrapper startBoothWrapper;
	public BoothWrapper endBoothWrapper;
	public RoutePoint startRoutePoint;
	public RoutePoint endRoutePoint;
	
	int routeTurns;
	
	/**
	 * -1 means "not yet computed". Once computed, the value is kept, so a later setScore is not
	 * reflected in it.
	 */
	float cachedEffectiveScore;
	float routingTurnPenalty;
	
	public MapRoute() {
		points = new LinkedList<MapRouteNode>();
		
		cachedEffectiveScore = -1.f;
		
		// additional score points for each turn
		routingTurnPenalty = SyncEngine.positiveFloatNamed(FMApplication.getContext(), "routingTurnPenalty", 20.f);
	}
	
	/**
	 * Returns the counterclockwise angle in degrees from a to b around center, in [0, 360). For
	 * a=(-1,0), center=(0,0), b=(1,0): angleA=π and angleB=0, which is raised to 2π, giving 180
	 * (straight).
	 */
	private static float innerAngle(RoutePoint a, RoutePoint center, RoutePoint b) {
		float ax = a.x - center.x;
		float ay = a.y - center.y;
		
		float angleA = (float) Math.atan2(ay, ax);
		
		float bx = b.x - center.x;
		float by = b.y - center.y;
		
		float angleB = (float) Math.atan2(by, bx);
		
		if(angleB < angleA) {
			// keep the angle positive by adding a full circle
			angleB += 2.f * 3.14159265f;
		}
		
		angleA = (angleB - angleA) * 180.f / 3.14159265f;
		
		return angleA;
	}

	public float effectiveScore() {
		if(cachedEffectiveScore < 0.f) {
			int turns = 0;
			// Only interior nodes are checked, so routes with fewer than three nodes have zero
			// turns.
			for(int i = 1; i < points.size() - 1; i++) {
				RoutePoint a = points.get(i - 1).point;
				RoutePoint b = points.get(i).point;
				RoutePoint c = points.get(i + 1).point;
				
				float straightness = Math.abs(innerAngle(a, b, c));
				// A node counts as a turn when it bends more than 30 degrees from straight: 90°
				// gives |180-90|=90, a turn; 160° or 200° give 20, not a turn.
				if(Math.abs(180.f - straightness) > 30.f)
					turns++;
				
			}
			routeTurns = turns;
			// E.g. score 100 with 2 turns and penalty 20 gives 140.
			cachedEffectiveScore = score + turns * routingTurnPenalty;
		}
		return cachedEffectiveScore;
	}

	public void setScore(float score) {
		this.score = score;
	}
	
	public static float calculateConnectionScore(MapRouteConnection conn) {
		MapRouteNode A = conn.a;
		MapRouteNode B = conn.b;

		float dx = A.point.x - B.point.x;
		float dy = A.point.y - B.point.y;

		// Euclidean length times weight, e.g. (0,0) to (3,4) with weight 2 gives 5*2=10.
		return (float) Math.sqrt(dx * dx + dy * dy) * conn.weight;
	}
	
	public static MapRoute routeWithPoint(MapRouteNode start) {
		MapRoute r = new MapRoute();
		r.points.add(start);
		return r;
	}
	
	public MapRoute routeByAddingConnection(MapRouteConnection conn) {
		// find the end of this route and check its connections
		MapRouteNode end = points.getLast();
		// When conn.a is the last node the new node is conn.b; in every other case it is conn.a.
		MapRouteNode other = (conn.a == end) ? conn.b : conn.a;
		
		// copy route & add new point, set score
		MapRoute newRoute = new MapRoute();
		// The copy gets its own list but shares the node objects, leaving this route unchanged.
		// Start and end wrappers and route points are not carried over.
		newRoute.points.addAll(points);
		newRoute.points.add(other);
		
		float connectionScore = calculateConnectionScore(conn);
		newRoute.setScore(score + connectionScore);

		return newRoute;
	}

	public int compareTo(MapRoute another) {
		if(effectiveScore() < another.effectiveScore()) return 1;
		if(effectiveScore() == another.effectiveScore()) return 0;
		if(effectiveScore() > another.effectiveScore()) return -1;
		// Reached only when a score is NaN, since all three comparisons are then false.
		throw new IllegalArgumentException();
	}

	public MapRouteNode getStartPoint() {
		// Throws NoSuchElementException on an empty route, as does getLast below.
		return points.getFirst();
	}
	
	public MapRouteNode getEndPoint() {
		return points.getLast();
	}
}
