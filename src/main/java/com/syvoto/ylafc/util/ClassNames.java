package com.syvoto.ylafc.util;

/**
 * Class name helpers for toString output.
 */
public final class ClassNames {
  private ClassNames() {
  }

  /** Returns the simple name of the class; an anonymous class gives the name of its superclass. */
  public static String simpleName(Class<?> type) {
    final String name = type.getSimpleName();
    return name.isEmpty() && type.getSuperclass() != null ? type.getSuperclass().getSimpleName() : name;
  }
}
