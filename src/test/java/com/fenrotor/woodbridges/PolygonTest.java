/*
 * Checks Polygon's point-inside test and its segment-against-border test on one concave L-shaped
 * outline, rebuilt for each assertion.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;

import org.junit.Test;

public class PolygonTest
{
	// an L-shaped outline, closed by repeating its first point
	static Polygon shape()
	{
		Polygon p = new Polygon();
		// The points trace a 4 by 4 square with its 2 by 2 upper right quarter cut out, giving the
		// notch from (2,2) to (4,4).
		float[] xy = { 0, 0, 4, 0, 4, 2, 2, 2, 2, 4, 0, 4, 0, 0 };
		for (int i = 0; i < xy.length; i += 2)
			p.mPoints.add(new Vector2(xy[i], xy[i + 1]));
		return p;
	}

	@Test
	public void pointsInsideAndOutside()
	{
		assertTrue(shape().checkPointInside(new Vector2(1, 1)));
		assertTrue(shape().checkPointInside(new Vector2(3, 1)));
		assertFalse(shape().checkPointInside(new Vector2(3, 3)));	// in the notch
		assertFalse(shape().checkPointInside(new Vector2(-1, 1)));
	}

	@Test
	public void segmentsCrossingTheBorder()
	{
		assertTrue(shape().checkSegmentBorderIntersection(new Vector2(1, 1), new Vector2(5, 1)));
		// The segment at x = 3 runs from the notch upwards and touches no edge.
		assertFalse(shape().checkSegmentBorderIntersection(new Vector2(3, 3), new Vector2(3, 5)));
		// The line x + y = 4 meets the outline only at the corners (0,4), (2,2) and (4,0), so
		// touching at vertices must count as crossing.
		assertTrue(shape().checkSegmentBorderIntersection(new Vector2(-1, 5), new Vector2(5, -1)));
		// Both ends lie inside and no edge lies between them.
		assertFalse(shape().checkSegmentBorderIntersection(new Vector2(0.5f, 0.5f), new Vector2(1.5f, 1.5f)));
	}
}
