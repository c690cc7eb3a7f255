package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Prepares the input graph of the orthogonal layout and finishes it afterwards.
 * <ul>
 * <li>visit replaces each self-loop by a chain of three edges through two new nodes (the listeners
 * are told, see {@link EdgeListener#replaceEdge}), so that the stages see no self-loop; the parts
 * are marked in the filter map, and each loop node gets two more border cells per loop. It also
 * marks the edges whose end belongs to a port group (getResult).</li>
 * <li>visitSequenced gives the edges their states for the directed pipeline: a directed edge
 * (LayoutDataKeys.directedOrthogonalDirectedEdge) leaves its source upwards (state 1) and is
 * prioritized, other edges are free (state 0); fixed edges (upwardKandinskyFixedEdges) are
 * marked.</li>
 * <li>visitFiltered puts each self-loop back with its bends where the chain ran: at the two new
 * nodes' centers, and at the bends of its parts.</li>
 * <li>finish puts back the self-loops that visitFiltered did not, without bends, and releases the
 * maps.</li>
 * </ul>
 */
final class Visitor {
  private final List<EdgeListener> listeners = new ArrayList<EdgeListener>();
  private boolean precomputed;
  /** Each replaced self-loop and the three edges of its chain. */
  private final Map<Edge, Edge[]> loops = new LinkedHashMap<Edge, Edge[]>();
  @Nullable
  private ValueMap2<Edge, Boolean> grouped;

  public final void addListener(@Nonnull EdgeListener listener) {
    listeners.add(listener);
  }

  /** In precomputed (from-sketch) mode the chain nodes of a loop start where the loop ran. */
  public final void setPrecomputed(boolean precomputed) {
    this.precomputed = precomputed;
  }

  /** Per edge: true where its source or target end belongs to a port group. */
  @Nonnull
  public final ValueMap2<Edge, Boolean> getResult() {
    if (grouped == null) {
      grouped = ValueMaps.withDefault(Boolean.class, false);
    }
    return grouped;
  }

  public final void visit(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> filter,
      @Nullable ValueMap2<Edge, PortConstraint> sourceGroups, @Nullable ValueMap2<Edge, PortConstraint> targetGroups,
      @Nonnull ValueMap2<Node, Integer> counts) {
    ValueMap2<Edge, Boolean> result = getResult();
    for (Edge edge : graph.getEdgeArray()) {
      boolean inGroup = sourceGroups != null && sourceGroups.get2(edge) != null
          || targetGroups != null && targetGroups.get2(edge) != null;
      if (inGroup) {
        result.put2(edge, true);
      }
      if (!edge.isSelfLoop()) {
        continue;
      }
      Node node = edge.getSource();
      Point[] path = edge.getPath();
      Node first = graph.createNode();
      Node second = graph.createNode();
      double size = 1;
      first.getLayout().setSize(size, size);
      second.getLayout().setSize(size, size);
      if (precomputed && path.length >= 4) {
        first.getLayout().setCenter(path[1]);
        second.getLayout().setCenter(path[path.length - 2]);
      } else {
        double x = node.getLayout().getX() + node.getLayout().getWidth();
        double y = node.getLayout().getY();
        first.getLayout().setCenter(new Point(x, y - 10));
        second.getLayout().setCenter(new Point(x + 10, y));
      }
      Edge[] parts = new Edge[] {graph.createEdge(node, first), graph.createEdge(first, second), graph.createEdge(second, node)};
      for (Edge part : parts) {
        filter.put2(part, true);
        if (inGroup) {
          result.put2(part, true);
        }
      }
      loops.put(edge, parts);
      counts.put2(node, counts.get2(node) + 2);
      for (EdgeListener listener : listeners) {
        listener.replaceEdge(edge, parts);
      }
      graph.removeEdge(edge);
    }
  }

  public final void visitSequenced(@Nonnull Graph graph, @Nonnull EdgeSequencer sequencer, @Nonnull ValueMap2 prioritized,
      @Nonnull ValueMap2<Edge, Boolean> filter, @Nonnull ValueMap2<Edge, Boolean> marks) {
    ValueMap2<Edge, Boolean> directed = graph.getDataRegistry().get(LayoutDataKeys.directedOrthogonalDirectedEdge);
    ValueMap2<Edge, Boolean> fixed = graph.getDataRegistry().get(LayoutDataKeys.upwardKandinskyFixedEdges);
    for (Edge edge : graph.getEdges()) {
      Boolean isDirected = directed != null ? directed.get2(edge) : null;
      if (isDirected != null && isDirected.booleanValue() && !Boolean.TRUE.equals(filter.get2(edge))) {
        sequencer.setState(edge, 1);
        prioritized.put2(edge, true);
      } else {
        sequencer.setState(edge, 0);
      }
      Boolean isFixed = fixed != null ? fixed.get2(edge) : null;
      if (isFixed != null && isFixed.booleanValue()) {
        marks.put2(edge, true);
      }
    }
  }

  /** Puts the self-loops back with the bends of their chains. */
  public final void visitFiltered(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> filter) {
    for (Map.Entry<Edge, Edge[]> entry : loops.entrySet()) {
      Edge loop = entry.getKey();
      Edge[] parts = entry.getValue();
      List<Point> path = new ArrayList<Point>();
      for (int i = 0; i < parts.length; i++) {
        Point[] partPath = parts[i].getPath();
        int from = i == 0 ? 0 : 1;
        for (int j = from; j < partPath.length; j++) {
          path.add(partPath[j]);
        }
      }
      putBack(graph, loop, parts, filter);
      if (path.size() >= 2) {
        loop.setPath(path.toArray(new Point[0]));
      }
    }
    loops.clear();
  }

  private static void putBack(Graph graph, Edge loop, Edge[] parts, @Nullable ValueMap2<Edge, Boolean> filter) {
    graph.reInsertEdge(loop);
    for (int i = 1; i < parts.length; i++) {
      Node chainNode = parts[i].getSource();
      if (graph.contains(chainNode)) {
        graph.removeNode(chainNode);
      }
    }
    if (filter != null) {
      for (Edge part : parts) {
        filter.put2(part, false);
      }
    }
  }

  public final void finish(@Nonnull Graph graph) {
    for (Map.Entry<Edge, Edge[]> entry : loops.entrySet()) {
      putBack(graph, entry.getKey(), entry.getValue(), null);
    }
    loops.clear();
    grouped = null;
  }
}
