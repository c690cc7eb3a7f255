package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A label box ({@link com.syvoto.ylafc.layout2.ChildNode}) placed beside the attachment coordinate
 * of an edge at a node.
 */
final class EdgeSegment {
  /**
   * Space taken left of the attachment coordinate.
   */
  private double leftPadding;
  /**
   * Space taken right of the attachment coordinate.
   */
  private double rightPadding;
  /**
   * The label box that is placed.
   */
  private final com.syvoto.ylafc.layout2.ChildNode box;
  /**
   * The attachment coordinate of the edge.
   */
  private final Coordinate coordinate;
  /**
   * Edge.
   */
  private final com.syvoto.ylafc.graph.Edge edge;
  /**
   * The offset.
   */
  private final double offset;
  /**
   * Height of the label box.
   */
  private final double size;
  /**
   * Vertical position of the label center relative to the node center.
   */
  private double position;

  /**
   * Creates a new {@link EdgeSegment}.
   *
   * @param bag The label box.
   * @param isLeft Inverts the side given by the label parameters.
   * @param coordinate The coordinates.
   * @param offset The offset.
   * @param e The edge.
   */
  EdgeSegment(final com.syvoto.ylafc.layout2.ChildNode bag, boolean isLeft, final Coordinate coordinate, final double offset, final com.syvoto.ylafc.graph.Edge e) {
    int debugFlags = GraphItemContext.debugFlags;
    this.box = bag;
    this.coordinate = coordinate;
    this.edge = e;
    this.offset = offset;
    // The height is kept so alignToNode can center the box vertically on the position.
    this.size = bag.getHeight();
    final LabelParameters labelParams = bag.getParameters();
    // A centered label splits its width evenly around the coordinate and gets no margin.
    if (labelParams.isCentered()) {
      this.leftPadding = this.rightPadding = bag.getWidth() / 2.0;
      if (debugFlags == 0) {
        return;
      }
    }
    // isLeft flips the side from the label parameters; a label on the right starts one margin past
    // the coordinate.
    if (labelParams.isRightSide() ^ isLeft) {
      this.rightPadding = bag.getWidth() + LabelMargins.getMargin(bag);
      this.leftPadding = 0.0;
      if (debugFlags == 0) {
        return;
      }
    }
    // A label on the left ends one margin before the coordinate.
    this.rightPadding = 0.0;
    this.leftPadding = bag.getWidth() + LabelMargins.getMargin(bag);
  }

  /**
   * Places the label box beside its attachment coordinate, relative to the center of the node.
   */
  public final void alignToNode() {
    final Point nodeCenter = this.getCoordinate().getRoute().getBounds().getCenter();
    // With left padding the box starts leftPadding before the coordinate. For example, width 20,
    // margin 5 and value 10 give a box from -15 to -5 relative to the center. With right padding
    // it ends rightPadding after the coordinate, so it starts one margin past it.
    final double absoluteX = this.getLeftPadding() > 0.0 ? nodeCenter.x + this.getCoordinate().getValue() - this.getLeftPadding() : nodeCenter.x + this.getCoordinate().getValue() + this.getRightPadding() - this.getBox().getWidth();
    // Subtracting half the height puts the box center at the position.
    this.getBox().setLocation(absoluteX, nodeCenter.y + this.getPosition() - this.getSize() * 0.5);
  }

  /**
   * Gets the coordinate.
   *
   * @return The coordinate.
   */
  public final Coordinate getCoordinate() {
    return this.coordinate;
  }

  /**
   * Gets the edge.
   *
   * @return The edge.
   */
  public final com.syvoto.ylafc.graph.Edge getEdge() {
    return this.edge;
  }

  /**
   * Gets the offset.
   *
   * @return The offset.
   */
  public final double getOffset() {
    return this.offset;
  }

  /**
   * Gets the box.
   *
   * @return The box.
   */
  public final com.syvoto.ylafc.layout2.ChildNode getBox() {
    return this.box;
  }

  /**
   * Gets the position.
   *
   * @return The position.
   */
  public final double getPosition() {
    return this.position;
  }

  /**
   * Sets the position.
   *
   * @param value The value.
   */
  public final void setPosition(final double value) {
    this.position = value;
  }

  /**
   * Gets the size.
   *
   * @return The size.
   */
  public final double getSize() {
    return this.size;
  }

