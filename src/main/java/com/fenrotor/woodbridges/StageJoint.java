package com.fenrotor.woodbridges;

import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;

/**
 * A joint of the player's structure with the force over which it breaks.
 */
public class StageJoint
{
	public StageJoint(RevoluteJoint joint, float maxForce)
	{
		mJoint = joint;
		mMaxForce = maxForce;
	}

	public RevoluteJoint mJoint;
	public float mMaxForce;
}
