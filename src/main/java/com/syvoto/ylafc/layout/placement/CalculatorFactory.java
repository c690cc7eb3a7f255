package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Chooses the placement style of each node for the compact placer. The subtrees are measured
 * bottom-up; each node takes, among the styles its stack type allows, the one whose subtree comes
 * closest to a square (see {@link StylePlacer#extent}). Stack types (see StackingEngine): 1 = the
 * node has an assistant child ({@link LayoutStyle2#ASSISTANT}), 3 = a single child (a row), 2 and 5
 * = at least four children that are all leaves (also {@link LayoutStyle2#VERTICAL_LEAFS}), others a
 * row or a column.
 */
final class CalculatorFactory {

  /**
   * Measures the trees below the given roots (and any other tree of the graph) and returns the state
   * that holds the chosen style of each node; the marked nodes (the spacers) count as placed.
   */
  @Nonnull
  LayoutState create(@Nonnull Graph graph, @Nonnull NodeList<Node> roots, @Nonnull ValueMap2<Node, Boolean> marked,
      @Nonnull ValueMap2<Node, Integer> stackTypes, @Nonnull Flags flags) {
    LayoutState state = new LayoutState(graph, marked, flags);
    Map<Node, double[]> sizes = new IdentityHashMap<>();
    for (Node root : roots) {
      measure(root, state, stackTypes, sizes);
    }
    for (Node n : graph.getNodes()) {
      if (n.getInDegree() == 0 && !sizes.containsKey(n)) {
        measure(n, state, stackTypes, sizes);
      }
    }
    state.setReady(true);
    return state;
  }

  private static void measure(Node root, LayoutState state, ValueMap2<Node, Integer> stackTypes,
      Map<Node, double[]> sizes) {
    // post order: every child is measured before its parent
    List<Node> order = new ArrayList<>();
    ArrayDeque<Node> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      Node u = stack.pop();
      order.add(u);
      for (Edge e = u.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        stack.push(e.getTarget());
      }
    }
    for (int i = order.size() - 1; i >= 0; i--) {
      Node u = order.get(i);
      int k = u.getOutDegree();
      double[] widths = new double[k];
      double[] heights = new double[k];
      int j = 0;
      for (Edge e = u.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        double[] s = sizes.get(e.getTarget());
        widths[j] = s[0];
        heights[j] = s[1];
        j++;
      }
      double w = u.getLayout().getWidth();
      double h = u.getLayout().getHeight();
      LayoutStyle2 best = LayoutStyle2.HORIZONTAL;
      double[] bestSize = StylePlacer.extent(best, w, h, widths, heights);
      if (k > 0) {
        Integer type = stackTypes.get2(u);
        LayoutStyle2[] candidates;
        switch (type != null ? type : 0) {
          case 1:
            candidates = new LayoutStyle2[] {LayoutStyle2.ASSISTANT};
            break;
          case 3:
            candidates = new LayoutStyle2[] {LayoutStyle2.HORIZONTAL};
            break;
          case 2:
          case 5:
            candidates = new LayoutStyle2[] {LayoutStyle2.VERTICAL_LEAFS, LayoutStyle2.HORIZONTAL, LayoutStyle2.VERTICAL};
            break;
          default:
            candidates = new LayoutStyle2[] {LayoutStyle2.HORIZONTAL, LayoutStyle2.VERTICAL};
            break;
        }
        double bestRatio = Double.MAX_VALUE;
        for (LayoutStyle2 style : candidates) {
          // the assistants stand in pairs beside the bus, like two columns of leaves
          LayoutStyle2 measured = style == LayoutStyle2.ASSISTANT ? LayoutStyle2.VERTICAL_LEAFS : style;
          double[] size = StylePlacer.extent(measured, w, h, widths, heights);
          double ratio = Math.max(size[0], size[1]) / Math.max(1e-9, Math.min(size[0], size[1]));
          if (ratio < bestRatio) {
            bestRatio = ratio;
            best = style;
            bestSize = size;
          }
        }
      }
      state.setStyle(u, best);
      sizes.put(u, bestSize);
    }
  }
}
