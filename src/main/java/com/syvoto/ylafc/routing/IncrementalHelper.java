package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Keeps the edge labels through the orthogonal layout: prepare takes the labels of each edge, apply
 * makes each edge of the orthogonal representation long enough for its labels, and finish puts
 * every label on the middle of the longest segment of its edge. It also knows the parallel edges of
 * the graph (each set stands for its first edge) and the bend lists of the edges, which subclasses
 * (BendMerger, EdgeOrder) work on. The helper is opened by begin and closed by end; commit keeps
 * the label positions of a closed helper.
 */
class IncrementalHelper {
  /** The label that a label node stands for. */
  protected static final NamedKey<ChildNode> childNodeKey = LayoutDataKeys.edgeLabelRef;

  protected com.syvoto.ylafc.graph.Graph graph;
  protected com.syvoto.ylafc.graph.Graph baseGraph;
  protected LayoutContext context;
  protected boolean active;
  protected int threshold;
  protected EdgePairs parallelEdges = new EdgePairs();
  protected EdgePairs antiParallelEdges = new EdgePairs();
  protected Bend2.BendLists bendLists = new Bend2.BendLists();
  protected ValueMap2<Edge, ArrayList<ChildNode>> edgeLabels;
  protected ValueMap2<Node, ChildNode> childNodeMap;
  protected final List<ChildNode> allLabels = new ArrayList<ChildNode>();
  protected Map<Edge, List<ChildNode>> cache = new HashMap<Edge, List<ChildNode>>();
  @Nullable
  protected com.syvoto.ylafc.routing.Graph metrics;
  @Nullable
  protected ValueMap2<Edge, SegmentLengths> labelData;
  @Nullable
  protected NodeList rows;
  @Nullable
  protected NodeList<Node> nodes;
  @Nullable
  protected FreeAdjuster adjuster;
  /** Label positions kept by commit. */
  private final Map<ChildNode, Point> committed = new HashMap<ChildNode, Point>();

  /**
   * Edge pairs of one kind: each edge that another edge stands for is flagged (by edge index) and
   * has that edge as partner; reversed means it runs the other way than its partner.
   */
  static final class EdgePairs {
    private final Map<Edge, Edge> partners = new HashMap<Edge, Edge>();
    private final Map<Edge, Boolean> reversed = new HashMap<Edge, Boolean>();
    private boolean[] flags = new boolean[0];

    void compute(com.syvoto.ylafc.graph.Graph graph, boolean opposite) {
      partners.clear();
      reversed.clear();
      flags = new boolean[graph.getEdges().size()];
      Map<List<Node>, Edge> first = new HashMap<List<Node>, Edge>();
      for (Edge edge : graph.getEdges()) {
        if (edge.isSelfLoop()) {
          continue;
        }
        List<Node> key = new ArrayList<Node>(2);
        boolean swap = opposite && edge.getSource().index() > edge.getTarget().index();
        key.add(swap ? edge.getTarget() : edge.getSource());
        key.add(swap ? edge.getSource() : edge.getTarget());
        Edge representative = first.get(key);
        if (representative == null) {
          first.put(key, edge);
          continue;
        }
        partners.put(edge, representative);
        reversed.put(edge, representative.getSource() != edge.getSource());
        if (edge.index() < flags.length) {
          flags[edge.index()] = true;
        }
      }
    }

    boolean[] getFlags() {
      return flags;
    }

    /** The edge that stands for the edge; an edge that none stands for is its own partner. */
    Edge getPartner(Edge edge) {
      Edge partner = partners.get(edge);
      return partner != null ? partner : edge;
    }

    boolean isReversed(Edge edge) {
      Boolean value = reversed.get(edge);
      return value != null && value.booleanValue();
    }

    /** The edge that finally stands for the edge, following partners. */
    Edge lookup(Edge edge) {
      Edge current = edge;
      Edge next = partners.get(current);
      while (next != null && next != current) {
        current = next;
        next = partners.get(current);
      }
      return current;
    }
  }

  public IncrementalHelper() {
    begin();
  }

  /** Opens the helper for a layout run. */
  public void begin() {
    active = true;
  }

  /** Closes the helper: the labels are put on their edges. */
  public void end() {
    if (active) {
      finish();
    }
    active = false;
  }

  /** Keeps the label positions of the last run, so the next run starts from them. */
  public void commit() {
    for (ChildNode label : allLabels) {
      committed.put(label, new Point(label.getX(), label.getY()));
    }
  }

  /** The position that commit kept for the label, or null. */
  @Nullable
  final Point getCommitted(ChildNode label) {
    return committed.get(label);
  }

  public final void setRows(@Nullable NodeList rows) {
    this.rows = rows;
  }

  public final void setNodes(@Nullable NodeList<Node> nodes) {
    this.nodes = nodes;
  }

  /** The bend lists that the helper keeps per edge (those of a sketch, see Bend2). */
  public final void setBends(@Nonnull Bend2.BendLists bendLists) {
    this.bendLists = bendLists;
  }

  public final void setLabelData(@Nullable ValueMap2<Edge, SegmentLengths> labelData) {
    this.labelData = labelData;
  }

