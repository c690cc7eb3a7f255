package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Positioners compute where the nodes of a shape constraint go on the outline of their shape.
 */
final class Positioners {

  private Positioners() {
  }

  /**
   * What a positioner works on: the nodes of the shape in their order and the cell (centre) of
   * each node.
   */
  static final class PositionerSettings {
    private final NodeList<Node> nodes;
    private final Map<Node, GridCell.Entry> cells;

    PositionerSettings(NodeList<Node> nodes, Map<Node, GridCell.Entry> cells) {
      this.nodes = nodes;
      this.cells = cells;
    }
  }

  /**
   * Computes the node centres on the outline of its shape; subclasses tell the outline.
   */
  abstract static class Positioner {
    protected final NodeShape.AspectShape shape;
    protected final NodeList<Node> nodes;
    private final Map<Node, GridCell.Entry> cells;

    Positioner(NodeShape.AspectShape shape, PositionerSettings settings) {
      this.shape = shape;
      this.nodes = settings.nodes;
      this.cells = settings.cells;
    }

    /** The current cell of the node, null for a node the settings do not hold. */
    protected final GridCell.Entry getCell(Node node) {
      return cells.get(node);
    }

    /**
     * The new centres of the nodes, in the order of the nodes, around the given centre with the
     * given vertical and horizontal radius.
     */
    protected abstract ArrayList<Point> computeNodePositions(@Nonnull Point center, double vRadius,
        double hRadius, byte orientation);
  }
}
