/*
 * Stores the given point as the flagged node's position in the context graph, then returns it.
 */
package com.syvoto.ylafc.layout3;

final class PositionDisplacer implements Displacer {
	@Override
	public final Point3D displace(LayoutContext2.Flags flags, LayoutContext context, Point3D direction) {
		context.getGraph().getPositions().setPosition(flags.getNode(), direction);
		return direction;
	}
}
