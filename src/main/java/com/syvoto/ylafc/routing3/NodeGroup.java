package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class that keeps a set of nodes together with a reference node
 * standing in for them and the edges connected to them.
 */
final class NodeGroup {
  private final NodeList<Node> nodes;
  private final Node referenceNode;

  private ValueMap2<Edge,Node> edgeNodeMap;
  private Point referenceLocation;
  private Rectangle groupBounds = new Rectangle();
  private ArrayList<EdgeProxies.EdgeProxy> sourceEdges;
  private ArrayList<EdgeProxies.EdgeProxy> targetEdges;
  private Node parentNode;
  private PortSide groupInfo = null;
  private ArrayList<EdgeProxies.EdgeProxy> contentEdges;
  private Rectangle savedBounds;

  SharedNodeFinder owner;
  Point anchorLocation;
  Rectangle contentBounds = new Rectangle();

  private Point[] nodeLocations;
  private ArrayList<NodeLabel> connectors;

  private boolean snapEnabled;

  NodeGroup(
      SharedNodeFinder owner,
      Graph graph,
      NodeList<Node> nodes,
      boolean createConnectorNode) {
    // Construction needs at least one node: translateNodes reads nodeLocations[0] and
    // nodes.getFirst() without checking.
    if (nodes == null || nodes.count == 0) {
      throw new IllegalArgumentException("List of nodes is null or empty.");
    }

    this.nodes = nodes;
    this.owner = owner;

    // a graph node that stands in for the area covered by the given nodes
    referenceNode = graph.createNode(null, null);

    // Locations and content bounds are stored only here. Without a connector node, nodeLocations
    // stays null and contentBounds stays an empty rectangle, so restoreNodeLocations and the first
    // branch of translateNodes do nothing.
    if (createConnectorNode) {
      nodeLocations = ArrayUtil.fill(new Point[nodes.size()], new Point());
      int index = 0;
      // Slots are filled in the iteration order of nodes, and restoreNodeLocations reads them back
      // in that same order, so the list must not be reordered in between.
      for (Node node : nodes) {
        nodeLocations[index++] = node.getBoundsRect().getLocation();
      }

      // compute bounding box of these nodes
      contentBounds = EdgeRouteUtils.computeNodeBounds(Adapters.asIterable(CollectionUtils2.toArray(Node.class, nodes)));
      Node graphNode = referenceNode;
      // A 1 x 1 node is centered on the content: for bounds x=0, y=0, w=100, h=40 the center is
      // (50,20) and the node lands at (49.5,19.5).
      graphNode.getBoundsRect().setSize(1.0, 1.0);
      // move location of new node into center of these nodes
      graphNode.getBoundsRect().setCenterLocation(Geometry.centerX(contentBounds), Geometry.centerY(contentBounds));
    }
  }

  public final boolean isSnapEnabled() {
    return this.snapEnabled;
  }

  public final void setSnapEnabled(boolean snapEnabled) {
    this.snapEnabled = snapEnabled;
  }

  final NodeList<Node> getNodes() {
    return nodes;
  }

  final Node getReferenceNode() {
    return referenceNode;
  }

  @Nonnull
  final Rectangle getBounds() {
    return groupBounds;
  }

  final void setBounds(@Nonnull Rectangle bounds) {
    this.groupBounds = bounds;
  }

  final void addSourceEdge(EdgeProxies.EdgeProxy proxy) {
    // Both edge lists are created on first add, so their getters return null until then.
    if (sourceEdges == null) {
      sourceEdges = new ArrayList<>();
    }
    this.sourceEdges.add(proxy);
  }

  final void addTargetEdge(EdgeProxies.EdgeProxy proxy) {
    if (targetEdges == null) {
      targetEdges = new ArrayList<>();
    }
    this.targetEdges.add(proxy);
  }

  final ArrayList<EdgeProxies.EdgeProxy> getSourceEdges() {
    return sourceEdges;
  }

