/*
 * Aligns groups of graph nodes. doLayout splits the nodes into groups through assignGroups and
 * wraps each group in a fixed AlignNode whose bounds cover its members; these become the nodes of
 * a RoutingStyle2 solver. The context's ConstraintBuilder, when present, is replayed into a
 * ConstraintCollector: boxes become AlignConstraint objects, and path connections become ordering
 * distances that also merge the touched groups in NodeGroups. Each group is then kept by one box,
 * the anchor distances are added, and every member moves by its group's displacement. The inner
 * classes read the owner's nodes, nodeGroupIndex, solver and groups, so these are filled before
 * the builder runs.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout2.AbstractLayoutItem;
import com.syvoto.ylafc.layout2.Direction2;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout2.ItemPool;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutConstraints;
import com.syvoto.ylafc.layout2.LayoutNode;
import com.syvoto.ylafc.layout2.RouteBuilder;
import com.syvoto.ylafc.layout2.RoutingStyle2;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Aligns groups of nodes according to the collected layout constraints.
 */
class NodeAligner extends EdgeRoutingConfig {
  /**
   * Group wrappers indexed by group index, so nodes[i].groupIndex == i once the buckets are
   * filled.
   */
  private AlignNode[] nodes;
  /**
   * Box constraints gathered by ConstraintCollector.addBox during builder.apply; rebuilt on each
   * doLayout call.
   */
  private ArrayList<AlignConstraint> constraints;
  /**
   * Group index of each graph node as filled by assignGroups; used to map builder node lists back
   * to entries of nodes.
   */
  private ValueMap2<Node, Integer> nodeGroupIndex;
  private RoutingStyle2 solver;
  /**
   * Union-find over group indices that records which groups were tied together by paths or shared
   * boxes.
   */
  private NodeGroups groups;
  /**
   * Set back to true on each doLayout call and cleared by alignConstraints when any box constraint
   * exists, which skips the closing routing pass.
   */
  private boolean restorePositions = true;
  private final PlacementConstraints context;

  NodeAligner(final PlacementConstraints context) {
    // No LayoutContext is handed to the superclass; the placement constraints are kept in the
    // field below instead.
    super((LayoutContext) null);
    this.context = context;
  }

  @Override
  protected void doLayout(final Graph h) {
    constraints = new ArrayList<>();
    restorePositions = true;
    nodeGroupIndex = ValueMaps.forNodes(Integer.class, 0);
    // n is the number of groups; indices stored in nodeGroupIndex are expected to lie in 0..n-1,
    // since they index the nodes array.
    int n = assignGroups(h, nodeGroupIndex);
    if (n <= 1) {
      // trivial case with only one group --> no alignment necessary
      return;
    }

    nodes = new AlignNode[n];
    groups = new NodeGroups(this, n);
    // All AlignNode objects are created before the bucket loop, because that loop reaches them by
    // any group index in any order.
    for (int i = 0; i < n; i++) {
      nodes[i] = new AlignNode(null);
    }
    // setup node buckets
    for (Node t : h.getNodes()) {
      int gi = nodeGroupIndex.get(t);
      AlignNode tn = nodes[gi];
      tn.groupIndex = gi;
      tn.members.add(t);
    }
    // Bounds are computed only after every node is bucketed; the first call also fixes
    // originalBounds, the baseline for shiftGroupNodes.
    for (int i = 0; i < n; i++) {
      nodes[i].updateBounds();
    }

    final ArrayList<LayoutNode> nd = new ArrayList<>(nodes.length);
    for (int i = 0; i < nodes.length; i++) {
      nd.add(nodes[i]);
    }
    solver = new RoutingStyle2().withNodes(nd);

    // A pristine context contributes no builder, so no constraints are collected and the layout
    // goes straight on with an empty constraint list.
    final ConstraintBuilder builder = this.context.isPristine()
        ? null : this.context.getBuilder();
    if (builder != null) {
      // The collector writes into constraints, the solver and groups, all of which must already
      // exist at this point.
      builder.apply(h, new ConstraintCollector(this));
    }

    solver.setNodes(nd);
    alignConstraints();
    solver.setItemPool((ItemPool) null);

    // Runs whether or not constraints were applied; a group whose bounds were never replaced has
    // zero displacement and its members stay put.
    shiftGroupNodes();

    if (restorePositions) {
      // run a plain pass with the nodes grouped by the merged groups
      ValueMap2<Node, Comparable> nodesByGroup = indexNodesByGroup();
      // The current GROUP_KEY data is saved so the temporary grouping below can be undone after
      // the pass.
      ValueMap2<Node,Comparable> backup = h.getNodeData().get(GROUP_KEY);
      h.getNodeData().put(Comparable.class, GROUP_KEY, nodesByGroup);
      EdgeRoutingConfig rc = new EdgeRoutingConfig((LayoutContext) null);
      rc.route(h);
      // restore group info
      h.getNodeData().remove((TypedKey) GROUP_KEY);
      if (backup != null) {
        h.getNodeData().put(Comparable.class, GROUP_KEY, backup);
      }
    }
  }

