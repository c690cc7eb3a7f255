package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.graph.Edge;

/**
 * Represents an edge with source and target ports.
 */
final class EdgeEnds {
  private final Edge edge;
  private LabelSet sourcePort;
  private LabelSet targetPort;
  private LabelSet sourceOverride;
  private LabelSet targetOverride;
  private double sourceOffset;
  private double targetOffset;

	/**
   * Creates a new instance.
   * @param edge The edge
   * @param sourcePort The source port
   * @param targetPort The target port
   */
  EdgeEnds(Edge edge, LabelSet sourcePort, LabelSet targetPort) {
    this.edge = edge;
    this.sourcePort = sourcePort;
    this.targetPort = targetPort;
  }
  
  final Edge getEdge() {
    return edge;
  }
  
  /**
   * @return The current source port of the edge.
   */
  final LabelSet getSourcePort() {
    // A non-null override hides the base port. Setting the override back to null restores the base
    // port.
    return sourceOverride != null ? sourceOverride : sourcePort;
  }

  /**
   * @return The current target port of the edge.
   */
  final LabelSet getTargetPort() {
    return targetOverride != null ? targetOverride : targetPort;
  }
  
  /**
   * Sets the source port.
   * @param port The new source port.
   */
  final void setSourcePort(LabelSet port) {
    // While a source override is set, this change is not visible through getSourcePort.
    sourcePort = port;
  }
  
  /**
   * Sets the target port.
   * @param port The new target port.
   */
  final void setTargetPort(LabelSet port) {
    targetPort = port;
  }
  
  final void setSourceOverride(LabelSet port) {
    sourceOverride = port;
  }
  
  final void setTargetOverride(LabelSet port) {
    targetOverride = port;
  }
  
  /**
   * @return The offset for the source end.
   */
  final double getSourceOffset() {
    return sourceOffset;
  }
  
  /**
   * @param offset The offset for the source end.
   */
  final void setSourceOffset(double offset) {
    sourceOffset = offset;
  }
  
  /**
   * @return The offset for the target end.
   */
  final double getTargetOffset() {
    return targetOffset;
  }

  /**
   * @param offset The offset for the target end.
   */
  final void setTargetOffset(double offset) {
    targetOffset = offset;
  }
  
  /**
   * Replaces the source port (if <code>mirrored</code>) or otherwise the target
   * port by a copy created from its location and side.
   * @param mirrored Whether to replace the source port instead of the target port.
   */
  final void setMirrored(boolean mirrored) {
    // Only one end is replaced: true means the source and false means the target. A null port is
    // left as it is.
    if (mirrored && sourcePort != null) {
      sourcePort = mirrorPort(sourcePort);
      if (!Flags.debug) return;
    }
    if (!mirrored && targetPort != null) {
      targetPort = mirrorPort(targetPort);
    }
  }
  
  private static LabelSet mirrorPort(LabelSet old) {
    // Only the location and side carry over into the new port.
    return old.getLocation() != null ? LabelSet.create(old.getSide(), old.getLocation(), 0, 1, null)
        : LabelSet.create(old.getSide(), 0, 1, null);
  }

  final EdgeEnds copy() {
    // The copy takes the effective ports, so an override becomes the copy's base port and the copy
    // starts with no overrides.
    EdgeEnds newEnds = new EdgeEnds(getEdge(), getSourcePort(), getTargetPort());
    newEnds.setSourceOffset(getSourceOffset());
    newEnds.setTargetOffset(getTargetOffset());
    return newEnds;
  }
}
