package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * A specifically typed view on a graph that takes data providers for
 * properties and gives access to the graph data like nodes, edges and
 * labels.
 */
@Deprecated
@ApiMarker
public interface Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> {
	/**
	 * Registers a default value for the given key.
	 * @param valueClass The value class.
	 * @param ref The key.
	 * @param value The default value.
	 */
	<V> void setDefault(Class<V> valueClass, NamedKey<V> ref, V value);
	
    /**
     * Registers a provider for the properties exposed on node elements.
     * @param valueClass The value class.
     * @param ref The key.
     * @param provider The actual provider implementation.
     */
    <V> void setNodeProvider(Class<V> valueClass, NamedKey<V> ref, ValueMap2<TNode, V> provider);

    /**
     * Registers a provider for the properties exposed on edge elements.
     * @param valueClass The value class.
     * @param ref The key.
     * @param provider The actual provider implementation.
     */
    <V> void setEdgeProvider(Class<V> valueClass, DefaultValueProperty<V> ref, ValueMap2<TEdge, V> provider);
    
    /**
     * Registers a provider for the properties exposed on node label elements.
     * @param valueClass The value class.
     * @param ref The key.
     * @param provider The actual provider implementation.
     */
    <V> void setNodeLabelProvider(Class<V> valueClass, OptionalProperty<V> ref, ValueMap2<TNodeLabel, V> provider);
    
    /**
     * Registers a provider for the properties exposed on edge label elements.
     * @param valueClass The value class.
     * @param ref The key.
     * @param provider The actual provider implementation.
     */
    <V> void setEdgeLabelProvider(Class<V> valueClass, NamedKey<V> ref, ValueMap2<TEdgeLabel, V> provider);
    
    
    /**
     * The nodes.
     */
    Indexable<TNode> getNodes();

    /**
     * The edges.
     */
    Indexable<TEdge> getEdges();

    
    /**
     * Convenience shortcut to look up a node instance from the nodes collection by graph node. 
     */
    TNode getNode(Node node);
    
    /**
     * Convenience shortcut to look up an edge instance from the edges collection by graph edge.
     */
    TEdge getEdge(Edge edge);

    /**
     * Utility to get the source node an edge connects with.
     */
    TNode getSource(TEdge e);

    /**
     * Utility to get the target node an edge connects with.
     */
    TNode getTarget(TEdge e);
    
    /**
     * The node labels of a node.
     */
    Iterable<TNodeLabel> getNodeLabels(TNode node);
    
    /**
     * The edge labels of an edge.
     */
    Iterable<TEdgeLabel> getEdgeLabels(TEdge edge); 
    

    /**
     * Checks whether the given node is valid.
     */
    boolean isValidNode(TNode node);
    
    /**
     * The neighbor nodes of a node.
     */
    Iterable<TNode> getNeighbors(TNode node);

    /** The nodes, under the other name callers use. */
    default Indexable<TNode> nodes() {
        return getNodes();
    }

    default Indexable<TEdge> edges() {
        return getEdges();
    }

    /** The node an edge leads to, seen from its source. */
    default TNode getOppositeNode(TEdge e) {
        return getTarget(e);
    }

    /** The item of the visited graph that a layout graph node stands for. */
    default TNode getOriginalNode(Node node) {
        return getNode(node);
    }

    default TEdge getOriginalEdge(Edge edge) {
        return getEdge(edge);
    }
}
