package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

/**
 * A beam, a rope or a static way between mP1 and mP2. Beams are dynamic boxes, static ways static
 * boxes, and a rope is a chain of segment bodies joined end to end. Decks (roadway, railway and
 * the static ways) are collision category 4 and meet the ground (category bit 1) and vehicles and
 * loads (bit 8); wood, steel and ropes are category 2 and meet only the ground, so conns never
 * collide with each other.
 */
public class Conn
{
	public enum ConnType
	{
		WOOD,
		STEEL,
		ROADWAY,
		RAILWAY,
		ROPE,
		STATIC_ROADWAY,
		STATIC_RAILWAY
	};

	public static class RopeSegment
	{
		public Vector2 mP1, mP2;
		public Body mBody;
	}

	// density per ConnType, in kg/m2
	private static final float[] mDensities = { 10.0f, 30.0f, 20.0f, 25.0f, 5.0f, 0.0f, 0.0f };
	private static final float mRopeSegmentLength = 1.0f;

	public Conn(ConnType type, Vector2 p1, Vector2 p2, float stageWidth)
	{
		mType = type;
		mP1 = new Vector2(p1);
		mP2 = new Vector2(p2);
		// beams are 0.2 m thick on a 40 m wide stage
		mThickness = stageWidth / 200.0f;
		mRopeSegments = new Array<RopeSegment>();
		mRopeJoints = new Array<RevoluteJoint>();

		if (mType == ConnType.ROPE)
		{
			int n = Math.max(1, MathUtils.ceil(mP1.dst(mP2) / mRopeSegmentLength));
			for (int i = 0; i < n; i++)
			{
				RopeSegment s = new RopeSegment();
				s.mP1 = new Vector2(mP1).lerp(mP2, (float)i / n);
				s.mP2 = new Vector2(mP1).lerp(mP2, (float)(i + 1) / n);
				mRopeSegments.add(s);
			}
			// the ends are exact, so joints can match them
			mRopeSegments.first().mP1.set(mP1);
			mRopeSegments.peek().mP2.set(mP2);
		}
	}

	public boolean isStatic()
	{
		return mType == ConnType.STATIC_ROADWAY || mType == ConnType.STATIC_RAILWAY;
	}

	private boolean isDeck()
	{
		return mType == ConnType.ROADWAY || mType == ConnType.RAILWAY || isStatic();
	}

	public void addToWorld(World world, float ropeMaxForce)
	{
		mRopeMaxForce = ropeMaxForce;

		if (mType != ConnType.ROPE)
		{
			mBody = createBody(world, mP1, mP2);
			return;
		}

		for (int i = 0; i < mRopeSegments.size; i++)
		{
			RopeSegment s = mRopeSegments.get(i);
			s.mBody = createBody(world, s.mP1, s.mP2);

			if (i > 0)
			{
				RevoluteJointDef jd = new RevoluteJointDef();
				jd.initialize(mRopeSegments.get(i - 1).mBody, s.mBody, s.mP1);
				mRopeJoints.add((RevoluteJoint)world.createJoint(jd));
			}
		}
	}

