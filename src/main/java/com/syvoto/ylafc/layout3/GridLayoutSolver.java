package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.grid.BlockLayout.Block;
import com.syvoto.ylafc.layout2.grid.BlockLayout.Offset;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Utility class to solve a grid layout problem.
 */
final class GridLayoutSolver
{
  /** Creates a solver for the grid layout problem inferred from the graph. */
  static GridLayoutSolver create(final Graph graph) {
    // Dummy rows and columns must exist before arrange() runs, because the block array passed
    // there is indexed by their node indices.
    GridLayoutSolver solver = new GridLayoutSolver(graph);
    solver.init();
    return solver;
  }

  /**
   * Invisible nodes are used to represent rows and columns.
   * We need dummy nodes for the columns and rows of the grid.
   * There is one more column and row dummy than actual columns and rows.
   * The dummy node representing column/row i is at the top/left edge of the column/row.
   * The dummy node representing column/row i+1 is at the bottom/right of the column/row.
   */
  private Node[] columnDummies, rowDummies;
  private PartitionGrid gridInfo;
  private ValueMap2<Node, PartitionGrid.GridCell> portMap;
  private final Graph graph;
  HashSet<Node> dummyNodes = new HashSet<>();
  ArrayList<Block>[][] cellBlocks;
  private Block[] blocks;
  int columnCount, rowCount;
  private final NodeList<Edge> newEdges = new NodeList<>();
  PartitionGrid.NodeOrder[] rowInfos;
  PartitionGrid.Column[] columnInfos;
  
  private GridLayoutSolver(Graph graph) {
    this.graph = graph;
  }

  /**
   * Row dummies are created before column dummies. Each array has one more entry than there are
   * rows or columns, so band i lies between dummy i and dummy i+1.
   */
  private void init() {
    this.gridInfo = EdgePaths.getLayout(this.graph);
    this.portMap = this.graph.getDataProvider().get(PartitionGrid.GRID_KEY);

    columnCount = this.gridInfo.getColumns().size();
    rowCount = this.gridInfo.getRows().size();
    columnDummies = new Node[columnCount + 1];
    rowDummies = new Node[rowCount + 1];

    cellBlocks = new ArrayList[rowCount][columnCount];

    rowInfos = new PartitionGrid.NodeOrder[rowCount];
    columnInfos = new PartitionGrid.Column[columnCount];

    ProxyFactory key = graph.getDataProvider().find(ProxyFactory.FACTORY_KEY);
    for (int i = 0; i < rowCount + 1; i++) {
      final Node dummy = LayoutContext3.create(graph, key, true, true);
      // Dummies have empty size, so only their position matters.
      dummy.getShape().setSize(SizeD.EMPTY_SIZE);
      dummyNodes.add(dummy);
      rowDummies[i] = dummy;
    }
    for (int j0 = 0; j0 < columnCount + 1; j0++) {
      final Node dummy = LayoutContext3.create(graph, key, true, true);
      dummy.getShape().setSize(SizeD.EMPTY_SIZE);
      dummyNodes.add(dummy);
      columnDummies[j0] = dummy;
    }
  }

  /**
   * Computes the minimum size for each cell based solely on the area of elements in the cell
   * and returns the result as an array indexed by row and column.
   */
  private double[][] computeWeights(ChainIndex chains) {
    // Worked example: a cell holding a 10x10 block and a 20x5 block sums 200 in area, so its
    // weight is sqrt(200) * 2, about 28.3.
    double[][] weights = new double[rowCount][columnCount];
    
    // Determine the nodes from the interior that are in the grid
    Iterator iter = graph.getNodes().iterator();
    while (iter.hasNext()) {
      Node node = (Node)iter.next();
      // Dummy blocks, nodes without a cell and nodes with an empty cell get no cell coordinates
      // and add no weight.
      if (blocks[node.getIndex()].dummy) {
        continue;
      }
      final PartitionGrid.GridCell cell = portMap.get2(node);
      if (cell == null) {
        continue;
      }
      if (cell.isEmpty()) {
        continue;
      }
      Block block = blocks[node.getIndex()];
      block.info.row = cell.getRow().getIndex();
      block.info.column = cell.getColumn().getIndex();
      
      // Chain nodes do not add to the area of their cell
      if (chains == null || !chains.isInChain(block.node)) {
        weights[block.info.row][block.info.column] += block.width * block.height;
      }
    }

    // Turn the accumulated areas into side lengths
    for (int i = 0; i < rowCount; i++) {
      for (int j0 = 0; j0 < columnCount; j0++) {
        weights[i][j0] = Math.sqrt(weights[i][j0]) * 2;
      }
    }
    
    return weights;
  }

