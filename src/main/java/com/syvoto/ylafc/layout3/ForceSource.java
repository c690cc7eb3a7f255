package com.syvoto.ylafc.layout3;

/**
 * One source of force in a list of sources: it takes the displacement of its displacer, weights it
 * and, depending on its mode, limits, reverses or alternates it. The kind tells what shape the
 * displacer has (a circle, a rectangle, a spring along a line, an inverse push); the two bounds
 * give the range the length of the displacement is kept in when the source is clamped.
 */
final class ForceSource implements Displacer {

  /** Kind: the displacer keeps nodes inside a circle. */
  static final int CIRCULAR = 0;
  /** Kind: the displacer keeps nodes inside or outside a rectangle. */
  static final int RECTANGULAR = 1;
  /** Kind: the displacer grows with the distance, like a spring. */
  static final int LINEAR = 2;
  /** Kind: the displacer falls off with the distance. */
  static final int INVERSE = 3;

  /** Mode: the length of the displacement is kept between the lower and the upper bound. */
  static final int CLAMPED = 1;
  /** Mode: the displacement is reversed, so the source pulls where its displacer pushes. */
  static final int ATTRACTIVE = 2;
  /** Mode: the source acts only on every other step of the run. */
  static final int ALTERNATE = 4;

  private final Displacer displacer;
  private final int kind;
  private final double lowerBound;
  private final double upperBound;
  private double weight = 1.0;
  private int mode;

  ForceSource(Displacer displacer, int kind, double lowerBound, double upperBound) {
    this.displacer = displacer;
    this.kind = kind;
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
  }

  Displacer getDisplacer() {
    return displacer;
  }

  void setWeight(double weight) {
    this.weight = weight;
  }

  void setMode(int mode) {
    this.mode = mode;
  }

  @Override
  public Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D result) {
    if ((mode & ALTERNATE) != 0 && context.getStep() % 2 != 0) {
      result.setZero();
      return result;
    }
    Point3D d = displacer.displace(node, context, result);
    if (d == null) {
      result.setZero();
      return result;
    }
    if ((mode & CLAMPED) != 0) {
      double length = d.length();
      // A zero displacement has no direction and stays zero.
      if (length > 0) {
        double clamped = Math.max(lowerBound, Math.min(upperBound, length));
        d.scale(clamped / length);
      }
    }
    d.scale((mode & ATTRACTIVE) != 0 ? -weight : weight);
    return d;
  }
}
