/*
 * Runs the game's menu screen as a small state machine with four screens: a stage browser showing
 * material counts and local and global scores, a help page, a message shown when a free build
 * picks a stage past its limit, and a screen with main-menu, current-bridge and next-bridge
 * buttons. The constructor loads textures, fonts and a fixed list of buttons, and restores the
 * last stage and the sound choice from libGDX Preferences; setInitialState then picks the starting
 * screen. render redraws everything each frame from mState and the buttons' mVisible flags.
 * touchDown, touchDragged and touchUp hit-test the same buttons through the shared camera. touchUp
 * changes screens by rewriting those flags and returns BUTTON_PLAY or BUTTON_EXIT when the caller
 * must act, and BUTTON_NONE otherwise.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.fenrotor.woodbridges.WoodBridges.TextAlign;

/**
 * All coordinates are world units, with x running from 0 to mWidth and y from 0 to mHeight
 * starting at the bottom-left, as render sets up mCam; button layout, drawing and touch
 * unprojection all rely on this.
 */
public class Menu {

	//Feste Tasten etc
	public static final int BUTTON_PLAY	= 0;
	public static final int BUTTON_EXIT	= 3;
	
	private int 			mMaxStageNrFree 	= 10;	// maximale Anz der Stages in der freien Version

	/**
	 * Reused on every touch event so unproject can write into them in place; after mCam.unproject
	 * each holds world coordinates.
	 */
	private Vector3 		mTouchDownPoint 	= new Vector3();
	private Vector3 		mTouchUpPoint 		= new Vector3();
	private Vector3 		mDragPoint 		= new Vector3();

	/**
	 * Instance fields, but final with constant initializers, so Java treats them as constant
	 * expressions and the switch statements can use them as case labels; dropping final or
	 * computing the value would break those switches. Only STATE_STAGES and STATE_PLAYNEXT are
	 * public, for callers of setInitialState.
	 */
	public final int		STATE_STAGES		= 1;
	private final int 		STATE_HELP			= 2;
	private final int 		STATE_FREEMSG		= 3;
	public final int 		STATE_PLAYNEXT		= 4;	
		
	/**
	 * Each ID must be unique in mButtons, since getButtonByID returns the first match and touchUp
	 * dispatches on the ID. BUTTON_NONE is what checkButton reports when nothing is hit.
	 */
	public final int 		BUTTON_NONE  		= -1;
	private final int 		BUTTON_HELP 		= 1;
	private final int 		BUTTON_SOUND		= 2;
	private final int 		BUTTON_NEXT			= 4;
	private final int 		BUTTON_PREV			= 5;
	private final int 		BUTTON_BACK			= 6;
	private final int 		BUTTON_NOSOUND		= 7;
	private final int 		BUTTON_MAINMENU		= 8;
	private final int 		BUTTON_CURRBRIDGE	= 9;
	private final int 		BUTTON_NEXTBRIDGE	= 10;
	private final int 		BUTTON_PLAY_DEV		= 11;
	private final int 		BUTTON_PLAY_WB		= 12;
	private final int 		BUTTON_PLAY_WBPRO	= 13;
	
	/**
	 * May be null; the developer and store buttons then do nothing.
	 */
	ActionResolver			mActionResolver;

	private int 			mButtonDown;				// Button, welcher beim Touch-Down gedrückt ist, sonst BUTTON_NONE

	/**
	 * Holds one of the STATE_ values; render and touchUp both branch on it, and only
	 * setInitialState and touchUp change it.
	 */
	private int 			mState;
	/**
	 * mHeight is derived once as mWidth / aspectRatio; for example, a width of 1280 at 16:9 gives
	 * 720.
	 */
	private float 			mWidth;
	private float 			mHeight;
	
	/**
	 * Shared with the caller. render overwrites its zoom, viewport and position every frame, and
	 * the touch handlers unproject through whatever setup it holds at that moment.
	 */
	private OrthographicCamera mCam;
	private float 			mAspectRatio;
	private Stage 			mStage;
	private I18NBundle 		mLang;
	
	/**
	 * mFree caps play at mMaxStageNrFree; mGoogle selects which of two URI schemes the store
	 * buttons open.
	 */
	private boolean 		mFree;
	private boolean 		mGoogle;
	
	/**
	 * A 1-based stage number. setStageNr keeps it within 1..mMaxStageNr and stores it under
	 * STARTUP_STAGE.
	 */
	public int 				mCurrentStageNr;
	private boolean			mSound;
	/**
	 * Copied from mStage at construction; setStageNr wraps against it.
	 */
	private int  			mMaxStageNr;
	private Scores 			mScores;
	
