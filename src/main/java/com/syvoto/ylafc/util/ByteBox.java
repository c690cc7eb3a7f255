package com.syvoto.ylafc.util;

/**
 * A simple byte wrapper for use in functors and when reference types are required.
 */
@Deprecated
@ApiMarker
public final class ByteBox implements ValueAccessor<Byte> {

  /** The wrapped primitive value. */
  public byte value;


  public ByteBox() {
  }

  public ByteBox( final byte newValue ) {
    value = newValue;
  }

  @Override
  public Byte get() {
    return value;
  }

  @Override
  public void set( final Byte newValue ) {
    // Unboxing a null Byte throws NullPointerException, and value then stays unchanged.
    value = newValue;
  }
}
