package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.GroupNode;
import com.syvoto.ylafc.layout2.grid.BlockLayout.Block;
import com.syvoto.ylafc.layout2.grid.BlockLayout.Offset;

/**
 * The grid plan that a {@link SweepLineBuilder} fills: the solver that holds the rows, the columns
 * and the border blocks of the partition grid.
 */
final class LayoutPlan {
  final GridLayoutSolver solver;

  LayoutPlan(@Nonnull GridLayoutSolver solver) {
    this.solver = solver;
  }

  /**
   * The blocks that the cells of a grid share: the offset that moves along with them, the group
   * hierarchy (null if there is none) and the block of each node, by node index.
   */
  static final class CellSource {
    private final Offset root;
    private final ChainIndex group;
    private final Block[] cells;

    CellSource(@Nonnull Offset root, ChainIndex group, @Nonnull Block[] cells) {
      this.root = root;
      this.group = group;
      this.cells = cells;
    }

    Offset getRoot() {
      return root;
    }

    ChainIndex getGroup() {
      return group;
    }

    Block[] getCells() {
      return cells;
    }
  }

  /**
   * One block as a node of the layout: its bounds are those of the block, and moving it moves the
   * block. It is fixed if the block is.
   */
  static final class Entry extends GroupNode implements GroupPlacement.Group {
    final Block cell;

    Entry(@Nonnull Graph graph, @Nonnull Block cell) {
      super(graph, cell.node, cell.info.fixed);
      this.cell = cell;
    }

    @Override
    public Graph getChildNodes() {
      return getGraph();
    }

    @Override
    public Node getParentNode() {
      return getNode();
    }

    @Override
    public boolean getTag() {
      return isFixed();
    }

    @Override
    @Nonnull
    public Rectangle getPosition() {
      // the block stores its center
      return new Rectangle(cell.x - cell.width / 2, cell.y - cell.height / 2, cell.width, cell.height);
    }

    @Override
    public void setPosition(@Nonnull Rectangle bounds) {
      cell.x = bounds.x + bounds.width / 2;
      cell.y = bounds.y + bounds.height / 2;
    }

    /** A block keeps its size: it is neither expanded nor collapsed. */
    @Override
    public boolean isExpandable() {
      return false;
    }

    @Override
    public boolean isCollapsible() {
      return false;
    }
  }
}
