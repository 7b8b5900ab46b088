/*
 * Describes one fixed collision shape, either an edge between two points or a circle, and adds or
 * removes it as a static Box2D body. The constructor only stores copies of the inputs. addToWorld
 * builds the body and fixture, and removeFromWorld must come after it, since it destroys the body
 * made there.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.World;

public class StaticBody
{
	public enum StaticBodyType
	{
		EDGE,
		CIRCLE
	};
	
	/**
	 * p1 and p2 are copied, so later changes to the caller's vectors do not move the shape. For
	 * CIRCLE, p1 is the centre and p2 is ignored, leaving mP2 null; for EDGE, radius is ignored.
	 */
	public StaticBody(StaticBodyType type, Vector2 p1, Vector2 p2, float radius, float restitution)
	{
		this.mType = type;
		this.mP1 = new Vector2(p1);
		this.mRestitution = restitution;
		
		switch (mType)
		{
		case CIRCLE:
			this.mRadius = radius;
			break;
		case EDGE:
			this.mP2 = new Vector2(p2);
			break;
		}
	}
	
	public void addToWorld(World world)
	{
		Fixture fixture = null;
		EdgeShape polyEdge = null;
		CircleShape circle = null;
		
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;

		// The body sits at the world origin, so mP1 and mP2 act directly as world coordinates.
		mBody = world.createBody(bodyDef);

		switch (mType)
		{
		case EDGE:
			polyEdge = new EdgeShape();
			polyEdge.set(mP1, mP2);
			fixture = mBody.createFixture(polyEdge, 10.0f);
			break;
		case CIRCLE:
			circle = new CircleShape();
			circle.setRadius(mRadius);
			circle.setPosition(mP1);
			fixture = mBody.createFixture(circle, 10.0f);
			break;
		}
		
		// Zero friction lets objects slide along the surface, and mRestitution sets how much they
		// bounce.
		fixture.setRestitution(mRestitution);
		fixture.setFriction(0.0f);

		Filter fd = fixture.getFilterData();

		// Category bit 1 with mask 0x0F collides with categories 1 to 4. A positive groupIndex of
		// 1 makes the fixture always collide with other group-1 fixtures, whatever the masks say.
		fd.categoryBits = 0x0001;
		fd.maskBits = 0x0F;
		fd.groupIndex = 1;

		fixture.setFilterData(fd);
		
		// Box2D copies the shape into the fixture, so the native shape can be freed once the
		// fixture exists.
		switch (mType)
		{
		case EDGE:
			polyEdge.dispose();
			break;
		case CIRCLE:
			circle.dispose();
			break;
		}
	}
	
	public void removeFromWorld(World world)
	{
		// mBody is null before addToWorld and after this call, so this call needs a prior
		// addToWorld.
		world.destroyBody(mBody);
		mBody = null;
	}

	Body mBody;
	StaticBodyType mType;
	Vector2 mP1, mP2;
	float mRestitution;
	float mRadius;
}
