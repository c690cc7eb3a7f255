package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lays out the blocks given by the chains of a {@link ChainIndex} one after another
 * and arranges the blocks afterwards.
 */
@Deprecated
@ApiMarker
public final class LayerBlockLayouter extends EdgeRoutingConfig {
  /**
   * Reconfigured from the current spacing and mode at the start of every doLayout call, then used
   * to measure the children of each chain root.
   */
  private final NodeAligner nodeAligner = new NodeAligner();

  /**
   * @param layoutContext the layout context, may be {@code null}
   */
  public LayerBlockLayouter(@Nullable LayoutContext layoutContext) {
    super(layoutContext);
  }

  /**
   * Assigns the index of its block to each node and returns the number of blocks.
   */
  private int assignBlockIndices(@Nonnull Graph graph, @Nonnull ChainIndex chainIndex, @Nonnull EdgeIndex edgeIndex, @Nonnull ValueMap2<Node, Integer> blocks) {
    final int noBlock = -1;

    NodeList<Node> roots = CollectionUtils2.collect(Node.class, chainIndex.expand(chainIndex.getRoots()));
    roots.normalize();

    // The map is created with default 0, which would read as block 0, so every node is preset to
    // -1 for numberChainNodes to see it as unassigned.
    for (Node node : graph.getNodes()) blocks.put2(node, noBlock);
    int chainID = 0;
    for (Node root : roots) {
      // Only a root with children and no predecessors or successors in the edge index opens a
      // block of its own.
      if (!chainIndex.hasChildren(root)) continue;
      if (edgeIndex.getPredecessors(root).size != 0) continue;
      if (edgeIndex.getSuccessors(root).size != 0) continue;
      int num = numberChainNodes(chainIndex, root, blocks, chainID);
      // The ID advances only when a chain claimed nodes, so block IDs stay dense from 0 to the
      // returned count minus one, as the arrays in doLayout require.
      if (num != 0) {
        chainID++;
      }
    }
    //the elements that were not yet added to a block form one more block
    if (numberChainNodes(chainIndex, null, blocks, chainID) > 0) {
      chainID++;
    }
    return chainID;
  }

