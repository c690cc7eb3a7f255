package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;

import javax.annotation.Nonnull;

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

  private final Transform side;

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

  /** Applies the transform to the point. */
  @Nonnull
  static Point transform(@Nonnull Transform transform, @Nonnull Point p) {
    return new Point(transform.m00 * p.x + transform.m01 * p.y, transform.m10 * p.x + transform.m11 * p.y);
  }
}
