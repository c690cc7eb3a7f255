package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.ValueHolder2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Distributes the axis-aligned segments of the edge paths over the bounds they pass through
 * and registers them with the assignment of each bounds.
 */
final class SegmentRouter extends AbstractNodeStage {
  /**
   * Tolerance for matching endpoints against bounds sides and for telling axis-aligned segments
   * apart from diagonal ones.
   */
  private static final double EPSILON = 1.0e-6;

  private static final class EndpointInfo {
    /**
     * The direction of the given endpoint relative to the bounds side it lies on. If the endpoint
     * lies on no side of the bounds, this will be null!
     */
    @Nullable
    final Direction3 direction;
    final Anchor bound;

    EndpointInfo(@Nullable final Direction3 direction, final Anchor bound) {
      this.direction = direction;
      this.bound = bound;
    }
  } 

  private static final class RouteEntry {
    final Edge edge;
    final Segment[] segments;
    final int offset;

    RouteEntry(final Edge edge, final Segment[] segments, final int offset) {
      this.edge = edge;
      this.segments = segments;
      this.offset = offset;
    }
  }

  /**
   * Routes waiting for each bounds. It is created in addCandidates and dropped in finish, so the
   * other callbacks rely on addCandidates having run first.
   */
  private DefaultHashMap<NodeBounds, List<RouteEntry>> pendingRoutes;
  /**
   * Routes collected before any bounds exist. It is null after the first onPathAdded, or when
   * nothing was collected.
   */
  private List<RouteEntry> candidateRoutes;

  @Override
  public void finish() {
    super.finish();
    pendingRoutes = null;
    candidateRoutes = null;
  }

