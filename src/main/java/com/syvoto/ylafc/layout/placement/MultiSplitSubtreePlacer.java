/*
 * Groups a subtree root's outgoing edges by their source port group marker and routes each group
 * through a temporary 1x1 node, which a separate child placer arranges. Later these nodes are
 * folded back into bends. SubtreeLayout.configure creates the temporary nodes and registers their
 * placer and side setting in the caches. run must come after the layout, since it reads the nodes'
 * positions and connector bends, reattaches the edges to the root and deletes the nodes. Side
 * assignment and label placement go straight to the cluster placer.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Delegates placement to a cluster placer; the root's outgoing edges are grouped by marker under
 * intermediate nodes that are placed by a separate child placer and removed again afterwards.
 */
public class MultiSplitSubtreePlacer implements Placer {

  /**
   * Layout step for one graph and subtree root; run finds the temporary nodes that configure made
   * by walking the root's children.
   */
  private static final class SubtreeLayout implements LayoutStep {

    private final Graph graph;
    private final Node root;
    private final MultiSplitSubtreePlacer placer;

    /**
     * Creates a new layout step for the given subtree.
     *
     * @param graph the graph that contains the subtree
     * @param root  the root of the subtree
     * @param placer the placer to work with
     */
    public SubtreeLayout(final Graph graph, final Node root, final MultiSplitSubtreePlacer placer) {
      this.graph = graph;
      this.root = root;
      this.placer = placer;
    }

    @Override
    public final void configure(final Cache<Node, Placer> placers, final Cache<Node, NodeVisitor> sides, final Cache<Node, Comparator<Edge>> edgeComparators) {
      final int guard = Flags.GUARD;

      // A root with no leaves is left unchanged.
      if (root.getLeafCount() > 0) {
        final Cache markers = graph.getDataMap().get(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
        final NodeList egresses = CenteredPlacement.collectMarkedEdges(root, markers);
        Object current = null;
        Node child = null;
        final PortConstraints ports = PortConstraints.forGraph(graph);
        final Iterator iterator = egresses.iterator();
        while (iterator.hasNext()) {
          final Edge egress = (Edge) iterator.next();
          final Object marker = CenteredPlacement.getMarker(egress, markers);
          // a new marker starts a new intermediate child node
          if (marker == null || !marker.equals(current)) {
            current = marker;
            child = graph.createNode(1.0, 1.0);
            // The connector from the root takes the first grouped edge's location and the port
            // constraint selected by true, so the group leaves the root where that edge did.
            final Edge connector = graph.createEdge(root, child, (Edge) null, com.syvoto.ylafc.layout2.Side.AFTER, (Edge) null, com.syvoto.ylafc.layout2.Side.AFTER);
            connector.setLocation(egress.getLocation());
            ports.setConstraint(connector, true, ports.getConstraint(egress, true));

            placers.put(child, placer.childPlacer);
            sides.put(child, new CenteredPlacement(StackAlignment.CENTER, 0.5d));

          }
          // The edge now starts at the temporary node; its offset is reset and its constraint
          // cleared because the connector holds the root-side location and constraint.
          graph.placeEdgeEnd(egress, child, egress.getNode(), child.getAnchor(), com.syvoto.ylafc.layout2.Side.AFTER,
              egress.getOffset(), com.syvoto.ylafc.layout2.Side.BEFORE);
          egress.resetOffset(Point.ORIGIN);
          ports.setConstraint(egress, true, null);
          if (guard != 0) { return; }
        }
      }
    }

    @Override
    public final void run() {
      final int guard = Flags.GUARD;

      // move the edges of each intermediate node back to the root and remove the node
      for (final Node node : CollectionUtils2.collect(Node.class, root.getChildren())) {
        final Edge arc = node.getEdge();
        final Point location = arc.getLocation();
        final Point center = node.getLayout().getCenter();

        for (Edge ingress = node.getFirstEdge(), next = null; ingress != null; ingress = next) {
          next = ingress.getNext();
          graph.placeEdgeEnd(ingress, root, ingress.getNode(), root.getAnchor(), com.syvoto.ylafc.layout2.Side.AFTER,
              ingress.getOffset(), com.syvoto.ylafc.layout2.Side.BEFORE);
          ingress.setLocation(location);
          // A bend at the temporary node's center is added, and each connector bend is then
          // inserted before it in order: bends b1, b2 give b1, b2, center.
          final BendPoint padding = EdgePaths.addBend(ingress, center.x, center.y);
          for (BendPoint knot : CollectionUtils.toList(arc.getBendPoints())) {
            ingress.insertBend(knot.getX(), knot.getY(), padding, com.syvoto.ylafc.layout2.Side.BEFORE);
            if  (guard != 0) { return; }
          }
          if  (guard != 0) { return; }
        }
        // The node is removed only after all of its edges have been moved to the root.
        graph.removeNode(node);
        if  (guard != 0) { return; }
      }
    }
  }

  /**
   * Placer for the root itself; side assignment and label placement are forwarded to it.
   */
  private final Placer clusterPlacer;
  /**
   * Placer registered in configure for every temporary node.
   */
  private final Placer childPlacer;

  /**
   * Creates a new instance.
   * @param clusterPlacer the {@link Placer} the placement is delegated to.
   * @param childPlacer the {@link Placer} for the intermediate child nodes.
   */
  public MultiSplitSubtreePlacer(@Nonnull Placer clusterPlacer, @Nonnull Placer childPlacer) {
    if (clusterPlacer == null) {
      throw ArgumentExceptions.nullNamedArgument("clusterPlacer");
    }
    else if (childPlacer == null) {
      throw ArgumentExceptions.nullNamedArgument("childPlacer");
    }
    else if (childPlacer instanceof MultiSplitSubtreePlacer) {
      // A nested MultiSplitSubtreePlacer is rejected because it would split its own temporary
      // nodes again.
      throw new IllegalArgumentException("The childPlacer must not be an instance of MultiSplitSubtreePlacer itself. This would yield to an infinite loop.");
    }
    this.clusterPlacer = clusterPlacer;
    this.childPlacer = childPlacer;
  }

  @Override
  public final void assignSides(@Nonnull Node localRoot, @Nonnull ValueMap2<Node, Side> sides) {
    clusterPlacer.place(localRoot, sides);
  }

  @Override
  @Nonnull
  public final Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> layerCursors,
                                      @Nonnull ValueMap2<Node, Flags.Cursor2> targetCursors, @Nonnull Graph graph,
                                      @Nonnull Node localRoot, @Nonnull Side face) {
    return clusterPlacer.createStep(layerCursors, targetCursors, graph, localRoot, face);
  }

  @Override
  public LayoutStep createPlacement(@Nonnull Flags geometry, @Nonnull Graph fork, @Nonnull Node localRoot) {
    // A fresh step is built per call, bound to the fork graph and to this placer's child placer.
    return new SubtreeLayout(fork, localRoot, this);
  }

}
