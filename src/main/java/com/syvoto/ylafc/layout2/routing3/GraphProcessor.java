package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.Layer;
import com.syvoto.ylafc.routing3.LayoutStep;
import com.syvoto.ylafc.routing3.NodeType;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A layering step that runs after the other nodes are layered: it puts each node that the marks
 * of its {@link StepConfig} flag and that no layer holds yet into the layers of the context, by its
 * vertical extent. The node joins the first layer whose nodes' extent overlaps its own; where none
 * does, a new layer is inserted between the layers above and below it. Like the layering by node
 * extents, extents that only touch count as overlapping.
 */
public final class GraphProcessor implements LayoutStep {
  @Nonnull
  private final StepConfig config;

  public GraphProcessor(@Nonnull StepConfig config) {
    this.config = config;
  }

  @Nonnull
  public final StepConfig getConfig() {
    return config;
  }

  @Override
  public final void run(@Nonnull Graph graph, @Nonnull GraphItemContext context) {
    ValueMap2<Node, Boolean> marks = graph.getDataProvider().get(config.getKey());
    // Without marks there is nothing to put into the layers.
    if (marks == null) {
      return;
    }
    Indexable<Layer> layers = context.getItems();
    Set<Node> layered = new HashSet<Node>();
    ArrayList<double[]> extents = new ArrayList<double[]>();
    for (int i = 0; i < layers.size(); i++) {
      double min = Double.MAX_VALUE;
      double max = -Double.MAX_VALUE;
      for (Node node : layers.get3(i).getNodes()) {
        layered.add(node);
        BoundsRect bounds = node.getBoundsRect();
        min = Math.min(min, bounds.getY());
        max = Math.max(max, bounds.getY() + bounds.getHeight());
      }
      extents.add(new double[] {min, max});
    }
    for (Node node : graph.getNodeArray()) {
      Boolean marked = marks.get2(node);
      if (marked == null || !marked || layered.contains(node)) {
        continue;
      }
      BoundsRect bounds = node.getBoundsRect();
      double top = bounds.getY();
      double bottom = top + bounds.getHeight();
      int index = 0;
      Layer target = null;
      for (; index < extents.size(); index++) {
        double[] extent = extents.get(index);
        if (extent[0] > extent[1]) {
          // A layer without nodes has no extent.
          continue;
        }
        if (extent[0] > bottom) {
          // The layers from here on lie below the node.
          break;
        }
        if (extent[1] >= top) {
          target = layers.get3(index);
          break;
        }
      }
      if (target == null) {
        target = context.insertItem(NodeType.REGULAR, index);
        extents.add(index, new double[] {top, bottom});
      } else {
        double[] extent = extents.get(index);
        extent[0] = Math.min(extent[0], top);
        extent[1] = Math.max(extent[1], bottom);
      }
      target.addNode(node);
      layered.add(node);
    }
  }
}
