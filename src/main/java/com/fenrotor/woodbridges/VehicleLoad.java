package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * A load slot of a vehicle part; mStartPos is its offset from the part's start position.
 */
public class VehicleLoad
{
	public Vector2 mStartPos;
	public int mID;
	public Body mBody;
	public float mWidth, mHeight;
	public TextureRegion mTex;
	public boolean mLoaded;
}
