/*
 * Builds the edge bundle of one chunk on a node side: edges that the cache reports as bent at the
 * owner become single-edge port chunks at their computed coordinate, while the other edges are
 * gathered into shared group chunks between them. Updating ignores the old bundle and recomputes
 * from scratch.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.List;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * Splits the edges of a node side into port chunks; aligned edges get chunks of their own.
 */
class SegmentedLayerer extends AbstractCachedLayout {

  public SegmentedLayerer(@Nonnull Node owner, @Nonnull NodeSide side, 
                          @Nonnull GraphItemContext context, 
                          @Nonnull BendConnectionCheck aligner) {
    super(owner, side, context, aligner);
  }

  @Nonnull
  @Override
  protected EdgeBundle computeLayout(@Nonnull List<Edge> chunk, @Nonnull Interval v) {
    EdgeBundle eb = new EdgeBundle(owner, metrics, false);
    ArrayList<Edge> group = new ArrayList<Edge>();
    List<Edge> earlyEdges = new ArrayList<Edge>();
    double minStart = v.getStart();
    Object par=null;
    for (Edge e : chunk) {
      par= e.target();
      // True when the owner is the edge's target; its negation is passed to the bend check.
      boolean isOutgoing=par == owner;
      if (cache.hasBendAt(e, context, !isOutgoing)) {
        double segment = metrics.computeCoordinate(e, owner, false);
        // Edges before the interval start are added at once, without closing the pending group.
        if (segment < minStart) {
          eb.addPart(PortChunk.forEdgeLayout(e, context, segment));
        } else if (segment > v.getEnd()) {
          // edges beyond the interval are added after all others
          earlyEdges.add(e);
        } else {
          // Flushing the group first keeps the unbent edges ahead of the bent edge that follows
          // them.
          if (group.size() > 0) {
            eb.addPart(PortChunk.ofEdgesLaidOut(group, context));
            group = new ArrayList<Edge>();
          }
          eb.addPart(PortChunk.forEdgeLayout(e, context, segment));
        }
      } else {
        group.add(e);
      }
    }
    if (group.size() > 0) {
      eb.addPart(PortChunk.ofEdgesLaidOut(group, context));
    }
    // Edges past the interval end were held back so they follow every group and in-range chunk;
    // their coordinates are computed again here.
    for (Edge e : earlyEdges) {
      eb.addPart(PortChunk.forEdgeLayout(e, context, metrics.computeCoordinate(e, owner, false)));
    }
    return eb;
  }

  @Override
  @Nonnull
  protected EdgeBundle updateLayout(@Nonnull List<Edge> members, @Nonnull Interval v, @Nonnull EdgeBundle b) {
    return computeLayout(members, v);
  }
}