  /**
   * Arranges a grid layout problem.
   */
  final void arrange(
      Block[] blockArray,
      SeededRandom random,
      ChainIndex chains)
  {
    blocks = blockArray;

    // Cell lists are rebuilt on every call, so blocks from an earlier arrange() do not carry over.
    for (int i0 = 0; i0 < rowCount; i0++) {
      for (int j0 = 0; j0 < columnCount; j0++) {
        cellBlocks[i0][j0] = new ArrayList<Block>();
      }
    }

    int i = 0;
    for (PartitionGrid.NodeOrder info : this.gridInfo.getRows()) {
      rowInfos[i++] = info;
    }
    
    i = 0;
    for (PartitionGrid.Column info : this.gridInfo.getColumns()) {
      columnInfos[i++] = info;
    }
    
    // The order matters. assignCells fills cellBlocks, which createEdges and computePositions
    // read, and perturbPositions needs the dummy positions that computePositions sets.
    assignCells();
    createEdges();
    computePositions(chains);
    perturbPositions(random);
  }

  /**
   * Computes the positions of the row and column dummies.
   */
  private void computePositions(ChainIndex chains) {
    double[][] weights = computeWeights(chains);
    double[] rowWeights = new double[rowCount];
    double[] columnWeights = new double[columnCount];
 
    // A row's weight is the largest of its cells' weights and its leading gap + size + trailing
    // gap. Example: cells 28 and 10 with gaps 5 + 20 + 5 give 30. Columns use start + size + gap
    // in the same way.
    for (int i = 0; i < rowCount; i++) {
      PartitionGrid.NodeOrder info = rowInfos[i];
      double offset = info.getLeadingInset() + info.getSize() + info.getTrailingInset();

      for (int j0 = 0; j0 < columnCount; j0++) {
        PartitionGrid.Column infoColumn = columnInfos[j0];

        double tmpEndColumn = Math.max(weights[i][j0], infoColumn.getLeadingInset() + infoColumn.getSize() + infoColumn.getTrailingInset());
        rowWeights[i] = Math.max(Math.max(weights[i][j0], offset), rowWeights[i]);
        columnWeights[j0] = Math.max(tmpEndColumn, columnWeights[j0]);
      }
    }
    
    // Place the row dummies
    double minY = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (int i0 = 0; i0 < rowCount + 1; i0++) {
      Block block = getRowBlock(i0);
      block.info.row = i0;
      
      if (i0 > 0) {
        // Advance by the weight of the row above this dummy.
        minY += rowWeights[i0 - 1];
      }
      
      double[] bounds = null;
      if (i0 < rowCount) {
        // Pulls the dummy up to the top of the first non-fixed block in the row. An empty row
        // returns {MAX_VALUE, -MAX_VALUE} and changes nothing.
        bounds = getRangeBounds(i0, true);
        minY = Math.min(bounds[0], minY);
      }
      
      // Ensure that the current block does not overlap the blocks of the previous rows
      minY = Math.max(minY, maxY);
      // No row so far had non-fixed blocks, so start at 0.
      if (minY == Double.MAX_VALUE) {
        minY = 0;
      }
      block.y = minY;
      // The last dummy (index rowCount) has no row below it and never extends maxY.
      if (bounds != null && bounds[1] > maxY) {
        maxY = bounds[1];
      }
    }

    // Place the column dummies
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    for (int j0 = 0; j0 < columnCount + 1; j0++) {
      Block block = getColumnBlock(j0);
      block.info.column = j0;
      
      if (j0 > 0) {
        minX += columnWeights[j0 - 1];
      }
      
      double[] bounds = null;
      if (j0 < columnCount) {
        bounds = getRangeBounds(j0, false);
        minX = Math.min(bounds[0], minX);
      }
      
      minX = Math.max(minX, maxX);
      if (minX == Double.MAX_VALUE) {
        minX = 0;
      }
      block.x = minX;
      if (bounds != null && bounds[1] > maxX) {
        maxX = bounds[1];
      }
    }
  }

  /**
   * Computes the range bounds of the blocks within the row / column that are not fixed.
   * @param index The row/column index.
   * @param row Whether the range is row or column.
   */
  private double[] getRangeBounds(int index, boolean row) {
    // For rows the result is a y range and for columns an x range, despite the variable names.
    // Block x and y are centers, so half the size is added on each side.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    
    if (row) {
      for (int j = 0; j < cellBlocks[index].length; j++) {
        ArrayList<Block> list = cellBlocks[index][j];
        for (int i = 0; i < list.size(); i++) {
          Block block = list.get(i);
          
          // Skip fixed blocks
          if (block.info.fixed) {
            continue;
          }

          minX = Math.min(minX, block.y - block.height * 0.5);
          maxX = Math.max(maxX, block.y + block.height * 0.5);
        }
      }
    } else {
      for (int i = 0; i < cellBlocks.length; i++) {
        ArrayList<Block> list = cellBlocks[i][index];
        for (int j = 0; j < list.size(); j++) {
          Block block = list.get(j);
          
          // Skip fixed blocks
          if (block.info.fixed) {
            continue;
          }

          minX = Math.min(minX, block.x - block.width * 0.5);
          maxX = Math.max(maxX, block.x + block.width * 0.5);
        }
      }
    }
    return new double[] { minX, maxX };
  }

