/*
 * Two edge-flow modes, ABSOLUTE stored as 1 and RELATIVE_TO_EDGE_FLOW stored as 2; getValue
 * returns the int and fromValue scans values() to turn it back into the constant.
 */
package com.syvoto.ylafc.layout2;

public enum EdgeFlowMode {
	ABSOLUTE(1),

	RELATIVE_TO_EDGE_FLOW(2);

	private final int value;

	EdgeFlowMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Values start at 1, so 0 has no match and throws IllegalArgumentException.
	 */
	public static final EdgeFlowMode fromValue(final int value) {
		boolean debug = AbstractLayouter.debug;
		EdgeFlowMode[] modes = values();
		int length = modes.length;

		for(int i = 0; i < length; ++i) {
			EdgeFlowMode enumValue = modes[i];

			try {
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

		// Reached only after both constants fail to match, for example with 3 or -1.
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
