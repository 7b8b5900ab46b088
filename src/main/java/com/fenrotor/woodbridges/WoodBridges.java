/*
 * Runs the game as three states: splash, menu and stage. create builds the shared camera, batch,
 * renderer, strings and scores, then the three screens that draw with them. render clears the
 * frame and draws only the current screen, and each input event goes to the menu or the stage
 * according to mState. Screens change on touch-up: the menu's play button opens the chosen stage,
 * and the stage's return values -1 and -2 bring the menu back.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.utils.I18NBundle;

/**
 * Main class: creates the screens, shows the splash, then the menu, and hands input and frames to
 * the screen that is showing.
 */
public class WoodBridges implements ApplicationListener, InputProcessor
{
	public enum TextAlign
	{
		TEXT_ALIGN_LEFT,
		TEXT_ALIGN_CENTER,
		TEXT_ALIGN_RIGHT,
		TEXT_ALIGN_TOP,
		TEXT_ALIGN_MIDDLE,
		TEXT_ALIGN_BOTTOM
	};

	/**
	 * The values of mState; the switch in render and the input handlers branch on them.
	 */
	private static final int STATE_SPLASH = 0, STATE_MENU = 1, STATE_STAGE = 2;
	private static final float SPLASH_TIME = 2.0f;	// seconds
	private static final float MENU_WIDTH = 1024.0f;	// world width of splash and menu

	public WoodBridges(ActionResolver actionResolver, boolean free, boolean google)
	{
		mActionResolver = actionResolver;
		mFree = free;
		mGoogle = google;
	}

	@Override
	public void create()
	{
		float aspectRatio = (float)Gdx.graphics.getWidth() / Gdx.graphics.getHeight();

		mCam = new OrthographicCamera();
		mSpriteBatch = new SpriteBatch();
		mImmediateRenderer = new ImmediateModeRenderer20(false, true, 0);
		mLang = I18NBundle.createBundle(Gdx.files.internal("data/i18n/strings"));
		mScores = new Scores(6, 60000, "edba.woodbridges.scores.local", "edba.woodbridges.scores.global");

		try
		{
			// Any exception from building the screens is rethrown unchecked, so start-up stops
			// instead of running with a null screen.
			mStage = new Stage(true, mCam, aspectRatio, mScores, mLang);
			mMenu = new Menu(mCam, aspectRatio, MENU_WIDTH, mStage, mScores, mLang, mActionResolver, mFree, mGoogle);
			mSplash = new Splash(mCam, aspectRatio, MENU_WIDTH, mFree);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		// Started only after the screens exist; dispose stops it again.
		mScores.startSync();
		mState = STATE_SPLASH;
		mSplashTime = 0.0f;
		// All input comes to this class; catching BACK keeps the Android back key from closing the
		// app so that keyDown can handle it.
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchKey(Input.Keys.BACK, true);
	}

	@Override
	public void render()
	{
		float deltaTime = Gdx.graphics.getDeltaTime();

		Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		switch (mState)
		{
		case STATE_SPLASH:
			mSplash.render(deltaTime, mSpriteBatch, mImmediateRenderer);
			// Time is added after the frame is drawn, so at 60 frames a second the splash shows
			// for about 120 frames before the menu takes over.
			mSplashTime += deltaTime;
			if (mSplashTime >= SPLASH_TIME)
				mState = STATE_MENU;
			break;
		case STATE_MENU:
			mMenu.render(deltaTime, mSpriteBatch, mImmediateRenderer);
			break;
		case STATE_STAGE:
			mStage.render(deltaTime, mSpriteBatch, mImmediateRenderer);
			break;
		}
	}

	private void showMenu(int menuState)
	{
		// Set before the state switch, so the first menu frame already shows the requested state.
		mMenu.setInitialState(menuState);
		mState = STATE_MENU;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		if (mState == STATE_MENU)
			mMenu.touchDown(screenX, screenY, pointer, button);
		else if (mState == STATE_STAGE)
			mStage.touchDown(screenX, screenY, pointer, button);
		// Returning true marks the event as handled in every state, the splash included, where it
		// is ignored.
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		if (mState == STATE_MENU)
			mMenu.touchDragged(screenX, screenY, pointer);
		else if (mState == STATE_STAGE)
			mStage.touchDragged(screenX, screenY, pointer);
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		if (mState == STATE_MENU)
		{
			int action = mMenu.touchUp(screenX, screenY, pointer, button);
			if (action == Menu.BUTTON_PLAY)
			{
				try
				{
					// If the stage cannot be opened, the error is logged and mState stays on the
					// menu.
					mStage.setAsActive(mMenu.mCurrentStageNr);
					mState = STATE_STAGE;
				}
				catch (Exception e)
				{
					Gdx.app.error("WOODBRIDGES", "stage " + mMenu.mCurrentStageNr + " cannot be opened", e);
				}
			}
			else if (action == Menu.BUTTON_EXIT)
				Gdx.app.exit();
		}
		else if (mState == STATE_STAGE)
		{
			int action = mStage.touchUp(screenX, screenY, pointer, button);
			// -1 returns to the menu in STATE_STAGES and -2 in STATE_PLAYNEXT; any other value
			// keeps the stage showing.
			if (action == -1)
				showMenu(mMenu.STATE_STAGES);
			else if (action == -2)
				showMenu(mMenu.STATE_PLAYNEXT);
		}
		return true;
	}

	@Override
	public boolean keyDown(int keycode)
	{
		// Works only while a stage is showing and only when mStage.backButton() returns true; in
		// the splash or the menu the key is consumed and does nothing.
		if ((keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) && mState == STATE_STAGE && mStage.backButton())
			showMenu(mMenu.STATE_STAGES);
		return true;
	}

	@Override
	public boolean keyTyped(char character)
	{
		if (mState == STATE_STAGE)
			mStage.keyTyped(character);
		return true;
	}

	@Override
	public boolean keyUp(int keycode)
	{
		// Returning false leaves these events unhandled; the game does not use them.
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY)
	{
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY)
	{
		return false;
	}

	@Override
	public boolean touchCancelled(int screenX, int screenY, int pointer, int button)
	{
		return false;
	}

	@Override
	public void resize(int width, int height)
	{
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void dispose()
	{
		// Score syncing is stopped before the stage and the GL resources are released.
		mScores.stopSync();
		mStage.dispose();
		mSpriteBatch.dispose();
		mImmediateRenderer.dispose();
	}

	private ActionResolver mActionResolver;
	private boolean mFree, mGoogle;
	private int mState;
	private float mSplashTime;
	private OrthographicCamera mCam;
	private SpriteBatch mSpriteBatch;
	private ImmediateModeRenderer20 mImmediateRenderer;
	private I18NBundle mLang;
	private Scores mScores;
	private Stage mStage;
	private Menu mMenu;
	private Splash mSplash;
}
