package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bundles the selected edges of a laid out tree: the edges that are not selected form the tree,
 * and each selected edge is bent along the tree path between its end nodes, so that edges whose
 * paths share tree nodes run together. The bundling settings ({@link Config}) are read from the
 * graph under {@link #SELECTION_MARKER_KEY}; its strength pulls the curve from the straight line
 * (0) to the tree path (1). Edges whose bundle descriptor is disabled, and self-loops, are left
 * as they are.
 */
public class SelectionMarker implements LayoutContext {

  /** The bundling settings the stage puts on the graph while this marker runs. */
  public static final NamedKey<Config> SELECTION_MARKER_KEY =
      LayoutDataKeys.treeBundleEdgeBundling;

  /** Corner cuts applied to the control polygon to make the bundled curve smooth. */
  private static final int SMOOTHING_ROUNDS = 2;

  private Cache<Edge, Boolean> selection;

  /** The edges to bundle; null means no edge. */
  @Nullable
  public Cache<Edge, Boolean> getSelection() {
    return selection;
  }

  public void setSelection(@Nullable Cache<Edge, Boolean> selection) {
    this.selection = selection;
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    if (selection == null) {
      return;
    }
    Config config = graph.getRegistry().getValue(SELECTION_MARKER_KEY);
    if (config == null) {
      config = new Config();
    }
    ValueMap2<Edge, FlagSet> descriptors = graph.getRegistry().get(Config.EDGE_FLAGS_KEY);

    // the tree: every edge that is not selected
    Map<Node, List<Node>> treeNeighbors = new HashMap<>();
    List<Edge> bundled = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      if (Boolean.TRUE.equals(selection.get2(e))) {
        FlagSet flags = descriptors != null ? descriptors.get2(e) : null;
        if (flags == null) {
          flags = config.getDefaultFlags();
        }
        if (!e.isSelfLoop() && flags.isEnabled()) {
          bundled.add(e);
        }
      } else if (!e.isSelfLoop()) {
        treeNeighbors.computeIfAbsent(e.source(), n -> new ArrayList<>()).add(e.target());
        treeNeighbors.computeIfAbsent(e.target(), n -> new ArrayList<>()).add(e.source());
      }
    }

    double strength = config.getDefaultLength();
    for (Edge e : bundled) {
      List<Node> path = treePath(treeNeighbors, e.source(), e.target());
      e.clearBends();
      if (path == null || path.size() < 3) {
        // no tree path or neighbors in the tree: the edge stays straight
        continue;
      }
      Point s = e.getSourcePoint();
      Point t = e.getTargetPoint();
      // the inner path nodes, pulled towards the straight line by (1 - strength)
      List<Point> polygon = new ArrayList<>();
      polygon.add(s);
      int last = path.size() - 1;
      for (int i = 1; i < last; i++) {
        Point c = path.get(i).getLayout().getCenter();
        double f = (double) i / last;
        double lx = s.x + (t.x - s.x) * f;
        double ly = s.y + (t.y - s.y) * f;
        polygon.add(new Point(strength * c.x + (1 - strength) * lx, strength * c.y + (1 - strength) * ly));
      }
      polygon.add(t);
      for (int round = 0; round < SMOOTHING_ROUNDS; round++) {
        polygon = cutCorners(polygon);
      }
      for (int i = 1; i < polygon.size() - 1; i++) {
        Point p = polygon.get(i);
        e.addBend(p.x, p.y);
      }
    }
  }

  /** The nodes of the tree path from source to target, both included; null if there is none. */
  @Nullable
  private static List<Node> treePath(Map<Node, List<Node>> treeNeighbors, Node source, Node target) {
    Map<Node, Node> predecessor = new HashMap<>();
    predecessor.put(source, source);
    ArrayDeque<Node> queue = new ArrayDeque<>();
    queue.add(source);
    while (!queue.isEmpty() && !predecessor.containsKey(target)) {
      Node u = queue.poll();
      for (Node v : treeNeighbors.getOrDefault(u, new ArrayList<>())) {
        if (!predecessor.containsKey(v)) {
          predecessor.put(v, u);
          queue.add(v);
        }
      }
    }
    if (!predecessor.containsKey(target)) {
      return null;
    }
    ArrayList<Node> path = new ArrayList<>();
    for (Node n = target; n != source; n = predecessor.get(n)) {
      path.add(0, n);
    }
    path.add(0, source);
    return path;
  }

  /** One round of Chaikin's corner cutting; the end points stay. */
  private static List<Point> cutCorners(List<Point> polygon) {
    List<Point> result = new ArrayList<>();
    result.add(polygon.get(0));
    for (int i = 0; i < polygon.size() - 1; i++) {
      Point a = polygon.get(i);
      Point b = polygon.get(i + 1);
      if (i > 0) {
        result.add(new Point(0.75 * a.x + 0.25 * b.x, 0.75 * a.y + 0.25 * b.y));
      }
      if (i < polygon.size() - 2) {
        result.add(new Point(0.25 * a.x + 0.75 * b.x, 0.25 * a.y + 0.75 * b.y));
      }
    }
    result.add(polygon.get(polygon.size() - 1));
    return result;
  }
}
