package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places the ports of a node's edges: incoming edges on the top side, outgoing edges on the bottom
 * side, either all at the center of the side or spread over a part of it. The "on side" alignments
 * order the ports after the anchors of the edges given for the node.
 */
public class DistributedStyler implements EdgeStyler {
  private final Alignment alignment;
  private final double ratio;
  private List<RouteObstacle.PortAnchor> targets;
  private List<RouteObstacle.PortAnchor> sources;

  /**
   * @param alignment where the ports go
   * @param ratio the part of the side (0 to 1) over which distributed ports are spread
   */
  public DistributedStyler(@Nonnull Alignment alignment, double ratio) {
    this.alignment = alignment;
    this.ratio = Math.max(0.0, Math.min(1.0, ratio));
  }

  @Nonnull
  public final Alignment getAlignment() {
    return alignment;
  }

  /** Whether the ports follow the anchors given for the node (the "on side" alignments). */
  public final boolean usesDistribution() {
    return alignment == Alignment.CENTER_ON_SIDE || alignment == Alignment.DISTRIBUTED_ON_SIDE;
  }

  /** The anchors of the incoming edges of the node being styled; null drops them. */
  public final void setTargets(@Nullable List<RouteObstacle.PortAnchor> targets) {
    this.targets = targets;
  }

  /** The anchors of the outgoing edges of the node being styled; null drops them. */
  public final void setSources(@Nullable List<RouteObstacle.PortAnchor> sources) {
    this.sources = sources;
  }

  @Override
  public void styleEdge(@Nonnull Graph g, @Nonnull Node v) {
    BoundsRect box = v.getLayout();
    List<Edge> in = new ArrayList<>();
    for (Edge e : v.getInEdges()) {
      in.add(e);
    }
    List<Edge> out = new ArrayList<>();
    for (Edge e : v.getOutEdges()) {
      out.add(e);
    }
    order(in, targets);
    order(out, sources);
    List<Double> inX = positions(box, in.size());
    for (int i = 0; i < in.size(); i++) {
      in.get(i).setTargetPoint(new Point(inX.get(i), box.getY()));
    }
    List<Double> outX = positions(box, out.size());
    for (int i = 0; i < out.size(); i++) {
      out.get(i).setSourcePoint(new Point(outX.get(i), box.getY() + box.getHeight()));
    }
  }

  /** Sorts the edges by the x of their given anchors; edges without an anchor keep their place at the end. */
  private void order(List<Edge> edges, @Nullable List<RouteObstacle.PortAnchor> anchors) {
    if (!usesDistribution() || anchors == null) {
      return;
    }
    Map<Edge, Double> x = new HashMap<>();
    for (RouteObstacle.PortAnchor a : anchors) {
      x.put(a.getNode(), a.getX());
    }
    edges.sort(Comparator.comparingDouble(e -> x.getOrDefault(e, Double.MAX_VALUE)));
  }

  /** The x of each of the count ports on a side of the box. */
  private List<Double> positions(BoundsRect box, int count) {
    List<Double> result = new ArrayList<>();
    double center = box.getCenterX();
    boolean spread = alignment == Alignment.DISTRIBUTED || alignment == Alignment.DISTRIBUTED_ON_SIDE;
    if (!spread || count < 2) {
      for (int i = 0; i < count; i++) {
        result.add(center);
      }
      return result;
    }
    double span = box.getWidth() * ratio;
    double step = span / (count - 1);
    for (int i = 0; i < count; i++) {
      result.add(center - span / 2 + i * step);
    }
    return result;
  }
}
