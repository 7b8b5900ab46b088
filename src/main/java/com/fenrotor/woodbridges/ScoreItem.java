package com.fenrotor.woodbridges;

/**
 * One row of a stage's high-score table: the local entry and the global entry at that place.
 */
public class ScoreItem
{
	public String mNameLocal;
	public long mValueLocal;
	public String mNameGlobal;
	public long mValueGlobal;
}
