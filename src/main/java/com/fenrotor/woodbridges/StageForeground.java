package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Image drawn over a stage rectangle, lower-left corner at x, y.
 */
public class StageForeground
{
	public TextureRegion mTex;
	public float x, y;
	public float mWidth, mHeight;
}
