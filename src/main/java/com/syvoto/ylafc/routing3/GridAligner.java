/*
 * Rounds coordinates to multiples of gridSize, temporarily widens bend nodes so the offset of
 * their attached edges lands on the grid, and computes the grid-aligned range on a node side.
 * Every operation checks isEnabled first and leaves values and the graph unchanged when gridSize
 * is zero or negative. snapNodesToGrid saves each affected node's original size, original edge
 * offset and applied shift in three per-node maps, and restoreSnappedNodes reads them back, so
 * restore must follow snap on the same graph. Per-node grid points come from its Axis, resolved
 * with the orientation and flow direction given at construction.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.FlowDirection;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A helper class to adjust node or label geometry to the specified grid.
 */
@Deprecated
@ApiMarker
public final class GridAligner {
  private final double gridSize;
  private final Orientation context;
  private final FlowDirection settings;
  /**
   * Filled by snapNodesToGrid and read by restoreSnappedNodes: the original size, the original
   * edge source offset and the signed x shift of each snapped bend node.
   */
  private final ValueMap2<Node, SizeD> nodeOffsets;
  private final ValueMap2<Node, Point> labelOffsets;
  private final ValueMap2<Node, Double> shifts;

  /**
   * The default grid size.
   */
  public static final double DEFAULT_GRID_SIZE = 0.1;
  private static final double EPSILON = 1e-3;

  GridAligner(double gridSize, @Nonnull Orientation context, @Nonnull FlowDirection settings) {
      this.gridSize = gridSize;
      this.context = context;
      this.settings = settings;
      nodeOffsets = ValueMaps.withDefault(SizeD.class, new SizeD());
      labelOffsets = ValueMaps.withDefault(Point.class, new Point());
      shifts = ValueMaps.withDefault(Double.class, 0.0);
  }

  final double getGridSize() {
    return gridSize;
  }

  /**
   * Rounds up to the next multiple of the grid size, while the ±Double.MAX_VALUE sentinels pass
   * through unchanged; with grid 10, 23 becomes 30.
   */
  final  double ceilToGrid(double value) {
    if (isEnabled() && value != Double.MAX_VALUE && value != -Double.MAX_VALUE) {
      double size = getGridSize();
      return Math.ceil(value / size)*size;
    }
    return value;
  }

  /**
   * Rounds up on a grid whose lines sit at offset plus multiples of the size: grid 10, offset 3
   * and value 25 give 22, then 30, then 33.
   */
  final double ceilToGridWithOffset(double value, double offset) {
    if (isEnabled() && value != Double.MAX_VALUE && value != Double.MIN_VALUE) {
      value -= offset;
      value = ceilToGrid(value);
      value += offset;
    }
    return value;
  }

  /**
   * Rounds down, so with grid 10, 23 becomes 20 and -23 becomes -30.
   */
  final double floorToGrid(double value) {
    if (isEnabled() && value != Double.MAX_VALUE && value != -Double.MAX_VALUE) {
      double size = getGridSize();
      return Math.floor(value / size)*size;
    }
    return value;
  }

  final double floorToGridWithOffset(double value, double offset) {
    if (isEnabled() && value != Double.MAX_VALUE && value != Double.MIN_VALUE) {
      value -= offset;
      value = floorToGrid(value);
      value += offset;
    }
    return value;
  }

  /**
   * Moves the node so its center sits at the negated grid point of its context, and returns how
   * far the top-left corner moved; the node itself is changed, not just measured.
   */
  @Nonnull
  final Point computeOffset(Node node, Graph graph, NodeInfo info) {
    if (isEnabled()) {
      Point s = info.getContext().getPoint(context, settings);
      BoundsRect r = node.getBounds();
      double oldX = r.getX();
      double oldY = r.getY();
      r.setLocation(-r.getWidth() * .5 - s.x, -r.getHeight() * .5 - s.y);
      return new Point(r.getX() - oldX, r.getY() - oldY);
    }
    return Point.ZERO;
  }

  /** Checks whether this instance is actually set to align to any grid at all. */
  final boolean isEnabled() {
    return gridSize > 0;
  }

  final void snapNodesToGrid(Graph graph, GraphItemContext itemContext) {
    if (!isEnabled()) {
      return;
    }

    double size = getGridSize();

    for (Node node : graph.getNodes()) {
      if (isBendNode(node, itemContext)) {
        // The first edge supplies the source offset to snap, and the first in-edge receives the
        // same snapped x as its target offset.
        Edge firstEdge = node.getFirstEdge();
        Edge lastEdge = node.firstInEdge();
        SizeD preferredSize = new SizeD(node.getBounds().getWidth(), node.getBounds().getHeight());
        Point labelPos = firstEdge.getSourceOffset();
        this.nodeOffsets.put2(node,preferredSize);
        this.labelOffsets.put2(node,labelPos);
        // Example with grid 10: a source offset x of -23 gives remainder 3, ceilxpos 30 and offs
        // 7, so the shift is -7, the new offset is -30 and the width grows by 14; an offset
        // already on the grid, such as 20, gives remainder 10 and stays put.
        double xpos = Math.abs(labelPos.x);
        double remainder = xpos % size;
        if(remainder == 0) {
          remainder = size;
        }
        double ceilxpos = xpos + size - remainder;
        double offs = ceilxpos - xpos;
        double sign = labelPos.x > 0 ? offs: -offs;
        double finalXPos = labelPos.x > 0 ? ceilxpos: -ceilxpos;
        this.shifts.put2(node,sign);
        double finalWidth = preferredSize.width + 2*offs;
        node.getBounds().setSize(finalWidth, preferredSize.height);

        lastEdge.setTargetOffset(new Point(finalXPos,lastEdge.getTargetOffset().y));
        firstEdge.setSourceOffset(new Point(finalXPos,labelPos.y));
      }
    }
  }

