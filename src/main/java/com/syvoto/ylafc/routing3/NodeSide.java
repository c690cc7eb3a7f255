/*
 * Models one side of a rectangular node: its port blocks, kept in two chains, and the geometry
 * that maps between a distance along the side and a point relative to the node's center. The
 * constructor puts fixed head and middle blocks in the primary chain and a tail block in the
 * secondary chain. absorb appends another side's blocks after them, refresh empties their edge
 * lists, and collectPorts reads the edges out chain by chain. The offset and location methods
 * share the layout bounds, whose width or height is the side's extent.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

/** One side of a node, holding its port blocks in a primary and a secondary chain. */
final class NodeSide
{
  /**
   * Odd codes (RIGHT, LEFT) are the vertical sides and even codes the horizontal ones;
   * isHorizontal and getExtent test only the low bit.
   */
  static final int TOP = 0;
  static final int RIGHT = 1;
  static final int BOTTOM = 2;
  static final int LEFT = 3;

  /**
   * The primary chain begins with head and then middle, and the secondary chain begins with tail;
   * blocks added by absorb follow these.
   */
  private final NodeList<PortBlock> primaryChain;
  private final NodeList<PortBlock> secondaryChain;
  private final PortBlock head;
  private final PortBlock middle;
  private final PortBlock tail;
  private final int side;


  public final NodeList<PortBlock> getPrimaryChain()
  {
    return primaryChain;
  }

  public final NodeList<PortBlock> getSecondaryChain()
  {
    return secondaryChain;
  }

  public final PortBlock getHead()
  {
    return head;
  }

  public final PortBlock getMiddle()
  {
    return middle;
  }

  public final PortBlock getTail()
  {
    return tail;
  }

  public final int getSide()
  {
    return side;
  }

  public final boolean isHorizontal()
  {
    return (getSide() & 1) == 0;
  }

  /**
   * Its width and height set the side's extent, and the points built from it are relative to its
   * center, so x runs from -width/2 to width/2.
   */
  private final BoundsRect layout;

  /**
   * @param side the side this {@link NodeSide} belongs to, see {@link #TOP}, {@link #RIGHT}, {@link #BOTTOM}, and {@link #LEFT}
   */
  public NodeSide(int side, BoundsRect layout)
  {
    this.side = side;
    this.layout = layout;
    primaryChain = new NodeList<PortBlock>();
    secondaryChain = new NodeList<PortBlock>();

    head = new PortBlock();
    getPrimaryChain().add(getHead());
    middle = new PortBlock();
    getPrimaryChain().add(getMiddle());
    tail = new PortBlock();
    getSecondaryChain().add(getTail());
  }

  public final void absorb(NodeSide oth)
  {
    int _tracing = RoutingContext.ENABLE_DEBUGGING;

    // every block is inserted after the chain's current last element, keeping oth's order
    Node2 position = getPrimaryChain().tail();
    for (PortBlock b : oth.getPrimaryChain()) {
      getPrimaryChain().insertAfter(b, position);
      // Re-reading the tail after each insert moves the insertion point onto the block just added;
      // keeping the first position would put later blocks in front of earlier ones and reverse
      // oth's order.
      position = getPrimaryChain().tail();

      if (_tracing != 0) {
        break;
      }
    }
    position = getSecondaryChain().tail();
    for (PortBlock b : oth.getSecondaryChain()) {
      getSecondaryChain().insertAfter(b, position);
      position = getSecondaryChain().tail();

      if (_tracing != 0) {
        break;
      }
    }
  }

  /**
   * Only the edges are removed; the blocks stay in both chains.
   */
  public final void refresh()
  {
    int _tracing = RoutingContext.ENABLE_DEBUGGING;

    for (Iterator<PortBlock> enumerator = getPrimaryChain().iterator(); enumerator.hasNext();) {
      PortBlock b = enumerator.next();
      b.clearEdges();
      if (_tracing != 0) {
        break;
      }
    }
    for (Iterator<PortBlock> enumerator1 = getSecondaryChain().iterator(); enumerator1.hasNext();) {
      PortBlock b2 = enumerator1.next();
      b2.clearEdges();
      if (_tracing != 0) {
        break;
      }
    }
  }

