/*
 * Keeps a fixed point of the stage as a static Box2D body with no fixtures, and draws it as a
 * square of side mSize centred on that point. Call addToWorld before removeFromWorld, which
 * destroys the body and sets mBody back to null.
 */
package com.fenrotor.woodbridges;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

/**
 * Fixed point of the stage that beams and ropes are joined to.
 */
public class Anchor
{
	public Anchor(Vector2 p, float size)
	{
		// Copied, so later changes to the caller's vector do not move the anchor.
		mP = new Vector2(p);
		mSize = size;
	}

	public void addToWorld(World world)
	{
		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.StaticBody;
		bodyDef.position.set(mP);
		mBody = world.createBody(bodyDef);
	}

	public void removeFromWorld(World world)
	{
		world.destroyBody(mBody);
		mBody = null;
	}

	public void render(SpriteBatch batch, TextureRegion tex, float highlight)
	{
		batch.setColor(highlight, highlight, highlight, 1.0f);
		batch.draw(tex, mP.x - mSize / 2.0f, mP.y - mSize / 2.0f, mSize, mSize);
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public Vector2 mP;
	public Body mBody;
	private float mSize;
}
