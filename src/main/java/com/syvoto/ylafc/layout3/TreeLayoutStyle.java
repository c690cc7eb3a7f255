/*
 * Pairs four tree layout styles with integer codes 0 to 3, and fromValue maps a code back by
 * linear search over values().
 */
package com.syvoto.ylafc.layout3;

public enum TreeLayoutStyle
{

	NONE(0),
	RADIAL_TREE(1),
	ORIENTED(2),
	RADIAL(3);

	private final int value;

	private TreeLayoutStyle(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static final TreeLayoutStyle fromValue(int value)
	{
		for (TreeLayoutStyle item : values())
		{
			if (value == item.value)
				return item;
		}
		// Reached for codes outside 0 to 3, such as 4.
		throw new IllegalArgumentException("Enum has no value " + value);
	}

}
