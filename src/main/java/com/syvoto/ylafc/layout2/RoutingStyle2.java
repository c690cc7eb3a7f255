package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places layout nodes so that they meet the constraints added to it, moving them as little as
 * the constraints allow. Each axis ({@link Direction2#HORIZONTAL}: x, {@link Direction2#VERTICAL}:
 * y) is solved on its own:
 * <ul>
 * <li>rigid relations (alignments, links, chains, groups, relative placements) tie nodes into
 * blocks that move together;</li>
 * <li>absolute placements pin a block; ranges bound it;</li>
 * <li>orderings ("b at least gap after the far side of a") push blocks apart: starting from the
 * current positions, a block that comes too early is moved on (or, with
 * {@link Orientation#BACKWARD}, the block before it is moved back) until no ordering is broken or
 * every block was moved as often as there are blocks.</li>
 * </ul>
 * Absolute coordinates are taken relative to the origin ({@link #setOrigin(double, double)}).
 * Fixed nodes do not move.
 */
public class RoutingStyle2 {

  /** How broken orderings are resolved. */
  public enum Orientation {
    /** The later block moves on. */
    FORWARD,
    /** The earlier block moves back. */
    BACKWARD
  }

  /** Told about every node the layout moves. */
  public interface Context {
    void nodeMoved(@Nonnull LayoutNode node, @Nonnull Rectangle oldPosition);
  }

  private final ArrayList<LayoutNode> nodes = new ArrayList<>();
  private final List<Rigid> rigids = new ArrayList<>();
  private final List<Order> orders = new ArrayList<>();
  private final List<Pin> pins = new ArrayList<>();
  private final List<Bound> bounds = new ArrayList<>();
  private Orientation orientation;
  private double originX;
  private double originY;
  private Context graph;
  private ItemPool itemPool;

  public RoutingStyle2() {
  }

  public RoutingStyle2(@Nonnull List<? extends LayoutNode> nodes) {
    setNodes(nodes);
  }

  @Nonnull
  public RoutingStyle2 withNodes(@Nonnull List<? extends LayoutNode> nodes) {
    setNodes(nodes);
    return this;
  }

  @Nonnull
  public RoutingStyle2 withItems(@Nonnull List<? extends LayoutNode> items) {
    return withNodes(items);
  }

  /** Replaces the nodes the layout places. */
  public void setNodes(@Nonnull List<? extends LayoutNode> nodes) {
    this.nodes.clear();
    for (LayoutNode node : nodes) {
      addNode(node);
    }
  }

  public void addNode(@Nonnull LayoutNode node) {
    if (!nodes.contains(node)) {
      nodes.add(node);
    }
  }

  /** The pool the solver may take spanning trees from and give them back to; may be null. */
  public void setItemPool(@Nullable ItemPool itemPool) {
    this.itemPool = itemPool;
  }

  @Nullable
  public ItemPool getItemPool() {
    return itemPool;
  }

  public void setOrientation(@Nullable Orientation orientation) {
    this.orientation = orientation;
  }

  @Nullable
  public Orientation getOrientation() {
    return orientation;
  }

  public void setOrigin(double x, double y) {
    this.originX = x;
    this.originY = y;
  }

  public void setGraph(@Nullable Context graph) {
    this.graph = graph;
  }

  // ------------------------------------------------------------------ constraints

  /** {@code b} at least {@code spacing} after the far side of {@code a}. */
  public void addSpacing(@Nullable LayoutNode a, @Nullable LayoutNode b, double spacing, @Nonnull Direction2 direction) {
    if (a != null && b != null) {
      addOrder(a, b, spacing, direction);
    }
  }

  /** Every node of {@code after} at least {@code gap} after the far side of every node of {@code before}. */
  public void addOrdering(@Nonnull List<? extends LayoutNode> before, @Nonnull List<? extends LayoutNode> after,
                          @Nonnull Direction2 direction, double gap) {
    for (LayoutNode a : before) {
      for (LayoutNode b : after) {
        if (a != null && b != null) {
          addOrder(a, b, gap, direction);
        }
      }
    }
  }

  public void addConstraint(@Nonnull List<? extends LayoutNode> before, @Nonnull List<? extends LayoutNode> after,
                            @Nonnull Direction2 direction, double gap) {
    addOrdering(before, after, direction, gap);
  }

  public void addDistance(@Nonnull List<? extends LayoutNode> before, @Nonnull List<? extends LayoutNode> after,
                          @Nonnull Direction2 direction, double gap) {
    addOrdering(before, after, direction, gap);
  }

  /** The nodes in list order, each at least {@code gap} after the far side of the one before. */
  public void addSeparation(@Nonnull List<? extends LayoutNode> nodes, @Nonnull Direction2 direction, double gap) {
    LayoutNode previous = null;
    for (LayoutNode node : nodes) {
      if (node == null) {
        continue;
      }
      if (previous != null) {
        addOrder(previous, node, gap, direction);
      }
      previous = node;
    }
  }

  /** The nodes in list order, without overlap. */
  public void addConnection(@Nonnull List<? extends LayoutNode> nodes, @Nonnull Direction2 direction) {
    addSeparation(nodes, direction, 0);
  }

  /** The nodes keep their positions relative to each other on both axes. */
  public void addGroup(@Nonnull List<? extends LayoutNode> nodes) {
    LayoutNode first = firstOf(nodes);
    if (first == null) {
      return;
    }
    for (LayoutNode node : nodes) {
      if (node != null && node != first) {
        addRigid(first, node, node.getPosition().x - first.getPosition().x, Direction2.HORIZONTAL);
        addRigid(first, node, node.getPosition().y - first.getPosition().y, Direction2.VERTICAL);
      }
    }
  }

  /** The nodes keep their positions relative to each other; their common box starts at (x, y). */
  public void addOffset(@Nonnull List<? extends LayoutNode> nodes, double x, double y) {
    addGroup(nodes);
    LayoutNode first = firstOf(nodes);
    if (first == null) {
      return;
    }
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    for (LayoutNode node : nodes) {
      if (node != null) {
        minX = Math.min(minX, node.getPosition().x);
        minY = Math.min(minY, node.getPosition().y);
      }
    }
    pins.add(new Pin(first, x + first.getPosition().x - minX, Direction2.HORIZONTAL));
    pins.add(new Pin(first, y + first.getPosition().y - minY, Direction2.VERTICAL));
  }

  /** Each node lies within the box. */
  public void addRange(@Nonnull List<? extends LayoutNode> nodes, double minY, double minX, double maxX, double maxY) {
    for (LayoutNode node : nodes) {
      if (node != null) {
        bounds.add(new Bound(node, minX, maxX, Direction2.HORIZONTAL));
        bounds.add(new Bound(node, minY, maxY, Direction2.VERTICAL));
      }
    }
  }

  /** Each node starts at the given coordinate on the axis. */
  public void addDirection(@Nonnull List<? extends LayoutNode> nodes, @Nonnull Direction2 direction, double coordinate) {
    for (LayoutNode node : nodes) {
      if (node != null) {
        pins.add(new Pin(node, coordinate, direction));
      }
    }
  }

  /** The nodes share their center on the axis. */
  public void addAlignment(@Nonnull List<? extends LayoutNode> nodes, @Nonnull Direction2 direction) {
    LayoutNode first = firstOf(nodes);
    for (LayoutNode node : nodes) {
      if (node != null && node != first) {
        addRigid(first, node, (size(first, direction) - size(node, direction)) / 2, direction);
      }
    }
  }

  /** The nodes start at the same coordinate on the axis. */
  public void addLink(@Nonnull List<? extends LayoutNode> nodes, @Nonnull Direction2 direction) {
    LayoutNode first = firstOf(nodes);
    for (LayoutNode node : nodes) {
      if (node != null && node != first) {
        addRigid(first, node, 0, direction);
      }
    }
  }

  /** Node i starts {@code spacings[i]} after the start of {@code port} on the axis. */
  public void addChain(@Nullable LayoutNode port, @Nonnull List<? extends LayoutNode> nodes, @Nonnull double[] spacings,
                       @Nonnull Direction2 direction) {
    if (port == null) {
      return;
    }
    for (int i = 0; i < nodes.size() && i < spacings.length; i++) {
      LayoutNode node = nodes.get(i);
      if (node != null && node != port) {
        addRigid(port, node, spacings[i], direction);
      }
    }
  }

  /**
   * The other nodes keep the given center offsets to the center of {@code root}; {@code nodes}
   * holds the root first, the offsets hold one entry per other node.
   */
  public void placeNodes(@Nonnull LayoutNode root, @Nonnull List<? extends LayoutNode> nodes, @Nonnull double[] relXs,
                         @Nonnull double[] relYs) {
    int k = 0;
    for (LayoutNode node : nodes) {
      if (node == root) {
        continue;
      }
      if (k >= relXs.length) {
        break;
      }
      if (node != null) {
        addRigid(root, node, relXs[k] + (root.getWidth() - node.getWidth()) / 2, Direction2.HORIZONTAL);
        addRigid(root, node, relYs[k] + (root.getHeight() - node.getHeight()) / 2, Direction2.VERTICAL);
      }
      k++;
    }
  }

  /**
   * Nodes of lower columns come before nodes of higher columns, and nodes of lower rows before
   * nodes of higher rows, where the map gives a node's cell.
   */
  public void addPorts(@Nonnull PartitionGrid grid, @Nonnull ValueMap2<LayoutNode, PartitionGrid.GridCell> cells) {
    List<LayoutNode> withCell = new ArrayList<>();
    Map<LayoutNode, PartitionGrid.GridCell> cellOf = new IdentityHashMap<>();
    for (LayoutNode node : nodes) {
      PartitionGrid.GridCell cell = cells.get2(node);
      if (cell != null && !cell.isEmpty()) {
        withCell.add(node);
        cellOf.put(node, cell);
      }
    }
    for (LayoutNode a : withCell) {
      for (LayoutNode b : withCell) {
        PartitionGrid.GridCell ca = cellOf.get(a);
        PartitionGrid.GridCell cb = cellOf.get(b);
        if (ca.getColumn().getIndex() < cb.getColumn().getIndex()) {
          addOrder(a, b, 0, Direction2.HORIZONTAL);
        }
        if (ca.getRow().getIndex() < cb.getRow().getIndex()) {
          addOrder(a, b, 0, Direction2.VERTICAL);
        }
      }
    }
  }

  // ------------------------------------------------------------------ solving

  /** Places the nodes and then tells the callback, if any. */
  public void run(@Nullable LayoutCallback callback) {
    solve(Direction2.HORIZONTAL);
    solve(Direction2.VERTICAL);
    if (callback != null) {
      callback.layoutDone(this);
    }
  }

  /** Same as {@link #run(LayoutCallback)}. */
  public void setCallback(@Nullable LayoutCallback callback) {
    run(callback);
  }

  private void solve(Direction2 axis) {
    for (Rigid r : rigids) {
      addNode(r.a);
      addNode(r.b);
    }
    for (Order o : orders) {
      addNode(o.a);
      addNode(o.b);
    }
    for (Pin p : pins) {
      addNode(p.node);
    }
    for (Bound b : bounds) {
      addNode(b.node);
    }
    int n = nodes.size();
    Map<LayoutNode, Integer> index = new IdentityHashMap<>();
    for (int i = 0; i < n; i++) {
      index.put(nodes.get(i), i);
    }
    // union-find with offsets: x(v) = x(root(v)) + offset(v)
    int[] parent = new int[n];
    double[] offset = new double[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
    }
    for (Rigid r : rigids) {
      if (r.axis != axis) {
        continue;
      }
      int a = index.get(r.a);
      int b = index.get(r.b);
      int ra = find(parent, offset, a);
      int rb = find(parent, offset, b);
      if (ra != rb) {
        // x(b) = x(a) + d  ->  x(rb) = x(ra) + offset(a) + d - offset(b)
        parent[rb] = ra;
        offset[rb] = offset[a] + r.distance - offset[b];
      }
    }
    for (int i = 0; i < n; i++) {
      find(parent, offset, i);
    }
    double origin = axis == Direction2.HORIZONTAL ? originX : originY;
    double[] value = new double[n];
    boolean[] fixed = new boolean[n];
    double[] low = new double[n];
    double[] high = new double[n];
    Arrays.fill(low, Double.NEGATIVE_INFINITY);
    Arrays.fill(high, Double.POSITIVE_INFINITY);
    for (int i = n - 1; i >= 0; i--) {
      int root = parent[i];
      value[root] = coordinate(nodes.get(i), axis) - offset[i];
    }
    for (int i = 0; i < n; i++) {
      if (nodes.get(i).isFixed()) {
        int root = parent[i];
        value[root] = coordinate(nodes.get(i), axis) - offset[i];
        fixed[root] = true;
      }
    }
    for (Pin p : pins) {
      if (p.axis == axis) {
        int i = index.get(p.node);
        int root = parent[i];
        if (!fixed[root]) {
          value[root] = origin + p.coordinate - offset[i];
          fixed[root] = true;
        }
      }
    }
    for (Bound b : bounds) {
      if (b.axis == axis) {
        int i = index.get(b.node);
        int root = parent[i];
        low[root] = Math.max(low[root], origin + b.min - offset[i]);
        high[root] = Math.min(high[root], origin + b.max - size(b.node, axis) - offset[i]);
      }
    }
    for (int r = 0; r < n; r++) {
      if (parent[r] == r && !fixed[r]) {
        value[r] = clamp(value[r], low[r], high[r]);
      }
    }
    boolean backward = orientation == Orientation.BACKWARD;
    for (int round = 0; round <= n; round++) {
      boolean changed = false;
      for (Order o : orders) {
        if (o.axis != axis) {
          continue;
        }
        int a = index.get(o.a);
        int b = index.get(o.b);
        int ra = parent[a];
        int rb = parent[b];
        // x(b) >= x(a) + size(a) + gap
        double need = value[ra] + offset[a] + size(o.a, axis) + o.gap - offset[b];
        if (value[rb] >= need - 1e-9) {
          continue;
        }
        if (ra == rb) {
          // a rigid block that breaks its own ordering can not be mended by moving it
          continue;
        }
        boolean moveA = backward ? !fixed[ra] : fixed[rb] && !fixed[ra];
        if (moveA) {
          value[ra] = clamp(value[ra] - (need - value[rb]), low[ra], high[ra]);
          changed = true;
        } else if (!fixed[rb]) {
          value[rb] = clamp(need, low[rb], high[rb]);
          changed = true;
        }
      }
      if (!changed) {
        break;
      }
    }
    for (int i = 0; i < n; i++) {
      LayoutNode node = nodes.get(i);
      if (node.isFixed()) {
        continue;
      }
      double target = value[parent[i]] + offset[i];
      Rectangle old = node.getPosition();
      double current = axis == Direction2.HORIZONTAL ? old.x : old.y;
      if (target != current) {
        Rectangle moved = axis == Direction2.HORIZONTAL
            ? new Rectangle(target, old.y, old.width, old.height)
            : new Rectangle(old.x, target, old.width, old.height);
        node.setPosition(moved);
        if (graph != null) {
          graph.nodeMoved(node, old);
        }
      }
    }
  }

  private static int find(int[] parent, double[] offset, int i) {
    int p = parent[i];
    if (p == i) {
      return i;
    }
    int root = find(parent, offset, p);
    // offset[p] is now relative to the root (a root's own offset is 0)
    offset[i] += offset[p];
    parent[i] = root;
    return root;
  }

  private static double clamp(double value, double low, double high) {
    if (value < low) {
      return low;
    }
    return value > high && high >= low ? high : value;
  }

  private static double coordinate(LayoutNode node, Direction2 axis) {
    Rectangle p = node.getPosition();
    return axis == Direction2.HORIZONTAL ? p.x : p.y;
  }

  private static double size(LayoutNode node, Direction2 axis) {
    Rectangle p = node.getPosition();
    return axis == Direction2.HORIZONTAL ? p.width : p.height;
  }

  @Nullable
  private static LayoutNode firstOf(List<? extends LayoutNode> nodes) {
    for (LayoutNode node : nodes) {
      if (node != null) {
        return node;
      }
    }
    return null;
  }

  private void addOrder(LayoutNode a, LayoutNode b, double gap, Direction2 axis) {
    orders.add(new Order(a, b, gap, axis));
  }

  private void addRigid(LayoutNode a, LayoutNode b, double distance, Direction2 axis) {
    rigids.add(new Rigid(a, b, distance, axis));
  }

  /** The nodes the layout places. */
  @Nonnull
  public List<LayoutNode> getNodes() {
    return Collections.unmodifiableList(nodes);
  }

  private static final class Rigid {
    final LayoutNode a;
    final LayoutNode b;
    final double distance;
    final Direction2 axis;

    Rigid(LayoutNode a, LayoutNode b, double distance, Direction2 axis) {
      this.a = a;
      this.b = b;
      this.distance = distance;
      this.axis = axis;
    }
  }

  private static final class Order {
    final LayoutNode a;
    final LayoutNode b;
    final double gap;
    final Direction2 axis;

    Order(LayoutNode a, LayoutNode b, double gap, Direction2 axis) {
      this.a = a;
      this.b = b;
      this.gap = gap;
      this.axis = axis;
    }
  }

  private static final class Pin {
    final LayoutNode node;
    final double coordinate;
    final Direction2 axis;

    Pin(LayoutNode node, double coordinate, Direction2 axis) {
      this.node = node;
      this.coordinate = coordinate;
      this.axis = axis;
    }
  }

  private static final class Bound {
    final LayoutNode node;
    final double min;
    final double max;
    final Direction2 axis;

    Bound(LayoutNode node, double min, double max, Direction2 axis) {
      this.node = node;
      this.min = min;
      this.max = max;
      this.axis = axis;
    }
  }
}
