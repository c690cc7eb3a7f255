package com.syvoto.ylafc.util;

import java.util.HashMap;

/**
 * The instances of this class are unique according to their string value.
 */
@Deprecated
@ApiMarker
public class InternedString {
  private String name;
  /**
   * Shared by all callers; entries are never removed.
   */
  private static HashMap<String, InternedString> interned = new HashMap<>();


  /**
   * Creates an interned String basing on the parameter.
   *
   * <p>
   * Only use the public method <code>intern</code> to create an instance.
   * This simulates the string interning concept from String-Literals.
   * </p>
   */
  private InternedString(String s) {
    name = s;
  }

  /**
   * Produces an InternedString instance that is unique in case of equal
   * string values.
   *
   * @param s a string
   * @return the interned string
   */
  @ApiMarker
  public static InternedString intern(String s) {
    // Equal strings always yield the same instance, so == works as equality. HashMap also accepts
    // a null key.
    InternedString result = interned.get(s);
    if (result == null) {
      result = new InternedString(s);
      interned.put(s, result);
    }


    return result;
  }

  @Override
  public String toString() {
    return name;
  }

}
