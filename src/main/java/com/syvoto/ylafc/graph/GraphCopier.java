/*
 * Builds a second graph from a given one and keeps a map from source elements to the elements made
 * for them. The constructor copies nodes first and then creates edges between the copies of their
 * endpoints, so node copies must exist before any edge is made. copyOf reads that map, while
 * sourceOf asks an element for its own original(). The transfer helpers and copyEdges use these
 * two lookups to move per-element values or edge lists from one graph to the other.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Deprecated
@ApiMarker
public final class GraphCopier {
    /**
     * Target graph for every node and edge the constructor creates; it is filled once and then
     * only read.
     */
    private final Graph copy;
    /**
     * Keys are elements of the source graph and values their counterparts in copy; nodes and edges
     * share this one map.
     */
    private final Map<GraphElement, GraphElement> copies;

    public GraphCopier(Graph graph) {
        int flag = Node.FLAG;
        this.copy = Graph.create();
        this.copies = new HashMap();
        Iterator iterator = graph.nodes().iterator();

        while(true) {
            if (iterator.hasNext()) {
                Node node = (Node)iterator.next();
                // The new node gets no template node and no explicit bounds; copyFrom then carries
                // the source node's data over.
                Node copyNode = this.getCopy().createNode((Node)null, (Rectangle)null);
                copyNode.copyFrom(node);
                this.copies.put(node, copyNode);
                if (flag != 0) {
                    break;
                }

                continue;
            }

            iterator = graph.edges().iterator();
            break;
        }

        while(iterator.hasNext()) {
            Edge edge = (Edge)iterator.next();
            // Both endpoints are looked up in copies, which is why the node pass must run first;
            // an endpoint not in the map comes back as null.
            Edge copyEdge = this.getCopy().createEdge(this.copyOf(edge.source()), this.copyOf(edge.target()), (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
            copyEdge.copyFrom(edge);
            this.copies.put(edge, copyEdge);
            if (flag != 0) {
                break;
            }
        }

    }

    public final Graph getCopy() {
        return this.copy;
    }

    /**
     * Uses what the element reports as its original rather than the copies map, so it answers for
     * any element whose original() is set.
     */
    public final <TItem extends GraphElement> TItem sourceOf(TItem copy) {
        return (TItem) copy.original();
    }

    public final <TItem extends GraphElement> TItem copyOf(TItem source) {
        return (TItem) this.copies.get(source);
    }

    public final <TItem extends GraphElement, TValue> void transferNodeValues(Iterable<TItem> items, ValueMap2<TItem, TValue> fromMap, ValueMap2<TItem, TValue> toMap) {
        int flag = Node.FLAG;
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            TItem item = (TItem) iterator.next();
            // Reads fromMap under the item's original and writes the value under the item itself
            // in toMap.
            toMap.put2(item, fromMap.get2(this.sourceOf(item)));

            if (flag != 0) {
                break;
            }
        }
    }

    public final <TItem extends GraphElement, TValue> void transferEdgeValues(Iterable<TItem> items, ValueMap2<TItem, TValue> fromMap, ValueMap2<TItem, TValue> toMap) {
        int flag = Node.FLAG;
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            TItem item = (TItem) iterator.next();
            // Unlike transferNodeValues, the lookup key is the item's entry in copies, so items
            // are expected to be source-graph elements; an item missing from the map is read under
            // null.
            toMap.put2(item, fromMap.get2(this.copyOf(item)));

            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Returns a new list holding the originals of the given edges as reported by sourceOf; the
     * input list is not changed.
     */
    public final NodeList<Edge> copyEdges(NodeList<Edge> edges) {
        int flag = Node.FLAG;
        NodeList<Edge> result = new NodeList();
        Iterator iterator = edges.iterator();

        while(iterator.hasNext()) {
            Edge edge = (Edge)iterator.next();

            if (flag != 0) {
                return result;
            }

            result.add(this.sourceOf(edge));
            if (flag != 0) {
                break;
            }
        }

        return result;
    }
}
