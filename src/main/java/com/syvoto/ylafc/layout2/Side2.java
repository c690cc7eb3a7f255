package com.syvoto.ylafc.layout2;

/**
 * Each side keeps a fixed integer value for conversion to and from int.
 */
public enum Side2 {
	/** Constant for referencing the top side */
	TOP(0),
	/** Constant for referencing the right side */
	RIGHT(1),
	/** Constant for referencing the bottom side */
	BOTTOM(2),
	/** Constant for referencing the left side */
	LEFT(3);

	private final int value;

	private Side2(int i) {
		this.value = i;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Linear search over all sides; a value outside 0 to 3 throws IllegalArgumentException.
	 */
	public static final Side2 fromValue(int value) {
		for (Side2 s : Side2.values()) {
			try {
				if (value == s.value) {
					return s;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
