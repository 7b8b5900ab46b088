/*
 * Drives the main menu with simulated taps and checks the effects: the current stage number, the
 * saved sound setting, which buttons are shown, and the URIs passed to a mocked ActionResolver.
 * setUp restarts the test support and builds a fresh camera, Stage and mock before each test.
 * menu() then builds a Menu over that camera and sets the camera to the menu's 1024-wide view, so
 * the world-space button centres below turn into the right pixels. Button visibility is read
 * straight from the menu's button list by id, and the integer a tap returns is compared as the
 * menu's result code.
 */
package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Array;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
	/**
	 * Passed to both Stage and Menu, and used to derive the camera's viewport height as 1024 /
	 * ASPECT.
	 */
	static final float ASPECT = (float)GdxTestSupport.WIDTH / GdxTestSupport.HEIGHT;
	// button centres in the menu's 1024 wide world
	static final float[] PLAY = { 840, 400 }, SOUND = { 840, 310 }, HELP = { 840, 210 }, EXIT = { 820, 115 }, BACK = { 820, 390 },
			NEXT = { 570, 90 }, PREV = { 110, 90 }, DEV = { 330, 200 }, WB = { 225, 200 };

	OrthographicCamera mCam;
	Stage mStage;
	ActionResolver mResolver;

	@Before
	public void setUp()
	{
		GdxTestSupport.start();
		mCam = new OrthographicCamera();
		mStage = new Stage(true, mCam, ASPECT, GdxTestSupport.scores(), GdxTestSupport.lang());
		mResolver = mock(ActionResolver.class);
	}

	Menu menu(boolean free) throws Exception
	{
		Menu menu = new Menu(mCam, ASPECT, 1024, mStage, GdxTestSupport.scores(), GdxTestSupport.lang(), mResolver, free, true);
		// the camera as render() leaves it
		mCam.viewportWidth = 1024;
		// The view spans x from 0 to 1024 and y from 0 to viewportHeight, centred by the position
		// below, so tap() can map world points to pixels through this camera.
		mCam.viewportHeight = 1024 / ASPECT;
		mCam.position.set(512, mCam.viewportHeight / 2, 0);
		mCam.update();
		return menu;
	}

	int tap(Menu menu, float[] p)
	{
		return GdxTestSupport.tap(menu, mCam, p[0], p[1]);
	}

	static boolean visible(Menu menu, int id)
	{
		Array<Button> buttons = menu.mButtons;
		for (Button b : buttons)
			if (b.mId == id)
				return b.mVisible;
		// Throwing for an unknown id, rather than returning false, makes a wrong id fail the test
		// instead of quietly satisfying an assertFalse.
		throw new IllegalArgumentException();
	}

	@Test
	public void nextAndPrevWrapRoundAndAreRemembered() throws Exception
	{
		Menu menu = menu(false);
		assertEquals(1, menu.mCurrentStageNr);
		tap(menu, PREV);
		// Going back from stage 1 wraps to 41, the last stage; the two NEXT taps then go 41 to 1
		// to 2.
		assertEquals(41, menu.mCurrentStageNr);
		tap(menu, NEXT);
		tap(menu, NEXT);
		assertEquals(2, menu.mCurrentStageNr);
		assertEquals(2, menu(false).mCurrentStageNr);	// STARTUP_STAGE
	}

	@Test
	public void soundButtonTogglesTheSavedSetting() throws Exception
	{
		Menu menu = menu(false);
		assertTrue(visible(menu, 2));
		tap(menu, SOUND);
		// Each getBoolean default is the opposite of the expected value, so the assert passes only
		// if the setting was really written.
		assertFalse(Gdx.app.getPreferences("edba.woodbridges.common").getBoolean("SOUND", true));
		// Button 7 takes the place of button 2 once sound is off; the second tap at the same point
		// switches sound back on.
		assertTrue(visible(menu, 7));
		assertFalse(visible(menu, 2));
		tap(menu, SOUND);
		assertTrue(Gdx.app.getPreferences("edba.woodbridges.common").getBoolean("SOUND", false));
	}

	@Test
	public void helpShowsBackAndTheDeveloperLink() throws Exception
	{
		Menu menu = menu(false);
		// HELP returns -1 and only swaps the visible buttons: back (6) appears and play (0) hides.
		assertEquals(-1, tap(menu, HELP));
		assertTrue(visible(menu, 6));
		assertFalse(visible(menu, 0));
		tap(menu, DEV);
		verify(mResolver).openUri("http://www.gamestudio.example");
		tap(menu, BACK);
		assertTrue(visible(menu, 0));
		assertFalse(visible(menu, 6));
	}

	@Test
	public void freeEditionStopsAboveStageTenWithTheStoreLinks() throws Exception
	{
		Menu menu = menu(true);
		assertEquals(0, tap(menu, PLAY));		// stage 1 is free
		// Ten NEXT taps move from stage 1 to 11, the first stage the free edition refuses.
		for (int i = 1; i <= 10; i++)
			tap(menu, NEXT);
		assertEquals(11, menu.mCurrentStageNr);
		// Here PLAY gives -1 instead of 0 and shows buttons 12, 13 and the back button 6 in place
		// of starting the stage.
		assertEquals(-1, tap(menu, PLAY));
		assertTrue(visible(menu, 12) && visible(menu, 13) && visible(menu, 6));
		tap(menu, WB);
		verify(mResolver).openUri("market://details?id=com.fenrotor.woodbridges");
		tap(menu, BACK);
		assertTrue(visible(menu, 0));

		assertEquals(0, tap(menu(false), PLAY));	// the full edition plays stage 11
	}

	@Test
	public void setTextureLeavesASharedTextureToItsOwner() throws Exception
	{
		Menu menu = menu(false);
		// Buttons 0 and 1 share one texture. Giving play its own texture must leave the shared one
		// alive for sound, while disposing play must release the texture it now owns, whose handle
		// then reads 0.
		Button play = menu.mButtons.get(0), sound = menu.mButtons.get(1);	// both drawn with one texture
		play.setTexture("data/menu/next.png");
		assertTrue(sound.mTex.getTexture().getTextureObjectHandle() != 0);
		com.badlogic.gdx.graphics.Texture own = play.mTex.getTexture();
		play.dispose();
		assertEquals(0, own.getTextureObjectHandle());
	}

	@Test
	public void exitEndsTheProgram() throws Exception
	{
		assertEquals(Menu.BUTTON_EXIT, tap(menu(false), EXIT));
	}
}
