/*
 * Node kinds, each carrying an int code; fromValue maps a code back to its constant and throws
 * IllegalArgumentException for an unknown code.
 */
package com.syvoto.ylafc.layout3;

enum NodeType {

	NORMAL(0),
	FOLDER(1),
	FIXED_GROUP(3),
	FIXED_GROUP_CONSTRAINT_BASED(4),
	PARTITION_DUMMY(9);

	private final int value;

	private NodeType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static final NodeType fromValue(int value) {
		boolean singlePass = LayoutContext2.Flags.SINGLE_PASS;
		for(NodeType type : values()) {
			try {
				if(value == type.value) return type;
			} catch(IllegalArgumentException e) {
				throw e;
			}
			// With SINGLE_PASS set, only NORMAL is checked, so fromValue(1) throws.
			if(singlePass) break;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