  /**
   * Assigns the blocks to the cells they belong to.
   */
  private void assignCells() {
    final Iterator iter = graph.getNodes().iterator();
    while (iter.hasNext()) {
      Node tmpNode = (Node)iter.next();
      if (blocks[tmpNode.getIndex()].dummy) {
        continue;
      }
      final PartitionGrid.GridCell cell = portMap.get2(tmpNode);
      if (cell == null) {
        continue;
      }
      if (cell.isEmpty()) {
        continue;
      }
      
      Block block = blocks[tmpNode.getIndex()];
      block.info.row = cell.getRow().getIndex();
      block.info.column = cell.getColumn().getIndex();
      block.info.placed = true;
      // This is the only place that fills cellBlocks, so getRangeBounds, createEdges and
      // perturbPositions see only blocks that have a non-empty cell.
      cellBlocks[block.info.row][block.info.column].add(block);
    }
  }

  /**
   * Places the fixed blocks at random positions within their cells.
   */
  private void perturbPositions(SeededRandom random) {
    for (int i = 0; i < rowCount; i++) {
      Block block1 = getRowBlock(i);
      Block block2 = getRowBlock(i + 1);
      
      for (int j0 = 0; j0 < columnCount; j0++) {
        PartitionGrid.NodeOrder info = rowInfos[i];
        PartitionGrid.Column infoColumn = columnInfos[j0];

        Block columnBlock1 = getColumnBlock(j0);
        Block columnBlock2 = getColumnBlock(j0 + 1);
        // The usable range is the band width minus the gap, counted from columnBlock1.x + size.
        double xRange = columnBlock2.x - columnBlock1.x - infoColumn.getTrailingInset();
        double yRange = block2.y - block1.y - info.getTrailingInset();
        
        ArrayList<Block> list = cellBlocks[i][j0];
        for (int i0 = 0; i0 < list.size(); i0++) {
          Block tmpBlock = list.get(i0);
          if (!tmpBlock.info.fixed) {
            continue;
          }

          // The max keeps the bound at least 1 when the range is zero or negative. Example: xRange
          // 12.7 gives a bound of 13.
          tmpBlock.x = columnBlock1.x + infoColumn.getSize() + random.nextInt(Math.max(1, (int) xRange + 1));
          tmpBlock.y = block1.y + info.getSize() + random.nextInt(Math.max(1, (int) yRange + 1));
        }
      }
    }
  }

  /**
   * Connects the nodes without edges to the other nodes of the same cell.
   */
  private void createEdges()
  {
    for (int i = 0; i < rowCount; i++) {
      for (int j0 = 0; j0 < columnCount; j0++) {
        ArrayList<Block> list = cellBlocks[i][j0];

        if (list.isEmpty()) {
          continue;
        }
        
        // Blocks without edges collect in fixedList, and connected blocks serve as anchors.
        ArrayList<Node> fixedList = new ArrayList<>();
        ArrayList<Node> members = new ArrayList<>();
        for (int i0 = 0; i0 < list.size(); i0++) {
          Block block = list.get(i0);
          if (block.node.degree() == 0) {
            fixedList.add(block.node);
          } else {
            members.add(block.node);
          }
        }
        
        // If no anchor node was found, use the first node without edges
        if (members.isEmpty()) {
          members.add(fixedList.get(0));
        }
        
        for (int i0 = 0; i0 < fixedList.size(); i0++) {
          // Unconnected nodes are spread round-robin over the anchors. With 2 anchors and 5 nodes
          // the anchors used are 0, 1, 0, 1, 0.
          Edge edge = this.graph.createEdge(members.get(i0 % members.size()), fixedList.get(i0), null, Side.AFTER, null, Side.AFTER);
          // Recorded so that removeFromGraph can delete exactly the inserted edges.
          this.newEdges.add(edge);
        }
      }
    }
  }

  /**
   * Returns the column block for the given index.
   */
  final Block getColumnBlock(int i) {
    Node dummy = columnDummies[i];
    // Valid only after arrange() has set blocks. The index must lie in 0..columnCount.
    return blocks[dummy.getIndex()];
  }
  
