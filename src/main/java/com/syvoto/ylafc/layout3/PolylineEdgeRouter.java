/*
 * Routes a graph's edges when a per-edge value map is registered under the given key, with each
 * value's sign giving the edge's direction. collectRoots runs a depth-first pass along those
 * directions and builds a filtered map that keeps an edge only when it leads to a new or already
 * finished node. That map is registered under both the key and the edge directedness key, and an
 * EdgeRouter then runs with zero insets, labels and ignores turned off, an orthogonal base style,
 * a polyline target style and the caller's time limit. Afterwards the earlier directedness map is
 * put back, or that key is removed if there was none.
 */
package com.syvoto.ylafc.layout3;

import java.time.Duration;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.routing3.EdgeRoutingStyle;
import com.syvoto.ylafc.routing3.PortEdgeSettings;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

final class PolylineEdgeRouter implements LayoutContext {
  /**
   * Depth-first colours indexed by node index: not yet reached, still open, finished.
   */
  private static final byte UNVISITED = 0;
  private static final byte VISITING = 1;
  private static final byte DONE = 2;
  private final Duration duration;
  private final DefaultValueProperty<Double> key;
  private ValueMap2<Edge, Double> edgeValues;

  PolylineEdgeRouter(
      DefaultValueProperty<Double> key, @Nonnull Duration duration
  ) {
    this.duration = duration;
    this.key = key;
  }

  @Override
  public final void apply(Graph graph) {
    // Without values under the key, nothing is routed.
    edgeValues = graph.getDataProviders().get(key);
    if (edgeValues == null) {
      return;
    }

    // Saved so the directedness data can be restored after routing.
    ValueMap2<Edge, Double> previous = graph
        .getDataProviders()
        .get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    // Both keys receive the same filtered map, so the router reads the filtered values as edge
    // directedness.
    ValueMap2<Edge, Double> copy = collectRoots(graph);
    graph
        .getDataProviders()
        .register(Double.class, key, copy);
    graph.getDataProviders().register(Double.class, LayoutDefaults.EDGE_DIRECTEDNESS_KEY, copy);

    EdgeRouter result = new EdgeRouter();
    result.setTopInset(0);
    result.setBottomInset(0);
    result.setLeftInset(0);
    result.setRightInset(0);

    result.setLabelMode(LabelMode.IGNORE);
    result.setIgnoreMode(IgnoreMode.IGNORE);

    PortEdgeSettings settings = new PortEdgeSettings(EdgeRoutingStyle.ORTHOGONAL, false);
    settings.setTargetStyle(EdgeRoutingStyle.POLYLINE);
    result.getEdgeSettings().add(settings);

    result.setMaximumDuration(duration);
    result.applyLayout(graph);

    if (previous != null) {
      graph
          .getDataProviders()
          .register(Double.class, LayoutDefaults.EDGE_DIRECTEDNESS_KEY, previous);
    } else {
      graph
          .getDataProviders()
          .remove((TypedKey) LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    }
  }

  private void visit(
      Node source,
      ValueMap2<Edge, Double> filtered,
      byte[] colors) {
    boolean T = Flags.shortCircuit;
    for (Edge edge : source.edges()) {
      if (T) {
        return;
      }
      // An edge leaves source in the directed sense if source is its source and the value is
      // positive, or source is its target and the value is negative; only such edges are followed.
      boolean out = edge.source() == source;
      if (out) {
        // A missing value counts as 0, so the edge is neither followed nor kept.
        double dir = edgeValues.get2(edge) != null
            ? edgeValues.get2(edge)
            : 0;
        if (dir > 0) {
          Node other = out ? edge.target() : edge.source();
          byte state = colors[other.index()];
          if (state == UNVISITED) {
            filtered.put2(edge, edgeValues.get2(edge));
            colors[other.index()] = VISITING;
            visit(other, filtered, colors);
            if (T) {
              break;
            }
          }
          // An edge into a finished node is kept as well. An edge into a node still marked
          // VISITING is left out of the filtered map, whether that node is on the current path or
          // was pre-marked by collectRoots.
          if (state == DONE) {
            filtered.put2(edge, edgeValues.get2(edge));
          }
        }
      } else {
        Double dir = edgeValues.get2(edge);
        if ((dir != null ? dir : 0.0) < 0) {
          Node other = out ? edge.target() : edge.source();
          byte state = colors[other.index()];
          if (state == UNVISITED) {
            filtered.put2(edge, edgeValues.get2(edge));
            colors[other.index()] = VISITING;
            visit(other, filtered, colors);
            if (T) {
              break;
            }
          }
          if (state == DONE) {
            filtered.put2(edge, edgeValues.get2(edge));
          }
        }
      }
      if (T) {
        break;
      }
    }
    // Marked DONE only after all its edges are handled, so later edges into this node are kept.
    colors[source.index()] = DONE;
  }

  private ValueMap2<Edge, Double> collectRoots(
      Graph graph
  ) {
    boolean T = Flags.shortCircuit;
    // Starts empty, so edges that visit never keeps have no entry.
    ValueMap2<Edge, Double> filtered = ValueMaps.forEdges(Double.class, null);

    NodeList<Node> newRoots = new NodeList<>();
    byte[] colors = new byte[graph.getNodes().size()];

    for (Node node : graph.getNodes()) {
      // newRoot stays true only for nodes with no directed edge leaving them, which means no
      // out-edge with a positive value and no in-edge with a negative value.
      boolean newRoot = true;
      for (Edge edge : node.outEdges()) {
        if (newRoot || T) {
          Double startState = edgeValues.get2(edge);
          if (startState != null ? startState > 0 : false) {
            newRoot = false;
          }
          if (T) {
            break;
          }
        }
      }
      for (Edge edge : node.inEdges()) {
        if (newRoot || T) {
          Double endState = edgeValues.get2(edge);
          if (endState != null ? endState < 0 : false) {
            newRoot = false;
          }
          if (T) {
            break;
          }
        }
      }
      if (newRoot) {
        newRoots.add(node);
        // These nodes are marked VISITING before any traversal begins.
        colors[node.index()] = VISITING;
      }
      if (T) {
        break;
      }
    }

    for (Node node : graph.getNodes()) {
      byte state = colors[node.index()];
      // The remaining nodes, still UNVISITED, are added to the list after them.
      if (state != VISITING) {
        newRoots.add(node);
      }
      if (T) {
        break;
      }
    }

    while (newRoots.count != 0) {
      Node root = newRoots.pop();
      // A node already finished by an earlier traversal is skipped; any other node starts a new
      // traversal.
      if (colors[root.index()] == DONE) {
        continue;
      }
      colors[root.index()] = VISITING;
      visit(root, filtered, colors);
    }

    return filtered;
  }

  private static final class EdgeRouter extends Attributes2 {
    /**
     * Exposes the inherited route call under the name applyLayout.
     */
    public final void applyLayout(Graph graph) {
      route(graph);
    }
  }
}
