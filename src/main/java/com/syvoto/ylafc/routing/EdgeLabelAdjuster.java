/*
 * Measures how far labels and nested child nodes reach beyond each node's layout box, and reports
 * the resulting shapes back for routing. adjustBounds must run first: for each node it joins the
 * label bounds with the child bounds, turns the gap to the layout box into a padding from a
 * NodePadder, and stores it in boundsMap. computeBounds later reads boundsMap to build the shapes
 * for one node. reset calls pad on the NodePadder and then drops it. When the graph has neither a
 * child-node map nor labels, nothing is recorded and computeBounds returns only the layout bounds.
 */
package com.syvoto.ylafc.routing;

import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

final class EdgeLabelAdjuster {
    /**
     * Created fresh by each adjustBounds call that finds work, and cleared by reset. It is null
     * before the first adjustment and after a reset.
     */
    private NodePadder adjustment;
    /**
     * Paddings keyed by node. A node without an entry reads null, which computeBounds treats as
     * needing no change. reset leaves this map in place.
     */
    private ValueMap2<Node, NodePadder.Padding> boundsMap;

    /**
     * If the graph is not acyclic, the result is a constant false, so no node is skipped. If it is
     * acyclic, the map answers from a set filled with the key of every node.
     */
    private static ValueMap2<Node, Boolean> collectFilteredNodes(Graph g) {
        boolean enabled = Flags.enabled;
        ValueMap2<Node, Boolean> filteredNodes;
        if (!EdgePaths.isAcyclic(g)) {
            filteredNodes = ValueMap2.constant(Boolean.valueOf(false));
        } else {
            HashSet<Object> set = new HashSet<>();
            Iterator iterator = g.nodes().iterator();
            while (iterator.hasNext()) {
                Node node = (Node) iterator.next();
                if (enabled) {
                    break;
                }
                set.add(g.getNodeKey(node));
            }
            filteredNodes = ValueMap2.fromFunction(object -> {
                return set.contains(object);
            }, (KeyValueSink) null);
        }
        return filteredNodes;
    }

    public final void adjustBounds(Graph g, int maxSize) {
        boolean enabled = Flags.enabled;
        // When the graph has neither a child-node map nor labels, all work is skipped and the
        // earlier padder and map stay as they were.
        if (EdgeLabelAdjuster.needsAdjustment(g)) {
            ValueMap2<Node, Boolean> filteredNodes = EdgeLabelAdjuster.collectFilteredNodes(g);
            this.adjustment = new NodePadder(g, maxSize);
            this.boundsMap = ValueMaps.withDefault(NodePadder.Padding.class, (NodePadder.Padding) null);
            Iterator iterator = g.nodes().iterator();
            while (iterator.hasNext()) {
                Node node = (Node) iterator.next();
                if (!filteredNodes.get2(node)) {
                    Rectangle bounds = LabelInsetsCalculator.labelBounds(g, node);
                    ValueMap2<Node, ChildNode[]> childNodes = (ValueMap2) g.getDataMap().get(EdgeStyleKeys.CHILD_NODES);
                    if (childNodes != null && childNodes.get2(node) != null) {
                        ChildNode[] children = childNodes.get2(node);
                        for (int i = 0; i < children.length; i++) {
                            Rectangle childBounds = children[i].getNode().getBounds();
                            // Each child's bounds are shifted by the node's group padding before
                            // being joined to the running union, so the union grows to cover every
                            // child.
                            bounds = EdgeLabelAdjuster.union(bounds, EdgeLabelAdjuster.translate(childBounds, node.getLayout().getGroupPadding()));
                            if (enabled) {
                                return;
                            }
                        }
                    }
                    Rectangle layoutBounds = node.getLayout().getBounds();
                    // Each difference is positive where the combined bounds stick out past the
                    // layout box on that side. For example, layout (10, 10, 20, 20) against bounds
                    // (5, 10, 30, 20) gives left 5, right 5, top 0 and bottom 0.
                    if (!layoutBounds.equals(bounds)) {
                        double diffTop = layoutBounds.y - bounds.y;
                        double diffBottom = bounds.y + bounds.height - layoutBounds.y - layoutBounds.height;
                        double diffLeft = layoutBounds.x - bounds.x;
                        double diffRight = bounds.x + bounds.width - layoutBounds.x - layoutBounds.width;
                        NodePadder.Padding padding = this.adjustment.createPadding(node, diffTop, diffBottom, diffLeft, diffRight);
                        this.boundsMap.put2(node, padding);
                    }
                }
                if (enabled) {
                    return;
                }
            }
        }
    }

