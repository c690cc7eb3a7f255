/*
 * Gives three alignments fixed integer codes 1 to 3, and fromValue maps a code back to its
 * constant.
 */
package com.syvoto.ylafc.edgerouting;

enum PortAlignment
{

  AT_SOURCE(1),

  AT_CENTER(2),

  AT_TARGET(3);

  PortAlignment(int i)
  {
    value = i;
  }

  private final int value;

  public int getValue()
  {
    return value;
  }

  /**
   * Scans the constants in order; a code outside 1 to 3, such as 0, throws
   * IllegalArgumentException.
   */
  public static final PortAlignment fromValue(int v)
  {
    for (PortAlignment m : PortAlignment.values())
    {
      if (v == m.value)
      {
        return m;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + v);
  }
}
