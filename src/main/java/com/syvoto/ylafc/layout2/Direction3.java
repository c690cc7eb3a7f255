/*
 * Four directions with fixed integer codes 0 to 3; fromCode maps a code back by linear search and
 * throws IllegalArgumentException for any other code.
 */
package com.syvoto.ylafc.layout2;

public enum Direction3 {
	UP(0), RIGHT(1), DOWN(2), LEFT(3);

	private final int code;

	Direction3(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public final static Direction3 fromCode(int code) {
		Direction3[] all = values();
		for (Direction3 d : all) {
			try {
				if (code == d.code) {
					return d;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}

            // With the debug flag set, only UP is compared, so codes 1 to 3 also throw.
            if (AbstractLayouter.debug) {
                break;
            }
		}
		throw new IllegalArgumentException("Enum has no value " + code);
	}
}