    /**
     * Calls pad once and clears the padder, so a second reset does nothing.
     */
    public final void reset() {
        if (this.adjustment != null) {
            this.adjustment.pad();
            this.adjustment = null;
        }
    }

    /**
     * Without a padding, the result is just the layout bounds. With one, it is the padded box
     * shifted by the label offset, followed by each child's bounds moved by the center of the
     * padded box as it was before that shift.
     */
    public final NodeList<Rectangle> computeBounds(Graph graph, Node element) {
        NodePadder.Padding padding;
        boolean enabled = Flags.enabled;
        NodeList<Rectangle> list = new NodeList<Rectangle>();
        if (this.boundsMap == null) {
            padding = null;
        } else {
            padding = this.boundsMap.get2(element);
        }
        if (padding == null || !EdgeLabelAdjuster.needsAdjustment(graph)) {
            list.add(element.getLayout().getBounds());
            if (!enabled) {
                return list;
            }
        }
        Rectangle bounds = applyInsets(element.getLayout().getBounds(), padding);
        Point point = EdgeLabelAdjuster.centerOf(bounds);
        Rectangle rectangle3 = bounds.translated(LabelInsetsCalculator.labelOffset(graph, element));
        list.add(rectangle3);
        ValueMap2<Object, Object> childNodes = (ValueMap2) graph.getDataMap().get(EdgeStyleKeys.CHILD_NODES);
        if (childNodes != null && childNodes.get2(element) != null) {
            ChildNode[] array = (ChildNode[]) childNodes.get2(element);
            // Returns early with only the padded box when the child array is empty.
            if (array == null || array.length <= 0) return list;
            int i = 0;
            while (i < array.length) {
                Rectangle childBounds = array[i].getNode().getBounds();
                Rectangle rectangle = EdgeLabelAdjuster.translate(childBounds, point);
                if (enabled) break;
                list.add(rectangle);
                ++i;
            }
        }
        return list;
    }

    @Nonnull
    private static Rectangle applyInsets(@Nonnull Rectangle rect, NodePadder.Padding padding) {
        double left = padding.getLeft();
        double top = padding.getTop();
        double right = padding.getRight();
        double bottom = padding.getBottom();
        return new Rectangle(rect.x + right, rect.y + left, rect.width - right - bottom, rect.height - left - top);
    }

    /**
     * Returns true as soon as a child-node map exists, even one with no entries, or when the graph
     * has labels.
     */
    private static boolean needsAdjustment(Graph g) {
        ValueMap2<Node, ChildNode[]> childNodes = (ValueMap2) g.getDataMap().get(EdgeStyleKeys.CHILD_NODES);
        return childNodes != null || LabelInsetsCalculator.hasLabels(g);
    }

    @Nonnull
    private static Point centerOf(@Nonnull Rectangle rect) {
        // For example, (0, 0, 10, 4) has center (5, 2).
        return new Point(rect.x + rect.width * 0.5, rect.y + rect.height * 0.5);
    }

    @Nonnull
    private static Rectangle translate(@Nonnull Rectangle rect, @Nonnull Point offset) {
        return new Rectangle(offset.x + rect.x, offset.y + rect.y, rect.width, rect.height);
    }

    @Nonnull
    private static Rectangle union(@Nonnull Rectangle first, @Nonnull Rectangle second) {
        // Builds the smallest box covering both. For example, (0, 0, 10, 10) and (5, -5, 10, 10)
        // give minX 0, maxX 15, minY -5 and maxY 10, so the result is (0, -5, 15, 15).
        double minX = Math.min(first.x, second.x);
        double maxX = Math.max(first.x + first.width, second.x + second.width);
        double minY = Math.min(first.y, second.y);
        double maxY = Math.max(first.y + first.height, second.y + second.height);
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }
}
