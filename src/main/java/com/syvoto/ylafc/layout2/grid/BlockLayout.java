package com.syvoto.ylafc.layout2.grid;

import com.syvoto.ylafc.graph.Node;

/**
 * The blocks of a grid layout: each node of the graph is a block with its centre and size, and its
 * place in the grid.
 */
public final class BlockLayout {

  private BlockLayout() {
  }

  /** The place of a block in the grid: its row and column, and whether it keeps its position. */
  public static final class Placement {
    public int row = -1;
    public int column = -1;
    public boolean fixed;
    /** Whether the row and column come from the grid cell given for the node. */
    public boolean placed;
  }

  /**
   * One node as a block: x and y are its centre. A dummy block stands for a row or column border
   * instead of a node of the graph.
   */
  public static final class Block {
    public Node node;
    public final Placement info = new Placement();
    public double x;
    public double y;
    public double width;
    public double height;
    public boolean dummy;
  }

  /** An offset in the plane, moved along with the blocks of a group. */
  public static final class Offset {
    public double x;
    public double y;
  }
}
