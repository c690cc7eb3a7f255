package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * What a {@link LayerRankingCallback} is prepared with: the layout graph, which of its nodes the
 * callback handles, and per handled node the extents that its sides need.
 */
interface RankingGraph {
    Graph getGraph();

    /** Whether the callbacks handle the node (they accept it and keep room around it). */
    boolean isSelected(Node node);

    /** Same as {@link #isSelected(Node)}. */
    default boolean contains(Node node) {
        return isSelected(node);
    }

    /**
     * One row per side of the node (four rows) with three values each, computed with the given
     * sketch; the spacing callback takes columns 0 and 2 as the room the side needs.
     */
    int[][] computeCorners(Node node, Bend2 bends);
}