	/**
	 * Kept in creation order; render draws the buttons in this order, and checkButton takes the
	 * first hit in this order.
	 */
	Array<Button> 			mButtons;
	private TextureRegion 	mTexButtonLeft;
	private TextureRegion 	mTexButtonRight;
	TextureRegion 			mTexBackground;
	TextureRegion 			mTexBoard;
	TextureRegion 			mTexMaterials;
	TextureRegion 			mTexPillar;
	TextureRegion 			mTexWoodBridges;
	TextureRegion 			mTexPlay;
	TextureRegion 			mTexGrass;
	
	/**
	 * mFont64 draws the stage number and name, mFont48 the body text, and mFont48b is passed to
	 * every Button.render.
	 */
	private BitmapFont 		mFont64;
	private BitmapFont 		mFont48;
	private BitmapFont 		mFont48b;

	/**
	 * Throws if the stage source reports fewer than one stage. Creates Textures and BitmapFonts,
	 * so it needs a live libGDX GL context.
	 */
	public Menu(OrthographicCamera cam, float aspectRatio, float screenWidth, Stage stage, Scores scores, I18NBundle in_lang, ActionResolver actionResolver, boolean free, boolean google) throws Exception {

		mActionResolver = actionResolver;
		mState 			= STATE_STAGES;
		mWidth          = screenWidth;
		mHeight         = mWidth / aspectRatio;
		mCam 			= cam;
		mAspectRatio 	= aspectRatio;
		mStage 			= stage;
		mLang 			= in_lang;
		mFree 			= free;
		mGoogle 			= google;

		// ganz am Anfang wird die Preference für den Bridge-Nr geholt
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
		// A missing key defaults to stage 1. mMaxStageNr is not assigned yet at this point, so the
		// upper bound is read from mStage directly; a saved number above it falls back to 1.
		mCurrentStageNr =  prefs.getInteger("STARTUP_STAGE", 1);
		if (mCurrentStageNr > mStage.mMaxStageNr) mCurrentStageNr = 1;
		
		// Globale Sound-Einstellung
		mSound = prefs.getBoolean("SOUND", true);
		
		// The check for at least one stage follows; setStageNr, render and the score lookup all
		// assume mMaxStageNr is 1 or more.
		mMaxStageNr = mStage.mMaxStageNr;
		mScores = scores;
		
		// es sollte mindestens 1 Stage geben
		if(mMaxStageNr < 1) throw new Exception("Menu : no stages found!");

		// --------------------------------------------------------------------------------------------------------------------------------------
		// Buttons
		// --------------------------------------------------------------------------------------------------------------------------------------
		mButtons = new Array<Button>();
		//
		mTexButtonLeft 	= new TextureRegion(new Texture(Gdx.files.internal("data/menu/button_left.png")));
		// Linear filtering smooths the textures when they are scaled to the screen-relative sizes
		// below.
		mTexButtonLeft.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexButtonRight = new TextureRegion(new Texture(Gdx.files.internal("data/menu/button_right.png")));
		mTexButtonRight.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);

