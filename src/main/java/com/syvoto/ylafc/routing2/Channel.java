/*
 * Groups an ordered list of graph nodes into one routing channel and records the edges, extra
 * nodes and ordered segments that other routing code attaches to it. Membership checks go through
 * a set built from the list, while the list keeps the node order. The cached bounds work
 * differently by orientation. A vertical channel reads them from its first node on each call. Any
 * other channel computes them once from all nodes and shifts them on each translate. Resizing and
 * moving change node positions in the graph, and the cached bounds follow those moves.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;

import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nonnull;

final class Channel {
   private final Graph graph;
   private final Set<Node> nodeSet;
   private Rectangle bounds = new Rectangle();
   private final boolean bidirectional;
   private final boolean vertical;
   private final NodeList<Node> nodes;
   private final Node firstNode;
   private final NodeList<Node> extraNodes;
   private boolean dirty;
   private final NodeList<Edge> incomingEdges;
   private final NodeList<Edge> outgoingEdges;
   private final NodeList<Edge> selfEdges;
   private SortedSet<PrioritizedSegment> orderedItems;

   Channel(NodeList<Node> nodes, boolean vertical, boolean bidirectional, Graph graph) {
      this.nodes = nodes;
      // A set copy of the list so that containsNode does not have to scan the list.
      this.nodeSet = CollectionUtils.toSet(nodes);
      this.vertical = vertical;
      // Only a vertical channel can be bidirectional, so a horizontal channel stores false
      // whatever the argument says.
      this.bidirectional = vertical && bidirectional;
      this.graph = graph;
      this.extraNodes = new NodeList<>();
      this.incomingEdges = new NodeList<>();
      this.outgoingEdges = new NodeList<>();
      this.selfEdges = new NodeList<>();
      // Captured once, so getFirstNode and the vertical bounds always refer to the node that was
      // first at construction.
      this.firstNode = nodes.first();
      this.initBounds();
   }

   public final boolean isBidirectional() {
      return this.bidirectional;
   }

   public final boolean isVertical() {
      return this.vertical;
   }

   public final boolean containsNode(Node node) {
      return this.nodeSet.contains(node);
   }

   /** Same as {@link #containsNode(Node)}. */
   public final boolean contains(Node node) {
      return this.containsNode(node);
   }

   /** Same as {@link #getNodes()}: the nodes that make up the channel. */
   public final NodeList<Node> getTiles() {
      return this.getNodes();
   }

   public final NodeList<Node> getAllNodes() {
      return this.getNodes();
   }

   public final NodeList<Node> getNodes() {
      return this.nodes;
   }

   @Nonnull
   public final Point getSize() {
      Rectangle rect = this.getBounds();
      return new Point(Geometry.getCenterX(rect), Geometry.getCenterY(rect));
   }

   public final Node getFirstNode() {
      return this.firstNode;
   }

   public final NodeList<Node> getExtraNodes() {
      return this.extraNodes;
   }

   public final NodeList<Edge> getIncomingEdges() {
      return this.incomingEdges;
   }

   public final NodeList<Edge> getOutgoingEdges() {
      return this.outgoingEdges;
   }

   public final NodeList<Edge> getSelfEdges() {
      return this.selfEdges;
   }

   public final int getNodeCount() {
      return this.getNodes().size();
   }

   public final SortedSet<PrioritizedSegment> getOrderedItems() {
      return this.orderedItems;
   }

   private final void setOrderedItems(SortedSet<PrioritizedSegment> items) {
      this.orderedItems = items;
   }

   final void applyOrderedItems(SortedSet<PrioritizedSegment> items) {
      this.setOrderedItems(items);
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   private final void setDirtyFlag(boolean dirty) {
      this.dirty = dirty;
   }

   final void setDirty(boolean dirty) {
      this.setDirtyFlag(dirty);
   }

   final void addExtraNode(Node node) {
      this.getExtraNodes().add(node);
   }

   final void addIncomingEdge(Edge edge) {
      this.getIncomingEdges().add(edge);
   }

   final void addOutgoingEdge(Edge edge) {
      this.getOutgoingEdges().add(edge);
   }

   final void addSelfEdge(Edge edge) {
      this.getSelfEdges().add(edge);
   }

   @Nonnull
   public final Rectangle getBounds() {
      if (this.vertical) {
         // For a vertical channel the cached rectangle is replaced by the first node's layout
         // bounds on every call, so any shift stored by translate is overwritten here.
         this.bounds = this.getFirstNode().getLayout().getBounds();
      }

      return this.bounds;
   }

   final void initBounds() {
      // Takes the union of the bounds of every node in the list and stores it as the cached
      // rectangle for non-vertical channels.
      this.bounds = EdgeRouteUtils.computeNodeBounds(Adapters.asIterable(CollectionUtils2.toArray(Node.class, this.getNodes())));
   }

   final void translate(double dx, double dy) {
      // Moves the nodes and their edge bends in the graph first, then shifts the cached rectangle
      // by the same amount instead of recomputing it; for example, bounds (10, 20, 30, 40) with dx
      // 5 and dy -2 become (15, 18, 30, 40).
      EdgeRouteUtils.moveNodesAndBends(this.graph, this.getAllNodes(), dx, dy);
      Rectangle old = this.bounds;
      this.bounds = new Rectangle(old.x + dx, old.y + dy, old.width, old.height);
   }

   final void setSize(@Nonnull Point point) {
      if (this.vertical) {
         // A vertical channel is moved by centring its first node on the point.
         this.getFirstNode().getLayout().setCenterLocation(point.x, point.y);
         if (!Flags.debug) {
            return;
         }
      }

      Rectangle rect = this.getBounds();
      // Moves the channel by the distance from its current centre to the point; a centre at (50,
      // 50) and a point at (60, 40) give translate(10, -10).
      this.translate(point.x - Geometry.getCenterX(rect), point.y - Geometry.getCenterY(rect));
   }
}
