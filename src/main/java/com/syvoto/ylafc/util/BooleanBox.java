package com.syvoto.ylafc.util;

/**
 * A simple boolean wrapper for use in functors and when reference types are required.
 */
@Deprecated
@ApiMarker
public final class BooleanBox implements ValueAccessor<Boolean> {

  /** The wrapped primitive value. */
  public boolean value;


  public BooleanBox() {
  }

  public BooleanBox( final boolean newValue ) {
    value = newValue;
  }

  @Override
  public Boolean get() {
    return value;
  }

  @Override
  public void set( final Boolean newValue ) {
    // Unboxing a null Boolean throws NullPointerException, and value then stays unchanged.
    value = newValue;
  }
}
