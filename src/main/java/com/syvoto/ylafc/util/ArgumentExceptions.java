/*
 * Static factories that build, but do not throw, IllegalArgumentException instances whose messages
 * name the offending parameter; the caller throws the returned object.
 */
package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public class ArgumentExceptions {

  private ArgumentExceptions() {
  }

  @ApiMarker
  public static IllegalArgumentException invalidArgumentValue(String argument, String value) {

    // Example: invalidArgumentValue("x", "5") yields "Parameter x: 5".
    return new IllegalArgumentException("Parameter " + argument + ": " + value);
  }

  @ApiMarker
  public static IllegalArgumentException nullArgument() {
    return new IllegalArgumentException("Parameter may not be null.");
  }


  @ApiMarker
  public static IllegalArgumentException nullNamedArgument(String name) {
    return new IllegalArgumentException("Parameter " + name + " may not be null.");
  }

  @ApiMarker
  public static IllegalArgumentException invalidArgument(String name, String reason) {
    return new IllegalArgumentException("Parameter " + name + ": " + reason);
  }

  @ApiMarker
  public static IllegalArgumentException invalidArgumentWithValue(String name, Object argument, String reason) {
    // The value is joined by string concatenation, so a null prints as "null"; for example ("n",
    // 3, "must be positive") gives "Parameter n, Value: 3 must be positive".
    return new IllegalArgumentException("Parameter " + name + ", Value: " + argument + " " + reason);
  }
}
