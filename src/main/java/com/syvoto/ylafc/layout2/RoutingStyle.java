/*
 * Two routing styles, each tied to an integer code; fromValue maps a code back to its constant and
 * throws IllegalArgumentException for unknown codes.
 */
package com.syvoto.ylafc.layout2;

enum RoutingStyle {
	OCTILINEAR(0),
	ORTHOGONAL(1);

	private final int value;

	private RoutingStyle(int i) {
		this.value = i;
	}

	public int getValue() {
		return this.value;
	}

	public static final RoutingStyle fromValue(int value) {
		for (RoutingStyle s : RoutingStyle.values()) {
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
