/*
 * Pairs each ordering kind with a fixed integer code; fromValue scans the constants for a matching
 * code and throws IllegalArgumentException when none matches.
 */
package com.syvoto.ylafc.routing;

enum OrderKind {
	GT(0),
	DFS_TREE(1);
	
	private final int value;
	
	private OrderKind(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	public static final OrderKind fromValue(int value) {
		for (OrderKind e : OrderKind.values()) {
			if (value == e.value) {
				return e;
			}
			if (Flags.flag) {
				break;
			}
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}
}
