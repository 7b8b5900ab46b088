/*
 * Writes a small SVG with a circle, two rects, a polyline and a polygon to a temporary file and
 * parses it with SVG. The checks cover the drawing size, y flipped against the 24-unit height,
 * labels falling back to ids, rects stored by centre and size, and a rotate transform that turns
 * both a rect's position and its rotation.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;

import java.io.File;

import org.junit.Test;

public class SVGTest
{
	@Test
	public void shapesInMetresWithYUpAndTheirLabels() throws Exception
	{
		File f = File.createTempFile("drawing", ".svg");
		f.deleteOnExit();
		new FileHandle(f).writeString("<svg xmlns='http://www.w3.org/2000/svg' xmlns:inkscape='http://www.inkscape.org/namespaces/inkscape'"
				+ " width='40' height='24'><g>"
				+ "<circle id='c1' inkscape:label='anchor' cx='17' cy='14' r='0.3'/>"
				+ "<rect id='vehicle' x='1' y='2' width='4' height='2'/>"
				+ "<rect id='turned' x='10' y='0' width='2' height='2' transform='rotate(90)'/></g>"
				+ "<polyline inkscape:label='way' points='-60,14 17,14'/>"
				+ "<polygon inkscape:label='invalid' points='0,24 1,24,1 23'/></svg>", false);
		SVG svg = new SVG(new FileHandle(f));

		assertEquals(40, svg.mWidth, 0);
		assertEquals(24, svg.mHeight, 0);
		assertEquals("anchor", svg.mCircles.get(0).mLabel);
		assertEquals(17, svg.mCircles.get(0).mCenter.x, 0);
		// The drawing is 24 units high, so cy = 14 comes out as 24 - 14 = 10.
		assertEquals(10, svg.mCircles.get(0).mCenter.y, 0);
		assertEquals("vehicle", svg.mRects.get(0).mLabel);		// no label: the id
		// The centre is (1 + 4/2, 2 + 2/2) = (3, 3), and its y flips to 24 - 3 = 21.
		assertEquals(3, svg.mRects.get(0).mP.x, 0);				// centre
		assertEquals(21, svg.mRects.get(0).mP.y, 0);
		assertEquals(4, svg.mRects.get(0).mD.x, 0);
		// rotate(90) about the origin: centre (11,1) goes to (-1,11), turned clockwise on screen
		assertEquals(-1, svg.mRects.get(1).mP.x, 1e-4);
		// The y of -1,11 flips to 24 - 11 = 13, and the clockwise screen turn becomes -π/2 in y-up
		// coordinates.
		assertEquals(13, svg.mRects.get(1).mP.y, 1e-4);
		assertEquals(-MathUtils.HALF_PI, svg.mRects.get(1).mRotation, 1e-6);
		// A polyline stays open, while a polygon is closed.
		assertFalse(svg.mPolys.get(0).mClosed);
		assertEquals(-60, svg.mPolys.get(0).mVertices.get(0).x, 0);
		assertEquals(10, svg.mPolys.get(0).mVertices.get(1).y, 0);
		assertTrue(svg.mPolys.get(1).mClosed);
		assertEquals(3, svg.mPolys.get(1).mVertices.size);
		// The third vertex's y of 23 flips to 24 - 23 = 1.
		assertEquals(1, svg.mPolys.get(1).mVertices.get(2).y, 0);
	}
}
