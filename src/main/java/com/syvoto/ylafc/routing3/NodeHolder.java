/*
 * Holds a NodeList of nodes in a final field and hands that same reference back from getNodes.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;

@Deprecated
@ApiMarker
public final class NodeHolder {
    private final NodeList<Node> nodes;

    public NodeHolder(NodeList<Node> nodes) {
        this.nodes = nodes;
    }

    public final NodeList<Node> getNodes() {
        return nodes;
    }
}