  /**
   * Gives blockID to every still unassigned child and, depth first, to its descendants, and
   * returns how many nodes it assigned. An assigned child is skipped with its whole subtree, so a
   * node reachable from two roots keeps the first block.
   */
  final int numberChainNodes(ChainIndex chainIndex, Node root, ValueMap2<Node,Integer> blocks, int blockID) {
    int res = 0;
    for (Node child : chainIndex.getChildren(root)) {
      if (blocks.get2(child)<0) {
        blocks.put2(child, blockID);
        res++;
        if (chainIndex.hasChildren(child)) {
          res += numberChainNodes(chainIndex, child, blocks,blockID);
        }
      }
    }
    return res;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    //Early bail-out
    if (graph.isEmpty()) {
      return;
    }

    final ChainIndex chainIndex = ChainIndex.create(graph);
    final EdgeIndex edgeIndex = new EdgeIndex(chainIndex);
    nodeAligner.setSpacing(getAlignmentSpacing());
    nodeAligner.setMode(getAlignmentMode());

    //-------------------------------------------------------------------------------------------
    //1st step: assign a suitable block ID to all nodes:
    ValueMap2<Node, Integer> blocks = graph.createMap(Integer.class, 0);
    int numberOfBlocks = assignBlockIndices(graph, chainIndex, edgeIndex, blocks);

    //-------------------------------------------------------------------------------------------
    //2nd step: create the blocks;
    Block[] subGraphs = new Block[numberOfBlocks];
    for (int i=0; i < numberOfBlocks; i++) subGraphs[i] = new Block();
    Node[] chainRoots = new Node[numberOfBlocks];
    //distribute the edges;
    for (Edge anEdges : graph.getEdges()) {
      // An edge goes with the block of its source node, whatever block its target is in.
      subGraphs[blocks.get2(anEdges.getSource())].edges.add(anEdges);
      graph.hideEdge(anEdges);
    }
    //distribute the nodes;
    for (Node node : graph.getNodes()) {
      subGraphs[blocks.get2(node)].nodes.add(node);
      graph.hideNode(node);
    }
    //-------------------------------------------------------------------------------------------
    //3rd step: layout the blocks and store their bounds;
    //create blocks of nodes
    Iterator<Node> nodeIter = null;
    Iterator<Edge> edgeIter = null;
    // Each pass shows only block i, lays it out and hides it again, so the inherited layout sees
    // one block at a time.
    for (int i=0; i < numberOfBlocks; i++) {
      //reveal block nodes
      nodeIter = subGraphs[i].nodes.iterator();
      while (nodeIter.hasNext()) {
        Node node = nodeIter.next();
        graph.showNode(node);
      }
      //reveal block edges
      edgeIter = subGraphs[i].edges.iterator();
      while (edgeIter.hasNext()) {
        Edge edge = edgeIter.next();
        graph.showEdge(edge);
      }

      //layout
      super.doLayout(graph);

      //store info for re-arranging the blocks after routing
      Node theRepresentative = null;
      Iterator<Node> nodeIterator = graph.getNodes().iterator();
      while (nodeIterator.hasNext()) {
        Node node = nodeIterator.next();
        node = chainIndex.getRepresentative(node);
        // Only a representative from a later block qualifies. The last block can have none, so
        // chainRoots[numberOfBlocks - 1] stays null and step 4 starts one below it.
        if (node != null && blocks.get2(node)>i) {
          theRepresentative = node;
          chainRoots[i] = theRepresentative;
          break;
        }
      }
      if (theRepresentative != null) {
        //store the bounds of the sub graph
        //grow the bounds for aligned sub graphs
        Rectangle bounds = EdgeRouteUtils.computeGraphBounds(graph, false, false, false);

        Rectangle childrenRectangle = nodeAligner.computeBounds(graph, chainRoots[i], chainIndex.getChildren(chainRoots[i]));
        // This is the distance the children's corner moves when snapped: grid 10 and minX 23 give
        // diffx -3.
        double diffx = snapToGrid(Geometry.minX(childrenRectangle))-Geometry.minX(childrenRectangle);
        double diffy = snapToGrid(Geometry.minY(childrenRectangle))-Geometry.minY(childrenRectangle);

        double bx = childrenRectangle.x;
        double by = childrenRectangle.y;
        double bwidth = childrenRectangle.width;
        double bheight = childrenRectangle.height;
        // The box grows by twice the snap distance on the side it moves to: x 23, width 40 and
        // diffx -3 give x 17, width 46; diffx 4 keeps x and gives width 48.
        if (diffx<0) {bx+=2*diffx; bwidth-=2*diffx;} else if (diffx>0) {bwidth+=2*diffx;}
        if (diffy<0) {by+=2*diffy; bheight-=2*diffy;} else if (diffy>0) {bheight+=2*diffy;}

        subGraphs[i].bounds = new Rectangle(bx, by, bounds.width, bounds.height);

        // The root lies in a later block, so that block is laid out afterwards with the root sized
        // to hold this one.
        chainRoots[i].getLayout().setSize(bwidth, bheight);
      }

      //re-hide the sub graph
      edgeIter = subGraphs[i].edges.iterator();
      while (edgeIter.hasNext()) {
        Edge edge = edgeIter.next();
        graph.hideEdge(edge);
      }
      Iterator<Node> nodeIter2 = subGraphs[i].nodes.iterator();
      while (nodeIter2.hasNext()) {
        Node node = nodeIter2.next();
        graph.hideNode(node);
      }
    }

    //reveal all components again: first all nodes, then all edges
    for (int i=0; i < numberOfBlocks; i++) {
      nodeIter = subGraphs[i].nodes.iterator();
      while (nodeIter.hasNext()) {
        Node node = nodeIter.next();
        graph.showNode(node);
      }
    }
    for (int i=0; i < numberOfBlocks; i++) {
      edgeIter = subGraphs[i].edges.iterator();
      while (edgeIter.hasNext()) {
        Edge edge = edgeIter.next();
        graph.showEdge(edge);
      }
    }

    //4th step: rearrange the blocks
    if (getGridSize() <= 0)
      for (int i = numberOfBlocks - 2; i >= 0; i--) {
        Node root = chainRoots[i];
        moveBlock(graph, subGraphs[i], root.getLayout().getLocation());
      }
    else
      for (int i = numberOfBlocks - 2; i >= 0; i--) {
        Node root = chainRoots[i];
        Rectangle bb = subGraphs[i].bounds;

        // The offset to the root is snapped, not the position: grid 10, bb.x 17 and root x 40 give
        // dx 20 and x 37.
        double dx = snapToGrid(root.getLayout().getX() - bb.x);
        double dy = snapToGrid(root.getLayout().getY() - bb.y);
        double x = bb.x+dx;
        double y = bb.y+dy;
        moveBlock(graph, subGraphs[i], new Point(x, y));
      }

    //restore the map
    graph.removeMap(blocks);
  }

  /**
   * Snap value to the grid size.
   * @param number the value
   * @return the number snapped to the grid
   */
  private double snapToGrid(double number) {
    double gridSize = getGridSize();
    // Math.round rounds halves up: 25 on grid 10 gives 30, and -25 gives -20.
    return gridSize == 0 ? number : 
        Math.round(number / gridSize) * gridSize;
  }

}
