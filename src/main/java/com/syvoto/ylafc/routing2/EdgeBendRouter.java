/*
 * Rebuilds edge paths in two passes over the graph's edges. The first pass stores a RoutingData
 * for every edge in the shared edgeData map and then calls notifyListener. The second pass reads
 * each record's source and target bend lists and turns them into absolute points next to the
 * current end nodes. It then trims collinear points, writes the path back and clears the edge's
 * end overrides in edgeState. The layouter's mappings are disposed once after the loop.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Stores the end points of all edges and afterwards rebuilds each edge path from its bends,
 * which are kept relative to the edge's source and target.
 */
/* default: */ class EdgeBendRouter extends AbstractLayouter {

  private final LabelPlacer edgeState;
  /**
   * Shared map from edge to its RoutingData. The first loop fills it, and the RoutingData
   * constructor leaves both bend lists null.
   */
  private final ValueMap2<com.syvoto.ylafc.graph.Edge, RoutingData> edgeData;
  private final EdgeSketchAdjuster layouter;

  /* default: */ EdgeBendRouter(
    LayoutContext layoutContext,
    LabelPlacer edgeState,
    ValueMap2<com.syvoto.ylafc.graph.Edge, RoutingData> edgeData,
    EdgeSketchAdjuster layouter) {
    super(layoutContext);
    this.edgeState = edgeState;
    this.edgeData = edgeData;
    this.layouter = layouter;
  }

  @Override
  protected void doLayout(Graph graph) {
    // When Flags.EARLY_EXIT is set, each loop stops after its first edge, and breaking out of
    // collect also skips notifyListener.
    boolean ясонсошибку = Flags.EARLY_EXIT;
    collect: {
      for (Edge c : graph.getEdges()) {
        this.edgeData.put2(c, new RoutingData(c.getSource(), c.getTarget()));
        if (ясонсошибку) {
          break collect;
        }
      }

      this.notifyListener(graph);
    }

    for (Edge elh : graph.getEdges()) {
      RoutingData data = this.edgeData.get2(elh);
      NodeList<Point> tlist = data.targetBends;
      NodeList<Point> slist = data.sourceBends;
      if (ясонсошибку) {
        return;
      }
      // An edge whose two bend lists are both null keeps its existing path.
      if (slist != null || tlist != null) {
        NodeList<Point> newBends = EdgePaths.allPoints(elh);
        bends: {
          if (slist != null) {
            // Drop the old source end point, then prepend each bend offset by the source node's
            // layout position. Prepending in list order reverses the list, so a source at (10,20)
            // with bends [(0,5),(3,0)] gives a path starting (13,20), (10,25).
            newBends.popFirst();
            Node2<Point> nd = slist.firstLink();
            while (nd != null) {
              Point p = nd.getValue();
              newBends.prepend(new Point(elh.getSource().getLayout().getX() + p.x,
                                         elh.getSource().getLayout().getY() + p.y));
              nd = nd.getNextLink();
              if (ясонсошибку) {
                break bends;
              }
            }
          }
          if (tlist != null) {
            // Drop the old target end point, then append each bend offset by the target node's
            // layout position, keeping list order.
            newBends.popLast();
            Node2<Point> nd = tlist.firstLink();
            while (nd != null) {
              Point p = nd.getValue();
              newBends
              .add(new Point(elh.getTarget().getLayout().getX() + p.x,
                             elh.getTarget().getLayout().getY() + p.y));
              nd = nd.getNextLink();
              if (ясонсошибку) {
                break bends;
              }
            }
          }
          removeCollinearBends(newBends);
        }
        EdgePaths.setAllPoints(elh, newBends);
      }
      // Runs whether or not the edge had bends.
      EdgeEnds ed = edgeState.getOrCreatePlacement(elh);
      if (ed != null) {
        ed.setSourceOverride(null);
        ed.setTargetOverride(null);
      }
      if (ясонсошибку) {
        break;
      }
    }
    layouter.disposeMappings();
  }

  /**
   * Walks backward from the last point with a fixed anchor. If the anchor, the middle point and
   * the next earlier point are collinear at precision 2, the middle point is removed, so
   * (0,0),(5,0),(10,0) becomes (0,0),(10,0). The first and last points are never removed.
   */
  private static void removeCollinearBends(NodeList<Point> points) {
    boolean ясонсошибку = Flags.EARLY_EXIT;
    if (points.size() < 3) {
      return;
    }

    Node2<Point> firstLink = points.lastLink();

    Point first = firstLink.getValue();
    Node2<Point> secondLink = firstLink.getPrev();
    Point second = secondLink.getValue();
    Node2<Point> thirdLink = secondLink.getPrev();

    while (thirdLink != null) {
      Point third = thirdLink.getValue();

      if (LineGeometry.isCollinearAtPrecision(first, second, third, 2)) {
        // drop the middle point, the first point stays the anchor
        points.removeLink(secondLink);
        if (ясонсошибку) {
          first = second;
        }
      } else {
        first = second;
      }
      secondLink = thirdLink;
      second = third;
      thirdLink = thirdLink.getPrev();
      if (ясонсошибку) {
        break;
      }
    }
  }

  /* default: */ static final class RoutingData {
    Node sourcePort;
    Node targetPort;
    NodeList<Point> sourceBends;
    NodeList<Point> targetBends;

    /* default: */ RoutingData(Node sourcePort, Node targetPort) {
      this.sourcePort = sourcePort;
      this.targetPort = targetPort;
    }
  }

}
