/*
 * Plain holder; callers set both nodes and the weight directly.
 */
package com.talnora.android.followme.DataTypes;

/**
 * A walkable edge between two route nodes; weight scales its length in route scores.
 */
public class MapRouteConnection {
	public MapRouteNode a;
	public MapRouteNode b;
	public float weight;
}
