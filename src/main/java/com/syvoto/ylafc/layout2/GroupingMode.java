/*
 * Deprecated set of three grouping modes stored as the ints 0, 1 and 2; getValue returns the
 * stored int and fromValue scans values() in declaration order to find it.
 */
package com.syvoto.ylafc.layout2;

@Deprecated
@com.syvoto.ylafc.util.ApiMarker
public enum GroupingMode {
	IGNORE_GROUPS(0),

	ONLY_GROUPS(1),

	MIXED(2);

	private final int value;

	GroupingMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Maps a stored int back to its mode, so 2 gives MIXED. Any other value throws
	 * IllegalArgumentException.
	 */
	public static final GroupingMode fromValue(final int value) {
		boolean debug = AbstractLayouter.debug;
		GroupingMode[] modes = values();
		int length = modes.length;

		for(int i = 0; i < length; ++i) {
			GroupingMode enumValue = modes[i];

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

		// Reached only when none of the three constants matched, for example with 3.
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
