package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public enum ElementType3
{

	NODE(0),
	EDGE(1),
	/**
	 * a node label
	 */
	NODE_LABEL(2),
	/**
	 * an edge label
	 */
	EDGE_LABEL(3),
	/**
	 * SEGMENT (5) is declared before LABEL (4), so ordinal() differs from getValue() here. Use
	 * getValue() and fromValue() for stored codes.
	 */
	SEGMENT(5),
	LABEL(4),
	/**
	 * Represents the border around a Layout Grid.
	 */
	LAYOUT_GRID_BORDER(6),
	/**
	 * Represents the padding around a group node.
	 */
	GROUP_PADDING(7);

	private final int value;

	private ElementType3(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	public static final ElementType3 fromValue(int value)
	{
		for (ElementType3 item : values())
		{
			if (value == item.value)
				return item;
		}
		throw new IllegalArgumentException("Enum has no value " + value);
	}

}
