/*
 * Arranges a group of graph nodes around a center by angle and hands the result to a routing
 * style. A subclass supplies one target point per node through computePositions. layout treats the
 * first point as the first node's position, turns the rest into offsets from it, and passes them
 * with the layout nodes to RoutingStyle2.placeNodes. Bounds and layout nodes come from the
 * NodeLookup given at construction. AspectArranger fills computePositions: it finds the centroid
 * and half extents of the nodes, chooses an axis and two radii from ratio, sorts the node list by
 * angle around the centroid, then calls arrangeAround for the points. computePositions reads
 * ratio, which stays 0.0 until updateRatio or a subclass sets it.
 */
package com.syvoto.ylafc.layout.arrange;

import com.syvoto.ylafc.layout3.AxisMode;
import com.syvoto.ylafc.layout3.GridCell;
import com.syvoto.ylafc.layout3.LayoutContext2;
import com.syvoto.ylafc.layout3.NodeShape;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.LayoutNode;
import com.syvoto.ylafc.layout2.RoutingStyle2;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Comparators;

public abstract class AngularArranger {
    /**
     * Insertion order matters: layout treats the first node as the root, and reorderByAngle
     * replaces this list with one in angular order.
     */
    protected NodeList<Node> nodes = new NodeList();
    private final NodeLookup lookup;

    AngularArranger(NodeLookup lookup) {
        this.lookup = lookup;
    }

    /**
     * Index 0 is read as the root position in layout, so an empty list makes the offset arrays
     * negative in size and throws NegativeArraySizeException.
     */
    abstract ArrayList<Point> computePositions();

    final void addNode(Node node) {
        this.nodes.add(node);
    }

    /**
     * Offsets are measured from the first point; for example, a root at (10,5) and a point at
     * (13,9) give the offset (3,4).
     */
    final void layout(RoutingStyle2 routingStyle) {
        boolean skip = LayoutContext2.Flags.skip;
        ArrayList targetPositions = this.computePositions();
        NodeList<Node> allNodes = new NodeList(this.nodes);
        Node rootNode = allNodes.first();
        Point rootPos = (Point)targetPositions.get(0);
        double[] relXs = new double[targetPositions.size() - 1];
        double[] relYs = new double[targetPositions.size() - 1];
        int i = 1;
        while (i < targetPositions.size()) {
            Point pos = (Point)targetPositions.get(i);
            relXs[i - 1] = pos.x - rootPos.x;
            relYs[i - 1] = pos.y - rootPos.y;
            ++i;
            if (skip) {
                return;
            }
            if (skip) {
                break;
            }
        }

        // The node list still contains the root, while the offsets start from the second point.
        routingStyle.placeNodes(this.layoutNodeOf(rootNode), this.layoutNodes(allNodes), relXs, relYs);
    }

    @Nonnull
    final Point centroid(NodeList<Node> nodeList) {
        boolean skip = LayoutContext2.Flags.skip;
        double xSum = 0.0;
        double ySum = 0.0;
        Iterator it = nodeList.iterator();

        while(it.hasNext()) {
            Node node = (Node)it.next();
            GridCell.Entry box = this.boundsOf(node);
            xSum += box.x;
            ySum += box.y;
            if (skip) {
                break;
            }
        }

        return new Point(xSum / (double)nodeList.size(), ySum / (double)nodeList.size());
    }

    protected final GridCell.Entry boundsOf(Node node) {
        return this.lookup.boundsOf(node);
    }

    protected final LayoutNode layoutNodeOf(Node node) {
        return this.lookup.layoutNodeOf(node);
    }

    /**
     * Keeps the list's iteration order, so result index i matches node i.
     */
    final ArrayList<LayoutNode> layoutNodes(NodeList<Node> nodeList) {
        boolean skip = LayoutContext2.Flags.skip;
        ArrayList result = new ArrayList();
        Iterator it = nodeList.iterator();

        while(it.hasNext()) {
            Node node = (Node)it.next();
            if (skip) {
                return result;
            }
            result.add(this.lookup.layoutNodeOf(node));
            if (skip) {
                break;
            }
        }

        return result;
    }

