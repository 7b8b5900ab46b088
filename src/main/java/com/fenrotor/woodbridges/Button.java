/*
 * A textured on-screen button whose position and size are in camera-independent units. Its hit
 * shape is a four-corner outline given as fractions of its size. checkPressed maps a pointer
 * position back through the camera's zoom and offset and tests it against that outline. render
 * uses the forward form of the same mapping to draw the button. Yellow tinting marks the toggle
 * state, a held or recent press, or a highlight, and an optional fold narrows the button while
 * pressed. The button disposes a texture only when it loaded that texture itself.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

class Button
{
	/**
	 * Corners are fractions of mSize added to mPos, so (0,0),(1,0),(1,1),(0,1) cover the whole
	 * rectangle.
	 */
	public Vector2 mP1;
	public Vector2 mP2;
	public Vector2 mP3;
	public Vector2 mP4;
	public Vector2 mPos;
	public Vector2 mSize;
	public float mTextHeight;
	/**
	 * Text anchor as a fraction of mSize from mPos, aligned by mHalign and mValign.
	 */
	public Vector2 mTextPos;
	public TextureRegion mTex;
	private WoodBridges.TextAlign mHalign;
	private WoodBridges.TextAlign mValign;
	public boolean mHighlight;
	public boolean mPressed;
	public boolean mVisible;
	public boolean mHasText;
	public String mText;
	/**
	 * Reused on every hit test; its fifth point repeats the first to close the outline.
	 */
	private Polygon mPolyScan;
	/**
	 * Clock time of the last executed press, or 0 for none; render keeps the pressed look until
	 * mPressedTimeout has passed.
	 */
	private long mPressedTime;
	private boolean mFold;
	private boolean mToggle;
	public boolean mToggleState;
	/**
	 * True only when this button created the texture from a file, so dispose and setTexture never
	 * free a region supplied by a caller.
	 */
	private boolean mDisposeTex;
	public Color mColor;
	public boolean mEnable;	

	private static final long mPressedTimeout = 250; // msec

	public int mId;

	public Button()
	{

	}

	public Button (String texSrc, int funcId, Vector2 pos, Vector2 size, boolean hasText, String text, Vector2 textPos, WoodBridges.TextAlign halign, WoodBridges.TextAlign valign, 
			float textHeight, boolean visible, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4, boolean fold, boolean toggle)
	{
		// Loads the image from an internal asset path and smooths scaling with linear filtering.
		mTex = new TextureRegion(new Texture(Gdx.files.internal(texSrc)));
		mTex.getTexture().setFilter(TextureFilter.Linear,TextureFilter.Linear);
		mDisposeTex = true;
		subConstructor(funcId, pos, size, hasText, text, textPos, halign, valign, textHeight, visible, p1, p2, p3, p4, fold, toggle);
	}

	public Button (TextureRegion tex, int funcId, Vector2 pos, Vector2 size, boolean hasText, String text, Vector2 textPos, WoodBridges.TextAlign halign, WoodBridges.TextAlign valign, 
			float textHeight, boolean visible, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4, boolean fold, boolean toggle)
	{
		mTex = tex;
		mDisposeTex = false;
		subConstructor(funcId, pos, size, hasText, text, textPos, halign, valign, textHeight, visible, p1, p2, p3, p4, fold, toggle);
	}

	/**
	 * Copies each vector so later changes to the caller's objects don't move or reshape the
	 * button.
	 */
	private void subConstructor(int funcId, Vector2 pos, Vector2 size, boolean hasText, String text, Vector2 textPos, WoodBridges.TextAlign halign, WoodBridges.TextAlign valign, 
			float textHeight, boolean visible, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4, boolean fold, boolean toggle)
	{
		mPos = new Vector2(pos);
		mSize = new Vector2(size);
		mTextPos = new Vector2(textPos);
		mHalign = halign;
		mValign = valign;
		mTextHeight = textHeight;
		mFold = fold;
		mHighlight = false;
		mPressed = false;
		mVisible = visible;
		mId = funcId;
		mHasText = hasText;
		mText = text;
		mP1 = new Vector2(p1);
		mP2 = new Vector2(p2);
		mP3 = new Vector2(p3);
		mP4 = new Vector2(p4);
		mPolyScan = new Polygon();
		mPolyScan.mPoints.add(new Vector2(0.0f, 0.0f));
		mPolyScan.mPoints.add(new Vector2(0.0f, 0.0f));
		mPolyScan.mPoints.add(new Vector2(0.0f, 0.0f));
		mPolyScan.mPoints.add(new Vector2(0.0f, 0.0f));
		mPolyScan.mPoints.add(new Vector2(0.0f, 0.0f));
		mPressedTime = 0;
		mToggle = toggle;
		mToggleState = false;
		mColor = new Color();
		mColor.set(1.0f, 1.0f, 1.0f, 1.0f);
		mEnable = true;
	}

	public void dispose()
	{
		if (mDisposeTex)
		{
			mTex.getTexture().dispose();
		}
	}

	public boolean checkPressed(Vector2 pointerPos, OrthographicCamera cam, boolean executeFunc)
	{			
		boolean isPressed = false;
		// Any check, even a miss, ends the lingering press tint from an earlier press.
		mPressedTime = 0;

		if (mVisible && mEnable)
		{
			mPolyScan.mPoints.get(0).set(mPos.x + mSize.x * mP1.x, mPos.y + mSize.y * mP1.y);
			mPolyScan.mPoints.get(1).set(mPos.x + mSize.x * mP2.x, mPos.y + mSize.y * mP2.y);
			mPolyScan.mPoints.get(2).set(mPos.x + mSize.x * mP3.x, mPos.y + mSize.y * mP3.y);
			mPolyScan.mPoints.get(3).set(mPos.x + mSize.x * mP4.x, mPos.y + mSize.y * mP4.y);
			mPolyScan.mPoints.get(4).set(mPos.x + mSize.x * mP1.x, mPos.y + mSize.y * mP1.y);	
			// Inverts render's mapping (screen = zoom*pos + offset): with an 800-wide viewport
			// centred at 400 and zoom 0.5, the x offset is 200, so pointer x 300 gives
			// (300-200)/0.5 = 200.
			Vector2 pos = new Vector2((pointerPos.x - (cam.position.x - cam.viewportWidth / 2.0f + (cam.viewportWidth - cam.zoom * cam.viewportWidth) / 2.0f)) / cam.zoom, 
					(pointerPos.y - (cam.position.y - cam.viewportHeight / 2.0f + (cam.viewportHeight - cam.zoom * cam.viewportHeight) / 2.0f)) / cam.zoom);
			if (mPolyScan.checkPointInside(pos))
			{
				isPressed = true;
				// Without executeFunc this is only a hit test and leaves the press state
				// unchanged.
				if (executeFunc)
				{
					mPressedTime = System.currentTimeMillis();
					mPressed = true;
				}
			}
		}
		return isPressed;
	}

	public void setTexture(String texSrc)
	{
		// a texture region handed in belongs to its giver and stays
		if (mTex != null && mDisposeTex)
		{
			mTex.getTexture().dispose();
		}
		mTex = new TextureRegion(new Texture(Gdx.files.internal(texSrc)));
		mTex.getTexture().setFilter(TextureFilter.Linear,TextureFilter.Linear);
		mDisposeTex = true;
	}

	public void toggle(boolean enable)
	{
		// Has no effect on disabled or non-toggle buttons.
		if (mEnable && mToggle)
		{
			mToggleState = enable;
		}
	}

	public void render(SpriteBatch spriteBatch, OrthographicCamera cam, BitmapFont font)
	{
		if (mVisible)
		{		
			if (mPressedTime != 0 && (mPressedTime + mPressedTimeout) < System.currentTimeMillis())
			{
				mPressedTime = 0;
			}

			// Each later setColor overrides the earlier one, so toggle, press and highlight all
			// end up yellow over mColor.
			spriteBatch.setColor(mColor);
			if (mToggle && mToggleState)
			{
				spriteBatch.setColor(1.0f, 1.0f, 0.0f, 1.0f);
			}

			if (mPressed || mPressedTime != 0)
			{
				spriteBatch.setColor(1.0f, 1.0f, 0.0f, 1.0f);
			}
			else if (mHighlight)
			{
				spriteBatch.setColor(1.0f, 1.0f, 0.0f, 1.0f);
			}

			// While pressed, a folding button is drawn 5% narrower and centred: a 200-wide button
			// shifts right by 5 and draws 190 wide.
			float fold = ((mPressed  || mPressedTime != 0) && mFold) ? mSize.x * 0.025f: 0.0f;
			spriteBatch.draw(mTex, cam.zoom * (mPos.x + fold) + (cam.position.x - cam.viewportWidth / 2.0f) + (cam.viewportWidth - cam.zoom * cam.viewportWidth) / 2.0f, 
					cam.zoom * mPos.y + (cam.position.y - cam.viewportHeight / 2.0f) + (cam.viewportHeight - cam.zoom * cam.viewportHeight) / 2.0f, 0, 0, 
					cam.zoom * (mSize.x - fold * 2.0f), cam.zoom * (mSize.y), 1, 1, 0);

			if (mHasText)
			{
				// Text height and position are scaled by zoom in the same way as the texture, and
				// the anchor moves with the fold.
				Utils.renderText(spriteBatch, font, mText, mTextHeight * cam.zoom, 
						cam.zoom * (mPos.x + fold + mSize.x * mTextPos.x) + (cam.position.x - cam.viewportWidth / 2.0f) + (cam.viewportWidth - cam.zoom * cam.viewportWidth) / 2.0f, 
						cam.zoom * (mPos.y + mSize.y * mTextPos.y) + (cam.position.y - cam.viewportHeight / 2.0f) + (cam.viewportHeight - cam.zoom * cam.viewportHeight) / 2.0f, 
						mHalign, mValign);
			}
			// Resets the batch tint to white so later draws aren't tinted.
			spriteBatch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		}
	}
}
