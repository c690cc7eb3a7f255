/*
 * Holds a node's bounds after mapping them through a placer transform, normalised so that a min
 * corner and a non-negative size describe the box. The extent fields keep the min coordinates and
 * the offset fields keep the size. The constructor does all the work; the getters only read back
 * sides, size and centre.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.BoundsRect;

final class PortBounds {
	private final AbstractNodePlacer.Transform anchor;
	private final BoundsRect node;
	private double offsetY;
	private double offsetX;
	private double extentX;
	private double extentY;

	PortBounds(AbstractNodePlacer.Transform anchor, BoundsRect node) {
		this.anchor = anchor;
		this.node = node;
		// The size and the origin are mapped separately; a mapped size may come out negative,
		// which the two checks below undo.
		Geometry.Vector offset = Geometry.Vector.of(node.getWidth(), node.getHeight()).transform(anchor);
		this.offsetX = offset.get(0);
		this.offsetY = offset.get(1);
		Geometry.Vector origin = Geometry.Vector.of(node.getX(), node.getY()).transform(anchor);
		this.extentX = origin.get(0);
		this.extentY = origin.get(1);
		// Example: x 10 and width 30 under a transform that negates x give origin -10 and size
		// -30, so extentX becomes -40 and offsetX 30, covering -40 to -10.
		if (getOffsetX() < 0) {
			this.extentX += getOffsetX();
			this.offsetX = -getOffsetX();
		}
		if (getOffsetY() < 0) {
			this.extentY += getOffsetY();
			this.offsetY = -getOffsetY();
		}
	}

	final AbstractNodePlacer.Transform getAnchor() {
		return anchor;
	}

	final BoundsRect getNode() {
		return node;
	}

	/**
	 * Only the four direction constants are accepted: TOP and LEFT give the min side, BOTTOM and
	 * RIGHT add the size, and anything else throws.
	 */
	public final double getCoordinate(Geometry.Vector direction) {
		if (direction.equals(Geometry.Vector.TOP)) {
			return getExtentY();
		} else if (direction.equals(Geometry.Vector.BOTTOM)) {
			return getExtentY() + getOffsetY();
		} else if (direction.equals(Geometry.Vector.LEFT)) {
			return getExtentX();
		} else if (direction.equals(Geometry.Vector.RIGHT)) {
			return getExtentX() + getOffsetX();
		}
		throw new IllegalArgumentException("Invalid direction " + direction);
	}

	public final double getOffsetY() {
		return offsetY;
	}

	public final double getOffsetX() {
		return offsetX;
	}

	public final double getExtentX() {
		return extentX;
	}

	public final double getExtentY() {
		return extentY;
	}

	public final double getX() {
		return getExtentX();
	}

	public final double getY() {
		return getExtentY();
	}

	public final double getMaxX() {
		return getExtentX() + getOffsetX();
	}

	public final double getMaxY() {
		return getExtentY() + getOffsetY();
	}

	public final double getCenterX() {
		return getExtentX() + 0.5d * getOffsetX();
	}
}
