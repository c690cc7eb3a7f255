/*
 * Lays out a rooted tree top-down. Each node's children get horizontal offsets from merged left
 * and right subtree contours, and then levels are stacked vertically and edge ports and bends are
 * set. layoutTree drives a run: it checks that the graph is a tree, picks the root from the flag
 * key or from the graph, sorts children, then calls computeOffsets, assignX and placeLevels in
 * that order, because x positions need the offsets and bends need final positions. The contour
 * node map exists only during layoutTree, and the graph and navigator fields are replaced on each
 * run.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutContext2;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Simple tree layouter.
 */
@Deprecated
@ApiMarker
public class TreeLayouter implements LayoutContext {

  private final LayoutContext2 container = new LayoutContext2();

  private TreeNavigator treeInfo;

  private Graph graph;

  Comparator<Edge> comparator;

  /**
   * Contour of each node's subtree; it is created at the start of layoutTree and disposed at its
   * end, so it is only valid inside a run.
   */
  private ValueMap2<Node, SubtreeContour> contours;

  public static final NamedKey<Boolean> rootNodeKey = Flags.ROOT_KEY;

  private BusAlignment nodePlacement = BusAlignment.NODE_CENTER;

  private RoutingStyle edgeStyle = RoutingStyle.PLAIN;

  /**
   * Minimum horizontal gap kept between neighbouring subtrees on every shared level; it is read
   * only by computeOffsets.
   */
  private double nodeDistance = 20;

  /**
   * Vertical gap between the bottom of one level and the top of the next.
   */
  private double layerDistance = 40;

  /**
   * Used only by the ORTHOGONAL style, together with subtreeDistance, to widen the level gap and
   * place the bend channel.
   */
  private double siblingDistance = 20;

  private double subtreeDistance = 20;

  @Nonnull
  public final LayoutContext2 getContainer() {
    return this.container;
  }

  @Nonnull
  public final BusAlignment getNodePlacement() {
    return this.nodePlacement;
  }

  public final void setNodePlacement(@Nonnull BusAlignment nodePlacement) {
    this.nodePlacement = nodePlacement;
  }

  @Nonnull
  public final RoutingStyle getEdgeStyle() {
    return this.edgeStyle;
  }

  public final void setEdgeStyle(@Nonnull RoutingStyle edgeStyle) {
    this.edgeStyle = edgeStyle;
  }

  public final double getNodeDistance() {
    return this.nodeDistance;
  }

  public final void setNodeDistance(double nodeDistance) {
    this.nodeDistance = nodeDistance;
  }

  public final double getLayerDistance() {
    return this.layerDistance;
  }

