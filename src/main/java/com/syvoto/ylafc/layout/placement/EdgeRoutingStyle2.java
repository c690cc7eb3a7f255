/*
 * Edge routing styles, each with a fixed integer code from 1 to 5 that getCode exposes and
 * fromCode maps back.
 */
package com.syvoto.ylafc.layout.placement;

public enum EdgeRoutingStyle2 {
	ORTHOGONAL(0x1),

	ORTHOGONAL_AT_ROOT(0x2),

	STRAIGHT_LINE(0x3),

	STRAIGHT_LINE_TO_CHILD_CONNECTOR(0x4),

	POLYLINE(0x5);

	private final int code;

	private EdgeRoutingStyle2(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Scans all constants; an unknown code such as 0 or 6 throws IllegalArgumentException.
	 */
	public static final EdgeRoutingStyle2 fromCode(int code) {
		EdgeRoutingStyle2[] values = values();
		for (EdgeRoutingStyle2 value : values) {
			if (code == value.code) return value;
		}
		throw new IllegalArgumentException("Enum has no value " + code);
	}
}
