/*
 * Describes a node shape kind and, in subclasses, an aspect ratio with an axis orientation derived
 * from it. The ellipse and rectangle factories reject negative ratios and build an EllipseShape or
 * a RectangleShape. AspectShape normalises the ratio so that it is at least 1 whenever an axis is
 * chosen.
 */
package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;

public abstract class NodeShape {
  private ShapeType shape = ShapeType.ELLIPSE;

  NodeShape(@Nonnull ShapeType shape) {
    this.shape = shape;
  }

  @Nonnull
  final ShapeType getShape() {
    return shape;
  }

  @Nonnull
  static NodeShape ellipse(boolean bypassBounds, double aspectRatio) {
    try {
      // Zero passes this check and means automatic orientation.
      if (aspectRatio < 0) {
        throw new IllegalArgumentException("Aspect ratio must be non-negative");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    EllipseShape e = new EllipseShape(ShapeType.ELLIPSE, aspectRatio);
    e.setAutoOrient(bypassBounds);
    return e;
  }

  @Nonnull
  static NodeShape rectangle(double aspectRatio) {
    try {
      if (aspectRatio < 0) {
        throw new IllegalArgumentException("Aspect ratio must be non-negative");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    return new RectangleShape(ShapeType.RECTANGLE, aspectRatio);
  }

  public static class AspectShape extends NodeShape {
    private final double aspectRatio;
    private AxisMode orientation = AxisMode.AUTOMATIC;

    AspectShape(@Nonnull ShapeType shape, double aspectRatio) {
      super(shape);
      // The orientation is taken from the raw ratio before any inversion.
      this.orientation = orientationFor(aspectRatio);
      if (this.orientation == AxisMode.Y) {
        // A ratio below 1 is stored inverted with Y orientation, so 0.5 becomes 2; a ratio of 0
        // stays 0 with AUTOMATIC.
        aspectRatio = 1 / aspectRatio;
      }
      this.aspectRatio = aspectRatio;
    }

    @Nonnull
    private AxisMode orientationFor(double aspectRatio) {
      // 2 gives X, 1 gives X, 0.5 gives Y and 0 gives AUTOMATIC. Negative ratios would also give
      // AUTOMATIC, but the factories reject them before this point.
      if (aspectRatio >= 1) {
        return AxisMode.X;
      }
      if (aspectRatio > 0) {
        return AxisMode.Y;
      }
      return AxisMode.AUTOMATIC;
    }

    @Nonnull
    public final AxisMode getOrientation() {
      return orientation;
    }

    public final double getRatio() {
      return aspectRatio;
    }
  }

  final static class EllipseShape extends AspectShape {
    /**
     * Starts true; the ellipse factory overwrites it with its bypassBounds argument.
     */
    private boolean autoOrient = true;

    EllipseShape(@Nonnull ShapeType shape, double aspectRatio) {
      super(shape, aspectRatio);
    }

    final void setAutoOrient(boolean value) {
      autoOrient = value;
    }

    final boolean isAutoOrient() {
      return autoOrient;
    }
  }

  public final static class RectangleShape extends AspectShape {
    RectangleShape(@Nonnull ShapeType shape, double aspectRatio) {
      super(shape, aspectRatio);
    }

    final boolean isRectangular() {
      return true;
    }

    /**
     * Whether the rectangle keeps a given aspect ratio; with ratio 0 (automatic orientation) there
     * is none to keep.
     */
    public final boolean keepsAspectRatio() {
      return getOrientation() != AxisMode.AUTOMATIC;
    }
  }
}
