package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Port assigner of the tree layout (run after the layout, see {@link Flags#NODE_LABEL_STYLE_KEY}):
 * the incoming edges end at the top side of the node, the outgoing edges start at its bottom side,
 * either all at the center of the side ({@link StackAlignment#CENTER}) or spread in edge order over
 * the given part of the side ({@link StackAlignment#DISTRIBUTED}). The same as
 * {@link com.syvoto.ylafc.edgerouting.DistributedStyler} of the series-parallel layout.
 */
public class CenteredPlacement implements NodeVisitor {
  private final StackAlignment mode;
  private final double ratio;

  /**
   * @param mode  where the ports go
   * @param ratio the part of the side (0 to 1) over which distributed ports are spread
   */
  public CenteredPlacement(@Nonnull StackAlignment mode, double ratio) {
    this.mode = mode;
    this.ratio = Math.max(0.0, Math.min(1.0, ratio));
  }

  @Nonnull
  public final StackAlignment getMode() {
    return mode;
  }

  public final double getRatio() {
    return ratio;
  }

  @Override
  public void visit(@Nonnull Graph graph, @Nonnull Node node) {
    BoundsRect box = node.getLayout();
    List<Edge> in = new ArrayList<>();
    for (Edge e : node.getInEdges()) {
      in.add(e);
    }
    List<Edge> out = new ArrayList<>();
    for (Edge e : node.getOutEdges()) {
      out.add(e);
    }
    List<Double> inX = offsets(box, in.size());
    for (int i = 0; i < in.size(); i++) {
      in.get(i).setTargetOffset(new Point(inX.get(i), -box.getHeight() * 0.5));
    }
    List<Double> outX = offsets(box, out.size());
    for (int i = 0; i < out.size(); i++) {
      out.get(i).setSourceOffset(new Point(outX.get(i), box.getHeight() * 0.5));
    }
  }

  /** The x offset (from the node center) of each of the count ports on a side of the box. */
  private List<Double> offsets(BoundsRect box, int count) {
    List<Double> result = new ArrayList<>();
    if (mode != StackAlignment.DISTRIBUTED || count < 2) {
      for (int i = 0; i < count; i++) {
        result.add(0.0);
      }
      return result;
    }
    double span = box.getWidth() * ratio;
    double step = span / (count - 1);
    for (int i = 0; i < count; i++) {
      result.add(-span / 2 + i * step);
    }
    return result;
  }

  /**
   * All outgoing edges of the root, those with the same marker next to each other: each group
   * stands where its first edge stood, in the order of the edges. Edges without a marker (or all
   * edges where no markers are given) keep their own place.
   */
  @Nonnull
  public static NodeList<Edge> collectMarkedEdges(@Nonnull Node root, @Nullable Cache markers) {
    Map<Object, List<Edge>> groups = new LinkedHashMap<>();
    for (Edge e : root.getOutEdges()) {
      Object marker = getMarker(e, markers);
      // an unmarked edge is a group of its own
      Object key = marker != null ? marker : new Object();
      groups.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
    }
    NodeList<Edge> result = new NodeList<>();
    for (List<Edge> group : groups.values()) {
      for (Edge e : group) {
        result.addLast(e);
      }
    }
    return result;
  }

  /** The marker of the edge in the given map, or null where there is no map or no marker. */
  @Nullable
  public static Object getMarker(@Nonnull Edge edge, @Nullable Cache markers) {
    return markers != null ? markers.get2(edge) : null;
  }
}
