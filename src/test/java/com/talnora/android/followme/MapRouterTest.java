/*
 * Checks that the router, given two booth numbers, picks a weighted, turn-penalised path through
 * the demo hall's route points and records it as the application's current route. tearDown stops
 * the stub server, clears the saved route and resets the test show state, so the next test starts
 * clean.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapRouterTest {

	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
		FMApplication.clearSavedRoute();
		TestShows.reset();
	}

	/**
	 * From booth B1 (RP2) to B11 (RP5) in the demo hall: the straight RP2-RP5 aisle (85 long) weighs
	 * 2, the way by RP6 (110) turns twice, so the way by RP4 (40 + 40 + 30 x 1.5, one turn) wins.
	 */
	@Test
	public void routeBetweenBoothsAvoidsTurnsAndWeighsConnections() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = TestShows.syncDemo(context);
		// Loads the route graph from the freshly synced show, since the reset between tests leaves
		// it unloaded.
		MapRouter.reloadRoutes();

		MapRoute route = MapRouter.routeBetweenBooths("B1", "B11");

		List<String> points = new ArrayList<String>();
		for (MapRouteNode node : route.points) {
			points.add(node.point.serverId);
		}
		assertEquals(Arrays.asList("RP2", "RP3", "RP4", "RP5"), points);
		// score is the weighted length alone: 40 + 40 + 30 × 1.5 = 125. The one turn brings the
		// effective score to 145.
		assertEquals(125, route.score, 0.01);
		assertEquals(145, route.effectiveScore(), 0.01);
		assertEquals("Room B", route.endBoothWrapper.number);
		// routeBetweenBooths also stores the route it returns, which is why tearDown clears it.
		assertSame(route, FMApplication.getRoute());
	}
}
