package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The circular layout. It splits the nodes into partitions (by {@link BccMode}: biconnected
 * components, with {@link BccGrouper}, or one partition for all nodes), places each partition on
 * its own circle or disk ({@link Settings#getStyle()}), and arranges the partitions around each
 * other along the tree of their connections, each subtree in a wedge of its parent. Edges are drawn
 * straight, or bundled by the {@link #getEdgeBundling() edge bundling settings}.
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
    List<List<Integer>> links = new ArrayList<>();
    int root = 0;
    BccGrouper grouper = null;
    if (mode == BccMode.SINGLE_CYCLE) {
      NodeList<Node> all = new NodeList<>();
      for (Node node : graph.getNodes()) {
        all.add(node);
      }
      partitions.add(all);
      links.add(new ArrayList<>());
    } else {
      grouper = new BccGrouper(graph);
      grouper.buildGroups(mode);
      root = collectPartitions(graph, grouper, partitions, links);
    }
    try {
      double[] radii = new double[partitions.size()];
      for (int i = 0; i < partitions.size(); i++) {
        radii[i] = layoutPartition(partitions.get(i));
      }
      Point[] centers = arrange(radii, links, root);
      for (int i = 0; i < partitions.size(); i++) {
        for (Node node : partitions.get(i)) {
          Point local = node.getLayout().getCenter();
          node.getLayout().setCenter(new Point(local.x + centers[i].x, local.y + centers[i].y));
          partitionCenters.put(node, centers[i]);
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
   * node that joined no group. links holds the partitions connected by a working edge.
   * @return the index of the root group's partition
   */
  private static int collectPartitions(Graph graph, BccGrouper grouper, List<NodeList<Node>> partitions,
                                       List<List<Integer>> links) {
    Map<Node, Integer> indexOf = new HashMap<>();
    for (Node group : grouper.getNodes()) {
      indexOf.put(group, partitions.size());
      NodeList<Node> contents = grouper.getGroupContents(group);
      partitions.add(contents != null ? contents : new NodeList<Node>());
      links.add(new ArrayList<>());
    }
    for (Edge edge : grouper.getEdges()) {
      int a = indexOf.get(edge.source());
      int b = indexOf.get(edge.target());
      if (a != b) {
        links.get(a).add(b);
        links.get(b).add(a);
      }
    }
    for (Node node : graph.getNodes()) {
      if (grouper.getGroupOf(node) == null) {
        partitions.add(new NodeList<Node>(node));
        links.add(new ArrayList<>());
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
  private static NodeList<Node> traversal(NodeList<Node> members, boolean breadthFirst) {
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
   * Balloon arrangement of the partitions: each tree of the links (breadth-first from the root,
   * then from each partition not reached) has its subtrees placed on a ring around their parent,
   * every subtree in a wedge wide enough for the disk that holds it. The trees stand side by side.
   * @return the center of each partition
   */
  private static Point[] arrange(double[] radii, List<List<Integer>> links, int root) {
    int count = radii.length;
    Point[] centers = new Point[count];
    int[] parent = new int[count];
    java.util.Arrays.fill(parent, -2);
    List<List<Integer>> children = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      children.add(new ArrayList<>());
    }
    List<Integer> roots = new ArrayList<>();
    List<Integer> order = new ArrayList<>();
    for (int s = -1; s < count; s++) {
      int start = s < 0 ? root : s;
      if (parent[start] != -2) {
        continue;
      }
      parent[start] = -1;
      roots.add(start);
      ArrayDeque<Integer> queue = new ArrayDeque<>();
      queue.add(start);
      while (!queue.isEmpty()) {
        int v = queue.poll();
        order.add(v);
        for (int w : links.get(v)) {
          if (parent[w] == -2) {
            parent[w] = v;
            children.get(v).add(w);
            queue.add(w);
          }
        }
      }
    }
    // bottom-up: ring distance of the children and radius of each subtree disk
    double[] ring = new double[count];
    double[] subtree = new double[count];
    for (int k = order.size() - 1; k >= 0; k--) {
      int v = order.get(k);
      subtree[v] = radii[v];
      double largest = 0;
      double needed = 0;
      for (int c : children.get(v)) {
        largest = Math.max(largest, subtree[c]);
        needed += 2 * subtree[c] + PARTITION_SPACING;
      }
      if (children.get(v).isEmpty()) {
        continue;
      }
      double d = Math.max(radii[v] + PARTITION_SPACING + largest, needed / Math.PI);
      while (wedgeSum(children.get(v), subtree, d) > 2 * Math.PI) {
        d *= 1.1;
      }
      ring[v] = d;
      subtree[v] = Math.max(radii[v], d + largest);
    }
    // top-down: the children of a node share the circle, starting opposite their grandparent
    double x = 0;
    for (int r : roots) {
      centers[r] = new Point(x + subtree[r], 0);
      x += 2 * subtree[r] + PARTITION_SPACING;
    }
    for (int v : order) {
      List<Integer> kids = children.get(v);
      if (kids.isEmpty()) {
        continue;
      }
      double away = 0;
      if (parent[v] >= 0) {
        Point p = centers[parent[v]];
        away = Math.atan2(centers[v].y - p.y, centers[v].x - p.x);
      }
      double total = wedgeSum(kids, subtree, ring[v]);
      double theta = away - total / 2;
      for (int c : kids) {
        double wedge = wedge(subtree[c], ring[v]);
        theta += wedge / 2;
        centers[c] = new Point(centers[v].x + ring[v] * Math.cos(theta), centers[v].y + ring[v] * Math.sin(theta));
        theta += wedge / 2;
      }
    }
    return centers;
  }

  private static double wedgeSum(List<Integer> kids, double[] subtree, double distance) {
    double sum = 0;
    for (int c : kids) {
      sum += wedge(subtree[c], distance);
    }
    return sum;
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
