/*
 * Models a routing obstacle as four side intervals, a separately kept bounding box, member nodes
 * and edges, and source and target port anchors. TOP and BOTTOM intervals run along x at a y
 * offset, while RIGHT and LEFT run along y at an x offset; all four sit in one array indexed by
 * Side2 value. A new obstacle holds placeholder unit intervals and counts as uninitialized. The
 * first setSideBounds call, or a merge with an initialized obstacle, replaces the placeholders,
 * and later geometry widens them. Extents, size and centre are read from the sides, and translate
 * moves the sides along with the graph elements and anchors.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An obstacle made of nodes, edges and ports, described by the span it covers on each of its sides.
 */
final class RouteObstacle
{
  /**
   * Seeds the anchors with copies of the edge's source and target points, so getSourceNode and
   * getTargetNode work while the sides are still placeholders.
   */
  public RouteObstacle(Edge edge)
  {
    this();
    getSources().add(new PortAnchor(edge, edge.getSourcePoint()));
    getTargets().add(new PortAnchor(edge, edge.getTargetPoint()));
  }

  /**
   * TOP and LEFT start as span 0 to 1 at offset 0, and BOTTOM and RIGHT as span 0 to 1 at offset
   * 1. Because initialized is false, setSideBounds and merge overwrite these placeholders instead
   * of widening them.
   */
  public RouteObstacle()
  {
    setXOffset(0);
    setYOffset(0);
    sides = new Interval[4];
    sides[Side2.TOP.getValue()] = new Interval(0, 1, 0);
    sides[Side2.BOTTOM.getValue()] = new Interval(0, 1, 1);
    sides[Side2.RIGHT.getValue()] = new Interval(0, 1, 1);
    sides[Side2.LEFT.getValue()] = new Interval(0, 1, 0);
    initialized = false;
  }

  /**
   * Geometry is taken only from an initialized other; if other is uninitialized, its sides and its
   * bounding box are both ignored. An initialized receiver widens TOP and LEFT with mergeMin and
   * RIGHT and BOTTOM with mergeMax. An uninitialized receiver copies other's four sides outright.
   */
  public final void merge(RouteObstacle other, boolean forceCollectPorts)
  {
    if (other.initialized)
    {
      if (initialized)
      {
        sides[Side2.TOP.getValue()].mergeMin(other.sides[Side2.TOP.getValue()]);
        sides[Side2.RIGHT.getValue()].mergeMax(other.sides[Side2.RIGHT.getValue()]);
        sides[Side2.BOTTOM.getValue()].mergeMax(other.sides[Side2.BOTTOM.getValue()]);
        sides[Side2.LEFT.getValue()].mergeMin(other.sides[Side2.LEFT.getValue()]);
        // BoundingBox is mutable, so other's box is copied rather than shared; later includeBox or
        // translate calls on this obstacle then leave other unchanged.
        BoundingBox b = other.getBoundingBox();
        if (b != null)
        {
          if (getBoundingBox() == null)
          {
            setBoundingBox(new BoundingBox(b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY()));
          } else
          {
            getBoundingBox().includeBox(b);
          }
        }
      } else
      {
        sides[Side2.TOP.getValue()] = other.sides[Side2.TOP.getValue()].copy(false, false);
        sides[Side2.RIGHT.getValue()] = other.sides[Side2.RIGHT.getValue()].copy(false, false);
        sides[Side2.BOTTOM.getValue()] = other.sides[Side2.BOTTOM.getValue()].copy(false, false);
        sides[Side2.LEFT.getValue()] = other.sides[Side2.LEFT.getValue()].copy(false, false);
        BoundingBox b = other.getBoundingBox();
        if (b != null)
        {
          setBoundingBox(new BoundingBox(b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY()));
        }
        initialized = true;
      }
    }

    // With forceCollectPorts, or when either obstacle has no anchors, all of other's anchors are
    // appended. Otherwise the outer ends of a chain are kept. Example: this covers B to C and
    // other covers A to B, so this source node B equals other's target node; the sources become
    // other's (at A) and the targets stay at C. In every other case, such as this A to B with
    // other B to C, the targets are replaced by other's.
    if (forceCollectPorts || (this.getSources().isEmpty() && this.getTargets().isEmpty()) || (other.getSources().isEmpty() && other.getTargets().isEmpty()))
    {
      AddAllHelper.addAll(getSources(), other.getSources());
      AddAllHelper.addAll(getTargets(), other.getTargets());
    } else if (getSourceNode() == other.getTargetNode())
    {
      getSources().clear();
      AddAllHelper.addAll(getSources(), other.getSources());
    } else
    {
      getTargets().clear();
      AddAllHelper.addAll(getTargets(), other.getTargets());
    }
  }

