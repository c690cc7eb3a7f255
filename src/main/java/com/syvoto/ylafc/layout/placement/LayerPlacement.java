/*
 * Layer placement modes, each tied to a fixed integer code from 0 to 3. The enum is
 * package-private, and fromCode maps a code back or throws for anything outside that range.
 */
package com.syvoto.ylafc.layout.placement;

enum LayerPlacement {
	USE_LAYER_DATA_KEY(0x0),
	SINGLE_LAYER(0x1),
	SINGLE_COLUMN(0x2),
	USE_ALTERNATIVE_LAYER_DATA_KEY(0x3);

	private final int code;

	LayerPlacement(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static final LayerPlacement fromCode(int code) {
		LayerPlacement[] values = values();
		for (LayerPlacement value : values) {
			if (code == value.code) return value;
		}
		throw new IllegalArgumentException("Enum has no value " + code);
	}
}
