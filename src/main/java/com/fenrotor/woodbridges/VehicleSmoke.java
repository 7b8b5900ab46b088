/*
 * Holds the fade, scale, rotation and position of one exhaust puff.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Vector2;

/**
 * One exhaust puff.
 */
public class VehicleSmoke
{
	public float mFade;
	public float mScale;
	public float mRotation;
	public Vector2 mPos = new Vector2();
}
