package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;

/**
 * Acceptance test for a search configured by a {@link SearchConfig}.
 */
@ApiMarker
@Deprecated
public interface EdgeAcceptor {
    boolean accept(SearchConfig conf);

    /**
     * Overload that also receives the graph and a per-node cache of cluster statistics.
     */
    boolean accept(Graph graph, Cache<Node, ClusterStatistics> clusterCache, SearchConfig conf);
}