  final ArrayList<EdgeProxies.EdgeProxy> getTargetEdges() {
    return targetEdges;
  }

  @Nullable
  final Node getParentNode() {
    return parentNode;
  }

  final void setParentNode(final Node p) {
    parentNode = p;
  }

  @Nonnull
  final PortSide getGroupInfo() {
    return groupInfo;
  }

  final void setGroupInfo(@Nonnull final PortSide info) {
    groupInfo = info;
  }

  final ArrayList<EdgeProxies.EdgeProxy> getContentEdges() {
    return contentEdges;
  }

  final void setContentEdges(ArrayList<EdgeProxies.EdgeProxy> edgeProxies) {
    contentEdges = edgeProxies;
  }

  /**
   * Returns null rather than an empty list when no source edge was added, and callers test for
   * null. A node that ends several proxies is listed once, at its first proxy.
   */
  final NodeList<Node> collectSourceNodes() {
    if (sourceEdges != null) {
      NodeList<Node> sourceNodes = new NodeList<>();
      for (EdgeProxies.EdgeProxy sourceEdge : sourceEdges) {
        if (!sourceNodes.contains(sourceEdge.getSourceNode())) {
          sourceNodes.add(sourceEdge.getSourceNode());
        }
      }
      return sourceNodes;
    }
    return null;
  }

  final NodeList<Node> collectTargetNodes() {
    if (targetEdges != null) {
      NodeList<Node> targetNodes = new NodeList<>();
      for (EdgeProxies.EdgeProxy targetEdge : targetEdges) {
        targetNodes.add(targetEdge.getTargetNode());
      }
      return targetNodes;
    }
    return null;
  }

  // restore node original locations
  final void restoreNodeLocations(Graph graph) {
    if (nodeLocations == null) {
      return;
    }

    int index = 0;
    for (Node contentNode : nodes) {
      contentNode.getBoundsRect().setLocation(nodeLocations[index++]);
    }

    // restore the location of the parent node
    if (anchorLocation == null) {
      return;
    }

    if (parentNode != null) {
      parentNode.getBoundsRect().setLocation(anchorLocation);
    }
  }

  /**
   * Moves the nodes back to their stored locations and places the reference node
   * as a thin bar across the bounds of the graph, at the given relative position
   * along the orientation.
   */
  final void translateNodes(
      @Nonnull Graph g,
      @Nonnull Orientation orientation,
      double anchorAxis) {

    if (nodeLocations != null) {
      // use location of first added node
      double deltaX = nodeLocations[0].x - nodes.getFirst().getBoundsRect().getX();
      double deltaY = nodeLocations[0].y - nodes.getFirst().getBoundsRect().getY();

      this.translateNodes(g, deltaX, deltaY);
    }

    // compute minimal bounds for all nodes
    Rectangle minimalBounds =
        EdgeRouteUtils.computeBoundsFor(g, g.getNodes(), g.getEdges(),
            true, true, true);

    double x, y;
    // Vertical orientations get a bar as wide as the bounds and 1 high. anchorAxis is a fraction
    // measured from the top for TOP_TO_BOTTOM and from the bottom for BOTTOM_TO_TOP. With y=0,
    // height=200 and anchorAxis=0.25, the bar sits at y=50 or y=150.
    if (orientation == Orientation.TOP_TO_BOTTOM || orientation == Orientation.BOTTOM_TO_TOP) {
      referenceNode.getBoundsRect().setSize(minimalBounds.width, 1.0);
      x = minimalBounds.x;
      y = orientation == Orientation.TOP_TO_BOTTOM ?
          minimalBounds.y + anchorAxis * minimalBounds.height :
          minimalBounds.y + (1.0 - anchorAxis) * minimalBounds.height;
    } else {
      referenceNode.getBoundsRect().setSize(1.0, minimalBounds.height);
      y = minimalBounds.y;
      x = orientation == Orientation.LEFT_TO_RIGHT ?
          minimalBounds.x + anchorAxis * minimalBounds.width :
          minimalBounds.x + (1.0 - anchorAxis) * minimalBounds.width;
    }
    referenceNode.getBoundsRect().setLocation(x, y);
    // store the location of the reference node for later moving of content nodes
    referenceLocation = new Point(x, y);

    GridLayoutBuilder builder = new GridLayoutBuilder();
    builder.buildItems(g, referenceNode, minimalBounds);
  }


