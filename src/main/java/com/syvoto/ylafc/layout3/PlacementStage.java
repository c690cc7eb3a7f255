package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.placement.EdgeRouter;
import com.syvoto.ylafc.util.NodeList;

/**
 * Placement stage whose step routes the edges at its anchor node with an {@link EdgeRouter}.
 */
class PlacementStage extends PlacementStageBase {

  PlacementStage(NodeList<Node> origin, Graph graph, double minGapHorizontal, double minGapVertical, boolean isInSwimlane) {
    super(origin, graph, minGapHorizontal, minGapVertical, isInSwimlane);
  }

  @Override
  OrderingStage newStep() {
    return new PlacementStep(this);
  }

  /**
   * Step that marks the anchor node for the edge router, runs the router with the owner's gaps
   * and removes the marker again.
   */
  static class PlacementStep extends OrderingStage {
    private final PlacementStage owner;

    @Override
    protected void build(Graph graph) {
      Node anchor = owner.findAnchor(graph, this);
      // Only the anchor tests as affected, so the router reroutes just the edges at that node. The
      // marker must be registered before applyLayout reads it.
      graph.getDataRegistry().register(Boolean.class, EdgeRouter.AFFECTED_NODES_KEY, candidate -> candidate.equals(anchor), null);
      EdgeRouter router = new EdgeRouter();
      // The gaps are truncated to whole numbers, so 7.9 becomes 7.
      router.setHorizontalGap((int)owner.minGapHorizontal);
      router.setVerticalGap((int)owner.minGapVertical);
      router.applyLayout(graph);
      // Removes the marker again so the key does not stay bound to this step's anchor after the
      // step.
      graph.getDataRegistry().remove(EdgeRouter.AFFECTED_NODES_KEY);
    }

    PlacementStep(PlacementStage owner) {
      this.owner = owner;
    }
  }
}