  /**
   * Maps each graph node to the position of its merged group in getGroups. Example: with four
   * groups and union(0, 2), the lists come back as [1], [0, 2], [3], so members of group 1 get 0,
   * of groups 0 and 2 get 1, and of group 3 get 2.
   */
  private ValueMap2<Node, Comparable> indexNodesByGroup() {
    ValueMap2<Node, Comparable> result = ValueMaps.forNodes(
            Comparable.class, null);
    final ArrayList<ArrayList<AlignNode>> groups = this.groups.getGroups();
    for (int i = 0; i < groups.size(); i++) {
      for (AlignNode n : groups.get(i)) {
        for (Node t : n.members) {
          result.put(t, i);
        }
      }
    }

    return result;
  }

  private void alignConstraints() {
    if (constraints.size() <= 0) {
      // no constraints --> nothing to align
      return;
    }

    // constraints are present --> no final pass afterwards
    restorePositions = false;

    /* Each group is kept only in the constraint that contains most of
     * its nodes; all other constraints drop it. */
    for (int i = 0, n = nodes.length; i < n; i++) {
      // find the constraint that contains most nodes
      int j = -1;
      // Starting below zero means the first constraint always takes the lead, even with a count of
      // 0.
      int max = -1;
      for (int k = 0; k < constraints.size(); k++) {
        AlignConstraint c = constraints.get(k);
        int cnt = c.getNodeCount(i);
        if (cnt > max) {
          if (j >= 0) {
            // the previous maximum loses this group
            constraints.get(j).setNodeCount(i, 0);
          }
          max = cnt;
          j = k;
        } else {
          // discard this solution
          c.setNodeCount(i, 0);
        }
      }
    }

    // Zeroed counts are settled before any apply call, because apply only handles groups whose
    // count is still positive.
    for (int i = 0; i < constraints.size(); i++) {
      constraints.get(i).apply();
    }
  }

  /**
   * Moves the members of each group by the displacement of its group node.
   */
  private void shiftGroupNodes() {
    // Displacement is measured from originalBounds, the bounds first computed in doLayout, to the
    // current bounds, which only change if the solver calls setPosition.
    for (int g = 0; g < nodes.length; g++) {
      final AlignNode groupNode = nodes[g];
      final double dx = groupNode.bounds.x - groupNode.originalBounds.x;
      final double dy = groupNode.bounds.y - groupNode.originalBounds.y;
      for (Node n : groupNode.members) {
        final Point r = n.getLayout().getPosition();
        n.getLayout().setPosition(r.x + dx, r.y + dy);
      }
    }
  }

