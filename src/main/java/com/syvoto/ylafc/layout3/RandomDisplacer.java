/*
 * Overwrites the given vector in place with three independent random components between -1 and 1,
 * drawn from the context's generator, ignores the body, and returns the same vector.
 */
package com.syvoto.ylafc.layout3;

final class RandomDisplacer implements Displacer {
    @Override
    public final Point3D displace(LayoutContext2.Flags body,
                                   LayoutContext context, Point3D vector) {
        vector.set(context.getRandom().nextDoubleIn(
                -1.0, 1.0
        ), context.getRandom().nextDoubleIn(
                -1.0, 1.0
        ), context.getRandom().nextDoubleIn(
                -1.0, 1.0
        ));
        return vector;
    }
}
