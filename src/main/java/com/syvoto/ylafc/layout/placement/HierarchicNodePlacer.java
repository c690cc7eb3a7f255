/*
 * Lays out a tree node's subtree by spreading its children over two sides of the parent, and puts
 * the last child in the straight-up slot when leftFirst is set. assignDirections picks each
 * child's side. layoutSubtree then packs each child's bounds against a left or right profile, and
 * applyPortSide adjusts the node's connectors. For a node whose child count allows more than one
 * helper, createBlockPlacer records the node in pendingRoots and returns a SubgraphCopier. Its
 * configure step inserts helper nodes, layoutSubtree lays out that root with layoutStacked, and
 * its run step reattaches the grandchildren to the root and removes the helpers.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Node placer that distributes the children of a node alternately between two sides.
 */
final class HierarchicNodePlacer extends AbstractNodePlacer {
  private static final double UNIT = 1d;
  /**
   * When true, the child on the last out-edge gets the UP direction and is centred under its
   * connection point instead of going to a side.
   */
  boolean leftFirst = true;
  double ruleLength = 20d;
  double layerSpacing = 20d;
  double rowHeight;
  double sideGap;
  boolean reversed;
  double gapWidth = 20d;
  /**
   * Upper bound on the number of helper nodes; with a value of 1 or less, createBlockPlacer never
   * splits a node.
   */
  int maxLayers = 1;

  /**
   * When true, assignDirections gives every non-final child LEFT, and layoutSubtree sends every
   * child, including the last, through the right-profile branch.
   */
  private boolean locked;
  /**
   * Roots for which a SubgraphCopier exists but has not yet run; null when there are none, so
   * every lookup checks for null first.
   */
  private HashSet<Node> pendingRoots;

  public HierarchicNodePlacer() {
    super(AbstractNodePlacer.Transform.ROTATE_RIGHT);
  }

  @Override
  public void assignDirections(
    @Nonnull Node parent,
    @Nonnull ValueMap2<Node, Side> directions
  ) {
    // The graph field is set only while this method runs, and the finally block clears it even if
    // an exception escapes.
    graph = parent.getGraph();
    try {
      int size = parent.outDegree();
      int idx = 0;
      // Without the LEFT_RIGHT map, flip toggles per child, so four children with leftFirst get
      // RIGHT, LEFT, RIGHT, UP.
      boolean flip = !locked;
      ValueMap2 sides = graph.getDataRegistry().lookup(HierarchicPlacer.LEFT_RIGHT);
      for (Edge inEdge = parent.firstOutEdge(); inEdge != null; inEdge = inEdge.nextOutEdge()) {
        Node child = inEdge.target();
        // When the map is present, its flag for each child replaces the alternation instead of the
        // toggled value.
        if (sides != null && !locked) flip = (Boolean)sides.get2(child);
        Side s;
        if (leftFirst && idx == size - 1)
          s = Side.UP;
        else if (flip) s = Side.RIGHT;
        else s = Side.LEFT;
        // A locked placer keeps flip false for every child.
        flip = !locked && !flip;
        directions.put2(child, toAbsolute(s));
        idx++;
      }
    } finally {
      graph = null;
    }
  }

  @Nonnull
  @Override
  protected Side defaultSide(
    @Nonnull Node parent) {
    // assignDirections sets a direction for every child, so no default side is needed.
    throw new IllegalStateException("Should not be called");
  }