  public final void applyRectangle(@Nonnull Rectangle m)
  {
    setSideBounds(m.x, m.y, m.width, m.height);
  }

  /**
   * Both sizes are raised to at least 0.01, so a zero or negative size still gives a thin span;
   * the positive check therefore fails only for NaN, which Math.max passes through. Example: (10,
   * 20, 30, 40) gives TOP x 10 to 40 at y 20, BOTTOM x 10 to 40 at y 60, RIGHT y 20 to 60 at x 40,
   * and LEFT y 20 to 60 at x 10.
   */
  public final void setSideBounds(double x, double y, double width, double height)
  {
    double w = Math.max(width, 1E-2);
    double h = Math.max(height, 1E-2);
    if (w > 0 && h > 0)
    {
      if (initialized)
      {
        getSide(Side2.TOP).includeSpan(x, x + w, y);
        getSide(Side2.BOTTOM).includeSpanAt(x, x + w, y + h);
        getSide(Side2.RIGHT).includeSpanAt(y, y + h, x + w);
        getSide(Side2.LEFT).includeSpan(y, y + h, x);
      } else
      {
        sides[Side2.TOP.getValue()] = new Interval(x, x + w, y);
        sides[Side2.BOTTOM.getValue()] = new Interval(x, x + w, y + h);
        sides[Side2.RIGHT.getValue()] = new Interval(y, y + h, x + w);
        sides[Side2.LEFT.getValue()] = new Interval(y, y + h, x);
        initialized = true;
      }
    }
  }

  /**
   * A rectangle thinner than eps in either dimension goes in by its axis-aligned bounds. Otherwise
   * each outline edge, from every corner to the next and from the last corner back to the first
   * via the modulo, is added as a segment.
   */
  final void addPolygon(OrientedRectangle o)
  {
    if (isDegenerate(o))
    {
      Rectangle m = o.toRectangle();
      setSideBounds(m.x, m.y, m.width, m.height);
    } else
    {
      Point[] c = Geometry.getCorners(o);
      for (int i = 0; i < c.length; i++)
      {
        Point s0 = c[i];
        Point s1 = c[(i + 1) % c.length];
        addSegment(s0.x, s0.y, s1.x, s1.y);
      }
    }
  }

  private static boolean isDegenerate(OrientedRectangle o)
  {
    return Math.abs(o.getWidth()) < eps || Math.abs(o.getHeight()) < eps;
  }

