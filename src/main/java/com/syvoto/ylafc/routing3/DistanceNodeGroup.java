/*
 * A node context of the distance-node kind, with no node and no incremental constraint, that
 * carries a set of edges and the min and max bounds given at construction.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Edge;

class DistanceNodeGroup
extends NodeInfo {
    final Edge[] edges;
    final double upper;
    final double lower;

    DistanceNodeGroup(double min, double max, Edge[] edges, PartitionGrid.Column column) {
        super(null, column);
        this.setKind(NodeType2.DISTANCE_NODE);
        this.setConstraint(IncrementalMode.NONE);
        this.edges = edges;
        this.upper = max;
        this.lower = min;
    }
}
