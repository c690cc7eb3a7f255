/*
 * Reads up to four anchoring-policy mappings (nodes, edges, node labels, edge labels) from the
 * graph's layout data and reduces each mapped element to an anchor rectangle. It takes the center
 * of the union of these rectangles once before and once after notifyListener runs. The difference
 * between the two centers is applied as a translation to every node box, to each partition grid
 * reached through node grid cells, and to every edge bend. If no mapping is present, only the
 * listener runs and nothing is moved.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.RectangleUtil;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.SizeUtils;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.graph.PathPosition;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the core layout and afterwards moves the result so that the anchors selected by the
 * anchoring policies keep the position they had before the layout.
 */
public class NodeAnchoringLayouter extends AbstractLayouter {

  /** The key of the anchoring policy for nodes. */
  public static final @Nonnull NamedKey<AnchoringPolicy> NODE_ANCHORING = LayoutDataKeys.NODE_ANCHORING_POLICY;

  /** The key of the anchoring policy for edges. */
  public static final @Nonnull DefaultValueProperty<AnchoringPolicy> EDGE_ANCHORING = LayoutDataKeys.EDGE_ANCHORING_POLICY;

  /** The key of the anchoring policy for node labels. */
  public static final @Nonnull OptionalProperty<AnchoringPolicy> NODE_LABEL_ANCHORING = LayoutDataKeys.NODE_LABEL_ANCHORING_POLICY;

  /** The key of the anchoring policy for edge labels. */
  public static final @Nonnull NamedKey<AnchoringPolicy> EDGE_LABEL_ANCHORING = LayoutDataKeys.EDGE_LABEL_ANCHORING_POLICY;

  public NodeAnchoringLayouter() {
    this((LayoutContext) null);
  }

  public NodeAnchoringLayouter(@Nullable LayoutContext listener) {
    super(listener);
  }

  @Override
  protected void doLayout(@Nonnull Graph g) {
    // Any of these mappings may be null when the layout data has none for its key;
    // collectAnchorBoxes skips each null mapping.
    ValueMap2<Node,AnchoringPolicy> nodeAnchors = g.getLayoutData().getMapping(NODE_ANCHORING);
    ValueMap2<Edge,AnchoringPolicy> edgeAnchors = g.getLayoutData().getMapping(EDGE_ANCHORING);
    ValueMap2<NodeLabel,AnchoringPolicy> nodeLabelAnchors = g.getLayoutData().getMapping(NODE_LABEL_ANCHORING);
    ValueMap2<Label,AnchoringPolicy> edgeLabelAnchors = g.getLayoutData().getMapping(EDGE_LABEL_ANCHORING);
    // With no mapping there is no anchor to keep in place, so the listener is still notified but
    // no shift is computed.
    if (nodeAnchors == null &&
        edgeAnchors == null &&
        nodeLabelAnchors == null &&
        edgeLabelAnchors == null) {
      notifyListener(g);
      return; // nothing to do
    }
    // The boxes must be collected before notifyListener so that they capture positions from before
    // the layout step. The second collection reads the same mappings afterwards.
    Iterable<Rectangle> beforeBoxes = collectAnchorBoxes(g, nodeAnchors, edgeAnchors, nodeLabelAnchors, edgeLabelAnchors);
    Point before = computeCenter(beforeBoxes);
    notifyListener(g);
    Iterable<Rectangle> afterBoxes = collectAnchorBoxes(g, nodeAnchors, edgeAnchors, nodeLabelAnchors, edgeLabelAnchors);
    final Point after = computeCenter(afterBoxes);
    // A null center means computeCenter found that the union of boxes had negative size; in that
    // case nothing is shifted.
    if (before != null && after != null) {
      // move everything back so that the anchors keep their previous position
      double dx = before.x - after.x;
      double dy = before.y - after.y;
      shiftAll(g, dx, dy);
    }
  }

  /**
   * Translates all node layout boxes, the columns and orders of each partition grid found through
   * node grid cells, and all bend points by (dx, dy).
   */
  private static void shiftAll(Graph g, double dx, double dy) {
    boolean skipBlock = DEBUG;
    ValueMap2<Node,PartitionGrid.GridCell> cells = g.getLayoutData().getMapping(PartitionGrid.GRID_CELLS);
    Set<PartitionGrid> visited = new HashSet<>();
    for (Node n : g.getNodes()) {
      BoundsRect box = n.getLayoutBox();
      box.setX(box.getX() + dx);
      box = n.getLayoutBox();
      box.setY(box.getY() + dy);
      if(skipBlock) break;
      PartitionGrid.GridCell cell;
      // A graph without a GRID_CELLS mapping, or a node without a cell, yields a null group and
      // leaves the grids as they are.
      PartitionGrid group = cells != null ? ((cell = cells.get2(n)) != null ? cell.getGroup() : null) : null;
      // A grid shared by several nodes is shifted only once. Without the visited set, its columns
      // would move by dx once per member node.
      if (group != null && !visited.contains(group)) {
        visited.add(group);
        // Columns hold x positions and node orders hold y positions, so each one receives only its
        // own axis of the shift.
        for (PartitionGrid.Column column : group.getColumns()) {
          column.setX(column.getX() + dx);
          if(skipBlock) break;
        }
        for (PartitionGrid.NodeOrder order : group.getOrders()) {
          order.setY(order.getY() + dy);
          if(skipBlock) break;
        }
      }
    }
    if(!skipBlock) {
      for (Edge e : g.getEdges()) {
        for (BendPoint bend : e.getBends()) {
          bend.setX(bend.getX() + dx);
          bend.setY(bend.getY() + dy);
          if(skipBlock) break;
        }
        if(skipBlock) break;
      }
    }
  }

