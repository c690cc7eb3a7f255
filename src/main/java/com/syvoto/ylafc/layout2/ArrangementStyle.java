/*
 * Defines arrangement style constants, each paired with a fixed integer code from 0 to 16, and
 * converts such a code back to its constant.
 */
package com.syvoto.ylafc.layout2;

public enum ArrangementStyle
{
  NONE(0),
  ROWS(1),
  SINGLE_ROW(2),
  SINGLE_COLUMN(3),
  PACKED_RECTANGLE(4),
  PACKED_COMPACT_RECTANGLE(5),
  PACKED_CIRCLE(6),
  PACKED_COMPACT_CIRCLE(7),
  MULTI_ROWS(8),
  MULTI_ROWS_COMPACT(9),
  MULTI_ROWS_HEIGHT_CONSTRAINT(10),
  MULTI_ROWS_HEIGHT_CONSTRAINT_COMPACT(11),
  MULTI_ROWS_WIDTH_CONSTRAINT(12),
  MULTI_ROWS_WIDTH_CONSTRAINT_COMPACT(13),
  MULTI_ROWS_TYPE_SEPARATED(14),
  KEEP_CENTERS(15),
  TRY_KEEP_CENTERS(16);

	private final int value;

  ArrangementStyle(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }

  public static final ArrangementStyle fromValue(int value) {
      // Scans the constants in declaration order and returns the first whose code matches. Codes
      // are distinct, so 9 gives MULTI_ROWS_COMPACT.
      ArrangementStyle[] types = values();
      for (ArrangementStyle type : types) {
          if (value == type.value) {
              return type;
          }
      }
      // Any code outside 0 to 16, such as -1 or 17, ends in this exception rather than null.
      throw new IllegalArgumentException("Enum has no value " + value);
  }
}
