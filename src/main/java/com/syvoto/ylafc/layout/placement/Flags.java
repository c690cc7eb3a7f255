package com.syvoto.ylafc.layout.placement;
public class Flags {
  public static final int FLAG = 0, MARKER = 0, GUARD = 0;
  public static final class Cursor2 {}
}