  /**
   * Each anchorBox overload takes the element's axis-aligned bounds and reduces them through
   * applyAnchor. Subclasses may override an overload to choose another reference box.
   */
  @Nonnull
  protected Rectangle anchorBox(@Nonnull Node n, @Nonnull AnchoringPolicy policy) {
    Rectangle box = n.getLayoutBox().getBounds();
    return applyAnchor(box, policy);
  }

  @Nonnull
  protected Rectangle anchorBox(@Nonnull Edge e, @Nonnull AnchoringPolicy policy) {
    // An edge has no layout box, so its bounds are built from its path positions.
    Rectangle box = pathBounds(e);
    return applyAnchor(box, policy);
  }

  @Nonnull
  protected Rectangle anchorBox(@Nonnull NodeLabel l, @Nonnull AnchoringPolicy policy) {
    // A node label box is oriented, so its axis-aligned bounding rectangle is used.
    Rectangle box = OrientedRectangles.bounds(l.getLayoutBox());
    return applyAnchor(box, policy);
  }

  @Nonnull
  protected Rectangle anchorBox(@Nonnull Label l, @Nonnull AnchoringPolicy policy) {
    Rectangle box = OrientedRectangles.bounds(l.getBox());
    return applyAnchor(box, policy);
  }

  /**
   * CENTER and the four corner policies collapse the box to a zero-size rectangle at that point.
   * BOUNDS keeps the whole box, and NONE gives Rectangle.EMPTY. For example, a box at x 10, y 20
   * sized 40 by 30 becomes the point (30, 35) under CENTER.
   */
  @Nonnull
  private static Rectangle applyAnchor(@Nonnull Rectangle rect,
                                       @Nonnull AnchoringPolicy policy) {
    Rectangle box;
    switch (policy) {
      case CENTER:
        box = new Rectangle(rect.getCenter(), SizeD.EMPTY_SIZE);
        break;
      case UPPER_LEFT:
        box = new Rectangle(rect.getUpperLeft(), SizeD.EMPTY_SIZE);
        break;
      case UPPER_RIGHT:
        box = new Rectangle(rect.getUpperRight(), SizeD.EMPTY_SIZE);
        break;
      case LOWER_RIGHT:
        box = new Rectangle(rect.getLowerRight(), SizeD.EMPTY_SIZE);
        break;
      case LOWER_LEFT:
        box = new Rectangle(rect.getLowerLeft(), SizeD.EMPTY_SIZE);
        break;
      case BOUNDS:
        box = rect;
        break;
      case NONE:
        box = Rectangle.EMPTY;
        break;
      default:
        throw ArgumentExceptions.invalidArgumentWithValue("policy", policy, null);
    }
    return box;
  }

  @Nonnull
  private static Rectangle pathBounds(Edge edge) {
    boolean skipBlock = DEBUG;
    MutableRectangle result = new MutableRectangle();
    for (PathPosition position : edge.getPathPositions()) {
      RectangleUtil.include(result, position.getX(), position.getY());
      if(skipBlock) break;
    }
    return result.toRectangle();
  }

  @Nullable
  protected Point computeCenter(@Nonnull Iterable<Rectangle> boxes) {
    boolean skipBlock = DEBUG;
    MutableRectangle box = new MutableRectangle();
    for (Rectangle r : boxes) {
      RectangleUtil.include(box, r);
      if(skipBlock) break;
    }
    return SizeUtils.hasNegativeSize(box) ? null : RectangleUtil.centerOf(box);
  }

  /**
   * Boxes are gathered in this order: nodes, edges, node labels, edge labels. Each non-null
   * mapping is queried for every element of its kind, and its value goes straight into
   * applyAnchor's switch, so the mapping must give a non-null policy for each element.
   */
  @Nonnull
  private ArrayList<Rectangle> collectAnchorBoxes(Graph g,
                                                  ValueMap2<Node,AnchoringPolicy> nodeAnchors,
                                                  ValueMap2<Edge,AnchoringPolicy> edgeAnchors,
                                                  ValueMap2<NodeLabel,AnchoringPolicy> nodeLabelAnchors,
                                                  ValueMap2<Label,AnchoringPolicy> edgeLabelAnchors) {
    boolean skipBlock = DEBUG;
    ArrayList<Rectangle> result = new ArrayList<>();
    if (nodeAnchors != null) {
      for (Node n : g.getNodes()) {
        result.add(anchorBox(n, nodeAnchors.get2(n)));
        if(skipBlock) break;
      }
    }
    if(!skipBlock && edgeAnchors != null) {
      for (Edge edge : g.getEdges()) {
        result.add(anchorBox(edge, edgeAnchors.get2(edge)));
        if(skipBlock) break;
      }
    }
    if(!skipBlock && nodeLabelAnchors != null) {
      for (NodeLabel nodeLabel : g.getNodeLabels()) {
        result.add(anchorBox(nodeLabel, nodeLabelAnchors.get2(nodeLabel)));
        if(skipBlock) break;
      }
    }
    if(!skipBlock && edgeLabelAnchors != null) {
      for (Label label : g.getEdgeLabels()) {
        if(skipBlock) break;
        result.add(anchorBox(label, edgeLabelAnchors.get2(label)));
      }
    }
    return result;
  }

  /**
   * Delegates to LayoutUtils.createStyles, passing this layouter along with the graph.
   */
  public NodeEdgeStyles<Node, Edge, NodeLabel, Label> createStyles(Graph g) {
    return LayoutUtils.createStyles(this, g);
  }
}
