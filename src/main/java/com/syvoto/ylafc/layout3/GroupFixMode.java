package com.syvoto.ylafc.layout3;

/** Denotes the mode in which group fixing is done. */
enum GroupFixMode
{
	NORMAL(1),

	FIX_CONTENTS(2),

	FIX_GROUPS(3);

	private final int value;

	/**
	 * The int codes are 1 to 3, and fromValue maps them back.
	 */
	GroupFixMode(int i) {value = i;}

	public int getValue() {
		return value;
	}

	/** converts an int to GroupFixMode */
	public static final GroupFixMode fromValue(int val)
	{
		boolean flag = LayoutContext2.Flags.flag;
		GroupFixMode[] vals = values();
		for (GroupFixMode c : vals)
		{
			try
			{
				if (val == c.value)
					return c;
			}
			catch (IllegalArgumentException e) 
			{ 
				throw e;
			}
			if (flag)
			{
				break;
			}
		}
		// Any other code, for example 0 or 4, has no constant.
		throw new IllegalArgumentException("Enum has no value " + val);
	}
}