  /**
   * Builder sink that keeps only boxes and path connections; every other callback is ignored.
   */
  private static final class ConstraintCollector implements RouteBuilder {
    private final NodeAligner owner;

    ConstraintCollector(final NodeAligner owner2) {
      owner = owner2;
    }

    @Override
    public final void routeBetween(final Node n1, final Node n2,
            final double relSegments, @Nonnull final Direction2 side) {
      // not necessary to consider here
    }

    @Override
    public final void addPoint(
            final NodeList<Node> nodes, double dx, double dy) {
      // not necessary to consider here
    }

    @Override
    public final void addBox(final NodeList<Node> nodes, final double l,
            final double t, final double w, final double h) {

      owner.constraints.add(new AlignConstraint(
              owner, nodes, l, t, w, h));
    }

    @Override
    public final void addSegmentAt(
            final NodeList<Node> nodes, final @Nonnull Direction2 relSide, final double dist) {
      // not necessary to consider here
    }

    @Override
    public final void addSideSegment(
            final NodeList<Node> nodes, @Nonnull final Direction2 side) {
      // not necessary to consider here
    }

    @Override
    public final void connectPaths(final NodeList<Node> sources,
            final NodeList<Node> targets, @Nonnull final Direction2 side,
            double spacing) {

      // Net count per group: -1 for each source node and +1 for each target node in that group.
      final int[] updates = new int[owner.nodes.length];
      Node n;
      int g;
      for (Iterator<Node> it = sources.iterator(); it.hasNext();) {
        n = it.next();
        g = owner.nodeGroupIndex.get(n);
        updates[g] -= 1;
      }
      for (Iterator<Node> it = targets.iterator(); it.hasNext();) {
        n = it.next();
        g = owner.nodeGroupIndex.get(n);
        updates[g] += 1;
      }

      // split the changed groups into a source and a target side
      final ArrayList<LayoutNode> w1 = new ArrayList<>();
      final ArrayList<LayoutNode> w2 = new ArrayList<>();

      // Each group with a nonzero net count is joined to the previous such group, so all of them
      // end up in one merged set, ordered by index.
      AlignNode prev = null;
      for (int i = 0; i < updates.length; i++) {
        // Example: two sources and one target in group 1 and one target in group 3 give updates[1]
        // = -1 and updates[3] = +1, so group 1 goes to the source side, group 3 to the target
        // side, and the two are merged. A group whose sources and targets cancel out joins neither
        // side.
        if (updates[i] < 0) {
          w1.add(owner.nodes[i]);
        }
        if (updates[i] > 0) {
          w2.add(owner.nodes[i]);
        }
        if (updates[i] != 0) {
          // we connected the nodes of this group, set the new predecessor
          if (prev != null) {
            owner.groups.union(prev.groupIndex, i);
          }
          prev = owner.nodes[i];
        }
      }

      // An ordering distance needs a group on each side; if one side is empty only the merge above
      // takes effect.
      if (w1.size() > 0 && w2.size() > 0) {
        owner.solver.addDistance(w1, w2, side, 0);
      }
    }

    @Override
    public final void attachToSide(final NodeList<Node> nodes, @Nonnull final Direction2 side) {
      // not necessary to consider here
    }

    @Override
    public final void attachToPort(
            final NodeList<Node> nodes, final @Nonnull Direction2 side) {
      // not necessary to consider here
    }

    @Override
    public final void placeOnSide(
            final NodeList<Node> nodes, final @Nonnull Direction2 side,
            final double orient) {
      // not necessary to consider here
    }

    @Override
    public final void reset() {
      // not necessary to consider here
    }

    @Override
    public final void moveTo(final double absX, final double absY) {
      // not necessary to consider here
    }

    @Override
    public final void closePath(final NodeList<Node> nodes) {
      // not necessary to consider here
    }

    @Override
    public final void finishSide(
            final NodeList<Node> nodes, @Nonnull final Direction2 sd) {
      // not necessary to consider here
    }

