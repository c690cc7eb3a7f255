package com.syvoto.ylafc.layout3;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.KeyValueSink;

/**
 * Controls the node dependent aspects of layout.
 *
 * Stores per node state to specify how the layout algorithm treats each node.
 * Per node state may be set using a function, a mapping, a map, or
 * a default value for all nodes.
 */
public final class NodeConfiguration<TNode> {
    private Lookup<TNode, ResizePolicy> stateMap;
    private Lookup<TNode, AffectionMode> affectedMap;

    private FilterBuilder<TNode> nodeSet;

    /**
     * Gets the stateMap property.
     *
     * @return The {@link Lookup} instance storing the node's {@link ResizePolicy}.
     * @see ResizePolicy
     */
    public final
    @Nonnull
    Lookup<TNode, ResizePolicy> getStateMap() {
        // The lookup is created on first access with the FREE default and stored, so later setters
        // configure this same instance.
        return stateMap = stateMap != null ? stateMap : new Lookup<TNode, ResizePolicy>(ResizePolicy.FREE);
    }

    /**
     * Sets the stateMap property.
     *
     * @param value The {@link Lookup} instance storing the node's {@link ResizePolicy}.
     * @see #getStateMap()
     */
    public final void setStateMap(@Nonnull Lookup<TNode, ResizePolicy> value) {
        // Replaces the whole lookup, so a function, mapping, map or default set before this call
        // no longer applies.
        stateMap = value;
    }

    /**
     * Sets the stateFunction property.
     *
     * @param value The function mapping each node to its {@link ResizePolicy}.
     * @see #getStateMap()
     */
    public final void setStateFunction(@Nullable Function<TNode, ResizePolicy> value) {
        // The setters below all go through getStateMap and therefore create the lookup if it does
        // not exist yet.
        getStateMap().setFunction(value);
    }

    /**
     * Sets the stateMapper property.
     *
     * @param value The {@link ValueMap2} instance providing the per node-{@link ResizePolicy} mapping.
     * @see #getStateMap()
     */
    public final void setStateMapper(@Nonnull ValueMap2<TNode, ResizePolicy> value) {
        getStateMap().setMapping(value);
    }

    /**
     * Sets the stateMapEntries property.
     *
     * @param value The map from nodes to their {@link ResizePolicy}.
     * @see #getStateMap()
     */
    public final void setStateMapEntries(@Nullable Map<TNode, ResizePolicy> value) {
        getStateMap().setDictionary(value);
    }

    /**
     * Sets the stateDefault property.
     *
     * @param value The {@link ResizePolicy} that determines the default value for all nodes.
     * @see #getStateMap()
     */
    public final void setStateDefault(@Nullable ResizePolicy value) {
        getStateMap().setValue(value);
    }

    /**
     * Gets the affectedMap property.
     *
     * @return The {@link Lookup} instance storing the node's {@link AffectionMode}.
     * @see AffectionMode
     */
    public final
    @Nonnull
    Lookup<TNode, AffectionMode> getAffectedMap() {
        // The default is null, so nodes without an explicit mode fall back to node-set membership
        // in applyStyles.
        return affectedMap = affectedMap != null ? affectedMap : new Lookup<TNode, AffectionMode>((AffectionMode) null);
    }

    /**
     * Sets the affectedMap property.
     *
     * @param value The {@link Lookup} instance storing the node's {@link AffectionMode}.
     * @see #getAffectedMap()
     */
    public final void setAffectedMap(@Nonnull Lookup<TNode, AffectionMode> value) {
        // Replaces the whole lookup, so affection settings made before this call no longer apply.
        affectedMap = value;
    }

    /**
     * Sets the affectedFunction property.
     *
     * @param value The function mapping each node to its {@link AffectionMode}.
     * @see #getAffectedMap()
     */
    public final void setAffectedFunction(@Nullable Function<TNode, AffectionMode> value) {
        getAffectedMap().setFunction(value);
    }

    /**
     * Sets the affectedMapper property.
     *
     * @param value The {@link ValueMap2} instance providing the per node-{@link AffectionMode} mapping.
     * @see #getAffectedMap()
     */
    public final void setAffectedMapper(@Nonnull ValueMap2<TNode, AffectionMode> value) {
        getAffectedMap().setMapping(value);
    }

    /**
     * Sets the affectedMapEntries property.
     *
     * @param value The map from nodes to their {@link AffectionMode}.
     * @see #getAffectedMap()
     */
    public final void setAffectedMapEntries(@Nullable Map<TNode, AffectionMode> value) {
        getAffectedMap().setDictionary(value);
    }