		// Menu-Buttons
		mButtons.add(new Button(mTexButtonRight, BUTTON_PLAY,        			new Vector2(mWidth*0.72f, mHeight*0.57f), new Vector2(mWidth*0.2f,  mHeight*0.13f), 	true, mLang.get("menu_play"),     	new Vector2(0.45f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, true, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		// Positions and sizes are fractions of mWidth and mHeight, so the layout scales with the
		// screen; at 1280x720 this button lands at (883.2, 302.4) with size 332.8 x 93.6.
		mButtons.add(new Button(mTexButtonRight, BUTTON_SOUND,        			new Vector2(mWidth*0.69f, mHeight*0.42f), new Vector2(mWidth*0.26f, mHeight*0.13f),  true, mLang.get("menu_sound"),    	new Vector2(0.45f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, true, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		// Covers almost the same rectangle as BUTTON_SOUND; updateSoundSetting keeps exactly one
		// of the two visible.
		mButtons.add(new Button(mTexButtonLeft,  BUTTON_NOSOUND,        			new Vector2(mWidth*0.67f, mHeight*0.42f), new Vector2(mWidth*0.26f, mHeight*0.13f),   true, mLang.get("menu_no_sound"), 	new Vector2(0.5f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button(mTexButtonRight,  BUTTON_HELP,        		new Vector2(mWidth*0.72f, mHeight*0.27f),  new Vector2(mWidth*0.2f,  mHeight*0.13f), true, mLang.get("menu_help"), 		new Vector2(0.45f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, true, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button(mTexButtonLeft,  BUTTON_EXIT,        		new Vector2(mWidth*0.70f, mHeight*0.12f), new Vector2(mWidth*0.2f,  mHeight*0.13f),  true, mLang.get("menu_exit"), 		new Vector2(0.52f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, true, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button(mTexButtonLeft,  BUTTON_BACK,        		new Vector2(mWidth*0.70f, mHeight*0.57f), new Vector2(mWidth*0.2f,  mHeight*0.13f),  true, mLang.get("menu_back"), 		new Vector2(0.52f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		// Both size components come from mWidth, so next and prev keep a 2:1 shape at any aspect
		// ratio, for example 230.4 x 115.2 at a width of 1280.
		mButtons.add(new Button("data/menu/next.png", BUTTON_NEXT,             			new Vector2(mWidth*0.470f, mHeight*0.10f), new Vector2(mWidth*0.18f,  mWidth*0.09f), false, "" , new Vector2(0.5f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1.0f, true, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button("data/menu/prev.png", BUTTON_PREV,               			new Vector2(mWidth*0.016f, mHeight*0.10f), new Vector2(mWidth*0.18f,  mWidth*0.09f), false,  "" , new Vector2(0.0f,0.0f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM, 1.0f, true, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		//
		mButtons.add(new Button(mTexButtonLeft,  BUTTON_MAINMENU,        		new Vector2(mWidth*0.10f, mHeight*0.50f), new Vector2(mWidth*0.26f, mHeight*0.13f),  true, mLang.get("menu_mainmenu"), 		new Vector2(0.5f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button(mTexButtonLeft,  BUTTON_CURRBRIDGE,        	new Vector2(mWidth*0.37f, mHeight*0.50f), new Vector2(mWidth*0.26f, mHeight*0.13f),  true, mLang.get("menu_currbridge"), 	new Vector2(0.5f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button(mTexButtonRight, BUTTON_NEXTBRIDGE,      		new Vector2(mWidth*0.64f, mHeight*0.50f), new Vector2(mWidth*0.26f, mHeight*0.13f),  true, mLang.get("menu_nextbridge"), 	new Vector2(0.45f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, mHeight*0.044f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		// dev-bilder anstatt buttons
		mButtons.add(new Button("data/menu/edba.png", BUTTON_PLAY_DEV,       	new Vector2(mWidth*0.24f, mHeight*0.17f), new Vector2(mWidth*0.18f,  mWidth*0.18f), false,  "" , new Vector2(0.5f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, 1.0f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		// These two icons take both sides from mHeight and stay square, for example 144 x 144 at a
		// height of 720.
		mButtons.add(new Button("data/menu/wb_icon.png", BUTTON_PLAY_WB,     	new Vector2(mWidth*0.16f, mHeight*0.26f), new Vector2(mHeight*0.2f,  mHeight*0.2f), false,  "" , new Vector2(0.5f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, 1.0f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));
		mButtons.add(new Button("data/menu/wbpro_icon.png", BUTTON_PLAY_WBPRO,   	new Vector2(mWidth*0.40f, mHeight*0.26f), new Vector2(mHeight*0.2f,  mHeight*0.2f), false,  "" , new Vector2(0.45f,0.5f), TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_MIDDLE, 1.0f, false, new Vector2(0.0f,0.0f), new Vector2(1.0f,0.0f), new Vector2(1.0f,1.0f), new Vector2(0.0f,1.0f), true, false));

		// Globale Soundeinstellung anpassen
		updateSoundSetting(mSound);
		// --------------------------------------------------------------------------------------------------------------------------------------
		
		// Textur-Bereiche
		mTexBackground 	= new TextureRegion(new Texture(Gdx.files.internal("data/menu/background.png")));		
		mTexBoard 		= new TextureRegion(new Texture(Gdx.files.internal("data/menu/board.png")));
		mTexBoard.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexMaterials	= new TextureRegion(new Texture(Gdx.files.internal("data/menu/materials.png")));
		mTexMaterials.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexPillar 		= new TextureRegion(new Texture(Gdx.files.internal("data/menu/pillar.png")));
		mTexPillar.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexWoodBridges = new TextureRegion(new Texture(Gdx.files.internal("data/menu/woodbridges.png")));
		mTexWoodBridges.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexPlay 		= new TextureRegion(new Texture(Gdx.files.internal("data/common/button_play.png")));	
		mTexPlay.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mTexGrass 		= new TextureRegion(new Texture(Gdx.files.internal("data/menu/grass.png")));	
		
		// flip is false, so glyphs are laid out for a y-up camera like mCam.
		mFont64 		= new BitmapFont(Gdx.files.internal("data/menu/texgyrepagella-regular-64.fnt"), Gdx.files.internal("data/menu/texgyrepagella-regular-64.png"), false);	
		mFont64.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mFont48 		= new BitmapFont(Gdx.files.internal("data/menu/texgyrepagella-regular-48.fnt"), Gdx.files.internal("data/menu/texgyrepagella-regular-48.png"), false);		
		mFont48.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		mFont48b 		= new BitmapFont(Gdx.files.internal("data/common/texgyrepagella-bold-48.fnt"), Gdx.files.internal("data/common/texgyrepagella-bold-48.png"), false);
		mFont48b.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);

		Utils.logMEM();
	}
	
	/**
	 * Only STATE_STAGES and STATE_PLAYNEXT set button flags here; STATE_HELP and any other value
	 * change mState alone and keep the flags that were already set. The STATE_STAGES block matches
	 * the BACK/MAINMENU branch of touchUp, so both must change together when a button is added.
	 */
	public void setInitialState(int in_state){
		mState = in_state;
		
		switch(mState){
		case STATE_STAGES:
			mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible			= true;
			// Shows exactly one of the two sound toggles, chosen by the stored setting.
			mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible			= mSound;
			mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible		= !mSound;
			mButtons.get(getButtonByID(BUTTON_HELP)).mVisible			= true;
			mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible			= true;
			mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible			= true;
			mButtons.get(getButtonByID(BUTTON_PREV)).mVisible			= true;
			mButtons.get(getButtonByID(BUTTON_BACK)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_PLAY_DEV)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_PLAY_WB)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_PLAY_WBPRO)).mVisible		= false;
			break;
		case STATE_HELP:
			break;
		// Hides the main menu and shows only the three bridge choices.
		case STATE_PLAYNEXT:
			mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_HELP)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_PREV)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_BACK)).mVisible			= false;
			mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible		= true;
			mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible		= true;
			mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible		= true;
			mButtons.get(getButtonByID(BUTTON_PLAY_DEV)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_PLAY_WB)).mVisible		= false;
			mButtons.get(getButtonByID(BUTTON_PLAY_WBPRO)).mVisible		= false;
			break;
		default:
			break;
		}		
	}
	
	
	/**
	 * Begins and ends the SpriteBatch itself, so it must not be called while that batch is active.
	 * Draws from back to front: background, screen scenery, buttons, screen text, then grass.
	 */
	public void render(float deltaTime, SpriteBatch spriteBatch, ImmediateModeRenderer immediateRenderer) {
		
		// Resets the shared camera every frame: zoom 1, a viewport of mWidth by
		// mWidth/mAspectRatio (equal to mHeight), centred at half width and half height so the
		// bottom-left corner is world (0,0).
		mCam.zoom = 1.0f;
		mCam.viewportWidth = mWidth;
		mCam.viewportHeight = mWidth / mAspectRatio;
		mCam.position.set(mWidth / 2.0f, mCam.viewportHeight / 2.0f, 0);		
		mCam.update();
		// The projection must be set before begin, or the batch would draw with its previous
		// matrix.
		spriteBatch.setProjectionMatrix(mCam.combined);
		spriteBatch.begin();
		
		// background
		spriteBatch.draw(mTexBackground, 0,0, 0,0, mWidth, mHeight, 1.0f, 1.0f, 0);

		int i;
		
		// STAGES, HELP and FREEMSG share the board, pillar and title; only the stage browser may
		// tint the board.
		switch(mState){
		case STATE_STAGES:
		case STATE_HELP:
		case STATE_FREEMSG:
			if(mState == STATE_STAGES){
				// grau-überlagerung wenn Stage eine in der Free-Version nicht erlaubte ist
				if(mFree && mCurrentStageNr > mMaxStageNrFree){
					// Greys the board for a stage the free build will not start, using the same
					// test as touchUp; with mMaxStageNrFree at 10, stage 11 is tinted.
					spriteBatch.setColor(0.8f, 0.8f, 0.8f, 1.0f);
				}
			}
			// board
			spriteBatch.draw(mTexBoard, mWidth*0.02f, 0, mWidth*0.66f, mHeight*0.96f);
			// Reset right after the board in every case, so the tint never reaches the pillar,
			// buttons or text.
			spriteBatch.setColor(Color.WHITE);
			
			// pillar
			spriteBatch.draw(mTexPillar, mWidth*0.770f, 0, mWidth*0.1f, mHeight*0.8f);
			
			// WoodBridges
			spriteBatch.draw(mTexWoodBridges, mWidth*0.655f, mHeight*0.710f, mWidth*0.30f, mHeight*0.24f);
			break;
		case STATE_PLAYNEXT:			
			// Three pillars 0.1 of the width wide and 0.6 of the height tall, centred near 0.26,
			// 0.51 and 0.77 of the width, close to the centres of the three bridge buttons.
			spriteBatch.draw(mTexPillar, mWidth*0.210f, 0, mWidth*0.1f, mHeight*0.6f);
			spriteBatch.draw(mTexPillar, mWidth*0.460f, 0, mWidth*0.1f, mHeight*0.6f);
			spriteBatch.draw(mTexPillar, mWidth*0.720f, 0, mWidth*0.1f, mHeight*0.6f);
			break;
		default:
			break;
		}
		
		
		// Called for every button on every screen; the screens differ only in the mVisible flags
		// they set.
		for(i=0; i<mButtons.size; i++){
			mButtons.get(i).render(spriteBatch, mCam, mFont48b);
		}
		
		// hier noch materials-liste, lokale/globale scores, etc
		switch(mState){

		// Everything in this case reads mCurrentStageNr, so NEXT and PREV change the display on
		// the next frame with no further call.
		case STATE_STAGES:	

			// Level-Nummer
			Utils.renderText(spriteBatch, mFont64, "" + 	mCurrentStageNr, 	mHeight*0.080f, mWidth*0.068f, mHeight*0.88f, 	TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_TOP);
			// Level-Name
			Utils.renderText(spriteBatch, mFont64, "\"" + 	mStage.getStageName(mCurrentStageNr) + "\"", 	mHeight*0.052f, mWidth*0.375f, mHeight*0.86f, 	TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);			
			// materials canvassi
			spriteBatch.draw(mTexMaterials, mWidth*0.240f, mHeight*0.7f, mWidth*0.34f, mHeight*0.06f);
			// materials descriptions
			Utils.renderText(spriteBatch, mFont48, mLang.get("max_score"), 				mHeight*0.035f, mWidth*0.064f, 	mHeight*0.716f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
			// materials number
			Utils.renderText(spriteBatch, mFont48, "" + mStage.getScore(mCurrentStageNr), 	mHeight*0.042f, mWidth*0.130f, 	mHeight*0.660f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			// Counts sit in one row at 0.66 of the height, centred at x positions within the
			// materials strip drawn above (0.24 to 0.58 of the width).
			Utils.renderText(spriteBatch, mFont48, "" + mStage.getStageWoodBeams(mCurrentStageNr), 		mHeight*0.042f, mWidth*0.276f, 	mHeight*0.660f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont48, "" + mStage.getStageSteelBeams(mCurrentStageNr), 	mHeight*0.042f, mWidth*0.342f, 	mHeight*0.660f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont48, "" + mStage.getStageRopes(mCurrentStageNr), 			mHeight*0.042f, mWidth*0.412f, 	mHeight*0.660f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont48, "" + mStage.getStageRoadwayBeams(mCurrentStageNr), 	mHeight*0.042f, mWidth*0.478f, 	mHeight*0.660f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);
			Utils.renderText(spriteBatch, mFont48, "" + mStage.getStageRailwayBeams(mCurrentStageNr), 	mHeight*0.042f, mWidth*0.542f, 	mHeight*0.660f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);

			// Scores - Trennlinie
			Utils.renderText(spriteBatch, mFont48, mLang.get("local_scores"), 	mHeight*0.035f, mWidth*0.064f, 	mHeight*0.570f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
			// An asterisk is added when mScores.isAlive() returns true.
			Utils.renderText(spriteBatch, mFont48, mLang.get("global_scores") + (mScores.isAlive() ? " *" : ""), 	mHeight*0.035f, mWidth*0.348f, 	mHeight*0.570f, TextAlign.TEXT_ALIGN_LEFT, TextAlign.TEXT_ALIGN_BOTTOM);
			// Scores
			for(i=0; i<6; i++){
				// Per-stage scores are read at index mCurrentStageNr-1 because stage numbers start
				// at 1, and each stage needs at least six items. Rows step down by 0.048 of the
				// height from 0.5, so row 5 sits at 0.26. Local names align left at 0.064W with
				// values right-aligned at 0.310W; the global pair uses 0.358W and 0.604W.
				Utils.renderText(spriteBatch, mFont48, mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mNameLocal, 		mHeight*0.033f, mWidth*0.064f,	mHeight*(0.500f - i*0.048f), TextAlign.TEXT_ALIGN_LEFT,  TextAlign.TEXT_ALIGN_BOTTOM);
				Utils.renderText(spriteBatch, mFont48, "" + mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mValueLocal, 	mHeight*0.033f, mWidth*0.310f,	mHeight*(0.500f - i*0.048f), TextAlign.TEXT_ALIGN_RIGHT, TextAlign.TEXT_ALIGN_BOTTOM);
				Utils.renderText(spriteBatch, mFont48, mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mNameGlobal, 	mHeight*0.033f, mWidth*0.358f,	mHeight*(0.500f - i*0.048f), TextAlign.TEXT_ALIGN_LEFT,  TextAlign.TEXT_ALIGN_BOTTOM);
				Utils.renderText(spriteBatch, mFont48, "" + mScores.mStages.get(mCurrentStageNr-1).mItems.get(i).mValueGlobal, 	mHeight*0.033f, mWidth*0.604f,	mHeight*(0.500f - i*0.048f), TextAlign.TEXT_ALIGN_RIGHT, TextAlign.TEXT_ALIGN_BOTTOM);
			}
			
			break;
		case STATE_HELP:	

			// Help-Texte
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_1"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.900f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			// Help lines are centred at 0.335 of the width, close to the board's centre, and step
			// down by 0.05 of the height, with gaps left for the two material strips.
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_2"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.850f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_3"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.800f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			// Draws part of the materials texture by source pixel rectangle, x 154 with width 101
			// and height 32, scaled to 0.128 by 0.032 of the world width.
			spriteBatch.draw(mTexMaterials.getTexture(), mWidth*0.260f, mHeight*0.7f, 0,0, mWidth*0.128f,  mWidth*0.032f, 1.0f, 1.0f, 0,		154,0, 101,32, false, false);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_4"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.680f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_5"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.630f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			// The source rectangle spans x 0 to 154, the part just left of the one drawn above, so
			// together the two cover texture pixels 0 to 255.
			spriteBatch.draw(mTexMaterials.getTexture(), mWidth*0.220f, mHeight*0.530f, 0,0, mWidth*0.192f,  mWidth*0.032f, 1.0f, 1.0f, 0,		0,0, 154,32, false, false);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_6"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.500f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_7"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.450f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_8"), 	mHeight*0.025f, mWidth*0.335f, 	mHeight*0.400f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("help_9"), 	mHeight*0.028f, mWidth*0.335f, 	mHeight*0.130f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_BOTTOM);

			break;
		case STATE_FREEMSG:	

			// Free-Msg-Texte
			Utils.renderText(spriteBatch, mFont48, mLang.get("free_1"), 	mHeight*0.040f, mWidth*0.340f, 	mHeight*0.840f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			// The buttons shown with this message, BACK and the two store icons, are made visible
			// by touchUp when it enters this state; render only adds the text.
			Utils.renderText(spriteBatch, mFont48, mLang.get("free_2"), 	mHeight*0.040f, mWidth*0.340f, 	mHeight*0.740f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("free_3"), 	mHeight*0.032f, mWidth*0.340f, 	mHeight*0.600f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);
			Utils.renderText(spriteBatch, mFont48, mLang.get("free_4"), 	mHeight*0.040f, mWidth*0.340f, 	mHeight*0.200f, TextAlign.TEXT_ALIGN_CENTER, TextAlign.TEXT_ALIGN_TOP);			

			break;
		default:
			break;
		}
		
		// grass
		spriteBatch.draw(mTexGrass, 0,0, mWidth,mHeight*0.164f);		
		
		// The grass drawn just before this is the last layer, so it covers anything in the bottom
		// 0.164 of the height; end flushes the batch.
		spriteBatch.end();		
	}
	
	
	
	/**
	 * Returns the ID of the first button in list order whose checkPressed reports true, or
	 * BUTTON_NONE; overlapping buttons are resolved by creation order. touchDown passes set as
	 * true, and the drag and release paths pass false.
	 */
	private int checkButton(Vector2 in_pos, boolean set){
		int i, id = BUTTON_NONE;
		for(i=0; i<mButtons.size; i++){
			if(mButtons.get(i).checkPressed(in_pos, mCam, set)){
				id = mButtons.get(i).mId;
				break;
			}
		}
		return id;
	}
	
	/* -------------------------------------------------------------------------------------------
	 * Speichert die Globale Sounds - Einstellung und verändert die Buttons entsprechend
	 */
	private void updateSoundSetting(boolean in_soundOn){
		// Sound - Einstellung
		mSound = in_soundOn;		
		// Saved and flushed at once. Because it looks the toggles up by ID, it can run only after
		// the constructor has added them, which is why the constructor calls it after building
		// mButtons.
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
		prefs.putBoolean("SOUND", mSound);
		prefs.flush();
		// Buttons entsprechend setzen
		mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible		= mSound;
		mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible	= !mSound;
	}

	/* -------------------------------------------------------------------------------------------
	 * Buttons wieder auf "un-pressed" setzen
	 */
	private void unPressButtons(){
		int i;
		// Clears every button, visible or not, so no highlight survives a release.
		for(i=0; i<mButtons.size; i++) mButtons.get(i).mPressed = false;	
	}

	/* -------------------------------------------------------------------------------------------
	 * Stellt sicher, dass Stage - Nr zwischen 1 - mMaxStageNr liegt
	 */
	private void setStageNr(int i){
		// Wraps instead of clamping: any value above the range becomes 1 and any below becomes
		// mMaxStageNr. With 30 stages, 31 becomes 1 and 0 becomes 30, so NEXT and PREV cycle. Each
		// result is saved so the next launch starts on it.
		mCurrentStageNr = i;
		if(mCurrentStageNr > mMaxStageNr) mCurrentStageNr = 1;
		if(mCurrentStageNr < 1) mCurrentStageNr = mMaxStageNr;
		Preferences prefs = Gdx.app.getPreferences("edba.woodbridges.common");
		prefs.putInteger("STARTUP_STAGE", mCurrentStageNr);
		prefs.flush();		
	}
	
	
	
	/* -------------------------------------------------------------------------------------------
	 * Ermittle Index des Buttons mit gegebener ID
	 */
	private int getButtonByID(int in_id){
		// A linear search that returns the list index, or -1 when no button has the ID. Every
		// caller passes the result straight to mButtons.get, so each ID used must have been added
		// in the constructor.
		int i, j = -1;
		for(i=0; i<mButtons.size; i++){
			if(mButtons.get(i).mId == in_id){ j = i; break; }
		}
		return j;
	}

	/**
	 * Converts screen pixels to world coordinates through mCam, then records the button under the
	 * finger so touchUp can compare against it.
	 */
	public void touchDown(int x, int y, int pointer, int button) {
		mCam.unproject(mTouchDownPoint.set(x, y, 0));
		mDragPoint.set(mTouchDownPoint);
		mButtonDown = checkButton(new Vector2(mTouchDownPoint.x, mTouchDownPoint.y), true);
	}
	
	/**
	 * Repeats the hit test with set as false at the new position. The result is discarded, so
	 * dragging never changes mButtonDown.
	 */
	public void touchDragged(int x, int y, int pointer) {
		Vector3 p = new Vector3();
		mCam.unproject(p.set(x, y, 0));
		mDragPoint.set(p);
		checkButton(new Vector2(mDragPoint.x, mDragPoint.y), false);
	}
	
	/* -------------------------------------------------------------------------------------------
	 * @return 	-1: nothing to do, 
	 * 			0: start game with current stage, 
	 * 			3: exit program
	 */
	public int touchUp(int x, int y, int pointer, int button) {		

		// Only the EXIT path and an allowed PLAY path change this.
		int ret = BUTTON_NONE;		
		
		mCam.unproject(mTouchUpPoint.set(x, y, 0));
		
		// An action fires only if this is the same button that was pressed.
		int buttonUp = checkButton(new Vector2(mTouchUpPoint.x, mTouchUpPoint.y), false);
		// Cleared before dispatch so that every release, with or without an action, leaves no
		// button pressed.
		unPressButtons();
		
		// For example, pressing NEXT (4) and releasing over empty space gives buttonUp -1, so
		// nothing happens. The >= 0 test stops a press on nothing from matching a release on
		// nothing, while still allowing BUTTON_PLAY, whose ID is 0.
		if(mButtonDown >= 0 && mButtonDown == buttonUp){
			
			switch(mButtonDown){
			case BUTTON_EXIT:
				// exit program
				ret = BUTTON_EXIT;
				break;
			case BUTTON_HELP:
				// The help screen hides the menu and shows BACK and the developer image.
				mState = STATE_HELP;
				mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_HELP)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_PREV)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_BACK)).mVisible			= true;
				mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_PLAY_DEV)).mVisible		= true;
				mButtons.get(getButtonByID(BUTTON_PLAY_WB)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_PLAY_WBPRO)).mVisible		= false;
				break;
			case BUTTON_BACK:
			case BUTTON_MAINMENU:
				// Both return to the stage browser with the same flags that
				// setInitialState(STATE_STAGES) sets.
				mState = STATE_STAGES;
				mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible			= true;
				mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible			= mSound;
				mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible		= !mSound;
				mButtons.get(getButtonByID(BUTTON_HELP)).mVisible			= true;
				mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible			= true;
				mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible			= true;
				mButtons.get(getButtonByID(BUTTON_PREV)).mVisible			= true;
				mButtons.get(getButtonByID(BUTTON_BACK)).mVisible			= false;
				mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_PLAY_DEV)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_PLAY_WB)).mVisible		= false;
				mButtons.get(getButtonByID(BUTTON_PLAY_WBPRO)).mVisible		= false;
				break;
			// No break: after advancing, control falls through to the play check, so the free
			// limit applies to the new stage. In a free build on stage 10 this moves to 11 and
			// shows the message instead of starting; on the last stage it wraps to stage 1.
			case BUTTON_NEXTBRIDGE:
				// next stage, then start it like the current one
				setStageNr(mCurrentStageNr+1);
			case BUTTON_PLAY:
			case BUTTON_CURRBRIDGE:
				// Start Game with current stage
				if(mFree && mCurrentStageNr > mMaxStageNrFree){
					mState = STATE_FREEMSG;
					mButtons.get(getButtonByID(BUTTON_PLAY)).mVisible			= false;
					mButtons.get(getButtonByID(BUTTON_SOUND)).mVisible			= false;
					mButtons.get(getButtonByID(BUTTON_NOSOUND)).mVisible		= false;
					mButtons.get(getButtonByID(BUTTON_HELP)).mVisible			= false;
					mButtons.get(getButtonByID(BUTTON_EXIT)).mVisible			= false;
					mButtons.get(getButtonByID(BUTTON_NEXT)).mVisible			= false;
					mButtons.get(getButtonByID(BUTTON_PREV)).mVisible			= false;
					mButtons.get(getButtonByID(BUTTON_BACK)).mVisible			= true;
					mButtons.get(getButtonByID(BUTTON_MAINMENU)).mVisible		= false;
					mButtons.get(getButtonByID(BUTTON_CURRBRIDGE)).mVisible		= false;
					mButtons.get(getButtonByID(BUTTON_NEXTBRIDGE)).mVisible		= false;
					mButtons.get(getButtonByID(BUTTON_PLAY_DEV)).mVisible		= false;
					mButtons.get(getButtonByID(BUTTON_PLAY_WB)).mVisible		= true;
					mButtons.get(getButtonByID(BUTTON_PLAY_WBPRO)).mVisible		= true;
				}else ret = BUTTON_PLAY;
				break;
			case BUTTON_NEXT:
				// Only changes and saves the number; the browser shows the new stage on the next
				// render.
				setStageNr(mCurrentStageNr+1);
				break;
			case BUTTON_PREV:
				setStageNr(mCurrentStageNr-1);
				break;
			case BUTTON_SOUND:
			case BUTTON_NOSOUND:
				// Either toggle flips the stored setting, and updateSoundSetting then swaps which
				// of the two is visible.
				updateSoundSetting(!mSound);
				break;
			case BUTTON_PLAY_DEV:
				// With no action resolver supplied, these buttons do nothing.
				if(mActionResolver != null){			    				
					mActionResolver.openUri("http://www.gamestudio.example");
				}
				break;
			case BUTTON_PLAY_WB:
				if(mActionResolver != null){	
					// mGoogle chooses between two URI schemes that name the same package.
					if(mGoogle){
						mActionResolver.openUri("market://details?id=com.fenrotor.woodbridges");
					}else{
						mActionResolver.openUri("amzn://apps/android?p=com.fenrotor.woodbridges");
					}
				}
				break;
			case BUTTON_PLAY_WBPRO:
				if(mActionResolver != null){	
					if(mGoogle){
						mActionResolver.openUri("market://details?id=com.fenrotor.woodbridgespro");
					}else{
						mActionResolver.openUri("amzn://apps/android?p=com.fenrotor.woodbridgespro");
					}
				}
				break;

			}
			
		}
		
		// Only BUTTON_PLAY, BUTTON_EXIT or BUTTON_NONE can come back; every screen change has
		// already been applied by this point.
		return ret;
	}



	
}
