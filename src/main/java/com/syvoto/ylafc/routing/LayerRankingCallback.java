package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

/**
 * Ranking queries bound to a RankingGraph through prepare, answering per-node extents and offsets.
 */
interface LayerRankingCallback {
    void prepare(RankingGraph graph);

    boolean isEnabled();

    double totalSize();

    int layerCount();

    boolean isFixed();

    void reset();

    boolean accepts(Node node);

    boolean isSpaced(Node node);

    int leftOf(Node node);

    int rightOf(Node node);

    int topOffset(Node node);

    int bottomOffset(Node node);
}
