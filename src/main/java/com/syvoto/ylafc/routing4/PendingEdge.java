/*
 * Records an edge waiting to be handled, with its anchor segment, its target node and an opaque
 * payload, all fixed when it is built. An active flag starts out true and callers may clear it.
 * isDegenerate asks the anchor segment whether it is horizontal, passing a tolerance of 1.0E-8.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

final class PendingEdge {
    private final Edge edge;
    private final Segment anchor;
    private final Node target;
    private final Object payload;
    private boolean active;

    PendingEdge(Edge edge, Segment anchor, Node target, Object payload) {
        this.edge = edge;
        this.anchor = anchor;
        this.target = target;
        this.payload = payload;
        this.active = true;
    }

    final boolean isActive() {
        return this.active;
    }

    final void setActive(boolean active) {
        this.active = active;
    }

    final Object getPayload() {
        return this.payload;
    }

    final Edge getEdge() {
        return this.edge;
    }

    final Segment getAnchor() {
        return this.anchor;
    }

    final Node getTarget() {
        return this.target;
    }

    final boolean isDegenerate() {
        return this.anchor.isHorizontal(1.0E-8D);
    }
}
