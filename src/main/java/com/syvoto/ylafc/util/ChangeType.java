package com.syvoto.ylafc.util;

/**
 * Indicates what kind of change occurred to a collection.
 */
enum ChangeType {

  /**
   * The associated item has been added to the collection.
   */
  ADD(0),

  /**
   * The associated item is removed from the collection.
   */
  REMOVE(1),

  /**
   * An item has been replaced.
   */
  REPLACE(2),

  /**
   * An item has been moved.
   */
  MOVE(3),

  /**
   * All items of the collection have been cleared.
   */
  RESET(4);

  /**
   * The code is explicit, so it stays fixed even if constants are reordered.
   */
  public final int code;

  ChangeType(int code) {
    this.code = code;
  }
}
