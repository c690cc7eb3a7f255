package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

/**
 * Ranking queries bound to a RankingGraph through init, answering per-node degree, rank and layer.
 */
interface LayerRankingCallback {
    void init(RankingGraph graph);

    boolean isReady();

    double weight();

    int rank();

    boolean isRanked();

    void reset();

    boolean isSource(Node node);

    boolean isSink(Node node);

    int inDegree(Node node);

    int outDegree(Node node);

    int rankOf(Node node);

    int layerOf(Node node);
}