  final void restoreRootEdges(Graph graph) {
    // Needs a parent node and the referenceLocation and savedBounds set by alignContentToParent.
    // savedBounds is cleared afterwards, so alignment must run again before another call.
    parentNode.getBoundsRect().setLocation(referenceLocation);
    connectors = new GridLayoutBuilder().buildItems(graph, parentNode, savedBounds);
    savedBounds = null;
  }

  /**
   * Aligns content nodes to the anchor position that has been specified for
   * this node group. 
   *
   * @param g graph to work on
   */
  final void alignContentToParent(@Nonnull Graph g) {
    if (this.anchorLocation != null) {
      // compute the difference between the parent node's position and the
      // anchor position
      double dx = anchorLocation.x - parentNode.getBoundsRect().getX();
      double dy = anchorLocation.y - parentNode.getBoundsRect().getY();

      // shift all nodes by the computed delta
      translateNodes(g, dx, dy);

      // shift the parent node too
      parentNode.getBoundsRect().setX(parentNode.getBoundsRect().getX() + dx);
      parentNode.getBoundsRect().setY(parentNode.getBoundsRect().getY() + dy);

      // shift bends of the content edges
      shiftContentEdgeBends(dx, dy);
    }

    // Bounds are taken after the shift, so restoreRootEdges works with the aligned layout.
    savedBounds = EdgeRouteUtils.computeBoundsFor(g, g.getNodes(), g.getEdges(), true, true, true);

    // store the location of the parent node for restoring the root edges
    referenceLocation = new Point(parentNode.getBoundsRect().getX(), parentNode.getBoundsRect().getY());
  }

  // reconnects the edges of the source and target nodes to the reference node,
  // remembering their original end nodes
  final void reattachEdges(Graph g) {
    // Records, for each reconnected edge, the end node it had before, which
    // redirectEdgesToReference uses to undo the change.
    edgeNodeMap = ValueMaps.forEdges(Node.class, null);
    NodeList<Node> sourceNodes = collectSourceNodes();
    if (sourceNodes != null) {
      for (Node sourceNode : sourceNodes) {
        // Only the first in-edge of each source node is reconnected. Its source point is saved
        // first and set back afterwards, so the reconnect does not move that end point.
        Edge e = sourceNode.getFirstInEdge();
        edgeNodeMap.put2(e, sourceNode);

        Point savedLoc = e.getSourcePoint();
        g.reconnectEdge(e, referenceNode, e.getSourceNode(), null, Side.AFTER, null, Side.AFTER);
        e.setSourcePoint(savedLoc);
      }
    }

    NodeList<Node> targetNodes = collectTargetNodes();
    if (targetNodes != null) {
      for (Node targetNode : targetNodes) {
        Edge e = targetNode.getFirstOutEdge();
        edgeNodeMap.put2(e, targetNode);
        Point savedLoc = e.getTargetPoint();
        g.reconnectEdge(e, e.getTargetNode(), referenceNode, null, Side.AFTER, null, Side.AFTER);
        e.setTargetPoint(savedLoc);
      }
    }
  }

