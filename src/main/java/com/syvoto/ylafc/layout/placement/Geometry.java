package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;

import javax.annotation.Nonnull;

/**
 * Geometry of the subtree placers: directions and sizes as vectors that turn with an
 * {@link AbstractNodePlacer.Transform}.
 */
final class Geometry {

  private Geometry() {
  }

  /** A vector (x, y), y pointing down. */
  static final class Vector {
    static final Vector TOP = new Vector(0, -1);
    static final Vector BOTTOM = new Vector(0, 1);
    static final Vector LEFT = new Vector(-1, 0);
    static final Vector RIGHT = new Vector(1, 0);

    private final double x;
    private final double y;

    private Vector(double x, double y) {
      this.x = x;
      this.y = y;
    }

    @Nonnull
    static Vector of(double x, double y) {
      return new Vector(x, y);
    }

    /** The vector mapped by the transform. */
    @Nonnull
    Vector transform(@Nonnull AbstractNodePlacer.Transform transform) {
      Point p = AbstractNodePlacer.transform(transform, new Point(x, y));
      return new Vector(p.x, p.y);
    }

    /** The coordinate: 0 is x, 1 is y. */
    double get(int index) {
      if (index == 0) {
        return x;
      }
      if (index == 1) {
        return y;
      }
      throw new IndexOutOfBoundsException("Vector index " + index);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Vector)) {
        return false;
      }
      Vector v = (Vector) o;
      return Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0;
    }

    @Override
    public int hashCode() {
      return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    @Override
    public String toString() {
      return "(" + x + ", " + y + ")";
    }
  }
}
