/*
 * Draws a full-width splash image, plus a small badge when the free flag is set, under a camera
 * that is reset on each frame to a viewport mWidth wide and mWidth / aspectRatio high. Both
 * textures load in the constructor, so a missing asset makes construction fail.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;

public class Splash
{
	/**
	 * Both textures use linear filtering for minification and magnification, so the image scales
	 * smoothly to any screen width.
	 */
	public Splash(OrthographicCamera cam, float aspectRatio, float screenWidth, boolean free) throws Exception
	{
		mWidth = screenWidth;
		mCam = cam; mAspectRatio = aspectRatio;
		mFree = free;

		mTexBackground = new TextureRegion(new Texture(Gdx.files.internal("data/splash/splash.jpg")));
		mTexBackground.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		mTexFree = new TextureRegion(new Texture(Gdx.files.internal("data/splash/splash_free.png")));
		mTexFree.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}
	
	public void render(float deltaTime, SpriteBatch spriteBatch, ImmediateModeRenderer immediateRenderer)
	{
		// The camera is passed in from outside, so zoom, viewport and position are set on every
		// call to undo any change other code may have made.
		mCam.zoom = 1.0f;	
		mCam.viewportWidth = mWidth;
		mCam.viewportHeight = mWidth / mAspectRatio;
		mCam.position.set(mWidth / 2.0f, mCam.viewportHeight / 2.0f, 0);
		mCam.update();
		spriteBatch.setProjectionMatrix(mCam.combined);
		
		spriteBatch.begin();
			
		// The background is drawn as an mWidth by mWidth square from the bottom-left corner.
		// Whenever mWidth / aspectRatio is below mWidth, the upper part falls outside the view.
		spriteBatch.draw(mTexBackground, 0.0f, 0.0f, 0.0f, 0.0f, mWidth, mWidth, 1.0f, 1.0f, 0.0f);

		// The badge position and size are fractions of a 1024-unit layout: at mWidth 512 it sits
		// at about (471.6, 164.2) and is 24 units square.
		if (mFree)
			spriteBatch.draw(mTexFree, mWidth * 943.198f / 1024.0f, mWidth * 328.433f / 1024.0f,
					0.0f, 0.0f, mWidth * 48.0f / 1024.0f, mWidth * 48.0f / 1024.0f, 1.0f, 1.0f, 0.0f);
		
		spriteBatch.end();
	}
	
	TextureRegion mTexBackground;
	TextureRegion mTexFree;
	private OrthographicCamera mCam; 
	private boolean mFree;
	private float mWidth, mAspectRatio;
}
