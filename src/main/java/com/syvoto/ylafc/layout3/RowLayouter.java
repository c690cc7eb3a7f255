/*
 * Places nodes in side-by-side groups by rank; a grid stage lays out each group, which is then
 * shifted right past the previous one. prepare must run before build, because it fetches the rank
 * map that build reads. Without a rank map the grid lays out the whole graph once. Otherwise nodes
 * are grouped by the rank of their originalOf node, and placeRows lays out and shifts one group at
 * a time.
 */
package com.syvoto.ylafc.layout3;

import java.util.Comparator;
import java.util.Iterator;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

class RowLayouter extends OrderingStage {

  /**
   * Rank map from the data provider; it is set by prepare and may be null.
   */
  private ValueMap2<Node, Integer> ranks;

  /**
   * The key of the node map that contains for every node the index of the
   * rank.
   */
  static final NamedKey<Integer> RANK_KEY = LayoutDataKeys.rectangularSwimlaneId;

  /** Space fixed between rows */
  private double spacing = 5;

  /**
   * Returns the space between rows. The default is 5.0;
   */
  public final double getSpacing() {
    return spacing;
  }

  /**
   * Set the space between rows. The default is 5.0;
   * 
   * @param spacing
   *          The spacing between the rows
   */
  public final void setSpacing(final double spacing) {
    this.spacing = spacing;
  }

  @Override
  void prepare(final ProxyNodeLayouter layouter, final Graph graph) {
    this.ranks = graph.getDataProvider().getNodeMap(RANK_KEY);
  }

  @Override
  protected void build(final Graph graph) {
    final GridLayouter grid = new GridLayouter();
    grid.setSpacing(getSpacing());
    grid.setAspectRatio(1.25);
    if (ranks == null) {
      grid.build(graph);
      return;
    }

    // Ranks are looked up through originalOf, so each node takes the rank stored for the node that
    // originalOf returns.
    final ValueMap2<Node, Integer> rankCopy = ValueMap2.fromFunction((Node n) -> ranks.get2(originalOf(n)), null);
    final NodeList<Node>[] sets = groupByRank(graph, rankCopy);
    this.placeRows(graph, sets, grid);
  }

  /**
   * Sorts nodes by rank and splits the sorted array wherever two neighbours compare unequal, so
   * each group holds one rank and groups come in sort order. For example, ranks 2, 0, 2, 1 give
   * groups [0], [1], [2, 2]. An empty graph yields an empty array.
   */
  static NodeList<Node>[] groupByRank(final Graph graph, final ValueMap2<Node, Integer> rankCopy) {
    final Node[] nodes = graph.getNodeArray();
    final Comparator<Node> nodeComparator = (Node nd1, Node nd2) -> {
      return Comparators.compareInts(rankCopy.get2(nd1), rankCopy.get2(nd2));
    };
    Collections2.sort(nodes, nodeComparator);
    final NodeList<NodeList<Node>> groups = new NodeList<>();
    // Without nodes there is no first group, so cur stays null.
    NodeList<Node> cur = nodes.length > 0 ? new NodeList<Node>(nodes[0]) : null;
    for (int i = 1; i < nodes.length; i++) {
      final Node nd = nodes[i];
      final int cmp = nodeComparator.compare(nodes[i - 1], nd);
      if (cmp != 0) {
        groups.add(cur);
        cur = new NodeList<>();
      }
      cur.add(nd);
    }
    if (cur != null) {
      groups.add(cur);
    }

    @SuppressWarnings("unchecked")
    final NodeList<Node> result[] = CollectionUtils2.toArray(NodeList.class, groups);
    return result;
  }

  /**
   * Each row is laid out by the stage while the editor holds that row, then shifted so its left
   * extent lands at prevPos.
   */
  private void placeRows(final Graph graph, final NodeList<Node> result[], final OrderingStage stage) {
    final GraphEditor copy = new GraphEditor(graph);
    final int lastIdx = result.length - 1;
    double prevPos = 0;
    for (int i = 0; i < result.length; i++) {
      final NodeList<Node> row = result[i];
      copy.clearAndPurgeNodes(row, false);
      stage.build(graph);
      // The left extent is measured before the editor is cleared.
      final double minLeft = minLeft(graph);
      copy.clear();
      if (i > 0) {
        // For example, if the previous row reaches 100 and spacing is 5, prevPos is 105, and a row
        // whose left extent is 20 moves right by 85.
        double delta = prevPos - minLeft;
        for (final Iterator<Node> it = row.iterator(); it.hasNext();) {
          final Node nd = it.next();
          nd.getRect().setX(nd.getRect().getX() + delta);
          // The vertical position is left as the stage placed it.
          nd.getRect().setY(nd.getRect().getY() + 0);
        }
      }

      // No next position is computed after the last row.
      if (i < lastIdx) {
        prevPos = maxRight(row) + getSpacing();
      }
    }
  }

  /**
   * Rightmost extent, treating each node as reaching half its radius past its center.
   */
  private static double maxRight(final NodeList<Node> nodes) {
    double res = -Double.MAX_VALUE;
    for (final Node nd : nodes) {
      final double rad = NodeGeometry.getNodeRadius(nd);
      res = Math.max(res, nd.getRect().getCenterX() + .5 * rad);
    }
    return res;
  }

  /**
   * Leftmost extent over all nodes of the graph, using the same half-radius reach.
   */
  private static double minLeft(final Graph graph) {
    double minLeft = Double.MAX_VALUE;
    for (final Node nd : graph.nodes()) {
      final double rad = NodeGeometry.getNodeRadius(nd);
      minLeft = Math.min(minLeft, nd.getRect().getCenterX() - .5 * rad);
    }
    return minLeft;
  }

}
