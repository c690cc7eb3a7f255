package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Class that provides functionality to rearrange edges.
 */
final class EdgeRouter {

    /**
   * Finds edges that span more than one slot and inserts bends into them.
   */
  public final void straightenShortEdges(Graph graph, GraphItemContext gc) {
    for (final Edge edge : graph.getEdges()) {
      final NodeInfo n1 = gc.getNodeContext(edge.sourceNode());
      final NodeInfo n2 = gc.getNodeContext(edge.targetNode());
      // Only edges whose target lies at least two slots after the source get bends. Backward,
      // same-slot and adjacent edges are left alone.
      if (n2.getSlotIndex() - n1.getSlotIndex() > 1) {
        insertBends(graph, edge, gc, false);
      }
    }
  }

  /**
   * Rebuilds the paths of anchor edges from their chains of bend nodes and removes all bend nodes afterwards.
   */
  public final void reroutePorts(Graph graph, GraphItemContext gc, OrthogonalEdgeLayout layout) {
    for (Node first : graph.getNodes()) {
      final NodeInfo n = gc.getNodeContext(first);
      // Starts only from the first bend node of a chain whose anchor edge is not fixed, so each
      // chain is processed once.
      if (n.getKind() == NodeType2.BEND && !graph.isFixedEdge(n.getAnchorEdge())
          && gc.getNodeContext(first.leftEdge().sourceNode()).getKind() != NodeType2.BEND) {
        Node back;
        // Follows left edges backwards until the source is not a bend. first then holds the bend
        // right after the real source.
        while (gc.getNodeContext(back = first.leftEdge().sourceNode()).getKind() == NodeType2.BEND) {
          first = back;
        }

        Edge primary = n.getAnchorEdge();

        // The primary edge, removed by insertBends, is put back before its point list is rebuilt
        // from the chain.
        graph.reInsertEdge(primary);
        Edge detour = null;
        if (layout.isRerouting()) {
          final Edge secondary = Attributes2.createSecondary(primary, gc);
          if (layout.accepts(secondary)) {
            detour = secondary;
          }
        }
        // Walks forward from the edge leaving the real source. It collects start, bends and end of
        // each segment until it reaches an edge whose target is not a bend.
        Edge current = first.leftEdge();
        NodeList<Point> coords = new NodeList<>();
        while (true) {
          // while the target of the current edge is a bend...
          if (gc.getNodeContext(current.targetNode()).getKind() == NodeType2.BEND) {
            appendSegment(detour, current, coords, layout);
            current = current.targetNode().rightEdge();
          } else {
            // target is not a bend
            appendSegment(detour, current, coords, layout);
            break;
          }
        }
        EdgePaths.setAllPoints(primary, coords);
      }
    }

    // delete all bend nodes
    for (Node node : graph.getNodes()) {
      NodeType2 kind = gc.getNodeContext(node).getKind();
      if (kind == NodeType2.BEND) {
        graph.removeNode(node);
      }
    }
  }

  private void appendSegment(Edge detour, Edge current, NodeList<Point> coords, OrthogonalEdgeLayout layout) {
    final Point startPoint = current.startPoint();
    final ValueMap2<Node, Double> _spacingMap = layout.getSpacingMap();

    coords.add(startPoint);
    coords.addAll(EdgePaths.bendPoints(current));

    final Point endPoint = current.endPoint();

    // A zero-length segment contributes only its start point.
    if (!endPoint.equals(startPoint)) {
      if (detour != null && _spacingMap != null) {
        final double spacing = _spacingMap.getValue(current.targetNode());
        if (spacing > 0) {
          // 30.0 is subtracted from the spacing, and the rest is split evenly around the end
          // point. Example: spacing 50 adds points 10 above and 10 below. Spacing under 30 gives a
          // negative space, which swaps the two points.
          final double space = spacing - 30.0;
          // add two points to provide spacing for multiple edges.
          layout.addPoint(detour, new Point(endPoint.x, endPoint.y - space * 0.5));
          layout.addPoint(detour, new Point(endPoint.x, endPoint.y + space * 0.5));
        }
      }
      coords.add(endPoint);
    }
  }

  /**
   * This methods merges two edges, connected only through a bend node. After the joining of the edges, the node will
   * be deleted.
   */
  public final void mergeAtNode(Graph graph, Node node) {
    // The node must have a left and a right edge. src absorbs trg's geometry, and trg and the node
    // are then removed.
    final Edge src = node.leftEdge();
    final Edge trg = node.rightEdge();

    final Point endPoint = src.endPoint();
    // Bends are appended in path order: the old end of src, then trg's start if it differs, then
    // trg's bends.
    src.insertBend(endPoint.x, endPoint.y, null, Side.AFTER);

    final Point startPoint = trg.startPoint();

    if (startPoint.x != endPoint.x || startPoint.y != endPoint.y) {
      src.insertBend(startPoint.x, startPoint.y, null, Side.AFTER);
    }

    for (BendPoint bend : trg.bends()) {
      src.insertBend(bend.getX(), bend.getY(), null, Side.AFTER);
    }


    // src takes trg's side and is reconnected to trg's target before trg is removed.
    src.setTargetOffset(trg.getTargetOffset());
    graph.insertEdge(src, src.sourceNode(), trg.targetNode(), null, Side.AFTER, null, Side.AFTER);
    graph.removeEdge(trg);

    graph.removeNode(node);
  }

