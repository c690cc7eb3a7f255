package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.LayoutDefaults;

import javax.annotation.Nonnull;

/**
 * Value mapping that holds a boolean flag filter and labeling options.
 */
public final class
        Settings<TNode, TEdge, TNodeLabel, TEdgeLabel>
        extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    /**
     * Created on first access and never null afterwards. A call to this getter also makes apply
     * apply the flag.
     */
    @Nonnull
    public final ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> getFlag() {
        return flag = flag != null ? flag
                : new ScopedGraphFilter<>(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY, () -> true, () -> false);
    }

    @Nonnull
    public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> getOptions() {
        // Created on first access with a default configuration. After this call, apply also
        // applies the options.
        return options = options != null ? options : new LabelingConfiguration<>();
    }

    public final void setOptions(@Nonnull final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        options = value;
    }

    /**
     * Applies the flag filter and the options, where they have been created, to the given graph.
     */
    @Deprecated
    @com.syvoto.ylafc.util.ApiMarker
    @Override
    public void apply(
            com.syvoto.ylafc.layout2.Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> g) {
        // Only parts already created through the getters, or set via setOptions, are applied.
        // Untouched parts leave the graph unchanged.
        if (flag != null)
            flag.apply(g);

        if (options != null)
            options.apply(g);
    }

    private ScopedGraphFilter<TNode, TEdge, TNodeLabel, TEdgeLabel, Boolean> flag;
    private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> options;
}
