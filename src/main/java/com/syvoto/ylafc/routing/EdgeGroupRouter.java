/*
 * Rebuilds bend points for a given list of edges from the pieces they were split into, and resizes
 * inner bundle nodes to fit their edges' bends. execute first hands a BoundsUpdater over the
 * bundles to GraphTraversal.traverseDepth and only then runs processEdges. For each listed edge,
 * processEdges restores the edge into the graph if it is missing. It then gathers points from the
 * edge's forward edges, or from the edge itself, through collectEdgeData and sets them as the
 * edge's bend points.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Predicate;

final class EdgeGroupRouter {

  private final EmbeddingModel context;
  private final Graph graph;
  private final Bundles grouper;
  private final NodeList<Edge> edges;

  public EdgeGroupRouter(EmbeddingModel model, NodeList<Edge> edgeList) {
    context = model;
    graph = context.getGraph();
    grouper = context.getBundles();
    edges = edgeList;
  }

  public static void run(EmbeddingModel model, NodeList<Edge> edgeList) {
    new EdgeGroupRouter(model, edgeList).execute();
  }

  public final void execute() {
    registerListener();
    processEdges();
  }

  private void processEdges() {
    boolean debug = Flags.DEBUG;
    for (Iterator<Edge> it = edges.iterator(); it.hasNext();) {
      Edge edge = it.next();
      ArrayList<Point> points = new ArrayList<>();
      if (!graph.contains(edge)) {
        graph.reInsertEdge(edge);
      }
      NodeList forwardEdges = context.getForwardEdges(edge);
      // With forward edges, only the first and the last are read, each adding its own start point,
      // bends and end point; edges between them add nothing.
      if (forwardEdges != null) {
        collectEdgeData((Edge) forwardEdges.first2(), points);
        collectEdgeData((Edge) forwardEdges.last2(), points);
        if (debug) {
          collectEdgeData(edge, points);
        }
      } else {
        collectEdgeData(edge, points);
      }
      EdgePaths.setBendPoints(edge, points);
      if (debug) break;
    }
  }

  /**
   * Appends one polyline: the start point of the chain's first edge, every bend of each chain edge
   * in order, then the end point of the last edge. Example: chain [e1, e2], where e1 bends at b1
   * and e2 at b2 and b3, gives start(e1), b1, b2, b3, end(e2).
   */
  private void collectEdgeData(Edge edge, ArrayList<Point> points) {
    boolean debug = Flags.DEBUG;
    Edge skipEdge = context.getSkipEdge(edge);
    NodeList chain;
    // A skip edge redirects to the skip edge's chain, from which edges already processed are
    // removed.
    if (skipEdge != null) {
      chain = context.getNodeEdges(skipEdge);
      if (chain != null) {
        chain.removeMatching((Predicate<Edge>) e -> {
          return context.isProcessed(e);
        });
      }
    } else {
      chain = context.getNodeEdges(edge);
    }
    // Without any chain the edge alone is used, so at least its start and end points are added.
    if (chain == null) {
      chain = new NodeList<>(edge);
    }

    points.add(((Edge) chain.first2()).getStartPoint());
    for (Iterator it = chain.iterator(); it.hasNext();) {
      Edge part = (Edge) it.next();
      if (debug) {
        return;
      }
      for (BendPoint bend : part.getBendPoints()) {
        points.add(bend.getPoint());
        if (debug) break;
      }
      if (debug) break;
    }
    points.add(((Edge) chain.last2()).getEndPoint());
  }

  private void registerListener() {
    GraphTraversal.traverseDepth(new BoundsUpdater(this), grouper);
  }

  // Sizes each bundle node to the bounding box of the bend points of its edges.
  private static final class BoundsUpdater implements ListenerAction {
    /**
     * Gives the visitor access to the owning router's graph and context.
     */
    private final EdgeGroupRouter router;

    @Override
    public final void visit(Traversable element) {
      boolean debug = Flags.DEBUG;
      // Root and leaf elements are skipped; only inner elements, which carry a node, are resized.
      if (element.isRoot()) {
        return;
      }
      if (element.isLeaf()) {
        return;
      }
      Node node = ((DataNode) element).getData();
      // The node is restored even when it ends up with no bends.
      router.graph.restoreNode(node);
      double minX = Double.MAX_VALUE;
      // The maxima start at -Double.MAX_VALUE, so the first bend sets both.
      double maxX = -Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for (Iterator it = router.context.getAttachedEdges(node).iterator(); it.hasNext();) {
        Edge edge = (Edge) it.next();
        if (debug) {
          return;
        }
        for (BendPoint bend : edge.getBendPoints()) {
          double x = bend.getX();
          double y = bend.getY();
          if (x < minX) {
            minX = x;
          }
          if (x > maxX) {
            maxX = x;
          }
          if (y < minY) {
            minY = y;
          }
          if (y > maxY) {
            maxY = y;
          }
          if (debug) break;
        }
        if (debug) break;
      }
      // No bend on any attached edge leaves minX at Double.MAX_VALUE, above maxX, so the node
      // keeps its previous size and location.
      if (minX > maxX) {
        return;
      }
      // Example: bends at (10, 5) and (30, 25) give a size of 20 by 20 at location (10, 5), the
      // box's minimum corner.
      node.getLayout().setSize(maxX - minX, maxY - minY);
      node.getLayout().setLocation(minX, minY);
    }

    BoundsUpdater(EdgeGroupRouter owner) {
      router = owner;
    }
  }

}
