/*
 * Computes a target center on an ellipse around the given center for each node, using vRadius as
 * the semi-axis along x and hRadius as the semi-axis along y. With auto-orientation, the nodes are
 * spread at equal angles starting from the first node's direction. Otherwise, each node is
 * projected onto the ellipse along its own direction from the center. The result follows the
 * iteration order of nodes and stops growing once STOP_EARLY is set.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Node;

class CircularPositioner extends Positioners.Positioner {
    CircularPositioner(NodeShape.AspectShape target, Positioners.PositionerSettings config) {
        super(target, config);
    }

    @Override
    protected ArrayList<Point> computeNodePositions(@Nonnull Point center, double vRadius, double hRadius, byte orientation) {
        ArrayList<Point> nodeCenters = new ArrayList<Point>();

        if (((NodeShape.EllipseShape) shape).isAutoOrient()) {
            // spread the nodes evenly, starting at the angle of the first node
            double delta = 2.0 * Math.PI / nodes.size();
            GridCell.Entry firstCell = getCell(nodes.first());

            double offsetX = firstCell.x - center.x;
            double offsetY = firstCell.y - center.y;
            // atan2 returns a value in (-pi, pi], and the shift below moves it into [0, 2pi). For
            // example, an offset of (0, -3) gives -pi/2, which becomes 3pi/2, so four nodes land
            // at 3pi/2, 0, pi/2 and pi.
            double beta = Math.atan2(offsetY, offsetX);
            if (beta < 0.0) {
                beta += 2.0 * Math.PI;
            }

            int i = 0;
            while (i < nodes.size()) {

                double rvx = vRadius * Math.cos(delta * i + beta);
                double rvy = hRadius * Math.sin(delta * i + beta);
                if (LayoutContext2.Flags.STOP_EARLY)
                    break;
                nodeCenters.add(new Point(center.x + rvx, center.y + rvy));
                i++;
            }
        } else {
            for (Node u : nodes) {
                GridCell.Entry p = getCell(u);
                Point np = new Point(p.x, p.y);

                Vector2D offset = new Vector2D(np, center);

                double angle = Math.atan2(offset.getY(), offset.getX());
                double dx = Math.cos(angle);
                double dy = Math.sin(angle);
                double denom = Math.sqrt(hRadius * hRadius * dx * dx + vRadius * vRadius * dy * dy);

                // This is the polar radius of the ellipse at this angle. For example, vRadius 4
                // and hRadius 2 give denom 2 and r 4 at angle 0, and r 2 at angle pi/2. A node
                // sitting on the center has atan2(0, 0) = 0 and is placed on the positive x axis.
                double r = vRadius * hRadius / denom;
                // point on the ellipse in the direction of the node
                Point ep = new Point(center.x + r * dx, center.y + r * dy);

                if (LayoutContext2.Flags.STOP_EARLY)
                    break;
                nodeCenters.add(ep);
            }
        }
        return nodeCenters;
    }
}
