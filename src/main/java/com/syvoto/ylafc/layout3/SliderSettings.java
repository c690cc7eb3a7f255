/*
 * Holds five BoundedForce sliders, each wrapping its own displacement model and given a mode and a
 * starting value. configure registers every slider as an edge listener on the layout engine, and
 * the getters and setters read and write the sliders' values and modes. The level accessors reach
 * into the scale and size models, and applyPreset maps a single value to an angle and to the two
 * levels.
 */
package com.syvoto.ylafc.layout3;

// Holds the sliders of the force models and their settings
class SliderSettings extends RoutingContext {
    /**
     * Built in a field initializer, so the overridable newScaleModel runs before the constructor
     * body and before any subclass fields are set.
     */
    BoundedForce scaleSlider = new BoundedForce(newScaleModel(), BoundedForce.DEFAULT_KIND, 0, 50);

    BoundedForce sizeSlider;

    BoundedForce distanceSlider;

    BoundedForce strengthSlider;

    BoundedForce angleSlider;

    /**
     * Starting values: scale 1 and size 1 in force mode, distance 0.3 in distance mode, angle 0 in
     * force mode, and strength 0.01 in random mode.
     */
    public SliderSettings() {
      scaleSlider.setMode(BoundedForce.MODE_FORCE);
      scaleSlider.setValue(1);

      sizeSlider = new BoundedForce(newSizeModel(), BoundedForce.DEFAULT_KIND, 0, 50);
      sizeSlider.setMode(BoundedForce.MODE_FORCE);
      sizeSlider.setValue(1);

      distanceSlider = new BoundedForce(newDistanceModel(), BoundedForce.DEFAULT_KIND, 0, 200);
      distanceSlider.setMode(BoundedForce.MODE_DISTANCE);
      distanceSlider.setValue(0.3);

      angleSlider = new BoundedForce(newAngleModel(), BoundedForce.DEFAULT_KIND, 0, 10000);
      angleSlider.setMode(BoundedForce.MODE_FORCE);
      angleSlider.setValue(0);

      strengthSlider = new BoundedForce(new RandomDisplacer(), BoundedForce.DEFAULT_KIND, 0, 1);
      strengthSlider.setMode(BoundedForce.MODE_RANDOM);
      strengthSlider.setValue(0.01);
    }

  final AngleModifier.FlippedAngleModifier newDistanceModel() {
    return new AngleModifier.FlippedAngleModifier();
  }

  /**
   * Overridable, but getScaleLevel and setScaleLevel cast the model to RepulsionForce2, so an
   * override must return that type.
   */
  Displacer newScaleModel() {
    return new RepulsionForce2();
  }

  /**
   * Overridable, but the size level accessors cast the model to RepulsionForce, so an override
   * must return that type.
   */
  Displacer newSizeModel() {
    return new RepulsionForce();
  }

  final Displacer newAngleModel() {
    return new ValueWriter();
  }

  @Override
  public void configure(LayoutEngine engine) {
    super.configure(engine);
    // All five sliders are registered after the base configuration, so the engine reports edges to
    // every one of them.
    engine.addEdgeListener(scaleSlider);
    engine.addEdgeListener(sizeSlider);
    engine.addEdgeListener(strengthSlider);
    engine.addEdgeListener(distanceSlider);
    engine.addEdgeListener(angleSlider);
  }

  public final double getSize() {
    return sizeSlider.getValue();
  }

  public final void setSize(double value) {
    sizeSlider.setValue(value);
  }

  public final BoundedForce.Mode getSizeMode() {
    return sizeSlider.getMode();
  }

  public final void setSizeMode(BoundedForce.Mode mode) {
    sizeSlider.setMode(mode);
  }

  public final double getScale() {
    return scaleSlider.getValue();
  }

  public final void setScale(double value) {
    scaleSlider.setValue(value);
  }

  public final BoundedForce.Mode getScaleMode() {
    return scaleSlider.getMode();
  }

  public final void setScaleMode(BoundedForce.Mode mode) {
    scaleSlider.setMode(mode);
  }

  public final double getStrength() {
    return strengthSlider.getValue();
  }

  public final void setStrength(double value) {
    strengthSlider.setValue(value);
  }

  public final BoundedForce.Mode getStrengthMode() {
    return strengthSlider.getMode();
  }

  public final void setStrengthMode(BoundedForce.Mode mode) {
    strengthSlider.setMode(mode);
  }

  public final double getDistance() {
    return distanceSlider.getValue();
  }

  public final double getAngle() {
    return angleSlider.getValue();
  }

  public final void setDistanceMode(BoundedForce.Mode mode) {
    distanceSlider.setMode(mode);
  }

  public final void setDistance(double value) {
    distanceSlider.setValue(value);
  }

  public final BoundedForce.Mode getDistanceMode() {
    return distanceSlider.getMode();
  }

  public final void setAngle(double v) {
    angleSlider.setValue(v);
  }

  public int getSizeLevel() {
    return ((RepulsionForce) sizeSlider.getModel()).getLevel();
  }

  public void setSizeLevel(int sizeLevel) {
    ((RepulsionForce) sizeSlider.getModel()).setLevel(sizeLevel);
  }

  public int getScaleLevel() {
    return ((RepulsionForce2) scaleSlider.getModel()).getLevel();
  }

  public void setScaleLevel(int scaleLevel) {
    ((RepulsionForce2) scaleSlider.getModel()).setLevel(scaleLevel);
  }

  /**
   * With the flag cleared, the first matching band sets the values and returns. For example, 0.45
   * fails the tests for 0, 0.2 and 0.4 and matches 0.5, giving angle 0, scale level 2 and size
   * level 2.
   */
  public final void applyPreset(double value) {
    boolean altFlow = LayoutContext2.Flags.altFlow;
    if (value == 0) {
      setAngle(0);
      setScaleLevel(1);
      setSizeLevel(1);
      if (!altFlow) return;
    }
    // A negative value also lands here, because only exactly 0 is caught above.
    if (value < 0.2) {
      setAngle(0);
      setScaleLevel(2);
      setSizeLevel(1);
      if (!altFlow) return;
    }
    if (value < 0.4) {
      setAngle(0);
      setScaleLevel(1);
      setSizeLevel(2);
      if (!altFlow) return;
    }
    if (value < 0.5) {
      setAngle(0);
      setScaleLevel(2);
      setSizeLevel(2);
      if (!altFlow) return;
    }
    if (value < 0.6) {
      setAngle(0);
      setScaleLevel(3);
      setSizeLevel(2);
      if (!altFlow) return;
    }
    if (value < 0.7) {
      setAngle(0);
      setScaleLevel(3);
      setSizeLevel(3);
      if (!altFlow) return;
    }
    // From 0.7 on, both levels stay at 3 and only the angle grows: 0.1, then 0.3 and 0.6.
    if (value < 0.8) {
      setAngle(0.1);
      setScaleLevel(3);
      setSizeLevel(3);
      if (!altFlow) return;
    }
    if (value < 0.9) {
      setAngle(0.3);
      setScaleLevel(3);
      setSizeLevel(3);
      if (!altFlow) return;
    }
    if (value < 1) {
      setAngle(0.6);
      setScaleLevel(3);
      setSizeLevel(3);
      if (!altFlow) return;
    }
    // Reached for 1 and above, and also for NaN, since every comparison above fails for NaN.
    setAngle(2);
    setScaleLevel(3);
    setSizeLevel(3);
  }
}
