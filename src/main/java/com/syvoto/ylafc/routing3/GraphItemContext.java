package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

public final class GraphItemContext {

    private PortUpdater itemFactory;

    private final NodeList<Layer> items;
    /**
     * Set when an insert or removal shifts later layers so their stored index is stale; cleared by
     * updateIndices.
     */
    boolean indicesDirty;

    private ValueMap2<Node, NodeInfo> nodeContexts;
    private ValueMap2<Edge, EdgeLayoutData> edgeContexts;

    public static int debugFlags = 0;

    final ValueMap2<Node, NodeInfo> getNodeContexts() {
        return nodeContexts;
    }

    final void setNodeContexts(ValueMap2<Node, NodeInfo> nodeContexts) {
        this.nodeContexts = nodeContexts;
    }

     final ValueMap2<Edge, EdgeLayoutData> getEdgeContexts() {
        return edgeContexts;
    }

    final void setEdgeContexts(ValueMap2<Edge, EdgeLayoutData> edgeContexts) {
        this.edgeContexts = edgeContexts;
    }

    @Nonnull
    public final Indexable<Layer> getItems() {
        return items;
    }

    @Nonnull
    public final PortUpdater getItemFactory() {
        // Throws until setItemFactory has been called.
        if (itemFactory == null) {
            throw new IllegalStateException("Cannot access uninitialized item factory");
        }
        return itemFactory;
    }

    final void setItemFactory(@Nonnull PortUpdater itemFactory) {
        this.itemFactory = itemFactory;
    }

    /**
     * @param nodeContexts The node context of the underlying graph
     * @param edgeContexts The edge context of the underlying graph
     * @param items All items in this context; a new empty list if null.
     */
    @Deprecated
    @ApiMarker
    public GraphItemContext(ValueMap2<Node, NodeInfo> nodeContexts, ValueMap2<Edge, EdgeLayoutData> edgeContexts, NodeList<Layer> items) {
        setNodeContexts(nodeContexts);
        setEdgeContexts(edgeContexts);

        // A null list gives this context its own empty list.
        this.items = items != null ? items : new NodeList<Layer>();
    }

    /**
     @param other The context whose node and edge contexts are shared.
     @param items A custom item list. If not provided, the item list of the other context is shared.
     **/
    GraphItemContext(GraphItemContext other, NodeList<Layer> items) {
        // The copy shares the other context's node and edge maps and, when no list is given, its
        // layer list itself, so changes show in both.
        this(other.getNodeContexts(), other.getEdgeContexts(), items != null ? items : other.items);
    }

    /**
     * @return The NodeContext of the given Node. Null if the context does not exist.
     * @param node The node to retrieve the context of.
     * @see #requireNodeContext(Node)
     */
    public final NodeInfo getNodeContext(@Nonnull Node node) {
        return this.getNodeContexts().get2(node);
    }

    /**
     * @return The NodeContext of the given Node.
     * @param node The node to retrieve the context of.
     * @throws IllegalStateException If the context is null.
     */
    final NodeInfo requireNodeContext(@Nonnull Node node) {
        NodeInfo nodeContext = this.getNodeContexts().get2(node);

            if (nodeContext == null) {
                throw new IllegalStateException("Expected node context to exist");
            }

        return nodeContext;
    }

    /**
     * @return The LayoutInfo of the given Edge. Null if the layout info does not exist.
     * @param e the edge for which to retrieve the layout info of.
     * @see #requireEdgeContext(Edge)
     */
    public final EdgeLayoutData getEdgeContext(@Nonnull Edge e) {
        return this.getEdgeContexts().get2(e);
    }

    /** Registers the layout data as the edge's context. */
    final void register(@Nonnull Edge e, @Nullable EdgeLayoutData data) {
        this.getEdgeContexts().put2(e, data);
    }

    /**
     * @return The LayoutInfo of the given Edge.
     * @param e the edge for which to retrieve the layout info of.
     * @throws IllegalStateException If the context is null.
     */
    public final EdgeLayoutData requireEdgeContext(@Nonnull Edge e) {
        EdgeLayoutData edgeContext = this.getEdgeContexts().get2(e);

            if (edgeContext == null) {
                throw new IllegalStateException("Expected edge context to exist");
            }

        return edgeContext;
    }

    /** Same as {@link #requireEdgeContext(Edge)}: the edge's layout data, whose span is its width. */
    public final EdgeLayoutData edgeSpanOf(@Nonnull Edge e) {
        return requireEdgeContext(e);
    }

    @Nonnull
    public final Layer insertItem(NodeType type, int index) {
        // Inserting before the end shifts later layers, whose index fields stay stale until
        // updateIndices. Appending at size needs no renumbering. An index past size throws.
        if (getItems().size() > index) {

            Layer item = new Layer(this, type, index);
            items.add(index, item);
            indicesDirty = true;
            return item;
        }
        if (getItems().size() == index) {
            Layer item = new Layer(this, type, index);
            items.add(item);
            return item;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }


    /**
     * Renumbers every layer to its list position, only when dirty.
     */
    final void updateIndices() {
        if (!indicesDirty) {
            return;
        }
        for (int i = 0; i < getItems().size(); i+= 1) {
            getItems().get3(i).index = i;
        }
        indicesDirty = false;
    }

    /**
     * Removes the item at the given index and marks it as detached.
     * The indices of the following items are renumbered by the next index update.
     */
    public final void removeItemAt(int index) {
        // Removing the last layer shifts nothing, so the flag is left as is.
        if (index < items.size() - 1) {
            indicesDirty = true;
        }

        Layer v = items.remove(index);
        // -1 marks the removed layer as no longer in this context.
        v.index = -1;
    }

}