  @Nonnull
  @Override
  protected NodeBounds layoutSubtree(
    @Nonnull Node parent,
    @Nonnull Side side) {
    // Roots that were split into helper nodes take the stacked layout instead.
    if (pendingRoots != null && pendingRoots.contains(parent))
      return layoutStacked(parent, side);
    NodeBounds bounds = nodeBounds(parent);
    NodeBounds localBounds = nodeBounds(parent);
    // A leaf returns localBounds; bounds, a separate nodeBounds result, only receives the
    // port-side adjustment.
    if (parent.outDegree() == 0) {
      applyPortSide(parent, side, bounds);
      return localBounds;
    }
    // the parent is one of the helper nodes that split a node's children
    boolean wrap = parent.inDegree() > 0 && pendingRoots != null &&
      pendingRoots.contains(parent.firstInEdge().source());
    Edge firstChild = parent.firstOutEdge();
    if (firstChild == null) return bounds;

    double maxTop = Double.NEGATIVE_INFINITY;
    double minTop = Double.POSITIVE_INFINITY;
    double minBottom = Double.POSITIVE_INFINITY;
    double maxBottom =  Double.NEGATIVE_INFINITY;
    ValueMap2 sides = graph.getDataRegistry().lookup(HierarchicPlacer.LEFT_RIGHT);
    boolean flip = true;
    // First pass: the smallest connection-point y and the x range of the connection points seed
    // the profiles and the final rectangle.
    for (Edge edge = firstChild; edge != null; edge = edge.nextOutEdge()) {
      Point p = getConnectionPoint(edge);
      if (minTop > p.y) minTop = p.y;
      if (minBottom > p.x) minBottom = p.x;
      if (maxBottom < p.x) maxBottom = p.x;
    }
    // Extra vertical room when rowHeight exceeds layerSpacing, e.g. rowHeight 30 and layerSpacing
    // 20 add 10 to the root height.
    double rsg = rowHeight > layerSpacing ? rowHeight - layerSpacing : 0;
    // child is the profile used by the right-side branch and child1 the one used by the left-side
    // branch; both start just below the root.
    Interval child = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, localBounds.rootHeight() + rsg);
    Interval child1 = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, localBounds.rootHeight() + rsg);
    Interval left = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, minBottom);
    Interval right = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, maxBottom);
    int currentId = 0, last = parent.outDegree() - 1, k = 0, j = 0;
    for (Edge edge : parent.outEdges()) {
      Node current = edge.target();
      if (sides != null) flip = (Boolean)sides.get2(current);
      NodeBounds currentBounds = subtreeBounds(current);
      double expand = layerSpacing;
      // The last child is shifted so its anchor sits on its connection point, then placed above
      // both profiles grown by ruleLength, less the spacing.
      if (leftFirst && currentId == last && !locked) {
        double dx = getConnectionPoint(edge).x - currentBounds.getAnchorX();
        currentBounds.translateX(dx);
        // Under a helper node the first child uses half the spacing minus half a unit, e.g. 20
        // becomes 9.5.
        if (wrap && currentId == 0) expand = expand * 0.5 - 0.5;
        Interval child2 = child.copy(false, false);
        child2.grow(ruleLength, ruleLength, true);
        Interval child3 = child1.copy(false, false);
        child3.grow(ruleLength, ruleLength, true);
        currentBounds.moveToY(Math.min(
          currentBounds.distance(Side.UP, child3),
          currentBounds.distance(Side.UP, child2)) - expand);
        LayoutInfo.EdgeInfo e = getEdgeInfo(edge, currentBounds);
        currentBounds.update();
        e.apply();
      } else if (flip && !locked) {
        // Left side: snap before the left interval with a gap of at least ruleLength and sideGap,
        // attach the edge on the left, stack against child1, then extend child1 with this subtree.
        currentBounds.snapBefore(left, Math.max(ruleLength, sideGap));
        LayoutInfo.EdgeInfo e = getEdgeInfo(edge, currentBounds);
        e.attachLeft(0);
        if (wrap && j == 0) expand = expand * 0.5 - 0.5;
        currentBounds.update();
        Interval child2 = child1.copy(false, false);
        child2.grow(ruleLength, ruleLength, true);
        currentBounds.attach(child2, expand, false);
        e.apply();
        currentBounds.updateProfile(child1);
        // This toggle only matters without the LEFT_RIGHT map; with it, the next child's flag
        // replaces it.
        flip = !flip;
        j++;
      } else {
        // Right side mirrors the left branch, using the right interval, a right attachment and the
        // child profile.
        currentBounds.snapAfter(right, Math.max(ruleLength, sideGap));
        LayoutInfo.EdgeInfo e = getEdgeInfo(edge, currentBounds);
        e.attachRight(0);
        if (wrap && k == 0) expand = expand * 0.5 - 0.5;
        currentBounds.update();
        Interval child2 = child.copy(false, false);
        child2.grow(ruleLength, ruleLength, true);
        currentBounds.attach(child2, expand, false);
        e.apply();
        currentBounds.updateProfile(child);
        flip = !flip;
        k++;
      }
      maxTop = Math.max(maxTop, currentBounds.getMaxY());
      bounds.add(currentBounds);
      currentId++;
    }
    // The rectangle spans the connection-point x range and reaches from the lowest connection y to
    // the largest subtree max Y, e.g. x 10..50, y 5..80 gives (10, 5, 40, 75).
    bounds.setRect(minBottom, minTop, maxBottom - minBottom, maxTop - minTop);
    applyPortSide(parent, side, bounds);
    return bounds;
  }

  /**
   * Stacks the subtrees of a node whose children were split among helper nodes.
   */
  private NodeBounds layoutStacked(Node root, @Nonnull Side side) {
    NodeBounds bounds = nodeBounds(root);
    // Lifts the root by its height plus half the spacing plus half a unit, e.g. 10.5 for
    // layerSpacing 20; this pairs with the halved spacing of the first child under each helper.
    bounds.translateY(-bounds.rootHeight() - .5*layerSpacing - 0.5);
    Interval child = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0d);
    Interval child1 = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0d);
    Node current;
    // Each helper subtree gets a left border from 0 to its max Y at its anchor x. It is then
    // snapped after the accumulated child profile widened by gapWidth, so the helpers line up side
    // by side.
    for (Edge edge : root.outEdges()) {
      current = edge.target();
      NodeBounds actualBounds = subtreeBounds(current);
      actualBounds.attach(child1, 0d, false);
      actualBounds.border(Side2.LEFT).setSegment(0d, actualBounds.getMaxY(),
        actualBounds.getAnchorX());
      Interval child0 = child.copy(false, false);
      child0.grow(gapWidth, gapWidth, true);
      actualBounds.snapAfter(child0, gapWidth);
      child.include(0d, actualBounds.getMaxY(), actualBounds.getAnchorX());
      actualBounds.addTo(child);
      actualBounds.normalize();
    }
    // Positions the root over the stacked helper subtrees using the root alignment, gap and
    // reversed flag.
    AbstractNodePlacer.RootPlacer.INSTANCE.place(bounds, rootAlignment, gapWidth, reversed, graph);
    bounds.normalize();
    child1.reset(-Double.MAX_VALUE, Double.MAX_VALUE, 0d);
    // One anchor shared by every helper edge, so all of them leave the root from the same point,
    // with routing 1 and a right attachment.
    LayoutInfo.Anchor p = new LayoutInfo.Anchor(new Point(0d, child1.getEnd()));
    for (Edge edge : root.outEdges()) {
      current = edge.target();
      LayoutInfo.EdgeInfo e = getEdgeInfo(edge, subtreeBounds(current));
      e.setAnchor(p);
      e.setRouting(1);
      e.attachRight(0);
      e.finish();
    }
    bounds.align(rootAlignment);
    applyPortSide(root, side, bounds);
    return bounds;
  }

  /**
   * Adjusts the node's connectors to the port side of its label set, depending on the placement side.
   */
  private void applyPortSide(Node root, @Nonnull Side side, NodeBounds bounds) {
    // A root of the layout has no incoming connector to adjust.
    if (root.firstInEdge() == null) return;
    LabelSet labelSet = getLabelSet(root);
    LayoutInfo.NodeInfo info = getNodeInfo(root, bounds);
    // The placement side and the label set's port side together choose which connectors are set;
    // for DOWN, the right case tests accepts rather than equality.
    switch (side) {
      case UP:
        if (PortSide.RIGHT.equals(labelSet.getPortSide()))
          info.setRight(0, true);
        else if (PortSide.BOTTOM.equals(labelSet.getPortSide())) {
          info.setBottom(0, true);
          info.setRight(0, true);
        } else if (PortSide.LEFT.equals(labelSet.getPortSide()))
          info.setLeft(0, true);
        break;
      case RIGHT:
        if (PortSide.TOP.equals(labelSet.getPortSide()))
          info.setTop(0, true);
        else if (PortSide.BOTTOM.equals(labelSet.getPortSide()))
          info.setBottom(0, true);
        else if (PortSide.LEFT.equals(labelSet.getPortSide())) {
          info.setLeft(0, true);
          info.setTop(1, true);
        }
        break;
      case DOWN:
        if (PortSide.TOP.equals(labelSet.getPortSide())) {
          info.setTop(0, true);
          info.setLeft(1, true);
        } else if (labelSet.accepts(PortSide.RIGHT))
          info.setRight(1, true);
        else if (PortSide.BOTTOM.equals(labelSet.getPortSide())) {
          info.setBottom(0, true);
          info.setRight(1, true);
        } else if (PortSide.LEFT.equals(labelSet.getPortSide()))
          info.setLeft(1, true);
        break;
      case LEFT:
        if (PortSide.TOP.equals(labelSet.getPortSide()))
          info.setTop(0, true);
        else if (PortSide.RIGHT.equals(labelSet.getPortSide())) {
          info.setRight(0, true);
          info.setTop(0, true);
        } else if (PortSide.BOTTOM.equals(labelSet.getPortSide()))
          info.setBottom(0, true);
        break;
      default:
        break;
    }
    // Refreshes the bounds after the connector changes.
    bounds.update();
  }

  @Override
  public Comparator<Edge> edgeOrder() {
    // Orders edges by the target offset in the placer's orientation: when the second target lies
    // at a larger transformed y, the first edge comes first; equal y gives 0.
    return (e1, e2) -> {
      Node n1 = e1.target(), n2 = e2.target();
      Point p = new Point(
        n2.getBounds().getX() - n1.getBounds().getX(),
        n2.getBounds().getY() - n1.getBounds().getY());
      p = transform(getOrientation(), p);
      return p.y == 0d ? 0 : p.y > 0d ? -1 : +1;
    };
  }

  @Override
  public LayoutStep createBlockPlacer(
    @Nonnull Flags context,
    @Nonnull Graph builder,
    @Nonnull Node node
  ) {
    // The set is created on the first call; on later calls, a node whose parent is pending is a
    // helper node and is never split again.
    if (pendingRoots == null)
      pendingRoots = new HashSet<>();
    else if (node.inDegree() > 0 &&
      pendingRoots.contains(node.firstInEdge().source()))
      return null;
    // E.g. maxLayers 3 and seven children give three helpers; a single child or maxLayers 1 gives
    // no step.
    int size = Math.min(maxLayers, node.outDegree());
    if (size > 1) {
      pendingRoots.add(node);
      return new SubgraphCopier(this, builder, node, size, context);
    } else {
      return null;
    }
  }

  final void setLocked(boolean v) {
    locked = v;
  }

  final boolean getLocked() {
    return locked;
  }

  /**
   * Wraps a placer map into a read-only map answering, per node, whether it lies on the positive
   * side of its parent.
   */
  public static ValueMap2<Node, Boolean> toBooleanValues(
    @Nonnull ValueMap2<Node, Object> placers) {
    return new NodeBoolean(placers);
  }

  private static final class SubgraphCopier implements LayoutStep {
    private final Graph builder;
    private final Node root;
    private final int copies;
    private final Flags context;
    private final HierarchicNodePlacer owner;

    SubgraphCopier(
      HierarchicNodePlacer owner, Graph builder, Node root, int copies, Flags context) {
      this.owner = owner;
      this.builder = builder;
      this.root = root;
      this.copies = copies;
      this.context = context;
    }

    @Override
    public final void configure(
      Cache<Node, Placer> placers,
      Cache<Node, NodeVisitor> alignments,
      Cache<Node, Comparator<Edge>> edgeOrders
    ) {
      // distribute the children round-robin over the helper nodes
      int[] sizes = new int[copies];
      // Counts per helper: seven children over three helpers give 3, 2, 2; each count is at least
      // 1 because copies never exceeds the out-degree.
      for (int i = 0, k = 0; i < root.outDegree(); i++) {
        sizes[k]++;
        k = (k + 1) % copies;
      }
      NodeList<Edge> outs = CollectionUtils2
        .collect(Edge.class, root.outEdges());
      // After sorting, helper i receives the next sizes[i] edges in sorted order, one contiguous
      // run each.
      context.sortEdges(root, outs, null);
      Buffer out =
        outs.cursor();
      for (int i = 0; i < copies; i++) {
        // Each 1x1 helper is linked from the root and takes over its share of the root's
        // out-edges.
        Node mirror = builder.createNode(null, null);
        mirror.getBounds().setSize(1, 1);
        builder.createEdge(root, mirror, null,
          com.syvoto.ylafc.layout2.Side.AFTER, null,
          com.syvoto.ylafc.layout2.Side.AFTER);
        for (int j = 0; j < sizes[i]; j++) {
          Edge edge = (Edge) out.current();
          builder.changeEdge(edge, mirror, edge.target(), null,
            com.syvoto.ylafc.layout2.Side.AFTER, null,
            com.syvoto.ylafc.layout2.Side.AFTER);
          // Helpers inherit the root's placer, alignment and edge order so their subtrees are laid
          // out the same way.
          placers.put2(mirror, placers.get2(root));
          alignments.put2(mirror, alignments.get2(root));
          edgeOrders.put2(mirror, edgeOrders.get2(root));
          out.next();
        }
      }
    }

    @Override
    public final void run() {
      // When the last pending root finishes, the set is reset to null so a later createBlockPlacer
      // call starts fresh.
      owner.pendingRoots.remove(root);
      if (HashSets.isEmpty(owner.pendingRoots))
        owner.pendingRoots = null;
      NodeList<Edge> outs = CollectionUtils2
        .collect(Edge.class, root.outEdges());
      // Each grandchild edge is moved back to the root, its path becoming the helper edge's points
      // followed by its own. The helper node is then deleted.
      for (Edge out : outs) {
        Node sibling = out.target();
        NodeList points = EdgePaths.allPoints(out);
        NodeList<Edge> children = CollectionUtils2
          .collect(Edge.class, sibling.outEdges());
        for (Edge childEdge : children) {
          NodeList path =
            new NodeList<>(points);
          NodeList p = EdgePaths
            .allPoints(childEdge);
          // Drops the grandchild path's first point so it is not repeated after the helper edge's
          // points.
          p.removeFirst();
          path.addAll(p);
          builder.changeEdge(childEdge, root, childEdge.target(), null,
            com.syvoto.ylafc.layout2.Side.AFTER, null,
            com.syvoto.ylafc.layout2.Side.AFTER);
          EdgePaths.setAllPoints(childEdge, path);
        }
        builder.removeNode(sibling);
      }
    }
  }

  private static final class NodeBoolean implements ValueMap2<Node, Boolean> {
    private final ValueMap2<Node, Object> delegate;

    public NodeBoolean(
      @Nonnull ValueMap2<Node, Object> delegate) {
      this.delegate = delegate;
    }

    @Override
    public final Boolean get2(Node key) {
      // Requires the key to have an incoming edge; the parent-minus-key centre offset is
      // transformed by the parent placer's orientation.
      Node root = key.firstInEdge().source();
      BoundsRect keyBounds = key.getBounds();
      BoundsRect rootBounds = root.getBounds();
      Point direction = new Point(
        rootBounds.getCenterX() - keyBounds.getCenterX(),
        rootBounds.getCenterY() - keyBounds.getCenterY());
      Object value = delegate.get2(root);
      if (value instanceof AbstractNodePlacer)
        return AbstractNodePlacer.transform(((AbstractNodePlacer)value).getOrientation(), direction).x > 0d;
      // Parents without an AbstractNodePlacer always read as false.
      return false;
    }

    @Override
    public final void put2(Node key, Boolean value) {
      // The map is read-only; any write fails.
      throw new IllegalStateException("Setting values not supported");
    }
  }
}
