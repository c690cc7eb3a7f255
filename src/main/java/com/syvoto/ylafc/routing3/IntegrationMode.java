/*
 * Integration modes with fixed codes 0 to 2; fromCode scans the constants for a matching code and
 * throws IllegalArgumentException for any other value.
 */
package com.syvoto.ylafc.routing3;

public enum IntegrationMode
{
  ISOLATED(0),
  ALWAYS_INTEGRATED(1),
  AUTOMATIC(2);

  private final int code;

  IntegrationMode(int code) {
    this.code = code;
  }

  public int getCode() { return code; }

  public static final IntegrationMode fromCode(int code) {
    for (IntegrationMode c : IntegrationMode.values()) {
      if (code == c.code) { return c; }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