  /**
   * Splits each route of the replaced bounds over the new path. Example: segments 0 to 3, where A
   * holds the ends of 0 and 1 and B holds the ends of 2 and 3. A gets segments 0 to 2 and B gets
   * segments 2 and 3.
   */
  @Override
  public void onPathReplaced(
      final NodeBounds oldRect,
      final List<NodeBounds> newPath
    ) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    final ValueHolder2<List<RouteEntry>> entryList = new ValueHolder2<>();
    if(MapLookup.tryGet(pendingRoutes, oldRect, entryList)) {
      for (final RouteEntry entry: entryList.value) {
        final Edge edge = entry.edge;
        NodeBounds curr = null;
        int segmentStart = 0;
        if (debug) {
          return;
        }

        // Go over all the segments of the route
        for (int i = 0; i < entry.segments.length; ++i) {
          final Segment w = entry.segments[i];
          
          // First check if we can close the previous entry.
          if (curr != null) {
           // The end of the segment is at index i, so if that's in the
           // current candidate, we can just prolong it, otherwise we need to write it
           // out.
            if (Geometry.contains(curr.getBounds(), w.getEnd())) {
              continue;
            }
            // The count includes segment i, which leaves curr. So a segment that crosses between
            // two bounds ends up in both sub-routes.
            final RouteEntry entry2 = subRoute(edge, entry, segmentStart, i - segmentStart + 1);
            addRoute(curr, entry2);
          }
           // We need to find a new candidate now.
          curr = pickCandidate(newPath, w, curr, entry.offset + i, edge);
          segmentStart = i;
          // No new bounds holds the end of this segment, so the remaining segments of the route
          // are not assigned.
          if (curr == null) {
            break;
          }
        }
        if (curr != null) {
          final RouteEntry entry2 = subRoute(edge, entry, segmentStart, entry.segments.length - segmentStart);
          addRoute(curr, entry2);
        }
        if (debug) {
          break;
        }
      }
      // The old bounds are no longer in the path, so their routes are dropped once they have been
      // redistributed.
      pendingRoutes.remove(oldRect);
    }
  }

  private RouteEntry subRoute(final Edge edge, final RouteEntry entry, final int start, final int count) {
    final Segment[] subSegments = new Segment[count];
    System.arraycopy(entry.segments, start, subSegments, 0, count);
    // The offset stays relative to the whole edge path. Example: entry offset 4 and start 2 give
    // 6.
    return new RouteEntry(edge, subSegments, (entry.offset + start));
  }

  private NodeBounds pickCandidate(
      List<NodeBounds> path, Segment w, NodeBounds curr, int offsetInEdge, final Edge edge) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    // Find bounds that will be intersected 
    NodeBounds result = null;
    // Only bounds that the segment intersects are considered. Bounds it merely touches at one end
    // are then skipped.
    final List<NodeBounds> candidates = filterByRange(path, w);
    for (final NodeBounds bounds : candidates) {
      if (debug) {
        return bounds;
      }

      // Skip bounds that the segment only touches with one of its ends.
      if (touchesBoundary(bounds, w, true) ||
          touchesBoundary(bounds, w, false) && !debug) 
        {
        continue;
      }
      
      // The bounds containing the end of the segment become the next candidate.
      if (Geometry.contains(bounds.getBounds(), w.getEnd())) {
        // If several bounds hold the segment's end, the last one in path order becomes the
        // candidate.
        result = bounds;
      } else {
        // Bounds the segment only passes through get just this segment.
        if (bounds != curr) {
          // curr is skipped because it already received this segment as part of the sub-route
          // closed above.
          addRoute(bounds, new RouteEntry(edge, new Segment[] { w }, offsetInEdge));
        }
      }
      if (debug) {
        break;
      }
    }
    return result;
  }

  private void addRoute(final NodeBounds bounds, final RouteEntry entry2) {
    List<RouteEntry> list = pendingRoutes.get(bounds);
    if (list == null) {
      list = new ArrayList<>();
      pendingRoutes.put(bounds, list);
    }
    list.add(entry2);
  }

  private static List<NodeBounds> filterByRange(final List<NodeBounds> path, final Segment w) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    final List<NodeBounds> candidates = new ArrayList<>();
    for (final NodeBounds c : path) {
      if (w.intersectsRectangle(c.getBounds())) {
        candidates.add(c);
      }
      if (debug) {
        break;
      }
    }
    return candidates;
  }

  private static boolean touchesBoundary(final NodeBounds bounds, final Segment w, final boolean checkStart) {
    final Point fP = w.getStart();
    final Point sP = w.getEnd();
    final Point p;
    if (checkStart) {
      p = fP;
    } else {
      p = sP;
    }

    // Orientation uses the tighter 1e-8 tolerance, while positions use EPSILON. A segment that is
    // neither horizontal nor vertical never counts as touching.
    if (w.isHorizontal(1e-8)) {
      // This is true when the checked end lies on the side the segment runs away from, so the rest
      // of the segment is outside. A zero-length segment falls to the else branch and is tested
      // against the max side.
      if (fP.x > sP.x && checkStart || fP.x < sP.x && !checkStart) {
        if (Math.abs(p.x - bounds.getMinX()) < EPSILON) {
          return true;
        }
      } else if (Math.abs(p.x - bounds.getMaxX()) < EPSILON) {
        return true;
      }
    } else if (w.isVertical(1e-8)) {
      if (fP.y > sP.y && checkStart || fP.y < sP.y && !checkStart) {
        if (Math.abs(p.y - bounds.getMinY()) < EPSILON) {
          return true;
        }
      } else if (Math.abs(p.y - bounds.getMaxY()) < EPSILON) {
        return true;
      }
    }
    return false;
  }

  /**
   * Registers a path segment for every route collected for the given bounds.
   */
  @Override
  public void onPathRemoved(final NodeBounds oldRect) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    final List<RouteEntry> list = pendingRoutes.get(oldRect);
    if ( list != null && list.size() > 0) {
      final NodeBoundsVisibility visibility = oldRect.getAssignment();

      for (final RouteEntry route : list) {
       final Rectangle r = oldRect.getBounds();
       final Segment firstSegment = route.segments[0];
       final Segment lastSegment = route.segments[route.segments.length - 1];
       // Ends that lie on a side get a direction and an anchor. An end inside the bounds gets null
       // for both, which is passed to PathSegment as is.
       final EndpointInfo srcInfo = endpointInfo(r, firstSegment, true);
       final EndpointInfo tgtInfo = endpointInfo(r, lastSegment, false);

        visibility.register(new PathSegment(
            route.edge, oldRect, srcInfo.bound, tgtInfo.bound, srcInfo.direction, tgtInfo.direction, route.offset), route.edge, route.edge.getGraph());
        if (debug) {
          break;
        }
      }
    }
  }

  /**
   * Removes all bindings of the assignment of the given bounds.
   */
  @Override
  public void onPathChanged(final NodeBounds oldRect) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    if(oldRect.getAssignment().getBindings() != null) {
      final ArrayList<NodeBoundsVisibility.ItemBinding> bindings = oldRect.getAssignment().getBindings();
      for(int i =0; i < bindings.size(); i++) {
        final NodeBoundsVisibility.ItemBinding binding = bindings.get(i);
        binding.unregister();
        if (debug) {
          break;
        }
      }
    }
  }

  private EndpointInfo endpointInfo(@Nonnull final Rectangle bounds, final Segment w, final boolean isStart) {
    final double minX = bounds.x;
    final double maxX = minX + bounds.width;
    final double minY = bounds.y;
    final double maxY = minY + bounds.height;
    final Point p = isStart ? w.getStart() : w.getEnd();
    final double x = p.x;
    final double y = p.y;

    // The coordinate along the segment is compared: x against the left and right sides
    // for horizontal spans, y against the top and bottom otherwise. Points outside by more than
    // EPSILON also count as on that side.
    if (SegmentUtil.isHorizontalSpan(w, EPSILON)) {
      if (x < minX + EPSILON) {
        // Sticks out on left
        return new EndpointInfo(isStart ? Direction3.RIGHT : Direction3.LEFT, new Anchor(y, y, minX, true));
      } else if (x > maxX - EPSILON) {
        // Sticks out on right
        return new EndpointInfo(isStart ? Direction3.LEFT : Direction3.RIGHT, new Anchor(y, y, maxX, true));
      }
    } else {
      if (y < minY + EPSILON) {
        // Sticks out on top
        return new EndpointInfo(isStart ? Direction3.DOWN : Direction3.UP, new Anchor(x, x, minY, false));
      } else if (y > maxY - EPSILON) {
        // Sticks out on bottom
        return new EndpointInfo(isStart ? Direction3.UP : Direction3.DOWN, new Anchor(x, x, maxY, false));
      }
    
    }
    return new EndpointInfo(null, null);
  }

  /**
   * Hands the collected candidate routes to the first bounds that are added.
   */
  @Override
  public void onPathAdded(final NodeBounds bounds) {
    // Only the first bounds added after addCandidates receive the collected routes. Later bounds
    // get nothing here.
    if (candidateRoutes != null) {
      pendingRoutes.put(bounds, candidateRoutes);
      candidateRoutes = null;
    }
  }

  @Override
  public void addCandidates(final SearchBudget budget, final OrthogonalGraph context) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    super.addCandidates(budget, context);
    final Graph graph = budget.getGraph();
    pendingRoutes = new DefaultHashMap(List.class, null);

    final EdgeStyleProvider routingStyle = budget.getStyleProvider();

    candidateRoutes = new ArrayList<>();

    for (final Edge edge : graph.getEdges()) {
      final boolean isFixed = routingStyle.isFixed(edge);
      // Fixed edges never get routes.
      if (!isFixed) {
        if (RoutingChecks.isSimple(edge, graph)) {
          final Point[] points = SegmentUtil.splitEdgeSegments(edge, EPSILON, EPSILON, (List) null);
          // A simple edge becomes a single route starting at offset 0.
          candidateRoutes.add(new RouteEntry(edge, CollectionUtils.toArray(Segment.class, EdgePaths.segmentsOf(points)), 0));
          if (!debug) {
            continue;
          }
        }
        final Point[] points = EdgePaths.toPointArray(edge); 
        for (int i = 0; i < EdgePaths.segmentCount(points); ++i) {
          final Segment w = EdgePaths.segmentAt(points, i);
          // We need to filter out diagonal segments.
          if (SegmentUtil.isAxisAligned(w, EPSILON)) {
            // Otherwise every axis-aligned segment is its own route, using its index in the edge
            // path as the offset. Diagonal segments get no route.
            candidateRoutes.add(new RouteEntry(edge, new Segment[] { w }, i));
          }
          if (debug) {
            break;
          }
        }
      }
      if (debug) {
        break;
      }
    }

    // Don't keep an unfilled list
    if (candidateRoutes.isEmpty()) {
      candidateRoutes = null;
    }
  }
}