    /**
     * Supplies per-node data to the arranger, keeping it free of any particular graph storage.
     */
    public interface NodeLookup {
        LayoutNode layoutNodeOf(Node node);

        GridCell.Entry boundsOf(Node node);
    }

    public abstract static class AspectArranger extends AngularArranger {
        protected NodeShape.AspectShape shape;
        /**
         * Axis codes returned by chooseAxis and passed on to arrangeAround.
         */
        static final byte HORIZONTAL = 0;
        static final byte VERTICAL = 1;
        /**
         * Long-side to short-side ratio used to derive the second radius in computePositions.
         */
        protected double ratio;

        protected AspectArranger(NodeShape.AspectShape shape, NodeLookup lookup) {
            super(lookup);
            this.shape = shape;
        }

        /**
         * Half of the spread of the nodes' x values; x values 2, 8 and 5 give (8-2)/2 = 3, and a
         * single node gives 0.
         */
        protected final double halfExtentX(NodeList<Node> nodeList) {
            boolean skip = LayoutContext2.Flags.skip;
            double max = -1.7976931348623157E308;
            double min = 1.7976931348623157E308;
            Iterator it = nodeList.iterator();

            while(it.hasNext()) {
                Node node = (Node)it.next();
                double x = this.boundsOf(node).x;
                max = Math.max(x, max);
                min = Math.min(x, min);
                if (skip) {
                    return min;
                }

                if (skip) {
                    break;
                }
            }

            return (max - min) / 2.0;
        }

        protected final double halfExtentY(NodeList<Node> nodeList) {
            boolean skip = LayoutContext2.Flags.skip;
            double max = -1.7976931348623157E308;
            double min = 1.7976931348623157E308;
            Iterator it = nodeList.iterator();

            while(it.hasNext()) {
                Node node = (Node)it.next();
                double y = this.boundsOf(node).y;
                max = Math.max(y, max);
                min = Math.min(y, min);
                if (skip) {
                    return min;
                }

                if (skip) {
                    break;
                }
            }

            return (max - min) / 2.0;
        }

        /**
         * Angles are shifted by the smallest angle plus 0.01 and wrapped, which moves the starting
         * point of the circular order. With angles 1.0, 3.0 and 6.0 the offset is 1.01, giving
         * 2.01, 4.01 and 0.727, so after sorting the node that was at 6.0 comes first.
         */
        protected void reorderByAngle(@Nonnull Point center, double halfInterval) {
            boolean skip = LayoutContext2.Flags.skip;
            AngleEntry[] entries = this.anglesAround(center);
            double min = 1.7976931348623157E308;

            int i;
            for(i = 0; i < entries.length; ++i) {
                min = Math.min(min, entries[i].angle);
                if (skip) {
                    break;
                }

                if (skip) {
                    break;
                }
            }

            // rotate all angles by just over the smallest one, wrapping at a full turn
            double offset = min + 0.01;

            for(i = 0; i < entries.length; ++i) {
                AngleEntry angleEntry = entries[i];
                double newAngle = angleEntry.angle + offset;
                // A shifted angle exactly equal to a full turn also wraps, so stored angles stay
                // in [0, 2π).
                int cmp = newAngle > 6.283185307179586 ? 1 : (newAngle == 6.283185307179586 ? 0 : -1);
                if (skip) {
                    break;
                }

                angleEntry.angle = cmp >= 0 ? newAngle - 6.283185307179586 : newAngle;
                if (skip) {
                    break;
                }
            }

            ArrayUtil.sort(entries, (e1, e2) -> {
                return Comparators.compareDoubles(e1.angle, e2.angle);
            });
            // A fresh list is built so that the node now first in angular order becomes the root
            // when layout runs.
            this.nodes = new NodeList();

            for(i = 0; i < entries.length; ++i) {
                this.nodes.add(entries[i].node);
                if (skip) {
                    break;
                }
            }

        }