  public final void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }

  public final double getSiblingDistance() {
    return this.siblingDistance;
  }

  public final void setSiblingDistance(double siblingDistance) {
    this.siblingDistance = siblingDistance;
  }

  public final double getSubtreeDistance() {
    return this.subtreeDistance;
  }

  public final void setSubtreeDistance(double subtreeDistance) {
    this.subtreeDistance = subtreeDistance;
  }

  /**
   * The default comparator sorts children before offsets are computed; setting the field to null
   * skips sorting.
   */
  public TreeLayouter() {
    comparator = new NodeDepthComparator();
  }

  /**
   * {@inheritDoc} Runs the tree layouter.
   */
  @Override
  public final void apply(Graph graph) {
    // Each graph is laid out through layoutTree, wrapped by the container's forEachGraph helper.
    LayoutContext2.forEachGraph(getContainer().getGraphs(), this::layoutTree).run(graph);
  }

  protected final void layoutTree(Graph graph) {
    // noinspection ControlFlowStatementWithoutBraces
    if (!GraphUtil.isTree(graph, false))
      throw new IllegalArgumentException("Graph is not a tree");
    // A node flagged with rootNodeKey takes precedence; otherwise the root is derived from the
    // graph.
    Node root = NodeUtils.findFirstNode(graph, rootNodeKey);
    if (root == null)
      root = GraphUtil.findRoot(graph);

    // noinspection ControlFlowStatementWithoutBraces
    if (comparator instanceof NodeOrdering) ((NodeOrdering) comparator).propagateKeys(root);

    this.graph = graph;
    treeInfo = new TreeNavigator(graph, root);
    for (Edge edge : graph.getEdges())
      edge.setRouted(true);

    contours = graph.createNodeMap(SubtreeContour.class, null);

    // An empty graph skips sorting and placement entirely, so the map is only created and
    // disposed.
    if (!graph.isEmpty()) {
      // Sorting must come first, because the contour merge treats the child order as left to
      // right.
      sortChildren();
    
      computeOffsets(root);
      assignX(treeInfo);
      placeLevels(treeInfo);
    }

    graph.disposeNodeMap(contours);
  }


  /**
   * Sorts the children of all nodes with the comparator, if one is set.
   */
  private void sortChildren()
  {
    if (comparator != null)
    {
      for (Node node : graph.getNodes())
      {
        // Reorders each node's children in place, which fixes the left-to-right order used by
        // computeOffsets and assignX.
        node.sortChildren(comparator::compare);
      }
    }
  }

  /**
   * Place children along parallel horizontal lines.
   * @param info the tree info
   */
  private void placeLevels(TreeNavigator info)
  {
    NodeList<Node>[] levels = groupByLevel(info);

    // Index i holds the tallest node on level i, so nodes on one level share a vertical band of
    // that height.
    double[] levelHeights = new double[levels.length];
    // compute maximum node height on each level

    for (int i = 0; i < levels.length; i++)
    {
      NodeList<Node> levelNodes = levels[i];
      double levelHeight = 0;
      for (Node node : levelNodes)
      {
        double nodeHeight = node.getBounds().getHeight();
        levelHeight = Math.max(levelHeight, nodeHeight);
      }
      levelHeights[i] = levelHeight;
    }

    // compute level distances
    double distance = getLayerDistance();
    // Orthogonal routing needs room for a horizontal channel, so the gap is at least
    // siblingDistance plus subtreeDistance, for example 40 with the defaults.
    if (getEdgeStyle() == RoutingStyle.ORTHOGONAL)
    {
      // create appropriate gap for channel placement
      distance = Math.max(distance, getSiblingDistance() + getSubtreeDistance());
    }

    // compute level offsets
    double top = -distance;
    for (int i = 0; i < levels.length; i++)
    {
      // After this step, top is the bottom of level i, so nodes are centred half the level height
      // above it; with heights 30 and 50 and distance 40, level 0 spans 0 to 30 (centre 15) and
      // level 1 spans 70 to 120 (centre 95).
      top += levelHeights[i] + distance;
      for (Node node : levels[i])
      {
        BoundsRect bounds = node.getBounds();
        bounds.setCenterLocation(bounds.getCenterX(), top - levelHeights[i] / 2);
      }
    }

    if (getNodePlacement() == BusAlignment.BORDER_CENTER)
    {
      for (Edge edge : graph.getEdges())
      {
        // Ports move to the bottom centre of the source and the top centre of the target, assuming
        // y grows downward as the levels do.
        double bottom = edge.getSource().getBounds().getHeight() / 2;
        edge.setSourceOffset(new Point(0, bottom));
        double top2 = -edge.getTarget().getBounds().getHeight() / 2;
        edge.setTargetOffset(new Point(0, top2));
      }
    }
    else if (getNodePlacement() == BusAlignment.BORDER_DISTRIBUTED)
    {
      for (Node node : graph.getNodes())
      {
        if (node.getChildCount() > 0)
        {
          // The parent's width is split into one slot per child, and each edge leaves from the
          // middle of its slot; width 90 with three children gives x = -30, 0 and 30.
          double step = node.getBounds().getWidth() / node.getChildCount();
          double x = -node.getBounds().getWidth() / 2 + step / 2;
          for (Edge edge = node.getFirstChildEdge(); edge != null; edge = edge.getNextChildEdge())
          {
            edge.setSourceOffset(new Point(x, node.getBounds().getHeight() / 2));
            double top2 = -edge.getTarget().getBounds().getHeight() / 2;
            edge.setTargetOffset(new Point(0, top2));
            x += step;
          }
        }
      }
    }


    if (getEdgeStyle() == RoutingStyle.ORTHOGONAL)
    {
      double margin = getSubtreeDistance();
      // Puts the channel inside the gap; with distance 40, sibling 20 and subtree 20, shift is 20,
      // which is halfway between the levels.
      double shift = margin + (distance - getSiblingDistance() - getSubtreeDistance()) / 2;
      // Level 0 starts at y = 0, so its bottom is its height; channelY below is therefore the top
      // of level i + 1.
      double nodeBottom = levelHeights[0];
      for (int i = 0; i < levels.length - 1; i++)
      {
        NodeList<Node> levelNodes = levels[i];
        double channelY = (nodeBottom + distance);
        for (Node node : levelNodes)
        {
          // A single child hangs directly below its parent, since computeOffsets gives it offset
          // 0, so only nodes with several children get bends.
          if (node.getChildCount() > 1)
          {
            for (Edge edge : node.getChildEdges())
            {
              // Two bends at the same channel height, one below the source point and one above the
              // target point, give a down, across, down path; they read the end points, so node
              // positions must already be final.
              edge.addBend(edge.getSourcePoint().x, channelY - shift, (BendPoint) null, Side.AFTER);
              edge.addBend(edge.getTargetPoint().x, channelY - shift, (BendPoint) null, Side.AFTER);
            }
          }
        }
        nodeBottom = nodeBottom + distance + levelHeights[i + 1];
      }
    }
  }

  /**
   * Compute levels array.
   * @param info the tree info
   * @return Array of lists with nodes by level.
   */
  private NodeList<Node>[] groupByLevel(TreeNavigator info)
  {
    // The level count counts the root level as 1, so it equals the array length needed here.
    NodeList<Node>[] levels = new NodeList[info.getLevelCount()];
    for (int i = 0; i < levels.length; i++)
    {
      levels[i] = new NodeList<>();
    }
    ValueMap2<Node, Integer> levelMap = ValueMaps.withDefault(Integer.class, 0);
    Node root = info.getRoot();
    int maxLevel = 0;
    // The root sits on level 0 and each child is stored one level below its parent; order within a
    // level does not affect x, which comes only from the contours.
    levels[0].addLast(root);
    levelMap.put2(root, 0);
    NodeList<Node> queue = new NodeList<>();
    queue.addFirst(root);
    while (queue.count != 0)
    {
      Node node = queue.poll();
      int baseLevel = levelMap.get2(node);
      if (baseLevel > maxLevel)
      {
        maxLevel = baseLevel;
      }
      for (Node child : node.getChildren())
      {
        levels[baseLevel + 1].addLast(child);
        levelMap.put2(child, baseLevel + 1);
        queue.addFirst(child);
      }
    }
    return levels;
  }

  /**
   * Assigns the x coordinates from the offsets of the subtree contours.
   * @param info the tree info
   */
  public final void assignX(final TreeNavigator info)
  {
    // The root is centred at x = 0, and each child's centre is its parent's centre plus the
    // child's contour offset.
    NodeList<Node> queue = new NodeList<>();
    Node root = info.getRoot();
    if (root != null)
    {
      queue.addFirst(root);
      BoundsRect rootBounds = root.getBounds();
      rootBounds.setCenterLocation(0, rootBounds.getCenterY());
    }
    while (queue.count != 0)
    {
      Node node = queue.poll();
      for (Node child : node.getChildren())
      {
        SubtreeContour contour = contours.get2(child);
        BoundsRect bounds = child.getBounds();
        // Parents are positioned before their children are taken from the list, so the parent's x
        // used here is already final.
        bounds.setCenterLocation(node.getBounds().getCenterX() + contour.offset, bounds.getCenterY());
        queue.addFirst(child);
      }
    }
  }

  /**
   * Builds each node's contour after those of its children. A node seen the first time pushes its
   * children to the front and is marked done; when it surfaces again, all child contours exist.
   */
  private void computeOffsets(Node root)
  {
    NodeList<Node> queue = new NodeList<>();
    if (root != null)
    {
      queue.add(root);
    }
    ValueMap2<Node, Boolean> done = ValueMaps.withDefault(Boolean.class, false);
    while (queue.count != 0)
    {
      Node node = queue.peek();

      if (done.get2(node))
      {
        queue.poll();
        if (treeInfo.isLeaf(node))
        {
          contours.put2(node, new SubtreeContour(node));
        }
        else
        {
          Buffer<Node> childBuffer = node.childBuffer();
          NodeList<Node> children = new NodeList<>(childBuffer);
          // The combined contour shares the first child's segment lists instead of copying them,
          // so changes made later also alter that child's lists.
          SubtreeContour result = contours.get2(children.peek());
          // the combined contour starts with the lists of the first child's contour
          SubtreeContour contour = new SubtreeContour(result.leftContour, result.rightContour, 0);

          if (children.size() == 1)
          {
            // A single child keeps offset 0, centred under the parent; the parent's half width
            // becomes the top segment of both outlines.
            contour.leftContour.addFirst(new ContourSegment(node.getBounds().getWidth() / 2, 0));
            contour.rightContour.addFirst(new ContourSegment(node.getBounds().getWidth() / 2, 0));
            contours.put2(node, contour);
          }
          else
          {
            Node firstChild = children.peek();
            SubtreeContour left = contours.get2(firstChild);

            for (Node childNode : children)
            {
              // the first child is already part of the combined contour
              if (childNode.equals(children.peek()))
              {
                continue;
              }
              // Despite its name, this is the child being added to the right of the children
              // already merged.
              left = contours.get2(childNode);
              Buffer<ContourSegment> outer = contour.rightContour.toBuffer();
              Buffer<ContourSegment> inner = left.leftContour.toBuffer();
              // At each shared level, the gap between the merged right outline and the new child's
              // left outline is found, with the new child still at offset 0; the minimum over all
              // levels is kept.
              double widths = Integer.MAX_VALUE;
              double rightOffset = 0;
              double leftOffset = 0;
              while (outer.ok())
              {
                if (!inner.ok())
                {
                  break;
                }
                ContourSegment r = outer.current();
                outer.next();
                ContourSegment l = inner.current();
                inner.next();
                rightOffset += r.offset;
                leftOffset += l.offset;

                // The running sums turn the per-level relative offsets into positions measured
                // from the first child's centre.
                widths = Math.min(widths, leftOffset - rightOffset - l.halfWidth - r.halfWidth);
              }
              // Shifts the child so that the tightest level has a gap of exactly nodeDistance; for
              // half widths 10 and 15 at offset 0, widths is -25 and the offset is 20 + 25 = 45.
              left.offset = getNodeDistance() - widths;
              double shiftedLeftOffset = leftOffset + left.offset;
              // The top right segment stores the child's offset from the first child, which seeds
              // rightOffset when the next sibling is merged.
              ContourSegment leftNext = left.rightContour.peek();
              leftNext.offset = left.offset;
              // If the merged part is deeper, its leftover right segments go onto the new child's
              // right outline; subtracting that outline's offset sum makes the first appended
              // offset relative to its last segment.
              if (outer.ok() && !inner.ok())
              {
                // the placed children reach deeper: extend the sibling's right contour
                rightOffset = rightOffset - sumOffsets(left.rightContour);
                while (outer.ok())
                {
                  ContourSegment segment = outer.current();
                  outer.next();
                  left.rightContour.addLast(new ContourSegment(segment.halfWidth, segment.offset + rightOffset));
                  rightOffset = 0;
                }
              }
              else
              {
                // the sibling reaches deeper: extend the combined left contour
                leftOffset = shiftedLeftOffset - sumOffsets(contour.leftContour);
                // If the new child is deeper, its leftover left segments go onto the combined left
                // outline; the shifted cumulative position minus that outline's sum makes the
                // first one relative.
                while (inner.ok())
                {
                  ContourSegment segment1 = inner.current();
                  inner.next();
                  contour.leftContour.addLast(new ContourSegment(segment1.halfWidth, segment1.offset + leftOffset));
                  leftOffset = 0;

                }
              }
              // The merged right outline now follows the newest child.
              contour.rightContour = left.rightContour;
              contours.put2(node, contour);
            }

            // center the children below the parent
            double leftSubOffset = -left.offset / 2;
            // Every child is shifted by minus half of the last child's offset, which centres the
            // first and last children under the parent; a last offset of 90 gives -45 and +45.
            // This has to happen before the parent segments are prepended, because the lists are
            // shared.
            for (Node childNode : children)
            {
              SubtreeContour child = contours.get2(childNode);
              child.offset += leftSubOffset;
              child.rightContour.peek().offset += leftSubOffset;
              ContourSegment segment = child.leftContour.peek();
              segment.offset += leftSubOffset;
            }
            contour.leftContour.addFirst(new ContourSegment(node.getBounds().getWidth() / 2, 0));
            contour.rightContour.addFirst(new ContourSegment(node.getBounds().getWidth() / 2, 0));
          }
        }
      }
      else
      {
        for (Node childNode : node.getChildren())
        {
          queue.addFirst(childNode);
        }
        done.put2(node, true);
      }
    }
  }

  /**
   * Returns the position of the list's last segment relative to the list's start, since each
   * offset is relative to the segment above it.
   */
  private double sumOffsets(NodeList<ContourSegment> list)
  {
    double sum = 0;
    for (ContourSegment segment : list)
    {
      sum += segment.offset;
    }
    return sum;
  }

  /**
   * Used internally to cumulate contours.
   */
  static class SubtreeContour
  {
    /**
     * One segment per level, from the subtree root downward, describing its rightmost node; after
     * a merge it may share a list with a child.
     */
    NodeList<ContourSegment> rightContour;

    NodeList<ContourSegment> leftContour;

    /**
     * Centre of this subtree's root relative to its parent's centre, once the parent has been
     * processed.
     */
    double offset;

    SubtreeContour(NodeList<ContourSegment> leftContour, NodeList<ContourSegment> rightContour, double offset)
    {
      this.leftContour = leftContour;
      this.rightContour = rightContour;
      this.offset = offset;
    }

    SubtreeContour()
    {
      this(new NodeList<>(), new NodeList<>(), 0);
    }


    /**
     * Contour of a lone node: one segment on each side, half its width wide, at offset 0.
     */
    SubtreeContour(Node node)
    {
      this();

      //left profile
      ContourSegment segment = new ContourSegment(node.getBounds().getWidth() / 2, 0);
      leftContour.addFirst(segment);

      //right profile
      segment = new ContourSegment(node.getBounds().getWidth() / 2, 0);
      rightContour.addFirst(segment);
    }

    @Override
    public String toString()
    {
      return "offset=" + offset;
    }
  }


  /**
   * One level of an outline: a node's half width and its centre shift relative to the segment
   * above.
   */
  static class ContourSegment
  {
    /**
     * Half-width of a node.
     */
    double halfWidth;

    /**
     * Offset of the segment.
     */
    double offset;

    /**
     * Creates new ContourSegment.
     * @param halfWidth half-width of a node
     * @param offset offset of the segment
     */
    ContourSegment(double halfWidth, double offset)
    {
      this.halfWidth = halfWidth;
      this.offset = offset;
    }


    @Override
    public String toString()
    {
      return "{" + "offset:" + offset + " hw:" + halfWidth + '}';
    }

  }



}