  /**
   * Gets the extent.
   *
   * @return The extent.
   */
  public final double getExtent() {
    // Total width the segment takes around its coordinate, margin included.
    return this.getLeftPadding() + this.getRightPadding();
  }

  /**
   * Gets the left padding.
   *
   * @return The left padding.
   */
  public final double getLeftPadding() {
    return this.leftPadding;
  }

  /**
   * Gets the right padding.
   *
   * @return The right padding.
   */
  public final double getRightPadding() {
    return this.rightPadding;
  }

  /**
   * Creates a {@link CoordinateTable}.
   *
   * @param route       The route.
   * @param graphCtx    The graph context.
   * @param g           The graph.
   * @param edgeSpacing The edge spacing.
   * @return The table.
   */
  static EdgeSegment.CoordinateTable createCoordinateTable(final com.syvoto.ylafc.graph.Node route, final GraphItemContext graphCtx,
                                                           final com.syvoto.ylafc.graph.Graph g, final double edgeSpacing) {
    return new EdgeSegment.CoordinateTable(route, graphCtx, edgeSpacing);
  }

  /* A missing label set, or one marked ANY, allows every side. */
  static boolean isAllowed(final LabelSet l, @Nonnull final com.syvoto.ylafc.layout2.PortSide s) {
    return l == null || Attributes2.ANY.equals(l.getSide()) ? true : l.getSide().equals(s);
  }

  /**
   * Collects the attachment coordinates of the edges at a node.
   */
  final static class CoordinateTable {
    private final com.syvoto.ylafc.graph.Node route;

    /**
     * Minimum space between edges.
     */
    private final double spacing;

    /**
     * Attachment coordinate per edge.
     */
    private final ValueMap2<com.syvoto.ylafc.graph.Edge, Object> coordinateMap;
    /**
     * Sorted values of the coordinates that are not positive.
     */
    private double[] negativeCoords;
    /**
     * Sorted values of the positive coordinates.
     */
    private double[] positiveCoords;

    CoordinateTable(final com.syvoto.ylafc.graph.Node r, final GraphItemContext graphCtx, final double edgeSpacing) {
      int debugFlags = GraphItemContext.debugFlags;
      this.route = r;
      this.spacing = edgeSpacing;
      // Edges that never get a coordinate below map to null.
      this.coordinateMap = ValueMaps.withDefault(Object.class, null);
      NodeInfo rc = graphCtx.getNodeContext(r);
      int nextNeg = 0;
      // Upper bound on the entries; only the filled prefix is kept at the end.
      double[] negs = new double[r.outDegree() + rc.getIndex()];
      Iterator outEdges = r.getOutEdges().iterator();
      int allowed;
      while (true) {
        if (outEdges.hasNext()) {
          com.syvoto.ylafc.graph.Edge e = (com.syvoto.ylafc.graph.Edge) outEdges.next();
          // Out-edges whose source arrow allows the bottom side go to the non-positive table at
          // their source x.
          allowed = isAllowed(graphCtx.getEdgeContext(e).getSourceArrow(), PortSide.BOTTOM) ? 1 : 0;
          if (debugFlags != 0) {
            break;
          }
          if (allowed != 0) {
            double x = e.getSourcePoint().x;
            this.coordinateMap.put2(e, new EdgeSegment.Coordinate(r, false, x));
            negs[nextNeg++] = x;
          }
          if (debugFlags == 0) {
            continue;
          }
        }
        allowed = 0;
        break;
      }

      int nextPos = allowed;
      double[] pos = new double[r.inDegree() + rc.getIndex()];
      for (com.syvoto.ylafc.graph.Edge e : r.getInEdges()) {
        // In-edges whose target arrow allows the top side go to the positive table at their target
        // x.
        if (isAllowed(graphCtx.getEdgeContext(e).getTargetArrow(), PortSide.TOP)) {
          double x = e.getTargetPoint().x;
          this.coordinateMap.put2(e, new EdgeSegment.Coordinate(r, true, x));
          pos[nextPos++] = x;
        }
        if (debugFlags != 0) {
          break;
        }
      }

      // Walks the edge list backwards and adds only edges that end at this node and have a
      // constraint. Bottom is checked first, so an edge that allows both sides is recorded on the
      // non-positive side only.
      Node2 cell = rc.getEdgeList();
      while (cell != null) {
        com.syvoto.ylafc.graph.Edge e = (com.syvoto.ylafc.graph.Edge) cell.getValue();
        EdgeLayoutData er = graphCtx.getEdgeContext(e);
        if (debugFlags != 0) {
          return;
        }
        boolean atSource = e.getSource() == r;
        checked: {
          if (atSource || e.getTarget() == r) {
            LabelSet constraint = atSource ? er.getSourceArrow() : er.getTargetArrow();
            if (constraint != null || debugFlags != 0) {
              double x = atSource ? e.getSourcePoint().x : e.getTargetPoint().x;
              if (constraint.allowsSide(PortSide.BOTTOM)) {
                this.coordinateMap.put2(e, new EdgeSegment.Coordinate(r, false, x));
                negs[nextNeg++] = x;
                if (debugFlags == 0) {
                  break checked;
                }
              }

              if (constraint.allowsSide(PortSide.TOP)) {
                this.coordinateMap.put2(e, new EdgeSegment.Coordinate(r, true, x));
                pos[nextPos++] = x;
              }
            }
          }
        }

        cell = cell.getNextLink();
        if (debugFlags != 0) {
          break;
        }
      }

      // The arrays are trimmed to the filled count and sorted, because isClearOf relies on binary
      // search.
      this.negativeCoords = new double[nextNeg];
      System.arraycopy(negs, 0, this.getNegativeCoords(), 0, nextNeg);
      this.positiveCoords = new double[nextPos];
      System.arraycopy(pos, 0, this.getPositiveCoords(), 0, nextPos);
      Arrays.sort(this.getNegativeCoords());
      Arrays.sort(this.getPositiveCoords());
    }

