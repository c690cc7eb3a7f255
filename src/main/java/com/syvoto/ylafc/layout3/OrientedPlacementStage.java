package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree substructure stage of the ORIENTED tree style: the tree hangs top to bottom from its anchor
 * node, one layer per depth, each parent centred above its children.
 */
class OrientedPlacementStage extends PlacementStageBase {

  OrientedPlacementStage(NodeList<Node> nodes, Graph graph, double minGapHorizontal, double minGapVertical,
      boolean isInSwimlane) {
    super(nodes, graph, minGapHorizontal, minGapVertical, isInSwimlane);
  }

  @Override
  OrderingStage newStep() {
    return new LayeredStep(this);
  }

  /** Places the copy of the tree in layers below the anchor. */
  static class LayeredStep extends OrderingStage {
    private final OrientedPlacementStage owner;
    private Map<Node, List<Node>> children;
    private final Map<Node, Double> widths = new HashMap<>();

    LayeredStep(OrientedPlacementStage owner) {
      this.owner = owner;
    }

    @Override
    protected void build(Graph graph) {
      Node root = owner.findAnchor(graph, this);
      if (root == null) {
        return;
      }
      children = owner.childrenOf(graph, root, true);

      // the layers in breadth-first order and the height of each
      List<List<Node>> layers = new ArrayList<>();
      Map<Node, Integer> depth = new HashMap<>();
      List<Node> current = new ArrayList<>();
      current.add(root);
      depth.put(root, 0);
      while (!current.isEmpty()) {
        layers.add(current);
        List<Node> next = new ArrayList<>();
        for (Node v : current) {
          for (Node c : children.get(v)) {
            depth.put(c, layers.size());
            next.add(c);
          }
        }
        current = next;
      }
      double[] layerY = new double[layers.size()];
      double y = 0;
      double previousHalf = 0;
      for (int i = 0; i < layers.size(); i++) {
        double half = 0;
        for (Node v : layers.get(i)) {
          half = Math.max(half, v.getLayout().getHeight() * 0.5);
        }
        if (i > 0) {
          y += previousHalf + owner.minGapVertical + half;
        }
        layerY[i] = y;
        previousHalf = half;
      }

      subtreeWidth(root);
      place(root, 0, layerY, depth);
      // Nodes the tree does not reach (none in a connected block) go to the right of it.
      double x = widths.get(root) + owner.minGapHorizontal;
      for (Node v : graph.nodes()) {
        if (!children.containsKey(v)) {
          v.getLayout().setCenter(x + v.getLayout().getWidth() * 0.5, 0);
          x += v.getLayout().getWidth() + owner.minGapHorizontal;
        }
      }
      PlacementStageBase.straightenEdges(graph);
    }

    /** The width of the subtree of v: its own width or that of its children side by side. */
    private double subtreeWidth(Node v) {
      double sum = 0;
      List<Node> list = children.get(v);
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) {
          sum += owner.minGapHorizontal;
        }
        sum += subtreeWidth(list.get(i));
      }
      double width = Math.max(v.getLayout().getWidth(), sum);
      widths.put(v, width);
      return width;
    }

    /** Places the subtree of v in the strip that starts at left; v is centred above its children. */
    private void place(Node v, double left, double[] layerY, Map<Node, Integer> depth) {
      double width = widths.get(v);
      List<Node> list = children.get(v);
      double childrenWidth = 0;
      for (int i = 0; i < list.size(); i++) {
        childrenWidth += widths.get(list.get(i)) + (i > 0 ? owner.minGapHorizontal : 0);
      }
      double x = left + (width - childrenWidth) * 0.5;
      double firstCenter = 0;
      double lastCenter = 0;
      for (int i = 0; i < list.size(); i++) {
        Node c = list.get(i);
        place(c, x, layerY, depth);
        if (i == 0) {
          firstCenter = c.getLayout().getCenterX();
        }
        lastCenter = c.getLayout().getCenterX();
        x += widths.get(c) + owner.minGapHorizontal;
      }
      double centerX = list.isEmpty() ? left + width * 0.5 : (firstCenter + lastCenter) * 0.5;
      v.getLayout().setCenter(centerX, layerY[depth.get(v)]);
    }
  }
}
