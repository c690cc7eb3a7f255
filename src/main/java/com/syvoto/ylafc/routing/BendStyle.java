/*
 * Converts bend styles to fixed integer codes and back; fromValue scans values() in order.
 */
package com.syvoto.ylafc.routing;

/** Bend style of edge paths, each with a fixed numeric value. */
public enum BendStyle {
	
	NONE(0),
	
	STRAIGHT(1),
	
	WRAPPED_WITH_NODES_AT_TURNS(2),
	
	WRAPPED_WITH_BENDS_AT_TURNS(3);
	
	
	private final int value;

	BendStyle(int v) {
		this.value = v;
	}

	public int getValue() {
		return value;
	}

	public static final BendStyle fromValue(int value) {
		boolean debug = Flags.DEBUG;

		for (BendStyle style: BendStyle.values()) {
			if (value == style.value) {
				return style;
			}
			if (debug) break;
		}

		// Codes outside 0 to 3, such as 4 or -1, end here.
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