    @Override
    public final void applyWidths(final NodeList<Edge> edges,
            final ValueMap2<Edge, Double> points) {
      // not necessary to consider here
    }

    @Override
    public final void setEnabled(final boolean enabled) {
      // not necessary to consider here
    }
  }

  /**
   * One box constraint: four hidden anchors at the box edges and, per group index, the number of
   * the box's nodes in that group.
   */
  private static final class AlignConstraint {
    final int[] nodeCounts;
    final AnchorNode left;
    final AnchorNode right;
    final AnchorNode top;
    final AnchorNode bottom;
    private final NodeAligner owner;

    /**
     * Generates a {@link AlignConstraint} from already partitioned nodes
     * and bounds.
     */
    AlignConstraint(final NodeAligner owner,
                    final NodeList<Node> nodes, final double l, final double t,
                    final double w, final double h) {
      this.owner = owner;

      // Counts are sized to the owner's group count, so a constraint can be built only after
      // doLayout has filled nodes.
      nodeCounts = new int[this.owner.nodes.length];
      left = new AnchorNode(null);
      right = new AnchorNode(null);
      top = new AnchorNode(null);
      bottom = new AnchorNode(null);
      // initialize group counters
      for (Node n : nodes) {
        final int idx = this.owner.nodeGroupIndex.get(n);
        nodeCounts[idx]++;
      }
      // place the border anchors
      left.anchorX = l;
      // Right and bottom anchors sit at the far edges, so their gap from left and top equals the
      // box width and height.
      right.anchorX = l + w;
      top.anchorY = t;
      bottom.anchorY = t + h;

      // register the anchor nodes with the solver
      this.owner.solver.addNode(left);
      this.owner.solver.addNode(right);
      this.owner.solver.addNode(top);
      this.owner.solver.addNode(bottom);
    }

    public final int getNodeCount(final int idx) {
      return nodeCounts[idx];
    }

    public final void apply() {
      // Pins the anchor gaps to the box size, so the anchors cannot drift apart while groups are
      // placed between them.
      owner.solver.addDistance(wrapNode(left), wrapNode(right),
              Direction2.HORIZONTAL, right.anchorX - left.anchorX);
      owner.solver.addDistance(wrapNode(top), wrapNode(bottom),
              Direction2.VERTICAL, bottom.anchorY - top.anchorY);

      // keep every group of this constraint between the anchors
      AlignNode n;
      AlignNode prev = null;
      // Every group still counted here is fenced in by the anchors, and consecutive counted groups
      // are merged, so all groups of one box form one set.
      for (int i = 0; i < nodeCounts.length; i++) {
        if (nodeCounts[i] > 0) {
          final ArrayList<LayoutNode> ns = new ArrayList<>();
          n = this.owner.nodes[i];
          ns.add(n);
          alignNodes(ns);
          if (prev != null) {
            this.owner.groups.union(prev.groupIndex, i);
          }
          prev = this.owner.nodes[i];
        }
      }
    }

    /**
     * Zero distances let a group touch an edge of the box but require it to stay on the inner side
     * of each anchor.
     */
    private void alignNodes(final ArrayList<LayoutNode> wrapNodes) {
      final double dist = 0.0;
      owner.solver.addDistance(
              wrapNode(left), wrapNodes, Direction2.HORIZONTAL, dist);
      owner.solver.addDistance(
              wrapNodes, wrapNode(right), Direction2.HORIZONTAL, dist);
      owner.solver.addDistance(
              wrapNode(top), wrapNodes, Direction2.VERTICAL, dist);
      owner.solver.addDistance(
              wrapNodes, wrapNode(bottom), Direction2.VERTICAL, dist);
    }

    private ArrayList<LayoutNode> wrapNode(final LayoutNode n) {
      final ArrayList<LayoutNode> ln = new ArrayList<>();
      ln.add(n);
      return ln;
    }

