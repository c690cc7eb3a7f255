package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A bus placer: the children of a node stand in one row below the root (in the placer's
 * coordinates, turned into those of the tree by the orientation), the spacing apart, and
 * their edges join in a bus that runs between the root and the row. The bus lies at the bus factor
 * of the way from the root to the children (0 at the root, 1 at the children), but at least the
 * minimum bus distances away from each. Children of different heights are aligned by the child
 * alignment (0 their tops, 1 their bottoms). The justification puts the root over the row.
 */
public class ConnectorPlacer implements Placer {
  private Orientation orientation;
  private Justification justification;
  private EdgeRoutingStyle2 routingStyle;
  /** The distance between two neighbouring children. */
  private double spacing;
  /** The distance between the root and the row of children. */
  private double minNodeDistance;
  /** The least distance between the root and the bus. */
  private double minRootBusDistance;
  /** The least distance between the bus and the children. */
  private double minChildBusDistance;
  private double busFactor;
  private double childAlignment;
  private final Bus bus = new Bus();

  public ConnectorPlacer(@Nonnull Orientation orientation, @Nonnull Justification justification,
      @Nonnull EdgeRoutingStyle2 routingStyle, double spacing, double minNodeDistance, double minRootBusDistance,
      double minChildBusDistance, double busFactor, double childAlignment) {
    setOrientation(orientation);
    setJustification(justification);
    setRoutingStyle(routingStyle);
    setSpacing(spacing);
    setMinNodeDistance(minNodeDistance);
    this.minRootBusDistance = minRootBusDistance;
    this.minChildBusDistance = minChildBusDistance;
    setBusFactor(busFactor);
    this.childAlignment = childAlignment;
  }

  public final void setOrientation(@Nonnull Orientation orientation) {
    this.orientation = orientation;
    bus.setSide(AbstractNodePlacer.Transform.fromOrientation(orientation));
  }

  public final void setJustification(@Nonnull Justification justification) {
    this.justification = justification;
  }

  public final void setRoutingStyle(@Nonnull EdgeRoutingStyle2 routingStyle) {
    this.routingStyle = routingStyle;
  }

  public final void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public final void setMinNodeDistance(double minNodeDistance) {
    this.minNodeDistance = minNodeDistance;
  }

  public final void setBusFactor(double busFactor) {
    this.busFactor = busFactor;
  }

  /**
   * The direction in which the children lie for the orientation: below the root for none and a
   * mirror of x, above it for a half turn and a mirror of y, right of it for a left turn (and a
   * right turn with a mirror of y), left of it for a right turn (and a left turn with a mirror of
   * y).
   */
  @Nonnull
  public final FlowDirection getFlowDirection() {
    switch (orientation) {
      case ROTATE180:
      case FLIP_Y:
        return FlowDirection.HORIZONTAL_UPWARD;
      case ROTATE_LEFT:
      case ROTATE_RIGHT_FLIP_Y:
        return FlowDirection.VERTICAL_TO_RIGHT;
      case ROTATE_RIGHT:
      case ROTATE_LEFT_FLIP_Y:
        return FlowDirection.VERTICAL_TO_LEFT;
      default:
        return FlowDirection.HORIZONTAL_DOWNWARD;
    }
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    bus.assignSides(node, sides);
  }

  @Override
  @Nonnull
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    return bus.placeLabels(nodeShapes, subtreeShapes, graph, node, side);
  }

  /** Puts the node where the root box of the shape lies. */
  private static void moveTo(@Nonnull Node node, @Nonnull Flags.Cursor2 shape) {
    if (shape.getNode() == node) {
      node.getLayout().setLocation(shape.getExtent().getWest(), shape.getExtent().getNorth());
    }
  }

  @Override
  @Nullable
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return bus.createPlacement(flags, graph, node);
  }

  /** The layout in the placer's own coordinates, where the children lie below the root. */
  private final class Bus extends AbstractNodePlacer {

    Bus() {
      super(AbstractNodePlacer.Transform.IDENTITY);
    }

    @Override
    @Nonnull
    protected NodeBounds unsupportedBuild(@Nonnull Node node, @Nonnull Side side) {
      NodeBounds root = nodeBounds(node);
      Rectangle rootBox = root.getRootBox();
      double rootBottom = rootBox.y + rootBox.height;
      double gap = Math.max(minNodeDistance, minRootBusDistance + minChildBusDistance);
      double rowTop = rootBottom + gap;

      List<Edge> edges = new ArrayList<>();
      List<NodeBounds> children = new ArrayList<>();
      double maxHeight = 0;
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        NodeBounds child = boundsOf(e.getTarget());
        edges.add(e);
        children.add(child);
        maxHeight = Math.max(maxHeight, child.rootHeight());
      }
      if (children.isEmpty()) {
        return root;
      }

      // the row: boxes aligned by the child alignment, each the spacing right of the ones before
      Interval row = new Interval(0);
      for (int i = 0; i < children.size(); i++) {
        NodeBounds child = children.get(i);
        Rectangle box = child.getRootBox();
        child.translateY(rowTop + childAlignment * (maxHeight - box.height) - box.y);
        if (i == 0) {
          child.translateX(-child.getRect().x);
        } else {
          child.limit(row, spacing);
        }
        child.intersect(row);
      }

      // the root over the row
      RootAlignment alignment = justification == Justification.LEFT ? RootAlignment.LEADING
          : justification == Justification.RIGHT ? RootAlignment.TRAILING : RootAlignment.CENTER;
      double center = alignment.centerOver(children, rootBox.width);
      root.translateX(center - rootBox.getCenterX());

      // the connectors: from each child's port to the bus, along it and up to the root
      Point end = root.getConnectionPoint(Side.DOWN);
      double busOffset = Math.max(minRootBusDistance, Math.min(gap - minChildBusDistance, busFactor * gap));
      double busY = rootBottom + busOffset;
      for (int i = 0; i < children.size(); i++) {
        NodeBounds child = children.get(i);
        double px = child.getAnchorX();
        List<Point> points = new ArrayList<>();
        switch (routingStyle) {
          case STRAIGHT_LINE:
            break;
          case POLYLINE:
          case STRAIGHT_LINE_TO_CHILD_CONNECTOR:
            points.add(new Point(px, busY));
            break;
          default:
            points.add(new Point(px, busY));
            points.add(new Point(end.x, busY));
            break;
        }
        points.add(end);
        LayoutInfo.drawConnector(child, points, edges.get(i));
      }
      // the root and its children go where their boxes now lie (a tree layout sets them again at its end)
      moveTo(node, root.toCursor());
      for (int i = 0; i < children.size(); i++) {
        moveTo(edges.get(i).getTarget(), children.get(i).toCursor());
      }
      return root;
    }
  }
}
