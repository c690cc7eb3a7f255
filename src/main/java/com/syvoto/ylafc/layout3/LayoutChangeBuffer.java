/*
 * Collects pending per-node and per-edge layout values and later writes them into a layout model
 * in one pass. Each setter stores its value in one map keyed by node or edge, so a second write
 * for the same key replaces the first. applyTo then looks up each key's model record through
 * findNodeData or findEdgeData, copies the value in, and empties the map. All setters and applyTo
 * lock the instance, so a write never lands in the middle of a flush: either that flush applies it
 * or it waits for the next one.
 */
package com.syvoto.ylafc.layout3;

import java.util.Iterator;
import java.util.Map;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;

/**
 * Holds one map per kind of value; applyTo empties every map after writing its entries, which is
 * what makes hasPendingChanges return false again.
 */
final class LayoutChangeBuffer {

    /**
     * Each map is built with the value class and a second argument (0.0 here, null for insets, one
     * shared new Point for positions); this class only puts into the maps and iterates them, it
     * never reads a value by key.
     */
    private final DefaultHashMap<Edge, Double> edgeValues = new DefaultHashMap<Edge, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Double> nodeXOffsets = new DefaultHashMap<Node, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Double> nodeYOffsets = new DefaultHashMap<Node, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Double> nodeWidths = new DefaultHashMap<Node, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Double> nodeHeights = new DefaultHashMap<Node, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Double> nodeMinX = new DefaultHashMap<Node, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Double> nodeMinY = new DefaultHashMap<Node, Double>(Double.class, 0.0);
    private final DefaultHashMap<Node, Point3D> nodeInsets = new DefaultHashMap<Node, Point3D>(Point3D.class, null);
    private final DefaultHashMap<Node, Point> nodePositions = new DefaultHashMap<Node, Point>(Point.class, new Point());

    ////////////////////////////
    // write apis
    ////////////////////////////
    public final void setEdgeValue(Edge edge, double value) {
        // Every writer locks the buffer in the same way, so puts cannot interleave with the
        // iteration and clearing in applyTo.
        synchronized (this) {
            edgeValues.put(edge, value);
        }
    }

    public final void setNodeXOffset(Node node, double x) {
        synchronized (this) {
            nodeXOffsets.put(node, x);
        }
    }

    public final void setNodeYOffset(Node node, double y) {
        synchronized (this) {
            nodeYOffsets.put(node, y);
        }
    }

    public final void setNodeWidth(Node node, double width) {
        synchronized (this) {
            nodeWidths.put(node, width);
        }
    }

    public final void setNodeHeight(Node node, double height) {
        synchronized (this) {
            nodeHeights.put(node, height);
        }
    }

    public final void setNodeMinX(Node node, double minx) {
        synchronized (this) {
            nodeMinX.put(node, minx);
        }
    }

    public final void setNodeMinY(Node node, double minY) {
        synchronized (this) {
            nodeMinY.put(node, minY);
        }
    }

    public final void setNodeInsets(Node node, Point3D inset) {
        synchronized (this) {
            nodeInsets.put(node, inset);
        }
    }

    public final void setNodePosition(Node node, double x, double y) {
        synchronized (this) {
            // The coordinates go into a fresh Point, so a later write for the same node replaces
            // the entry instead of changing a stored object.
            nodePositions.put(node, new Point(x, y));
        }
    }

    /**
     * Builds a new Point3D from the three doubles, so the buffered value cannot be changed
     * through the caller's variables.
     */
    public final void setNodeInsetValues(Node node, double x, double y, double z) {
        synchronized (this) {
            nodeInsets.put(node, new Point3D(x, y, z));
        }
    }

    ////////////////////////////
    // state apis
    ////////////////////////////
    public final boolean hasPendingChanges() {
        // True while any map still holds an entry; a value written for a node the model does not
        // know still counts here until applyTo discards it.
        synchronized (this) {
            return (nodePositions.size() > 0
                    || nodeMinX.size() > 0
                    || nodeHeights.size() > 0
                    || nodeWidths.size() > 0
                    || nodeYOffsets.size() > 0
                    || nodeXOffsets.size() > 0
                    || edgeValues.size() > 0
                    || nodeMinY.size() > 0
                    || nodeInsets.size() > 0);
        }
    }