        /**
         * atan2 returns values in (-π, π], and negative values get a full turn added, so -π/2 is
         * stored as 3π/2.
         */
        protected final AngleEntry[] anglesAround(@Nonnull Point center) {
            boolean skip = LayoutContext2.Flags.skip;
            AngleEntry[] entries = new AngleEntry[this.nodes.size()];
            int i = 0;
            Iterator it = this.nodes.iterator();

            while(it.hasNext()) {
                Node n = (Node)it.next();
                GridCell.Entry box = this.boundsOf(n);
                Point nCenter = new Point(box.x, box.y);
                Vector2D vec = new Vector2D(nCenter, center);
                double angle = Math.atan2(vec.getY(), vec.getX());
                AngleEntry angleEntry = new AngleEntry();
                angleEntry.node = n;
                angleEntry.angle = angle < 0.0 ? 6.283185307179586 + angle : angle;
                entries[i] = angleEntry;
                ++i;
                if (skip) {
                    break;
                }
            }

            return entries;
        }

        @Override
        ArrayList<Point> computePositions() {
            Point center = this.centroid(this.nodes);
            double horExtent = this.halfExtentX(this.nodes);
            double verExtent = this.halfExtentY(this.nodes);
            byte axis = this.chooseAxis(new double[]{horExtent, verExtent});
            double idealRadiusX = 0.0;
            double idealRadiusY = 0.0;
            double halfInterval;
            if (axis == 0) {
                idealRadiusX = horExtent;
                idealRadiusY = horExtent / this.ratio;
                halfInterval = Math.atan2(1.0, this.ratio);
                boolean skip = LayoutContext2.Flags.skip;
                if (skip) {
                    idealRadiusY = verExtent;
                    idealRadiusX = verExtent / this.ratio;
                    halfInterval = Math.atan2(this.ratio, 1.0);
                }
            } else {
                idealRadiusY = verExtent;
                idealRadiusX = verExtent / this.ratio;
                halfInterval = Math.atan2(this.ratio, 1.0);
            }

            this.reorderByAngle(center, halfInterval);
            return this.arrangeAround(center, idealRadiusX, idealRadiusY, axis);
        }

        /**
         * With AUTOMATIC orientation the ratio is the larger half extent over the smaller, so
         * extents 6 and 3 give 2. If every node shares an x or a y value, the smaller extent is 0
         * and the ratio becomes Infinity, or NaN when both extents are 0.
         */
        final void updateRatio() {
            if (this.shape.getOrientation() == AxisMode.AUTOMATIC || LayoutContext2.Flags.skip) {
                double horExtent = this.halfExtentX(this.nodes);
                double verExtent = this.halfExtentY(this.nodes);
                double max = Math.max(horExtent, verExtent);
                double min = Math.min(horExtent, verExtent);
                this.ratio = max / min;
            } else {
                this.ratio = this.shape.getRatio();
            }

        }

        /**
         * AUTOMATIC picks the axis with the larger half extent, with ties going to horizontal;
         * otherwise only AxisMode.X maps to horizontal and every other mode to vertical.
         */
        private byte chooseAxis(double[] halfExtents) {
            boolean skip = LayoutContext2.Flags.skip;
            byte axis;
            if (this.shape.getOrientation() == AxisMode.AUTOMATIC) {
                axis = halfExtents[0] >= halfExtents[1] ? HORIZONTAL : VERTICAL;
                if (!skip) {
                    return axis;
                }
            }

            axis = this.shape.getOrientation() == AxisMode.X ? HORIZONTAL : VERTICAL;
            return axis;
        }

        /**
         * Must return points in the order of the current nodes list, because layout pairs the
         * first point with the first node.
         */
        protected abstract ArrayList<Point> arrangeAround(@Nonnull Point center, double radiusX, double radiusY, byte axis);

        /**
         * Pairs a node with its angle so both can be sorted together.
         */
        protected static final class AngleEntry {
            public double angle;
            public Node node;

            AngleEntry() {
            }
        }
    }
}
