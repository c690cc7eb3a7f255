package com.syvoto.ylafc.util;

/**
 * Wraps a {@code float} primitive as a {@link ValueAccessor}.
 */
@Deprecated
@ApiMarker
public final class FloatHolder implements ValueAccessor<Float> {
  public float value;

  public FloatHolder() {
  }

  public FloatHolder(float initial) {
    this.value = initial;
  }

  @Override
  public Float get() {
    return value;
  }

  @Override
  public void set(Float val) {
    // Unboxing a null argument throws NullPointerException and leaves the field unchanged.
    this.value = val;
  }
}
