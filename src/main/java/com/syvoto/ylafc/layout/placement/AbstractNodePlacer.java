package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the subtree placers that lay out a subtree in their own coordinate system (children
 * below the root) and turn the result by a {@link Transform} into the coordinates of the tree.
 */
abstract class AbstractNodePlacer {

  /**
   * One of the eight turns and mirrors that keep the axes: a 2x2 matrix of 0, 1 and -1 that maps
   * the placer's coordinates to those of the tree.
   */
  static final class Transform {
    static final Transform IDENTITY = new Transform(1, 0, 0, 1);
    /** A quarter turn against the clock (y points down): the children lie to the right. */
    static final Transform ROTATE_LEFT = new Transform(0, 1, -1, 0);
    static final Transform ROTATE_180 = new Transform(-1, 0, 0, -1);
    /** A quarter turn with the clock (y points down): the children lie to the left. */
    static final Transform ROTATE_RIGHT = new Transform(0, -1, 1, 0);
    /** Mirrors y: the children lie above the root. */
    static final Transform FLIP_Y = new Transform(1, 0, 0, -1);
    /** Mirrors x: the order of the children is reversed. */
    static final Transform FLIP_X = new Transform(-1, 0, 0, 1);
    static final Transform ROTATE_LEFT_FLIP_Y = FLIP_Y.times(ROTATE_LEFT);
    static final Transform ROTATE_RIGHT_FLIP_Y = FLIP_Y.times(ROTATE_RIGHT);

    private static final Transform[] ALL = {IDENTITY, ROTATE_LEFT, ROTATE_180, ROTATE_RIGHT, FLIP_Y, FLIP_X,
        ROTATE_RIGHT_FLIP_Y, ROTATE_LEFT_FLIP_Y};

    private final int m00;
    private final int m01;
    private final int m10;
    private final int m11;

    private Transform(int m00, int m01, int m10, int m11) {
      this.m00 = m00;
      this.m01 = m01;
      this.m10 = m10;
      this.m11 = m11;
    }

    /** First the other transform, then this one. */
    @Nonnull
    Transform times(@Nonnull Transform other) {
      Transform product = new Transform(m00 * other.m00 + m01 * other.m10, m00 * other.m01 + m01 * other.m11,
          m10 * other.m00 + m11 * other.m10, m10 * other.m01 + m11 * other.m11);
      if (ALL == null) {
        return product;
      }
      for (Transform t : ALL) {
        if (t.equals(product)) {
          return t;
        }
      }
      return product;
    }

    /** The transform that undoes this one (the matrices are orthogonal: the transpose). */
    @Nonnull
    Transform inverse() {
      return IDENTITY.times(new Transform(m00, m10, m01, m11));
    }

