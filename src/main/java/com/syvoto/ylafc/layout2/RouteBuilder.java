package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Receives geometric constraints on groups of nodes (points, boxes, sides, paths) from
 * {@link LayoutConstraints}, one group at a time.
 */
public interface RouteBuilder {

  void setEnabled(boolean enabled);

  /** Forgets everything received so far. */
  void reset();

  /** Sets the reference point the following offsets are measured from. */
  void moveTo(double x, double y);

  /** The nodes keep the given offset from the reference point. */
  void addPoint(NodeList<Node> nodes, double offsetX, double offsetY);

  /** The nodes stay inside the box. */
  void addBox(NodeList<Node> nodes, double minX, double minY, double maxX, double maxY);

  /** The nodes line up at the given side. */
  void addSideSegment(NodeList<Node> nodes, @Nonnull Direction2 side);

  /** The nodes line up at the given side, at the given offset. */
  void addSegmentAt(NodeList<Node> nodes, @Nonnull Direction2 side, double offset);

  /** Ends the group of nodes lined up at the given side. */
  void finishSide(NodeList<Node> nodes, @Nonnull Direction2 side);

  /** Closes the chain of the given nodes. */
  void closePath(NodeList<Node> nodes);

  /** The second group follows the first one in the given direction, at least the offset apart. */
  void connectPaths(NodeList<Node> first, NodeList<Node> second, @Nonnull Direction2 side, double offset);

  /** The nodes are placed at the port side. */
  void attachToPort(NodeList<Node> nodes, @Nonnull Direction2 side);

  /** The target follows the source in the given direction, at least the offset apart. */
  void routeBetween(Node source, Node target, double offset, @Nonnull Direction2 side);

  /** The edges get the given widths. */
  void applyWidths(NodeList<Edge> edges, ValueMap2<Edge, Double> widths);

  /** The nodes are placed at the given side of the others. */
  void attachToSide(NodeList<Node> nodes, @Nonnull Direction2 side);

  /** The nodes are placed at the given side, at the given offset. */
  void placeOnSide(NodeList<Node> nodes, @Nonnull Direction2 side, double offset);
}