  /**
   * A vertical side runs along the height, and a horizontal side along the width.
   */
  public final double getExtent()
  {
    return ((getSide() & 1) == 1) ? layout.getHeight() : layout.getWidth();
  }

  /**
   * Returns the offset of the point's coordinate along this side.
   * 
   * @param origin the point whose x (horizontal side) or y (vertical side) is used.
   * @param reverse whether to measure in the opposite direction.
   */
  public final double getOffsetFor(@Nonnull Point origin, boolean reverse)
  {
    double pos = this.isHorizontal() ? origin.x : origin.y;
    return this.offsetBy(pos, reverse);
  }

  /**
   * Returns the offset of the coordinate from the side's start, measured from the side's middle.
   * 
   * @param p the coordinate relative to the side's middle.
   * @param reverse whether to measure in the opposite direction.
   */
  public final double offsetBy(double p, boolean reverse)
  {
    // Inverse of createLocation: it turns a center-relative coordinate into a distance from the
    // side's start. BOTTOM and LEFT start at their high end, so the sign of p flips for them, and
    // reverse swaps the two cases. Example: TOP with width 40 and p = -10 gives 20 - 10 = 10,
    // while BOTTOM gives 20 + 10 = 30.
    double half = this.getExtent() / 2.0;
    if (reverse) {
      int s;
      return ((s = this.getSide()) == BOTTOM || s == LEFT) ? half + p : half - p;
    } else {
      int s;
      return ((s = this.getSide()) == BOTTOM || s == LEFT) ? half - p : half + p;
    }
  }

  /**
   * Returns the location relative to the node's center for a coordinate along this side.
   * 
   * @param coordinate the coordinate along this side.
   * @param reverse whether to measure in the opposite direction.
   */
  @Nonnull
  public final Point createLocation(double coordinate, boolean reverse)
  {
    return new Point(this.computeX(coordinate, reverse), this.computeY(coordinate, reverse));
  }

  /**
   * Without reverse, coordinate 0 sits at corner (-w/2,-h/2) for TOP, (w/2,-h/2) for RIGHT,
   * (w/2,h/2) for BOTTOM and (-w/2,h/2) for LEFT, and it grows toward the next corner in that
   * order; reverse starts each side at its other end. Example: TOP, width 40, coordinate 10 gives
   * x = -10, or 10 with reverse.
   */
  private double computeX(double coordinate, boolean reverse)
  {
    if (reverse) {
      switch (this.getSide()) {
        case TOP:

          return layout.getWidth() * 0.5 - coordinate;
        case RIGHT:

          return layout.getWidth() * 0.5;
        case BOTTOM:

          return layout.getWidth() * -0.5 + coordinate;
        case LEFT:

          return layout.getWidth() * -0.5;
      }
      // Reached only for a side code outside 0..3.
      throw new RuntimeException("Cannot be!");
    }
    switch (this.getSide()) {
      case TOP:

        return layout.getWidth() * -0.5 + coordinate;
      case RIGHT:

        return layout.getWidth() * 0.5;
      case BOTTOM:

        return layout.getWidth() * 0.5 - coordinate;
      case LEFT:

        return layout.getWidth() * -0.5;
    }
    throw new RuntimeException("Cannot be!");
  }

  /**
   * TOP and BOTTOM give a fixed y of -h/2 or h/2, while RIGHT and LEFT move along y. Example:
   * RIGHT, height 20, coordinate 5 gives -5, or 5 with reverse.
   */
  public final double computeY(double coordinate, boolean reverse)
  {
    if (reverse) {
      switch (this.getSide()) {
        case TOP:

          return layout.getHeight() * -0.5;
        case RIGHT:

          return layout.getHeight() * 0.5 - coordinate;
        case BOTTOM:

          return layout.getHeight() * 0.5;
        case LEFT:

          return layout.getHeight() * -0.5 + coordinate;
      }
      throw new RuntimeException("Cannot be!");
    }
    switch (this.getSide()) {
      case TOP:

        return layout.getHeight() * -0.5;
      case RIGHT:

        return layout.getHeight() * -0.5 + coordinate;
      case BOTTOM:

        return layout.getHeight() * 0.5;
      case LEFT:

        return layout.getHeight() * 0.5 - coordinate;
    }
    throw new RuntimeException("Cannot be!");
  }

