/*
 * Plays real stages headlessly. The tests build bridges by dragging between points given in
 * metres, tap on-screen buttons and step the simulation frame by frame. They then check outcome
 * messages, saved preferences, scores, camera limits and resource counts. setUp makes a fresh
 * camera, Scores and Stage for every test, and open() activates a stage and dismisses its start
 * message before any building. Private fields such as mConns, mButtons and mVehicles are read
 * through GdxTestSupport.field, so renaming them breaks these tests. Every outcome is read from
 * the text of button 13, the message bar.
 */
package com.fenrotor.woodbridges;

import static com.fenrotor.woodbridges.GdxTestSupport.drag;
import static com.fenrotor.woodbridges.GdxTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Before;
import org.junit.Test;

public class StageTest
{
	// button centres in the metres of a 40 m wide stage
	static final float[] PLAY = { 1.5f, 22.5f }, MENU = { 38.5f, 22.5f }, MSG = { 20, 7 }, ZOOMIN = { 1, 4 }, ZOOMOUT = { 4, 1 },
			DELETE = { 8.4f, 1 }, UNDO = { 12.4f, 1 }, ROADWAY = { 38, 1 }, WOOD = { 34, 1 };

	OrthographicCamera mCam;
	Scores mScores;
	Stage mStage;
	SpriteBatch mBatch;
	ImmediateModeRenderer20 mRenderer;

	@Before
	public void setUp() throws Exception
	{
		GdxTestSupport.start();
		mCam = new OrthographicCamera();
		mScores = GdxTestSupport.scores();
		mStage = new Stage(true, mCam, (float)GdxTestSupport.WIDTH / GdxTestSupport.HEIGHT, mScores, GdxTestSupport.lang());
		mBatch = new SpriteBatch();
		// A renderer with colours and without normals or texture coordinates, passed to every
		// render call.
		mRenderer = new ImmediateModeRenderer20(false, true, 0);
	}

	void open(int stageNr) throws Exception
	{
		mStage.setAsActive(stageNr);
		// Refreshes the camera's matrices before any tap or drag converts world points through
		// mCam.
		mCam.update();
		tap(MSG);	// hides the stage's start message
	}

	// buttons stay where they are on the screen whatever the zoom: 20 pixels a metre
	int tap(float[] p)
	{
		// For example, MENU at (38.5, 22.5) m becomes pixel (770, HEIGHT - 450); y is flipped
		// because screen y grows downward.
		int x = (int)(p[0] * 20), y = GdxTestSupport.HEIGHT - (int)(p[1] * 20);
		mStage.touchDown(x, y, 0, 0);
		// Returns touchUp's result code; the tests compare it against 0, -1 or -2.
		return mStage.touchUp(x, y, 0, 0);
	}

