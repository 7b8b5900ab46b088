/*
 * Builds conns in real Box2D worlds and checks results by body position after fixed 60 Hz steps:
 * what a vehicle-like box lands on or falls through, whether conns pass through one another, where
 * beams settle on the ground, and whether a rope chain holds a hanging weight or breaks under it.
 * The collision filters in Conn decide most of these outcomes, so a change to its category or mask
 * bits shows up here.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;

import org.junit.Before;
import org.junit.Test;

public class ConnTest
{
	@Before
	public void setUp()
	{
		GdxTestSupport.start();	// loads the Box2D natives
	}

	/**
	 * A bare body with no fixture; callers add shapes or use it as a joint anchor.
	 */
	static Body body(World world, BodyDef.BodyType type, float x, float y)
	{
		BodyDef bd = new BodyDef();
		bd.type = type;
		bd.position.set(x, y);
		return world.createBody(bd);
	}

	// how high above a conn a vehicle-like box thrown down at it is after a second
	static float throwVehicleAt(Conn.ConnType type)
	{
		// Zero gravity, so only the starting velocity moves the box.
		World world = new World(new Vector2(0, 0), true);
		// A stage width of 40 gives a conn thickness of 40 / 200 = 0.2.
		Conn conn = new Conn(type, new Vector2(-2, 0), new Vector2(2, 0), 40);
		conn.addToWorld(world, 6000);
		Body vehicle = body(world, BodyDef.BodyType.DynamicBody, 0, 2);
		PolygonShape box = new PolygonShape();
		box.setAsBox(0.5f, 0.5f);
		Fixture f = vehicle.createFixture(box, 25);
		box.dispose();
		com.badlogic.gdx.physics.box2d.Filter fd = f.getFilterData();
		// Mask 13 is bits 1, 4 and 8: ground, decks and vehicles. Wood, steel and rope are
		// category 2 with mask 1, so they miss the box both ways.
		fd.categoryBits = 8;		// as Vehicle sets them
		fd.maskBits = 13;
		fd.groupIndex = 8;
		f.setFilterData(fd);
		// At 5 m/s downward for 60 steps of 1/60 s, an unblocked box moves about 5 m, from 2 above
		// the conn to about 3 below it, which is why the non-deck cases expect less than -2.
		vehicle.setLinearVelocity(0, -5);
		for (int i = 0; i < 60; i++)
			world.step(1 / 60f, 6, 6);
		// A rope has no mBody, so its first segment stands in as the reference.
		Body c = type == Conn.ConnType.ROPE ? conn.mRopeSegments.first().mBody : conn.mBody;
		float y = vehicle.getPosition().y - c.getPosition().y;
		world.dispose();
		return y;
	}

	@Test
	public void vehiclesRideOnDecksAndPassThroughTheRest()
	{
		assertTrue(throwVehicleAt(Conn.ConnType.STATIC_ROADWAY) > 0);
		assertTrue(throwVehicleAt(Conn.ConnType.STATIC_RAILWAY) > 0);
		assertTrue(throwVehicleAt(Conn.ConnType.ROADWAY) > 0);		// pushes the beam along
		assertTrue(throwVehicleAt(Conn.ConnType.RAILWAY) > 0);
		assertTrue(throwVehicleAt(Conn.ConnType.WOOD) < -2);
		assertTrue(throwVehicleAt(Conn.ConnType.STEEL) < -2);
		assertTrue(throwVehicleAt(Conn.ConnType.ROPE) < -2);
	}

	@Test
	public void connsPassThroughEachOther()
	{
		World world = new World(new Vector2(0, 0), true);
		// Both conns are decks, category 4 with mask 9; the mask lacks bit 4, so the falling
		// roadway ends about 4 m below the static one.
		new Conn(Conn.ConnType.STATIC_ROADWAY, new Vector2(-2, 0), new Vector2(2, 0), 40).addToWorld(world, 6000);
		Conn beam = new Conn(Conn.ConnType.ROADWAY, new Vector2(-1, 1), new Vector2(1, 1), 40);
		beam.addToWorld(world, 6000);
		beam.mBody.setLinearVelocity(0, -5);
		for (int i = 0; i < 60; i++)
			world.step(1 / 60f, 6, 6);
		assertTrue(beam.mBody.getPosition().y < -2);
		world.dispose();
	}

	@Test
	public void beamsComeToRestOnTheGround()
	{
		// With gravity and 120 steps, which is 2 seconds, the beams have time to fall 2 m and
		// settle.
		World world = new World(new Vector2(0, -9.81f), true);
		new StaticBody(StaticBody.StaticBodyType.EDGE, new Vector2(-10, 0), new Vector2(10, 0), 0, 0).addToWorld(world);
		new StaticBody(StaticBody.StaticBodyType.CIRCLE, new Vector2(8, 0), null, 1, 0).addToWorld(world);
		Conn wood = new Conn(Conn.ConnType.WOOD, new Vector2(-3, 2), new Vector2(-1, 2), 40);
		Conn deck = new Conn(Conn.ConnType.ROADWAY, new Vector2(1, 2), new Vector2(3, 2), 40);
		Conn onTheCircle = new Conn(Conn.ConnType.WOOD, new Vector2(7.5f, 3), new Vector2(8.5f, 3), 40);
		wood.addToWorld(world, 6000);
		deck.addToWorld(world, 6000);
		onTheCircle.addToWorld(world, 6000);
		for (int i = 0; i < 120; i++)
			world.step(1 / 60f, 6, 6);
		assertEquals(0, wood.mBody.getPosition().y, 0.5f);
		assertEquals(0, deck.mBody.getPosition().y, 0.5f);
		// The circle has radius 1 at (8, 0), so its top is at y 1.
		assertEquals(1, onTheCircle.mBody.getPosition().y, 0.5f);	// on top of the circle
		world.dispose();
	}

	// a rope from (0,0) to (5,0) hung from a fixed point with a 20 kg weight at its end
	static float hangWeight(float ropeMaxForce, Conn rope)
	{
		World world = new World(new Vector2(0, -9.81f), true);
		rope.addToWorld(world, ropeMaxForce);
		RevoluteJointDef jd = new RevoluteJointDef();
		// Pins the rope's first segment to a fixed point at the rope's start.
		jd.initialize(body(world, BodyDef.BodyType.StaticBody, 0, 0), rope.mRopeSegments.first().mBody, new Vector2(0, 0));
		world.createJoint(jd);
		Body weight = body(world, BodyDef.BodyType.DynamicBody, 5, 0);
		CircleShape c = new CircleShape();
		c.setRadius(0.2f);
		// The density is 20 / (π·0.2²), giving the disc a mass of 20 kg. It copies the rope's
		// filter, so it never collides with the segments.
		weight.createFixture(c, 20 / (0.04f * 3.14159f)).setFilterData(rope.mRopeSegments.first().mBody.getFixtureList().first().getFilterData());
		c.dispose();
		// Reuses the joint definition; initialize sets new bodies and a new anchor at the rope's
		// far end.
		jd.initialize(rope.mRopeSegments.peek().mBody, weight, new Vector2(5, 0));
		world.createJoint(jd);
		for (int i = 0; i < 180; i++)
		{
			world.step(1 / 60f, 6, 6);
			// invDt 60 matches the 1/60 s step, so getReactionForce gives the force of the last
			// step.
			rope.checkRopeJoints(world, 60);
		}
		// Distance of the weight from the pin: an intact 5 m chain keeps it near 5, but after a
		// break it falls freely for up to 3 s, which is about 0.5 × 9.81 × 9 ≈ 44 m.
		return weight.getPosition().len();
	}

	@Test
	public void ropeIsAChainThatBreaksOverItsForce()
	{
		Conn rope = new Conn(Conn.ConnType.ROPE, new Vector2(0, 0), new Vector2(5, 0), 40);
		// 5 m of rope in 1 m segments gives ceil(5 / 1) = 5 segments.
		assertEquals(5, rope.mRopeSegments.size);
		assertEquals(new Vector2(0, 0), rope.mRopeSegments.first().mP1);
		assertEquals(new Vector2(5, 0), rope.mRopeSegments.peek().mP2);
		assertEquals(rope.mRopeSegments.get(1).mP2, rope.mRopeSegments.get(2).mP1);

		assertTrue(hangWeight(6000, rope) < 5.6f);
		rope = new Conn(Conn.ConnType.ROPE, new Vector2(0, 0), new Vector2(5, 0), 40);
		assertTrue(hangWeight(100, rope) > 20);			// 20 kg pull about 200 N
		rope.resetToStart(false);
		// resetToStart puts the last segment, from 4 to 5, back at its midpoint, 4.5.
		assertEquals(4.5f, rope.mRopeSegments.peek().mBody.getPosition().x, 1e-5);
	}
}
