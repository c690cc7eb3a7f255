package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Node;

/**
 * Computes the spacing of the edges at the sides of a node and passes the resulting bounds on.
 */

class EdgeSpacingCalculator {

  @Nonnull
  protected final Attributes2 layoutGraph;
  @Nonnull
  protected final GraphItemContext context;
  @Nonnull
  protected final NodeBoundsConsumer nodeHelper;
  @Nonnull
  protected final GridAligner spacer;
  @Nonnull
  protected final BendConnectionCheck edgeTable;
  @Nonnull
  protected final SegmentSpacer bounds;

  public EdgeSpacingCalculator(
          @Nonnull Attributes2 context,
          @Nonnull GraphItemContext neighbourhood,
          @Nonnull NodeBoundsConsumer nodeHelper,
          @Nonnull BendConnectionCheck edgeTable,
          @Nonnull GridAligner spacer)
  {
    this.layoutGraph = context;
    this.context = neighbourhood;
    this.nodeHelper = nodeHelper;
    this.edgeTable = edgeTable;
    this.spacer = spacer;
    this.bounds = new SegmentSpacer(neighbourhood, spacer);
  }

  public void route(
          @Nonnull Node node,
          @Nonnull PortSides sides)
  {

    // Sides 0 and 2 first, then sides 1 and 3
    routeSide(node, sides, true);
    // Both side passes finish before any side is routed, so the spacing applied to sides 0 and 1
    // is in place for every routeEdge call.
    routeSide(node, sides, false);

    for (int i = 0; i < 4; i++) {
      routeEdge(node, sides.sideAt(i));
    }
  }


  /**
   * Computes the distances of two sides and applies the larger one as spacing of the first side.
   * Nodes without a context are skipped.
   */
  private void routeSide(
          @Nonnull Node node,
          @Nonnull PortSides sides,
          boolean outgoing)
  {
    NodeInfo info = this.context.getNodeContext(node);
    Axis nodeContext = info != null ? info.getContext() : null;
    if (nodeContext == null) return;

    int srcSide = outgoing ? 0 : 1;
    int tgtSide = outgoing ? 2 : 3;
    double distSrc = computeSideDistance(node, sides, nodeContext, srcSide);
    double distTgt = computeSideDistance(node, sides, nodeContext, tgtSide);
    // Only the source side (0 or 1) receives the larger of the two distances; the opposite side is
    // not changed here.
    double extreme = Math.max(distSrc, distTgt);
    NodeSide side = sides.sideAt(srcSide);
    SegmentSpacer.ensureMinimumSpacing(node, side, extreme);
  }

  /**
   * Returns 0 if the context has no lower bound or the side has no ports.
   */
  private double computeSideDistance(
          @Nonnull Node node,
          @Nonnull PortSides sides,
          @Nonnull Axis nodeContext,
          int sideIndex)
  {
    Double ld = nodeContext != null ? nodeContext.getLowerBound() : null;
    double lowerBorder = ld != null ? ld : Double.NEGATIVE_INFINITY;
    // A missing lower bound counts as negative infinity, which means no distance is needed.
    if (lowerBorder == Double.NEGATIVE_INFINITY) return 0.0;

    NodeSide middleSide = sides.sideAt(sideIndex);
    ArrayList collected = middleSide.collectPorts(false);
    if (collected.size() <= 0) return 0.0;
    SegmentedLayerer layerer = new SegmentedLayerer(node, middleSide, context, edgeTable);
    layerer.collect(collected);
    EdgeBundle bundle = layerer.build();
    double nodeExtent = lookupWidth(context, node, middleSide.getSide());
    return bounds.computeGroupLength(node, bundle, lowerBorder, nodeExtent);
  }

  private void routeEdge(@Nonnull Node node, @Nonnull NodeSide side) {
    ArrayList collected = side.collectPorts(false);
    if (collected.size() == 0) return;
    SegmentedLayerer layerer = new SegmentedLayerer(node, side, context, edgeTable);
    layerer.collect(collected);
    EdgeBundle bundle = layerer.build();
    // The first build has no bounds; it only supplies the lane count and weight for the spacing,
    // which in turn decides the grid bounds.
    double spacing = computeSpacing(node, side, bundle);
    Interval bundleInterval = spacer.computeGridBounds(node, side, context, spacing, bundle.isReversed());
    // Build the bundle again with the computed bounds
    layerer.setBounds(bundleInterval);
    bundle = layerer.build();
    nodeHelper.accept(bundle, bundleInterval);
  }

  /**
   * Computes the distance between two lanes on the same side.
   *
   * @param node         the node whose side is being analyzed
   * @param side         the side being analyzed
   * @param grid         the edge bundle on the side.
   * @return the spacing that separates lanes in the given group.
   */
  protected final double computeSpacing(@Nonnull Node node, @Nonnull NodeSide side, @Nonnull EdgeBundle grid) {
    // The weight of the bundle is taken from the extent unless it exceeds it.
    double length = side.getExtent() >= grid.getWeight()
                                            ? side.getExtent() - grid.getWeight()
                                            : side.getExtent();

    // Equals the lane count but is never below 1, so with 0 or 1 lanes the side is simply split in
    // half.
    int spaces = 1 + Math.max(grid.getCount() - 1, 0);

    if (spaces <= 1) return length * 0.5;

    double minEdgeDist = lookupWidth(context, node, side.getSide());
    // An infinite width would make the formula infinity times zero, which is NaN, so it falls back
    // to half the length as for a single lane.
    if (minEdgeDist == Double.POSITIVE_INFINITY) return length * 0.5;

    // Example: extent 100, weight 20, 3 lanes and width 10 give length 80 and spacing 10 * 80 / (2
    // + 20) ≈ 36.4.
    return minEdgeDist * (length / (spaces - 1 + 2.0 * minEdgeDist));
  }

  /**
   * Returns the width of the node's context, or the default width of the layout graph if it has none.
   * @param context the context that holds the node information.
   * @param node    the node whose side is being analyzed
   * @param side    the index of the side being analyzed; not used
   * @return the width of the node's context or the default width.
   */
  protected final double lookupWidth(@Nonnull GraphItemContext context, @Nonnull Node node, int side) {
    Axis axisContext = context.requireNodeContext(node).getContext();
    Double value = axisContext != null ? axisContext.getWidth() : null;
    return value != null ? value : layoutGraph.getDefaultWidth();
  }

}
