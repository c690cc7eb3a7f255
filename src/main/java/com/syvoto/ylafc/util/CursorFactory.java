package com.syvoto.ylafc.util;

import java.awt.Cursor;

/** A convenience class for creating and working with {@link Cursor cursors}. */
@Deprecated
@ApiMarker
public class CursorFactory {

  /** not for instantiation. */
  private CursorFactory() {
    // empty
  }

  /** Gets an arrow cursor. */
  public static Cursor arrowCursor() {
    // arrowCursor, pointerCursor, baseCursor, normalCursor, defaultCursor, plainCursor and
    // regularCursor all return the platform default cursor, so their results are interchangeable.
    return Cursor.getDefaultCursor();
  }

  /** Gets a pointer cursor. */
  public static Cursor pointerCursor() {
    // Returns the default cursor, the same as arrowCursor; the hand shape comes from handCursor.
    return Cursor.getDefaultCursor();
  }

  /** Gets a crosshair cursor. */
  public static Cursor crosshairCursor() {
    // AWT keeps predefined cursors in a shared cache, so repeated calls return the same instance
    // and callers must not modify it.
    return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  }

  /** Gets a base cursor to use as base for other cursors. */
  public static Cursor baseCursor() {
    return Cursor.getDefaultCursor();
  }

  /** Gets a hand cursor, e.g. for scrolling. */
  public static Cursor handCursor() {
    return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  }

  /** Gets a standard text cursor. */
  public static Cursor normalCursor() {
    // Returns the default shape; the text shape comes from textCursor.
    return Cursor.getDefaultCursor();
  }

  /** Gets a text cursor. */
  public static Cursor textCursor() {
    return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
  }

  /** Gets the default cursor for the platform. */
  public static Cursor defaultCursor() {
    return Cursor.getDefaultCursor();
  }

  /** Gets a standard arrow cursor. */
  public static Cursor plainCursor() {
    return Cursor.getDefaultCursor();
  }

  /** Gets the 'move' cursor. */
  public static Cursor moveCursor() {
    return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  }

  /** Gets a cursor that indicates that the north end of the object is draggable. */
  public static Cursor northResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the north west end of the object is draggable. */
  public static Cursor northWestResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the west end of the object is draggable. */
  public static Cursor westResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the south west end of the object is draggable. */
  public static Cursor southWestResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the south end of the object is draggable. */
  public static Cursor southResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the south east end of the object is draggable. */
  public static Cursor southEastResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the east end of the object is draggable. */
  public static Cursor eastResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
  }

  /** Gets a cursor that indicates that the north east end of the object is draggable. */
  public static Cursor northEastResizeCursor() {
    return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
  }

  /** Gets the alternate north cursor for indicating that the object is draggable from the north end. */
  public static Cursor northResizeCursorAlt() {
    // Each Alt variant returns the same predefined cursor as its plain counterpart, e.g.
    // N_RESIZE_CURSOR here and in northResizeCursor.
    return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
  }

  /** Gets the alternate west cursor for indicating that the object is draggable from the west end. */
  public static Cursor westResizeCursorAlt() {
    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
  }

  /** Gets the alternate south east cursor for indicating that the object is draggable from the south east end. */
  public static Cursor southEastResizeCursorAlt() {
    return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
  }

  /** Gets the alternate south west cursor for indicating that the object is draggable from the south west end. */
  public static Cursor southWestResizeCursorAlt() {
    return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
  }

  /** Gets a wait cursor. */
  public static Cursor waitCursor() {
    return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
  }

  /** Gets the regular cursor for the current platform. */
  public static Cursor regularCursor() {
    return Cursor.getDefaultCursor();
  }
}