  final void restoreSnappedNodes(Graph graph, GraphItemContext itemContext) {
    if (!isEnabled()) {
      return;
    }

    for (Node node : graph.getNodes()) {
      if (isBendNode(node, itemContext)) {
        // The center is taken before the size is restored, then reapplied with the saved shift
        // added to x.
        Point nodeCenter = node.getBounds().getCenter();

        Point labelPos = labelOffsets.get2(node);

        Edge firstEdge = node.getFirstEdge();
        Edge lastEdge = node.firstInEdge();
        SizeD size = nodeOffsets.get2(node);
        node.getBounds().setSize(size.width, size.height);
        lastEdge.setTargetOffset(new Point(labelPos.x, lastEdge.getTargetOffset().y));
        firstEdge.setSourceOffset(labelPos);

        double yshift = shifts.get2(node);
        
        node.getBounds().setCenterLocation(nodeCenter.x + yshift, nodeCenter.y);
      }
    }
  }

  private static boolean isBendNode(Node node, GraphItemContext itemContext) {
    // Only bend nodes wider than 1 are snapped or restored.
    return itemContext.getNodeContext(node).getKind() == NodeType2.BEND && node.getBounds().getWidth() > 1d;
  }

  static GridAligner forLayout(Graph graph) {
      return graph.getAttributes().getValue(DataKeys.GRID_ALIGNER);
  }

  /**
   * Looks up the node's Axis in the GRID_MODE attribute map; a disabled aligner, a missing map or
   * a missing entry all give DEFAULT.
   */
  @Nonnull
  final GridAlignment getGridMode(Node node, Graph graph) {
    if (!isEnabled()) {
      return GridAlignment.DEFAULT;
    }
    ValueMap2<Node,Axis> m = graph.getAttributes().getRawAttribute(Attributes2.GRID_MODE);
    Axis ga = m != null ? m.get2(node) : null;
    return ga != null ? ga.getGridAlignment() : GridAlignment.DEFAULT;
  }

  /**
   * Outside ON_GRID mode the range is the side shortened by delta at both ends; otherwise the
   * coordinate at delta along the side and its mirror are rounded inward onto the grid of the
   * node's grid point and mapped back to side positions.
   */
  final Interval computeGridBounds(Node node, NodeSide side, GraphItemContext itemContext, double delta, boolean firstIntersect) {
    if(!isEnabled() || getGridMode(node, node.getGraph()) !=  GridAlignment.ON_GRID) {
      return new Interval(delta, side.getExtent() - delta, false, false);
    }


    Axis axis = itemContext.getNodeContext(node).getContext();
    boolean horizontal = side.isHorizontal();
    double p = pickGridComponent(axis, horizontal);
    double startValue = horizontal ? side.createLocation(delta, firstIntersect).x : side.createLocation(delta, firstIntersect).y;
    // Mirror of the start coordinate, used as the far end of the side.
    double endValue = -startValue;
    double p2 = p;

    int sideIdx = side.getSide();

    // sides 2 and 3 run in reverse direction
    boolean reverse = Objects.equals(sideIdx, 2) || Objects.equals(sideIdx, 3);
    // Reversed sides and firstIntersect each flip the direction along the side; when exactly one
    // applies, floor and ceil swap so both bounds still move inward.
    boolean invert = (reverse ^ firstIntersect);
    double ceilStart = invert ? floorToGridWithOffset(startValue, p) : ceilToGridWithOffset(startValue, p2);
    double floorEnd = invert ? ceilToGridWithOffset(endValue, p2) : floorToGridWithOffset(endValue, p2);
    double end = side.offsetBy(ceilStart,firstIntersect);
    double start = side.offsetBy(floorEnd, firstIntersect);
    // If rounding pushed the first bound past the side, it steps back one grid size, or drops to
    // the side's middle when that would go negative; with extent 30, grid 10 and end 34 the result
    // is a single point at 24.
    if(end > side.getExtent()) {
      end = end - gridSize < 0 ? side.getExtent() / 2.0:end-gridSize;
      return new Interval(end, end, false, false);
    }
    // A first bound that falls inside the last delta of the side also yields a single point.
    if(end > side.getExtent() - delta) {
      return new Interval(end, end, false, false);
    }
    return new Interval(end, start, false, false);
  }

  /**
   * Uses the x component for horizontal sides and y otherwise; a null axis or null point counts as
   * the origin.
   */
  final double pickGridComponent(Axis port, boolean horizontal) {
    Point portPoint = getGridPoint(port);
    return horizontal ? portPoint.x : portPoint.y;
  }

  @Nonnull
  final Point getGridPoint(Axis ctx) {
    Point p = ctx != null ? ctx.getPoint(context, settings) : null;
    return p != null ? p : Point.ZERO;
  }
}
