package com.syvoto.ylafc.routing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * The orthogonalization of the sequenced pipeline, by a minimum cost flow (given to the strategy):
 * every node hands 4 quarter turns to the angles around it, every face takes the turns it needs to
 * close (2k - 4 for an inner face of k darts, 2k + 4 for the outer one), and a unit of flow from one
 * face to the next across an edge is a bend of that edge. From the angles and bends each dart gets
 * its direction, its text (the directions of its segments) and its multiplicity; the whole drawing
 * is then turned so that as many directed darts (state 1) as possible leave their source upwards.
 * <p>
 * Bends cost 1, on prioritized, fixed or grouped edges 2; with self-loops set the parts of a loop
 * chain (marked in the edge filter) bend for free. In dense mode each angle beyond 90 degrees costs
 * 1 too. Nodes of more than four darts, and marked nodes, may have angles of 0.
 */
final class LabelStage implements LabelPlacer {
  private boolean selfLoops;
  @Nullable
  private EdgeSequencer sequencer;
  @Nullable
  private ValueMap2 keepNodes;
  private boolean dense;
  @Nullable
  private ValueMap2 nodeMarks;
  @Nullable
  private ValueMap2 edgeFilter;
  @Nullable
  private ValueMap2 edgeMarks;
  @Nullable
  private ValueMap2 nodeFlags;
  @Nullable
  private Resolver strategy;
  @Nullable
  private Graph metrics;
  @Nullable
  private ValueMap2<Edge, Integer> bendCosts;
  private int cost;

  public final void setSelfLoops(boolean selfLoops) {
    this.selfLoops = selfLoops;
  }

  public final void setSequencer(@Nullable EdgeSequencer sequencer) {
    this.sequencer = sequencer;
  }

  public final void setKeepNodes(@Nullable ValueMap2 keepNodes) {
    this.keepNodes = keepNodes;
  }

  public final void setDense(boolean dense) {
    this.dense = dense;
  }

  public final void setNodeMarks(@Nullable ValueMap2 nodeMarks) {
    this.nodeMarks = nodeMarks;
  }

  public final void setEdgeFilter(@Nullable ValueMap2 edgeFilter) {
    this.edgeFilter = edgeFilter;
  }

  public final void setEdgeMarks(@Nullable ValueMap2 edgeMarks) {
    this.edgeMarks = edgeMarks;
  }

  public final void setNodeFlags(@Nullable ValueMap2 nodeFlags) {
    this.nodeFlags = nodeFlags;
  }

  /** The minimum cost flow solver. */
  public final void setStrategy(@Nullable Resolver strategy) {
    this.strategy = strategy;
  }

  /** Bend costs per edge that replace the ones given by the marks (where the map has a value). */
  final void setBendCosts(@Nullable ValueMap2<Edge, Integer> bendCosts) {
    this.bendCosts = bendCosts;
  }

  /** The cost of the last orthogonalization (bends and, in dense mode, wide angles). */
  public final int getCost() {
    return cost;
  }

  @Override
  public final void apply(@Nonnull Graph metrics) {
    this.metrics = metrics;
  }

  /** The out-darts of the node that have a twin, in their order around it. */
  static List<Edge> outDarts(LayoutContext context, Node node) {
    List<Edge> darts = new ArrayList<Edge>();
    for (Edge dart : node.outEdges()) {
      if (context.getReversed(dart) != null) {
        darts.add(dart);
      }
    }
    return darts;
  }

  /**
   * The bend arc of the dart in the flow network, from the node of its face to the node of its
   * twin's face; null where the dart has no twin or the two faces are not two faces of the network.
   */
  @Nullable
  static Edge createBendArc(com.syvoto.ylafc.graph.Graph network, LayoutContext context, Map<EdgeList, Node> faceNodes,
      Edge dart) {
    Edge twin = context.getReversed(dart);
    EdgeList from = context.getEdgeList(dart);
    EdgeList to = twin != null ? context.getEdgeList(twin) : null;
    if (from == null || to == null || from == to || !faceNodes.containsKey(from) || !faceNodes.containsKey(to)) {
      return null;
    }
    return network.createEdge(faceNodes.get(from), faceNodes.get(to));
  }

  /**
   * The bends of the dart by the flow on the bend arcs: left the counter-clockwise ones (the flow
   * across the dart itself), right the clockwise ones (the flow across its twin).
   */
  static int[] bendsOf(Map<Edge, Edge> bendArc, ValueMap2<Edge, Integer> flow, Edge dart, Edge twin) {
    Edge own = bendArc.get(dart);
    Edge other = bendArc.get(twin);
    int left = own != null ? flow.get2(own) : 0;
    int right = other != null ? flow.get2(other) : 0;
    return new int[] {left, right};
  }

