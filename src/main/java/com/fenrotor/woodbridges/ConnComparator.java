package com.fenrotor.woodbridges;

import java.util.Comparator;

/**
 * Orders conns by material (the ConnType order) before they go into the world.
 */
public class ConnComparator implements Comparator<Conn>
{
	@Override
	public int compare(Conn c1, Conn c2)
	{
		return c1.mType.compareTo(c2.mType);
	}
}
