/*
 * Runs one level of a bridge-building game on libGDX and Box2D. It loads the level layout from an
 * SVG drawing and lets the player place beams and ropes on a whole-meter grid. It then simulates
 * vehicles crossing the structure and decides whether the level is won or lost. setAsActive must
 * run first: it rebuilds the physics world, parses the drawing, creates the buttons and restores
 * the saved bridge; after that the caller feeds touchDown, touchDragged, touchUp, keyTyped and
 * render. startSimulation rebuilds the world, adds vehicles and turns shared endpoints into
 * breakable revolute joints. Bridges persist per stage as a length-prefixed string, and the score
 * is the stage's material allowance minus the piece and length cost of what was used.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointEdge;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJoint;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Almost all state lives in fields that several methods read and write instead of passing values,
 * so correctness depends on call order; setAsActive establishes the world, limits and buttons that
 * the input and render methods later assume.
 */
public class Stage {

	/******************************
	 * USER RELATED SETTINGS
	 ******************************/

	/*
	 * mMusicVolume is the volume of vehicle's music read from preferences file.
	 * It can be changed by pressing + or - keys on the keyboard.
	 * mSound is the sound setting read from preferences when the stage is set as active.
	 */
		private boolean mSound;
		/**
		 * Kept between 0.1 and 1.0 by keyTyped and loaded in the constructor from the common
		 * preferences, with 0.8 when no value is stored.
		 */
		private float mMusicVolume;
		
		
	
	/******************************
	 * GLOBALS
	 ******************************/

	// width and height in meters of stage and width/height ratio
		private float mWidth, mHeight;
		/**
		 * Viewport height is mWidth divided by this ratio, so a 40 m wide stage at ratio 1.6 shows
		 * 25 m of height at zoom 1; all button sizes derive from that height.
		 */
		private float mAspectRatio;
		
		
		
	/******************************
	 * DEVELOPMENT MODE RELATED SETTINGS
	 ******************************/
		
	// if mDebug == true, the box2d debugger renderer is used to show physics bodies
	// if mShowFPS == true, FPS are shown on screen
	// if mAllowPanToOutside == true, can pan camera also outside the stage area.
		private boolean mDebug = false; //development ONLY
		private boolean mAllowPanToOutside = false; //development ONLY

		private boolean mShowFPS = false; //development ONLY, show FPS on screen
		/**
		 * Physics advances by mDeltaTime per rendered frame, not by the frame's real deltaTime,
		 * and joint reaction forces are read with this inverse step, so the two values must change
		 * together.
		 */
		private float mInvDeltaTime = 60f;
		private float mDeltaTime = 1f/mInvDeltaTime;
		
	// physics related globals
		private World mWorld = null;
		private float mG = 9.81f; // gravity acceleration
		/**
		 * Base joint breaking force in newtons; getMaxForce scales it by the mean of the two
		 * joined materials' factors, so two wood beams break above 8600 * 0.5 = 4300.
		 */
		private float mMaxForce = 8600f;
	// the next * Factors are referred to : mMaxForce, one for each material.
		private float mConnSteelForceFactor = 0.9f;
		private float mBeamWoodForceFactor = 0.5f;
		private float mBeamRoadwayForceFactor = 0.6f;
		private float mBeamRailWayForceFactor = 0.7f;		
		private float mRopeForceFactor = 0.4f;
	
	// stage factor applied to all joint max forces.
		private float mMaxForceFactor;
	// highest joint reaction force seen during the simulation
		private float mMaxForceSim;
			
	/**
	 * Lose code found in the latest simulated frame, 0 while no vehicle has lost; only negative
	 * values trigger the lose branch, and the lose timer reads this field later from its own
	 * thread to choose the message text.
	 */
	int losestate;
	
	// gridSize is the physical square size
		private float mGridSize = 1.0f;
	// vertical range of the grid
		private float mGridOn;
		/**
		 * Defaults are 0 for mGridOn and the stage height for mGridOff, unless grid_on or grid_off
		 * circles in the SVG override them; render draws grid rows only between the two.
		 */
		private float mGridOff;
	// beamMatrixSize is the maximum of displacement of dragged and dropped beams, in meters.
		private float mBeamMatrixSize = 3.0f; // max 3 meter drag
	// ropeMatrixSize is the maximum of displacement of dragged and dropped ropes, in meters.
		private float mRopeMatrixSize = 10.0f; // max 10 meter drag
		private float mRopeMaxForce = 6000f; // maximum force of ropes
		private float mJointMaxDist = 0.5f; // maximum distance between joint anchors before the joint breaks.
		/**
		 * Size passed to every Anchor that parseSVG builds from an anchor circle.
		 */
		private float mAnchorSize = 0.4f;
		
	// quantity of max beams an ropes to be used is calculated from stage number.
		private int mMaxBeamsWood, mMaxBeamsSteel, mMaxBeamsRailway, mMaxBeamsRoadway, mMaxRopes;

		/**
		 * Ground edges built from the SVG; resetWorld removes them from the old world and adds
		 * them to each new one, so they survive every simulation restart.
		 */
		private Array<StaticBody> mStatics;
		/**
		 * Fixed points that beams and ropes can be joined to; updateJoints matches them against
		 * conn endpoints by exact position.
		 */
		private Array<Anchor> mAnchors;
		/**
		 * Every beam, rope and static way segment of the stage, the single record of the bridge;
		 * saving, scoring, joint creation and drawing all read this list.
		 */
		private Array<Conn> mConns;
		/**
		 * Used by resetWorld to sort mConns before bodies are created, so body creation order
		 * follows this comparator rather than placement order.
		 */
		private ConnComparator mConnComparator;
		
	// mInvalids is an array of Polygons where no object point can be placed.
		private Array<Polygon> mInvalids;
	
		/**
		 * Fixed at construction; when false, render skips the grid marks in building mode.
		 */
		private boolean mShowGrid;
		/**
		 * Joints of the running simulation, each with its own break force; render removes entries
		 * as they break, and clearJoints destroys and empties the rest.
		 */
		private Array<StageJoint> mJoints;
		/**
		 * Distinct anchor positions and conn endpoints, rebuilt by updateJointsDrawing after every
		 * add or delete.
		 */
		private Array<Vector2> mJointsDrawing;
	// start and end of the beam being drawn, or of the delete rectangle
		private Vector2 mDrawingStart;
		/**
		 * Both are world coordinates; in insert mode mDrawingStart is copied from an existing
		 * point and mDrawingEnd is rounded to whole meters, which lets exact equality tests match
		 * them later.
		 */
		private Vector2 mDrawingEnd;
		
	// vehicles of the current stage
		private Array<Vehicle> mVehicles;

	// STARTING POINTS and FINISH points arrays. In SVG the label start_N is the start of vehicle N,
	//   the label finish_N is the finish of vehicle N.
		private Array<Vector2> mStarts;
		private Array<Vector2> mFinishes;

	// renderer for debug.
		private Box2DDebugRenderer mRenderer;
		private Matrix4 mDebugMatrix;

		// foregrounds
		private Array<StageForeground> mForegrounds;
		
		/**
		 * Pulsing brightness for joint markers while building; render keeps it between 0.5 and
		 * 1.0.
		 */
		private float mDrawingJointsHighlightFactor;
		
	// mState: "STATE_SIMULATING, STATE_BUILDING, STATE_WIN, STATE_LOSE";
		private int mState;
		/**
		 * WIN and LOSE are entered only from the simulating branch of render; any state other than
		 * BUILDING stops input from editing the bridge, and the message button or back button
		 * returns to BUILDING.
		 */
		private final int STATE_SIMULATING = 0, STATE_BUILDING=1, STATE_WIN=2, STATE_LOSE=3;
		
	// mStateBuilding: "STATE_BUILDING_PAN, STATE_BUILDING_ZOOM, STATE_BUILDING_INSERT, STATE_BUILDING_DELETE";
		private int mStateBuilding;
		/**
		 * ZOOM is set whenever a second finger is down; INSERT only after a touch lands near an
		 * anchor or endpoint; DELETE only through the delete button.
		 */
		private final int STATE_BUILDING_PAN=0, STATE_BUILDING_ZOOM=1, STATE_BUILDING_INSERT=2, STATE_BUILDING_DELETE=3;
		
	// type of the object inserted when drawing
		private Conn.ConnType mCurrentObjectType;
		
		/**
		 * Pieces placed per material, recounted from mConns by updateButtonsQuantities and
		 * compared with the mMaxBeams limits before each add.
		 */
		private int mCurrentBeamsWood, mCurrentBeamsSteel,
			mCurrentBeamsRoadway, mCurrentBeamsRailway, mCurrentRopes;

		/**
		 * Price per piece; a piece also costs price times its length divided by 50, so a 3 m steel
		 * beam costs 700 + 42.
		 */
		private long mValueBeamsRoadway = 1000, 
				mValueBeamsRailway = 1000, 
				mValueBeamsSteel = 700, 
				mValueRopes = 500,
				mValueBeamsWood = 250;
		
		
		private Scores mScores;
		private I18NBundle mLang;
		/**
		 * Name offered in the high-score dialog; each name typed there replaces it and is stored
		 * as the next default.
		 */
		private String mScoresDefaultName;
		
	// camera from game main
		private OrthographicCamera mCam;
		// hud font
		private BitmapFont mFont48;
		
		// stage background image
		private TextureRegion mTexBackground;
		
		// cursor png
		private TextureRegion mTexCursor;
		/**
		 * Cursor size at zoom 1; render multiplies it by the zoom so the cursor keeps one size on
		 * screen while the visible area grows or shrinks.
		 */
		private float mCursorSize;
		/**
		 * Set by updateDraggingPoint: false when the dragged end lies in an invalid zone or the
		 * drawn piece would duplicate an existing conn; render then tints the preview red.
		 */
		public boolean mIsAllowedPoint;
		/**
		 * True when the dragged end lands on an anchor or on an endpoint of a placed conn; render
		 * tints the preview green.
		 */
		public boolean mIsAnchorEndPoint;
		
		// beam representation drawing
		private TextureRegion mTexBeamDraw;
		
		// message bar timer, set back to null when it fires
		private Timer mTimerMsg = null;
		
		// grid texture
		private TextureRegion mTexGrid;
		/**
		 * Grid mark size in world units, derived from the viewport height in setAsActive.
		 */
		private float mGridPointSize;
		
		// connections and joint textures
		private Array<TextureRegion> mTexConns;
		/**
		 * Indices into mTexConns; they are valid only because the constructor adds the textures in
		 * exactly this order.
		 */
		public static final int TEX_WOOD = 0,
			TEX_STEEL = 1,
			TEX_ROADWAY = 2,
			TEX_RAILWAY = 3,
			TEX_ROPE = 4,
			TEX_ROADWAYSTATIC = 5,
			TEX_RAILWAYSTATIC = 6,
			TEX_JOINT = 7;
		
	// buttons drawn and operated on screen
		private Array<Button> mButtons;
			/**
			 * Tears down the old world and builds a fresh one from the stored objects. Joints are
			 * destroyed first, then each object's bodies, then vehicles are disposed, and only
			 * then the world itself, since bodies and joints belong to it. The new world uses
			 * downward gravity mG with sleeping allowed. Vehicles are not recreated here; callers
			 * add them to the new world afterwards.
			 */
			private void resetWorld(){
				if (mWorld != null){
					clearJoints();
					for (int i=0; i<mConns.size; i++){
						mConns.get(i).removeFromWorld(mWorld);
					}
					for (int i=0; i<mStatics.size; i++){
						mStatics.get(i).removeFromWorld(mWorld);
					}
					for (int i=0; i<mAnchors.size; i++){
						mAnchors.get(i).removeFromWorld(mWorld);
					}
					for (int i=0; i<mVehicles.size; i++){
						mVehicles.get(i).dispose();
					}
					mVehicles.clear();
					mWorld.dispose();
				}
				mWorld = null;
				mWorld = new World(new Vector2(0, -mG), true);
				// Sorting before creation fixes the body order; mConns stays ordered, so the
				// sorted order also becomes the order used for drawing and encoding.
				mConns.sort(mConnComparator);
				for (int i=0; i<mConns.size; i++){
					mConns.get(i).addToWorld(mWorld,mRopeMaxForce);
				}
				for (int i=0; i<mStatics.size; i++){
					mStatics.get(i).addToWorld(mWorld);
				}
				for (int i=0; i<mAnchors.size; i++){
					mAnchors.get(i).addToWorld(mWorld);
				}
			}
			
			/**
			 * Releases the physics world, vehicles and object lists when the stage object is
			 * discarded. The null checks let it run whether or not the debug renderer or a world
			 * exists. Afterwards mStatics, mAnchors and mConns are null, so this instance cannot
			 * be activated again.
			 */
			public void dispose(){
				if (mRenderer != null){
					mRenderer.dispose();
					mRenderer=null;
				}
				// vehicles free their bodies and joints in the world, so they go before it
				for (int i=0; i<mVehicles.size; i++){
					mVehicles.get(i).dispose();
				}
				mVehicles.clear();
				if (mWorld != null){
					mWorld.dispose();
					mWorld=null;
				}
				mStatics.clear();
				mStatics=null;
				mAnchors.clear();
				mAnchors=null;
				mStarts.clear();
				mFinishes.clear();
				mConns.clear();
				mConns=null;
		}

			/**
			 * Empties every per-stage list when the player leaves a stage. The world is left
			 * alone: bodies of the cleared conns remain in mWorld until the next resetWorld
			 * disposes it. Vehicles and foreground textures are disposed here because they hold
			 * their own resources and the lists are their only references.
			 */
			private void clearObjects(){
				mJoints.clear();
				mConns.clear();
				mStatics.clear();
				mAnchors.clear();
				mInvalids.clear();
				for (int i=0; i<mVehicles.size; i++){
					mVehicles.get(i).dispose();
				}
				mVehicles.clear();
				mStarts.clear();
				mFinishes.clear();
				for (int i=0; i<mForegrounds.size; i++){
					if (mForegrounds.get(i).mTex != null)
						mForegrounds.get(i).mTex.getTexture().dispose();
				}
				mForegrounds.clear();
			}
			
		// WayType of the stage is set here
		private WayType mWayType;
		/**
		 * Material of the fixed way segments that parseSVG creates from the way polylines.
		 */
		public static enum WayType{
			ROADWAY, RAILWAY
		}
		/**
		 * Chooses road or rail for the stage's fixed way; of stages 1 to 41, only 3, 9, 16, 26, 31
		 * and 36 use rail. Numbers without a case keep the previous stage's value. It must run
		 * before parseSVG, which reads mWayType when it builds the way conns.
		 */
		private void setWayType(){
			switch (mStageNr) {
			case 1:
				mWayType=WayType.ROADWAY;
				break;
			case 2:
				mWayType=WayType.ROADWAY;
				break;
			case 3:
				mWayType=WayType.RAILWAY;
				break;
			case 4:
				mWayType=WayType.ROADWAY;
				break;
			case 5:
				mWayType=WayType.ROADWAY;
				break;
			case 6:
				mWayType=WayType.ROADWAY;
				break;
			case 7:
				mWayType=WayType.ROADWAY;
				break;
			case 8:
				mWayType=WayType.ROADWAY;
				break;
			case 9:
				mWayType=WayType.RAILWAY;
				break;
			case 10:
				mWayType=WayType.ROADWAY;
				break;

			case 11:
				mWayType=WayType.ROADWAY;
				break;
			case 12:
				mWayType=WayType.ROADWAY;
				break;
			case 13:
				mWayType=WayType.ROADWAY;
				break;
			case 14:
				mWayType=WayType.ROADWAY;
				break;
			case 15:
				mWayType=WayType.ROADWAY;
				break;
			case 16:
				mWayType=WayType.RAILWAY;
				break;
			case 17:
				mWayType=WayType.ROADWAY;
				break;
			case 18:
				mWayType=WayType.ROADWAY;
				break;
			case 19:
				mWayType=WayType.ROADWAY;
				break;
			case 20:
				mWayType=WayType.ROADWAY;
				break;

			case 21:
				mWayType=WayType.ROADWAY;
				break;
			case 22:
				mWayType=WayType.ROADWAY;
				break;
			case 23:
				mWayType=WayType.ROADWAY;
				break;
			case 24:
				mWayType=WayType.ROADWAY;
				break;
			case 25:
				mWayType=WayType.ROADWAY;
				break;
			case 26:
				mWayType=WayType.RAILWAY;
				break;
			case 27:
				mWayType=WayType.ROADWAY;
				break;
			case 28:
				mWayType=WayType.ROADWAY;
				break;
			case 29:
				mWayType=WayType.ROADWAY;
				break;
			case 30:
				mWayType=WayType.ROADWAY;
				break;

			case 31:
				mWayType=WayType.RAILWAY;
				break;
			case 32:
				mWayType=WayType.ROADWAY;
				break;
			case 33:
				mWayType=WayType.ROADWAY;
				break;
			case 34:
				mWayType=WayType.ROADWAY;
				break;
			case 35:
				mWayType=WayType.ROADWAY;
				break;
			case 36:
				mWayType=WayType.RAILWAY;
				break;
			case 37:
				mWayType=WayType.ROADWAY;
				break;
			case 38:
				mWayType=WayType.ROADWAY;
				break;
			case 39:
				mWayType=WayType.ROADWAY;
				break;
			case 40:
				mWayType=WayType.ROADWAY;
				break;

			case 41:
				mWayType=WayType.ROADWAY;
				break;
			
				
			default:
				break;
			}
			
		}
	/******************************
	 * VEHICLES
	 ******************************/

