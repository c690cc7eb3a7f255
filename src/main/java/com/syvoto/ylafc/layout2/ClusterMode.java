/*
 * Six cluster-handling modes, each bound to a fixed int from 0 to 5 in declaration order; getValue
 * exposes that int and fromValue maps it back to the constant.
 */
package com.syvoto.ylafc.layout2;

public enum ClusterMode {
	IGNORE(0),

	CONSIDER(1),

	GENERIC(2),

	RAY_LIKE(3),

	RAY_LIKE_LEAVES(4),

	HORIZONTAL(5);

	private final int value;

	ClusterMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Valid inputs are 0 through 5, and others throw IllegalArgumentException.
	 */
	public static final ClusterMode fromValue(final int value) {
		boolean debug = AbstractLayouter.debug;
		ClusterMode[] modes = values();
		int length = modes.length;

		for(int i = 0; i < length; ++i) {
			ClusterMode enumValue = modes[i];

			try {
				// Checks each constant's stored int in declaration order and returns the first
				// match, so 4 returns RAY_LIKE_LEAVES.
				if (value == enumValue.value) {
					return enumValue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

			if (debug) {
				continue;
			}
		}

		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
