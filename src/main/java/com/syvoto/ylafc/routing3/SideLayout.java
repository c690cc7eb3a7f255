/*
 * Lays out the edges at the four port sides of a node in two opposite pairs, side 0 with side 2
 * and side 1 with side 3. route first makes each pair's first side meet the length its edge group
 * needs, but only where the node's axis gives a spacing. It then places the bundles of each pair
 * on a shared grid interval. Each pass links two SideLayoutBuilders as opposites with the same
 * compact mode, collecting the first side's ports with false and the second side's with true.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.routing3.CaseMode;

class SideLayout extends EdgeSpacingCalculator {
   @Nonnull
   private final CaseMode portSideContext;
   private boolean compactMode;

   public SideLayout(
      @Nonnull Attributes2 layout,
      @Nonnull GraphItemContext context,
      @Nonnull NodeBoundsConsumer nodeBounds,
      @Nonnull BendConnectionCheck bendCheck,
      @Nonnull GridAligner gridAligner,
      @Nonnull CaseMode portSideContext
   ) {
      super(layout, context, nodeBounds, bendCheck, gridAligner);
      this.portSideContext = portSideContext;
   }

   public final boolean getCompactMode() {
      return this.compactMode;
   }

   public final void setCompactMode(boolean value) {
      this.compactMode = value;
   }

   @Override
   public void route(@Nonnull Node node, @Nonnull PortSides sides) {
      layoutSide(node, sides, true);
      layoutSide(node, sides, false);
      layoutEdgePair(node, sides.sideAt(0), sides.sideAt(2));
      layoutEdgePair(node, sides.sideAt(1), sides.sideAt(3));
   }

   private void layoutSide(@Nonnull Node node, @Nonnull PortSides portSides, boolean layoutFirst) {
      // layoutFirst picks the pair: true handles sides 0 and 2, and false handles sides 1 and 3.
      int firstIdx = layoutFirst ? 0 : 1;
      int secondIdx = layoutFirst ? 2 : 3;
      Axis axis = this.context.requireNodeContext(node).getContext();
      Double axisSpacing = axis != null ? axis.getLowerBound() : null;
      // A missing axis or lower bound becomes -1, which makes the pass skip; a bound of 0.0 or
      // more lets the pass proceed.
      double spacing = axisSpacing != null ? axisSpacing : -1.0;
      if (!(spacing < 0.0)) {
         NodeSide first = portSides.sideAt(firstIdx);
         ArrayList<Edge> firstEdges = first.collectPorts(false);
         NodeSide second = portSides.sideAt(secondIdx);
         ArrayList<Edge> secondEdges = second.collectPorts(true);
         SideLayoutBuilder firstBuilder = new SideLayoutBuilder(node, first, this.context, this.edgeTable, this.portSideContext);
         SideLayoutBuilder secondBuilder = new SideLayoutBuilder(node, second, this.context, this.edgeTable, this.portSideContext);
         firstBuilder.setOpposite(secondBuilder);
         secondBuilder.setOpposite(firstBuilder);
         firstBuilder.setCompactMode(this.getCompactMode());
         secondBuilder.setCompactMode(this.getCompactMode());
         firstBuilder.setCandidates(firstEdges);
         secondBuilder.setCandidates(secondEdges);
         // Only the first side's bundle is built here; the second builder serves as its opposite.
         EdgeBundle hostBundle = firstBuilder.build();
         // The margin is the width looked up for the first side. Together with the spacing it
         // feeds the group length that the first side is then made to meet.
         double margin = lookupWidth(this.context, node, first.getSide());
         double length = this.bounds.computeGroupLength(node, hostBundle, spacing, margin);
         SegmentSpacer.ensureMinimumSpacing(node, first, length);
      }
   }

   private void layoutEdgePair(@Nonnull Node node, @Nonnull NodeSide nodeSide0, @Nonnull NodeSide nodeSide1) {
      ArrayList<Edge> sourceEdges = nodeSide0.collectPorts(false);
      ArrayList<Edge> targetEdges = nodeSide1.collectPorts(true);
      SideLayoutBuilder sourceBuilder = new SideLayoutBuilder(node, nodeSide0, this.context, this.edgeTable, this.portSideContext);
      SideLayoutBuilder targetBuilder = new SideLayoutBuilder(node, nodeSide1, this.context, this.edgeTable, this.portSideContext);
      sourceBuilder.setOpposite(targetBuilder);
      targetBuilder.setOpposite(sourceBuilder);
      sourceBuilder.setCompactMode(this.getCompactMode());
      targetBuilder.setCompactMode(this.getCompactMode());
      sourceBuilder.setCandidates(sourceEdges);
      targetBuilder.setCandidates(targetEdges);
      EdgeBundle bundle = sourceBuilder.build();
      // The first build yields the bundle used to compute the spacing and the grid interval. The
      // source builder is then given that interval and rebuilt, so the bundle passed on reflects
      // it.
      double spacing = this.computeSpacing(node, nodeSide0, bundle);
      Interval nodeInterval = this.spacer.computeGridBounds(node, nodeSide0, this.context, spacing, bundle.isReversed());
      sourceBuilder.setInterval(nodeInterval);
      bundle = sourceBuilder.build();
      this.nodeHelper.accept(bundle, nodeInterval);
      // The target bundle goes to nodeHelper with the same interval as the source bundle.
      bundle = targetBuilder.build();
      this.nodeHelper.accept(bundle, nodeInterval);
   }
}
