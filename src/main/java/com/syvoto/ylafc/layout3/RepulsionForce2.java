/*
 * For one node, sums a force along each incident edge that pulls the node toward the neighbour at
 * the other end. Each contribution has a magnitude of (distance / edge length) raised to the
 * configured exponent. The passed force object is zeroed, filled and returned, so callers can
 * reuse one instance.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

final class RepulsionForce2 implements Displacer {
    private int exponent = 1;

    public final int getExponent() {
        return exponent;
    }

    public final void setExponent(int exponent) {
        this.exponent = exponent;
    }

    /**
     * getLevel and setLevel are aliases for the exponent.
     */
    public final int getLevel() {
        return getExponent();
    }

    public final void setLevel(int level) {
        setExponent(level);
    }

    @Override
    public final Point3D displace(LayoutContext2.Flags forceNode, LayoutContext context, Point3D force) {
        Node v = forceNode.getNode();
        Point3D n1p = forceNode.getPosition();

        force.setZero();

        for (Edge e : v.getEdges()) {
            Node n2 = e.opposite(v);
            if (n2 == v && !LayoutContext2.Flags.STOP_EARLY) {
                continue;
            }

            LayoutContext2 model = context.getGraph();
            LayoutContext2.Flags na2 = model.getForceNode(n2);
            double eDistance = model.getForceEdge(e).getLength();

            Point3D na2n = na2.getPosition();
            double dx = na2n.getXComponent() - n1p.getXComponent();
            double dy = na2n.getYComponent() - n1p.getYComponent();
            double dz = na2n.getZComponent() - n1p.getZComponent();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Neighbours closer than 0.001 are skipped, which also keeps the division by distance
            // in the default case away from zero.
            if (distance < 1.0E-3 && !LayoutContext2.Flags.STOP_EARLY) {
                continue;
            }

            // A zero edge length is replaced by 0.001 so the scale stays finite.
            double eU = eDistance == 0.0 ? 1.0E-3 : eDistance;

            // scale factor for the difference vector, depending on the exponent
            double invLs;

            // Each case gives the difference vector a length of (distance / eU) to the power of
            // the exponent. For example, distance 20, edge length 10 and exponent 2 give invLs 0.2
            // and a force of length 4.
            switch (getExponent()) {
                case 1:
                    invLs = 1.0 / eU;
                    break;
                case 2:
                    invLs = distance / (eU * eU);
                    break;
                default:
                    invLs = PowerMath.pow(distance / eU, getExponent()) / distance;
                    break;
            }

            force.addComponents(dx * invLs, dy * invLs, dz * invLs);
            if (LayoutContext2.Flags.STOP_EARLY)
                break;
        }
        return force;
    }
}
