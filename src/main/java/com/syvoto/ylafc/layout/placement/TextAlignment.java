/*
 * Text alignments whose codes do not follow declaration order (CENTERED is 4, JUSTIFY 3), so the
 * ordinal never equals the code and fromCode must be used.
 */
package com.syvoto.ylafc.layout.placement;

public enum TextAlignment {
	LEADING(0x1),

	CENTERED(0x4),

	JUSTIFY(0x3),

	TRAILING(0x2);

	private final int code;

	private TextAlignment(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static final TextAlignment fromCode(int code) {
		TextAlignment[] values = values();
		for (TextAlignment value : values) {
			if (code == value.code) return value;
		}
		throw new IllegalArgumentException("Enum has no value " + code);
	}
}
