package com.fenrotor.woodbridges;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;

import org.junit.Test;

public class WoodBridgesTest
{
	WoodBridges mGame;

	void frames(int n)
	{
		for (int i = 0; i < n; i++)
			mGame.render();
	}

	void click(int x, int y)
	{
		mGame.touchDown(x, y, 0, 0);
		mGame.touchUp(x, y, 0, 0);
		frames(1);
	}

	int state()
	{
		return GdxTestSupport.<Integer>field(mGame, "mState");
	}

	// the splash and the menu are 1024 wide: their lower right corner is drawn at the screen's (1, -1)
	void assertDrawnOnTheScreen()
	{
		Vector3 corner = new Vector3(1024, 0, 0).prj(GdxTestSupport.<SpriteBatch>field(mGame, "mSpriteBatch").getProjectionMatrix());
		assertEquals(1, corner.x, 1e-4);
		assertEquals(-1, corner.y, 1e-4);
	}

	@Test
	public void splashMenuStageAndBack()
	{
		GdxTestSupport.start();
		mGame = new WoodBridges(mock(ActionResolver.class), true, true);
		mGame.create();
		frames(1);
		assertDrawnOnTheScreen();
		frames(59);
		assertEquals(0, state());		// splash
		frames(70);
		assertEquals(1, state());		// menu
		click(656, 167);				// PLAY
		assertEquals(2, state());
		click(770, 30);				// the stage's MENU
		assertEquals(1, state());
		assertDrawnOnTheScreen();		// not through the stage's view
		click(656, 167);
		mGame.keyDown(Input.Keys.ESCAPE);	// back key while building
		assertEquals(1, state());
		click(656, 167);
		mGame.dispose();				// from inside a stage
		frames(0);
	}

	@Test
	public void exitEndsTheProgram()
	{
		GdxTestSupport.start();
		mGame = new WoodBridges(mock(ActionResolver.class), true, true);
		mGame.create();
		frames(130);
		click(640, 390);				// EXIT
		verify(Gdx.app).exit();
	}
}
