package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/**
 * Outline given by mPoints, closed by repeating the first point at the end.
 */
public class Polygon
{
	public Polygon()
	{
		mPoints = new Array<Vector2>();
	}

	// even-odd ray cast to the right of p over the edges mPoints[i]..mPoints[i+1]
	public boolean checkPointInside(Vector2 p)
	{
		boolean inside = false;

		for (int i = 0; i < mPoints.size - 1; i++)
		{
			Vector2 a = mPoints.get(i);
			Vector2 b = mPoints.get(i + 1);

			if ((a.y > p.y) != (b.y > p.y) && p.x < a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y))
				inside = !inside;
		}

		return inside;
	}

	// true when the segment p1-p2 crosses or touches one of the edges
	public boolean checkSegmentBorderIntersection(Vector2 p1, Vector2 p2)
	{
		for (int i = 0; i < mPoints.size - 1; i++)
		{
			if (Intersector.intersectSegments(p1, p2, mPoints.get(i), mPoints.get(i + 1), null))
				return true;
		}

		return false;
	}

	public Array<Vector2> mPoints;
}
