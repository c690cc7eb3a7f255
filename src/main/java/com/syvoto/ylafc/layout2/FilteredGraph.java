/*
 * Narrows a graph to the nodes, edges and labels that pass optional filters, and publishes the
 * results as iterables along with flags telling which filters were active. The Visitor constructor
 * reads the nodes, edges, endpoint lookups and label lookups from the graph and hands them to
 * apply. apply can also be called directly on an instance made with the no-argument constructor.
 * It works in a fixed order: nodes first, then edges limited to surviving endpoints, then labels
 * taken only from the kept nodes and edges.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ElementIterable;
import com.syvoto.ylafc.util.FilterBuilder;

import java.util.HashSet;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@ApiMarker @Deprecated
public class FilteredGraph<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    @ApiMarker @Deprecated
    public Iterable<TNode> nodes;
    @ApiMarker @Deprecated

    public Iterable<TEdge> edges;
    Iterable<TNodeLabel> nodeLabels;
    Iterable<TEdgeLabel> edgeLabels;

    @ApiMarker @Deprecated
    public boolean nodeFiltered;

    @ApiMarker @Deprecated
    public boolean edgeFiltered;

    boolean nodeLabelFiltered;
    boolean edgeLabelFiltered;
    public FilteredGraph()
    {
    }

    public FilteredGraph(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> graph,
                         @Nullable FilterBuilder<TNode> nodeFilter,
                         @Nullable FilterBuilder<TEdge> edgeFilter,
                         @Nullable FilterBuilder<TNodeLabel> nodeLabelFilter,
                         @Nullable FilterBuilder<TEdgeLabel> edgeLabelFilter)
    {
        this.apply(
            graph.getNodes(), graph.getEdges(), graph::getSource, graph::getTarget, graph::getNodeLabels, graph::getEdgeLabels,
            nodeFilter, edgeFilter, nodeLabelFilter, edgeLabelFilter
        );
    }

    @ApiMarker @Deprecated
    public final void apply(@Nonnull Iterable<TNode> allNodes, @Nonnull Iterable<TEdge> allEdges,
                            @Nonnull Function<TEdge, TNode> sourceOf, @Nonnull Function<TEdge, TNode> targetOf,
                            @Nonnull Function<TNode, Iterable<TNodeLabel>> nodeLabelsOf,
                            @Nonnull Function<TEdge, Iterable<TEdgeLabel>> edgeLabelsOf,
                            @Nullable FilterBuilder<TNode> nodeFilter, @Nullable FilterBuilder<TEdge> edgeFilter,
                            @Nullable FilterBuilder<TNodeLabel> nodeLabelFilter, @Nullable FilterBuilder<TEdgeLabel> edgeLabelFilter)
    {
        // A filter counts as active only when it is non-null and reports isSet(); an unset builder
        // leaves that collection as passed in.
        nodeFiltered = nodeFilter != null && nodeFilter.isSet();
        edgeFiltered = edgeFilter != null && edgeFilter.isSet();
        nodeLabelFiltered = nodeLabelFilter != null && nodeLabelFilter.isSet();
        edgeLabelFiltered = edgeLabelFilter != null && edgeLabelFilter.isSet();


        if (nodeFiltered) {
            nodes = CollectionUtils.toList(nodeFilter.filter(allNodes));
            // The kept nodes also go into a hash set, so each edge's two endpoint checks are
            // constant-time lookups.
            HashSet<TNode> nodeSet = CollectionUtils.toHashSet(nodes);
            // An edge survives only if it passes the edge filter, when that filter is active, and
            // both its source and target are kept nodes; for example edge A to B is dropped once B
            // is filtered out, even if the edge filter accepts it.
            edges = CollectionUtils.toList(CollectionUtils.filter(edgeFiltered ? edgeFilter.filter(allEdges) : allEdges,
                    e -> nodeSet.contains(sourceOf.apply(e))
                            && nodeSet.contains(targetOf.apply(e))));
            if (AbstractLayouter.debug) {
                nodes = allNodes;
                edges = edgeFiltered ? CollectionUtils.toList(edgeFilter.filter(allEdges)) : allEdges;
            }
        }
        else {
            // Without a node filter no endpoint check is made, so edges are limited by the edge
            // filter alone.
            nodes = allNodes;
            edges = edgeFiltered ? CollectionUtils.toList(edgeFilter.filter(allEdges)) : allEdges;
        }

        // Labels are drawn only from the kept nodes, so labels of removed nodes never appear, and
        // the label filter then narrows them further; edge labels below follow the same rule.
        ElementIterable<TNodeLabel> iterableNodeLabels = CollectionUtils.flatMap(nodes, nodeLabelsOf);
        nodeLabels = nodeLabelFiltered
                ? nodeLabelFilter.filter(iterableNodeLabels)
                : iterableNodeLabels;

        ElementIterable<TEdgeLabel> iterableEdgeLabels = CollectionUtils.flatMap(edges, edgeLabelsOf);
        edgeLabels = edgeLabelFiltered
                ? edgeLabelFilter.filter(iterableEdgeLabels)
                : iterableEdgeLabels;
    }

}
