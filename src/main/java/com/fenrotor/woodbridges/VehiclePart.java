package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

/**
 * One body of a vehicle (the main part or a trailer); anchors are in the part's own coordinates.
 */
public class VehiclePart
{
	public Body mBody;
	public float mWidth, mHeight;
	public TextureRegion mTex;
	public Array<VehicleLoad> mLoads;
	public Vector2 mAnchorRear, mAnchorFront;
	public Vector2 mStartPos;
}
