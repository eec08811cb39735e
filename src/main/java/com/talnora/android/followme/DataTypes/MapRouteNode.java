/*
 * Holds one RoutePoint in a public field that callers read and reassign directly.
 */
package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.DataClasses.RoutePoint;

public class MapRouteNode {
	public RoutePoint point;
}
