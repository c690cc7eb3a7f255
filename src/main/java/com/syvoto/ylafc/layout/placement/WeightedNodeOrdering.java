package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specifies a weight and a comparator for the nodes of a graph.
 */
public final class WeightedNodeOrdering<TNode,TEdge,TNodeLabel,TEdgeLabel> extends com.syvoto.ylafc.layout2.ValueMapping<TNode,TEdge,TNodeLabel,TEdgeLabel> {
    /**
     * Null until set or first read; getWeights then creates a lookup with default weight 0.0.
     */
    private Lookup<TNode,Double> weights;
    private Comparator<TNode> comparator;
    
    /**
     * Gets the provider of the weight of each node.
     */
    @Nonnull
    public final Lookup<TNode,Double> getWeights() {
        // Creates the lookup on first call and keeps it, so all the configuring overloads modify
        // this one instance.
        return weights = weights != null ? weights : new Lookup<>(0.0D);
    }
    
    /**
     * Sets the provider of the weight of each node.
     */
    public final void setWeights(@Nonnull Lookup<TNode,Double> value) {
        // Replaces the lookup, so anything configured earlier through the other setWeights
        // overloads is dropped with the old instance.
        weights = value;
    }
    
    /**
     * Configures the weight provider as a function.
     */
    public final void setWeights(@Nullable Function<TNode,Double> mappingFunction) {
        getWeights().setFunction(mappingFunction);
    }
    
    /**
     * Configures the weight provider to a given mapping.
     */
    public final void setWeights(@Nonnull ValueMap2<TNode,Double> mapping) {
        getWeights().setMapping(mapping);
    }
    
    /**
     * Configures the weight provider to a given map.
     */
    public final void setWeights(@Nullable Map<TNode,Double> dictionary) {
        getWeights().setDictionary(dictionary);
    }
    
    /**
     * Configures the weight provider to a given constant value.
     */
    public final void setWeight(double value) {
        getWeights().setValue(value);
    }
    
    /**
     * Gets the comparator for the nodes.
     * If null, no comparator is written to the graph.
     */
    @Nullable
    public final Comparator<TNode> getComparator() {
        return comparator;
    }
    
    /**
     * Sets the comparator for the nodes.
     */
    public final void setComparator(@Nullable Comparator<TNode> value) {
        comparator = value;
    }
    
    /**
     * Writes the weights and, if set, the comparator to the given graph.
     */
    @Deprecated @ApiMarker
    @Override public void apply(Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> graph) {
        // Reads the field rather than getWeights, so if weights was never set or read, null is
        // passed on.
        setNodeValue(Double.class,graph, NodeKeys.WEIGHT_KEY,weights);
        Comparator<TNode> comp = getComparator();
        if (comp != null) {
            setNodeComparator(graph,NodeKeys.COMPARATOR_KEY, comp);
        }
    }
}
