package com.syvoto.ylafc.layout3;

/**
 * A force with a strength setting, as behind a slider: it scales the displacement of its model by
 * a value that stays within the given bounds. The mode tells what the value means.
 */
final class BoundedForce implements Displacer {

  /**
   * What the value of a bounded force means.
   */
  enum Mode {
    /** The value is a factor on the model's displacement. */
    FORCE,
    /** The value is a factor on the model's displacement measured in minimum node distances. */
    DISTANCE,
    /** Like DISTANCE, but fading to nothing as the layout progresses. */
    RANDOM
  }

  static final Mode MODE_FORCE = Mode.FORCE;
  static final Mode MODE_DISTANCE = Mode.DISTANCE;
  static final Mode MODE_RANDOM = Mode.RANDOM;
  static final Mode DEFAULT_MODE = MODE_FORCE;
  static final Mode DEFAULT_KIND = MODE_FORCE;

  private final Displacer model;
  private final double minValue;
  private final double maxValue;
  private Mode mode;
  private double value;

  BoundedForce(Displacer model, Mode mode, double minValue, double maxValue) {
    this(model, mode, minValue, maxValue, 1.0);
  }

  BoundedForce(Displacer model, Mode mode, double minValue, double maxValue, double value) {
    this.model = model;
    this.mode = mode;
    this.minValue = minValue;
    this.maxValue = maxValue;
    setValue(value);
  }

  public Displacer getModel() {
    return model;
  }

  public Mode getMode() {
    return mode;
  }

  public void setMode(Mode mode) {
    this.mode = mode;
  }

  public double getValue() {
    return value;
  }

  /**
   * Values outside the bounds are clamped to them.
   */
  public void setValue(double value) {
    this.value = Math.max(minValue, Math.min(maxValue, value));
  }

  /**
   * A value of 0 switches the force off without asking the model.
   */
  @Override
  public Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D result) {
    if (value == 0) {
      result.setZero();
      return result;
    }
    Point3D displacement = model.displace(node, context, result);
    switch (mode) {
      case DISTANCE:
        displacement.scale(value * context.getMinimumNodeDistance());
        break;
      case RANDOM:
        displacement.scale(value * context.getMinimumNodeDistance() * (1.0 - context.getProgress()));
        break;
      default:
        displacement.scale(value);
        break;
    }
    return displacement;
  }
}
