package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * The stage of a group substructure: the group node (the first node of the list) and its
 * children. The children are placed in a compact grid and the group node is sized to enclose them
 * with the base spacing as border.
 */
class GeometryUtils extends ProxyNodeLayouter {

  private final double spacing;

  GeometryUtils(NodeList<Node> group, Graph graph, LayoutContext3 config) {
    super(group, graph);
    this.spacing = NodeGeometry.getBaseSpacing(config);
  }

  @Override
  OrderingStage getRouter() {
    final Node groupNode = nodes.first();
    return new OrderingStage() {
      @Override
      protected void build(Graph copy) {
        Node root = copyOf(groupNode);
        NodeList<Node> children = new NodeList<>();
        for (Node n : copy.getNodes()) {
          if (n != root) {
            children.add(n);
          }
        }
        if (children.isEmpty()) {
          return;
        }
        GridLayouter grid = new GridLayouter();
        grid.setSpacing(spacing);
        // the group node is taken out while the grid places the children
        GraphEditor editor = new GraphEditor(copy);
        editor.removeNodeWithEdges(root);
        grid.build(copy);
        editor.clear();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Node n : children) {
          minX = Math.min(minX, n.getLayout().getX());
          minY = Math.min(minY, n.getLayout().getY());
          maxX = Math.max(maxX, n.getLayout().getX() + n.getLayout().getWidth());
          maxY = Math.max(maxY, n.getLayout().getY() + n.getLayout().getHeight());
        }
        root.getLayout().setBounds(new Rectangle(minX - spacing, minY - spacing,
            maxX - minX + 2 * spacing, maxY - minY + 2 * spacing));
      }
    };
  }
}
