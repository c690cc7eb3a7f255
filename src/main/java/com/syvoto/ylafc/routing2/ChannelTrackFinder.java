/*
 * Builds candidate straight tracks for routing through the gaps between nodes. buildTracks sizes
 * the track extents from the bounds of the nodes outside the channel and from the box of the
 * channel's own nodes. It then offsets the channel box by each outside node's distance from each
 * tile, in both axes. Only tracks that cross the label placement area are kept. Each track is
 * ranked by its distance to the source or dummy point.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Adapters;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nonnull;

final class ChannelTrackFinder {

  /**
   * Computes segments that run through each gap between nodes either horizontally or vertically.
   */
  static SortedSet<PrioritizedSegment> buildTracks(Graph rg, Channel ctx, LabelPlacer2.LabelPlacement labelPlacement, @Nonnull Point sourceOrDummy, boolean segmentEndsNearDummy, double gap) {
    // The set is ordered by PRIORITY_ORDER. A TreeSet keeps only one of any segments that this
    // comparator ranks as equal.
    final TreeSet<PrioritizedSegment> tracks = new TreeSet<PrioritizedSegment>(PrioritizedSegment.PRIORITY_ORDER);

    // This box covers only the nodes in the channel. Its center anchors the positions of the
    // tracks.
    final Rectangle bb = EdgeRouteUtils.computeNodeBounds(Adapters.castIterable(CollectionUtils2.collectIterable(Node.class, ctx.getNodes())));

    // Compute the bounding box of all nodes that the context does not contain
    final Rectangle bounds = computeBounds(rg, ctx);

    // Offsets already handled are skipped, so each distinct offset yields at most one track per
    // axis over all tiles.
    final Set<Double> xs = new HashSet<Double>();
    final Set<Double> ys = new HashSet<Double>();

    // Each end is pushed out by node count times box size plus the gap, so a track reaches well
    // past every node. For example, with 10 nodes, a box width of 20 and a gap of 5, x1 lies 205
    // left of the bounds.
    final double x1 = bounds.x - rg.nodes().size() * bb.width - gap;
    final double x2 = Geometry.getMaxX(bounds) + rg.nodes().size() * bb.width + gap;

    final double y1 = bounds.y - rg.nodes().size() * bb.height - gap;
    final double y2 = Geometry.getMaxY(bounds) + rg.nodes().size() * bb.height + gap;

    // Create a set of possible segments that run through each gap between nodes either horizontally or vertically.
    boolean createdTrack = false;
    for (Node tile : ctx.getTiles()) {
      for (Node n : rg.nodes()) {
        if (ctx.contains(n)) {
          continue;
        }

        // This is the vertical offset between node and tile centers. Adding the channel box's
        // center y gives the y of a horizontal track.
        final double xp = n.getLayout().getCenterY() - tile.getLayout().getCenterY();
        if (xs.add(xp)) {
          final double xc = xp + Geometry.getCenterY(bb);

          final Rectangle vcr = labelPlacement.getArea();
          // The track is kept only if its y lies within the placement area's vertical span, edges
          // included.
          if (xc >= vcr.y && xc <= vcr.y + vcr.height) {
            final int priority;
            if (segmentEndsNearDummy) {
              // Near a dummy, only the vertical distance counts. Casting to int truncates the
              // fraction.
              priority = (int)Math.abs(n.getLayout().getCenterY() - sourceOrDummy.y);
            }
            else {
              priority = (int)Point.distance( n.getLayout().getCenter(), sourceOrDummy );
            }
            tracks.add(new PrioritizedSegment(new Point(x1, xc), new Point(x2, xc), priority));
            if (segmentEndsNearDummy) {
              // The flag is only ever set in the near-dummy case, which is the only case the
              // fallback below checks.
              createdTrack = true;
            }
          }
        }

        // The same as above for the other axis: horizontal center offsets give the x of vertical
        // tracks.
        final double yp = n.getLayout().getCenterX() - tile.getLayout().getCenterX();
        if (ys.add(yp)) {
          final double yc = yp + Geometry.getCenterX(bb);

          final Rectangle vcr = labelPlacement.getArea();
          if (yc >= vcr.x && yc <= vcr.x + vcr.width) {
            final int priority = (int)Point.distance( n.getLayout().getCenter(), sourceOrDummy );
            tracks.add(new PrioritizedSegment(new Point(yc, y1), new Point( yc, y2 ), priority));
          }
        }
      }
    }

    // This guarantees at least one horizontal track in the near-dummy case. It runs through the
    // center of the placement area.
    if (!createdTrack && segmentEndsNearDummy) {
      final double y = labelPlacement.getCenter().y;
      final int priority = (int)Math.abs( y - sourceOrDummy.y );
      tracks.add(new PrioritizedSegment(new Point(x1, y), new Point(x2, y), priority));
    }

    return tracks;
  }

  @Nonnull
  private static Rectangle computeBounds(Graph g, Channel ctx) {
    // The extremes start at the widest opposite values, so the first outside node sets them.
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;

    for (Node n : g.nodes()) {
      if (ctx.contains(n)) {
        continue;
      }
      final BoundsRect bb = n.getLayout();
      minX = Math.min(minX, bb.getX());
      minY = Math.min(minY, bb.getY());
      maxX = Math.max(maxX, bb.getX() + bb.getWidth());
      maxY = Math.max(maxY, bb.getY() + bb.getHeight());
    }

    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }
}
