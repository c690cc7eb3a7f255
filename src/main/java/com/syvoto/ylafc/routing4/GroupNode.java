/*
 * A directed segment for one edge that can carry a list of route entries. Attaching a port
 * interval or applying a segment group updates the segment itself first and then passes the same
 * value to each route entry, so the entries stay in step with their owner. The list-taking
 * constructor also records whether any entry is marked. The segment-based constructor leaves the
 * list null. Offset, provider and flag are plain state that other code reads and writes.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.graph.Edge;
import java.util.List;

import javax.annotation.Nonnull;

final class GroupNode extends DirectedSegment {
    private final Edge edge;
    private SegmentGroup provider;
    private double offset;
    /**
     * Stored as passed, so later changes to the caller's list show through portCount and getPort.
     * It is null after the segment constructor, and attachPort and applyProvider then forward
     * nothing.
     */
    private List<RouteInfo> ports;
    private boolean flag;
    /**
     * True once any entry in the constructor's list has marked set. The scan stops at the first
     * such entry, and the value stays false for a null list.
     */
    boolean hasSpecialPort;

    public GroupNode(final Edge edge, final int visitorId, @Nonnull final Direction3 direction, final Interval fullRange, final Interval overlap, final Interval liveRange, final List<RouteInfo> orig_ports) {
        super(edge, visitorId, direction, fullRange, overlap, liveRange);
        this.edge = edge;
        this.ports = orig_ports;
        if (orig_ports != null) {
            for (final RouteInfo rw : orig_ports) {
                if (rw.marked) {
                    this.hasSpecialPort = true;
                    break;
                }
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
            }
        }
    }

    public GroupNode(final Edge e, final int visitorId, final Segment seg) {
        super(e, visitorId, seg);
        this.edge = e;
    }

    public final Edge getEdge() {
        return this.edge;
    }

    final SegmentGroup getProvider() {
        return this.provider;
    }

    final void setProvider(final SegmentGroup value) {
        this.provider = value;
    }

    /**
     * Precondition: the node was built with a non-null list.
     */
    public final int portCount() {
        return this.ports.size();
    }

    public final RouteInfo getPort(final int index) {
        return this.ports.get(index);
    }

    @Override
    void attachPort(final Interval port) {
        super.attachPort(port);
        if (this.ports != null) {
            for (final RouteInfo ribo : this.ports) {
                ribo.attachPort(port);
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
            }
        }
    }

    @Override
    public void applyProvider(final SegmentGroup p) {
        super.applyProvider(p);
        if (this.ports != null) {
            for (final RouteInfo rw : this.ports) {
                rw.applyProvider(p);
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
            }
        }
    }

    final double getOffset() {
        return this.offset;
    }

    final void setOffset(final double value) {
        this.offset = value;
    }

    public final boolean isFlagged() {
        return this.flag;
    }

    public final void setFlagged(final boolean flag) {
        this.flag = flag;
    }
}
