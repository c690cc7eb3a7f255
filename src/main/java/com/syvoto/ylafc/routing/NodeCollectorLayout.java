package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * The orthogonalization of the grouped layout: the flow of {@link LabelStage}, with bend costs
 * that keep the groups in shape. The border edges of the groups (the rings that stand for them)
 * cost 3 per bend (1 when orthogonal borders are not asked for), the stub and tie edges of the
 * grouping, which are not drawn, bend for free, and with recursive layout each edge inside a
 * group costs one more per group level, so that the inner drawings get the fewest bends.
 */
final class NodeCollectorLayout implements LabelPlacer {
  private final LabelStage stage = new LabelStage();
  private boolean recursiveEnabled;
  private boolean orthogonal = true;
  private Bundles layerAssigner;
  private EmbeddingModel layering;
  private Graph metrics;

  public final void setRecursiveEnabled(boolean recursiveEnabled) {
    this.recursiveEnabled = recursiveEnabled;
  }

  public final void setOrthogonal(boolean orthogonal) {
    this.orthogonal = orthogonal;
  }

  public final void setLayerAssigner(Bundles layerAssigner) {
    this.layerAssigner = layerAssigner;
  }

  public final void setLayering(EmbeddingModel layering) {
    this.layering = layering;
  }

  @Override
  public final void apply(Graph metrics) {
    this.metrics = metrics;
    stage.apply(metrics);
  }

  @Override
  public final void finish() {
    if (metrics != null) {
      ValueMap2<Edge, Integer> costs = ValueMaps.withDefault(Integer.class, null);
      LayoutContext context = metrics.getContext();
      for (Edge dart : metrics.getGraph().getEdges()) {
        Edge edge = context.toLayoutEdge(dart);
        Integer cost = costOf(edge);
        if (cost != null) {
          costs.put2(edge, cost);
        }
      }
      stage.setBendCosts(costs);
    }
    stage.finish();
  }

  private Integer costOf(Edge edge) {
    if (layering != null) {
      if (layering.isBoundary(edge)) {
        return Integer.valueOf(orthogonal ? 3 : 1);
      }
      if (layering.isFixed(edge)) {
        return Integer.valueOf(0);
      }
    }
    if (recursiveEnabled && layerAssigner != null) {
      DataNode source = layerAssigner.getDataNode(edge.source());
      DataNode target = layerAssigner.getDataNode(edge.target());
      DefaultTreeNode lca = TreeAlgorithms.lowestCommonAncestor(source, target);
      if (lca != null && lca.getDepth() > 0) {
        return Integer.valueOf(1 + lca.getDepth());
      }
    }
    return null;
  }
}
