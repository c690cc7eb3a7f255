package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The circular layout. It splits the nodes into partitions (by {@link BccMode}: biconnected
 * components, with {@link BccGrouper}, or one partition for all nodes), places each partition on
 * its own circle or disk ({@link Settings#getStyle()}), and arranges the partitions around each
 * other along the tree of their connections, each hanging outward from the node it attaches to
 * (see {@link #arrange}). Edges are drawn straight, or bundled by the
 * {@link #getEdgeBundling() edge bundling settings}.
 */
public class CircularLayouter extends StagedLayouter {
  private static final double PARTITION_SPACING = 40;

  private BccMode mode = BccMode.BCC_COMPACT;
  private final Settings settings = new Settings();
  private final Config edgeBundling = new Config();

  public CircularLayouter() {
  }

  @Nonnull
  public final BccMode getMode() {
    return mode;
  }

  public final void setMode(@Nonnull BccMode mode) {
    this.mode = mode;
  }

  /**
   * @return the settings of the partition layout.
   */
  @Nonnull
  public final Settings getSettings() {
    return settings;
  }

  /**
   * @return the edge bundling settings: an edge whose bundle descriptor (its own under
   * {@link Config#EDGE}, else the default one) is enabled is bent towards the centers of the
   * partitions of its ends, the more the higher the bundling strength.
   */
  @Nonnull
  public final Config getEdgeBundling() {
    return edgeBundling;
  }

  /**
   * How each partition is laid out.
   */
  public static final class Settings {
    private double radius;
    private CircularStyle style = CircularStyle.CYCLE;
    private int nodeSpacing = 20;

    /**
     * @return the smallest radius of a partition circle.
     */
    public double getRadius() {
      return radius;
    }

    public void setRadius(double radius) {
      this.radius = radius;
    }

    @Nonnull
    public CircularStyle getStyle() {
      return style;
    }

    public void setStyle(@Nonnull CircularStyle style) {
      this.style = style;
    }

    /**
     * @return the free space between two neighboring nodes of a partition.
     */
    public int getNodeSpacing() {
      return nodeSpacing;
    }

    public void setNodeSpacing(int nodeSpacing) {
      this.nodeSpacing = nodeSpacing;
    }
  }

  @Override
  protected void process(@Nonnull Graph graph) {
    if (graph.nodeCount() == 0) {
      return;
    }
    List<NodeList<Node>> partitions = new ArrayList<>();
    Map<Node, Point> partitionCenters = new HashMap<>();
    int root = 0;
    BccGrouper grouper = null;
    if (mode == BccMode.SINGLE_CYCLE) {
      NodeList<Node> all = new NodeList<>();
      for (Node node : graph.getNodes()) {
        all.add(node);
      }
      partitions.add(all);
    } else {
      grouper = new BccGrouper(graph);
      grouper.buildGroups(mode);
      root = collectPartitions(graph, grouper, partitions);
    }
    try {
      boolean blocks = mode == BccMode.BCC_COMPACT && graph.getDataProvider().lookup(BccKeys.NODE_GROUPING) == null;
      List<Part> order = buildTree(graph, partitions, root, blocks, settings.getStyle() == CircularStyle.CYCLE);
      for (Part part : order) {
        NodeList<Node> nodes = new NodeList<>();
        if (part.hook != null) {
          nodes.add(part.hook);
        }
        for (Node node : part.members) {
          if (node != part.hook) {
            nodes.add(node);
          }
        }
        layoutPartition(nodes);
        for (Node node : nodes) {
          part.local.put(node, node.getLayout().getCenter());
        }
        // the hook faces the parent, which lies towards -x
        Point hook = part.hook != null ? part.local.get(part.hook) : null;
        if (hook != null && Math.hypot(hook.x, hook.y) > 1e-6) {
          transform(part.local, Math.PI - Math.atan2(hook.y, hook.x), 1);
        }
        part.radius = outerRadius(part);
      }
      arrange(order);
      for (Part part : order) {
        for (Node node : part.members) {
          node.getLayout().setCenter(world(part, node));
          partitionCenters.put(node, part.center);
        }
      }
    } finally {
      if (grouper != null) {
        grouper.commit();
      }
    }
    for (Edge edge : graph.getEdges()) {
      edge.clearBends();
    }
    bundleEdges(graph, partitionCenters);
  }

  private static final int BUNDLE_SAMPLES = 8;

  /**
   * Bends each bundled edge along a cubic curve from its source to its target whose inner control
   * points lie on the way from the ends to the centers of their partitions, at the bundling
   * strength: edges of one partition meet near its center, edges between two partitions run
   * together between the two centers.
   */
  private void bundleEdges(Graph graph, Map<Node, Point> partitionCenters) {
    double strength = edgeBundling.getDefaultLength();
    if (strength <= 0) {
      return;
    }
    ValueMap2<Edge, FlagSet> descriptors = graph.getDataProviders().getDataProvider(Config.EDGE);
    for (Edge edge : graph.getEdges()) {
      FlagSet flags = descriptors != null ? descriptors.get2(edge) : null;
      if (flags == null) {
        flags = edgeBundling.getDefaultFlags();
      }
      if (!flags.isEnabled() || edge.isSelfLoop()) {
        continue;
      }
      Point s = edge.getSourcePoint();
      Point t = edge.getTargetPoint();
      Point cs = partitionCenters.get(edge.source());
      Point ct = partitionCenters.get(edge.target());
      if (cs == null || ct == null) {
        continue;
      }
      Point c1 = new Point(s.x + (cs.x - s.x) * strength, s.y + (cs.y - s.y) * strength);
      Point c2 = new Point(t.x + (ct.x - t.x) * strength, t.y + (ct.y - t.y) * strength);
      for (int k = 1; k < BUNDLE_SAMPLES; k++) {
        double u = (double) k / BUNDLE_SAMPLES;
        double v = 1 - u;
        double a = v * v * v;
        double b = 3 * v * v * u;
        double c = 3 * v * u * u;
        double d = u * u * u;
        edge.addBend(a * s.x + b * c1.x + c * c2.x + d * t.x, a * s.y + b * c1.y + c * c2.y + d * t.y);
      }
    }
  }

  /**
   * One partition per group of the grouper, in the order of its working graph, plus one for each
   * node that joined no group.
   * @return the index of the root group's partition
   */
  private static int collectPartitions(Graph graph, BccGrouper grouper, List<NodeList<Node>> partitions) {
    Map<Node, Integer> indexOf = new HashMap<>();
    for (Node group : grouper.getNodes()) {
      indexOf.put(group, partitions.size());
      NodeList<Node> contents = grouper.getGroupContents(group);
      partitions.add(contents != null ? contents : new NodeList<Node>());
    }
    for (Node node : graph.getNodes()) {
      if (grouper.getGroupOf(node) == null) {
        partitions.add(new NodeList<Node>(node));
      }
    }
    Node rootGroup = grouper.getRootNode();
    return rootGroup != null ? indexOf.get(rootGroup) : 0;
  }

  /**
   * Places the nodes of one partition around the origin.
   * @return the radius around the origin that holds all node boxes of the partition
   */
  private double layoutPartition(NodeList<Node> members) {
    if (members.isEmpty()) {
      return 0;
    }
    switch (settings.getStyle()) {
      case DISK: {
        ConfigB disk = new ConfigB();
        disk.setStrictMode(true);
        disk.setMinimumNodeDistance(settings.getNodeSpacing());
        return disk.placeDisk(members);
      }
      case ORGANIC: {
        // Breadth-first from the best connected member: neighbors end up on the same or adjacent
        // rings of the disk.
        ConfigB disk = new ConfigB();
        disk.setStrictMode(true);
        disk.setMinimumNodeDistance(settings.getNodeSpacing());
        return disk.placeDisk(traversal(members, true));
      }
      default: {
        ConfigC cycle = new ConfigC();
        cycle.setNodeSpacing(settings.getNodeSpacing());
        double r = cycle.layoutNodes(traversal(members, false), settings.getRadius());
        return r + cycle.getMaxNodeSize() / 2;
      }
    }
  }

  /**
   * The members in the order of a search along the edges inside the partition: depth-first from the
   * first member (the order around a cycle), or breadth-first from the member of highest degree.
   * Members not reached follow in their own order.
   */
  static NodeList<Node> traversal(NodeList<Node> members, boolean breadthFirst) {
    HashSet<Node> inside = new HashSet<>();
    Node start = null;
    for (Node node : members) {
      inside.add(node);
      if (start == null || (breadthFirst && node.degree() > start.degree())) {
        start = node;
      }
    }
    NodeList<Node> order = new NodeList<>();
    HashSet<Node> seen = new HashSet<>();
    ArrayDeque<Node> pending = new ArrayDeque<>();
    List<Node> starts = new ArrayList<>();
    starts.add(start);
    for (Node node : members) {
      starts.add(node);
    }
    for (Node first : starts) {
      if (seen.contains(first)) {
        continue;
      }
      pending.add(first);
      while (!pending.isEmpty()) {
        Node node = breadthFirst ? pending.pollFirst() : pending.pollLast();
        if (!seen.add(node)) {
          continue;
        }
        order.add(node);
        List<Node> next = new ArrayList<>();
        for (Node neighbor : node.neighbors()) {
          if (inside.contains(neighbor) && !seen.contains(neighbor)) {
            next.add(neighbor);
          }
        }
        if (!breadthFirst) {
          // The stack takes the last pushed first, so the first neighbor is pushed last.
          java.util.Collections.reverse(next);
        }
        pending.addAll(next);
      }
    }
    return order;
  }

  /**
   * A partition in the tree of partitions. Its nodes have local positions around its center, turned
   * so that its hook lies towards -x, where its parent is; its subtree (the partition and all
   * partitions below it) lies in the disk of the given extent around (offset, 0).
   */
  private static final class Part {
    final NodeList<Node> members;
    final List<Part> children = new ArrayList<>();
    final Map<Node, Point> local = new HashMap<>();
    boolean reached;
    Part parent;
    /** The node of the parent that this partition hangs from. */
    Node attach;
    /** The own node joined to attach, or attach itself when it lies on this circle too. */
    Node hook;
    /** The biconnected block that this circle shows, or -1. */
    int block = -1;
    double radius;
    double offset;
    double extent;
    /** The distance from attach to the center, and its direction in the parent's frame. */
    double distance;
    double direction;
    Point center;
    double turn;

    Part(NodeList<Node> members) {
      this.members = members;
    }
  }

  /**
   * The tree of partitions, breadth-first from the root (then from each partition not reached):
   * each partition hangs from the node of its parent it is first reached from. A biconnected block
   * of three or more nodes is drawn on one circle: a block node of another partition not reached yet
   * moves to the partition that shows the block, and a partition that hangs from a node of its own
   * block takes that node on its circle too (style CYCLE).
   * @return the partitions in the order of the search
   */
  private static List<Part> buildTree(Graph graph, List<NodeList<Node>> partitions, int root, boolean blocks,
                                      boolean cycle) {
    Map<Edge, Integer> blockOf = new HashMap<>();
    if (blocks) {
      NodeList<Edge>[] buckets = BiconnectedComponents.compute(graph, null, null);
      for (int i = 0; i < buckets.length; i++) {
        HashSet<Node> ends = new HashSet<>();
        for (Edge edge : buckets[i]) {
          ends.add(edge.source());
          ends.add(edge.target());
        }
        if (ends.size() >= 3) {
          for (Edge edge : buckets[i]) {
            blockOf.put(edge, i);
          }
        }
      }
    }
    List<Part> parts = new ArrayList<>();
    Map<Node, Part> owner = new HashMap<>();
    for (NodeList<Node> members : partitions) {
      Part part = new Part(new NodeList<>(members));
      parts.add(part);
      for (Node node : members) {
        owner.put(node, part);
      }
      for (Node node : members) {
        for (Edge edge : node.edges()) {
          if (owner.get(edge.opposite(node)) == part && blockOf.containsKey(edge)) {
            part.block = blockOf.get(edge);
          }
        }
      }
    }
    List<Part> order = new ArrayList<>();
    for (int s = -1; s < parts.size(); s++) {
      Part start = parts.get(s < 0 ? root : s);
      if (start.reached || start.members.isEmpty()) {
        continue;
      }
      start.reached = true;
      ArrayDeque<Part> queue = new ArrayDeque<>();
      queue.add(start);
      while (!queue.isEmpty()) {
        Part p = queue.poll();
        order.add(p);
        for (int i = 0; i < p.members.size(); i++) {
          Node u = p.members.get(i);
          for (Edge edge : u.edges()) {
            Node w = edge.opposite(u);
            Part c = owner.get(w);
            Integer block = blockOf.get(edge);
            if (c == p || w == p.attach || c.reached && (block == null || block != p.block)) {
              continue;
            }
            if (block != null && block == p.block) {
              if (!c.reached) {
                c.members.remove(w);
                p.members.add(w);
                owner.put(w, p);
              }
              continue;
            }
            c.reached = true;
            c.parent = p;
            c.attach = u;
            // one circle at most touches another at a node, and not at the hook
            boolean touch = block != null && cycle && u != p.hook;
            for (Part d : p.children) {
              touch &= d.hook != u;
            }
            c.hook = touch ? u : w;
            if (c.hook == u) {
              c.block = block;
            }
            p.children.add(c);
            queue.add(c);
          }
        }
      }
    }
    return order;
  }

  /**
   * Balloon arrangement of the partitions, bottom-up: the children hanging from one node spread
   * outwards from it (see {@link #spread}); the partition grows (its local positions scaled) until
   * children of different nodes keep apart, and a partition that shares its hook with the parent
   * keeps its subtree on the far side of the hook. Then top-down, each partition is placed at its
   * distance and direction from the node it hangs from, turned with that direction; the trees stand
   * side by side.
   */
  private static void arrange(List<Part> order) {
    for (int k = order.size() - 1; k >= 0; k--) {
      Part v = order.get(k);
      Map<Node, List<Part>> fans = new LinkedHashMap<>();
      for (Part c : v.children) {
        fans.computeIfAbsent(c.attach, a -> new ArrayList<>()).add(c);
      }
      for (Map.Entry<Node, List<Part>> fan : fans.entrySet()) {
        spread(v, fan.getKey(), fan.getValue());
      }
      for (int i = 0; i < 100 && !fits(v); i++) {
        transform(v.local, 0, 1.1);
        v.radius = outerRadius(v);
      }
      boolean touching = v.parent != null && v.hook == v.attach;
      for (Part c : v.children) {
        touching &= diskCenter(v, c).x + v.radius > c.extent;
      }
      if (touching) {
        // the disk touches the back of the hook
        double extent = v.radius;
        for (Part c : v.children) {
          Point q = diskCenter(v, c);
          double qx = q.x + v.radius;
          extent = Math.max(extent, (qx * qx + q.y * q.y - c.extent * c.extent) / (2 * (qx - c.extent)));
        }
        v.offset = extent - v.radius;
        v.extent = extent;
      } else {
        // the smallest disk around a point of the axis
        double hi = v.radius;
        for (Part c : v.children) {
          Point q = diskCenter(v, c);
          hi = Math.max(hi, Math.hypot(q.x, q.y) + c.extent);
        }
        double lo = -hi;
        for (int i = 0; i < 100; i++) {
          double a = lo + (hi - lo) / 3;
          double b = hi - (hi - lo) / 3;
          if (diskRadius(v, a) < diskRadius(v, b)) {
            hi = b;
          } else {
            lo = a;
          }
        }
        v.offset = (lo + hi) / 2;
        v.extent = diskRadius(v, v.offset);
      }
    }
    double x = 0;
    for (Part part : order) {
      if (part.parent == null) {
        part.center = new Point(x + part.extent - part.offset, 0);
        x += 2 * part.extent + PARTITION_SPACING;
      } else {
        Point a = world(part.parent, part.attach);
        part.turn = part.parent.turn + part.direction;
        part.center = pointAt(a, part.distance, part.turn);
      }
    }
  }

  /**
   * Spreads the children hanging from one node of v outwards from it: around the node's direction
   * from v's center within a third of a turn (for a node at the center: away from the parent within
   * a half turn, or all around at the root); at the hook of v the middle stays free for the edge to
   * the parent. A child that takes the node on its circle (the tangent child) has its center on that
   * direction at its own circle's radius from the node, and the others turn aside until they and
   * their edges clear its nodes and the subtrees below it. The others stand on a common ring around
   * the node, far enough for their edge, to clear the node, and for their wedges to fit.
   */
  private static void spread(Part v, Node attach, List<Part> fan) {
    Point a = v.local.get(attach);
    boolean onCircle = Math.hypot(a.x, a.y) > 1e-6;
    double axis = onCircle ? Math.atan2(a.y, a.x) : 0;
    double room = onCircle ? 2 * Math.PI / 3 : v.parent != null ? Math.PI : 2 * Math.PI;
    Part tangent = null;
    for (Part c : fan) {
      if (c.hook == attach) {
        Point h = c.local.get(attach);
        c.distance = Math.hypot(h.x, h.y);
        c.direction = axis;
        tangent = c;
      }
    }
    // the nodes of the tangent child and the subtree disks below it, in the frame of v
    List<double[]> items = new ArrayList<>();
    if (tangent != null) {
      Part t = tangent;
      t.center = pointAt(a, t.distance, axis);
      t.turn = axis;
      for (Node node : t.members) {
        Point p = world(t, node);
        items.add(new double[] {p.x, p.y, ConfigC.sizeOf(node) / 2});
      }
      for (Part g : t.children) {
        Point p = world(t, diskCenter(t, g));
        items.add(new double[] {p.x, p.y, g.extent});
      }
      room = 1.3 * Math.PI;
    }
    double reserve = tangent != null ? 0.7 * Math.PI : onCircle && attach == v.hook ? Math.PI / 3 : 0;
    double size = ConfigC.sizeOf(attach) / 2;
    double ring = 0;
    for (Part c : fan) {
      if (c != tangent) {
        Point h = c.local.get(c.hook);
        ring = Math.max(ring, Math.max(Math.hypot(h.x, h.y) + PARTITION_SPACING + size + ConfigC.sizeOf(c.hook) / 2,
            c.extent - c.offset + size + PARTITION_SPACING / 2));
      }
    }
    double[] sides = new double[2];
    for (int i = 0; ; i++) {
      sides[0] = reserve / 2;
      sides[1] = reserve / 2;
      boolean apart = true;
      int j = 0;
      for (Part c : fan) {
        if (c == tangent) {
          continue;
        }
        c.distance = ring;
        double w = wedge(c.extent, c.distance + c.offset);
        if (reserve > 0) {
          c.direction = j % 2 == 0 ? axis - sides[0] - w / 2 : axis + sides[1] + w / 2;
          sides[j++ % 2] += w;
        } else {
          c.direction = sides[0] + w / 2;
          sides[0] += w;
        }
        Point q = diskCenter(v, c);
        Point h = c.local.get(c.hook);
        double along = c.distance - Math.hypot(h.x, h.y);
        Point end = pointAt(a, along, c.direction);
        for (double[] item : items) {
          Point p = new Point(item[0], item[1]);
          apart &= Math.hypot(q.x - p.x, q.y - p.y) >= c.extent + item[2] + PARTITION_SPACING / 2
              && distance(p, a, end) >= item[2];
        }
      }
      if ((reserve > 0 ? 2 * Math.max(sides[0], sides[1]) : sides[0]) > room) {
        ring *= 1.1;
      } else if (!apart && reserve < room) {
        reserve += 0.05 * Math.PI;
      } else if (!apart) {
        ring *= 1.1;
      } else {
        break;
      }
      if (i == 200) {
        break;
      }
    }
    if (reserve == 0) {
      for (Part c : fan) {
        c.direction += axis - sides[0] / 2;
      }
    }
  }

  /**
   * Whether the subtree disks of children of different nodes keep apart, from each other and from
   * the edges to them; the disks keep off the edge to the parent, and, where v shares its hook with
   * the parent, lie beyond the hook.
   */
  private static boolean fits(Part v) {
    for (Part c : v.children) {
      Point q = diskCenter(v, c);
      if (v.parent != null && v.hook == v.attach && q.x + v.radius - c.extent < PARTITION_SPACING / 2) {
        return false;
      }
      if (v.parent != null && v.hook != v.attach) {
        Point h = v.local.get(v.hook);
        if (distance(q, h, new Point(h.x - 1e6, h.y)) < c.extent) {
          return false;
        }
      }
      if (c.hook != c.attach) {
        Point a = v.local.get(c.attach);
        Point h = c.local.get(c.hook);
        double along = c.distance - Math.hypot(h.x, h.y);
        Point end = pointAt(a, along, c.direction);
        for (Map.Entry<Node, Point> entry : v.local.entrySet()) {
          double r = ConfigC.sizeOf(entry.getKey()) / 2;
          Point p = entry.getValue();
          if (entry.getKey() != c.attach && (Math.hypot(q.x - p.x, q.y - p.y) < c.extent + r || distance(p, a, end) < r)) {
            return false;
          }
        }
      }
      for (Part d : v.children) {
        if (d.attach == c.attach) {
          continue;
        }
        Point r = diskCenter(v, d);
        if (Math.hypot(q.x - r.x, q.y - r.y) < c.extent + d.extent + PARTITION_SPACING) {
          return false;
        }
        Point a = v.local.get(c.attach);
        double along = c.hook == c.attach ? 0 : c.distance;
        Point end = pointAt(a, along, c.direction);
        if (distance(r, a, end) < d.extent) {
          return false;
        }
      }
    }
    return true;
  }

  /** The center of the subtree disk of child c in the frame of v. */
  private static Point diskCenter(Part v, Part c) {
    return pointAt(v.local.get(c.attach), c.distance + c.offset, c.direction);
  }

  /** The point at the given distance from a in the given direction. */
  private static Point pointAt(Point a, double distance, double angle) {
    return new Point(a.x + distance * Math.cos(angle), a.y + distance * Math.sin(angle));
  }

  /** The radius of the smallest disk around (offset, 0) that holds v and the subtree disks of its children. */
  private static double diskRadius(Part v, double offset) {
    double r = Math.abs(offset) + v.radius;
    for (Part c : v.children) {
      Point q = diskCenter(v, c);
      r = Math.max(r, Math.hypot(q.x - offset, q.y) + c.extent);
    }
    return r;
  }

  private static double distance(Point p, Point a, Point b) {
    double dx = b.x - a.x;
    double dy = b.y - a.y;
    double length = dx * dx + dy * dy;
    double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / length));
    return Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
  }

  /** The radius around the center of the partition that holds its node boxes. */
  private static double outerRadius(Part part) {
    double r = 0;
    for (Map.Entry<Node, Point> entry : part.local.entrySet()) {
      r = Math.max(r, Math.hypot(entry.getValue().x, entry.getValue().y) + ConfigC.sizeOf(entry.getKey()) / 2);
    }
    return r;
  }

  /** Turns the local positions by the angle and scales them by the factor. */
  private static void transform(Map<Node, Point> local, double angle, double factor) {
    double cos = Math.cos(angle) * factor;
    double sin = Math.sin(angle) * factor;
    for (Map.Entry<Node, Point> entry : local.entrySet()) {
      Point p = entry.getValue();
      entry.setValue(new Point(p.x * cos - p.y * sin, p.x * sin + p.y * cos));
    }
  }

  private static Point world(Part part, Node node) {
    return world(part, part.local.get(node));
  }

  /** A point of the frame of the partition, in the frame of the drawing. */
  private static Point world(Part part, Point p) {
    double cos = Math.cos(part.turn);
    double sin = Math.sin(part.turn);
    return new Point(part.center.x + p.x * cos - p.y * sin, part.center.y + p.x * sin + p.y * cos);
  }

  /**
   * The angle under which a disk of the given radius (plus half the spacing) is seen at the given
   * distance.
   */
  private static double wedge(double radius, double distance) {
    double half = radius + PARTITION_SPACING / 2;
    return half >= distance ? Math.PI : 2 * Math.asin(half / distance);
  }
}