    public final void setNodeCount(final int idx, final int c) {
      nodeCounts[idx] = c;
    }
  }

  /**
   * Holds the nodes of one group together with their joint bounds.
   */
  private static class AlignNode extends AbstractLayoutItem {
    /**
     * Graph nodes of this group; bounds is the box around them that the solver reads and writes.
     */
    final NodeList<Node> members;
    Rectangle bounds;
    Rectangle originalBounds;
    int groupIndex;

    AlignNode(final Object data) {
      super(data);
      members = new NodeList<>();
      bounds = new Rectangle();
    }

    public final void updateBounds() {
      final Rectangle r = EdgeRouteUtils.computeNodeBounds(
              Adapters.asIterable(
                      CollectionUtils2.toArray(Node.class, members)));
      // bounds and originalBounds start as the same object; setPosition replaces the reference
      // instead of changing it, so originalBounds keeps the first value.
      bounds = new Rectangle(r.x, r.y, r.width, r.height);
      if (originalBounds == null) {
        originalBounds = bounds;
      }
    }

    @Override
    public boolean isFixed() {
      // Reported as fixed to the solver; bounds change only through setPosition.
      return true;
    }

    @Override
    public boolean isHidden() {
      return false;
    }

    @Override
    @Nonnull
    public Rectangle getPosition() {
      return bounds;
    }

    @Override
    public void setPosition(@Nonnull final Rectangle rect) {
      bounds = rect;
    }
  }

  /**
   * Hidden zero-size marker for one box edge; only the coordinate matching its edge is set by
   * AlignConstraint.
   */
  private static class AnchorNode extends AbstractLayoutItem {
    double anchorX;
    double anchorY;

    AnchorNode(final Object data) {
      super(data);
    }

    @Override
    public boolean isHidden() {
      return true;
    }

    @Override
    @Nonnull
    public Rectangle getPosition() {
      return new Rectangle(anchorX, anchorY, 0, 0);
    }

    @Override
    public void setPosition(@Nonnull final Rectangle m) {
      anchorX = m.x;
      anchorY = m.y;
    }

    @Override
    public double getX() {
      return anchorX;
    }
  }

  /**
   * Union-find over group indices in which -1 marks a root; there is no path compression or union
   * by rank, so find walks the whole chain.
   */
  private static final class NodeGroups {
    int[] parent;
    int size;
    private final NodeAligner owner;

    NodeGroups(final NodeAligner owner, final int size) {
      this.owner = owner;
      // reset builds the parent array, so every index starts as its own group.
      this.reset(size);
    }

    public final void reset(final int size) {
      this.size = size;
      this.parent = new int[this.size];
      for (int i = 0; i < size; i++) {
        this.parent[i] = -1;
      }
    }

    public final int find(final int idx) {
      if (this.parent[idx] == -1) {
        return idx;
      }
      return find(this.parent[idx]);
    }

    public final void union(final int a, final int b) {
      int x = find(a);
      int y = find(b);
      // linking a root to itself would make find() recurse forever
      if (x != y) {
        // The root of a is hung under the root of b, so b's root represents the merged set.
        this.parent[x] = y;
      }
    }

    /**
     * Buckets groups by their root and returns the buckets in ascending root order, skipping
     * indices that are not roots.
     */
    public final ArrayList<ArrayList<AlignNode>> getGroups() {
      final ArrayList<AlignNode>[] annl
              = new ArrayList[this.size];
      for (int i = 0; i < this.size; i++) {
        int j = find(i);
        if (annl[j] == null) {
          annl[j] = new ArrayList<>();
        }
        annl[j].add(this.owner.nodes[i]);
      }
      final ArrayList<ArrayList<AlignNode>> result = new ArrayList<>();
      for (int i = 0; i < this.size; i++) {
        if (annl[i] != null) {
          result.add(annl[i]);
        }
      }
      return result;
    }
  }
}
