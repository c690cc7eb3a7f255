package com.syvoto.ylafc.edgerouting;

/**
 * Guard of the loops of the port assignment ({@link AbstractEdgeRouter}): while it is 0, every
 * loop runs to its end.
 */
final class PortAssignment {
  static int flowState;

  private PortAssignment() {
  }
}
