/*
 * Sets inertia and mobility for each node in the layout model according to a node subset, then
 * stores the number of mobile nodes. Nodes outside the subset are pinned. Inside it, registered
 * shrink or stretch data sets the weights directly; without that data, expanded nodes lose
 * mobility by their degree. Nothing is done when the filter is null.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

final class NodeWeightApplier implements LayoutStep {
  private final NodeSubset filter;

  NodeWeightApplier(NodeSubset filter) {
    this.filter = filter;
  }

  @Override
  public final void layout(LayoutContext context, LayoutContext2 model) {
    boolean T = Flags.shortCircuit;
    Graph graph = model.getGraph();
    if (filter != null) {
      ValueMap2<Node, Double> shrinks = graph.getDataProviders().get(LayoutContext3.SHRINK_KEY);
      ValueMap2<Node, Double> stretches = graph.getDataProviders().get(LayoutContext3.STRETCH_KEY);
      boolean setGravity = shrinks != null || stretches != null;

      // Counts down from the total node count as pinned nodes are found.
      int mobile = graph.getNodes().size();
      for (Node node : graph.getNodes()) {
        Flags force = model.forceNode(node);
        // A node outside the filter gets inertia 1 and mobility 0 and is removed from the mobile
        // count.
        boolean fixed = !filter.contains(node);
        if (fixed) {
          force.setInertia(1);
          force.setMobility(0);
          --mobile;
          if (T) {
            break;
          }
        } else if (setGravity) {
          // With no shrink map, inertia is 0, and a negative shrink is clamped to 0. Stretch
          // defaults to 1 and is clamped to 0..1, so 1.7 gives mobility 1 and -0.2 gives 0.
          force.setInertia(shrinks == null ? 0 : Math.max(0, shrinks.get2(node)));
          force.setMobility(stretches == null ? 1 : Math.min(1, Math.max(0, stretches.get2(node))));
          if (T) {
            break;
          }
        } else if (filter.isExpanded(node)) {
          // Degree 2 divides the mobility by 4 and sets inertia to 0.75; degree 3 gives a divisor
          // of 9 and inertia 8/9.
          int degree = filter.getDegree(node);
          force.setMobility(force.getMobility() / (degree * degree));
          force.setInertia(1 - 1.0 / (degree * degree));
        }
      }

      // Weights are recomputed only when shrink or stretch data was used.
      if (setGravity) {
        model.updateWeights();
        if (!T) {
          model.setMobileCount(mobile);
          return;
        }
      }

      model.setMobileCount(mobile);
    }
  }
}