	private Body createBody(World world, Vector2 p1, Vector2 p2)
	{
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = isStatic() ? BodyDef.BodyType.StaticBody : BodyDef.BodyType.DynamicBody;
		bodyDef.position.set((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);
		bodyDef.angle = MathUtils.atan2(p2.y - p1.y, p2.x - p1.x);
		Body body = world.createBody(bodyDef);

		PolygonShape box = new PolygonShape();
		box.setAsBox(p1.dst(p2) / 2.0f, mThickness / 2.0f);
		Fixture fixture = body.createFixture(box, mDensities[mType.ordinal()]);
		fixture.setFriction(0.0f);
		box.dispose();

		Filter fd = fixture.getFilterData();
		fd.categoryBits = (short)(isDeck() ? 0x0004 : 0x0002);
		fd.maskBits = (short)(isDeck() ? 0x0009 : 0x0001);
		fixture.setFilterData(fd);

		return body;
	}

	public void removeFromWorld(World world)
	{
		// destroying a body also destroys the joints on it
		if (mBody != null)
			world.destroyBody(mBody);
		mBody = null;

		for (int i = 0; i < mRopeSegments.size; i++)
		{
			world.destroyBody(mRopeSegments.get(i).mBody);
			mRopeSegments.get(i).mBody = null;
		}
		mRopeJoints.clear();
		mRopeJoint1 = null;
		mRopeJoint2 = null;
	}

	// moves the bodies back to where they were drawn, at rest
	public void resetToStart(boolean simulating)
	{
		if (mBody != null)
			resetBody(mBody, mP1, mP2, simulating);

		for (int i = 0; i < mRopeSegments.size; i++)
		{
			RopeSegment s = mRopeSegments.get(i);
			if (s.mBody != null)
				resetBody(s.mBody, s.mP1, s.mP2, simulating);
		}
	}

	private static void resetBody(Body body, Vector2 p1, Vector2 p2, boolean simulating)
	{
		body.setTransform((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f, MathUtils.atan2(p2.y - p1.y, p2.x - p1.x));
		body.setLinearVelocity(0.0f, 0.0f);
		body.setAngularVelocity(0.0f);
		body.setAwake(simulating);
	}

	// breaks the links of the rope whose force is over the rope's maximum force
	public void checkRopeJoints(World world, float invDt)
	{
		for (int i = 0; i < mRopeJoints.size; )
		{
			if (mRopeJoints.get(i).getReactionForce(invDt).len() > mRopeMaxForce)
			{
				world.destroyJoint(mRopeJoints.get(i));
				mRopeJoints.removeIndex(i);
			}
			else
				i++;
		}
	}

	/**
	 * Draws the conn with its texture (Stage.TEX_* in ConnType order), where its bodies are or,
	 * without fromBodies, where it was drawn; drawJoints adds the joint marks at both ends.
	 */
	public void render(SpriteBatch batch, Array<TextureRegion> texs, boolean drawJoints, float highlight, boolean fromBodies)
	{
		TextureRegion tex = texs.get(mType.ordinal());

		if (mType != ConnType.ROPE)
			renderBody(batch, tex, mBody, mP1, mP2, fromBodies);

		for (int i = 0; i < mRopeSegments.size; i++)
		{
			RopeSegment s = mRopeSegments.get(i);
			renderBody(batch, tex, s.mBody, s.mP1, s.mP2, fromBodies);
		}

		if (drawJoints)
		{
			float size = mThickness * 2.0f;
			batch.setColor(highlight, highlight, highlight, 1.0f);
			batch.draw(texs.get(Stage.TEX_JOINT), mP1.x - size / 2.0f, mP1.y - size / 2.0f, size, size);
			batch.draw(texs.get(Stage.TEX_JOINT), mP2.x - size / 2.0f, mP2.y - size / 2.0f, size, size);
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}

	private void renderBody(SpriteBatch batch, TextureRegion tex, Body body, Vector2 p1, Vector2 p2, boolean fromBodies)
	{
		float length = p1.dst(p2);
		float x = (p1.x + p2.x) / 2.0f, y = (p1.y + p2.y) / 2.0f;
		float angle = MathUtils.atan2(p2.y - p1.y, p2.x - p1.x);

		if (fromBodies && body != null)
		{
			x = body.getPosition().x;
			y = body.getPosition().y;
			angle = body.getAngle();
		}
		batch.draw(tex, x - length / 2.0f, y - mThickness / 2.0f, length / 2.0f, mThickness / 2.0f, length, mThickness, 1.0f, 1.0f,
				angle * MathUtils.radiansToDegrees);
	}

	public void dispose()
	{
		mRopeSegments.clear();
		mRopeJoints.clear();
	}

	public ConnType mType;
	public Vector2 mP1, mP2;
	public Body mBody;
	// order of drawing, for undo; 0 for conns that cannot be undone
	public int mN;
	public Array<RopeSegment> mRopeSegments;
	// joints that Stage makes between the rope's ends and the structure
	public RevoluteJoint mRopeJoint1, mRopeJoint2;
	private Array<RevoluteJoint> mRopeJoints;
	private float mRopeMaxForce;
	private float mThickness;
}
