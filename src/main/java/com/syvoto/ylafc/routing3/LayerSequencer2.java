package com.syvoto.ylafc.routing3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Holds the edges whose ports are placed through it rather than on the edge itself. For such an
 * edge the port location that a segment router computes along a node side is kept here, per node
 * and side, and the edge's own end points are left as they are.
 * <p>
 * Made from the grid and node label supports of a run ({@link DataKeys#createSequencer}), it also
 * brackets the layering of one nesting level: between {@link #begin(Graph)} and {@link #end(Graph)}
 * the nodes take the room of their labels, on the grid.
 */
public final class LayerSequencer2 {
  @Nonnull
  private final HashSet<Edge> edges = new HashSet<Edge>();
  /** The placed port of each node, indexed by side (0 to 3, as {@link NodeSide#getSide()}). */
  @Nonnull
  private final HashMap<Node, Point[]> ports = new HashMap<Node, Point[]>();

  LayerSequencer2(@Nonnull Iterable<Edge> edges) {
    for (Edge edge : edges) {
      this.edges.add(edge);
    }
  }

  /** The grid support of the level, or null; the node boxes are rounded up to its grid. */
  @Nullable
  private GridAligner gridAligner;
  /** The node label support of the level, or null; the node boxes take the room of the labels. */
  @Nullable
  private LabelLayouter labelLayouter;
  /**
   * Node to its box before {@link #begin(Graph)} (x, y, width, height) and the location that begin
   * gave it (x, y).
   */
  @Nonnull
  private final HashMap<Node, double[]> savedBoxes = new HashMap<Node, double[]>();

  /**
   * The grid and node label support of one nesting level while it is layered: between
   * {@link #begin(Graph)} and {@link #end(Graph)} every node takes the room of its labels, on the
   * grid. It holds no edges, so the ports are placed on the edges themselves.
   */
  LayerSequencer2(@Nullable GridAligner gridAligner, @Nullable LabelLayouter labelLayouter) {
    this.gridAligner = gridAligner;
    this.labelLayouter = labelLayouter;
  }

  /**
   * Grows the box of each node of the graph so that it holds the node's labels (from the label
   * support), and rounds its width and height up to the grid (from the grid support), the growth
   * from the rounding split evenly between both sides. The old boxes are kept for {@link #end}.
   * Without either support the boxes stay as they are.
   */
  final void begin(@Nonnull Graph graph) {
    savedBoxes.clear();
    for (Node node : graph.getNodes()) {
      BoundsRect box = node.getLayout();
      InsetsD insets = labelLayouter != null ? labelLayouter.getLabelInsets(node) : InsetsD.EMPTY;
      double width = box.getWidth() + insets.left + insets.right;
      double height = box.getHeight() + insets.top + insets.bottom;
      double x = box.getX() - insets.left;
      double y = box.getY() - insets.top;
      if (gridAligner != null) {
        double gridWidth = gridAligner.ceilToGrid(width);
        double gridHeight = gridAligner.ceilToGrid(height);
        x -= (gridWidth - width) / 2.0;
        y -= (gridHeight - height) / 2.0;
        width = gridWidth;
        height = gridHeight;
      }
      if (x != box.getX() || y != box.getY() || width != box.getWidth() || height != box.getHeight()) {
        savedBoxes.put(node, new double[] {box.getX(), box.getY(), box.getWidth(), box.getHeight(), x, y});
        box.setLocation(x, y);
        box.setSize(width, height);
      }
    }
  }

  /**
   * Gives each node grown by {@link #begin} its old size back. A node that has been moved since
   * keeps that move.
   */
  final void end(@Nonnull Graph graph) {
    for (Map.Entry<Node, double[]> entry : savedBoxes.entrySet()) {
      BoundsRect box = entry.getKey().getLayout();
      double[] saved = entry.getValue();
      double dx = box.getX() - saved[4];
      double dy = box.getY() - saved[5];
      box.setSize(saved[2], saved[3]);
      box.setLocation(saved[0] + dx, saved[1] + dy);
    }
    savedBoxes.clear();
  }

  /** Same as {@link #begin(Graph)}: before a step changes the settings of the graph. */
  public final void prepare(@Nonnull Graph graph) {
    begin(graph);
  }

  /** Same as {@link #end(Graph)}: after the step. */
  public final void finish(@Nonnull Graph graph) {
    end(graph);
  }

  final boolean containsEdge(@Nullable Edge edge) {
    return edges.contains(edge);
  }

  /**
   * Keeps the location, relative to the node's center, as the port of the node at the given side.
   * A later port at the same side of the node replaces the earlier one.
   */
  final void placePort(@Nonnull Node node, int side, @Nonnull Point location) {
    ports.computeIfAbsent(node, n -> new Point[4])[side] = location;
  }
}
