/*
 * Routes the edges of a bundle on one node side by splitting its port chunks at fixed chunks and
 * handing each run of free chunks, with the sub-interval it may use, to a subclass's routeGroup.
 * accept is the NodeBoundsConsumer entry point and always routes with half-extent margins around
 * fixed chunks. Subclasses work out gaps and call applySegment, which writes each point either
 * into the layer grid as a port or directly onto the edge as its source or target point.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

abstract class AbstractSegmentRouter
implements NodeBoundsConsumer {
    @Nonnull
    protected final GraphItemContext context;
    /**
     * Decides in applySegment whether a point becomes a grid port or an edge end point.
     */
    @Nonnull
    protected final LayerSequencer2 grid;

    protected AbstractSegmentRouter(@Nonnull GraphItemContext context, @Nonnull LayerSequencer2 grid) {
        this.context = context;
        this.grid = grid;
    }

    @Override
    public void accept(@Nonnull EdgeBundle bundle, @Nonnull Interval interval) {
        this.routeSegmentGroups(bundle, interval, true);
    }

    // Fixed chunks split the bundle; each run of free chunks is routed within the sub-interval between them.
    protected final void routeSegmentGroups(@Nonnull EdgeBundle group, @Nonnull Interval interval, boolean sameModeOnly) {
        int debugFlags = GraphItemContext.debugFlags;
        // Free chunks collected since the last fixed chunk; cleared after each routed run.
        ArrayList<PortChunk> blocks = new ArrayList<>();
        // Lower bound of the next sub-interval; it is advanced past each fixed chunk and never
        // decreases, because every update takes the max with its old value.
        double position = interval.getLower();
        boolean excludeLower = interval.isLowerExcluded();
        Iterator<?> iterator = group.getChunks().iterator();
        int count;
        while (true) {
            if (iterator.hasNext()) {
                PortChunk chunk = (PortChunk) iterator.next();
                count = chunk.isFixed() ? 1 : 0;
                if (debugFlags != 0) {
                    break;
                }
                if (count != 0) {
                    // With sameModeOnly a fixed chunk keeps half its extent clear on both sides:
                    // fixedSize 40 and extent 10 in [0,100] close the preceding run at 35 and
                    // start the next one at 45.
                    double margin = sameModeOnly ? chunk.getExtent() / 2.0 : 0.0;
                    // A fixed chunk with no free chunks before it, such as a leading one, routes
                    // nothing and only advances position.
                    if (blocks.size() > 0) {
                        double newPosition = Math.min(chunk.getFixedSize().doubleValue() - margin, interval.getUpper());
                        // When the margin would end the run before it starts, for example position
                        // 45 and a fixed chunk at 48 giving 43, the run ends at the chunk's own
                        // position clamped to position and upper, here 48.
                        if (newPosition < position) {
                            newPosition = Math.max(Math.min(chunk.getFixedSize().doubleValue(), interval.getUpper()), position);
                        }
                        // A run that ends at a fixed chunk always excludes its upper bound.
                        Interval subInterval = new Interval(position, newPosition, excludeLower, true);
                        this.routeGroup(group.getNode(), group.getSide(), blocks, subInterval, group.isNegated());
                        blocks.clear();
                    }
                    position = Math.max(chunk.getFixedSize().doubleValue() + margin, position);
                    // A fixed chunk near the end can push position past upper, so it is clamped
                    // back: 98 plus a margin of 5 gives 103, which becomes 100 and leaves a
                    // zero-width final sub-interval.
                    if (position > interval.getUpper()) {
                        position = Math.min(Math.max(chunk.getFixedSize().doubleValue(), position), interval.getUpper());
                    }
                    // Every sub-interval after a fixed chunk excludes its lower bound; only the
                    // first run keeps the interval's own lower exclusion.
                    excludeLower = true;
                    if (debugFlags != 0) {
                        blocks.add(chunk);
                    }
                } else {
                    blocks.add(chunk);
                }
                if (debugFlags == 0) {
                    continue;
                }
            }
            count = blocks.size();
            break;
        }
        // Free chunks after the last fixed chunk get the rest of the interval with its upper
        // exclusion; if the bundle ends in a fixed chunk, nothing more is routed.
        if (count > 0) {
            Interval subInterval = new Interval(position, interval.getUpper(), excludeLower, interval.isUpperExcluded());
            this.routeGroup(group.getNode(), group.getSide(), blocks, subInterval, group.isNegated());
        }
    }

    protected abstract void routeGroup(@Nonnull Node node, @Nonnull NodeSide side, @Nonnull ArrayList<PortChunk> chunks, @Nonnull Interval interval, boolean negated);

    /**
     * Places one end of edge at the point the side computes from gap and negate. For edges known
     * to the grid the point becomes a port of node on that side; otherwise it is set as the source
     * point when node is the edge's source and as the target point in all other cases, so a
     * self-loop only gets its source point set here.
     */
    protected final void applySegment(@Nonnull Node node, @Nonnull NodeSide side, boolean negate, @Nonnull Edge edge, double gap) {
        Point location = side.createLocation(gap, negate);
        if (this.grid.containsEdge(edge)) {
            this.grid.placePort(node, side.getSide(), location);
            return;
        }
        if (edge.getSource() == node) {
            edge.setSourcePoint(location);
            if (GraphItemContext.debugFlags == 0) return;
        }
        edge.setTargetPoint(location);
    }
}
