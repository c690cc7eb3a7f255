/*
 * Pairs two policies with fixed integer codes 0 and 1, and fromValue maps a code back by scanning
 * values().
 */
package com.syvoto.ylafc.layout2;

public enum ConsiderPolicy2
{

	IGNORE(0),
	CONSIDER(1);

	private final int value;

	private ConsiderPolicy2(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static final ConsiderPolicy2 fromValue(int value)
	{
		for (ConsiderPolicy2 item : values())
		{
			if (value == item.value)
				return item;
		}
		// Reached for any code other than 0 or 1, such as 2.
		throw new IllegalArgumentException("Enum has no value " + value);
	}

}
