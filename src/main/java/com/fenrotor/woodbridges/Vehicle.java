/*
 * Builds a Box2D vehicle out of SVG drawings. The main part, any trailing parts and any loads each
 * become a dynamic body, with fixtures made from the shapes labelled "vehicle" or "load".
 * resetToStart moves every body back to its start pose, rebuilds the revolute joints that link
 * each part to the one before it, resets the exhaust smoke and starts or stops the looping sound.
 * During a run the caller uses checkSpeed, updateSmokes and checkJoints to drive the main body,
 * animate smoke and break overloaded joints, then render, checkWinState and checkLoseState. Loads
 * always attach to the last part added, so a part's loads must be added after addPartVehicle has
 * created that part.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;

public class Vehicle 
{
	/**
	 * Results of checkLoseState. Each is negative so that the value 0 can mean the run has not
	 * been lost yet.
	 */
	public static final int LOSE_BREAK = -1;
	public static final int LOSE_FALL = -2;
	public static final int LOSE_FALL_LOAD = -3;
	public static final int LOSE_UPSIDE_DOWN = -4;
	public static final int LOSE_UPSIDE_DOWN_LOAD = -5;
	public static final int LOSE_ANTI = -6;
	
	public enum VehicleType {
		RACE_CAR, RACE_CAR_RL, NORMAL_CAR, POLICE_CAR, POLICE_CAR_RL, TRAIN, TRUCK, LONG_TRUCK
	}
	
	/**
	 * Exhaust point in the main body's local coordinates, set by parseSVG from a two-point
	 * "exhaust" path. While it is null, no smoke is created, updated or drawn.
	 */
	private Vector2 mExhaust = null;
	/**
	 * Length of the smoke trail. resetToStart grows the pool to this size.
	 */
	private int mSmokeNumber = 3;
	/**
	 * Puffs per second. It also sets how fast each puff fades and grows in updateSmokes.
	 */
	private float mSmokeCadence = 4.00f;
	private float mSmokeSpeed = 2.0f;
	
	/**
	 * If the main body's speed is at or below this value, checkSpeed turns smoke off and stops the
	 * sound for the rest of the run.
	 */
	private float mMinSpeedToStop = 1.0f;
	
	public Music mMusic = null;
	
	private World mWorld;
	public Array <VehiclePart> mParts;
	/**
	 * Used as the starting velocity of every body when simulating, and as the cap that checkSpeed
	 * applies while pushing a slow vehicle.
	 */
	private Vector2 mSpeed;
	/**
	 * Goal line. In a normal run every part must get past its x and stay above its y. With mAnti
	 * set, parts only need to stay behind its x.
	 */
	private Vector2 mWinLimit;
	/**
	 * Inverts the goal: reaching the far side upright counts as a loss (LOSE_ANTI) instead of a
	 * win, and loads are ignored.
	 */
	public boolean mAnti;
	/**
	 * One joint between each pair of consecutive parts, so a full chain has mParts.size - 1
	 * entries. A smaller count means checkJoints has broken a joint.
	 */
	private Array <RevoluteJoint> mJoints;
	public VehicleType mType;
	private boolean mLeftToRight;
	private boolean mSound;
	private Array <VehicleSmoke> mSmokes;
	private long mSmokeTime;
	private TextureRegion mTexSmoke;
	private float mMaxJointForce;
	private float mMinSpeed;
	/**
	 * Latched flag: once set, checkSpeed keeps pushing the main body until its x velocity passes
	 * mSpeed.x or it tilts too far.
	 */
	private boolean mIsSlow;
	private String mVehiclePath;
	private float mAcceleration;
	private boolean mSmokeActive;
	private float mSmokeSize;
	
	public Vehicle(World world, VehicleType type, float density, float restitution, Vector2 startPos, Vector2 speed, float minSpeed, float minSpeedToStop, float maxJointForce, Vector2 winLimit, boolean anti, boolean leftToRight, boolean sound) throws Exception
	{
		mWorld = world;
		mParts = new Array<VehiclePart>();
		VehiclePart p = new VehiclePart();
		mSpeed = new Vector2(speed);
		mWinLimit = new Vector2(winLimit);
		mAnti = anti;
		
		mJoints = new Array <RevoluteJoint>();
		
		mType = type;
		mMinSpeedToStop = minSpeedToStop;
		mLeftToRight = leftToRight;
		mSound = sound;
		
		mSmokes = new Array <VehicleSmoke>();
		mSmokeTime = System.currentTimeMillis();
		// The main part is always index 0. Its fixtures, start position and texture are filled in
		// below.
		mTexSmoke = new TextureRegion(new Texture(Gdx.files.internal("data/common/smoke.png")));
		mTexSmoke.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mMaxJointForce = maxJointForce;
		mMinSpeed = minSpeed;
		mIsSlow = false;
		
		p.mLoads = new Array <VehicleLoad>();
		
		mParts.add(p);
		
		// Picks the asset folder and the push strength used by checkSpeed. Types without a case
		// keep the default null path and zero acceleration.
		switch (mType)
		{
			case NORMAL_CAR:
				mVehiclePath = "normal_car";
				mAcceleration = 10.1f;
				break;
			case POLICE_CAR:
				mVehiclePath = "police_car";
				mAcceleration = 1.1f;
				break;
			case POLICE_CAR_RL:
				mVehiclePath = "police_car_rl";
				mAcceleration = 1.1f;
				break;
			case RACE_CAR:
				mVehiclePath = "race_car";
				mAcceleration = 1.1f;
				break;
			case RACE_CAR_RL:
				mVehiclePath = "race_car_rl";
				mAcceleration = 1.1f;
				break;
			case TRAIN:
				mVehiclePath = "train";
				mAcceleration = 1.1f;
				break;
			default:
				break;
		}
		
		// bodyPos 0 places the main part so that its edge sits at startPos. The file must exist
		// and the part must parse, or construction fails.
		if (!parseSVG(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/main/drawing.svg"), 0, startPos, density, restitution))
			throw new Exception("Vehicle : parseSVG");
		
		mParts.get(0).mTex = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/main/background.png")));
		mParts.get(0).mTex.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		// Smoke sprites scale with the vehicle: a main part 4 units wide gives puffs 0.4 units
		// square.
		mSmokeSize = mParts.get(0).mWidth / 10.0f;
		
		if (mSound)
		{
			try
			{
				if (mMusic != null)
				{
					mMusic.dispose();
					mMusic = null;
				}
				
				mMusic = Gdx.audio.newMusic(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/sound.mp3"));
				mMusic.setLooping(true);
			}
			catch (Exception e)
			{
				// If the sound cannot load, turning mSound off here lets every later mSound check
				// skip mMusic.
				mSound = false;
			}
		}
		
		// Builds the joint and smoke state for a stopped vehicle, with velocities at zero and
		// sound off.
		resetToStart(false);
	}
	
	public void dispose()
	{
		// Joints are destroyed before the bodies they connect, so the destroyBody calls below find
		// no joints left attached.
		for (int i=0; i<mJoints.size; i++) 
			mWorld.destroyJoint(mJoints.get(i));
		mJoints.clear();
		mJoints = null;
		
		for (int i=0; i<mParts.size; i++) 
		{
			mWorld.destroyBody(mParts.get(i).mBody);
			mParts.get(i).mTex.getTexture().dispose();
			// Only loads added through addPartLoad have a texture, so the mLoaded check skips load
			// slots that never received one.
			for (int j=0; j<mParts.get(i).mLoads.size; j++)
				if (mParts.get(i).mLoads.get(j).mLoaded)
					mParts.get(i).mLoads.get(j).mTex.getTexture().dispose();
		}
		mParts.clear();
		mTexSmoke.getTexture().dispose();
		// Both lists are nulled, so this object cannot be used again after dispose.
		mParts = null;
		
		try
		{
			if (mMusic != null)
			{
				mMusic.dispose();
				mMusic = null;
			}
		}
		catch (Exception e)
		{
			Gdx.app.log("dispose", "sound ex");
		}
	}
	
	/**
	 * Creates the body for mParts[bodyPos] and gives it fixtures. It reads anchors, load slots and
	 * the exhaust, then positions the part. It returns false only when a non-first part cannot be
	 * chained to the part before it.
	 */
	private boolean parseSVG(FileHandle file, int bodyPos, Vector2 startPos, float density, float restitution)
	{
		SVG svg = new SVG(file);
		mParts.get(bodyPos).mWidth = svg.mWidth;
		mParts.get(bodyPos).mHeight = svg.mHeight;
		BodyDef bd = new BodyDef();
		bd.type = BodyDef.BodyType.DynamicBody;
		mParts.get(bodyPos).mBody = mWorld.createBody(bd);
		
		for (int i=0; i<svg.mRects.size; i++)
		{
			if (svg.mRects.get(i).mLabel.compareToIgnoreCase("vehicle") == 0)
			{
				PolygonShape poly = new PolygonShape();
				poly.setAsBox(svg.mRects.get(i).mD.x/2.0f, svg.mRects.get(i).mD.y/2.0f, svg.mRects.get(i).mP, svg.mRects.get(i).mRotation);
				Fixture fixture = mParts.get(bodyPos).mBody.createFixture(poly, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0.0f);
				
				// Category 8 with mask 13 (bits 1, 4 and 8) lets these fixtures touch only
				// categories that share one of those bits. Box2D also lets fixtures with the same
				// positive group index (8) always collide with each other.
				Filter fd = fixture.getFilterData();
				fd.categoryBits = 8;
				fd.maskBits = 13;
				fd.groupIndex = 8;
				fixture.setFilterData(fd);
				
				poly.dispose();
			}
		}
		for (int i=0; i<svg.mCircles.size; i++)
		{
			if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("vehicle") == 0)
			{
				CircleShape circle = new CircleShape();
				circle.setPosition(svg.mCircles.get(i).mCenter);
				circle.setRadius(svg.mCircles.get(i).mRadius);
				Fixture fixture = mParts.get(bodyPos).mBody.createFixture(circle, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0.0f);
				
				Filter fd = fixture.getFilterData();
				fd.categoryBits = 8;
				fd.maskBits = 13;
				fd.groupIndex = 8;
				fixture.setFilterData(fd);
				
				circle.dispose();
			}
			else if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("anchor_rear") == 0)
			{
				mParts.get(bodyPos).mAnchorRear = new Vector2(svg.mCircles.get(i).mCenter);
			}
			else if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("anchor_front") == 0)
			{
				mParts.get(bodyPos).mAnchorFront = new Vector2(svg.mCircles.get(i).mCenter);
			}
			else if (svg.mCircles.get(i).mLabel.startsWith("load_"))
			{
				VehicleLoad load = new VehicleLoad();
				load.mStartPos = new Vector2(svg.mCircles.get(i).mCenter);
				// The number after "load_" becomes the ID that addPartLoad matches: "load_2" gives
				// 2. A label whose suffix is not an integer makes parseInt throw.
				load.mID = Integer.parseInt(svg.mCircles.get(i).mLabel.replace("load_", ""));
				mParts.get(bodyPos).mLoads.add(load);
			}
		}
		for (int i=0; i<svg.mPolys.size; i++)
		{
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("vehicle") == 0)
			{
				// Only closed outlines with at most 8 points become fixtures, which is Box2D's
				// default polygon vertex limit. Other "vehicle" paths are skipped without a
				// message.
				if (svg.mPolys.get(i).mVertices.size <= 8 && svg.mPolys.get(i).mClosed)
				{
					Vector2[] points = new Vector2 [svg.mPolys.get(i).mVertices.size];
					for (int j=0; j<svg.mPolys.get(i).mVertices.size; j++)
						points[j] = new Vector2(svg.mPolys.get(i).mVertices.get(svg.mPolys.get(i).mVertices.size - 1 - j));
					
					PolygonShape poly = new PolygonShape();
					poly.set(points);
					Fixture fixture = mParts.get(bodyPos).mBody.createFixture(poly, density);
					fixture.setRestitution(restitution);
					fixture.setFriction(0.0f);
					
					Filter fd = fixture.getFilterData();
					fd.categoryBits = 8;
					fd.maskBits = 13;
					fd.groupIndex = 8;
					fixture.setFilterData(fd);
					
					poly.dispose();
				}
			}
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("exhaust") == 0)
			{
				if (svg.mPolys.get(i).mVertices.size != 2)
				{
					Gdx.app.log("EXHAUST", "ERROR : exhaust with more than 2 points!");
				}
				else
				{
					Vector2 exhaustP1 = new Vector2(svg.mPolys.get(i).mVertices.get(0));
					Vector2 exhaustP2 = new Vector2(svg.mPolys.get(i).mVertices.get(1));
					
					// Chooses which end becomes mExhaust. Moving left to right with ends at x=1
					// and x=3, both vertex orders leave x=1. When both ends share an x, the end
					// with the larger y is kept.
					if (exhaustP1.x < exhaustP2.x && mLeftToRight)
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(1));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(0));
					}
					else if (exhaustP1.x > exhaustP2.x && !mLeftToRight)
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(0));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(1));
					}
					else if (exhaustP1.x == exhaustP2.x && exhaustP1.y > exhaustP2.y)
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(1));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(0));
					}
					else
					{
						exhaustP1.set(svg.mPolys.get(i).mVertices.get(0));
						exhaustP2.set(svg.mPolys.get(i).mVertices.get(1));
					}
					
					mExhaust = new Vector2(exhaustP2);
				}
			}
		}
		
		// The main part starts one width behind startPos when moving left to right: startPos.x=10
		// and width 4 gives 6. Parts behind it are shifted so that their front anchor x lines up
		// with the previous part's rear anchor x: with a previous start of 6, a rear anchor at 0.5
		// and a front anchor at 3.5, the result is 6 - 3.5 + 0.5 = 3. y is copied unchanged.
		if (bodyPos == 0)
			mParts.get(bodyPos).mStartPos = new Vector2(startPos.x - (mLeftToRight?mParts.get(bodyPos).mWidth:0.0f), startPos.y);
		else if (mParts.get(bodyPos-1).mAnchorRear != null && mParts.get(bodyPos).mAnchorFront != null)
			mParts.get(bodyPos).mStartPos = new Vector2(mParts.get(bodyPos-1).mStartPos.x - mParts.get(bodyPos).mAnchorFront.x + mParts.get(bodyPos-1).mAnchorRear.x, mParts.get(bodyPos-1).mStartPos.y);
		else
		{
			// A missing anchor here fails the part, and addPartVehicle then throws.
			if (mParts.get(bodyPos-1).mAnchorRear == null)
				Gdx.app.log("VEHICLE", "ERROR : part with missing rear anchor.");
			else if (mParts.get(bodyPos).mAnchorFront == null)
				Gdx.app.log("VEHICLE", "ERROR : part with missing front anchor.");
				
			return false;
		}
		
		mParts.get(bodyPos).mBody.setTransform(mParts.get(bodyPos).mStartPos, 0.0f);
		
		return true;
	}
	
	/**
	 * Like parseSVG, but it fills the load at loadPos on the last part and uses "load" labels and
	 * filter category and group 9 (bits 1 and 8). It returns true whether or not any shape was
	 * found.
	 */
	private boolean parseLoadSVG(FileHandle file, int loadPos, float density, float restitution)
	{
		SVG svg = new SVG(file);
		mParts.get(mParts.size-1).mLoads.get(loadPos).mWidth = svg.mWidth;
		mParts.get(mParts.size-1).mLoads.get(loadPos).mHeight = svg.mHeight;
		BodyDef bd = new BodyDef();
		bd.type = BodyDef.BodyType.DynamicBody;
		mParts.get(mParts.size-1).mLoads.get(loadPos).mBody = mWorld.createBody(bd);
		
		for (int i=0; i<svg.mRects.size; i++)
		{
			if (svg.mRects.get(i).mLabel.compareToIgnoreCase("load") == 0)
			{
				PolygonShape poly = new PolygonShape();
				poly.setAsBox(svg.mRects.get(i).mD.x/2.0f, svg.mRects.get(i).mD.y/2.0f, svg.mRects.get(i).mP, svg.mRects.get(i).mRotation);
				Fixture fixture = mParts.get(mParts.size-1).mLoads.get(loadPos).mBody.createFixture(poly, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0.0f);
				
				Filter fd = fixture.getFilterData();
				fd.categoryBits = 9;
				fd.maskBits = 13;
				fd.groupIndex = 9;
				fixture.setFilterData(fd);
				
				poly.dispose();
			}
		}
		for (int i=0; i<svg.mCircles.size; i++)
		{
			if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("load") == 0)
			{
				CircleShape circle = new CircleShape();
				circle.setPosition(svg.mCircles.get(i).mCenter);
				circle.setRadius(svg.mCircles.get(i).mRadius);
				Fixture fixture = mParts.get(mParts.size-1).mLoads.get(loadPos).mBody.createFixture(circle, density);
				fixture.setRestitution(restitution);
				fixture.setFriction(0.0f);
				
				Filter fd = fixture.getFilterData();
				fd.categoryBits = 9;
				fd.maskBits = 13;
				fd.groupIndex = 9;
				fixture.setFilterData(fd);
				
				circle.dispose();
			}
		}
		for (int i=0; i<svg.mPolys.size; i++)
		{
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("load") == 0)
			{
				if (svg.mPolys.get(i).mVertices.size <= 8 && svg.mPolys.get(i).mClosed)
				{
					Vector2[] points = new Vector2 [svg.mPolys.get(i).mVertices.size];
					for (int j=0; j<svg.mPolys.get(i).mVertices.size; j++)
						points[j] = new Vector2(svg.mPolys.get(i).mVertices.get(svg.mPolys.get(i).mVertices.size - 1 - j));
					
					PolygonShape poly = new PolygonShape();
					poly.set(points);
					Fixture fixture = mParts.get(mParts.size-1).mLoads.get(loadPos).mBody.createFixture(poly, density);
					fixture.setRestitution(restitution);
					fixture.setFriction(0.0f);
					
					Filter fd = fixture.getFilterData();
					fd.categoryBits = 9;
					fd.maskBits = 13;
					fd.groupIndex = 9;
					fixture.setFilterData(fd);
					
					poly.dispose();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * partNr selects the folder under parts/. The new part goes at the end of the chain, so its
	 * start position depends on the part added just before it.
	 */
	public void addPartVehicle(int partNr, float density, float restitution) throws Exception
	{
		VehiclePart p = new VehiclePart();
		
		p.mLoads = new Array <VehicleLoad>();
		mParts.add(p);
		
		if (!parseSVG(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/parts/" + partNr + "/drawing.svg"), mParts.size-1, null, density, restitution))
			throw new Exception("Vehicle : parseSVG");
		
		mParts.get(mParts.size-1).mTex = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/parts/" + partNr + "/background.png")));
		mParts.get(mParts.size-1).mTex.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
		// Rebuilds every joint so the new part gets linked to the previous one.
		resetToStart(false);
	}
	
	/**
	 * loadID is the number from a "load_N" circle in the last part's drawing, and loadNr selects
	 * the load's asset folder. If two circles share an ID, the last one wins.
	 */
	public void addPartLoad(int loadID, int loadNr, float density, float restitution) throws Exception
	{
		int load_i = -1;
		for (int i=0; i<mParts.get(mParts.size-1).mLoads.size; i++)
		{
			VehicleLoad load = mParts.get(mParts.size-1).mLoads.get(i);
			
			if (load.mID == loadID)
				load_i = i;
		}
		
		if (load_i == -1)
			throw new Exception("Vehicle : unknown load ID");
		
		if (!parseLoadSVG(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/loads/" + loadNr + "/drawing.svg"), load_i, density, restitution))
			throw new Exception("Vehicle : parseSVG");
		
		mParts.get(mParts.size-1).mLoads.get(load_i).mTex = new TextureRegion(new Texture(Gdx.files.internal("data/vehicles/" + mVehiclePath + "/loads/" + loadNr + "/background.png")));
		mParts.get(mParts.size-1).mLoads.get(load_i).mTex.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// Once marked loaded, the load is positioned, drawn, checked and disposed along with its
		// part.
		mParts.get(mParts.size-1).mLoads.get(load_i).mLoaded = true;
		
		resetToStart(false);
	}
	
	public void stopSound()
	{
		// mSound stays true only when mMusic was created, so mMusic is not null here.
		if (mSound && mMusic.isPlaying())
			mMusic.stop();
	}
	
	public boolean checkWinState()
	{
		// A run can only be won while every joint is intact. A joint broken by checkJoints makes
		// this fail.
		if (mParts.size - 1 == mJoints.size)
		{
			if (mLeftToRight)
			{
				for (int i=0; i<mParts.size; i++)
				{
					VehiclePart part = mParts.get(i);
					
					if (!mAnti)
					{
						// Body positions are the parts' lower-left drawing origins. Left to right,
						// every part and loaded load must be at or past the limit x, at or above
						// the limit y, and at a valid angle per Utils.isInvalidAngle.
						if (part.mBody.getPosition().x < mWinLimit.x || part.mBody.getPosition().y < mWinLimit.y 
						|| Utils.isInvalidAngle(part.mBody.getAngle()))
							return false;
					}
					else 
					{
						if (part.mBody.getPosition().x < mWinLimit.x 
						|| Utils.isInvalidAngle(part.mBody.getAngle()))
							return false;
					}
						
					for (int j=0; j<part.mLoads.size; j++)
					{
						VehicleLoad load = part.mLoads.get(j);
						
						if (load.mLoaded)
						{
							if (!mAnti)
							{
								if (load.mBody.getPosition().x < mWinLimit.x || load.mBody.getPosition().y < mWinLimit.y 
								|| Utils.isInvalidAngle(load.mBody.getAngle()))
									return false;
							}
						}
					}
				}
			}
			else
			{
				for (int i=0; i<mParts.size; i++)
				{
					VehiclePart part = mParts.get(i);
					
					if (!mAnti)
					{
						// Right to left, the part's far edge (position plus width) must be at or
						// before the limit x.
						if (part.mBody.getPosition().x + part.mWidth > mWinLimit.x || part.mBody.getPosition().y < mWinLimit.y 
						|| Utils.isInvalidAngle(part.mBody.getAngle()))
							return false;
					}
					else 
					{
						if (part.mBody.getPosition().x > mWinLimit.x 
						|| Utils.isInvalidAngle(part.mBody.getAngle()))
							return false;
					}
						
					for (int j=0; j<part.mLoads.size; j++)
					{
						VehicleLoad load = part.mLoads.get(j);
						
						if (load.mLoaded)
						{
							if (!mAnti)
							{
								if (load.mBody.getPosition().x + load.mWidth > mWinLimit.x || load.mBody.getPosition().y < mWinLimit.y 
								|| Utils.isInvalidAngle(load.mBody.getAngle()))
									return false;
							}
						}
					}
				}
			}
			
			// Music stops only on a win. A failed check leaves it playing.
			if (mSound && mMusic.isPlaying())
				mMusic.stop();
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Scans parts in order and returns the first loss code found, or 0 while nothing has gone
	 * wrong.
	 */
	public int checkLoseState()
	{
		if (mLeftToRight)
		{
			for (int i=0; i<mParts.size; i++)
			{
				VehiclePart part = mParts.get(i);
			
				if (!mAnti)
				{
					// Only a part that is already past the goal and above the limit y is judged
					// for flipping or a broken chain. Otherwise a part whose y plus its width is
					// below 0 counts as having fallen.
					if (part.mBody.getPosition().x > mWinLimit.x && part.mBody.getPosition().y > mWinLimit.y)
					{
						if (Utils.isInvalidAngle(part.mBody.getAngle()))
							return LOSE_UPSIDE_DOWN;
						if (mParts.size - 1 != mJoints.size)
							return LOSE_BREAK;
					}
					else if (part.mBody.getPosition().y + part.mWidth < 0) 
						return LOSE_FALL;
				}
				else
				{
					// In anti mode, any part that reaches the goal area upright ends the run as a
					// loss.
					if (part.mBody.getPosition().x > mWinLimit.x && part.mBody.getPosition().y > mWinLimit.y && !Utils.isInvalidAngle(part.mBody.getAngle()))
						return LOSE_ANTI;
				}
				
				for (int j=0; j<part.mLoads.size; j++)
				{
					VehicleLoad load = part.mLoads.get(j);
					if (load.mLoaded && !mAnti)
					{
						// A loaded load only counts as upside down once it is past the goal line.
						// A load falling is not checked here.
						if (load.mBody.getPosition().x > mWinLimit.x && load.mBody.getPosition().y > mWinLimit.y && Utils.isInvalidAngle(load.mBody.getAngle()))
							return LOSE_UPSIDE_DOWN_LOAD;
					}
				}
			}
		}
		else
		{
			for (int i=0; i<mParts.size; i++)
			{
				VehiclePart part = mParts.get(i);
			
				if (!mAnti)
				{
					if (part.mBody.getPosition().x + part.mWidth < mWinLimit.x && part.mBody.getPosition().y > mWinLimit.y)
					{
						if (Utils.isInvalidAngle(part.mBody.getAngle()))
							return LOSE_UPSIDE_DOWN;
						if (mParts.size - 1 != mJoints.size)
							return LOSE_BREAK;
					}
					else if (part.mBody.getPosition().y + part.mWidth < 0) 
						return LOSE_FALL;
				}
				else
				{
					if (part.mBody.getPosition().x + part.mWidth < mWinLimit.x && part.mBody.getPosition().y > mWinLimit.y && !Utils.isInvalidAngle(part.mBody.getAngle()))
						return LOSE_ANTI;
				}
				
				for (int j=0; j<part.mLoads.size; j++)
				{
					VehicleLoad load = part.mLoads.get(j);
					if (load.mLoaded && !mAnti)
					{
						if (load.mBody.getPosition().x + load.mWidth < mWinLimit.x && load.mBody.getPosition().y > mWinLimit.y && Utils.isInvalidAngle(load.mBody.getAngle()))
							return LOSE_UPSIDE_DOWN_LOAD;
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * simulating=false leaves everything still and silent, for editing. simulating=true launches
	 * all bodies at mSpeed and plays the sound.
	 */
	public void resetToStart(boolean simulating)
	{
		// Old joints are removed first so that teleporting the bodies does not leave stale
		// constraints. They are all recreated below.
		for (int i=0; i<mJoints.size; i++) 
			mWorld.destroyJoint(mJoints.get(i));
		mJoints.clear();
		
		for (int i=0; i<mParts.size; i++)
		{
			mParts.get(i).mBody.setTransform(mParts.get(i).mStartPos, 0.0f);
			if (simulating)
				mParts.get(i).mBody.setLinearVelocity(mSpeed);
			else
				mParts.get(i).mBody.setLinearVelocity(new Vector2(0.0f, 0.0f));
			
			mParts.get(i).mBody.setAngularVelocity(0.0f);
			mParts.get(i).mBody.setAngularDamping(0.0f);
			
			for (int j=0; j<mParts.get(i).mLoads.size; j++)
			{
				if (mParts.get(i).mLoads.get(j).mLoaded)
				{
					// Load start positions are relative to their part's start position, so each
					// load lands on its part at angle 0.
					mParts.get(i).mLoads.get(j).mBody.setTransform(new Vector2(mParts.get(i).mStartPos.x + mParts.get(i).mLoads.get(j).mStartPos.x, mParts.get(i).mStartPos.y + mParts.get(i).mLoads.get(j).mStartPos.y), 0.0f);
					if (simulating)
						mParts.get(i).mLoads.get(j).mBody.setLinearVelocity(mSpeed);
					else
						mParts.get(i).mLoads.get(j).mBody.setLinearVelocity(new Vector2(0.0f, 0.0f));
						
				}
			}
		}
		
		for (int i=1; i<mParts.size; i++)
		{
			RevoluteJointDef jd = new RevoluteJointDef();
			// The joint's world anchor is the previous part's rear anchor, offset by that part's
			// start position. This is the same point parseSVG aligned the new part's front anchor
			// to in x.
			jd.initialize(mParts.get(i-1).mBody, mParts.get(i).mBody, new Vector2(mParts.get(i-1).mStartPos.x + mParts.get(i-1).mAnchorRear.x, mParts.get(i-1).mStartPos.y + mParts.get(i-1).mAnchorRear.y));
			RevoluteJoint j = (RevoluteJoint)mWorld.createJoint(jd);
			j.setMotorSpeed(0.0f);
			j.setMaxMotorTorque (0.0f);
			j.enableLimit(true);
			
			switch (mType)
			{
				case NORMAL_CAR:
				case POLICE_CAR:
				case RACE_CAR:
					// Limits are in radians, relative to the parts' starting angle of 0. Types
					// without a case here keep the joint definition's default limits while the
					// limit stays enabled.
					j.setLimits(-90.0f * MathUtils.degreesToRadians, 72.0f * MathUtils.degreesToRadians);
					break;
				case RACE_CAR_RL:
					j.setLimits(-1.8849558f, 90.0f * MathUtils.degreesToRadians);
					break;
				case TRAIN:
				case TRUCK:
				case LONG_TRUCK:
					j.setLimits((-90.0f+72.0f) * MathUtils.degreesToRadians, 144.0f * MathUtils.degreesToRadians);
					break;
				default:
					break;
			}
			j.enableMotor(false);
			
			mJoints.add(j);
		}
		
		if (mExhaust != null)
		{
			// The smoke pool is grown once and reused. Puffs are parked at the exhaust, fully
			// transparent, until updateSmokes emits new ones.
			while (mSmokes.size < mSmokeNumber)
				mSmokes.add(new VehicleSmoke());
			for (int i=0; i<mSmokes.size; i++)
			{
				VehicleSmoke s = mSmokes.get(i);
				s.mFade = 0.0f;
				s.mPos.set(mExhaust);
				s.mScale = 1.0f;
				s.mRotation = 0.0f;
			}
		}
		
		mSmokeActive = true;
		
		if (mSound)
		{
			if (simulating)
				mMusic.play();
			else if (mMusic.isPlaying())
				mMusic.stop();
		}
	}
	
	/**
	 * Each part's loads are drawn before the part itself, so the part's sprite covers them. An
	 * origin of (0,0) rotates each sprite about its body position, which matches how Box2D rotates
	 * the fixtures.
	 */
	public void render(SpriteBatch spriteBatch)
	{
		for (int i=0; i<mParts.size; i++)
		{
			VehiclePart part = mParts.get(i);
			
			for (int j=0; j<part.mLoads.size; j++)
			{
				VehicleLoad load = mParts.get(i).mLoads.get(j);
				
				if (load.mLoaded)
				{
					Body b = load.mBody;
					spriteBatch.draw(load.mTex, b.getPosition().x, b.getPosition().y, 0.0f, 0.0f, load.mWidth, load.mHeight, 1.0f, 1.0f, b.getAngle() * MathUtils.radiansToDegrees);
				}
			}
			
			Body b = part.mBody;
			spriteBatch.draw(part.mTex, b.getPosition().x, b.getPosition().y, 0.0f, 0.0f, part.mWidth, part.mHeight, 1.0f, 1.0f, b.getAngle() * MathUtils.radiansToDegrees);
		}
		
		if (mExhaust != null && mSmokeActive)
		{
			for (int i=0; i<mSmokes.size; i++)
			{
				VehicleSmoke s = mSmokes.get(i);
				
				// Alpha comes from each puff's fade. The colour is reset to white right after so
				// later draws are not tinted.
				spriteBatch.setColor(1.0f, 1.0f, 1.0f, s.mFade);
				spriteBatch.draw(mTexSmoke, s.mPos.x - mSmokeSize, s.mPos.y - mSmokeSize / 2.0f, 0.0f, 0.0f, mSmokeSize, mSmokeSize, s.mScale, s.mScale, 0.0f);
				spriteBatch.setColor(Color.WHITE);
			}
		}
	}
	
	public float getCurrentSpeed()
	{
		return mParts.get(0).mBody.getLinearVelocity().len();
	}
	
	/**
	 * Drives only the main part. The other parts follow it through the joints.
	 */
	public void checkSpeed(float deltaTime)
	{
		Body b = mParts.get(0).mBody;
		
		// Once mSmokeActive is false, this returns at once until resetToStart sets it again, so
		// stopping is permanent for the run.
		if (b.getLinearVelocity().len() <= mMinSpeedToStop || !mSmokeActive)
		{
			if (mSound && mMusic.isPlaying())
				mMusic.stop();
			mSmokeActive = false;
			return;
		}
		
		if (mLeftToRight)
		{
			// Moving backwards or slower than mMinSpeed latches mIsSlow.
			if (b.getLinearVelocity().x < 0 || b.getLinearVelocity().len() < mMinSpeed)
				mIsSlow = true;
			
			if (mIsSlow)
			{
				Vector2 v = new Vector2();
				
				// Pushes only while the body's angle stays within ±0.9424779 radians. Example:
				// mMinSpeed 2, acceleration 1.1, dt 0.02 and velocity (1,0) give (2.022, 0.022).
				if (b.getAngle() > -0.9424779f && b.getAngle() < 0.9424779f)
				{
					v.set(
						(Math.abs(b.getLinearVelocity().len()) > mMinSpeed ? Math.abs(b.getLinearVelocity().x) : mMinSpeed) + mAcceleration * deltaTime, 
						b.getLinearVelocity().y + mAcceleration * deltaTime);
					b.setLinearVelocity(v);
				}
				else
					mIsSlow = false;
				
				v.set(b.getLinearVelocity());
				
				// Whether or not it pushed, caps the velocity at mSpeed.x and mSpeed.y.
				if (b.getLinearVelocity().x > mSpeed.x)
					v.set(mSpeed.x, b.getLinearVelocity().y);
				
				if (b.getLinearVelocity().y > mSpeed.y)
					v.set(v.x, mSpeed.y);
					
				b.setLinearVelocity(v);
			}
			
			// Clears the latch once the main body is faster than the target x speed.
			if (mParts.get(0).mBody.getLinearVelocity().x > mSpeed.x)
				mIsSlow = false;
		}
		else
		{
			// Mirror of the branch above: forward means negative x, so a positive x velocity
			// latches mIsSlow.
			if (b.getLinearVelocity().x > 0 || b.getLinearVelocity().len() < mMinSpeed)
				mIsSlow = true;
				
			if (mIsSlow)
			{
				Vector2 v = new Vector2();
				
				
				if (b.getAngle() > -0.9424779f && b.getAngle() < 0.9424779f)
				{
					v.set(
						(Math.abs(b.getLinearVelocity().len()) > mMinSpeed ? -Math.abs(b.getLinearVelocity().x) : -mMinSpeed) - mAcceleration * deltaTime, 
						b.getLinearVelocity().y + mAcceleration * deltaTime);
					b.setLinearVelocity(v);
				}
				else
					mIsSlow = false;
				
				v.set(b.getLinearVelocity());
				
				// Here the x velocity is clamped from below to mSpeed.x, mirroring the upper clamp
				// used when moving left to right.
				if (b.getLinearVelocity().x < mSpeed.x)
					v.set(mSpeed.x, b.getLinearVelocity().y);
				
				if (b.getLinearVelocity().y > mSpeed.y)
					v.set(v.x, mSpeed.y);
				
				b.setLinearVelocity(v);
			}
			
			if (mParts.get(0).mBody.getLinearVelocity().x < mSpeed.x)
				mIsSlow = false;
		}
	}
	
	public void updateSmokes(float deltaTime)
	{
		if (mExhaust != null)
		{
			// Emits a puff every 1000 / cadence milliseconds, which is 250 ms at a cadence of 4.
			if (mSmokeTime + (long)(1000.0f / mSmokeCadence) < System.currentTimeMillis())
			{
				mSmokeTime = System.currentTimeMillis();
				
				// Shifts the trail one slot towards the end. The oldest puff is overwritten, and
				// slot 0 takes the new one.
				for (int i=mSmokes.size - 1; i>0; i--)
				{
					VehicleSmoke cout = mSmokes.get(i);
					VehicleSmoke cin = mSmokes.get(i-1);
					cout.mFade = cin.mFade;
					cout.mScale = cin.mScale;
					cout.mPos.set(cin.mPos);
				}
				
				mSmokes.get(0).mFade = 1.0f;
				mSmokes.get(0).mScale = 1.0f;
				Vector2 spos = new Vector2(mExhaust);
				
				// The exhaust is in body-local space. Right to left it is shifted by one smoke
				// size, then rotated by the body angle and moved to the body position to get world
				// coordinates.
				if (!mLeftToRight)
					spos.x += mSmokeSize;
				
				spos.rotate(mParts.get(0).mBody.getAngle() * MathUtils.radiansToDegrees);
				spos.add(mParts.get(0).mBody.getPosition());
				
				mSmokes.get(0).mPos.set(spos);
			}
			
			for (int i=0; i<mSmokes.size; i++)
			{
				VehicleSmoke s = mSmokes.get(i);
				
				// At a cadence of 4, a puff fades from 1 to 0 in 0.25 s, one emission period,
				// while its scale grows from 1 to 5. Each puff also drifts left at mSmokeSpeed
				// units per second.
				s.mFade -= mSmokeCadence * deltaTime;
				if (s.mFade < 0.0f)
					s.mFade = 0.0f;
				s.mScale += 4.0f * mSmokeCadence * deltaTime;
				s.mPos.set(s.mPos.x - mSmokeSpeed * deltaTime, s.mPos.y);
			}
		}
	}
	
	/**
	 * invDt is the inverse of the physics step, which getReactionForce needs to turn impulses into
	 * forces. A joint whose force exceeds mMaxJointForce is destroyed and stays broken until
	 * resetToStart.
	 */
	public void checkJoints(float invDt)
	{
		for (int i=0; i<mJoints.size; )
		{
			if (mJoints.get(i).getReactionForce(invDt).len() > mMaxJointForce)
			{
				Gdx.app.log("JOINT BREAK MAX = ", "" + mJoints.get(i).getReactionForce(invDt).len());
				
				Joint j = mJoints.get(i);
				// The trailing body loses a tenth of its x velocity as the link snaps.
				mJoints.get(i).getBodyB().setLinearVelocity(new Vector2(0.9f * mJoints.get(i).getBodyB().getLinearVelocity().x, mJoints.get(i).getBodyB().getLinearVelocity().y));
				mWorld.destroyJoint(j);
				mJoints.removeIndex(i);
				
				// removeIndex shifts the remaining joints down, so the scan restarts from 0. This
				// ensures no joint is skipped after a break.
				i = 0;
			}
			else
				++i;
		}
	}
}
