/*
 * Shape kinds, each paired with a fixed int code. fromValue finds the constant by scanning values
 * and throws IllegalArgumentException for any unmatched code.
 */
package com.syvoto.ylafc.layout.organic;

public enum OrganicShapeType {
  CIRCLE(0),
  DISK(1),
  ORGANIC_DISK(2),
  COMPACT_DISK(3);

  private final int value;

  OrganicShapeType( int value ) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final OrganicShapeType fromValue( int value ) {
    for ( OrganicShapeType type : OrganicShapeType.values() ) {
      if ( value == type.value ) {
        return type;
      }
    }
    throw new IllegalArgumentException( "Enum has no value " + value );
  }
}