  /**
   * Orders the endpoints by x, keeping the y at each end (minXS, minXT), and by y, keeping the x
   * at each end (minYS, minYT). Unlike setSideBounds, this folds into the current intervals and
   * leaves initialized unchanged. Example: (10,20) to (0,0) gives minX 0, maxX 10, minXS 0, minXT
   * 20, minY 0, maxY 20, minYS 0, minYT 10.
   */
  public final void addSegment(double sx, double sy, double tx, double ty)
  {

    double minX = sx < tx ? sx : tx;
    double maxX = sx < tx ? tx : sx;
    double minXS = sx < tx ? sy : ty;
    double minXT = sx < tx ? ty : sy;
    double minY = sy < ty ? sy : ty;
    double maxY = sy < ty ? ty : sy;
    double minYS = sy < ty ? sx : tx;
    double minYT = sy < ty ? tx : sx;

    //this is a diagonal or a horizontal line
    if (Math.abs(sx - tx) > eps)
    {
      // In the diagonal case, each side gets a four-argument interval built from the span and both
      // end values, using the same min and max pairing as merge.
      if (Math.abs(sy - ty) > eps)
      {
        sides[Side2.TOP.getValue()].mergeMin(new Interval(minX, maxX, minXS, minXT));
        sides[Side2.RIGHT.getValue()].mergeMax(new Interval(minY, maxY, minYS, minYT));
        sides[Side2.BOTTOM.getValue()].mergeMax(new Interval(minX, maxX, minXS, minXT));
        sides[Side2.LEFT.getValue()].mergeMin(new Interval(minY, maxY, minYS, minYT));
      } else
      {
        // A segment counts as horizontal when y changes by at most eps. TOP and BOTTOM take the
        // exact x span, and RIGHT and LEFT take the y span padded by 0.5 each way; for (0,5) to
        // (10,5), RIGHT takes y 4.5 to 5.5 at x 10.
        sides[Side2.TOP.getValue()].includeSpan(minX, maxX, minY);
        sides[Side2.RIGHT.getValue()].includeSpanAt(minY - 0.5, maxY + 0.5, maxX);
        sides[Side2.BOTTOM.getValue()].includeSpanAt(minX, maxX, maxY);
        sides[Side2.LEFT.getValue()].includeSpan(minY - 0.5, maxY + 0.5, minX);
      }
    }

    //this is a vertical line
    else if (Math.abs(sy - ty) > eps)
    {
      // The vertical case mirrors this, padding the x span on TOP and BOTTOM instead.
      sides[Side2.TOP.getValue()].includeSpan(minX - 0.5, maxX + 0.5, minY);
      sides[Side2.RIGHT.getValue()].includeSpanAt(minY, maxY, maxX);
      sides[Side2.BOTTOM.getValue()].includeSpanAt(minX - 0.5, maxX + 0.5, maxY);
      sides[Side2.LEFT.getValue()].includeSpan(minY, maxY, minX);
    } else
    {
      //this is just a point - we make a unit width cross from this point
      sides[Side2.TOP.getValue()].includeSpan(minX - 0.5, maxX + 0.5, minY);
      sides[Side2.RIGHT.getValue()].includeSpanAt(minY - 0.5, maxY + 0.5, maxX);
      sides[Side2.BOTTOM.getValue()].includeSpanAt(minX - 0.5, maxX + 0.5, maxY);
      sides[Side2.LEFT.getValue()].includeSpan(minY - 0.5, maxY + 0.5, minX);
    }
  }

  /**
   * Takes the TOP and BOTTOM offsets and the LEFT span start, without consulting RIGHT; the other
   * three extent getters likewise each combine three of the four sides.
   */
  public final double getMinY()
  {
    return Math.min(sides[Side2.TOP.getValue()].getOffset(), Math.min(sides[Side2.BOTTOM.getValue()].getOffset(), sides[Side2.LEFT.getValue()].getStart()));
  }

  public final double getMinX()
  {
    return Math.min(sides[Side2.TOP.getValue()].getStart(), Math.min(sides[Side2.RIGHT.getValue()].getOffset(), sides[Side2.LEFT.getValue()].getOffset()));
  }

  public final double getMaxY()
  {
    return Math.max(sides[Side2.TOP.getValue()].getLimit(), Math.max(sides[Side2.BOTTOM.getValue()].getLimit(), sides[Side2.RIGHT.getValue()].getEnd()));
  }

  public final double getMaxX()
  {
    return Math.max(sides[Side2.RIGHT.getValue()].getLimit(), Math.max(sides[Side2.BOTTOM.getValue()].getEnd(), sides[Side2.LEFT.getValue()].getLimit()));
  }

  public final double getXOffset()
  {
    return xOffset;
  }

  public final void setXOffset(double xOffset)
  {
    this.xOffset = xOffset;
  }

  public final double getYOffset()
  {
    return yOffset;
  }

  public final void setYOffset(double yOffset)
  {
    this.yOffset = yOffset;
  }

  // all nodes that make up this obstacle
  private final NodeList<Node> nodes = new NodeList<>();

  public final TypedIterable<Node> getNodes()
  {
    return nodes;
  }