  /**
   * Returns the row block for the given index.
   */
  final Block getRowBlock(int i) {
    Node dummy = rowDummies[i];
    return blocks[dummy.getIndex()];
  }

  /**
   * Removes all dummy nodes and the edges that we inserted
   * from the graph 
   */
  final void removeFromGraph() {
    // Removes every row and column dummy created in init and every edge created in createEdges.
    for (int i = 0; i < rowDummies.length; i++) {
      this.graph.remove(rowDummies[i]);
    }
    
    for (int i = 0; i < columnDummies.length; i++) {
      this.graph.remove(columnDummies[i]);
    }
    
    for (Edge edge : this.newEdges) {
      this.graph.remove(edge);
    }
  }

  /**
   * A grid cell that holds a group of blocks.
   */
  static class GridBlock extends AbstractGridLayout.GridCell {
    private final ArrayList<Block> members = new ArrayList<>();
    private final Offset groupBounds;
    private final ChainIndex groupMembership;
    private final Block[] blockArray;

    GridBlock(int row, int column, Offset offset, ChainIndex chains, Block[] blocks) {
      super(row, column);
      groupBounds = offset;
      groupMembership = chains;
      blockArray = blocks;
    }

    @Override
    public Object getUserData() {
      return blockArray;
    }

    @Override
    public boolean isVacant() {
      return members.isEmpty();
    }

    final void addMember(Block block) {
      members.add(block);
    }

    @Override
    @Nonnull
    public Rectangle getPosition() {
      return computeBounds(members);
    }
    
    @Override
    public void setPosition(@Nonnull Rectangle newBounds) {
      super.setPosition(newBounds);
      
      // The old bounds must be read before any member moves, since they are derived from the
      // members' current positions.
      Rectangle oldBounds = computeBounds(members);
      
      double centerX = oldBounds.x + oldBounds.width / 2;
      double centerY = oldBounds.y + oldBounds.height / 2;
      double translateX = newBounds.x + newBounds.width / 2 - centerX;
      double translateY = newBounds.y + newBounds.height / 2 - centerY;
      // groupBounds advances by the translation once per member and once more for each node in a
      // member's chain. Example: 3 members moved by 4 in x add 12 before chains.
      this.groupBounds.x += translateX * members.size();
      this.groupBounds.y += translateY * members.size();
      for (int i = 0; i < members.size(); i++) {
        Block block = members.get(i);
        block.x += translateX;
        block.y += translateY;
        
        if (groupMembership != null && groupMembership.contains(block.node)) {
          Iterator iter = groupMembership.getChain(block.node).iterator();
          while (iter.hasNext()) {
            Node node = (Node)iter.next();
            // Chain nodes move with their member, so the chain keeps its shape relative to the
            // cell.
            blockArray[node.getIndex()].x += translateX;
            blockArray[node.getIndex()].y += translateY;
            this.groupBounds.x += translateX;
            this.groupBounds.y += translateY;
          }
        }
      }
    }

    @Override
    public double getY() {
      return 0;
    }

    @Override
    public double getHalfWidth() {
      return 0;
    }

    @Override
    public double getWidth() {
      return 0;
    }

    @Override
    public double getHeight() {
      return 0;
    }
    
    private @Nonnull Rectangle computeBounds(ArrayList<Block> list) {
      // With an empty list the result has x = Double.MAX_VALUE and a width of negative infinity.
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for (int i = 0; i < list.size(); i++) {
        Block block = list.get(i);
        minX = Math.min(block.x - block.width / 2, minX);
        maxX = Math.max(block.x + block.width / 2, maxX);
        minY = Math.min(block.y - block.height / 2, minY);
        maxY = Math.max(block.y + block.height / 2, maxY);
      }
     
      return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }
  }
  
 /**
  * A grid element that wraps a single block.
  */
  static class GridBlockNode extends AbstractGridLayout.GridBorder {
    private final Block block;

    GridBlockNode(int index, Block b) {
      super(index);
      this.block = b;
    }

    @Override
    public Object getUserData() {
      return block;
    }

    @Override
    @Nonnull
    public Rectangle getPosition() {
      // The block stores its center, and the box converts it to the top-left corner.
      return new Rectangle(block.x - block.width / 2, block.y - block.height / 2, block.width, block.height);
    }
    
    @Override
    public void setPosition(@Nonnull Rectangle bounds) {
      // Converts the box back to a center. The block's size is left unchanged.
      block.x = bounds.x + bounds.width / 2;
      block.y = bounds.y + bounds.height / 2;
    }

    @Override
    public double getY() {
      return 0;
    }

    @Override
    public double getHalfWidth() {
      return 0;
    }

    @Override
    public double getWidth() {
      return 0;
    }

    @Override
    public double getHeight() {
      return 0;
    }
  }
}
