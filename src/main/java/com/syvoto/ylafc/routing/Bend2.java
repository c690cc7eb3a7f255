package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Keeps the sketch of the from-sketch mode: the path (source point, bends, target point) that each
 * edge of the input drawing had before the layout ran. It follows the edges through the edits of
 * the embedding (as an {@link EdgeListener}: the parts of a split edge stand for the same input
 * edge), hands the shape of the sketch to the orthogonal representation ({@link #sequence}), keeps
 * per-edge bend lists ({@link #getBends()}) and after the layout puts the sketch back on the edges
 * that the layout left without a route ({@link #apply(Graph, SegmentLengths)}, {@link #postProcess}).
 */
public class Bend2 implements EdgeListener {
  /** The path of each input edge as the sketch gave it. */
  private final Map<Edge, Point[]> sketch = new HashMap<Edge, Point[]>();
  /** The input edge that a routing edge stands for; input edges stand for themselves. */
  private final Map<Edge, Edge> origin = new HashMap<Edge, Edge>();
  private final BendLists bends = new BendLists();
  private final NodeList<Node> nodes = new NodeList<Node>();
  private final Settings config = new Settings();
  @Nullable
  private ValueMap2<Edge, SegmentLengths> segmentLengths;
  @Nullable
  private SegmentLengths defaults;
  @Nullable
  private IncrementalHelper helper;
  /** How many prepare calls are open; the sketch is taken by the outermost one only. */
  private int depth;

  /** The mode of the sketch: 0 keeps only its topology, any other value keeps its bends too. */
  static final class Settings {
    int mode = 1;
  }

  /**
   * Bend lists per edge: the bends that the layout keeps for an edge, in order from its source.
   * Merging antiparallel edges (BendMerger) moves the lists between edges.
   */
  static final class BendLists {
    private final Map<Edge, ArrayList> lists = new HashMap<Edge, ArrayList>();

    @Nullable
    ArrayList getBends(Edge edge) {
      return lists.get(edge);
    }

    void setBends(Edge edge, @Nullable ArrayList list) {
      if (list == null) {
        lists.remove(edge);
      } else {
        lists.put(edge, list);
      }
    }
  }

  @Nonnull
  public final Settings getConfig() {
    return config;
  }

  @Nonnull
  public final BendLists getBends() {
    return bends;
  }

  /** The input nodes of the sketch, as of {@link #init}. */
  @Nonnull
  public final NodeList<Node> getNodes() {
    return nodes;
  }

  public final void setSegmentLengths(@Nullable ValueMap2<Edge, SegmentLengths> segmentLengths) {
    this.segmentLengths = segmentLengths;
  }

  /** The segment lengths for edges that have none of their own. */
  public final void setDefaults(@Nullable SegmentLengths defaults) {
    this.defaults = defaults;
  }

  public final void setHelper(@Nullable IncrementalHelper helper) {
    this.helper = helper;
  }

  /** Takes the sketch of every edge of the graph and remembers its nodes. */
  public final void init(@Nonnull Graph graph, @Nullable Collection<?> edgeLists) {
    nodes.clear();
    for (Node node : graph.getNodes()) {
      nodes.add(node);
    }
    for (Edge edge : graph.getEdges()) {
      record(edge);
    }
  }

  /** Takes the sketch of the given edges of the graph (the input edges) and remembers its nodes. */
  public final void init(@Nonnull Graph graph, @Nonnull Iterable<?> edges) {
    nodes.clear();
    for (Node node : graph.getNodes()) {
      nodes.add(node);
    }
    for (Object edge : edges) {
      record((Edge) edge);
    }
  }

  private void record(Edge edge) {
    if (!sketch.containsKey(edge) && !origin.containsKey(edge)) {
      sketch.put(edge, edge.getPath());
      origin.put(edge, edge);
      bends.setBends(edge, bendsOf(edge.getPath()));
    }
  }

  private static ArrayList<Point> bendsOf(Point[] path) {
    ArrayList<Point> list = new ArrayList<Point>();
    for (int i = 1; i < path.length - 1; i++) {
      list.add(path[i]);
    }
    return list;
  }

  /**
   * Opens a change of the graph: the outermost call takes the sketch of the edges that have none
   * yet, so that edges which a stage adds in between are told apart from input edges.
   */
  public final void prepare(@Nonnull Graph graph) {
    if (depth++ == 0) {
      for (Edge edge : graph.getEdges()) {
        record(edge);
      }
    }
  }

  /** Closes a change opened by prepare; the outermost call drops the edges removed meanwhile. */
  public final void finish(@Nonnull Graph graph) {
    if (depth > 0 && --depth == 0) {
      List<Edge> gone = new ArrayList<Edge>();
      for (Edge edge : sketch.keySet()) {
        if (edge.getGraph() == null) {
          gone.add(edge);
        }
      }
      for (Edge edge : gone) {
        sketch.remove(edge);
        origin.remove(edge);
        bends.setBends(edge, null);
      }
    }
  }

  /** The input edge that the edge stands for, or null for an edge that no input edge became. */
  @Nullable
  public final Edge getOrigin(Edge edge) {
    return origin.get(edge);
  }

  /** The number of bends of the sketch of the input edge that the edge stands for. */
  public final int getCount(Edge edge) {
    Edge original = origin.get(edge);
    Point[] path = original != null ? sketch.get(original) : null;
    return path != null ? Math.max(0, path.length - 2) : 0;
  }

  /** The parts stand for the same input edge as the replaced edge. */
  public final void replace(Edge edge, Edge[] parts) {
    Edge original = origin.get(edge);
    if (original == null) {
      return;
    }
    for (Edge part : parts) {
      origin.put(part, original);
    }
    if (edge != original) {
      origin.remove(edge);
    }
  }

  @Override
  public final void replaceEdge(Edge source, Edge[] targets) {
    replace(source, targets);
  }

  /** A merged edge stands for the input edge of the first merged edge that has one. */
  @Override
  public final void mergeEdges(Edge[] merged, Edge edge) {
    for (Edge part : merged) {
      Edge original = origin.get(part);
      if (original != null) {
        origin.put(edge, original);
        break;
      }
    }
  }

  @Override
  public final void afterEdgeRemove(Edge edge, EdgeList[] before, EdgeList[] after) {
    if (edge != origin.get(edge)) {
      origin.remove(edge);
    }
  }

  /**
   * The directions of the segments of a sketch path as characters of a label text (see
   * {@link Direction#fromChar}); each segment counts for its longer axis, and segments without
   * length or in the direction of the previous one add nothing.
   */
  static String shapeOf(Point[] path, boolean mirrored) {
    StringBuilder text = new StringBuilder();
    for (int i = 1; i < path.length; i++) {
      double dx = path[i].getX() - path[i - 1].getX();
      double dy = path[i].getY() - path[i - 1].getY();
      if (dx == 0 && dy == 0) {
        continue;
      }
      if (mirrored) {
        dy = -dy;
      }
      char c = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? '>' : '<') : (dy > 0 ? 'v' : '^');
      if (text.length() == 0 || text.charAt(text.length() - 1) != c) {
        text.append(c);
      }
    }
    return text.toString();
  }

  /**
   * Hands the shape of the sketch to the orthogonal representation: a non-reversed dart that stands
   * for a whole input edge (its ends are the ends of the input edge) gets the segment directions of
   * the sketch as its text, if they leave it on the side the representation chose, and its twin
   * follows. With a helper set, the sketch bends become the bend lists it reads.
   */
  public final void sequence(@Nonnull Graph graph, @Nonnull com.syvoto.ylafc.routing.Graph metrics,
      @Nonnull LayoutContext context, @Nullable IncrementalHelper helper, boolean mirrored) {
    if (helper != null) {
      this.helper = helper;
    }
    if (config.mode == 0) {
      return;
    }
    for (Edge edge : metrics.getGraph().getEdges()) {
      if (context.isReversed(edge)) {
        continue;
      }
      Edge original = origin.get(edge);
      Point[] path = original != null ? sketch.get(original) : null;
      if (path == null || path.length < 3
          || edge.source() != original.source() || edge.target() != original.target()) {
        continue;
      }
      String shape = shapeOf(path, mirrored);
      Direction side = metrics.getDirection(edge);
      if (shape.length() > 1 && side != null && Direction.fromChar(shape.charAt(0)).sameAs(side)) {
        metrics.setText(edge, shape);
        metrics.refreshLabel(edge);
      }
    }
  }

  /**
   * The last pass over the routed graph: each routing edge that stands for an input edge hands its
   * bends to the bend list of that input edge, in the order of the edges.
   */
  public final void apply(@Nonnull Graph routed) {
    Map<Edge, ArrayList> collected = new HashMap<Edge, ArrayList>();
    for (Edge edge : routed.getEdges()) {
      Edge original = origin.get(edge);
      if (original == null || original == edge) {
        continue;
      }
      ArrayList list = collected.get(original);
      if (list == null) {
        list = new ArrayList();
        collected.put(original, list);
      }
      Point[] path = edge.getPath();
      for (int i = 1; i < path.length - 1; i++) {
        list.add(path[i]);
      }
    }
    for (Map.Entry<Edge, ArrayList> entry : collected.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        bends.setBends(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Puts the sketch back on the input edges of the graph that have no route: an edge whose path
   * is only its two end points and whose sketch had bends gets the sketch bends, if its first and
   * last segment keep the minimum lengths of its segment lengths (or the defaults).
   */
  public final void apply(@Nonnull Graph graph, @Nullable SegmentLengths fallback) {
    if (config.mode == 0) {
      return;
    }
    SegmentLengths general = fallback != null ? fallback : defaults;
    for (Edge edge : graph.getEdges()) {
      Point[] path = sketch.get(edge);
      if (path == null || path.length < 3 || edge.bendCount() > 0) {
        continue;
      }
      SegmentLengths lengths = segmentLengths != null ? segmentLengths.get2(edge) : null;
      if (lengths == null) {
        lengths = general;
      }
      Point[] current = edge.getPath();
      Point start = current[0];
      Point end = current[current.length - 1];
      if (lengths != null) {
        double first = distance(start, path[1]);
        double last = distance(path[path.length - 2], end);
        if (first < lengths.getMinFirstSegment() || last < lengths.getMinLastSegment()) {
          continue;
        }
      }
      Point[] restored = path.clone();
      restored[0] = start;
      restored[restored.length - 1] = end;
      edge.setPath(restored);
    }
  }

  /**
   * Ends the from-sketch run: each input edge of the graph that is still a straight line gets the
   * bends that {@link #apply(Graph)} collected for it, then the sketch is forgotten.
   */
  public final void revert(@Nonnull Graph graph) {
    for (Edge edge : graph.getEdges()) {
      ArrayList list = bends.getBends(edge);
      if (list == null || list.isEmpty() || edge.bendCount() > 0 || origin.get(edge) != edge) {
        continue;
      }
      Point[] current = edge.getPath();
      Point[] path = new Point[list.size() + 2];
      path[0] = current[0];
      for (int i = 0; i < list.size(); i++) {
        path[i + 1] = (Point) list.get(i);
      }
      path[path.length - 1] = current[current.length - 1];
      edge.setPath(path);
    }
    sketch.clear();
    origin.clear();
    depth = 0;
  }

  private static double distance(Point a, Point b) {
    return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
  }

  /**
   * After the layout: removes from every edge of the graph the bends that lie on the straight line
   * through their neighbours, and forgets the sketch.
   */
  public final void postProcess(@Nonnull Graph graph) {
    for (Edge edge : graph.getEdges()) {
      Point[] path = edge.getPath();
      if (path.length < 3) {
        continue;
      }
      List<Point> kept = new ArrayList<Point>();
      kept.add(path[0]);
      for (int i = 1; i < path.length - 1; i++) {
        Point previous = kept.get(kept.size() - 1);
        Point next = path[i + 1];
        double cross = (path[i].getX() - previous.getX()) * (next.getY() - previous.getY())
            - (path[i].getY() - previous.getY()) * (next.getX() - previous.getX());
        if (Math.abs(cross) > 1e-9) {
          kept.add(path[i]);
        }
      }
      kept.add(path[path.length - 1]);
      if (kept.size() < path.length) {
        edge.setPath(kept.toArray(new Point[0]));
      }
    }
    sketch.clear();
    origin.clear();
    depth = 0;
  }
}