  private static boolean marked(@Nullable ValueMap2 map, Object key) {
    if (map == null) {
      return false;
    }
    Object value = map.get2(key);
    return value instanceof Boolean && ((Boolean) value).booleanValue();
  }

  private int bendCost(LayoutContext context, Edge dart) {
    Edge edge = context.toLayoutEdge(dart);
    Integer given = bendCosts != null ? bendCosts.get2(edge) : null;
    if (given != null) {
      return given.intValue();
    }
    if (selfLoops && marked(edgeFilter, edge)) {
      return 0;
    }
    if (marked(keepNodes, edge) || marked(edgeMarks, edge) || marked(nodeFlags, edge)) {
      return 2;
    }
    return 1;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void finish() {
    Graph metrics = this.metrics;
    if (metrics == null) {
      return;
    }
    LayoutContext context = metrics.getContext();
    com.syvoto.ylafc.graph.Graph graph = metrics.getGraph();
    context.refresh();
    List<EdgeList> faces = new ArrayList<EdgeList>();
    for (EdgeList face : context.getEdgeLists()) {
      faces.add(face);
    }
    if (faces.isEmpty()) {
      return;
    }
    EdgeList outer = (EdgeList) context.getResult().getList();

    com.syvoto.ylafc.graph.Graph network = com.syvoto.ylafc.graph.Graph.create();
    ValueMap2<Edge, Integer> costs = ValueMaps.withDefault(Integer.class, 0);
    ValueMap2<Edge, Integer> flow = ValueMaps.withDefault(Integer.class, 0);
    ArrayList<EdgeBucket> buckets = new ArrayList<EdgeBucket>();
    Node source = network.createNode();
    Node sink = network.createNode();
    Map<EdgeList, Node> faceNodes = new HashMap<EdgeList, Node>();
    Map<EdgeList, Integer> demand = new HashMap<EdgeList, Integer>();
    for (EdgeList face : faces) {
      faceNodes.put(face, network.createNode());
      int k = face.getEdges().size();
      demand.put(face, face == outer ? 2 * k + 4 : 2 * k - 4);
    }
    // angle arcs: per out-dart of a node, to the face of the angle between it and the next dart
    Map<Edge, Edge> angleArc = new HashMap<Edge, Edge>();
    Map<Edge, Edge> wideArc = new HashMap<Edge, Edge>();
    Map<Edge, Integer> base = new HashMap<Edge, Integer>();
    int total = 0;
    for (Node node : graph.getNodes()) {
      List<Edge> darts = outDarts(context, node);
      if (darts.isEmpty()) {
        continue;
      }
      int least = darts.size() <= 4 && !marked(nodeMarks, node) ? 1 : 0;
      Node vertex = network.createNode();
      int supply = 4 - least * darts.size();
      for (Edge dart : darts) {
        EdgeList face = context.getEdgeList(context.getReversed(dart));
        if (face == null || !faceNodes.containsKey(face)) {
          continue;
        }
        Edge arc = network.createEdge(vertex, faceNodes.get(face));
        // Where angles of 0 are allowed, only the first unit of an angle is free: the darts then
        // spread over the node's sides instead of crowding one side.
        buckets.add(new EdgeBucket(least == 0 ? 1 : 4 - least, Collections.singletonList(arc)));
        costs.put2(arc, dense ? 1 : 0);
        angleArc.put(dart, arc);
        if (least == 0) {
          Edge wide = network.createEdge(vertex, faceNodes.get(face));
          buckets.add(new EdgeBucket(3, Collections.singletonList(wide)));
          costs.put2(wide, dense ? 2 : 1);
          wideArc.put(dart, wide);
        }
        base.put(dart, least);
        demand.put(face, demand.get(face) - least);
      }
      Edge in = network.createEdge(source, vertex);
      buckets.add(new EdgeBucket(supply, Collections.singletonList(in)));
      total += supply;
    }
    // bend arcs: across each dart from its face to its twin's face
    Map<Edge, Edge> bendArc = new HashMap<Edge, Edge>();
    for (Edge dart : graph.getEdges()) {
      Edge arc = createBendArc(network, context, faceNodes, dart);
      if (arc == null) {
        continue;
      }
      costs.put2(arc, bendCost(context, dart));
      // the solver bounds every arc: a bend arc by the most turns any face can take
      buckets.add(new EdgeBucket(2 * graph.getEdges().size() + 4, Collections.singletonList(arc)));
      bendArc.put(dart, arc);
    }
    for (EdgeList face : faces) {
      int need = demand.get(face);
      if (need > 0) {
        Edge out = network.createEdge(faceNodes.get(face), sink);
        buckets.add(new EdgeBucket(need, Collections.singletonList(out)));
      } else if (need < 0) {
        Edge in = network.createEdge(source, faceNodes.get(face));
        buckets.add(new EdgeBucket(-need, Collections.singletonList(in)));
        total -= need;
      }
    }
    Resolver solver = strategy != null ? strategy : new OrthogonalRouter();
    cost = solver.route(network, source, sink, costs, flow, total, buckets,
        new ArrayList<ArrayList<EdgeBucket>>(), null, null);

    // angles and bends
    Map<Edge, Integer> angle = new HashMap<Edge, Integer>();
    for (Map.Entry<Edge, Edge> entry : angleArc.entrySet()) {
      Edge wide = wideArc.get(entry.getKey());
      angle.put(entry.getKey(), base.get(entry.getKey()) + flow.get2(entry.getValue()) + (wide != null ? flow.get2(wide) : 0));
    }
    // left: bends that turn counter-clockwise (90 degrees in the dart's face), right: clockwise
    Map<Edge, int[]> turns = new HashMap<Edge, int[]>();
    for (Edge dart : graph.getEdges()) {
      Edge twin = context.getReversed(dart);
      if (twin == null) {
        continue;
      }
      turns.put(dart, bendsOf(bendArc, flow, dart, twin));
    }
    Map<Edge, Direction> direction = assignDirections(graph, context, angle, turns);
    orient(graph, context, direction);
    for (Edge dart : graph.getEdges()) {
      Direction first = direction.get(dart);
      if (first == null) {
        continue;
      }
      int[] bends = turns.get(dart);
      StringBuilder text = new StringBuilder(first.toString());
      Direction current = first;
      if (bends != null) {
        for (int i = 0; i < bends[0]; i++) {
          current = current.counterClockwise();
          text.append(current.toString());
        }
        for (int i = 0; i < bends[1]; i++) {
          current = current.clockwise();
          text.append(current.toString());
        }
      }
      metrics.setLabel(dart, text.toString());
      Integer value = angle.get(dart);
      metrics.setMultiplicity(dart, value != null ? value.intValue() : 4);
    }
  }

  /**
   * Gives every dart the direction it leaves its source in: around a node each next dart is turned
   * clockwise by the angle of the one before, and the twin of a dart leaves opposite to the last
   * segment of the dart. Each connected part starts with a dart to the right.
   */
  private static Map<Edge, Direction> assignDirections(com.syvoto.ylafc.graph.Graph graph, LayoutContext context,
      Map<Edge, Integer> angle, Map<Edge, int[]> turns) {
    Map<Edge, Direction> direction = new HashMap<Edge, Direction>();
    Deque<Edge> queue = new ArrayDeque<Edge>();
    for (Edge start : graph.getEdges()) {
      if (direction.containsKey(start) || context.getReversed(start) == null) {
        continue;
      }
      direction.put(start, Direction.RIGHT);
      queue.add(start);
      while (!queue.isEmpty()) {
        Edge dart = queue.poll();
        Direction dir = direction.get(dart);
        // around the source
        Edge next = context.getNext(dart);
        if (next != null && !direction.containsKey(next) && context.getReversed(next) != null) {
          Integer a = angle.get(dart);
          Direction d = dir;
          for (int i = 0; i < (a != null ? a.intValue() : 1) % 4; i++) {
            d = d.clockwise();
          }
          direction.put(next, d);
          queue.add(next);
        }
        // across the edge
        Edge twin = context.getReversed(dart);
        if (twin != null && !direction.containsKey(twin)) {
          int[] bends = turns.get(dart);
          Direction last = dir;
          if (bends != null) {
            for (int i = 0; i < bends[0]; i++) {
              last = last.counterClockwise();
            }
            for (int i = 0; i < bends[1]; i++) {
              last = last.clockwise();
            }
          }
          direction.put(twin, last.opposite());
          queue.add(twin);
        }
      }
    }
    return direction;
  }

  /**
   * Turns the directions (by whole quarter turns) so that as many darts of state 1 as possible
   * leave upwards and of state 2 downwards.
   */
  private void orient(com.syvoto.ylafc.graph.Graph graph, LayoutContext context, Map<Edge, Direction> direction) {
    if (sequencer == null) {
      return;
    }
    int best = 0;
    int bestScore = -1;
    for (int rotation = 0; rotation < 4; rotation++) {
      int score = 0;
      for (Map.Entry<Edge, Direction> entry : direction.entrySet()) {
        Direction d = entry.getValue();
        for (int i = 0; i < rotation; i++) {
          d = d.clockwise();
        }
        int state = sequencer.getState(entry.getKey());
        if (state == 1 && d.sameAs(Direction.UP) || state == 2 && d.sameAs(Direction.DOWN)) {
          score++;
        }
      }
      if (score > bestScore) {
        bestScore = score;
        best = rotation;
      }
    }
    if (best == 0) {
      return;
    }
    for (Map.Entry<Edge, Direction> entry : direction.entrySet()) {
      Direction d = entry.getValue();
      for (int i = 0; i < best; i++) {
        d = d.clockwise();
      }
      entry.setValue(d);
    }
  }
}
