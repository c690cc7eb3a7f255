/*
 * Stateless geometry helpers shared by the layout stages. They provide direction vectors with a
 * fixed fallback for zero length, node sizes measured as the diagonal of the node's box, and
 * maxima and centroids over layers. They also compute the radius a layer needs from edge weight
 * and distance data, and the sort key used to order a layouter's nodes. Every value is read from
 * nodes, graph data providers or the layout context.
 */
package com.syvoto.ylafc.layout3;

import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

final class NodeGeometry {
    private static final Vector2D UP_VECTOR = new Vector2D(0.0, -1.0);

    private NodeGeometry() {
    }

    /**
     * The origin has no direction, so the fixed (0, -1) vector is returned instead, and the same
     * instance is handed out on every such call.
     */
    static Vector2D toVector(@Nonnull Point p) {
        if (p.x == 0.0 && p.y == 0.0)
            return UP_VECTOR;
        return new Vector2D(p);
    }

    /**
     * Equal points fall back to (0, -1), as in toVector.
     */
    static Vector2D vectorBetween(@Nonnull Point p1, @Nonnull Point p2) {
        if (p1.x == p2.x && p1.y == p2.y)
            return UP_VECTOR;
        return new Vector2D(p1, p2);
    }

    static double getBaseSpacing(LayoutContext3 context) {
        return context.getBaseSpacing();
    }

    /**
     * Returns the full diagonal of the node's box, not half of it; for example, a 30 by 40 node
     * gives 50.
     */
    static double getNodeRadius(Node n) {
        SizeD size = new SizeD(n.getLayout().getWidth(), n.getLayout().getHeight());
        double w = size.width;
        double h = size.height;
        return Math.sqrt(w * w + h * h);
    }

    /**
     * Returns the largest diagonal in the layer, or 0 for an empty layer. With STOP_EARLY set, the
     * first node's diagonal is returned at once.
     */
    static double maxNodeRadius(Graph g, NodeList<Node> layer) {
        double result = 0.0;
        Iterator<Node> it = layer.iterator();
        while (it.hasNext()) {
            Node u = it.next();
            double radius = getNodeRadius(u);
            if (LayoutContext2.Flags.STOP_EARLY)
                return radius;
            if (radius > result)
                result = radius;
        }
        return result;
    }

    static double maxNodeRadius(Graph g) {
        return maxNodeRadius(g, new NodeList<>(g.getNodes()));
    }

    /**
     * Averages the node centers and returns null for an empty array; for example, centers (0, 0)
     * and (10, 4) give (5, 2).
     */
    @Nullable
    static Point centerOfNodes(Node[] layer) {
        if (layer.length == 0)
            return null;

        int count = 0;
        double x = 0.0;
        double y = 0.0;

        int length = layer.length;
        int i = 0;
        while (i < length) {
            Node u = layer[i];
            Point ls = u.getLayout().getCenter();
            if (LayoutContext2.Flags.STOP_EARLY)
                return ls;
            x += ls.x;
            y += ls.y;
            count++;
            i++;
        }

        return new Point(x / count, y / count);
    }

    /**
     * Starts from the context's minimum radius and raises it to the largest edge weight and the
     * largest positive edge distance among the edges incident to the layer. With childLimitingOnly
     * set, only edges whose other end is also in the layer count. For example, a minimum of 10
     * with one edge of distance 25 gives 25, while a distance of -5 leaves 10. Without either data
     * provider, the minimum is returned unchanged.
     */
    static double computeLayerRadius(LayoutContext3 context, Graph g, NodeList<Node> layer, final boolean childLimitingOnly) {
        double radius = context.getMinimumRadius();
        ValueMap2<Edge, Double> distanceFunction = g.getDataProviders().get(LayoutContext3.EDGE_DISTANCE_KEY);
        ValueMap2<Edge, Double> weightFunction = g.getDataProviders().get(LayoutContext3.EDGE_WEIGHT_KEY);
        if (distanceFunction != null || weightFunction != null) {
            HashSet<Node> adjacency = childLimitingOnly ? CollectionUtils.toHashSet(layer) : null;
            Iterator<Node> it = layer.iterator();
            while (it.hasNext()) {
                // examine all edges incident to the layer
                Node u = it.next();
                Iterator<Edge> edgeIt = u.getEdges().iterator();
                while (edgeIt.hasNext()) {
                    Edge e = edgeIt.next();
                    if (LayoutContext2.Flags.STOP_EARLY)
                        break;
                    // optionally consider only edges whose other end lies in the layer
                    if (childLimitingOnly && !adjacency.contains(e.opposite(u)))
                        continue;

                    // Weights count regardless of sign, unlike distances.
                    if (weightFunction != null && weightFunction.get2(e) != null) {
                        radius = Math.max(radius, weightFunction.get2(e));
                    }
                    // a positive distance may increase the layer's radius
                    if (distanceFunction != null && distanceFunction.get2(e) != null && distanceFunction.get2(e) > 0.0) {
                        radius = Math.max(radius, distanceFunction.get2(e));
                    }
                }
                if (LayoutContext2.Flags.STOP_EARLY)
                    return radius;
            }
        }
        return radius;
    }

    static ValueMap2<Node, Integer> createSortKey(ProxyNodeLayouter layouter) {
        // With more than one listener, the ranks come from the node order. Otherwise type ranks
        // are used, or null when there is no NODE_TYPE_KEY.
        if (layouter.listeners.size() > 1) {
            return NodeOrderComparator.computeRanks(layouter);
        } else {
            ValueMap2<Node, Object> valueProvider = layouter.graph
                .getDataProviders().get(LayoutDefaults.NODE_TYPE_KEY);
            return valueProvider != null ? NodeTypeComparator.computeTypeRanks(layouter.graph, valueProvider) : null;
        }
    }
}
