/*
 * Node sides with distinct power-of-two flags; fromFlag accepts a single flag only, so a combined
 * value such as 3 throws.
 */
package com.syvoto.ylafc.layout.placement;

public enum PortSide {
	UP(0x1),
	RIGHT(0x2),
	DOWN(0x4),
	LEFT(0x8);

	private final int flag;

	PortSide(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public static final PortSide fromFlag(int flag) {
		PortSide[] values = values();
		for (PortSide value : values) {
			if (flag == value.flag) return value;
		}
		throw new IllegalArgumentException("Enum has no value " + flag);
	}
}
