/*
 * Parses a drawing's XML once, in the constructor, into public lists of circles, rectangles and
 * polylines or polygons, each with its label, in y-up world coordinates. The width and height
 * attributes are read first because every y value is then taken as mHeight minus the drawing's y.
 * Callers read the result straight from the fields.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

/**
 * Reads the labelled shapes of a drawing: circle, rect (optionally rotate(a) about the origin),
 * polyline and polygon. One user unit is one metre; y is flipped so that it points up from the
 * bottom of the drawing. The label is inkscape:label, else id.
 */
public class SVG
{
	public static class Circle
	{
		public String mLabel;
		public Vector2 mCenter;
		public float mRadius;
	}

	public static class Rect
	{
		public String mLabel;
		public Vector2 mP;		// centre
		public Vector2 mD;		// width, height
		public float mRotation;	// radians, counter-clockwise
	}

	public static class Poly
	{
		public String mLabel;
		public Array<Vector2> mVertices = new Array<Vector2>();
		public boolean mClosed;
	}

	public SVG(FileHandle file)
	{
		XmlReader.Element root = new XmlReader().parse(file);
		mWidth = Float.parseFloat(root.getAttribute("width"));
		mHeight = Float.parseFloat(root.getAttribute("height"));

		for (XmlReader.Element e : root.getChildrenByNameRecursively("circle"))
		{
			Circle c = new Circle();
			c.mLabel = label(e);
			// Flips y: with a height of 100, cy 30 becomes y 70.
			c.mCenter = new Vector2(e.getFloatAttribute("cx"), mHeight - e.getFloatAttribute("cy"));
			c.mRadius = e.getFloatAttribute("r");
			mCircles.add(c);
		}

		for (XmlReader.Element e : root.getChildrenByNameRecursively("rect"))
		{
			Rect r = new Rect();
			r.mLabel = label(e);
			r.mD = new Vector2(e.getFloatAttribute("width"), e.getFloatAttribute("height"));
			// The drawing gives the top-left corner, so half the size is added to get the centre
			// before any rotation.
			Vector2 centre = new Vector2(e.getFloatAttribute("x") + r.mD.x / 2.0f, e.getFloatAttribute("y") + r.mD.y / 2.0f);
			String transform = e.getAttribute("transform", "");
			if (transform.startsWith("rotate("))
			{
				// Skips the seven characters of "rotate(" and reads up to the first ")", so the
				// brackets must hold a single angle, as in rotate(30).
				float degrees = Float.parseFloat(transform.substring(7, transform.indexOf(')')));
				// The drawing's rotate turns about its origin with the same formula as rotateDeg,
				// so the centre is turned in drawing coordinates and flipped afterwards.
				centre.rotateDeg(degrees);
				// A positive angle turns clockwise in the y-down drawing, which is
				// counter-clockwise negative once y points up.
				r.mRotation = -degrees * MathUtils.degreesToRadians;
			}
			r.mP = new Vector2(centre.x, mHeight - centre.y);
			mRects.add(r);
		}

		addPolys(root.getChildrenByNameRecursively("polyline"), false);
		addPolys(root.getChildrenByNameRecursively("polygon"), true);
	}

	private void addPolys(Array<XmlReader.Element> elements, boolean closed)
	{
		for (XmlReader.Element e : elements)
		{
			Poly p = new Poly();
			p.mLabel = label(e);
			p.mClosed = closed;
			// Splits on any run of spaces or commas, after trimming so that no empty first token
			// appears; numbers are taken in x, y pairs, and an odd last number is dropped.
			String[] n = e.getAttribute("points").trim().split("[\\s,]+");
			for (int i = 0; i + 1 < n.length; i += 2)
				p.mVertices.add(new Vector2(Float.parseFloat(n[i]), mHeight - Float.parseFloat(n[i + 1])));
			mPolys.add(p);
		}
	}

	private static String label(XmlReader.Element e)
	{
		// Falls back to id, and then to an empty string when neither attribute is present.
		return e.getAttribute("inkscape:label", e.getAttribute("id", ""));
	}

	public float mWidth, mHeight;
	public Array<Circle> mCircles = new Array<Circle>();
	public Array<Rect> mRects = new Array<Rect>();
	public Array<Poly> mPolys = new Array<Poly>();
}