  public final double computeCoordinate(Edge edge, Node node, boolean inlineOrder)
  {
    // Takes the end of the edge that touches node; for a self-loop the source point is used.
    Point p0 = edge.getSource() == node ? edge.getSourcePoint() : edge.getTargetPoint();

    boolean horizontal = Objects.equals(this.getSide(), TOP) || Objects.equals(this.getSide(), BOTTOM) ? true : false;

    // Equals offsetBy applied to the end point's coordinate with inlineOrder as reverse, except
    // that the extent comes from node's layout, not this side's layout field.
    if (horizontal) {
      double w = node.getLayout().getWidth();
      double cx = (inlineOrder) ? (w * 0.5 - p0.x) : (p0.x + w * 0.5);
      // Example: width 40, point x = -10, inlineOrder false gives cx = 10, so TOP yields 10 and
      // BOTTOM yields 40 - 10 = 30.
      return (this.getSide() == TOP) ? cx : (w - cx);
    } else {
      double h = node.getLayout().getHeight();
      double cy = (inlineOrder) ? (h * 0.5 - p0.y) : (p0.y + h * 0.5);
      return (this.getSide() == RIGHT) ? cy : (h - cy);
    }
  }

  /** Same as {@link #computeCoordinate(Edge, Node, boolean)}. */
  public final double measure(Edge edge, Node node, boolean inlineOrder)
  {
    return computeCoordinate(edge, node, inlineOrder);
  }

  /**
   * Without reversed, the result holds the edges of the primary chain's blocks and then those of
   * the secondary chain. reversed puts the secondary chain first but keeps the order of blocks and
   * edges inside each chain. A new list is built on each call.
   */
  public final ArrayList<Edge> collectPorts(boolean reversed)
  {
    int _tracing = RoutingContext.ENABLE_DEBUGGING;

    ArrayList<Edge> list = new ArrayList<Edge>();
    if (reversed) {
      // secondary chain first, then the primary chain
      for (Iterator<PortBlock> enumerator = getSecondaryChain().iterator(); enumerator.hasNext();) {
        PortBlock b = enumerator.next();
        AddAllHelper.addAll(list, b.getEdges());
        if (_tracing != 0) {
          break;
        }
      }
      for (Node2<PortBlock> position = getPrimaryChain().head(); position != null; position = position.getNextLink()) {
        PortBlock b = position.getValue();
        if (_tracing != 0) {
          return list;
        }
        for (Node2<Edge> edgePosition = b.getEdges().head(); edgePosition != null; edgePosition = edgePosition.getNextLink()) {
          list.add(edgePosition.getValue());
          if (_tracing != 0) {
            break;
          }
        }
        if (_tracing != 0) {
          break;
        }
      }
      if (_tracing == 0) {
        return list;
      }
    }
    for (Iterator<PortBlock> enumerator1 = getPrimaryChain().iterator(); enumerator1.hasNext();) {
      PortBlock b2 = enumerator1.next();
      AddAllHelper.addAll(list, b2.getEdges());
      if (_tracing != 0) {
        break;
      }
    }
    for (Node2<PortBlock> position1 = getSecondaryChain().head(); position1 != null; position1 = position1.getNextLink()) {
      for (Node2<Edge> edgePosition1 = position1.getValue().getEdges().head(); edgePosition1 != null; edgePosition1 = edgePosition1.getNextLink()) {
        list.add(edgePosition1.getValue());
        if (_tracing != 0) {
          break;
        }
      }
      if (_tracing != 0) {
        break;
      }
    }

    return list;
  }

  /**
   * A code outside 0..3 falls back to its number, so 7 gives "7".
   */
  private static String sideName(int side)
  {
    switch (side) {
      case NodeSide.TOP:


        return "Top";
      case NodeSide.RIGHT:


        return "Right";
      case NodeSide.BOTTOM:


        return "Bottom";
      case NodeSide.LEFT:


        return "Left";
    }
    return Integer.toString(side);
  }

  @Override
  public String toString()
  {
    return "NodeSide (" + sideName(getSide()) + ")";
  }
}