    /** The transform of the orientation constant with the same name. */
    @Nonnull
    static Transform fromOrientation(@Nonnull Orientation orientation) {
      return ALL[orientation.getValue()];
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Transform)) {
        return false;
      }
      Transform t = (Transform) o;
      return m00 == t.m00 && m01 == t.m01 && m10 == t.m10 && m11 == t.m11;
    }

    @Override
    public int hashCode() {
      return ((m00 * 3 + m01) * 3 + m10) * 3 + m11;
    }
  }

  private Transform side;

  protected AbstractNodePlacer(@Nonnull Transform side) {
    this.side = side != null ? side : Transform.IDENTITY;
  }

  /** The transform from this placer's coordinates to those of the tree. */
  @Nonnull
  public Transform getSide() {
    return side;
  }

  @Nonnull
  public Transform getOrientation() {
    return getSide();
  }

  /** Replaces the transform from this placer's coordinates to those of the tree; null means none. */
  public void setSide(@Nullable Transform side) {
    this.side = side != null ? side : Transform.IDENTITY;
  }

  /** Same as {@link #setSide(Transform)}. */
  public void setPortSide(@Nullable Transform side) {
    setSide(side);
  }

  /** Same as {@link #setSide(Transform)}. */
  public void setTransform(@Nullable Transform side) {
    setSide(side);
  }

  /** The point of the tree's coordinates in this placer's coordinates. */
  @Nonnull
  Point toLocal(double x, double y) {
    return transform(side.inverse(), new Point(x, y));
  }

  /** The point of this placer's coordinates in the tree's coordinates. */
  @Nonnull
  Point toTree(double x, double y) {
    return transform(side, new Point(x, y));
  }

  /** The rectangle of the tree's coordinates in this placer's coordinates. */
  @Nonnull
  Rectangle toLocal(@Nonnull Rectangle r) {
    Point a = toLocal(r.x, r.y);
    Point b = toLocal(r.x + r.width, r.y + r.height);
    return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
  }

  /** Moves the shape by the given distance of this placer's coordinates. */
  void moveLocal(@Nonnull Flags.Cursor2 shape, double dx, double dy) {
    Point d = toTree(dx, dy);
    shape.translate(d.x, d.y);
  }

  /** Adds a point, given in this placer's coordinates, to the connector of the shape. */
  void addLocalPoint(@Nonnull Flags.Cursor2 shape, double x, double y) {
    Point p = toTree(x, y);
    shape.addPoint(p.x, p.y);
  }

  /** The side of the tree that the given side of this placer's coordinates turns into. */
  @Nonnull
  Side toTree(@Nonnull Side localSide) {
    Point d;
    switch (localSide) {
      case UP:
        d = toTree(0, -1);
        break;
      case RIGHT:
        d = toTree(1, 0);
        break;
      case DOWN:
        d = toTree(0, 1);
        break;
      case LEFT:
        d = toTree(-1, 0);
        break;
      default:
        return localSide;
    }
    return sideOf(d);
  }

  /** The side of this placer's coordinates that the given side of the tree comes from. */
  @Nonnull
  Side toLocal(@Nonnull Side treeSide) {
    for (Side s : new Side[] {Side.UP, Side.RIGHT, Side.DOWN, Side.LEFT}) {
      if (toTree(s) == treeSide) {
        return s;
      }
    }
    return treeSide;
  }

  private static Side sideOf(Point d) {
    if (d.x > 0) {
      return Side.RIGHT;
    }
    if (d.x < 0) {
      return Side.LEFT;
    }
    return d.y > 0 ? Side.DOWN : Side.UP;
  }

  /**
   * Orders edges by the place of their targets along the x-axis of this placer's coordinates, so
   * that the children keep their order when the placer puts them in a row.
   */
  @Nonnull
  public Comparator<Edge> getComparator() {
    return (e1, e2) -> {
      Node n1 = e1.getTarget();
      Node n2 = e2.getTarget();
      return Double.compare(toLocal(n1.getLayout().getCenterX(), n1.getLayout().getCenterY()).x,
          toLocal(n2.getLayout().getCenterX(), n2.getLayout().getCenterY()).x);
    };
  }

  /**
   * Adds to the connector of a subtree shape the way out to its parent when the parent lies on
   * the given side of the tree: the connector first leaves the root upwards (in this placer's
   * coordinates, where the children lie below) past the top of the shape, then runs around the
   * shape to the side of the parent. The end of the connector becomes the port of the shape. Up,
   * none and any need no connector.
   */
  void routeToParent(@Nonnull Flags.Cursor2 shape, @Nonnull Side side, double distance) {
    if (side == Side.NONE || side == Side.ANY) {
      return;
    }
    Side local = toLocal(side);
    if (local == Side.UP) {
      return;
    }
    Rectangle b = toLocal(shape.getBounds());
    Point port = toLocal(shape.getPortX(), shape.getPortY());
    double top = b.y - distance;
    addLocalPoint(shape, port.x, top);
    switch (local) {
      case RIGHT:
        addLocalPoint(shape, b.x + b.width + distance, top);
        break;
      case LEFT:
        addLocalPoint(shape, b.x - distance, top);
        break;
      default:
        addLocalPoint(shape, b.x - distance, top);
        addLocalPoint(shape, b.x - distance, b.y + b.height + distance);
        break;
    }
    shape.finishConnector();
  }

  /** Applies the transform to the point. */
  @Nonnull
  static Point transform(@Nonnull Transform transform, @Nonnull Point p) {
    return new Point(transform.m00 * p.x + transform.m01 * p.y, transform.m10 * p.x + transform.m11 * p.y);
  }
}