  /**
   * Chooses the column for the bends of an edge from the paths at its end nodes.
   */
  private static PartitionGrid.Column chooseBendLocation(Edge edge, GraphItemContext gc) {
    final NodeInfo src = gc.getNodeContext(edge.sourceNode());
    final NodeInfo trg = gc.getNodeContext(edge.targetNode());

    final PartitionGrid.Column.Entry srcPath = getPathFor(src, gc);
    final PartitionGrid.Column.Entry trgPath = getPathFor(trg, gc);

    // if we get null for either, assume the edge not to follow a path
    if (srcPath == null || trgPath == null) {
      return null;
    }

    // not crossing?
    if (!(needsBend(srcPath) || needsBend(trgPath))) {
      return null;
    }

    // use the column of the end whose entry has the larger right value
    return srcPath.getRight() < trgPath.getRight()
        ? trg.getDescriptor() : src.getDescriptor();
  }

  private static boolean needsBend(PartitionGrid.Column.Entry entry)
  {
    return entry.getLeft() > entry.getRight();
  }

  private static PartitionGrid.Column.Entry getPathFor(NodeInfo n, GraphItemContext gc)
  {
    Indexable items = gc.getItems();

    // Returns null for a null node, a node without a column, or a slot without a node order.
    final PartitionGrid.Column col = n == null ? null : n.getDescriptor();
    if (col == null)
    {
      return null;
    }
    else {
      final Layer ext = (Layer) items.get(n.getSlotIndex());
      final PartitionGrid.NodeOrder nodeOrder = ext.getNodeOrder();
      return nodeOrder==null?null:col.entryFor(nodeOrder);
    }
  }

  /**
   * This method splits up an edge that is spanning more than one row/column to allow bypassing in between.
   */
  public final NodeList<Edge> insertBends(Graph graph, Edge edge, GraphItemContext gc, boolean assignBendNodeCrossings) {
    final NodeInfo srcN = gc.getNodeContext(edge.sourceNode());
    final NodeInfo trgN = gc.getNodeContext(edge.targetNode());

    // skip adjacent
    if (srcN.getSlotIndex() + 1 >= trgN.getSlotIndex()) {
      return null;
    }

    final PortUpdater ef = gc.getItemFactory();

    // The part edge list is collected only when crossings are assigned. Otherwise null is
    // returned.
    NodeList<Edge> partEdges = null;
    if (assignBendNodeCrossings) {
      partEdges = new NodeList<>();
    }
    Node src = edge.sourceNode();
    final PartitionGrid.Column bendLocation;

    // Computed once, so every bend node of this edge shares one column.
    bendLocation = findBendAlongEdge(edge, graph, gc);

    // iterate the slots between the source and target
    for (int slotIdx = srcN.getSlotIndex() + 1; slotIdx < trgN.getSlotIndex(); slotIdx++) {
      // create a bend node in this slot and connect it to the previous node
      final Node newBendNode =
          ef.createNode(edge, gc.getItems().get(slotIdx), bendLocation, false);

      // The fourth argument is true only for the first part, which leaves the original source.
      Edge newEdge = ef.createEdge(src, newBendNode, edge, src == edge.sourceNode(), false,
          false,
          false);


      if (partEdges != null) {
        partEdges.append(newEdge);
      }

      src = newBendNode;
    }
    // The last part connects the final bend node, or the source if there is none, to the original
    // target. It is the only part with the fifth argument set to true.
    Edge newEdge = ef.createEdge(src, edge.targetNode(), edge, false, true, false, false);

    if (partEdges != null) {
      partEdges.append(newEdge);
    }

    // Only edges that are not fixed are removed here; reroutePorts puts them back. Fixed edges stay
    // in the graph next to their parts.
    if (!graph.isFixedEdge(edge)) {
      graph.removeEdge(edge);
    }


    return partEdges;
  }

       static PartitionGrid.Column findBendAlongEdge(Edge edge, Graph graph, GraphItemContext gc) {
        if (edge == null)
            return null;

        final BoundaryCost boundaryCost = BoundaryCost.forGraph(graph);

        final Edge originalEdge = gc.getEdgeContext(edge).getRouteEdge();
        // Recursive bend columns are tried only when a boundary cost applies to the route edge.
        // Otherwise, or when none is found, the choice falls back to the end-node paths.
        final boolean hasSpecialDetours = boundaryCost != null && boundaryCost.appliesTo(originalEdge);

        PartitionGrid.Column b = hasSpecialDetours ? findRecursiveBend(edge, gc) : null;

        if (b == null) b = chooseBendLocation(edge, gc);

        return b;
    }

    private static PartitionGrid.Column findRecursiveBend(Edge edge, GraphItemContext gc) {
        final Node srcNode = edge.sourceNode();
        final Node trgNode = edge.targetNode();

        final NodeInfo src = gc.getNodeContext(srcNode);
        final NodeInfo trg = gc.getNodeContext(trgNode);

        final boolean hasBend = src.getKind() == NodeType2.RECURSIVE_EDGE_BEND
                || trg.getKind() == NodeType2.RECURSIVE_EDGE_BEND;
        if (!hasBend) return null;

        // When both ends are recursive edge bends, the source's column is used.
        final PartitionGrid.Column column = src.getKind() == NodeType2.RECURSIVE_EDGE_BEND
                ? src.getDescriptor()
                : trg.getDescriptor();

        return column;
    }
}