    /**
     * Returns {@code true} if the coordinate of the segment is not in the table or a neighbouring
     * coordinate lies closer than the spacing to the segment's extent.
     */
    public final boolean isClearOf(final EdgeSegment s) {
      EdgeSegment.Coordinate c = s.getCoordinate();
      double[] nearby = c.isPositive() ? this.getPositiveCoords() : this.getNegativeCoords();
      // A negative result means the value is not in the table. With duplicate values, which equal
      // entry is found is not fixed, so the neighbour may hold the same value.
      int pos = Arrays.binarySearch(nearby, c.getValue());
      if (pos < 0) {
        return true;
      } else {
        // For example, with spacing 5, a neighbour at 0, value 10 and left padding 6: 0 + 5 > 4,
        // so the result is true.
        return pos > 0 && nearby[pos - 1] + this.spacing > c.getValue() - s.getLeftPadding() || pos + 1 < nearby.length && nearby[pos + 1] - this.spacing < c.getValue() + s.getRightPadding();
      }
    }

    public final EdgeSegment.Coordinate getCoordinate(final com.syvoto.ylafc.graph.Edge e) {
      return (EdgeSegment.Coordinate)this.coordinateMap.get2(e);
    }

    public final double[] getNegativeCoords() {
      return this.negativeCoords;
    }

    public final com.syvoto.ylafc.graph.Node getRoute() {
      return this.route;
    }

    public final double[] getPositiveCoords() {
      return this.positiveCoords;
    }
  }

  /**
   * Represents point of attachment for an EdgeSegment.
   */
  final static class Coordinate {
    private final com.syvoto.ylafc.graph.Node route;
    private final boolean positive;
    private final double value;

    /**
     * Creates a new {@link EdgeSegment.Coordinate}.
     *
     * @param route The node.
     * @param positive If {@code true}, is positive coordinate.
     * @param value The value.
     */
    Coordinate(final com.syvoto.ylafc.graph.Node route, boolean positive, final double value) {
      this.route = route;
      this.positive = positive;
      this.value = value;
    }

    /**
     * Gets the route.
     *
     * @return The route.
     */
    public final com.syvoto.ylafc.graph.Node getRoute() {
      return this.route;
    }

    /**
     * Gets whether the coordinate is positive.
     *
     * @return Whether the coordinate is positive.
     */
    public final boolean isPositive() {
      return this.positive;
    }

    /**
     * Gets the value.
     *
     * @return The value.
     */
    public final double getValue() {
      return this.value;
    }
  }
}
