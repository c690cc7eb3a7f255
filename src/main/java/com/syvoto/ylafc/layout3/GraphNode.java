package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Places a star radially: the hub (the node of highest degree) in the centre and the other nodes
 * on a ring around it, ordered by their rank in the node map under {@link #KEY} and then by the
 * ordering. The ring radius is at least the layer radius and large enough that neighbours on the
 * ring keep the base spacing.
 */
class GraphNode extends OrderingStage {

  static final NamedKey<Integer> KEY = LayoutDataKeys.radialStarSwimlaneId;

  private double baseSpacing = 5;
  private double layerRadius;
  private ValueMap2<Node, Integer> ranks;

  final void setBaseSpacing(double spacing) {
    this.baseSpacing = spacing;
  }

  final void setLayerRadius(double radius) {
    this.layerRadius = radius;
  }

  final void setOrdering(Comparator<Node> ordering) {
    setComparator(ordering);
  }

  @Override
  final void prepare(ProxyNodeLayouter layouter, Graph graph) {
    prepareLayout(layouter, graph);
  }

  @Override
  final void finish(ProxyNodeLayouter layouter, Graph graph, Graph copy) {
    finishLayout(layouter, graph, copy);
  }

  /** Reads the ranks that the graph holds before the nodes are copied. */
  void prepareLayout(ProxyNodeLayouter layouter, Graph original) {
    ranks = original.getData().get(KEY);
    super.prepare(layouter, original);
  }

  void finishLayout(ProxyNodeLayouter layouter, Graph original, Graph mirror) {
    super.finish(layouter, original, mirror);
  }

  @Override
  protected void build(Graph graph) {
    Node hub = null;
    for (Node n : graph.getNodes()) {
      if (hub == null || n.degree() > hub.degree()) {
        hub = n;
      }
    }
    if (hub == null) {
      return;
    }
    List<Node> ring = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      if (n != hub) {
        ring.add(n);
      }
    }
    if (ranks != null) {
      // stable: nodes of equal rank keep the ordering of the copy
      ring.sort((a, b) -> Comparators.compareInts(rankOf(a), rankOf(b)));
    }
    hub.getLayout().setCenter(0, 0);
    if (ring.isEmpty()) {
      return;
    }
    double circumference = 0;
    double largest = 0;
    for (Node n : ring) {
      double d = NodeGeometry.getNodeRadius(n);
      circumference += d + baseSpacing;
      largest = Math.max(largest, d);
    }
    double radius = Math.max(layerRadius + NodeGeometry.getNodeRadius(hub) * 0.5 + largest * 0.5,
        circumference / (2 * Math.PI));
    double angle = 0;
    for (Node n : ring) {
      double d = NodeGeometry.getNodeRadius(n);
      // each node takes the share of the circle that its size and the spacing ask for
      double share = (d + baseSpacing) / circumference * 2 * Math.PI;
      double a = angle + share * 0.5;
      n.getLayout().setCenter(radius * Math.cos(a), radius * Math.sin(a));
      angle += share;
    }
  }

  private int rankOf(Node copy) {
    Integer rank = ranks.get2(originalOf(copy));
    return rank == null ? 0 : rank;
  }
}
