package com.syvoto.ylafc.routing;

/**
 * A corner whose rank (its weight in the distances of {@link BandRouter}) can be set: the junction
 * that a merge of a child part creates ({@link NodeChain#createEdge}).
 */
interface RankedNode {
    void setRank(int rank);
}