		// creates the vehicles of the current stage.
		private void addVehicles(){
			// Builds the vehicles for mStageNr in the current mWorld, so it must run after that
			// world exists; startSimulation calls it again for each run. Vehicle n takes the
			// start_n and finish_n points from the SVG. A missing index makes Array.get throw; the
			// catch prints it, and vehicles already added stay. Stages without a case get no
			// vehicles, and render never declares a win with zero vehicles.
			try {
			switch (mStageNr){
			 case 1:
				 Vehicle vehicle = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle);				
				break;
			 case 2:
				 Vehicle vehicle2 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 20f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 vehicle2.addPartVehicle(1, 20f, 0.1f);
				 vehicle2.addPartLoad(0, 1, 10f, 0.1f);
				 vehicle2.addPartLoad(1, 1, 10f, 0.1f);
				 mVehicles.add(vehicle2);				
				break;
			 case 3:
				 Vehicle vehicle3 = new Vehicle (mWorld, Vehicle.VehicleType.TRAIN,
						 28f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 7000f, mFinishes.get(0),false,true, mSound);
				 vehicle3.addPartVehicle(1, 20f, 0.1f);
				 mVehicles.add(vehicle3);				
				break;
			 case 4:
				 Vehicle vehicle4 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 5f, 0.1f, mStarts.get(0),new Vector2(18, 0),
						 1f, 1f, 500f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle4);				
				break;
			 case 5:
				 Vehicle vehicle5 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 0.5f, 900f,mFinishes.get(0),false,true, mSound);
				 vehicle5.addPartVehicle(1, 10f, 0.1f);
				 vehicle5.addPartLoad(0, 2, 10f, 0.3f);
				 vehicle5.addPartLoad(1, 3, 10f, 0.5f);
				 mVehicles.add(vehicle5);				
				break;
			 case 6:
				 Vehicle vehicle6 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(7, 0),
						 2f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle6);				
				break;
			 case 7:
				 Vehicle vehicle7 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6,0),
						 1f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle7);				
				break;
			 case 8:
				 Vehicle vehicle8 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(10,0),
						 1f, 1f, 500f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle8);				
				 Vehicle vehicle8a = new Vehicle (mWorld, Vehicle.VehicleType.POLICE_CAR,
						 14f, 0.1f, mStarts.get(1),new Vector2(12,0),
						 1f, 1f, 100f, mFinishes.get(1),true,true,mSound);
				 mVehicles.add(vehicle8a);				
				break;
			 case 9:
				 Vehicle vehicle9 = new Vehicle (mWorld, Vehicle.VehicleType.TRAIN,
						 24f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 14000f, mFinishes.get(0),false,true, mSound);
				 vehicle9.addPartVehicle(1, 15f, 0.1f);
				 vehicle9.addPartVehicle(2, 6f, 0.1f);
				 vehicle9.addPartVehicle(2, 6f, 0.1f);
				 vehicle9.addPartVehicle(2, 6f, 0.1f);
				 mVehicles.add(vehicle9);				
				break;
			 case 10:
				 Vehicle vehicle10 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 2f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle10);				
				break;
			 case 11:
				 Vehicle vehicle11 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(20,0),
						 1f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle11);				
				 // Stages 11, 19, 21 and 39 pair a left-to-right race car with a RACE_CAR_RL from
				 // start_1 whose Vector2 argument has a negative x.
				 Vehicle vehicle11a = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR_RL,
						 10f, 0.1f, mStarts.get(1),new Vector2(-20,0),
						 1f, 1f, 800f, mFinishes.get(1),false,false,mSound);
				 mVehicles.add(vehicle11a);				
				break;
			 case 12:
				 Vehicle vehicle12 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 0.8f, 0.6f, 1100f, mFinishes.get(0),false,true,mSound);
				 vehicle12.addPartVehicle(1, 10f, 0.1f);
				 vehicle12.addPartLoad(0, 2, 10f, 0.3f);
				 vehicle12.addPartLoad(1, 3, 10f, 0.5f);
				 mVehicles.add(vehicle12);				
				break;
			 case 13:
				 Vehicle vehicle13 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 24f, 0.1f, mStarts.get(0),new Vector2(6,0),
						 2f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle13);				
				break;
			 case 14:
				 Vehicle vehicle14 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle14);				
				 Vehicle vehicle14a = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(1),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(1),false,true,mSound);
				 mVehicles.add(vehicle14a);				
				break;
			 case 15:
				 Vehicle vehicle15 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 5f, 0.1f, mStarts.get(0),new Vector2(4,0),
						 1.5f, 1f, 900f, mFinishes.get(0),false,true,mSound);
				 vehicle15.addPartVehicle(1, 15f, 0.1f);
				 vehicle15.addPartLoad(0, 1, 10f, 0.3f);
				 vehicle15.addPartLoad(1, 2, 10f, 0.3f);
				 vehicle15.addPartLoad(2, 1, 10f, 0.3f);
				 mVehicles.add(vehicle15);				
				break;
			 case 16:
				 Vehicle vehicle16 = new Vehicle (mWorld, Vehicle.VehicleType.TRAIN,
						 24f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 12000f, mFinishes.get(0),false,true, mSound);
				 vehicle16.addPartVehicle(1, 15f, 0.1f);
				 vehicle16.addPartVehicle(3, 26f, 0.1f);
				 vehicle16.addPartVehicle(3, 26f, 0.1f);
				 vehicle16.addPartVehicle(3, 26f, 0.1f);
				 vehicle16.addPartVehicle(3, 26f, 0.1f);
				 vehicle16.addPartVehicle(3, 26f, 0.1f);
				 mVehicles.add(vehicle16);				
				break;
			 case 17:
				 Vehicle vehicle17 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 9f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle17);				
				break;
			 case 18:
				 Vehicle vehicle18 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6.5f, 0),
						 2f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle18);				
				break;
			 case 19:
				 Vehicle vehicle19 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(22,0),
						 1f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle19);				
				 Vehicle vehicle19a = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR_RL,
						 9f, 0.1f, mStarts.get(1),new Vector2(-21,0),
						 1f, 1f, 800f, mFinishes.get(1),false,false, mSound);
				 mVehicles.add(vehicle19a);				
				break;
			 case 20:
				 Vehicle vehicle20 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR_RL,
						 10f, 0.1f, mStarts.get(0),new Vector2(-18,0),
						 1f, 1f, 500f, mFinishes.get(0),false,false, mSound);
				 mVehicles.add(vehicle20);				
				 Vehicle vehicle20a = new Vehicle (mWorld, Vehicle.VehicleType.POLICE_CAR_RL,
						 14f, 0.1f, mStarts.get(1),new Vector2(-13,0),
						 1f, 1f, 100f, mFinishes.get(1),true,false,mSound);
				 mVehicles.add(vehicle20a);				
				break;
			 case 21:
				 Vehicle vehicle21 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(20,0),
						 1f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle21);				
				 Vehicle vehicle21a = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR_RL,
						 10f, 0.1f, mStarts.get(1),new Vector2(-20,0),
						 1f, 1f, 800f, mFinishes.get(1),false,false, mSound);
				 mVehicles.add(vehicle21a);				
				 Vehicle vehicle21b = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(2),new Vector2(6.5f,0),
						 2.1f, 0.8f, 800f, mFinishes.get(2),false,true, mSound);
				 mVehicles.add(vehicle21b);				
				break;
			 case 22:
				 Vehicle vehicle22 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(4,0),
						 0.6f, 0.4f, 2100f, mFinishes.get(0),false,true,mSound);
				 vehicle22.addPartVehicle(1, 10f, 0.1f);
				 vehicle22.addPartLoad(0, 2, 10f, 0.3f);
				 vehicle22.addPartLoad(1, 3, 10f, 0.5f);
				 mVehicles.add(vehicle22);				
				break;
			 case 23:
				 Vehicle vehicle23 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle23);				
				 Vehicle vehicle23a = new Vehicle (mWorld, Vehicle.VehicleType.POLICE_CAR_RL,
						 14f, 0.1f, mStarts.get(1),new Vector2(-6,0),
						 1f, 1f, 100f, mFinishes.get(1),false,false,mSound);
				 mVehicles.add(vehicle23a);				
				 Vehicle vehicle23b = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(2),new Vector2(6,0),
						 1f, 1f, 800f, mFinishes.get(2),false,true, mSound);
				 mVehicles.add(vehicle23b);				
				break;
			 case 24:
				 Vehicle vehicle24 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 5f, 0.1f, mStarts.get(0),new Vector2(10,0),
						 1.5f, 1f, 1600f, mFinishes.get(0),false,true,mSound);
				 vehicle24.addPartVehicle(1, 15f, 0.1f);
				 vehicle24.addPartLoad(0, 1, 10f, 0.3f);
				 mVehicles.add(vehicle24);				
				break;
			 case 25:
				 Vehicle vehicle25 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(4,0),
						 0.8f, 0.6f, 2100f, mFinishes.get(0),false,true,mSound);
				 vehicle25.addPartVehicle(1, 10f, 0.1f);
				 vehicle25.addPartLoad(0, 4, 10f, 0.1f);
				 mVehicles.add(vehicle25);				
				break;
			 case 26:
				 Vehicle vehicle26 = new Vehicle (mWorld, Vehicle.VehicleType.TRAIN,
						 23f, 0.1f, mStarts.get(0),new Vector2(8, 0),
						 1f, 1f, 20000f, mFinishes.get(0),false,true, mSound);
				 vehicle26.addPartVehicle(1, 14f, 0.1f);
				 vehicle26.addPartVehicle(2, 5f, 0.1f);
				 vehicle26.addPartVehicle(2, 5f, 0.1f);
				 vehicle26.addPartVehicle(2, 5f, 0.1f);
				 mVehicles.add(vehicle26);				
				break;
			 case 27:
				 Vehicle vehicle27 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(8,0),
						 2f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle27);				
				break;
			 case 28:
				 Vehicle vehicle28 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 5f, 0.1f, mStarts.get(0),new Vector2(4,0),
						 1.5f, 1f, 1500f, mFinishes.get(0),false,true, mSound);
				 vehicle28.addPartVehicle(2, 14f, 0.1f);
				 mVehicles.add(vehicle28);				
				break;

			 case 29:
				 Vehicle vehicle29 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(7,0),
						 2f, 1f, 900f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle29);				
				break;
			 case 30:
				 Vehicle vehicle30 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6.5f,0),
						 2f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle30);				
				break;
			 case 31:
				 Vehicle vehicle31 = new Vehicle (mWorld, Vehicle.VehicleType.TRAIN,
						 23f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 12000f, mFinishes.get(0),false,true, mSound);
				 vehicle31.addPartVehicle(1, 14f, 0.1f);
				 vehicle31.addPartVehicle(2, 6f, 0.1f);
				 vehicle31.addPartVehicle(2, 6f, 0.1f);
				 vehicle31.addPartVehicle(2, 6f, 0.1f);
				 vehicle31.addPartVehicle(2, 6f, 0.1f);
				 vehicle31.addPartVehicle(3, 15f, 0.1f);
				 vehicle31.addPartVehicle(3, 15f, 0.1f);
				 mVehicles.add(vehicle31);				
				break;
			 case 32:
				 Vehicle vehicle32 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6,0),
						 2f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle32);				
				break;
			 case 33:
				 Vehicle vehicle33 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6.5f,0),
						 2f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle33);				
				break;
			 case 34:
				 Vehicle vehicle34 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 24f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 2f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle34);				
				break;
			 case 35:
				 Vehicle vehicle35 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(9, 0),
						 2f, 1f, 900f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle35);				
				break;
			 case 36:
				 Vehicle vehicle36 = new Vehicle (mWorld, Vehicle.VehicleType.TRAIN,
						 22f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 20000f, mFinishes.get(0),false,true, mSound);
				 vehicle36.addPartVehicle(1, 15f, 0.1f);
				 vehicle36.addPartVehicle(3, 24f, 0.1f);
				 vehicle36.addPartVehicle(3, 24f, 0.1f);
				 vehicle36.addPartVehicle(3, 24f, 0.1f);
				 vehicle36.addPartVehicle(3, 24f, 0.1f);
				 vehicle36.addPartVehicle(3, 24f, 0.1f);
				 mVehicles.add(vehicle36);				
				break;
			 case 37:
				 Vehicle vehicle37 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(4,0),
						 0.8f, 0.6f, 2100f, mFinishes.get(0),false,true, mSound);
				 vehicle37.addPartVehicle(2, 10f, 0.1f);
				 vehicle37.addPartLoad(0, 4, 10f, 0.1f);
				 vehicle37.addPartLoad(1, 4, 10f, 0.1f);
				 mVehicles.add(vehicle37);				
				break;
			 case 38:
				 Vehicle vehicle38 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(6.5f, 0),
						 2f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle38);				
				break;
			 case 39:
				 Vehicle vehicle39 = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 10f, 0.1f, mStarts.get(0),new Vector2(20,0),
						 1f, 1f, 800f, mFinishes.get(0),false,true, mSound);
				 mVehicles.add(vehicle39);				
				 Vehicle vehicle39a = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR_RL,
						 10f, 0.1f, mStarts.get(1),new Vector2(-20,0),
						 1f, 1f, 800f, mFinishes.get(1),false,false, mSound);
				 mVehicles.add(vehicle39a);				
				 Vehicle vehicle39b = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 10f, 0.1f, mStarts.get(2),new Vector2(6.5f,0),
						 2.1f, 0.8f, 800f, mFinishes.get(2),false,true, mSound);
				 mVehicles.add(vehicle39b);				
				 Vehicle vehicle39c = new Vehicle (mWorld, Vehicle.VehicleType.RACE_CAR,
						 10f, 0.1f, mStarts.get(3),new Vector2(20,0),
						 1f, 1f, 800f, mFinishes.get(3),false,true, mSound);
				 mVehicles.add(vehicle39c);				
				break;
			 case 40:
				 Vehicle vehicle40 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(0),new Vector2(6, 0),
						 1f, 1f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle40);				
				 Vehicle vehicle40a = new Vehicle (mWorld, Vehicle.VehicleType.POLICE_CAR_RL,
						 14f, 0.1f, mStarts.get(1),new Vector2(-6,0),
						 1f, 1f, 100f, mFinishes.get(1),false,false,mSound);
				 mVehicles.add(vehicle40a);				
				 Vehicle vehicle40b = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(2),new Vector2(6,0),
						 1f, 1f, 800f, mFinishes.get(2),false,true,mSound);
				 mVehicles.add(vehicle40b);				
				 Vehicle vehicle40c = new Vehicle (mWorld, Vehicle.VehicleType.POLICE_CAR_RL,
						 14f, 0.1f, mStarts.get(3),new Vector2(-6,0),
						 1f, 1f, 100f, mFinishes.get(3),false,false,mSound);
				 mVehicles.add(vehicle40c);				
				break;
			 case 41:
				 Vehicle vehicle41 = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 25f, 0.1f, mStarts.get(0),new Vector2(8, 0),
						 0.5f, 0.5f, 800f, mFinishes.get(0),false,true,mSound);
				 mVehicles.add(vehicle41);				
				 Vehicle vehicle41a = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 24f, 0.1f, mStarts.get(1),new Vector2(6,0),
						 0.5f, 0.5f, 800f, mFinishes.get(1),false,true,mSound);
				 mVehicles.add(vehicle41a);				
				 Vehicle vehicle41b = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 23f, 0.1f, mStarts.get(2),new Vector2(6,0),
						 0.5f, 0.5f, 800f, mFinishes.get(2),false,true,mSound);
				 mVehicles.add(vehicle41b);				
				 Vehicle vehicle41c = new Vehicle (mWorld, Vehicle.VehicleType.NORMAL_CAR,
						 22f, 0.1f, mStarts.get(3),new Vector2(6,0),
						 0.5f, 0.5f, 800f, mFinishes.get(3),false,true,mSound);
				 mVehicles.add(vehicle41c);				
				break;
			
			}
			// Applies the stored music volume to the new vehicles; it does nothing when sound is
			// off.
			setVehiclesMusicVolume();
			} catch (Exception e) {
				e.printStackTrace();
			}// try
		}// addVehicles();

	// set all subsequent stuff, once stageNr is set as active.
	public void setAsActive(int stageNr) throws Exception{
		// Activates a stage, and the order of the steps matters. The world is reset before the SVG
		// adds bodies to it, and the way type is chosen before way conns are built. The camera
		// follows the SVG size, and material limits are set before the buttons that display them.
		// restore runs last because addObject needs the world, the limits and the buttons. Throws
		// when the SVG parse reports failure, and the parse itself can also throw.
		mStageNr = stageNr;

	// in-game materials quantities
		mCurrentBeamsWood=0;
		mCurrentBeamsSteel=0;
		mCurrentBeamsRailway=0;
		mCurrentBeamsRoadway=0;
		mCurrentRopes=0;
		
		// Read on every activation, so a changed sound setting takes effect from the next stage;
		// vehicles receive it through their constructor.
		mSound = Gdx.app.getPreferences("edba.woodbridges.common").getBoolean("SOUND",true);		
		// Cleared before parsing because start_n and finish_n entries only ever grow these lists.
		mStarts.clear();
		mFinishes.clear();

		// empty/clean last stage physics world
			resetWorld();
		// choose way type from stage number.
			setWayType();
		// parse SVG
			if (!parseSVG(Gdx.files.internal("data/stages/"+mStageNr+"/drawing.svg"),0.1f)){
				throw new Exception("Stage : SVG error!");
			}// parseSVG
		// create new vehicles for stage
			addVehicles();
		// position and resize camera on stage boundaries.
			mCam.viewportWidth = mWidth;
			// At zoom 1 the viewport covers the full stage width; its height follows the aspect
			// ratio, and the camera is centred horizontally with its bottom edge at y 0.
			mCam.viewportHeight = mWidth/mAspectRatio;
			mCam.position.set(mWidth/2,mCam.viewportHeight/2,0);
			mCam.update();
			// Button sizes are multiples of one sixth of the viewport height, so a 25 m visible
			// height gives buttons about 4.17 m tall.
			float buttonHeight = mCam.viewportHeight/6.0f;
		// setting mMaxForceFactor for the stage.
			setMaxForceFactor(mStageNr);
		// setting max quantities of materials, for building	
			setMaterialsQuantities(mStageNr);
		// creating button objects and array for game
			for (int k=0; k<mButtons.size; k++)
				mButtons.get(k).dispose();
			// The previous stage's buttons are disposed before the list is rebuilt, since each
			// stage offers a different set of material buttons.
			mButtons.clear();
			mButtons.add(new Button("data/common/button_play.png", BUTTON_PLAY, 
					 new Vector2(0, mWidth / mAspectRatio - 1.5f*buttonHeight),
					 new Vector2(1.5f*buttonHeight, 1.5f*buttonHeight), 
					 false, "", new Vector2(0.5f, 0.3f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
					 0.25f*buttonHeight, true, 
					 new Vector2(0,0), new Vector2(0.75f, 0.25f), 
					 new Vector2(1, 1), new Vector2(0, 1), 
					 false, false));
			// CANCEL takes the same top-left slot as PLAY and differs from it in one boolean
			// argument; touchUp shows CANCEL and hides the other buttons when a simulation starts,
			// and swaps back on stop.
			mButtons.add(new Button("data/common/button_cancel.png", BUTTON_CANCEL, 
					 new Vector2(0, mWidth / mAspectRatio - 1.5f*buttonHeight),
					 new Vector2(1.5f*buttonHeight, 1.5f*buttonHeight), 
					 false, "", new Vector2(0.5f, 0.3f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
					 0.25f*buttonHeight, false, 
					 new Vector2(0,0), new Vector2(0.75f, 0.25f), 
					 new Vector2(1, 1), new Vector2(0, 1), 
					 false, false));
			// Zoom buttons share the bottom-left corner at 1.6 button heights; delete and undo
			// follow to their right at 1.6 and 2.6 button heights.
			mButtons.add(new Button("data/common/button_zoomin.png", BUTTON_ZOOMIN, 
					 new Vector2(0, 0),
					 new Vector2(1.6f*buttonHeight, 1.6f*buttonHeight), 
					 false, "", new Vector2(0.5f, 0.3f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
					 0.25f*buttonHeight, true, 
					 new Vector2(0,0), new Vector2(0.75f, 0.75f), 
					 new Vector2(0.4f, 0.95f), new Vector2(0, 1), 
					 false, false));
			mButtons.add(new Button("data/common/button_zoomout.png", BUTTON_ZOOMOUT, 
					 new Vector2(0, 0),
					 new Vector2(1.6f*buttonHeight, 1.6f*buttonHeight), 
					 false, "", new Vector2(0.5f, 0.3f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
					 0.25f*buttonHeight, true, 
					 new Vector2(0,0), new Vector2(1, 0), 
					 new Vector2(0.95f, 0.4f), new Vector2(0.75f, 0.75f), 
					 false, false));
			mButtons.add(new Button("data/common/button_delete.png", BUTTON_DELETE, 
						 new Vector2(1.6f*buttonHeight, 0),
						 new Vector2(buttonHeight, buttonHeight), 
						 false, "", new Vector2(0.5f, 0.3f), 
						 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
						 0.25f*buttonHeight, true, 
						 new Vector2(0,0), new Vector2(1, 0), 
						 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
						 false, true));
			mButtons.add(new Button("data/common/button_undo.png", BUTTON_UNDO, 
					 new Vector2(2.6f*buttonHeight, 0),
					 new Vector2(buttonHeight, buttonHeight), 
					 false, "", new Vector2(0.5f, 0.3f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
					 0.25f*buttonHeight, true, 
					 new Vector2(0,0), new Vector2(1, 0), 
					 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
					 false, false));
			mButtons.add(new Button("data/common/button_menu.png", BUTTON_MENU, 
					 new Vector2(mWidth-1.5f*buttonHeight, mWidth/mAspectRatio - 1.5f*buttonHeight),
					 new Vector2(1.5f*buttonHeight, 1.5f*buttonHeight), 
					 false, "", new Vector2(0.5f, 0.3f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
					 0.25f*buttonHeight, true, 
					 new Vector2(1,0), new Vector2(1, 1), 
					 new Vector2(0, 1), new Vector2(0.25f, 0.25f), 
					 false, false));
				
			// Starts with text "0"; render overwrites it with getCurrentScore on every building
			// frame.
			mButtons.add(new Button("data/common/button_score.png", BUTTON_SCORE, 
					 new Vector2(mWidth-3.5f*buttonHeight, mWidth/mAspectRatio - 0.8f*buttonHeight),
					 new Vector2(2f*buttonHeight, 0.8f*buttonHeight), 
					 true, "0", new Vector2(0.5f, 0.9f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_TOP, 
					 0.2f*buttonHeight, true, 
					 new Vector2(1,0), new Vector2(1, 1), 
					 new Vector2(0, 1), new Vector2(0.25f, 0.25f), 
					 false, false));
				
			// material buttons, only for the materials available on the stage.
			// placed from the right: ROADWAY or RAILWAY, ROPE, STEEL, WOOD.
			// "buttonX" is the x position of the next button.
			float buttonX = mWidth - buttonHeight;
			// Roadway is checked before railway, so a stage offering both would show only the
			// roadway button; the way material also becomes the selected type. Each button added
			// moves buttonX one button width left, so with buttonHeight 4 on a 40 m stage the
			// slots are at x 36, 32, 28 and 24.
			if (mMaxBeamsRoadway >0){
				 mButtons.add(new Button("data/common/button_roadway.png", BUTTON_ROADWAY, 
							 new Vector2(buttonX, 0),
							 new Vector2(buttonHeight, buttonHeight), 
							 true, ""+mMaxBeamsRoadway, new Vector2(0.5f, 0.34f), 
							 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
							 0.2f*buttonHeight, true, 
							 new Vector2(0,0), new Vector2(1, 0), 
							 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
							 false, true));
				 buttonX -= buttonHeight;		
				 mCurrentObjectType = Conn.ConnType.ROADWAY;
			}
			else if (mMaxBeamsRailway >0){
				 mButtons.add(new Button("data/common/button_railway.png", BUTTON_RAILWAY, 
							 new Vector2(buttonX, 0),
							 new Vector2(buttonHeight, buttonHeight), 
							 true, ""+mMaxBeamsRailway, new Vector2(0.5f, 0.34f), 
							 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
							 0.2f*buttonHeight, true, 
							 new Vector2(0,0), new Vector2(1, 0), 
							 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
							 false, true));
				 buttonX -= buttonHeight;		
				 mCurrentObjectType = Conn.ConnType.RAILWAY;
			}
			if (mMaxRopes >0){
				 mButtons.add(new Button("data/common/button_rope.png", BUTTON_ROPE, 
							 new Vector2(buttonX, 0),
							 new Vector2(buttonHeight, buttonHeight), 
							 true, ""+mMaxRopes, new Vector2(0.5f, 0.34f), 
							 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
							 0.2f*buttonHeight, true, 
							 new Vector2(0,0), new Vector2(1, 0), 
							 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
							 false, true));
				 buttonX -= buttonHeight;
			}
			if (mMaxBeamsSteel >0){
			 mButtons.add(new Button("data/common/button_beamsteel.png", BUTTON_BEAMSTEEL, 
						 new Vector2(buttonX, 0),
						 new Vector2(buttonHeight, buttonHeight), 
						 true, ""+mMaxBeamsSteel, new Vector2(0.5f, 0.34f), 
						 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
						 0.2f*buttonHeight, true, 
						 new Vector2(0,0), new Vector2(1, 0), 
						 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
						 false, true));
				 buttonX -= buttonHeight;
			}
			if(mMaxBeamsWood >0){
				 mButtons.add(new Button("data/common/button_beamwood.png", BUTTON_BEAMWOOD, 
							 new Vector2(buttonX, 0),
							 new Vector2(buttonHeight, buttonHeight), 
							 true, ""+mMaxBeamsWood, new Vector2(0.5f, 0.34f), 
							 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_BOTTOM, 
							 0.2f*buttonHeight, true, 
							 new Vector2(0,0), new Vector2(1, 0), 
							 new Vector2(0.725f, 0.64f), new Vector2(0.275f, 0.64f), 
							 false, true));
				 buttonX -= buttonHeight;
			}
			 // Full-width message bar whose position and size are fractions of mHeight /
			 // mAspectRatio; its text is set just below from the language bundle, and a timer
			 // hides it.
			 mButtons.add(new Button("data/common/button_msg.png", BUTTON_MSG, 
					 new Vector2(0.0f*mWidth, 0.4f*mHeight/mAspectRatio),
					 new Vector2(mWidth, 0.2f*mHeight/mAspectRatio), 
					 true, "", new Vector2(0.5f, 0.5f), 
					 WoodBridges.TextAlign.TEXT_ALIGN_CENTER, WoodBridges.TextAlign.TEXT_ALIGN_MIDDLE, 
					 0.04f*mWidth/mAspectRatio, true, 
					 new Vector2(0,0), new Vector2(1, 0), 
					 new Vector2(1, 1), new Vector2(0, 1), 
					 false, false));
		// stage message depends on language
			mButtons.get(getButtonByID(BUTTON_MSG)).mText =  mLang.get("stage_msg_"+mStageNr);
			 
			// Clears every toggle so that only the default material selected below appears
			// pressed.
			for (int k=0; k< mButtons.size; k++){
				mButtons.get(k).mToggleState = false;
			}
			switch (mCurrentObjectType) {
			case ROADWAY:
				mButtons.get(getButtonByID(BUTTON_ROADWAY)).mToggleState = true;
				break;
			case RAILWAY:
				mButtons.get(getButtonByID(BUTTON_RAILWAY)).mToggleState = true;
				break;
			default:
				break;
			}
			// The last stage's background is released first.
			if (mTexBackground != null)
				mTexBackground.getTexture().dispose();
			// A JPEG background is used when present; otherwise background.png is loaded without
			// an existence check, so one of the two files must exist.
			if (Gdx.files.internal("data/stages/"+stageNr+"/background.jpg").exists()){
				mTexBackground = new TextureRegion(new Texture(Gdx.files.internal("data/stages/"+stageNr+"/background.jpg"))); // background texture
			}
			else{
				mTexBackground = new TextureRegion(new Texture(Gdx.files.internal("data/stages/"+stageNr+"/background.png"))); // background texture
			}
		// hide the stage message after 2.5 sec.
			mTimerMsg = new Timer();
			// The java.util.Timer thread hides the message 2.5 s later and clears mTimerMsg. While
			// mTimerMsg is non-null, render's lose branch will not start its own timer. Exceptions
			// inside are caught, so mTimerMsg is still cleared.
			mTimerMsg.schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = false;
						} catch (Exception e) {
						}
						mTimerMsg = null;
					}
					}, 2500);

		
			// Cursor is one sixth of the viewport height, the same unit the buttons use.
			mCursorSize = mCam.viewportHeight/6.0f;
			mGridPointSize = mCam.viewportHeight/12.0f * 12.0f/128.0f;
			// Every activation starts in building mode with panning as the default gesture.
			mState = STATE_BUILDING;
			mStateBuilding = STATE_BUILDING_PAN;
			// Loading the saved bridge goes through addObject, which also sets the material
			// counters and button texts; updateJointsDrawing then refreshes the joint markers.
			restore();
			updateJointsDrawing();
	}// setAsActive

	/**
	 * Current stage; setAsActive sets it first, and it selects the asset folder, the limit tables,
	 * the vehicles and the preferences key.
	 */
	private int mStageNr;
	/**
	 * Number of consecutive stage folders found by setMaxStageNr; every per-stage lookup treats
	 * larger numbers as unknown.
	 */
	public int mMaxStageNr;
	
	
	/**
	 * Counts consecutive stage folders containing drawing.svg, starting at 1 and stopping at the
	 * first gap or at 1000. Folders 1 to 41 with 42 absent give 41, while a gap at 5 hides every
	 * later stage.
	 */
	public void setMaxStageNr(){
		boolean found = true;
		mMaxStageNr = 0;
		while (found && mMaxStageNr < 1000){
			if (Gdx.files.internal("data/stages/"+(mMaxStageNr+1)+"/drawing.svg").exists()){
				mMaxStageNr++;
			}
			else{
				found = false;
			}
		}// while (found)
	}// setMaxStageNr()

	/**
	 * Returns the localized name, or the dashes for any number outside 1..mMaxStageNr.
	 */
	public String getStageName(int stageNr){
		String result="------";
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			// stage names come from the language bundle.
			result = mLang.get("stage_name_"+stageNr);
		}
		return result;
	}
	
	
	// return max available wood beams for each stage.
	public int getStageWoodBeams(int stageNr){
		// Wood beam limit per stage, 0 outside 1..mMaxStageNr or for a number without a case. The
		// five limit tables feed both the build limits in setMaterialsQuantities and the maximum
		// score in getScore, so changing one value changes both.
		int i=0;
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			switch (stageNr) {
			case 1:
				i = 8;
				break;
			case 2:
				i = 11;
				break;
			case 3:
				i = 48;
				break;
			case 4:
				i = 13;
				break;
			case 5:
				i = 33;
				break;
			case 6:
				i = 42;
				break;
			case 7:
				i = 14;
				break;
			case 8:
				i = 12;
				break;
			case 9:
				i = 34;
				break;
			case 10:
				i = 9;
				break;
			case 11:
				i = 5;
				break;
			case 12:
				i = 28;
				break;
			case 13:
				i = 1;
				break;
			case 14:
				i = 14;
				break;
			case 15:
				i = 24;
				break;
			case 16:
				i = 91;
				break;
			case 17:
				i = 25;
				break;
			case 18:
				i = 35;
				break;
			case 19:
				i = 10;
				break;
			case 20:
				i = 18;
				break;
			case 21:
				i = 23;
				break;
			case 22:
				i = 15;
				break;
			case 23:
				i = 18;
				break;
			case 24:
				i = 13;
				break;
			case 25:
				i = 11;
				break;
			case 26:
				i = 88;
				break;
			case 27:
				i = 38;
				break;
			case 28:
				i = 9;
				break;
			case 29:
				i = 75;
				break;
			case 30:
				i = 22;
				break;
			case 31:
				i = 158;
				break;
			case 32:
				i = 24;
				break;
			case 33:
				i = 16;
				break;
			case 34:
				i = 60;
				break;
			case 35:
				i = 95;
				break;
			case 36:
				i = 99;
				break;
			case 37:
				i = 23;
				break;
			case 38:
				i = 95;
				break;
			case 39:
				i = 46;
				break;
			case 40:
				i = 46;
				break;
			case 41:
				i = 50;
				break;
			
				
			default:
				break;
			}
		}
		return i;
	}
	
	// return max available steel beams for each stage.
	public int getStageSteelBeams(int stageNr){
		// Steel limit per stage; a 0 here also means setAsActive creates no steel button.
		int i=0;
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			switch (stageNr) {
			case 1:
				i = 0;
				break;
			case 2:
				i = 0;
				break;
			case 3:
				i = 0;
				break;
			case 4:
				i = 0;
				break;
			case 5:
				i = 0;
				break;
			case 6:
				i = 0;
				break;
			case 7:
				i = 0;
				break;
			case 8:
				i = 0;
				break;
			case 9:
				i = 4;
				break;
			case 10:
				i = 0;
				break;
			case 11:
				i = 0;
				break;
			case 12:
				i = 0;
				break;
			case 13:
				i = 1;
				break;
			case 14:
				i = 0;
				break;
			case 15:
				i = 0;
				break;
			case 16:
				i = 0;
				break;
			case 17:
				i = 0;
				break;
			case 18:
				i = 0;
				break;
			case 19:
				i = 0;
				break;
			case 20:
				i = 0;
				break;
			case 21:
				i = 4;
				break;
			case 22:
				i = 0;
				break;
			case 23:
				i = 0;
				break;
			case 24:
				i = 0;
				break;
			case 25:
				i = 3;
				break;
			case 26:
				i = 2;
				break;
			case 27:
				i = 0;
				break;
			case 28:
				i = 0;
				break;
			case 29:
				i = 0;
				break;
			case 30:
				i = 0;
				break;
			case 31:
				i = 0;
				break;
			case 32:
				i = 0;
				break;
			case 33:
				i = 5;
				break;
			case 34:
				i = 0;
				break;
			case 35:
				i = 10;
				break;
			case 36:
				i = 40;
				break;
			case 37:
				i = 0;
				break;
			case 38:
				i = 0;
				break;
			case 39:
				i = 0;
				break;
			case 40:
				i = 0;
				break;
			case 41:
				i = 25;
				break;					
			
			default:
				break;
			}
		}
		return i;
	}
	
	// return max available ropes for each stage.
	public int getStageRopes(int stageNr){
		// Rope limit per stage; only stages 10, 13, 22 and 33 offer ropes.
		int i=0;
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			switch (stageNr) {
			case 1:
				i = 0;
				break;
			case 2:
				i = 0;
				break;
			case 3:
				i = 0;
				break;
			case 4:
				i = 0;
				break;
			case 5:
				i = 0;
				break;
			case 6:
				i = 0;
				break;
			case 7:
				i = 0;
				break;
			case 8:
				i = 0;
				break;
			case 9:
				i = 0;
				break;
			case 10:
				i = 4;
				break;
			case 11:
				i = 0;
				break;
			case 12:
				i = 0;
				break;
			case 13:
				i = 2;
				break;
			case 14:
				i = 0;
				break;
			case 15:
				i = 0;
				break;
			case 16:
				i = 0;
				break;
			case 17:
				i = 0;
				break;
			case 18:
				i = 0;
				break;
			case 19:
				i = 0;
				break;
			case 20:
				i = 0;
				break;
			case 21:
				i = 0;
				break;
			case 22:
				i = 1;
				break;
			case 23:
				i = 0;
				break;
			case 24:
				i = 0;
				break;
			case 25:
				i = 0;
				break;
			case 26:
				i = 0;
				break;
			case 27:
				i = 0;
				break;
			case 28:
				i = 0;
				break;
			case 29:
				i = 0;
				break;
			case 30:
				i = 0;
				break;
			case 31:
				i = 0;
				break;
			case 32:
				i = 0;
				break;
			case 33:
				i = 4;
				break;
			case 34:
				i = 0;
				break;
			case 35:
				i = 0;
				break;
			case 36:
				i = 0;
				break;
			case 37:
				i = 0;
				break;
			case 38:
				i = 0;
				break;
			case 39:
				i = 0;
				break;
			case 40:
				i = 0;
				break;
			case 41:
				i = 0;
				break;					
			
			default:
				break;
			}
		}
		return i;
	}
	
	// return max available roadway beams for each stage.
	public int getStageRoadwayBeams(int stageNr){
		// Roadway limit per stage; a non-zero value makes ROADWAY the starting material and places
		// its button first from the right.
		int i=0;
		
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			switch (stageNr) {
			case 1:
				i = 2;
				break;
			case 2:
				i = 4;
				break;
			case 3:
				i = 0;
				break;
			case 4:
				i = 2;
				break;
			case 5:
				i = 7;
				break;
			case 6:
				i = 14;
				break;
			case 7:
				i = 3;
				break;
			case 8:
				i = 4;
				break;
			case 9:
				i = 0;
				break;
			case 10:
				i = 4;
				break;
			case 11:
				i = 2;
				break;
			case 12:
				i = 6;
				break;
			case 13:
				i = 3;
				break;
			case 14:
				i = 12;
				break;
			case 15:
				i = 9;
				break;
			case 16:
				i = 0;
				break;
			case 17:
				i = 1;
				break;
			case 18:
				i = 5;
				break;
			case 19:
				i = 2;
				break;
			case 20:
				i = 3;
				break;
			case 21:
				i = 4;
				break;
			case 22:
				i = 10;
				break;
			case 23:
				i = 18;
				break;
			case 24:
				i = 6;
				break;
			case 25:
				i = 4;
				break;
			case 26:
				i = 0;
				break;
			case 27:
				i = 7;
				break;
			case 28:
				i = 6;
				break;
			case 29:
				i = 10;
				break;
			case 30:
				i = 1;
				break;
			case 31:
				i = 0;
				break;
			case 32:
				i = 5;
				break;
			case 33:
				i = 5;
				break;
			case 34:
				i = 9;
				break;
			case 35:
				i = 10;
				break;
			case 36:
				i = 0;
				break;
			case 37:
				i = 9;
				break;
			case 38:
				i = 2;
				break;
			case 39:
				i = 8;
				break;
			case 40:
				i = 32;
				break;
			case 41:
				i = 24;
				break;	
				
			default:
				break;
			}
		}
		return i;
	}
	
	// return max available railway beams for each stage.
	public int getStageRailwayBeams(int stageNr){
		// Railway limit per stage; every stage with a non-zero value here has a roadway limit of
		// 0, which is the only case where setAsActive shows the railway button.
		int i=0;
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			switch (stageNr) {
			case 1:
				i = 0;
				break;
			case 2:
				i = 0;
				break;
			case 3:
				i = 6;
				break;
			case 4:
				i = 0;
				break;
			case 5:
				i = 0;
				break;
			case 6:
				i = 0;
				break;
			case 7:
				i = 0;
				break;
			case 8:
				i = 0;
				break;
			case 9:
				i = 9;
				break;
			case 10:
				i = 0;
				break;
			case 11:
				i = 0;
				break;
			case 12:
				i = 0;
				break;
			case 13:
				i = 0;
				break;
			case 14:
				i = 0;
				break;	
			case 15:
				i = 0;
				break;
			case 16:
				i = 16;
				break;
			case 17:
				i = 0;
				break;
			case 18:
				i = 0;
				break;
			case 19:
				i = 0;
				break;
			case 20:
				i = 0;
				break;
			case 21:
				i = 0;
				break;
			case 22:
				i = 0;
				break;
			case 23:
				i = 0;
				break;
			case 24:
				i = 0;
				break;
			case 25:
				i = 0;
				break;
			case 26:
				i = 10;
				break;
			case 27:
				i = 0;
				break;
			case 28:
				i = 0;
				break;
			case 29:
				i = 0;
				break;
			case 30:
				i = 0;
				break;
			case 31:
				i = 21;
				break;
			case 32:
				i = 0;
				break;
			case 33:
				i = 0;
				break;
			case 34:
				i = 0;
				break;
			case 35:
				i = 0;
				break;
			case 36:
				i = 16;
				break;
			case 37:
				i = 0;
				break;
			case 38:
				i = 0;
				break;
			case 39:
				i = 0;
				break;
			case 40:
				i = 0;
				break;
			case 41:
				i = 0;
				break;	
				
			default:
				break;
			}
		}
		return i;
	}
	
	/**
	 * Sets the multiplier that getMaxForce applies to every joint, 1.0 for any existing stage; an
	 * out-of-range number leaves the previous value. The returned int is 0.
	 */
	public int setMaxForceFactor(int stageNr){
		int i=0;
		if (stageNr>0 &&  stageNr<=mMaxStageNr){
			// same factor for every stage.
			mMaxForceFactor = 1.0f;
		}
		return i;
	}
	
	/**
	 * Builds what lasts across stages: empty lists, textures, the HUD font and values from the
	 * common preferences. setMaxStageNr must run before mScores.initialize, which receives the
	 * stage count. Nothing stage-specific exists until setAsActive.
	 */
	public Stage(boolean showGrid, OrthographicCamera cam, float aspectRatio, Scores scores, I18NBundle lang){
		// arrays first initialization. as empty: will be filled when Stage is set as active!
		mStatics = new Array<StaticBody>();
		mAnchors = new Array<Anchor>();
		mConns = new Array<Conn>();
		// An ordered libGDX Array shifts later elements on removeIndex instead of moving the last
		// one into the gap, so insertion order is kept for drawing, encoding and the restart loop
		// in deleteObjects.
		mConns.ordered = true;
		mConnComparator = new ConnComparator();
		mInvalids = new Array<Polygon>();
		mShowGrid = showGrid;
		mJoints = new Array<StageJoint>();
		mJointsDrawing = new Array<Vector2>();
		mDrawingStart = new Vector2();
		mDrawingEnd = new Vector2();
		mVehicles = new Array<Vehicle>();
		mStarts = new Array<Vector2>();
		mFinishes = new Array<Vector2>();
		
		// the box2d debug renderer is created only if mDebug is true.
		if (mDebug){
			// The debug matrix is a copy of the camera's combined matrix taken at construction, so
			// later pans and zooms do not move the debug view.
			mRenderer = new Box2DDebugRenderer();
			mDebugMatrix = new Matrix4(cam.combined);
		}
		
		mForegrounds = new Array<StageForeground>();
		mDrawingJointsHighlightFactor = 0.0f;
		
		setMaxStageNr();
		mScores = scores;
		mLang = lang;
		mScores.initialize(mMaxStageNr);
		// The default high-score name and the music volume come from the common preferences,
		// falling back to "anon" and 0.8 when absent.
		mScoresDefaultName = Gdx.app.getPreferences("edba.woodbridges.common").getString("SCORES_DEFAULT_NAME","anon");
		mMusicVolume = Gdx.app.getPreferences("edba.woodbridges.common").getFloat("VEHICLES_MUSIC_VOLUME",0.8f);
		// import stage camera.
		mCam = cam;
		
		// setting up aspect ratio for game
		mAspectRatio= aspectRatio;
		
		// font for hud
			mFont48 = new BitmapFont(Gdx.files.internal("data/common/texgyrepagella-bold-48.fnt"), Gdx.files.internal("data/common/texgyrepagella-bold-48.png"), false);
			mFont48.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		// textures from png images
		// cursor png
			mTexCursor = new TextureRegion(new Texture(Gdx.files.internal("data/common/cursor.png")));
			mTexCursor.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// beam drawing png
			mTexBeamDraw= new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_draw.png")));
			mTexBeamDraw.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// grid
			mTexGrid = new TextureRegion(new Texture(Gdx.files.internal("data/common/grid.png")));
			mTexGrid.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// connections and joints
			mTexConns = new Array<TextureRegion>();
			// Textures are appended in TEX_ order, so each mTexConns.get(TEX_...) right after an
			// add refers to the texture just added.
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_wood.png"))));
			mTexConns.get(TEX_WOOD).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_steel.png"))));
			mTexConns.get(TEX_STEEL).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_roadway.png"))));
			mTexConns.get(TEX_ROADWAY).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_railway.png"))));
			mTexConns.get(TEX_RAILWAY).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/rope.png"))));
			mTexConns.get(TEX_ROPE).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_roadwaystatic.png"))));
			mTexConns.get(TEX_ROADWAYSTATIC).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/beam_railwaystatic.png"))));
			mTexConns.get(TEX_RAILWAYSTATIC).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			mTexConns.add(new TextureRegion(new Texture(Gdx.files.internal("data/common/joint.png"))));
			mTexConns.get(TEX_JOINT).getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			
		// start with a new empty array, than fill for each stage
			mButtons = new Array<Button>();
}// Stage constructor.
	
	/**
	 * Fills the stage from the SVG. Circles become anchors, start and finish points, or grid
	 * limits; rectangles labelled foreground_ become overlay images. Polylines become ground
	 * edges, fixed way conns or invalid zones. Anchors, ground and way bodies are added to mWorld
	 * at once, so the world must already exist. The restitution argument reaches only the ground
	 * edges.
	 */
	private boolean parseSVG(FileHandle file, float restitution){
		SVG svg = new SVG(file); // contains all points parsed for static bodies.
		mWidth = svg.mWidth;
		mHeight = svg.mHeight;
		mGridOn = 0;
		// Without grid_on or grid_off circles, the grid spans from y 0 to the full stage height.
		mGridOff = svg.mHeight;
		
		int ipos;
		// circles: anchors, starts, finishes and grid limits
		for (int i =0;i<svg.mCircles.size; i++){
			if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("anchor") == 0){
				Anchor anchor = new Anchor(svg.mCircles.get(i).mCenter,mAnchorSize);
				anchor.addToWorld(mWorld);
				mAnchors.add(anchor);
			}
			else if (svg.mCircles.get(i).mLabel.startsWith("start_")){
				// The suffix after start_ is the vehicle index, and a non-numeric suffix makes
				// parseInt throw out of setAsActive. The list grows with zero vectors so indices
				// may appear in any order; start_2 alone gives three entries, of which only the
				// last is set.
				ipos = Integer.parseInt(svg.mCircles.get(i).mLabel.replace("start_", ""));
				while (ipos+1>mStarts.size){
					mStarts.add(new Vector2());
				}
				mStarts.get(ipos).set(svg.mCircles.get(i).mCenter);
			Gdx.app.log("STAGE", "Start "+ipos+": "+svg.mCircles.get(i).mCenter.x+" "+svg.mCircles.get(i).mCenter.y);
			}
			else if (svg.mCircles.get(i).mLabel.startsWith("finish_")){
				ipos = Integer.parseInt(svg.mCircles.get(i).mLabel.replace("finish_", ""));
				while (ipos+1>mFinishes.size){
					mFinishes.add(new Vector2());
				}
				mFinishes.get(ipos).set(svg.mCircles.get(i).mCenter);
			}
			else if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("grid_on") == 0){
				mGridOn = svg.mCircles.get(i).mCenter.y;
			}
			else if (svg.mCircles.get(i).mLabel.compareToIgnoreCase("grid_off") == 0){
				mGridOff = svg.mCircles.get(i).mCenter.y;
			}
		}
		String sfid;
		for (int i =0;i<svg.mRects.size; i++){
			if (svg.mRects.get(i).mLabel.startsWith("foreground_")){
				// foreground texture is taken from data/stages/x/foreground_y.png
				// according to stage and foreground numbers.
				StageForeground sf = new StageForeground();
				sfid = svg.mRects.get(i).mLabel.replace("foreground_", "");
				if (Gdx.files.internal("data/stages/"+mStageNr+"/foreground_"+sfid+".png").exists()){
					sf.mTex = new TextureRegion(new Texture(Gdx.files.internal("data/stages/"+mStageNr+"/foreground_"+sfid+".png")));
				}// if foreground
				else{
					Gdx.app.log("STAGE","foreground ERROR: data/stages/"+mStageNr+"/foreground_"+sfid+".png NOT found"  );
				}
				// The rectangle's mP is used as its centre and mD as its size, so the lower-left
				// drawing corner is the centre minus half the size.
				sf.x = svg.mRects.get(i).mP.x - svg.mRects.get(i).mD.x/2.0f;
				sf.y = svg.mRects.get(i).mP.y - svg.mRects.get(i).mD.y/2.0f;
				sf.mWidth = svg.mRects.get(i).mD.x;
				sf.mHeight = svg.mRects.get(i).mD.y;
				mForegrounds.add(sf);
			}
		}
		// ground, way, invalid points labels.
		for (int i =0;i<svg.mPolys.size; i++){
			if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("ground") == 0){
				// Each consecutive vertex pair becomes one edge, so a polyline of n points gives n
				// - 1 static bodies.
				for (int j =0;j<svg.mPolys.get(i).mVertices.size-1; j++){
					StaticBody staticBody = new StaticBody(StaticBody.StaticBodyType.EDGE,svg.mPolys.get(i).mVertices.get(j),svg.mPolys.get(i).mVertices.get(j+1),0.0f,restitution);
					staticBody.addToWorld(mWorld);
					mStatics.add(staticBody);
				}
			}
			else if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("way") == 0){
				for (int j =0;j<svg.mPolys.get(i).mVertices.size-1; j++){
					// Way segments become static conns of the stage's way type; they join mConns,
					// so updateJoints, checkDuplicateObject and the drawing code see them, while
					// the edit, count and score code skips them as static.
					Conn conn = new Conn((mWayType==WayType.ROADWAY)?Conn.ConnType.STATIC_ROADWAY:Conn.ConnType.STATIC_RAILWAY, svg.mPolys.get(i).mVertices.get(j), svg.mPolys.get(i).mVertices.get(j+1), mWidth);
					conn.addToWorld(mWorld, mRopeMaxForce);
					mConns.add(conn);
				}
			}
			else if (svg.mPolys.get(i).mLabel.compareToIgnoreCase("invalid") == 0){
				Polygon poly = new Polygon();
				for (int j =0;j<svg.mPolys.get(i).mVertices.size; j++){
					poly.mPoints.add(new Vector2(svg.mPolys.get(i).mVertices.get(j)));
				}
				// Repeating the first vertex closes the outline for the point-inside test in
				// isAllowedPoint.
				poly.mPoints.add(new Vector2(svg.mPolys.get(i).mVertices.get(0)));
				mInvalids.add(poly);
			}
		}
		return true;
	}

	/**
	 * Copies the five per-stage limits into the fields read by checkAvailableObjectMaterial, the
	 * button setup and the button counters.
	 */
	private void setMaterialsQuantities(int stageNr){
		mMaxBeamsWood = getStageWoodBeams(stageNr);
		mMaxBeamsSteel = getStageSteelBeams(stageNr);
		mMaxBeamsRailway = getStageRailwayBeams(stageNr);
		mMaxBeamsRoadway = getStageRoadwayBeams(stageNr);
		mMaxRopes = getStageRopes(stageNr);
	}
	
	/**
	 * Sums the lengths of placed, non-static conns of one type; getCurrentScore charges for this
	 * total length.
	 */
	private float getConnsSize(Conn.ConnType type){
		float result = 0f;
		for (int i=0;i<mConns.size; i++){
			if (!mConns.get(i).isStatic()){
				if (mConns.get(i).mType == type){
					result += mConns.get(i).mP1.dst(mConns.get(i).mP2);
				}
			}
		}
		return result;
	}
	
	// score of the whole material allowance of a stage.
	public long getScore(int stageNr){
		// each item counts with the diagonal of its drag matrix as length
		float beamMaxSize = (float)Math.sqrt(mBeamMatrixSize * mBeamMatrixSize + mBeamMatrixSize * mBeamMatrixSize);
		float ropeMaxSize = (float)Math.sqrt(mRopeMatrixSize * mRopeMatrixSize + mRopeMatrixSize * mRopeMatrixSize);
		// Each material contributes count * price plus count * diagonal * price / 50, with each
		// length term truncated to long separately. For stage 1, with 2 roadway and 8 wood beams
		// and a diagonal of sqrt(18) ≈ 4.243, the total is 2000 + 169 + 2000 + 169 = 4338.
		return
		 getStageRoadwayBeams(stageNr) * mValueBeamsRoadway + 
		 (long)(getStageRoadwayBeams(stageNr) * beamMaxSize * mValueBeamsRoadway/50.0f)+
		 getStageRailwayBeams(stageNr) * mValueBeamsRailway+
		 (long)(getStageRailwayBeams(stageNr) * beamMaxSize * mValueBeamsRailway/50.0f)+
		 getStageSteelBeams(stageNr) * mValueBeamsSteel+
		 (long)(getStageSteelBeams(stageNr) * beamMaxSize * mValueBeamsSteel/50.0f)+
		 getStageRopes(stageNr) * mValueRopes+
		 (long)(getStageRopes(stageNr) * ropeMaxSize * mValueRopes/50.0f)+
		 getStageWoodBeams(stageNr) * mValueBeamsWood +
		 (long)(getStageWoodBeams(stageNr) * beamMaxSize * mValueBeamsWood/50.0f)
		;
	}

	/**
	 * Stage maximum minus the cost of what is built: the piece price for each placed conn plus
	 * price times total length / 50 per material, truncated once per material. Placing a 3 m wood
	 * beam costs 250 + 15 = 265 points. Static way segments fall outside the counters and
	 * getConnsSize, so they cost nothing.
	 */
	private long getCurrentScore(){
		// stage score minus the materials used so far
		return
			getScore(mStageNr) -
			(
		 mCurrentBeamsRoadway * mValueBeamsRoadway + 
		 (long)(getConnsSize(Conn.ConnType.ROADWAY) * mValueBeamsRoadway/50.0f)+
		 mCurrentBeamsRailway * mValueBeamsRailway+
		 (long)(getConnsSize(Conn.ConnType.RAILWAY) * mValueBeamsRailway/50.0f)+
		 mCurrentBeamsSteel * mValueBeamsSteel+
		 (long)(getConnsSize(Conn.ConnType.STEEL) * mValueBeamsSteel/50.0f)+
		 mCurrentRopes * mValueRopes+
		 (long)(getConnsSize(Conn.ConnType.ROPE) * mValueRopes/50.0f)+
		 mCurrentBeamsWood * mValueBeamsWood +
		 (long)(getConnsSize(Conn.ConnType.WOOD) * mValueBeamsWood/50.0f)
		)
		;
	}

	/**
	 * A point is allowed unless some invalid polygon contains it; with no invalid zones every
	 * point passes.
	 */
	public boolean isAllowedPoint (Vector2 point){
		// do not allow object points in mInvalids Array zones
		for (int k=0; k<mInvalids.size; k++){
			if (mInvalids.get(k).checkPointInside(point)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Moves the camera by dx, dy world units. Unless mAllowPanToOutside is set, the visible area
	 * stays within 0..viewportWidth and 0..viewportHeight, and clamping applies only on the side
	 * being moved toward. A viewport 40 wide at zoom 0.5 shows 20 m, so x stays within 10..30.
	 */
	public boolean pan(float dx, float dy){
		if (!mAllowPanToOutside){
			if (dx < 0 && mCam.position.x + dx< mCam.viewportWidth/2*mCam.zoom)
				mCam.position.x = mCam.viewportWidth/2*mCam.zoom;
			else if (dx > 0 && mCam.position.x + dx > mCam.viewportWidth - mCam.viewportWidth/2*mCam.zoom)
				mCam.position.x = mCam.viewportWidth - mCam.viewportWidth/2*mCam.zoom;
			else
				mCam.position.x += dx;
			if (dy < 0 && mCam.position.y + dy< mCam.viewportHeight/2*mCam.zoom)
				mCam.position.y = mCam.viewportHeight/2*mCam.zoom;
			else if (dy > 0 && mCam.position.y + dy > mCam.viewportHeight - mCam.viewportHeight/2*mCam.zoom)
				mCam.position.y = mCam.viewportHeight - mCam.viewportHeight/2*mCam.zoom;
			else
				mCam.position.y += dy;
		}
		else {
			mCam.position.x += dx;
			mCam.position.y += dy;
		}
		mCam.update();
		// always returns true
		return true;
	}
	
	// constrained zoom, then pan to clamp the camera position
	public boolean zoom(float x, float y, float factor){
		// A larger zoom shows more of the stage. The lower limit keeps at least 10 m of stage
		// width visible, which is 0.25 when mWidth is 40, and the upper limit of 1 never shows
		// more than the full viewport.
		mCam.zoom += factor;
		if (mCam.zoom * mWidth< 10)
			mCam.zoom = 10.0f/mWidth;
		if (mCam.zoom > 1 )
			mCam.zoom = 1;
		
		// Tiny pans in each direction rerun pan's clamping on both sides, because a changed zoom
		// can leave the old position outside the allowed range.
		pan(0.0000001f,0);
		pan(-0.0000001f,0);
		pan(0,0.0000001f);
		pan(0,-0.0000001f);
		return true;
	}
	
	/**
	 * Shared counters: render() and restore() use these fields rather than local variables.
	 */
	float force;
	int i;
	int j;
	/**
	 * Number of vehicles counted as successful in the current frame; a win needs it to equal the
	 * vehicle count.
	 */
	int winCount;
	boolean winstate;
	
	// strings for lose message bar.
	private String getLoseMessage(int loseCode){
		// Maps a Vehicle lose code to its localized text; any other code gives an empty string.
		String s;
		switch (loseCode) {
		case Vehicle.LOSE_ANTI:
			s = mLang.get("stage_lose_anti");
			break;
		case Vehicle.LOSE_UPSIDE_DOWN_LOAD:
			s = mLang.get("stage_lose_upside_down_load");
			break;
		case Vehicle.LOSE_UPSIDE_DOWN:
			s = mLang.get("stage_lose_upside_down");
			break;
		case Vehicle.LOSE_FALL_LOAD:
			s = mLang.get("stage_lose_fall_load");
			break;
		case Vehicle.LOSE_FALL:
			s = mLang.get("stage_lose_fall");
			break;
		case Vehicle.LOSE_BREAK:
			s = mLang.get("stage_lose_break");
			break;
		default:
			s = "";
			break;
		}
		return s;
	}

	/**
	 * Draws one frame. While simulating it also advances physics one fixed step, breaks
	 * over-stressed joints, checks ropes and vehicles, and decides win or loss. Building mode
	 * shows foregrounds, the grid, conns, anchors, the insert preview or delete rectangle, and
	 * buttons; other states draw vehicles and conns with foregrounds on top. With mDebug set, the
	 * Box2D debug view replaces all sprite drawing.
	 */
	public void render(float deltaTime, SpriteBatch spriteBatch, ImmediateModeRenderer immediateRenderer){
		
		spriteBatch.setProjectionMatrix(mCam.combined);
		if (mState == STATE_SIMULATING){
				// One fixed step of mDeltaTime regardless of the real frame time, with 6 velocity
				// and 6 position iterations.
				mWorld.step(mDeltaTime, 6, 6);
				// check joints for break...
				j=0;
				// A joint breaks when its reaction force exceeds its own limit or its two anchors
				// drift more than mJointMaxDist apart, so a wood-to-wood joint with a 4300 N limit
				// breaks at 4500 N. After a removal the scan restarts at the first joint, and
				// every remaining joint is checked again against the same step.
				while (j<mJoints.size){
					force = mJoints.get(j).mJoint.getReactionForce(mInvDeltaTime).len();
					if (force > mJoints.get(j).mMaxForce ||
							mJoints.get(j).mJoint.getAnchorA().dst(mJoints.get(j).mJoint.getAnchorB()) > mJointMaxDist){
						// set rope null reference in broken ropes from world
						i=0;
						// Rope conns drop their references to this joint before it is destroyed,
						// so no conn keeps a handle to a destroyed joint.
						while (i<mConns.size){
							Conn c = mConns.get(i);
							if (c.mType == Conn.ConnType.ROPE){
								if (mJoints.get(j).mJoint == c.mRopeJoint1){
									c.mRopeJoint1 = null;
								}
								if (mJoints.get(j).mJoint == c.mRopeJoint2){
									c.mRopeJoint2 = null;
								}
							}
							i++;
						}// while i
						mWorld.destroyJoint(mJoints.get(j).mJoint);
						mJoints.removeIndex(j);
						j=0;
					}
					else{
						j++;
					}
					// Peak reaction force over the run, including the forces of joints that just
					// broke; startSimulation resets it.
					if (force > mMaxForceSim){
						mMaxForceSim = force;
					}
				}
				
				// check ropes arrays for connections
				i = 0;
				// Each rope checks its own internal joints with the same inverse time step.
				while (i<mConns.size){
					if (mConns.get(i).mType == Conn.ConnType.ROPE){
						Conn c = mConns.get(i);
						c.checkRopeJoints(mWorld,mInvDeltaTime);
					}
					i++;
				}// while i
				losestate = 0;
				winCount = 0;
				// check falls and winning
				i=0;
				while (i<mVehicles.size){
					Vehicle vehicle = mVehicles.get(i);
					// check joint
					vehicle.checkJoints(mInvDeltaTime);
					// check vehicle & load speed
					vehicle.checkSpeed(mDeltaTime);
					// update smokes
					vehicle.updateSmokes(mDeltaTime);
					
					winstate = vehicle.checkWinState();
					// Only the first non-zero lose code in vehicle order is kept for the message.
					if (losestate == 0){
						losestate = vehicle.checkLoseState();
					}
					// A normal vehicle counts when it reaches its win state; an mAnti vehicle
					// counts when it has not.
					if ((winstate && !vehicle.mAnti) || (!winstate && vehicle.mAnti)){
						winCount++;
					}
				i++;
				}// while (i<mVehicles.size)
				
				// check win condition
				if (winCount == mVehicles.size && mVehicles.size>0){
					// Win is tested before loss, so a frame that meets both conditions counts as a
					// win; the state change also stops physics stepping from the next frame.
					mState = STATE_WIN;
					mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = true ;
					mButtons.get(getButtonByID(BUTTON_MSG)).mColor = new Color(Color.GREEN);
					mButtons.get(getButtonByID(BUTTON_MSG)).mColor.a = 0.75f;
					mButtons.get(getButtonByID(BUTTON_MSG)).mText = mLang.get("stage_great_job");
					
					// Only a score above the lowest stored high score asks for a name. The dialog
					// answers asynchronously, so the score, the structure and the stage are kept
					// as they are at the win, and the name becomes the next default.
					if (mScores.getMinHighScore(true, mStageNr) < getCurrentScore()){
						final long wonScore = getCurrentScore();
						final int wonStageNr = mStageNr;
						final String wonBridge = encodedBridge();
						Gdx.input.getTextInput(new Input.TextInputListener() {
					
							@Override 
							public void input(String name) { 
								mScoresDefaultName = name;
						    	Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
						    	prefs.putString("SCORES_DEFAULT_NAME", mScoresDefaultName);
						    	prefs.flush();
								mScores.saveHiScore(mScoresDefaultName, wonScore, wonStageNr, wonBridge);
								} 
							 
							@Override 
							public void canceled() { 
								} 
							}, mLang.get("stage_new_hiscore"), mScoresDefaultName, ""); 
						// Replaces the generic win text while the name dialog is open.
						mButtons.get(getButtonByID(BUTTON_MSG)).mText = mLang.get("stage_best_builder");
					}
					
					mButtons.get(getButtonByID(BUTTON_MENU)).mVisible = true;
					// stop vehicles sounds.
					for (i=0;i<mVehicles.size;i++){
						mVehicles.get(i).stopSound();
					}
				}// if (winCount == mVehicles.size)
				else if (losestate < 0 && mTimerMsg == null){
					// The state changes at once, so physics stops stepping on the next frame, but
					// the red message and menu button appear 1.5 s later from the timer thread.
					// That thread reads losestate at that moment and clears mTimerMsg when done.
					mState = STATE_LOSE;
					mTimerMsg = new Timer();
					mTimerMsg.schedule(new TimerTask() {
						@Override
						public void run() {
							// ON FAILURE
							mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = true ;
							mButtons.get(getButtonByID(BUTTON_MSG)).mColor = new Color(Color.RED);
							mButtons.get(getButtonByID(BUTTON_MSG)).mColor.a = 0.75f;
							mButtons.get(getButtonByID(BUTTON_MSG)).mText = getLoseMessage(losestate);
							mButtons.get(getButtonByID(BUTTON_MENU)).mVisible = true;
							// Stops vehicles sounds.
							for (int i=0;i<mVehicles.size;i++){
								// Each stopSound is caught separately, so one failing vehicle
								// neither keeps the others playing nor leaves mTimerMsg set.
								try {
									mVehicles.get(i).stopSound();
								} catch (Exception e) {
								}
							}
							mTimerMsg = null;
						}
					}, 1500);// mTimerMsg = new Timer();
				}// else if (losestate < 0)
		}// if (mState == STATE_SIMULATING)
		if (mDebug)
		{
			mRenderer.render(mWorld, mDebugMatrix);
		}
		else{
			spriteBatch.begin();
		    // The background is stretched over the whole stage, mWidth by mHeight, from the
		    // origin.
		    spriteBatch.draw(mTexBackground, 0, 0, 0, 0,mWidth , mHeight, 1, 1, 0.0f);

		    if (mState == STATE_BUILDING){
			    // render foregrounds if not in simulation
				for (i=0;i<mForegrounds.size;i++)
				{
					spriteBatch.draw(mForegrounds.get(i).mTex, mForegrounds.get(i).x,mForegrounds.get(i).y, 0, 0,mForegrounds.get(i).mWidth , mForegrounds.get(i).mHeight, 1, 1, 0.0f);
				}
				
			    if (mShowGrid){
			    	// Columns start at x 1 and step by mGridSize; rows run from mGridOn to
			    	// mGridOff inclusive. The width divided by zoom and then scaled by zoom gives
			    	// each mark a size of mGridPointSize world units.
			    	for (float i=1;i<mWidth;i+=mGridSize){
			    		for (float j=mGridOn;j<=mGridOff;j+=mGridSize){
			    			spriteBatch.draw(mTexGrid, i-mGridPointSize/2,j-mGridPointSize/2, 0, 0,mGridPointSize/mCam.zoom, mGridPointSize/mCam.zoom, mCam.zoom, mCam.zoom, 0.0f);
			    		}
					}// for (float i=1;i<mWidth;i+=mGridSize)
			    }// if (mShowGrid)
			
				
				// A sawtooth between 0.5 and 1.0 that rises 0.5 per second. From 0.9 with
				// deltaTime 0.016 it becomes 0.5 + (0.908 % 0.5) = 0.908; from 0.995 it wraps to
				// 0.5 + (1.003 % 0.5) = 0.503.
				mDrawingJointsHighlightFactor = 0.5f + ((mDrawingJointsHighlightFactor + 0.25f * 2 * deltaTime) % 0.50f);
			// drawing non-rope conns
				for (i=0;i<mConns.size;i++){
					if (mConns.get(i).mType != Conn.ConnType.ROPE){
						mConns.get(i).render(spriteBatch,mTexConns, true, mDrawingJointsHighlightFactor, false);
					}
				}
				// Ropes get their own second pass so they are drawn above every beam.
				for (i=0;i<mConns.size;i++){
					if(mConns.get(i).mType == Conn.ConnType.ROPE){
						mConns.get(i).render(spriteBatch,mTexConns, true, mDrawingJointsHighlightFactor, false);
					}
				}
				for (i=0;i<mAnchors.size;i++){
					mAnchors.get(i).render(spriteBatch,mTexConns.get(TEX_JOINT), mDrawingJointsHighlightFactor);
				}
				// The preview is red when the end is not allowed, green on an existing joint
				// point, and untinted otherwise; the batch colour is reset to white afterwards so
				// later sprites are not tinted.
				if (mStateBuilding == STATE_BUILDING_INSERT){
					if (!mIsAllowedPoint){
						spriteBatch.setColor(Color.RED);
					}
					else if (mIsAnchorEndPoint){
						spriteBatch.setColor(Color.GREEN);
					}
					// The beam preview is a 0.2 m strip pivoting at its left middle (origin 0,
					// 0.1), stretched to the drag length and rotated by the start-to-end angle
					// converted to degrees.
					spriteBatch.draw(mTexBeamDraw,mDrawingStart.x,mDrawingStart.y-0.1f, 0, 0.1f, mDrawingStart.dst(mDrawingEnd), 0.2f , 1, 1, 
							MathUtils.atan2(mDrawingEnd.y-mDrawingStart.y,mDrawingEnd.x-mDrawingStart.x) * MathUtils.radiansToDegrees);
					// Cursor centred on the dragged end, with its size multiplied by the zoom.
					spriteBatch.draw(mTexCursor, mDrawingEnd.x-mCursorSize*mCam.zoom/2,mDrawingEnd.y-mCursorSize*mCam.zoom/2, 0, 0,mCursorSize , mCursorSize, mCam.zoom, mCam.zoom, 0.0f);
					spriteBatch.setColor(Color.WHITE);
				}
				else if (mStateBuilding == STATE_BUILDING_DELETE && mDrawingStart.dst(mDrawingEnd)>mGridSize){
					// The sprite batch is ended while the immediate renderer draws and then
					// restarted. The rectangle is drawn only once it is larger than one grid unit,
					// the same threshold deleteObjects uses to tell a rectangle from a tap.
					spriteBatch.end();
					Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); 
					Gdx.gl.glEnable(GL20.GL_BLEND);
					// A translucent red fill is drawn first, then an opaque red outline over the
					// same four corners.
					immediateRenderer.begin(mCam.combined, GL20.GL_TRIANGLE_FAN);
					immediateRenderer.color(1, 0, 0, 0.4f);
					immediateRenderer.vertex(mDrawingStart.x,mDrawingStart.y, 0);
					immediateRenderer.color(1, 0, 0, 0.4f);
					immediateRenderer.vertex(mDrawingEnd.x,mDrawingStart.y, 0);
					immediateRenderer.color(1, 0, 0, 0.4f);
					immediateRenderer.vertex(mDrawingEnd.x,mDrawingEnd.y, 0);
					immediateRenderer.color(1, 0, 0, 0.4f);
					immediateRenderer.vertex(mDrawingStart.x,mDrawingEnd.y, 0);
					immediateRenderer.end();

					immediateRenderer.begin(mCam.combined, GL20.GL_LINE_LOOP);  
					immediateRenderer.color(1,0,0,1);  
					immediateRenderer.vertex( mDrawingStart.x,mDrawingStart.y, 0);
					immediateRenderer.color(1,0,0,1);  
					immediateRenderer.vertex( mDrawingEnd.x,mDrawingStart.y, 0);
					immediateRenderer.color(1,0,0,1);  
					immediateRenderer.vertex( mDrawingEnd.x,mDrawingEnd.y, 0);
					immediateRenderer.color(1,0,0,1);  
					immediateRenderer.vertex( mDrawingStart.x,mDrawingEnd.y, 0);
					immediateRenderer.color(1,1,1,1);  
					immediateRenderer.end();
					spriteBatch.begin();								
				}
				
				for (i=0;i<mButtons.size;i++)
				{
					if (mButtons.get(i).mId == BUTTON_SCORE){
						// The score text is recomputed every building frame, so it always reflects
						// the current mConns.
						mButtons.get(i).mText = getCurrentScore()+"";
					}
					mButtons.get(i).render(spriteBatch, mCam, mFont48);
				}
		    }
		    else{ //(mState != STATE_BUILDING)
				// render vehicles
				for (i=0;i<mVehicles.size;i++)
				{
					mVehicles.get(i).render(spriteBatch);
				}
			// drawing roadway & railway conns
				for (i=0;i<mConns.size;i++){
					// Simulation draw order is vehicles, road and rail beams, other non-rope
					// conns, ropes, anchors, and foregrounds last so they cover the bridge.
					if (	mConns.get(i).mType == Conn.ConnType.ROADWAY ||
									mConns.get(i).mType == Conn.ConnType.RAILWAY
									)
						mConns.get(i).render(spriteBatch,mTexConns, false, 0.0f, true);
				}
			// drawing the other conns except ropes
				for (i=0;i<mConns.size;i++){
					if (mConns.get(i).mType != Conn.ConnType.ROADWAY && 
							    mConns.get(i).mType != Conn.ConnType.RAILWAY &&
							    mConns.get(i).mType != Conn.ConnType.ROPE){
						mConns.get(i).render(spriteBatch,mTexConns, false, 0.0f, true);
					}
				}
				for (i=0;i<mConns.size;i++){
					if(mConns.get(i).mType == Conn.ConnType.ROPE){
						mConns.get(i).render(spriteBatch,mTexConns, false, 0.0f, true);
					}
				}
				for (i=0;i<mAnchors.size;i++){
					mAnchors.get(i).render(spriteBatch,mTexConns.get(TEX_JOINT), 0.5f);
				}
				 // render foregrounds if in simulation
				for (i=0;i<mForegrounds.size;i++)
				{
					spriteBatch.draw(mForegrounds.get(i).mTex, mForegrounds.get(i).x,mForegrounds.get(i).y, 0, 0,mForegrounds.get(i).mWidth , mForegrounds.get(i).mHeight, 1, 1, 0.0f);
				}
				// render buttons
		    	for (i=0;i<mButtons.size;i++)
				{
					mButtons.get(i).render(spriteBatch, mCam, mFont48);
				}
		    }// (mState == STATE_BUILDING)
			// render frames per second
			if (mShowFPS){
		    	Utils.renderText(spriteBatch, mFont48, ""+Gdx.graphics.getFramesPerSecond(), 0.5f * mCam.zoom, mCam.position.x-mCam.viewportWidth/2+0.0f * mCam.zoom+(mCam.viewportWidth - mCam.viewportWidth * mCam.zoom)/2f , mCam.position.y-mCam.viewportHeight/2+(mCam.viewportHeight)* mCam.zoom +(mCam.viewportHeight - mCam.viewportHeight * mCam.zoom)/2f, WoodBridges.TextAlign.TEXT_ALIGN_LEFT, WoodBridges.TextAlign.TEXT_ALIGN_TOP);
			}
			spriteBatch.end();
		}
	}// render
	
	/**
	 * ID of the button under the finger at touchDown, or -1. touchDragged resets it when the
	 * finger leaves that button, and touchUp runs a button action only when the finger lifts on
	 * the same button.
	 */
	private int mButtonDown;
	private final int 
			BUTTON_PLAY = 0,
			BUTTON_ZOOMIN = 1,
			BUTTON_ZOOMOUT = 2,
			BUTTON_DELETE= 3, 
			BUTTON_UNDO = 4,
			BUTTON_MENU = 5,
			BUTTON_BEAMSTEEL = 6,
			BUTTON_BEAMWOOD = 7,
			BUTTON_RAILWAY = 8,
			BUTTON_ROADWAY = 9,
			BUTTON_ROPE = 10,
			BUTTON_CANCEL = 11,
			BUTTON_SCORE = 12,
			BUTTON_MSG = 13;

	/**
	 * Rebuilds the world from the stored conns so every run starts from the placed layout. It then
	 * adds fresh vehicles, moves them to their starts and creates the joints; mMaxForceSim
	 * restarts at 0.
	 */
	public void startSimulation(){
		resetWorld();
		addVehicles();
		mWorld.clearForces();
		int i;
		for (i=0; i<mVehicles.size; i++){
			mVehicles.get(i).resetToStart(true);
		}
		updateJoints();
		mMaxForceSim = 0f;
		mWorld.clearForces();
		Utils.logMEM();	
	}
	/**
	 * Returns vehicles and conns to their start poses and destroys the joints without rebuilding
	 * the world; the next startSimulation rebuilds it anyway.
	 */
	public void stopSimulation(){
		mWorld.clearForces();
		int i;
		for (i=0; i<mVehicles.size; i++){
			mVehicles.get(i).resetToStart(false);
		}
		clearJoints();
		for (i=0; i<mConns.size; i++){
			mConns.get(i).resetToStart(false);
		}
	}

	/**
	 * Joins two bodies with a free revolute joint at pos and registers it with its break force. It
	 * returns null and creates nothing when any joint already links the two bodies, checked in
	 * both bodies' joint lists. updateJoints relies on this, since it visits each pair twice.
	 */
	private RevoluteJoint addJoint(Body body1, Body body2, Vector2 pos, float maxForce, boolean connectingToRope){
		Array<JointEdge> joints1 = body1.getJointList();
		Array<JointEdge> joints2 = body2.getJointList();
		RevoluteJoint revoluteJoint = null;
// join the bodies only if they are not already joined
		int i=0;
		while (i<joints1.size){
			if (joints1.get(i).joint.getBodyA().equals(body2) || joints1.get(i).joint.getBodyB().equals(body2)){
				return revoluteJoint;
			}
			i++;
		}// while(i<joints1.size)
		i = 0;
		while (i<joints2.size){
			if (joints2.get(i).joint.getBodyA().equals(body1) || joints2.get(i).joint.getBodyB().equals(body1)){
				return revoluteJoint;
			}
			i++;
		}// while(i<joints2.size)

		RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
		// initialize definition of revolute joint
		Vector2 p = new Vector2(pos);
		revoluteJointDef.initialize(body1, body2, p);
		revoluteJoint = (RevoluteJoint)mWorld.createJoint(revoluteJointDef);
		// No motor and no limits: the joint only passes forces, which render reads to decide
		// whether it breaks.
		revoluteJoint.setMotorSpeed(0);
		revoluteJoint.setMaxMotorTorque(0);
		revoluteJoint.enableLimit(false);
		revoluteJoint.enableMotor(false);
		mJoints.add(new StageJoint(revoluteJoint, maxForce));
		return revoluteJoint;
	}
	
	/**
	 * Material categories used to pick break forces; ANCHOR and WAY stand for fixed points.
	 */
	public enum ObjectType {
	    BEAM_WOOD, BEAM_STEEL, BEAM_ROADWAY, BEAM_RAILWAY, ROPE, ANCHOR, WAY
	}
	
	/**
	 * Maps a conn to its force category. Any static conn counts as WAY whatever its type, and a
	 * type without a case gives null.
	 */
	private ObjectType connTypeToObjectType(Conn con){
		ObjectType result = null;
		switch (con.mType) {
		case ROADWAY:
			result = ObjectType.BEAM_ROADWAY;
			break;
		case  RAILWAY:
			result = ObjectType.BEAM_RAILWAY;
			break;
		case WOOD:
			result = ObjectType.BEAM_WOOD;
			break;
		case  STEEL:
			result = ObjectType.BEAM_STEEL;
			break;
		case ROPE:
			result = ObjectType.ROPE;
			break;
		default:
			break;
		}
		if (con.isStatic()){
			result = ObjectType.WAY;
		}
		return result;
	}
	
	/**
	 * Break force between two categories: mMaxForce times the mean of their factors, with ANCHOR
	 * and WAY counting as 1, times the stage factor. Steel with wood gives 8600 * (0.9 + 0.5) / 2
	 * = 6020, a rope on an anchor 8600 * (0.4 + 1) / 2 = 6020, and two wood beams 4300. Pairs
	 * without a case, such as WAY first or ANCHOR with ANCHOR, give 0.
	 */
	private float getMaxForce(ObjectType type1, ObjectType type2){
		float result = 0f;
		switch (type1) {
		case BEAM_STEEL:
			switch (type2) {
			case BEAM_STEEL:
				result = mMaxForce * mConnSteelForceFactor;
				break;
			case BEAM_WOOD:
				result = mMaxForce * (mConnSteelForceFactor+mBeamWoodForceFactor)/2f;
				break;
			case BEAM_ROADWAY:
				result = mMaxForce * (mConnSteelForceFactor+mBeamRoadwayForceFactor)/2f;
				break;
			case BEAM_RAILWAY:
				result = mMaxForce * (mConnSteelForceFactor+mBeamRailWayForceFactor)/2f;
				break;
			case ROPE:
				result = mMaxForce * (mConnSteelForceFactor+mRopeForceFactor)/2f;
				break;
			case ANCHOR:
				result = mMaxForce * (mConnSteelForceFactor+1)/2f;
				break;
			case WAY:
				result = mMaxForce * (mConnSteelForceFactor+1)/2f;
				break;
			}
			break;
		case BEAM_WOOD:
			switch (type2) {
			case BEAM_STEEL:
				result = mMaxForce * (mConnSteelForceFactor+mBeamWoodForceFactor)/2f;
				break;
			case BEAM_WOOD:
				result = mMaxForce * mBeamWoodForceFactor;
				break;
			case BEAM_ROADWAY:
				result = mMaxForce * (mBeamWoodForceFactor+mBeamRoadwayForceFactor)/2f;
				break;
			case BEAM_RAILWAY:
				result = mMaxForce * (mBeamWoodForceFactor+mBeamRailWayForceFactor)/2f;
				break;
			case ROPE:
				result = mMaxForce * (mBeamWoodForceFactor+mRopeForceFactor)/2f;
				break;
			case ANCHOR:
				result = mMaxForce * (mBeamWoodForceFactor+1)/2f;
				break;
			case WAY:
				result = mMaxForce * (mBeamWoodForceFactor+1)/2f;
				break;
			}
			break;
		case BEAM_ROADWAY:
			switch (type2) {
			case BEAM_STEEL:
				result = mMaxForce * (mConnSteelForceFactor+mBeamRoadwayForceFactor)/2f;
				break;
			case BEAM_WOOD:
				result = mMaxForce * (mBeamRoadwayForceFactor+mBeamWoodForceFactor)/2f;
				break;
			case BEAM_ROADWAY:
				result = mMaxForce * mBeamRoadwayForceFactor;
				break;
			case BEAM_RAILWAY:
				result = mMaxForce * (mBeamRoadwayForceFactor+mBeamRailWayForceFactor)/2f;
				break;
			case ROPE:
				result = mMaxForce * (mBeamRoadwayForceFactor+mRopeForceFactor)/2f;
				break;
			case ANCHOR:
				result = mMaxForce * (mBeamRoadwayForceFactor+1)/2f;
				break;
			case WAY:
				result = mMaxForce * (mBeamRoadwayForceFactor+1)/2f;
				break;
			}
			break;
		case BEAM_RAILWAY:
			switch (type2) {
			case BEAM_STEEL:
				result = mMaxForce * (mConnSteelForceFactor+mBeamRailWayForceFactor)/2f;
				break;
			case BEAM_WOOD:
				result = mMaxForce * (mBeamRailWayForceFactor+mBeamWoodForceFactor)/2f;
				break;
			case BEAM_ROADWAY:
				result = mMaxForce * (mBeamRailWayForceFactor+mBeamRoadwayForceFactor)/2f;
				break;
			case BEAM_RAILWAY:
				result = mMaxForce * mBeamRailWayForceFactor;
				break;
			case ROPE:
				result = mMaxForce * (mBeamRailWayForceFactor+mRopeForceFactor)/2f;
				break;
			case ANCHOR:
				result = mMaxForce * (mBeamRailWayForceFactor+1)/2f;
				break;
			case WAY:
				result = mMaxForce * (mBeamRailWayForceFactor+1)/2f;
				break;
			}		
			break;
		case ROPE:
			switch (type2) {
			case BEAM_STEEL:
				result = mMaxForce * (mConnSteelForceFactor+mRopeForceFactor)/2f;
				break;
			case BEAM_WOOD:
				result = mMaxForce * (mRopeForceFactor+mBeamWoodForceFactor)/2f;
				break;
			case BEAM_ROADWAY:
				result = mMaxForce * (mRopeForceFactor+mBeamRoadwayForceFactor)/2f;
				break;
			case BEAM_RAILWAY:
				result = mMaxForce * (mRopeForceFactor+mBeamRailWayForceFactor)/2f;
				break;
			case ROPE:
				result = mMaxForce * mRopeForceFactor;
				break;
			case ANCHOR:
				result = mMaxForce * (mRopeForceFactor+1)/2f;
				break;
			case WAY:
				result = mMaxForce * (mRopeForceFactor+1)/2f;
				break;
			}		
			break;
		case ANCHOR:
			switch (type2) {
			case BEAM_STEEL:
				result = mMaxForce * (1+mConnSteelForceFactor)/2f;
				break;
			case BEAM_WOOD:
				result = mMaxForce * (1+mBeamWoodForceFactor)/2f;
				break;
			case BEAM_ROADWAY:
				result = mMaxForce * (1+mBeamRoadwayForceFactor)/2f;
				break;
			case BEAM_RAILWAY:
				result = mMaxForce * (1+mBeamRailWayForceFactor)/2f;
				break;
			case ROPE:
				result = mMaxForce * (1+mRopeForceFactor)/2f;
				break;
			default:
				break;
			}					
			break;
		default:
			break;
		}
		return  mMaxForceFactor * result;
	}// maxForce
	
	/**
	 * Collects every distinct anchor position and conn endpoint by exact coordinate match. This
	 * works because placed endpoints are rounded to whole meters or copied from existing points.
	 */
	private void updateJointsDrawing(){
		mJointsDrawing.clear();
		boolean found;
		int i, j;
		for (i=0; i<mAnchors.size; i++){
			mJointsDrawing.add(new Vector2(mAnchors.get(i).mP));
		}
		for (i=0; i<mConns.size; i++){
			found = false;
			for (j=0; j<mJointsDrawing.size; j++){
				if (mJointsDrawing.get(j).x == mConns.get(i).mP1.x && mJointsDrawing.get(j).y == mConns.get(i).mP1.y){
					found = true;
				}
			}
			if (!found){
				mJointsDrawing.add(new Vector2(mConns.get(i).mP1));
			}
			found = false;
			for (j=0; j<mJointsDrawing.size; j++){
				if (mJointsDrawing.get(j).x == mConns.get(i).mP2.x && mJointsDrawing.get(j).y == mConns.get(i).mP2.y){
					found = true;
				}
			}
			if (!found){
				mJointsDrawing.add(new Vector2(mConns.get(i).mP2));
			}
		}
	}

	/**
	 * Destroys every registered joint in the world and empties the list; it must run while the
	 * joints' world still exists.
	 */
	private void clearJoints(){
		for (int i=0; i<mJoints.size; i++){	
			Joint joint = mJoints.get(i).mJoint;
			mWorld.destroyJoint(joint);
		}
		mJoints.clear();
	}
	
	/**
	 * Creates the joints for a simulation from exact position matches. Each anchor is joined to
	 * every placed beam with an end on it and to a rope's first or last segment there, and rope
	 * joints are recorded in mRopeJoint1 or mRopeJoint2. Then both ends of each placed conn are
	 * compared with the ends of every other conn; a rope contributes its first segment at its
	 * start and its last segment at its end.
	 */
	private void updateJoints(){
		clearJoints();
		int i, j =0;
		for (i=0; i<mAnchors.size; i++){
			Body body = mAnchors.get(i).mBody;
			Vector2 pos = body.getPosition();
			for (j=0;j<mConns.size; j++){
				if (mConns.get(j).mType != Conn.ConnType.ROPE){
					if (!mConns.get(j).isStatic()){
						Vector2 p1 = mConns.get(j).mP1;
						Vector2 p2 = mConns.get(j).mP2;
						if ((pos.x == p1.x && pos.y == p1.y) || (pos.x == p2.x && pos.y == p2.y)){
							addJoint(body, mConns.get(j).mBody, pos, getMaxForce(ObjectType.ANCHOR, connTypeToObjectType(mConns.get(j))), false);
						}	
					}
				}
				else{// rope
					// A rope's end points come from its first and last segments; a single-segment
					// rope is checked only through the first.
					Vector2 p1 = mConns.get(j).mRopeSegments.get(0).mP1;
					Vector2 p2 = mConns.get(j).mRopeSegments.get(0).mP2;
					if ((pos.x == p1.x && pos.y == p1.y) || (pos.x == p2.x && pos.y == p2.y)){
						RevoluteJoint rj = addJoint(body, mConns.get(j).mRopeSegments.get(0).mBody, pos, getMaxForce(ObjectType.ANCHOR, connTypeToObjectType(mConns.get(j))), true);
						if (rj!= null){mConns.get(j).mRopeJoint1 = rj;}
					}
					if (mConns.get(j).mRopeSegments.size>1){
						p1 = mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mP1;
						p2 = mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mP2;
						if ((pos.x == p1.x && pos.y == p1.y) || (pos.x == p2.x && pos.y == p2.y)){
							RevoluteJoint rj = addJoint(body, mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mBody, pos, getMaxForce(ObjectType.ANCHOR, connTypeToObjectType(mConns.get(j))), true);
							if (rj!= null){mConns.get(j).mRopeJoint2 = rj;}
						}
					}
				}// if anchor point is on rope end
			}// for (j=0;j<mConns.size; j++)
		}// for (i=0; i<mAnchors.size; i++)
	// connections
		for (i=0;i<mConns.size; i++){
			if (!mConns.get(i).isStatic()){
				Body body, body1, body2;
				Vector2 pos1, pos2;
				if (mConns.get(i).mType != Conn.ConnType.ROPE){
					body = mConns.get(i).mBody;
					body1=null;
					body2=null;
					pos1 = mConns.get(i).mP1;
					pos2 = mConns.get(i).mP2;
				}
				else{
					body = null;
					body1 = mConns.get(i).mRopeSegments.get(0).mBody;
					body2 = mConns.get(i).mRopeSegments.get(mConns.get(i).mRopeSegments.size-1).mBody;
					pos1 = mConns.get(i).mRopeSegments.get(0).mP1;
					pos2 = mConns.get(i).mRopeSegments.get(mConns.get(i).mRopeSegments.size-1).mP2;
				}
				for (j=0;j<mConns.size; j++){
					// Each pair is visited as (i, j) and again as (j, i). addJoint returns null on
					// the second visit, so a rope's joint reference is stored only on the visit
					// that actually creates the joint.
					if (j!=i){
						if (mConns.get(j).mType != Conn.ConnType.ROPE){
							if (!mConns.get(j).isStatic()){
								Vector2 p1 = mConns.get(j).mP1;
								Vector2 p2 = mConns.get(j).mP2;
								if ((pos1.x== p1.x && pos1.y == p1.y) || (pos1.x == p2.x && pos1.y == p2.y)){
									RevoluteJoint rj = addJoint((mConns.get(i).mType != Conn.ConnType.ROPE)?body:body1, 
														mConns.get(j).mBody, pos1, 
														getMaxForce(connTypeToObjectType(mConns.get(j)), connTypeToObjectType(mConns.get(i))), 
														(mConns.get(i).mType == Conn.ConnType.ROPE));
									if (rj!= null){
										if (mConns.get(i).mType == Conn.ConnType.ROPE)
										{
											mConns.get(i).mRopeJoint1 = rj;
										}
									}
								}
								if ((pos2.x== p1.x && pos2.y == p1.y) || (pos2.x == p2.x && pos2.y == p2.y)){
									RevoluteJoint rj = addJoint((mConns.get(i).mType != Conn.ConnType.ROPE)?body:body2, 
														mConns.get(j).mBody, pos2, 
														getMaxForce(connTypeToObjectType(mConns.get(j)), connTypeToObjectType(mConns.get(i))), 
														(mConns.get(i).mType == Conn.ConnType.ROPE));
									if (rj!= null){
										if (mConns.get(i).mType == Conn.ConnType.ROPE)
										{
											mConns.get(i).mRopeJoint2 = rj;
										}
									}
								}
							}// if (!mConns.get(j).isStatic())
						}// if (mConns.get(j).mType != Conn.ConnType.ROPE)
						else{//rope
							// Against a rope j, i's start is tested against j's start and end,
							// then i's end the same way, each time joining to the matching end
							// segment of j.
							Vector2 p1 = mConns.get(j).mRopeSegments.get(0).mP1;
							Vector2 p2 = mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size - 1).mP2;
							if ((pos1.x== p1.x && pos1.y == p1.y)){
								RevoluteJoint rj = addJoint((mConns.get(i).mType != Conn.ConnType.ROPE)?body:body1, 
													mConns.get(j).mRopeSegments.get(0).mBody, pos1, 
													getMaxForce(connTypeToObjectType(mConns.get(j)), connTypeToObjectType(mConns.get(i))), true);
								if (rj!= null){
									if (mConns.get(i).mType == Conn.ConnType.ROPE)
									{
										mConns.get(i).mRopeJoint1 = rj;
									}
								}
							}
							if ((pos1.x== p2.x && pos1.y == p2.y)){
								RevoluteJoint rj = addJoint((mConns.get(i).mType != Conn.ConnType.ROPE)?body:body1, 
													mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mBody, pos1, 
													getMaxForce(connTypeToObjectType(mConns.get(j)), connTypeToObjectType(mConns.get(i))), true);
								if (rj!= null){
									if (mConns.get(i).mType == Conn.ConnType.ROPE)
									{
										mConns.get(i).mRopeJoint1 = rj;
									}
								}
							}
							if ((pos2.x== p1.x && pos2.y == p1.y)){
								RevoluteJoint rj = addJoint((mConns.get(i).mType != Conn.ConnType.ROPE)?body:body2, 
													mConns.get(j).mRopeSegments.get(0).mBody, pos2, 
													getMaxForce(connTypeToObjectType(mConns.get(j)), connTypeToObjectType(mConns.get(i))), true);
								if (rj!= null){
									if (mConns.get(i).mType == Conn.ConnType.ROPE)
									{
										mConns.get(i).mRopeJoint2 = rj;
									}
								}
							}
							if ((pos2.x== p2.x && pos2.y == p2.y)){
								RevoluteJoint rj = addJoint((mConns.get(i).mType != Conn.ConnType.ROPE)?body:body2, 
													mConns.get(j).mRopeSegments.get(mConns.get(j).mRopeSegments.size-1).mBody, pos2, 
													getMaxForce(connTypeToObjectType(mConns.get(j)), connTypeToObjectType(mConns.get(i))), true);
								if (rj!= null){
									if (mConns.get(i).mType == Conn.ConnType.ROPE)
									{
										mConns.get(i).mRopeJoint2 = rj;
									}
								}
							}
						}// else rope
					}
				}// for (j==...... mConns.size; j++)
			}
		}
	}
	
	/**
	 * True when pos is an anchor or an endpoint of a placed conn; static way ends are not counted.
	 */
	public boolean isAnchorBeamEndPoint(Vector2 pos){
		int i;
		for (i=0; i<mAnchors.size; i++){
			Vector2 anchorPos = mAnchors.get(i).mP;
			if (anchorPos.x == pos.x && anchorPos.y == pos.y){
				return true;
			}
		}
		for (i=0; i<mConns.size; i++){
			if (!mConns.get(i).isStatic()){
				Vector2 anchorPos = mConns.get(i).mP1;
				if (anchorPos.x == pos.x && anchorPos.y == pos.y){
					return true;
				}
				anchorPos = mConns.get(i).mP2;
				if (anchorPos.x == pos.x && anchorPos.y == pos.y){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Like isAnchorBeamEndPoint but only for anchors.
	 */
	public boolean isAnchorPoint(Vector2 pos){
		int i;
		for (i=0; i<mAnchors.size; i++){
			Vector2 anchorPos = mAnchors.get(i).mP;
			if (anchorPos.x == pos.x && anchorPos.y == pos.y){
				return true;
			}
		}
		return false;
	}

	/**
	 * Rounds the touch to whole meters and looks for the nearest anchor or conn endpoint, static
	 * ones included, within max(3 * zoom, 1) m; if one is found, the preview start and end are set
	 * to it. At zoom 0.25 the radius is 1 m, at zoom 1 it is 3 m. Only strictly closer points
	 * replace a match, so on a tie the first one found wins.
	 */
	public boolean checkAnchorConnHit(Vector3 testPos){
		float maxDist = (mBeamMatrixSize * mCam.zoom > 1? mBeamMatrixSize * mCam.zoom : 1.0f);
		float dist = maxDist;
		Vector2 pos = new Vector2(Math.round(testPos.x),Math.round(testPos.y));
		int i;
		for (i=0; i<mAnchors.size; i++){
			Vector2 anchorPos = mAnchors.get(i).mP;
			if (anchorPos.dst(pos) < dist){
				dist = anchorPos.dst(pos);
				mDrawingStart.set(anchorPos);
				mDrawingEnd.set(anchorPos);
			}
		}
		for (i=0; i<mConns.size; i++){
			Vector2 anchorPos = mConns.get(i).mP1;
			if (anchorPos.dst(pos) < dist){
				dist = anchorPos.dst(pos);
				mDrawingStart.set(anchorPos);
				mDrawingEnd.set(anchorPos);
			}
			anchorPos = mConns.get(i).mP2;
			if (anchorPos.dst(pos) < dist){
				dist = anchorPos.dst(pos);
				mDrawingStart.set(anchorPos);
				mDrawingEnd.set(anchorPos);
			}
		}
		return (dist< maxDist);
	}


	/**
	 * True when any conn, static or placed, already spans the same two points in either direction.
	 */
	private boolean checkDuplicateObject(Vector2 p1, Vector2 p2){
		for (int i=0; i<mConns.size; i++){
			Vector2 op1 = mConns.get(i).mP1;
			Vector2 op2 = mConns.get(i).mP2;
			if (op1.x == p1.x && op1.y == p1.y && op2.x == p2.x && op2.y == p2.y){
				return true;
			}
			else{
				if (op1.x == p2.x && op1.y == p2.y && op2.x == p1.x && op2.y == p1.y){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each axis is kept within 3 m for beams or 10 m for ropes, and the end is then rounded to
	 * whole meters. Start (0,0) with the finger at (5,1) on a beam gives slope 0.2, x clamped to
	 * 3, y 0.6, rounded to (3,1). A vertical drag to (0,5) uses slope 1 and intercept 5; y clamps
	 * to 3 and x stays 0, giving (0,3).
	 */
	public void updateDraggingPoint(Vector3 pos){
		// update mDrawingEnd to suggested point, clamped along the line from mDrawingStart
		float maxSize = (mCurrentObjectType == Conn.ConnType.ROPE)?mRopeMatrixSize:mBeamMatrixSize;
		Vector2 p = new Vector2(pos.x,pos.y);
		float slope = Math.signum(p.y - mDrawingStart.y);
		if (p.x - mDrawingStart.x != 0){
			slope = (p.y - mDrawingStart.y)/(p.x - mDrawingStart.x);
		}
		float intercept = p.y-p.x*slope;
		if (Math.abs(p.x - mDrawingStart.x)> maxSize){
			p.x = mDrawingStart.x + Math.signum(p.x - mDrawingStart.x)*maxSize;
			p.y = p.x*slope+intercept;
		}
		if (Math.abs(p.y - mDrawingStart.y)> maxSize){
			p.y = mDrawingStart.y+Math.signum(p.y-mDrawingStart.y)*maxSize;
			// a vertical beam keeps its x
			if (p.x - mDrawingStart.x != 0)
				p.x = (p.y-intercept)/slope;
		}
		p.set(Math.round(p.x), Math.round(p.y));
		mDrawingEnd.set(p);
		// A zero-length drag counts as allowed and gets no anchor tint; addObject refuses it later
		// because it has no length.
		if (mDrawingStart.x == mDrawingEnd.x && mDrawingStart.y == mDrawingEnd.y){
			mIsAllowedPoint = true;
			mIsAnchorEndPoint = false;
		}else {
			mIsAllowedPoint = isAllowedPoint(p);
			if(mIsAllowedPoint){
				mIsAllowedPoint = (checkDuplicateObject(mDrawingStart, mDrawingEnd))? false:true;
			}
			mIsAnchorEndPoint = isAnchorBeamEndPoint(p);
		}
	}// updateDraggingPoint
	
	/**
	 * Digit written into the saved bridge; codes 0 to 4 must stay in step with intToConnType.
	 * Static types give 0, but encodedBridge skips static conns.
	 */
	private int connTypeToInt(Conn.ConnType type){
		int result=0;
		switch (type) {
		case ROADWAY:
			result = 2;
			break;
		case RAILWAY:
			result = 3;
			break;
		case WOOD:
			result = 0;
			break;
		case STEEL:
			result = 1;
			break;
		case ROPE:
			result = 4;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Inverse of connTypeToInt. An unknown digit loads as WOOD.
	 */
	private Conn.ConnType intToConnType(int v){
		Conn.ConnType result = Conn.ConnType.WOOD;
		switch (v) {
		case 0:
			result = Conn.ConnType.WOOD;
			break;
		case 1:
			result = Conn.ConnType.STEEL;
			break;
		case 2:
			result = Conn.ConnType.ROADWAY;
			break;
		case 3:
			result = Conn.ConnType.RAILWAY;
			break;
		case 4:
			result = Conn.ConnType.ROPE;
			break;
		default:
			break;
		}
		return result;
	}

	// format "LENGTH:TXXYYXXYY:TXXYYXXYY:..." where LENGTH is the length of the rest,
	// T the conn type and XXYY the two end points as two-digit numbers.
	private String encodedBridge(){
		// Only placed conns are written, each as a type digit plus four coordinates truncated to
		// int and zero-padded below 10. A wood beam from (3,5) to (6,5) gives ":003050605:", 11
		// characters, so the result is "11:003050605:". restore checks this length prefix and
		// accepts only nine-character fields.
		String encodedBridge = ":";
		for (int i=0;i<mConns.size; i++){
			Conn c = mConns.get(i);
			if (!c.isStatic()){
				encodedBridge += ""+(connTypeToInt(c.mType))+
						  ((c.mP1.x < 10)?"0":"")+(int)(c.mP1.x)+
						  ((c.mP1.y < 10)?"0":"")+(int)(c.mP1.y)+
						  ((c.mP2.x < 10)?"0":"")+(int)(c.mP2.x)+
						  ((c.mP2.y < 10)?"0":"")+(int)(c.mP2.y)+":"
						  ;
			}
		}// for (i=0;i<mConns.size; i++)
		encodedBridge = encodedBridge.length()+ encodedBridge;
		return encodedBridge;
	}
	/**
	 * Replaces the stage's preferences with the current bridge under MAIN; clearing first also
	 * removes any CONN_n entries.
	 */
	public void save(){
		    Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.stage."+ mStageNr);
		    prefs.clear();
		    prefs.putString("MAIN", encodedBridge());
		    prefs.flush();
	}// save

	/**
	 * Rebuilds the saved bridge through addObject, so every piece passes the same material, zone,
	 * duplicate and size checks and gets mN 0, which keeps it out of undo. The MAIN string is used
	 * when its length prefix matches. Otherwise CONN_0, CONN_1 and so on are read as
	 * "type,x1,y1,x2,y2" until one is missing or malformed.
	 */
	private void restore(){
		    Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.stage."+ mStageNr);
		    String s, ss[];
		    boolean mainFound = false;
		    try {
			    s = prefs.getString("MAIN");
			    if (    s.length()>3 && s.indexOf(":")>-1 &&
		    			    Integer.parseInt(s.substring(0,s.indexOf(":"))) == s.substring(s.indexOf(":")).length()){
					    // split drops the trailing empty field, so ss[0] is the length and ss[1]
					    // onward are the conns. An empty bridge saved as "1:" fails the length
					    // test above, so the CONN_n format is tried instead.
					    ss = s.split(":");
					    if (ss.length > 1){
						mainFound = true;
						for (int i=1;i<ss.length;i++)
						{
							if (ss[i].length()!= 9){
								Gdx.app.log("WOODBRIDGES","ERROR PARSING SAVED BRIDGE.");
							}
							else{
								addObject( intToConnType(Integer.parseInt(ss[i].substring(0, 1)))
								,new Vector2(Float.parseFloat(ss[i].substring(1, 3)) , Float.parseFloat(ss[i].substring(3, 5)))
								,new Vector2(Float.parseFloat(ss[i].substring(5, 7)) , Float.parseFloat(ss[i].substring(7, 9)))
								,false);
							}
						}// for
					    }// if (ss.length > 1)
			    }
		    } catch (Exception e) {
		    	// A failure in the header check leaves mainFound false, so the CONN_n format is
		    	// tried next. A failure after mainFound was set keeps the conns already added and
		    	// skips the CONN_n format.
		    	Gdx.app.log("ERROR LOADING BRIDGE : ", e.getMessage());
		    }
		    if (!mainFound){
			    // older format: one "CONN_n" entry per object
			    for (i=0;i>=0;){
			    	// get string line
			    	s = prefs.getString("CONN_"+i);
			    	// Entries of two characters or fewer end the scan, as does a line without
			    	// exactly five fields.
			    	if (s.length()>2){
			    		ss = s.split(",");
			    		if (ss.length == 5){
			    			// addObject for current line
			    			addObject( intToConnType(Integer.parseInt(ss[0]))
									,new Vector2(Float.parseFloat(ss[1]) , Float.parseFloat(ss[2]))
									,new Vector2(Float.parseFloat(ss[3]) , Float.parseFloat(ss[4]))
									,false);
			    			i++;
			    		}// if ss.length
			    		else{
			    			// TERMINATE LOAD (INVALID ARRAY PARSE)
			    			i=-1;
			    		}
			    	}//if (s.length()>2)
			    	else{
			    		// TERMINATE LOAD (MISSING OR INVALID STRING)
			    		i=-1;
			    	}
			    }
		    }// if (!mainFound)
	}

	/**
	 * True while one more piece of the type fits its limit: with a wood limit of 8 and 8 placed, 9
	 * > 8 gives false. Static and other unlisted types fall to the default case and are refused.
	 */
	public boolean checkAvailableObjectMaterial(Conn.ConnType type){
		boolean result = true;
		switch (type) {
		case ROADWAY:
			if (mCurrentBeamsRoadway + 1 > mMaxBeamsRoadway)
				result = false;
			break;
		case RAILWAY:
			if (mCurrentBeamsRailway + 1 > mMaxBeamsRailway)
				result = false;
			break;
			case WOOD:
				if (mCurrentBeamsWood + 1 > mMaxBeamsWood)
					result = false;
				break;
			case STEEL:
				if (mCurrentBeamsSteel + 1 > mMaxBeamsSteel)
					result = false;
				break;
			case ROPE:
				if (mCurrentRopes + 1 > mMaxRopes)
					result = false;
				break;
			default:
				result = false;
				break;
		}
		
		return result;
	}

	/**
	 * Recounts placed pieces from mConns instead of adjusting counters, then shows the remaining
	 * amount on each material button. Static way conns fall to the default case and are not
	 * counted.
	 */
	private void updateButtonsQuantities(){
		mCurrentBeamsWood=0;
		mCurrentBeamsSteel=0;
		mCurrentRopes=0;
		mCurrentBeamsRoadway=0;
		mCurrentBeamsRailway=0;
		int i;
		for (i=0;i<mConns.size; i++){
			Conn b = mConns.get(i);
			switch (b.mType) {
			case ROADWAY:
				mCurrentBeamsRoadway++;
				break;
			case RAILWAY:
				mCurrentBeamsRailway++;
				break;
				case WOOD:
					mCurrentBeamsWood++;
					break;
				case STEEL:
					mCurrentBeamsSteel++;
					break;
				case ROPE:
					mCurrentRopes++;
					break;
				default:
					break;
			}
		}// for (i=0;i<mConns.size; i++)
		for (i=0;i<mButtons.size;i++)
		{
			Button button = mButtons.get(i);
			switch (button.mId) {
			case BUTTON_BEAMSTEEL:
				button.mText = (mMaxBeamsSteel - mCurrentBeamsSteel)+"";
				break;
			case BUTTON_BEAMWOOD:
				button.mText = (mMaxBeamsWood - mCurrentBeamsWood)+"";
				break;
			case BUTTON_RAILWAY:
				button.mText = (mMaxBeamsRailway - mCurrentBeamsRailway)+"";
				break;
			case BUTTON_ROADWAY:
				button.mText = (mMaxBeamsRoadway - mCurrentBeamsRoadway)+"";
				break;
			case BUTTON_ROPE:
				button.mText = (mMaxRopes - mCurrentRopes)+"";
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Adds a conn only if it has length, material remains, both ends are outside invalid zones, it
	 * duplicates no conn, and each axis span is within 10 m for a rope or 3 m otherwise. A refused
	 * request is only logged.
	 */
	private void addObject(Conn.ConnType type, Vector2 p1, Vector2 p2, boolean undoable){
		// check materials, allowed points, duplicates and maximum size.
		if (p1.dst(p2) > 0 && checkAvailableObjectMaterial(type)
				&& isAllowedPoint(p1) && isAllowedPoint(p2)
				&& !checkDuplicateObject(p1, p2)
				&& (type == Conn.ConnType.ROPE && Math.abs(p1.x-p2.x)<= mRopeMatrixSize && Math.abs(p1.y-p2.y)<= mRopeMatrixSize
				|| type != Conn.ConnType.ROPE && Math.abs(p1.x-p2.x)<= mBeamMatrixSize && Math.abs(p1.y-p2.y)<= mBeamMatrixSize)
				){
			Conn c = new Conn(type,p1,p2,mWidth);
			c.addToWorld(mWorld, mRopeMaxForce);
			if (undoable){
				// max Conn.mN +1
				int maxConn = 0;
				for (int i=0;i<mConns.size; i++){
					if (mConns.get(i).mN > maxConn)
						maxConn = mConns.get(i).mN;
				}
				// Undoable conns get an mN one above the current maximum, so undo removes them
				// newest first; restored conns get 0.
				c.mN = maxConn + 1;
			}
			else
			{
				c.mN = 0;
			}
			mConns.add(c);
			updateJointsDrawing();
			updateButtonsQuantities();
		}
		else{
			Gdx.app.log("ADD OBJECT ERROR : ", type.toString());
		}
	}

	/**
	 * Ignores out-of-range indices and static conns. Otherwise it frees the conn's bodies and
	 * resources, then refreshes the joint markers and counters.
	 */
	private void deleteDrawingObject(int i){
		// only non-static conns can be deleted.
		if (i >= 0 && i < mConns.size && !mConns.get(i).isStatic()){
			mConns.get(i).removeFromWorld(mWorld);
			mConns.get(i).dispose();
			mConns.removeIndex(i);
			updateJointsDrawing();	
			updateButtonsQuantities();
		}
	}
	
	/**
	 * A drag shorter than one grid unit acts as a tap and deletes the nearest placed conn when it
	 * lies within one grid unit. A longer drag deletes every placed conn with an end inside the
	 * rectangle or a segment crossing its border.
	 */
	private void deleteObjects(Vector2 pStart, Vector2 pEnd){
		if (pStart.dst(pEnd)<mGridSize){
			// find conn closest to touched point pStart and remove it if closer than one grid unit.
			// closest point of each segment p1-p2 to the point
				float closestDist = Float.MAX_VALUE;
				Vector2 point = pStart;
				Vector2 closestPoint = new Vector2();
				int iBeam = -1;
				for (int i=0;i<mConns.size; i++){
					if (!mConns.get(i).isStatic()){
						Vector2 p1 = mConns.get(i).mP1;
						Vector2 p2 = mConns.get(i).mP2;
						float xDelta = p2.x - p1.x;
						float yDelta = p2.y - p1.y;
						if ((xDelta == 0) && (yDelta == 0))
						{
							// p2 and p1 are the same point
							closestPoint.set(p1);
						}
						else{
							// u is the projection of the point onto the segment as a fraction of
							// its length, clamped to the ends. Segment (0,0)-(4,0) with point
							// (1,1) gives u = 4 / 16 = 0.25, closest point (1,0) and distance 1,
							// which is not below mGridSize 1, so nothing is deleted.
							float u = ((point.x - p1.x) * xDelta + (point.y - p1.y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);
							if (u < 0){
								closestPoint.set(p1.x, p1.y);
							}
							else if (u > 1){
								closestPoint.set(p2.x, p2.y);
							}
							else{
								closestPoint.set(p1.x + u * xDelta, p1.y + u * yDelta);
							}
						}
						if (closestPoint.dst(point)<closestDist){
							closestDist = closestPoint.dst(point);
							iBeam = i;
						}
					}
				}// for (i=0;i<mConns.size; i++)
				if (iBeam >= 0 && closestDist< mGridSize)
				{
					mConns.get(iBeam).removeFromWorld(mWorld);
					mConns.get(iBeam).dispose();
					mConns.removeIndex(iBeam);
				}
				updateJointsDrawing();	
				updateButtonsQuantities();
		}// if (pStart.dst(pEnd)<mGridSize)
		else{
			// delete all non-static conns inside or crossing the rectangle pStart-pEnd
			Polygon p = new Polygon();
			p.mPoints.add(new Vector2(pStart.x,pStart.y));
			p.mPoints.add(new Vector2(pEnd.x,pStart.y));
			p.mPoints.add(new Vector2(pEnd.x,pEnd.y));
			p.mPoints.add(new Vector2(pStart.x,pEnd.y));
			p.mPoints.add(new Vector2(pStart.x,pStart.y));
			for (int i=0;i<mConns.size; i++){
				if (!mConns.get(i).isStatic()){
					Vector2 p1 = mConns.get(i).mP1;
					Vector2 p2 = mConns.get(i).mP2;// check if points or segment included in rectangle or intersected
					if (p.checkPointInside(p1) || p.checkPointInside(p2) || p.checkSegmentBorderIntersection(p1, p2)){
						mConns.get(i).removeFromWorld(mWorld);
						mConns.get(i).dispose();
						mConns.removeIndex(i);
						// Removal shifts later conns down, so the scan restarts from the first
						// conn after each deletion.
						i=-1;
					}
				}
			}// for (i=0;i<mConns.size; i++)
			updateJointsDrawing();	
			updateButtonsQuantities();
		}
	}// deleteObjects()

	/**
	 * Removes the conn with the highest mN. Only pieces placed by touch get mN above 0, so
	 * restored pieces are never undone, and deleteDrawingObject refuses static conns anyway.
	 */
	private void undo(){
		// remove the conn with the highest mN
		int maxConn = 0, latest = -1;
		for (int i=0;i<mConns.size; i++){
			if (mConns.get(i).mN > maxConn){
				maxConn = mConns.get(i).mN;
				latest=i;
			}
		}
		if (latest>=0){
			deleteDrawingObject(latest);
		}
	}
	
	
	/**
	 * Returns the ID of the first button whose checkPressed reports a hit, or -1; with setPressed
	 * true the hit button is also marked as pressed.
	 */
	private int checkButton(Vector2 point, boolean setPressed){
		for (int i=0;i<mButtons.size; i++)
		{
			if (mButtons.get(i).checkPressed(point, mCam, setPressed)){
				return mButtons.get(i).mId;
			}
		}
		return -1;
	}
	
	private void unPressButtons(){
		for (int i = 0; i< mButtons.size; i++){
			mButtons.get(i).mPressed = false;
		}
	}
	
	/**
	 * Returns -1 when the current stage has no button with that ID.
	 */
	private int getButtonByID(int id){
		int index = -1;
		for (int i=0;i<mButtons.size; i++)
		{
			if (mButtons.get(i).mId == id){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * World-space touch points reused between calls. mTouchDownPoint anchors pans, and together
	 * with mTouchDownPoint1 it gives the starting finger distance of a pinch.
	 */
	private Vector3 mTouchDownPoint = new Vector3();
	private Vector3 mTouchDownPoint1 = new Vector3();
	private Vector3 mTouchUpPoint = new Vector3();
	private Vector3 mDragPoint = new Vector3();
	private Vector3 mDragPoint1 = new Vector3();
    /**
     * With two fingers down it records both world points and switches to zoom mode. Otherwise it
     * converts the touch to world units and presses any button under it. In building mode with no
     * button hit, delete mode starts a rectangle; other modes start inserting when the touch is
     * near a joint point, or pan otherwise.
     */
    public void touchDown (int x, int y, int pointer, int button) {
        
        if (Gdx.input.isTouched(1)) {
        	mCam.unproject(mTouchDownPoint.set(Gdx.input.getX(0), Gdx.input.getY(0), 0));
        	mCam.unproject(mTouchDownPoint1.set(Gdx.input.getX(1), Gdx.input.getY(1), 0));
        	mStateBuilding = STATE_BUILDING_ZOOM;
        }
        else{
        	mCam.unproject(mTouchDownPoint.set(x, y, 0));
        	mButtonDown = checkButton(new Vector2(mTouchDownPoint.x,mTouchDownPoint.y),true);
        	switch (mState) {
    		case STATE_SIMULATING:
    			mDragPoint.set(mTouchDownPoint);
    			break;
			case STATE_BUILDING:
				// only when no button is touched
				if (mButtonDown == -1){
					switch (mStateBuilding) {
					case STATE_BUILDING_DELETE:
						// drawing a first point for a rectangle deleting action
						mDrawingStart.set(mTouchDownPoint.x, mTouchDownPoint.y);
						mDrawingEnd.set(mTouchDownPoint.x, mTouchDownPoint.y);
						break;
					default:
						mIsAnchorEndPoint = false;
						if (checkAnchorConnHit(mTouchDownPoint)){
							updateDraggingPoint(mTouchDownPoint);
							mStateBuilding = STATE_BUILDING_INSERT;
						}
						else {
							mStateBuilding = STATE_BUILDING_PAN;
						}
						break;
					}// switch (mStateBuilding)
				}// if (mButtonDown == -1)	
				break;
			default:
				break;
    		}// switch mState
        }// else 1 finger touch
    }

    
	/**
	 * For a pinch, zoom changes by the drop in finger distance times 0.1 divided by the visible
	 * width, so spreading the fingers gives a negative factor and zooms in. For one finger,
	 * panning moves the camera by the touch-down point minus the current point, which keeps the
	 * world point first touched under the finger.
	 */
	public void touchDragged (int x, int y, int pointer) {
        
        if (Gdx.input.isTouched(1)) {
        	mCam.unproject(mDragPoint.set(Gdx.input.getX(0), Gdx.input.getY(0), 0));
        	mCam.unproject(mDragPoint1.set(Gdx.input.getX(1), Gdx.input.getY(1), 0));
        	mStateBuilding = STATE_BUILDING_ZOOM;
        	// pinch zoom
        	zoom(0,0, (
        			mTouchDownPoint.dst(mTouchDownPoint1)
        			-mDragPoint.dst(mDragPoint1))*0.1f/(mCam.viewportWidth * mCam.zoom)
        	);
        }// is touched(1) two fingers
        else{
        	mCam.unproject(mDragPoint.set(x, y, 0));
        	// Sliding off the pressed button, or onto a different one, cancels the press so no
        	// action runs on release.
        	if (mButtonDown != checkButton(new Vector2(mDragPoint.x,mDragPoint.y),false)){
        		mButtonDown = -1;
				unPressButtons();
        	}
        	switch (mState) {
    		case STATE_SIMULATING:
    			pan(mTouchDownPoint.x-mDragPoint.x,mTouchDownPoint.y-mDragPoint.y);
    			break;
			case STATE_BUILDING:
				if (mButtonDown == -1){
					switch (mStateBuilding) {
					case STATE_BUILDING_PAN:
						// panning
							pan(mTouchDownPoint.x-mDragPoint.x,mTouchDownPoint.y-mDragPoint.y);
						break;
					case STATE_BUILDING_INSERT:
						updateDraggingPoint(mDragPoint);
						break;
					case STATE_BUILDING_ZOOM:
						break;
					case STATE_BUILDING_DELETE:
						// dragging the second point of the deleting rectangle
						mDrawingEnd.set(mDragPoint.x, mDragPoint.y);
						break;
					}
				}// if (mButtonDown == -1)
				break;
			default:
				break;
    		}// switch mState
        }// one finger dragged
    }// touchDragged
    
    /**
     * Returns true when the player leaves a stage while building, after saving and clearing it.
     * During a simulation it returns to building and gives false; in the win or lose state it does
     * nothing.
     */
    public boolean backButton(){
    	boolean result;
		if (mState == STATE_BUILDING){
			save();
			clearObjects();
			result = true;
		}
		else if (mState == STATE_SIMULATING){
			stopSimulation();
			for (int k=0 ; k<mButtons.size; ++k){
				mButtons.get(k).mVisible = true;
			}
			mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
			mButtons.get(getButtonByID(BUTTON_MSG)).mVisible= false ;
			mState = STATE_BUILDING;
			result = false;
		}
		else{
			result = false;
		}
    	return result;
    }

    // returns -1 when the menu button is used, -2 after a won stage is closed, 0 otherwise.
    public int touchUp (int x, int y, int pointer, int button) {
    	// A tap that starts and ends on the same button runs that button's action. Any other
    	// release finishes the current gesture: panning, adding the previewed conn in insert mode,
    	// or deleting in delete mode.
    	int action = 0;
    	mCam.unproject(mTouchUpPoint.set(x, y, 0));
    	int buttonUp = checkButton(new Vector2(mTouchUpPoint.x,mTouchUpPoint.y),false);
    	unPressButtons();
    	if (mButtonDown < 0 || mButtonDown != buttonUp){
        	switch (mState) {
    		case STATE_SIMULATING:
    			pan(mTouchDownPoint.x-mDragPoint.x,mTouchDownPoint.y-mDragPoint.y);
    			break;
			case STATE_BUILDING:
				switch (mStateBuilding) {
				case STATE_BUILDING_PAN:
					pan(mTouchDownPoint.x-mDragPoint.x,mTouchDownPoint.y-mDragPoint.y);
					break;
				case STATE_BUILDING_INSERT:
					updateDraggingPoint(mTouchUpPoint);
					// The end point is recomputed from the release point before adding, and the
					// new conn is undoable.
					addObject(mCurrentObjectType, mDrawingStart, mDrawingEnd, true);
					mStateBuilding = STATE_BUILDING_PAN;
					break;
				case STATE_BUILDING_DELETE:
					deleteObjects(mDrawingStart, mDrawingEnd);
					// Collapsing the rectangle to a point hides it until the next drag.
					mDrawingStart.set(mDrawingEnd);
				}// switch mStateBuilding
				break;
			default:
				break;
    		}// switch mState

    	}// ButtonDown < 0 || mButtonDown != buttonUp
    	else{
    		switch (mButtonDown){
    		// While the simulation runs every button is hidden except CANCEL.
    		case BUTTON_PLAY:
    			startSimulation();
    			for (int k=0 ; k<mButtons.size; ++k){
    				mButtons.get(k).mVisible = false;
    			}
    			mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = true;
    			mState = STATE_SIMULATING;
    			break;
    		case BUTTON_CANCEL:
    			stopSimulation();
    			for (int k=0 ; k<mButtons.size; ++k){
    				mButtons.get(k).mVisible = true;
    			}
    			mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
    			mButtons.get(getButtonByID(BUTTON_MSG)).mVisible = false;
    			mState = STATE_BUILDING;
    			break;
    		case BUTTON_ZOOMIN:
    			zoom(0,0,-0.1f);
    			mStateBuilding = STATE_BUILDING_PAN;
    			break;
    		case BUTTON_ZOOMOUT:
    			zoom(0,0,+0.1f);
    			mStateBuilding = STATE_BUILDING_PAN;
    			break;
    		case BUTTON_DELETE:
			// reset to zero: the distance mDrawingStart ---- mDrawingEnd
    			mDrawingStart.set(mDrawingEnd);
    			mStateBuilding = STATE_BUILDING_DELETE;
    			for (int k=0 ; k<mButtons.size; ++k){
    				mButtons.get(k).mToggleState = false;
    			}
    			mButtons.get(getButtonByID(BUTTON_DELETE)).mToggleState = true;
    			break;
    		case BUTTON_UNDO:
    			undo();
    			mStateBuilding = STATE_BUILDING_PAN;
    			for (int k=0 ; k<mButtons.size; ++k){
    				mButtons.get(k).mToggleState = false;
    			}
    			// After an undo, wood becomes the selected material.
    			mButtons.get(getButtonByID(BUTTON_BEAMWOOD)).mToggleState = true;
    			mCurrentObjectType = Conn.ConnType.WOOD;
    			break;
    		case BUTTON_BEAMSTEEL:
    			mStateBuilding = STATE_BUILDING_PAN;
				mCurrentObjectType = Conn.ConnType.STEEL;
				for (int k=0 ; k<mButtons.size; ++k){
    					mButtons.get(k).mToggleState = false;
    				}
    				mButtons.get(getButtonByID(BUTTON_BEAMSTEEL)).mToggleState = true;
    			break;
    		case BUTTON_BEAMWOOD:
    			mStateBuilding = STATE_BUILDING_PAN;
				mCurrentObjectType = Conn.ConnType.WOOD;
				for (int k=0 ; k<mButtons.size; ++k){
					mButtons.get(k).mToggleState = false;
				}
				mButtons.get(getButtonByID(BUTTON_BEAMWOOD)).mToggleState = true;
				break;
    		case BUTTON_RAILWAY:
    			mStateBuilding = STATE_BUILDING_PAN;
				mCurrentObjectType = Conn.ConnType.RAILWAY;
				for (int k=0 ; k<mButtons.size; ++k){
					mButtons.get(k).mToggleState = false;
				}
				mButtons.get(getButtonByID(BUTTON_RAILWAY)).mToggleState = true;
				break;
    		case BUTTON_ROADWAY:
    			mStateBuilding = STATE_BUILDING_PAN;
				mCurrentObjectType = Conn.ConnType.ROADWAY;
				for (int k=0 ; k<mButtons.size; ++k){
					mButtons.get(k).mToggleState = false;
				}
				mButtons.get(getButtonByID(BUTTON_ROADWAY)).mToggleState = true;
				break;
    		case BUTTON_ROPE:
    			mStateBuilding = STATE_BUILDING_PAN;
				mCurrentObjectType = Conn.ConnType.ROPE;
				for (int k=0 ; k<mButtons.size; ++k){
					mButtons.get(k).mToggleState = false;
				}
				mButtons.get(getButtonByID(BUTTON_ROPE)).mToggleState = true;
				break;
    		case BUTTON_MSG:
    			// After a loss the message tap returns to building with the bridge kept; after a
    			// win it also saves, clears the stage and returns -2.
    			if (mState == STATE_LOSE){
					stopSimulation();
	    			for (int k=0 ; k<mButtons.size; ++k){
	    				mButtons.get(k).mVisible = true;
	    			}
	    			mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
        			mState = STATE_BUILDING;
    			}
    			else if (mState == STATE_WIN)
				{
					stopSimulation();
	    			for (int k=0 ; k<mButtons.size; ++k){
	    				mButtons.get(k).mVisible = true;
	    			}
	    			mButtons.get(getButtonByID(BUTTON_CANCEL)).mVisible = false;
	    			mState = STATE_BUILDING;
	    			save();
					clearObjects();
					// stage won and closed
					action = -2;
				}
    			mButtons.get(getButtonByID(BUTTON_MSG)).mVisible= false ;
    			mButtons.get(getButtonByID(BUTTON_MSG)).mColor= Color.WHITE;
    			break;
			// Saves and clears the stage before the caller leaves it; -1 tells the caller to show
			// the menu.
			case BUTTON_MENU:
				save();
				clearObjects();
				action = -1;
				break;
    		}// switch (buttonDown)
    	}// this will give pressed button action on tap up event
    	return action;
    }
		/**
		 * Pushes mMusicVolume to every vehicle that has music, only when sound is enabled.
		 */
		private void setVehiclesMusicVolume(){
			if (mSound){
				for (int k=0 ; k<mVehicles.size; ++k){
					Vehicle v = mVehicles.get(k);
					if (v.mMusic != null){
						v.mMusic.setVolume(mMusicVolume);
					}
				}	
			}
		}
	
    /**
     * Any key saves the volume and applies it to the current vehicles. + and - step it by 0.1
     * within 0.1 to 1.0, so 0.95 plus 0.1 clamps to 1.0.
     */
    public void keyTyped (char character) {
    	// + and - change the vehicles music volume
    	if (character == '+')
    		mMusicVolume+=0.1f;
    	if (character == '-')	
    		mMusicVolume-=0.1f;
    	if (mMusicVolume > 1.0f){
    		mMusicVolume = 1.0f;
    	}
    	else if (mMusicVolume < 0.1f){
    		mMusicVolume = 0.1f;
    	}
    	Gdx.app.getPreferences("edba.woodbridges.common").putFloat("VEHICLES_MUSIC_VOLUME",mMusicVolume).flush();    
    	setVehiclesMusicVolume();
    }// keyTyped

}//Stage
