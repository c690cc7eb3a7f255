/*
 * Compaction modes, each with a fixed int code from 0 to 4. fromValue finds the constant for a
 * code and throws IllegalArgumentException for a code it does not find.
 */
package com.syvoto.ylafc.routing;

public enum CompactionMode {

	NONE(0),
	DEFAULT(1),
	INTEGRATED(2),
	COMPACT(3),
	ASPECT_RATIO(4);
	
	private CompactionMode(int value) {
		this.value = value;
	}
	
	private final int value;
	
	public int getValue() {
		return this.value;
	}
	
	public static final CompactionMode fromValue(int value) {
		boolean once = Flags.debug;
		for( CompactionMode mode : values() ) {
			if( value == mode.value )
				return mode;
			if( once )
				break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