	void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			// Fixed 1/60 s steps keep the simulated time the same whatever the machine's speed.
			mStage.render(1.0f / 60.0f, mBatch, mRenderer);
			mCam.update();
		}
	}

	Button button(int id)
	{
		Array<Button> buttons = field(mStage, "mButtons");
		for (Button b : buttons)
			if (b.mId == id)
				return b;
		// Returns null for an unknown id, so a wrong id shows up as a NullPointerException in the
		// caller.
		return null;
	}

	String message()
	{
		return button(13).mText;
	}

	int conns()
	{
		return GdxTestSupport.<Array<Conn>>field(mStage, "mConns").size;
	}

	// two roadway beams over a 6 m gap at deck height y, wood from the anchors 3 m below to the middle
	void buildBridge(float y)
	{
		tap(ROADWAY);
		drag(mStage, mCam, 17, y, 20, y);
		drag(mStage, mCam, 20, y, 23, y);
		tap(WOOD);
		drag(mStage, mCam, 17, y - 3, 20, y);
		drag(mStage, mCam, 23, y - 3, 20, y);
	}

	void playUntilMessage() throws InterruptedException
	{
		tap(PLAY);
		untilMessage();
	}

	// runs the simulation until the message bar shows, for at most 8 s
	void untilMessage() throws InterruptedException
	{
		// The first 1200 frames run flat out. After that each frame also sleeps 10 ms, so the
		// wall-clock loss timer can fire before the 8 s deadline.
		long end = System.currentTimeMillis() + 8000;
		// a loss is shown by a timer, at the earliest 4 s after the stage opened
		for (int i = 0; !button(13).mVisible && System.currentTimeMillis() < end; i++)
		{
			frames(1);
			if (i > 1200)
				Thread.sleep(10);
		}
	}

	@Test
	public void deckBridgeWinsAndSavesTheScoreAndTheBridge() throws Exception
	{
		// The mocked Input answers the name prompt with "tester" at once. Gdx.input is put back in
		// finally so a failure cannot leak the mock into other tests.
		Input input = mock(Input.class);
		doAnswer(i -> {
			((Input.TextInputListener)i.getArgument(0)).input("tester");
			return null;
		}).when(input).getTextInput(any(), anyString(), anyString(), anyString());
		Input old = Gdx.input;
		Gdx.input = input;
		try
		{
			open(1);
			buildBridge(10);
			// Stage 1 opens with 2 static conns, so buildBridge must have added exactly 4 beams.
			assertEquals(4, conns() - 2);
			playUntilMessage();
			assertEquals(GdxTestSupport.lang().get("stage_best_builder"), message());
		}
		finally
		{
			Gdx.input = old;
		}
		assertEquals("tester", mScores.getHiScoreName(1, 1, true));
		// The shown place 1 value must equal stage 1's local value in Scores, which is mStages
		// index 0.
		assertEquals(mScores.mStages.get(0).mItems.get(0).mValueLocal, mScores.getHiScoreValue(1, 1, true));
		assertTrue(mScores.getHiScoreValue(1, 1, true) > 0);

		// tapping the message closes the won stage; the bridge is saved and comes back
		assertEquals(-2, tap(MSG));
		// The saved MAIN string is compared whole, so any change to the save format breaks this
		// line.
		assertEquals("41:017072010:023072010:217102010:220102310:", Gdx.app.getPreferences("edba.woodbridges.stage.1").getString("MAIN"));
		open(1);
		// Reopening the stage loads the 4 saved beams plus the 2 static conns.
		assertEquals(6, conns());
		playUntilMessage();
		assertEquals(GdxTestSupport.lang().get("stage_best_builder"), message());
	}

	@Test
	public void emptyGapLosesByAFallAndTheMessageReturnsToBuilding() throws Exception
	{
		open(1);
		playUntilMessage();
		assertEquals(GdxTestSupport.lang().get("stage_lose_fall"), message());
		// Tapping a loss message gives 0, unlike the -2 of a win, shows PLAY (button 0) again and
		// hides button 11.
		assertEquals(0, tap(MSG));
		assertTrue(button(0).mVisible);
		assertFalse(button(11).mVisible);
	}

	@Test
	public void unsupportedDeckBreaksUnderTheCar() throws Exception
	{
		open(1);
		drag(mStage, mCam, 17, 10, 20, 10);
		drag(mStage, mCam, 20, 10, 23, 10);
		tap(PLAY);
		// With only the two unsupported deck beams the run starts with 3 joints; a lower count
		// afterwards shows that the deck broke.
		assertEquals(3, GdxTestSupport.<Array<?>>field(mStage, "mJoints").size);
		untilMessage();
		assertTrue(GdxTestSupport.<Array<?>>field(mStage, "mJoints").size < 3);
		assertEquals(GdxTestSupport.lang().get("stage_lose_fall"), message());
	}

	@Test
	public void antiVehicleThatCrossesLoses() throws Exception
	{
		open(8);
		buildBridge(10);
		// Bridging the second lane at y = 5 as well lets the vehicle that must not cross reach the
		// far side.
		buildBridge(5);		// the police car's lane
		playUntilMessage();
		assertEquals(GdxTestSupport.lang().get("stage_lose_anti"), message());
	}

	@Test
	public void twoWayStageWinsWhenBothLanesAreBridged() throws Exception
	{
		open(11);
		// Stage 11 has lanes at y 10 and 5, and one 3 m roadway beam per lane is enough to win.
		drag(mStage, mCam, 19, 10, 22, 10);
		drag(mStage, mCam, 19, 5, 22, 5);
		playUntilMessage();
		assertEquals(GdxTestSupport.lang().get("stage_best_builder"), message());
	}

	@Test
	public void aRightToLeftCarThatRollsBackIsDrivenOn() throws Exception
	{
		open(11);
		// The second vehicle of stage 11 drives right to left. Giving it a positive x velocity
		// makes it roll back, and a single checkSpeed step must turn it leftward again.
		Vehicle car = GdxTestSupport.<Array<Vehicle>>field(mStage, "mVehicles").get(1);
		car.mParts.first().mBody.setLinearVelocity(3, 0);
		car.checkSpeed(1 / 60f);
		assertTrue(car.mParts.first().mBody.getLinearVelocity().x < 0);
	}

	@Test
	public void aLoadUpsideDownPastTheFinishLoses() throws Exception
	{
		open(2);
		Vehicle car = GdxTestSupport.<Array<Vehicle>>field(mStage, "mVehicles").first();
		Vector2 finish = field(car, "mWinLimit");
		for (VehiclePart part : car.mParts)
		{
			// Each part is moved 5 m past and 1 m above the finish point, and each loaded load is
			// also turned by π. The car is therefore past the finish, but its load is upside down.
			part.mBody.setTransform(finish.x + 5, finish.y + 1, 0);
			for (VehicleLoad load : part.mLoads)
				if (load.mLoaded)
					load.mBody.setTransform(finish.x + 5, finish.y + 1, MathUtils.PI);
		}
		assertFalse(car.checkWinState());
		assertEquals(Vehicle.LOSE_UPSIDE_DOWN_LOAD, car.checkLoseState());
	}

	@Test
	public void everyStageOpensWithAVehicleForEachStartAndFinish() throws Exception
	{
		// Stages 1 to 41 must each have at least one vehicle, and exactly as many starts and
		// finishes as vehicles.
		assertEquals(41, mStage.mMaxStageNr);
		for (int n = 1; n <= 41; n++)
		{
			mStage.setAsActive(n);
			int vehicles = GdxTestSupport.<Array<Vehicle>>field(mStage, "mVehicles").size;
			assertTrue("stage " + n, vehicles > 0);
			assertEquals("stage " + n, GdxTestSupport.<Array<?>>field(mStage, "mStarts").size, vehicles);
			assertEquals("stage " + n, GdxTestSupport.<Array<?>>field(mStage, "mFinishes").size, vehicles);
		}
	}

	@Test
	public void beamsSnapToWholeMetresWithinTheirLimits() throws Exception
	{
		open(1);
		Array<Conn> conns = field(mStage, "mConns");
		// The end at (23.3, 10.2) is about 6.3 m away; the beam is cut to the 3 m limit and
		// snapped to the whole-metre point (20, 10).
		drag(mStage, mCam, 17, 10, 23.3f, 10.2f);		// 3 m at most
		assertEquals(3, conns.size);
		assertEquals(20, conns.peek().mP2.x, 0);
		assertEquals(10, conns.peek().mP2.y, 0);
		drag(mStage, mCam, 20, 10, 17, 10);			// the same beam backwards
		drag(mStage, mCam, 17, 10, 15, 8);			// into the bank's earth
		drag(mStage, mCam, 10, 16, 12, 16);			// far from any anchor: pans
		assertEquals(3, conns.size);
		// From (20, 10) the end (22.6, 10.4) snaps to (23, 10), giving the second roadway beam
		// that the next drag starts from.
		drag(mStage, mCam, 20, 10, 22.6f, 10.4f);
		drag(mStage, mCam, 23, 10, 23.2f, 12.8f);		// a third roadway beam is one too many
		assertEquals(4, conns.size);
		// Button 9 counts the roadway beams left: 0 here means the third one was refused.
		assertEquals("0", button(9).mText);
		tap(WOOD);
		drag(mStage, mCam, 17, 7, 20, 10);
		// 2 roadway beams of 3 m and a wood beam of 4.24 m: 4338 - 2 * (1000 + 60) - (250 + 21)
		frames(1);
		// 4338 - 2120 - 271 = 1947; one frame is rendered first so that the label is refreshed.
		assertEquals("1947", button(12).mText);
	}

	@Test
	public void deleteByTapOrRectangleAndUndo() throws Exception
	{
		open(1);
		buildBridge(10);
		Array<Conn> conns = field(mStage, "mConns");
		tap(UNDO);
		// Undo removes the last wood beam, leaving 5 conns, and the wood counter on button 7 goes
		// back up to 7.
		assertEquals(5, conns.size);
		assertEquals("7", button(7).mText);
		tap(DELETE);
		tap(new float[] { 18.5f, 10.3f });			// near the first roadway beam
		// In delete mode a tap close to a beam removes it, and the roadway counter goes back to 1.
		assertEquals(4, conns.size);
		assertEquals("1", button(9).mText);
		drag(mStage, mCam, 16, 6, 24, 11);			// the rest, ways excepted
		// The rectangle from (16,6) to (24,11) takes every remaining beam, so only the 2 static
		// conns are left.
		assertEquals(2, conns.size);
		assertTrue(conns.get(0).isStatic() && conns.get(1).isStatic());
	}

	@Test
	public void restoresTheOlderConnFormat() throws Exception
	{
		com.badlogic.gdx.Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.stage.1");
		prefs.putString("MAIN", "99:217102010:");		// wrong length: ignored
		prefs.putString("CONN_0", "2,17,10,20,10");
		prefs.putString("CONN_1", "2,20,10,23,10");
		prefs.putString("CONN_3", "2,17,7,20,10");		// after the gap at CONN_2: not read
		prefs.flush();
		open(1);
		// The 2 static conns plus the 2 beams read before the gap; both read beams are roadway, so
		// the roadway counter shows 0.
		assertEquals(4, conns());
		assertEquals("0", button(9).mText);
	}

	@Test
	public void zoomButtonsAndPanStayInsideTheStage() throws Exception
	{
		open(1);
		tap(ZOOMIN);
		assertEquals(0.9f, mCam.zoom, 1e-5);
		for (int i = 0; i < 10; i++)
			tap(ZOOMIN);
		assertEquals(0.25f, mCam.zoom, 1e-5);		// 10 m of 40
		drag(mStage, mCam, 20, 14, 30, 14);		// the left edge stops at 0
		// At zoom 0.25 the view is 10 m wide, so the centre cannot go below 10 / 2 = 5 m.
		assertEquals(5, mCam.position.x, 1e-3);
		for (int i = 0; i < 3; i++)		// dragging the sky down moves the view up
			drag(mStage, mCam, 5, mCam.position.y + 2, 5, mCam.position.y - 2);
		// The view is also a quarter of the stage's height, 6 m, so the 24 m top leaves the centre
		// at 24 - 3 = 21 m.
		assertEquals(21, mCam.position.y, 1e-3);	// the top stops at 24 m
		for (int i = 0; i < 10; i++)
			tap(ZOOMOUT);
		assertEquals(1, mCam.zoom, 1e-5);
		// At zoom 1 the whole 40 m width shows, so the centre is forced back to 20 m.
		assertEquals(20, mCam.position.x, 1e-3);

		// two fingers spread from 100 to 300 pixels apart zoom in
		Input input = mock(Input.class);
		when(input.isTouched(1)).thenReturn(true);
		when(input.getX(0)).thenReturn(300);
		// Mockito gives 400 on the first getX(1) call and 500 on every later one; against finger 0
		// at 300 the gap grows from 100 to 200 pixels, that is from 5 to 10 m.
		when(input.getX(1)).thenReturn(400, 500);
		when(input.getY(anyInt())).thenReturn(200);
		Input old = Gdx.input;
		Gdx.input = input;
		try
		{
			mStage.touchDown(400, 200, 1, 0);
			mStage.touchDragged(500, 200, 1);
		}
		finally
		{
			Gdx.input = old;
		}
		assertEquals(0.9875f, mCam.zoom, 1e-4);		// 1 + (5 m - 10 m) * 0.1 / 40 m
	}

	@Test
	public void backKeyReturnsToBuildingThenSavesAndLeaves() throws Exception
	{
		open(1);
		drag(mStage, mCam, 17, 10, 20, 10);
		tap(PLAY);
		frames(10);
		tap(PLAY);						// CANCEL stands where PLAY was
		assertTrue(button(0).mVisible);
		tap(PLAY);
		frames(10);
		// During a run the back key returns false and restores building with PLAY shown. A second
		// back press while building returns true after saving the one beam and clearing the conns.
		assertFalse(mStage.backButton());
		assertTrue(button(0).mVisible);
		assertTrue(mStage.backButton());
		assertEquals("11:217102010:", Gdx.app.getPreferences("edba.woodbridges.stage.1").getString("MAIN"));
		assertEquals(0, conns());
	}

	@Test
	public void menuButtonSavesAndLeaves() throws Exception
	{
		open(1);
		drag(mStage, mCam, 17, 10, 20, 10);
		// MENU gives -1 and saves the bridge just as the back key does.
		assertEquals(-1, tap(MENU));
		assertEquals("11:217102010:", Gdx.app.getPreferences("edba.woodbridges.stage.1").getString("MAIN"));
	}

	@Test
	public void reopeningAStageReleasesWhatItLoaded() throws Exception
	{
		open(2);
		int textures = Texture.getNumManagedTextures();
		assertEquals(-1, tap(MENU));
		open(2);
		// The managed texture count after leaving and reopening must match, so each opening
		// releases the textures the previous one loaded.
		assertEquals(textures, Texture.getNumManagedTextures());
	}

	@Test
	public void vehiclesHaveMusicOnlyWithSoundOn() throws Exception
	{
		// The sound setting is read when a stage opens, so each open follows the flush just before
		// it.
		Gdx.app.getPreferences("edba.woodbridges.common").putBoolean("SOUND", false).flush();
		open(1);
		assertEquals(null, GdxTestSupport.<Array<Vehicle>>field(mStage, "mVehicles").get(0).mMusic);
		Gdx.app.getPreferences("edba.woodbridges.common").putBoolean("SOUND", true).flush();
		open(1);
		assertTrue(GdxTestSupport.<Array<Vehicle>>field(mStage, "mVehicles").get(0).mMusic != null);
	}

	@Test
	public void plusAndMinusKeysSetTheMusicVolume() throws Exception
	{
		open(1);
		mStage.keyTyped('+');
		com.badlogic.gdx.backends.headless.HeadlessPreferences saved =
				new com.badlogic.gdx.backends.headless.HeadlessPreferences("edba.woodbridges.common", GdxTestSupport.PREFS);
		assertEquals(0.9f, saved.getFloat("VEHICLES_MUSIC_VOLUME"), 1e-5);
		for (int i = 0; i < 12; i++)
			mStage.keyTyped('-');
		saved = new com.badlogic.gdx.backends.headless.HeadlessPreferences("edba.woodbridges.common", GdxTestSupport.PREFS);
		// Twelve presses of '-' from 0.9 stop at 0.1 rather than going down to zero.
		assertEquals(0.1f, saved.getFloat("VEHICLES_MUSIC_VOLUME"), 1e-5);
	}
}
