package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.SpacingUtil;
import com.syvoto.ylafc.layout.routing.EdgeRun;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * The minimum cost flow of the from-sketch orthogonalization (run by {@link ChainedList}). Every
 * node hands 4 quarter turns to the angles around it, every face takes the turns it needs to close
 * (2k - 4 for an inner face of k darts, 2k + 4 for the outer one, the pivot list), and a unit of
 * flow from the face of a dart to the face of its twin is a bend of the dart.
 * <p>
 * The flags hold the edge runs of each node (see {@link EdgeRun}): the angles of the darts of a
 * run, from its first edge up to its last, take the run's turn plus one quarter turns for free,
 * and each quarter turn beyond costs the run's cost. A bend costs the rank of its dart; marked
 * darts bend for free. The bends go to the labels, '>' for a clockwise and '<' for a
 * counter-clockwise one (swapped when reverse is set), and the angles become the multiplicities
 * of the representation. The result is the cost of the flow.
 */
final class IndexHeap {
  @Nullable
  private Graph metrics;
  @Nullable
  private ValueMap2<Node, NodeList<EdgeRun>> flags;
  private long timeLimit = Long.MAX_VALUE;
  @Nullable
  private ValueMap2<Edge, Boolean> marks;
  @Nullable
  private ValueMap2<Edge, Integer> ranks;
  private boolean reverse;
  @Nullable
  private ValueMap2<Edge, String> labels;
  private int result;

  public final void init(@Nonnull Graph metrics) {
    this.metrics = metrics;
  }

  public final void setFlags(@Nullable ValueMap2<Node, NodeList<EdgeRun>> flags) {
    this.flags = flags;
  }

  /**
   * The time the caller grants the flow, in milliseconds. The flow is solved in one piece, so it
   * runs to its end in any case.
   */
  public final void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  public final long getTimeLimit() {
    return timeLimit;
  }

  public final void setMarks(@Nullable ValueMap2<Edge, Boolean> marks) {
    this.marks = marks;
  }

  public final void setRanks(@Nullable ValueMap2<Edge, Integer> ranks) {
    this.ranks = ranks;
  }

  public final void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  public final void setLabels(@Nullable ValueMap2<Edge, String> labels) {
    this.labels = labels;
  }

  public final int getResult() {
    return result;
  }

  private static int intOf(@Nullable ValueMap2 map, Object key, int otherwise) {
    Object value = map != null ? map.get2(key) : null;
    return value instanceof Integer ? ((Integer) value).intValue() : otherwise;
  }

  public final void run() {
    Graph metrics = this.metrics;
    result = 0;
    if (metrics == null) {
      return;
    }
    LayoutContext context = metrics.getContext();
    com.syvoto.ylafc.graph.Graph graph = metrics.getGraph();
    List<EdgeList> faces = new ArrayList<EdgeList>();
    for (EdgeList face : metrics.getLevels()) {
      faces.add(face);
    }
    if (faces.isEmpty()) {
      return;
    }
    EdgeList outer = metrics.getPivotList();

    com.syvoto.ylafc.graph.Graph network = com.syvoto.ylafc.graph.Graph.create();
    ValueMap2<Edge, Integer> lower = ValueMaps.withDefault(Integer.class, 0);
    ValueMap2<Edge, Integer> upper = ValueMaps.withDefault(Integer.class, 0);
    ValueMap2<Edge, Integer> costs = ValueMaps.withDefault(Integer.class, 0);
    ValueMap2<Edge, Integer> flow = ValueMaps.withDefault(Integer.class, 0);
    ValueMap2<Node, Integer> supply = ValueMaps.withDefault(Integer.class, 0);
    Map<EdgeList, Node> faceNodes = new HashMap<EdgeList, Node>();
    for (EdgeList face : faces) {
      Node faceNode = network.createNode();
      faceNodes.put(face, faceNode);
      int k = face.getEdges().size();
      supply.put2(faceNode, -(face == outer ? 2 * k + 4 : 2 * k - 4));
    }

    // angle arcs: per out-dart of a node to the face of the angle between it and the next dart,
    // through the node of its run where the dart lies in one
    Map<Edge, Edge> angleArc = new HashMap<Edge, Edge>();
    for (Node node : graph.getNodes()) {
      List<Edge> darts = LabelStage.outDarts(context, node);
      if (darts.isEmpty()) {
        continue;
      }
      Node vertex = network.createNode();
      supply.put2(vertex, 4);
      Map<Edge, Node> runOf = new HashMap<Edge, Node>();
      NodeList<EdgeRun> runs = flags != null ? flags.get2(node) : null;
      if (runs != null) {
        for (EdgeRun run : runs) {
          NodeList<Edge> edges = run.getEdges();
          if (edges.size() < 2) {
            continue;
          }
          Node runNode = network.createNode();
          Edge free = network.createEdge(vertex, runNode);
          upper.put2(free, Math.max(0, run.getTurn() + 1));
          Edge extra = network.createEdge(vertex, runNode);
          upper.put2(extra, 4);
          costs.put2(extra, run.getCost() != null ? run.getCost().intValue() : 0);
          int index = 0;
          for (Edge edge : edges) {
            // the last edge of a run starts the next one
            if (++index < edges.size()) {
              runOf.put(edge, runNode);
            }
          }
        }
      }
      int least = darts.size() <= 4 ? 1 : 0;
      for (Edge dart : darts) {
        EdgeList face = context.getEdgeList(context.getReversed(dart));
        Node faceNode = face != null ? faceNodes.get(face) : null;
        if (faceNode == null) {
          continue;
        }
        Node from = runOf.containsKey(dart) ? runOf.get(dart) : vertex;
        Edge arc = network.createEdge(from, faceNode);
        lower.put2(arc, least);
        upper.put2(arc, 4);
        angleArc.put(dart, arc);
      }
    }

    // bend arcs: across each dart from its face to its twin's face
    Map<Edge, Edge> bendArc = new HashMap<Edge, Edge>();
    for (Edge dart : graph.getEdges()) {
      Edge arc = LabelStage.createBendArc(network, context, faceNodes, dart);
      if (arc == null) {
        continue;
      }
      Object mark = marks != null ? marks.get2(dart) : null;
      costs.put2(arc, Boolean.TRUE.equals(mark) ? 0 : intOf(ranks, dart, 1));
      upper.put2(arc, 2 * graph.getEdges().size() + 4);
      bendArc.put(dart, arc);
    }

    result = SpacingUtil.computeOffsets(network, lower, upper, costs, supply, flow, null);

    char clockwise = reverse ? '<' : '>';
    char counterClockwise = reverse ? '>' : '<';
    for (Edge dart : graph.getEdges()) {
      Edge twin = context.getReversed(dart);
      if (twin == null) {
        continue;
      }
      // the flow across the twin turns the dart clockwise, the flow across the dart itself the
      // other way; the clockwise bends come first
      int[] bends = LabelStage.bendsOf(bendArc, flow, dart, twin);
      StringBuilder text = new StringBuilder();
      for (int i = bends[1]; i > 0; i--) {
        text.append(clockwise);
      }
      for (int i = bends[0]; i > 0; i--) {
        text.append(counterClockwise);
      }
      if (labels != null) {
        labels.put2(dart, text.toString());
      }
      Edge arc = angleArc.get(dart);
      if (arc != null) {
        metrics.setMultiplicity(dart, flow.get2(arc).intValue());
      }
    }
  }
}
