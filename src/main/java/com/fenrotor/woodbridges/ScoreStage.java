package com.fenrotor.woodbridges;

import com.badlogic.gdx.utils.Array;

/**
 * High-score rows of one stage.
 */
public class ScoreStage
{
	public Array<ScoreItem> mItems;
}