  public final void setGraph(@Nullable com.syvoto.ylafc.routing.Graph metrics) {
    this.metrics = metrics;
  }

  public final void setAdjuster(@Nullable FreeAdjuster adjuster) {
    this.adjuster = adjuster;
  }

  /** Takes the labels of the edges of the embedding; spacing is the grid unit. */
  @SuppressWarnings("unchecked")
  public final void prepare(@Nonnull LayoutContext context, @Nonnull ValueMap2 labelData, int spacing) {
    assign(context, (ValueMap2<Edge, ChildNode[]>) labelData, spacing);
  }

  /**
   * Takes the labels (an array per edge) of the edges of the embedding's graph, finds the parallel
   * edges and attaches the helper to the embedding.
   */
  public void assign(@Nonnull LayoutContext graph, @Nonnull ValueMap2<Edge, ChildNode[]> arr, int inThreshold) {
    context = graph;
    threshold = inThreshold;
    baseGraph = graph.getGraph();
    this.graph = baseGraph;
    parallelEdges.compute(baseGraph, false);
    antiParallelEdges.compute(baseGraph, true);
    edgeLabels = com.syvoto.ylafc.util.ValueMaps.withDefault(ArrayList.class, null);
    allLabels.clear();
    for (Edge edge : baseGraph.getEdges()) {
      ChildNode[] labels = arr.get2(edge);
      if (labels == null || labels.length == 0) {
        continue;
      }
      ArrayList<ChildNode> list = new ArrayList<ChildNode>();
      for (ChildNode label : labels) {
        list.add(label);
        allLabels.add(label);
      }
      edgeLabels.put2(edge, list);
    }
    graph.attach(this);
    cache = buildCache();
  }

  /** The labels of each edge that has some. */
  protected final Map<Edge, List<ChildNode>> buildCache() {
    Map<Edge, List<ChildNode>> result = new HashMap<Edge, List<ChildNode>>();
    if (baseGraph == null || edgeLabels == null) {
      return result;
    }
    for (Edge edge : baseGraph.getEdges()) {
      ArrayList<ChildNode> labels = edgeLabels.get2(edge);
      if (labels != null && !labels.isEmpty()) {
        result.put(edge, labels);
      }
    }
    return result;
  }

  /** The labels of the edge, or of the edge its embedding dart stands for. */
  @Nullable
  private List<ChildNode> labelsOf(Edge edge) {
    List<ChildNode> labels = cache.get(edge);
    if (labels == null && context != null && context.isReversed(edge) && context.mirrorOf(edge) != null) {
      labels = cache.get(context.mirrorOf(edge));
    }
    return labels;
  }

  /**
   * Makes every dart of the representation that carries labels long enough for them: its minimum
   * position (in grid units of the threshold) covers the sum of the label extents along the edge;
   * its twin gets the same minimum.
   */
  public void apply() {
    if (metrics == null || threshold <= 0) {
      return;
    }
    for (Edge edge : metrics.getGraph().getEdges()) {
      List<ChildNode> labels = labelsOf(edge);
      if (labels == null) {
        continue;
      }
      Direction side = metrics.getDirection(edge);
      boolean horizontal = side == null || side.isHorizontal();
      double extent = 0;
      for (ChildNode label : labels) {
        extent += horizontal ? label.getWidth() : label.getHeight();
      }
      int cells = (int) Math.ceil(extent / threshold) + 1;
      if (metrics.getMinPosition(edge) < cells) {
        metrics.setMinPosition(edge, cells);
        Edge partner = metrics.getPartner(edge);
        if (partner != null) {
          metrics.setMinPosition(partner, cells);
        }
      }
    }
  }

  /**
   * Puts the labels of each edge one after the other on the middle of the longest segment of its
   * path, centred on the segment.
   */
  public void finish() {
    for (Map.Entry<Edge, List<ChildNode>> entry : cache.entrySet()) {
      Edge edge = entry.getKey();
      if (edge.getGraph() == null) {
        continue;
      }
      Point[] path = edge.getPath();
      if (path.length < 2) {
        continue;
      }
      int longest = 0;
      double length = -1;
      for (int i = 0; i + 1 < path.length; i++) {
        double l = Math.abs(path[i + 1].getX() - path[i].getX()) + Math.abs(path[i + 1].getY() - path[i].getY());
        if (l > length) {
          length = l;
          longest = i;
        }
      }
      Point a = path[longest];
      Point b = path[longest + 1];
      boolean horizontal = Math.abs(b.getX() - a.getX()) >= Math.abs(b.getY() - a.getY());
      double total = 0;
      for (ChildNode label : entry.getValue()) {
        total += horizontal ? label.getWidth() : label.getHeight();
      }
      double cx = (a.getX() + b.getX()) / 2;
      double cy = (a.getY() + b.getY()) / 2;
      double offset = -total / 2;
      for (ChildNode label : entry.getValue()) {
        if (horizontal) {
          label.setLocation(cx + offset, cy - label.getHeight() / 2);
          offset += label.getWidth();
        } else {
          label.setLocation(cx - label.getWidth() / 2, cy + offset);
          offset += label.getHeight();
        }
      }
    }
  }
}