    /**
     * Sets the affectedDefault property.
     *
     * @param value The {@link AffectionMode} that determines the default value for all nodes.
     * @see #getAffectedMap()
     */
    public final void setAffectedDefault(@Nullable AffectionMode value) {
        getAffectedMap().setValue(value);
    }

    /**
     * Gets the nodeSet property.
     *
     * @return The set of nodes that are affected by the layout.
     * Nodes without an explicit {@link AffectionMode} that are not in this set are fixed.
     */
    public final
    @Nonnull
    FilterBuilder<TNode> getNodeSet() {
        // The filter is created on first access and stored, so the node-set setters below all
        // configure the same instance.
        return nodeSet = nodeSet != null ? nodeSet : new FilterBuilder<TNode>();
    }

    /**
     * Sets the nodeSet property.
     *
     * @param value The set of nodes that are affected by the layout.
     * @see #getNodeSet()
     */
    public final void setNodeSet(@Nonnull FilterBuilder<TNode> value) {
        nodeSet = value;
    }

    /**
     * Sets the nodeSetFlagMapper property.
     *
     * @param value The {@link ValueMap2} instance telling for each node whether it belongs to the node set.
     * @see #getNodeSet()
     */
    public final void setNodeSetFlagMapper(@Nullable ValueMap2<TNode, Boolean> value) {
        getNodeSet().setMatcher(value);
    }

    /**
     * Sets the nodeSetPredicate property.
     *
     * @param value The predicate telling for each node whether it belongs to the node set.
     * @see #getNodeSet()
     */
    public final void setNodeSetPredicate(@Nullable Predicate<TNode> value) {
        getNodeSet().setPredicate(value);
    }

    /**
     * Adds the given nodes to the node set.
     *
     * @param value The nodes that belong to the node set.
     * @see #getNodeSet()
     */
    public final void addNodes(@Nullable Iterable<TNode> value) {
        getNodeSet().setIterable(value);
    }

    /**
     * Adds the given node to the node set.
     *
     * @param value The node that belongs to the node set.
     * @see #getNodeSet()
     */
    public final void addNode(@Nullable TNode value) {
        getNodeSet().setItem(value);
    }

    /**
     * Registers the affection and state mappings of this configuration at the given graph.
     *
     * Nodes with an explicit {@link AffectionMode} keep it; otherwise nodes in the node set
     * are {@link AffectionMode#AFFECTED} and all others {@link AffectionMode#FIXED}.
     * Without a node set and an affection mapping all nodes are affected.
     */
    final <TEdge, TNodeLabel, TEdgeLabel> void applyStyles(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph) {
        // The fields are read directly instead of through the getters. The getters would create
        // empty instances and so defeat the null checks that choose the branch below.
        final ValueMap2<TNode, Boolean> matcher = nodeSet != null ? nodeSet.buildMatcher() : null;
        final ValueMap2<TNode, AffectionMode> affectedMapping = affectedMap != null ? affectedMap.toMapping() : null;
        // With neither source configured, every node gets a constant AFFECTED.
        if (matcher == null && affectedMapping == null) {
            ValueMapping.setNodeProvider(AffectionMode.class, graph, LayoutContext3.AFFECTED_KEY, ValueMap2.constant(AffectionMode.AFFECTED));
            // When STOP_EARLY is set, execution falls through to the combined mapping. With both
            // sources null, that mapping yields FIXED for every node.
            if (!LayoutContext2.Flags.STOP_EARLY) {
                ValueMapping.setNodeProvider(ResizePolicy.class, graph, LayoutContext3.STATE_KEY, stateMap != null ? stateMap.toMapping() : null);
                return;
            }
        }
        // Precedence: an explicit non-null mode wins. Otherwise membership in the node set gives
        // AFFECTED, and a false or null match gives FIXED.
        ValueMap2<TNode, AffectionMode> combined = ValueMap2.fromFunction(new Function<TNode, AffectionMode>() {
            @Override
            public AffectionMode apply(TNode node) {
                AffectionMode mode = affectedMapping != null ? affectedMapping.get2(node) : null;
                if (mode != null) {
                    return mode;
                }
                Boolean matched = matcher != null ? matcher.get2(node) : null;

                // The null check must come first, because unboxing a null Boolean would throw.
                return matched != null && matched ? AffectionMode.AFFECTED : AffectionMode.FIXED;
            }
        }, (KeyValueSink) null);
        ValueMapping.setNodeProvider(AffectionMode.class, graph, LayoutContext3.AFFECTED_KEY, combined);

        ValueMapping.setNodeProvider(ResizePolicy.class, graph, LayoutContext3.STATE_KEY, stateMap != null ? stateMap.toMapping() : null);
    }
}