  // reconnects the edges at the reference node to their original end nodes
  final void redirectEdgesToReference(Graph graph) {
    // Groups with a parent node are left unchanged.
    if (parentNode != null) {
      return;
    }

    if (edgeNodeMap == null || referenceNode == null) {
      throw new IllegalStateException("No reference node or original endpoint information for redirecting edges found");
    }

    // Loops until the reference node has no in-edges left. Every edge found there needs an entry
    // in edgeNodeMap, or the call fails after some edges have already been reconnected.
    while (referenceNode.getFirstInEdge() != null) {
      Edge e = referenceNode.getFirstInEdge();
      Node startNode = edgeNodeMap.get2(e);
      if (startNode == null) {
        throw new IllegalStateException("Did not find original source for edge " + e);
      }
      graph.reconnectEdge(e, startNode, e.getSourceNode(), null, Side.AFTER, null, Side.AFTER);
    }

    while (referenceNode.getFirstOutEdge() != null) {
      Edge e = referenceNode.getFirstOutEdge();
      Node endNode = edgeNodeMap.get2(e);
      if (endNode == null) {
        throw new IllegalStateException("Did not find original target for edge" + e);
      }
      graph.reconnectEdge(e, e.getTargetNode(), endNode, null, Side.AFTER, null, Side.AFTER);
    }
  }

  /**
   * Moves all content nodes by the offset between the current and the stored
   * location of the parent node, or of the reference node if no parent node is set.
   */
  final void moveContentNodes(Graph graph) {
    if (referenceNode == null || referenceLocation == null) {
      throw new IllegalStateException("No reference node/location to base movement of content nodes on");
    }
    Point savedLoc = referenceLocation;
    double deltaX;
    double deltaY;
    // With a parent node, content edge bends are shifted here as well. Parent at (120,80) and
    // stored (100,50) give a delta of (20,30).
    if (parentNode != null) {
      deltaX = parentNode.getBoundsRect().getX() - savedLoc.x;
      deltaY = parentNode.getBoundsRect().getY() - savedLoc.y;
      shiftContentEdgeBends(deltaX, deltaY);
    } else {
      deltaX = referenceNode.getBoundsRect().getX() - savedLoc.x;
      deltaY = referenceNode.getBoundsRect().getY() - savedLoc.y;
    }
    translateNodes(graph, deltaX, deltaY);
  }

  private void shiftContentEdgeBends(double deltaX, double deltaY) {
    // contentEdges must have been set through setContentEdges before any call that shifts bends.
    for (int i = 0; i < contentEdges.size(); i++) {
      Edge e = contentEdges.get(i).getEdge();
      for (BendPoint q : e.getBendPoints()) {
        q.setX(q.getX() + deltaX);
        q.setY(q.getY() + deltaY);
      }
    }
  }

  final boolean isIsolated() {
    return this.owner.getMode() == IntegrationMode.ISOLATED;
  }

  final boolean isAutomatic() {
    return this.owner.getMode() ==  IntegrationMode.AUTOMATIC;
  }

  final boolean isAlwaysIntegrated() {
    return this.owner.getMode() == IntegrationMode.ALWAYS_INTEGRATED;
  }

  private void translateNodes(@Nonnull Graph g, double deltaX, double deltaY) {
    // Content nodes and the end nodes of the source and target proxies are moved together, so
    // edges between them keep their shape.
    NodeList<Node> allNodes = new NodeList<>();
    allNodes.addAll(nodes);
    NodeList<Node> sourceNodes = collectSourceNodes();
    if (sourceNodes != null) {
      allNodes.addAll(sourceNodes);
    }
    NodeList<Node> targetNodes = collectTargetNodes();
    if (targetNodes != null) {
      allNodes.addAll(targetNodes);
    }

    EdgeRouteUtils.moveNodesAndBends(g, allNodes, deltaX, deltaY);
  }

  public final void removeConnectors(Graph g) {
    // Connectors exist only after restoreRootEdges, so nothing is removed for groups without a
    // parent node.
    if (parentNode == null || this.connectors == null) {
      return;
    }

    for (NodeLabel labelToRemove : connectors) {
      g.removeLabel(labelToRemove);
    }
  }
}