  /**
   * Leaves the side intervals untouched. If no box exists yet, the node's plain bounds start it.
   * Otherwise, including after merge or setBoundingBox, the box grows by the node's label box
   * computed in g.
   */
  public final void addNode(Node node, Graph g)
  {
    nodes.add(node);
    if (getBoundingBox() == null)
    {
      setBoundingBox(new BoundingBox(node.getBounds()));
    } else
    {
      Rectangle m = LabelInsetsCalculator.getLabelBox(g, node);
      getBoundingBox().includeRect(m.x, m.x + m.width, m.y, m.y + m.height);
    }
  }

  // all edges that belong to this obstacle
  private final NodeList<Edge> edges = new NodeList<>();

  public final TypedIterable<Edge> getEdges()
  {
    return edges;
  }

  public final void addEdge(Edge edge)
  {
    edges.add(edge);
  }

  /** Same as {@link #addEdge(Edge)}: the obstacle covers the routed edge. */
  public final void addRoutedEdge(Edge edge)
  {
    addEdge(edge);
  }

  /** Same as {@link #setSideBounds(double, double, double, double)}. */
  public final void setBounds(double x, double y, double width, double height)
  {
    setSideBounds(x, y, width, height);
  }

  /** Same as {@link #getXOffset()}. */
  public final double getOffsetX()
  {
    return getXOffset();
  }

  /** Same as {@link #getYOffset()}. */
  public final double getOffsetY()
  {
    return getYOffset();
  }

  // all source ports that are attached to this obstacle
  private final List<PortAnchor> sources = new ArrayList<>();

  public final List<PortAnchor> getSources()
  {
    return sources;
  }

  // all target ports that are attached to this obstacle
  private final List<PortAnchor> targets = new ArrayList<>();

  public final List<PortAnchor> getTargets()
  {
    return targets;
  }

  /**
   * Returns the stored interval itself, so changes made through it alter this obstacle's extents.
   */
  public final Interval getSide(@Nonnull Side2 w)
  {
    return sides[w.getValue()];
  }

  public final double getTop()
  {
    return getMinY();
  }

  public final double getLeft()
  {
    return getMinX();
  }

  public final boolean isInitialized()
  {
    return initialized;
  }

  /**
   * Does nothing on an uninitialized obstacle, not even to its nodes. TOP and BOTTOM shift their
   * span by translateX and their offset by translateY, and RIGHT and LEFT do the reverse. Node
   * bounds and bend points change in place on the graph objects, while the anchors' copied
   * coordinates are moved separately.
   */
  public final void translate(double translateX, double translateY)
  {
    if (initialized)
    {
      sides[Side2.TOP.getValue()].shiftStart(translateX);
      sides[Side2.TOP.getValue()].shiftOffset(translateY);
      sides[Side2.RIGHT.getValue()].shiftStart(translateY);
      sides[Side2.RIGHT.getValue()].shiftOffset(translateX);
      sides[Side2.BOTTOM.getValue()].shiftStart(translateX);
      sides[Side2.BOTTOM.getValue()].shiftOffset(translateY);
      sides[Side2.LEFT.getValue()].shiftStart(translateY);
      sides[Side2.LEFT.getValue()].shiftOffset(translateX);

      for (Node n : getNodes())
      {
        n.getBounds().setX(n.getBounds().getX() + translateX);
        n.getBounds().setY(n.getBounds().getY() + translateY);
      }

      for (Edge e : getEdges())
      {
        for (BendPoint b : e.getBendPoints())
        {
          b.setX(b.getX() + translateX);
          b.setY(b.getY() + translateY);
        }
      }

      for (PortAnchor p : getSources())
      {
        p.setX(p.getX() + translateX);
        p.setY(p.getY() + translateY);
      }

      for (PortAnchor p : getTargets())
      {
        p.setX(p.getX() + translateX);
        p.setY(p.getY() + translateY);
      }

      if (getBoundingBox() != null)
      {
        getBoundingBox().translate(translateX, translateY);
      }
    }
  }

  /**
   * Merge compares this by reference with the other obstacle's target node; it returns null when
   * there are no source anchors.
   */
  public final Node getSourceNode()
  {
    return !getSources().isEmpty() ? getSources().get(0).getNode().getSource() : null;
  }

  public final Node getTargetNode()
  {
    return !getTargets().isEmpty() ? getTargets().get(0).getNode().getTarget() : null;
  }

