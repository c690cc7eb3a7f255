/*
 * Holds one lane's size, start and position, plus the edges that start or end at it. The end is
 * derived from the owning SpanningTree, so an owner must be set before getEnd or getExtent is
 * called. The two visit methods hand the visitor only reversed edges, skipping those whose far
 * lane is the excluded one.
 */
package com.syvoto.ylafc.layout2;

import java.util.ArrayList;

/**
 * This class holds structural information about a single lane.
 */
final class Lane {
  private double size;
  private double start;
  private double position;
  final ArrayList<FlowEdge> starts = new ArrayList<>();
  final ArrayList<FlowEdge> ends = new ArrayList<>();
  SpanningTree owner;

  /**
   * A fresh lane has size 1 and start 0.
   */
  Lane() {
    this(1, 0);
  }

  Lane(double size, double start) {
    this.size = size;
    this.start = start;
  }

  final double getPosition() {
    return position;
  }

  final void setPosition(double value) {
    position = value;
  }

  final double getStart() {
    return start;
  }

  final void setStart(double value) {
    start = value;
  }

  final double getSize() {
    return size;
  }

  final void setSize(double value) {
    size = value;
  }

  /**
   * With an owner average of 10 and a position of 2, the end is 12.
   */
  final double getEnd() {
    return owner.getAverage() + position;
  }

  final ArrayList<FlowEdge> getStarts() {
    return starts;
  }

  final ArrayList<FlowEdge> getEnds() {
    return ends;
  }

  final SpanningTree getOwner() {
    return owner;
  }

  final void setOwner(SpanningTree value) {
    owner = value;
  }

  /**
   * For size 1, start 0 and end 12, the extent is 2 * 1 * 12 = 24.
   */
  final double getExtent() {
    return 2 * size * (getEnd() - getStart());
  }

  /**
   * For start edges the far lane is the source; for end edges it is the target.
   */
  final void visitEdges(Lane exclude, EdgeVisitor visitor) {
    for (int i = 0; i < starts.size(); i++) {
      var edge = starts.get(i);
      visitEdge(exclude, visitor, edge, edge.getSource());
    }
    for (int i = 0; i < ends.size(); i++) {
      var edge = ends.get(i);
      visitEdge(exclude, visitor, edge, edge.getTarget());
    }
  }

  /**
   * This is the exact mirror of visitEdges: ends last to first, then starts last to first.
   */
  final void visitEdgesReversed(Lane exclude, EdgeVisitor visitor) {
    for (int i = ends.size() - 1; i >= 0; i--) {
      var edge = ends.get(i);
      visitEdge(exclude, visitor, edge, edge.getTarget());
    }

    for (int i = starts.size() - 1; i >= 0; i--) {
      var edge = starts.get(i);
      visitEdge(exclude, visitor, edge, edge.getSource());
    }
  }

  private void visitEdge(Lane exclude, EdgeVisitor visitor, FlowEdge edge, Lane other) {
    if (edge.isReversed() && exclude != other) {
      visitor.visit(edge, other);
    }
  }

  interface EdgeVisitor {
    void visit(FlowEdge edge, Lane other);
  }
}