    /**
     * Writes every buffered value into the model returned by state.getGraph() and empties the
     * buffer. An entry whose node or edge lookup returns null is skipped but still cleared, so it
     * is dropped rather than retried. The groups run in a fixed order (x offsets, y offsets,
     * widths, positions, heights, minimum x, minimum y, insets, edge values). Where two groups
     * call the same setter on a record, the later group's value is the one that stays, so
     * reordering the groups can change the result.
     */
    public final void applyTo(LayoutContext state) {
        synchronized (this) {
            LayoutContext2 g = state.getGraph();
            // only offset changes invalidate the model's bounds
            boolean boundsInvalid = false;
            Map.Entry<Node, Double> nodeEntry;
            Map.Entry<Edge, Double> edgeEntry;

            if (!nodeXOffsets.isEmpty()) {
                // Set as soon as any x offset is buffered, even if none of those nodes is found in
                // the model.
                boundsInvalid = true;
                for (Iterator<Map.Entry<Node, Double>> iterator = nodeXOffsets.entrySet().iterator(); iterator.hasNext(); ) {
                    nodeEntry = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntry.getKey());

                    if (null != node) {
                        node.setXOffset(nodeEntry.getValue());
                    }
                }

                // Emptied only after the whole group is written, including entries whose node was
                // not found.
                nodeXOffsets.clear();
            }

            if (!nodeYOffsets.isEmpty()) {
                boundsInvalid = true;
                for (Iterator<Map.Entry<Node, Double>> iterator = nodeYOffsets.entrySet().iterator(); iterator.hasNext(); ) {
                    nodeEntry = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntry.getKey());

                    if (null != node) {
                        node.setYOffset(nodeEntry.getValue());
                    }
                }

                nodeYOffsets.clear();
            }
            if (!nodeWidths.isEmpty()) {
                for (Iterator<Map.Entry<Node, Double>> iterator = nodeWidths.entrySet().iterator(); iterator.hasNext(); ) {
                    nodeEntry = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntry.getKey());

                    if (null != node) {
                        node.setX(nodeEntry.getValue());
                    }
                }

                nodeWidths.clear();
            }
            if (!nodePositions.isEmpty()) {
                for (Iterator<Map.Entry<Node, Point>> iterator = nodePositions.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Node, Point> nodeEntryAbs = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntryAbs.getKey());

                    if (null != node) {
                        final Point absValue = nodeEntryAbs.getValue();
                        node.setX(absValue.x);
                        node.setY(absValue.y);
                    }
                }

                nodePositions.clear();
            }

            if (!nodeHeights.isEmpty()) {
                for (Iterator<Map.Entry<Node, Double>> iterator = nodeHeights.entrySet().iterator(); iterator.hasNext(); ) {
                    nodeEntry = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntry.getKey());

                    if (null != node) {
                        node.setY(nodeEntry.getValue());
                    }
                }

                nodeHeights.clear();
            }

            if (!nodeMinX.isEmpty()) {
                for (Iterator<Map.Entry<Node, Double>> iterator = nodeMinX.entrySet().iterator(); iterator.hasNext(); ) {
                    nodeEntry = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntry.getKey());

                    if (null != node) {
                        node.setMinX(nodeEntry.getValue());
                    }
                }

                nodeMinX.clear();
            }

            if (!nodeMinY.isEmpty()) {
                for (Iterator<Map.Entry<Node, Double>> iterator = nodeMinY.entrySet().iterator(); iterator.hasNext(); ) {
                    nodeEntry = iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntry.getKey());

                    if (null != node) {
                        node.setMinY(nodeEntry.getValue());
                    }
                }

                nodeMinY.clear();
            }

            if (!nodeInsets.isEmpty()) {
                for (Iterator<?> iterator = nodeInsets.entrySet().iterator(); iterator.hasNext(); ) {
                    // The wildcard iterator needs this unchecked cast; the entries come from
                    // nodeInsets, so they are Node to Point3D pairs, and a null stored through
                    // setNodeInsets is passed on as is.
                    final Map.Entry<Node, Point3D> nodeEntryVec = (Map.Entry<Node, Point3D>) iterator.next();

                    LayoutContext2.Flags node = findNodeData(g, nodeEntryVec.getKey());

                    if (null != node) {
                        node.setInsets(nodeEntryVec.getValue());
                    }
                }
                nodeInsets.clear();
            }

            if (!edgeValues.isEmpty()) {
                for (Iterator<Map.Entry<Edge, Double>> iterator = edgeValues.entrySet().iterator(); iterator.hasNext(); ) {
                    edgeEntry = iterator.next();

                    LayoutContext2.EdgeData edge = findEdgeData(g, edgeEntry.getKey());

                    if (null != edge) {
                        edge.setValue(edgeEntry.getValue());
                    }
                }

                edgeValues.clear();
            }

            // One call covers all offset entries of this flush, and it is made after every group
            // has been written.
            if (boundsInvalid) {
                state.getGraph().invalidateBounds();
            }
        }
    }

    /**
     * Returns whatever the model's lookup returns; applyTo treats null as a key that the model
     * does not hold.
     */
    public final LayoutContext2.EdgeData findEdgeData(LayoutContext2 g, Edge key) {
        return g.findEdge(key);
    }

    public final LayoutContext2.Flags findNodeData(LayoutContext2 g, Node key) {
        return g.findNode(key);
    }

    /**
     * Reads the bounds straight from the node itself, not from a layout model.
     */
    public final BoundsRect getNodeData(Node key) {
        return key.getBounds();
    }

    /**
     * Writes x and y directly into the node's bounds, without the buffer or its lock, so
     * hasPendingChanges and applyTo never see these values; the bounds are fetched again for each
     * coordinate.
     */
    public final void setNodeBounds(Node key, double x, double y) {
        getNodeData(key).setX(x);
        getNodeData(key).setY(y);
    }

    public LayoutChangeBuffer() {}
}