  public final double getCenterX()
  {
    return (getMinX() + getMaxX()) * 0.5D;
  }

  public final double getCenterY()
  {
    return (getMinY() + getMaxY()) * 0.5D;
  }

  private BoundingBox boundingBox;

  public final BoundingBox getBoundingBox()
  {
    return boundingBox;
  }

  private void setBoundingBox(BoundingBox value)
  {
    boundingBox = value;
  }

  /** Sets the bounding box to the given rectangle. */
  public final void setBoundingBox(Rectangle r)
  {
    setBoundingBox(new BoundingBox(r.x, r.x + r.width, r.y, r.y + r.height));
  }

  /**
   * Measured from the side intervals, not from boundingBox, which is maintained separately.
   */
  public final double getWidth()
  {
    return getMaxX() - getMinX();
  }

  public final double getHeight()
  {
    return getMaxY() - getMinY();
  }

  private boolean fixed;

  public final boolean isFixed()
  {
    return fixed;
  }

  public final void setFixed(boolean value)
  {
    fixed = value;
  }

  /**
   * Pairs an edge with a mutable position copied at construction. toPoint builds a new Point on
   * each call, so changing that Point never moves the anchor.
   */
  static final class PortAnchor
  {

    public final Edge getNode()
    {
      return node;
    }

    private final Edge node;

    public PortAnchor(Edge edge, @Nonnull Point point)
    {
      node = edge;
      setX(point.x);
      setY(point.y);
    }

    public final double getX()
    {
      return x;
    }

    public final void setX(double x)
    {
      this.x = x;
    }

    private double x;

    public final double getY()
    {
      return y;
    }

    public final void setY(double y)
    {
      this.y = y;
    }

    private double y;

    @Nonnull
    public final Point toPoint()
    {
      return new Point(getX(), getY());
    }

    public final void setPoint(@Nonnull Point s)
    {
      setX(s.x);
      setY(s.y);
    }
  }

  /**
   * Holds mutable corners, with arguments in the order minX, maxX, minY, maxY. The BoundsRect
   * constructor turns origin and size into corners, so x 10 with width 30 gives minX 10 and maxX
   * 40.
   */
  static final class BoundingBox
  {
    BoundingBox(BoundsRect b)
    {
      this(b.getX(), b.getX() + b.getWidth(), b.getY(), b.getY() + b.getHeight());
    }

    BoundingBox(double minX, double maxX, double minY, double maxY)
    {
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
    }

    final double getMinX()
    {
      return minX;
    }

    private double minX;

    final double getMaxX()
    {
      return maxX;
    }

    private double maxX;

    final double getMinY()
    {
      return minY;
    }

    private double minY;

    final double getMaxY()
    {
      return maxY;
    }

    private double maxY;

    final double getCenterX()
    {
      return (minX + maxX) * 0.5D;
    }

    final double getCenterY()
    {
      return (minY + maxY) * 0.5D;
    }

    public final double getWidth()
    {
      return maxX - minX;
    }

    public final double getHeight()
    {
      return maxY - minY;
    }

    final void translate(double translateX, double translateY)
    {
      minX = minX + translateX;
      maxX = maxX + translateX;
      minY = minY + translateY;
      maxY = maxY + translateY;
    }

    final void includeBox(BoundingBox other)
    {
      includeRect(other.getMinX(), other.getMaxX(), other.getMinY(), other.getMaxY());
    }

    /**
     * Widens the box to cover the given range; it never shrinks.
     */
    final void includeRect(double minX, double maxX, double minY, double maxY)
    {
      this.minX = Math.min(this.minX, minX);
      this.maxX = Math.max(this.maxX, maxX);
      this.minY = Math.min(this.minY, minY);
      this.maxY = Math.max(this.maxY, maxY);
    }
  }

  // the span covered by this obstacle on each side, indexed by the side's value
  private final Interval[] sides;

  private boolean initialized;

  /**
   * Starts at 0, and translate leaves it and yOffset unchanged.
   */
  private double xOffset;

  private double yOffset;

  /**
   * Lets isDegenerate and addSegment treat near-zero extents as zero; a segment whose y changes by
   * 0.00005 counts as horizontal.
   */
  private static final double eps = 1E-4;
}
