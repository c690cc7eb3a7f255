/*
 * Assigns layers by vertical position. Each node gets a band centred on its middle: its height
 * times scaleFactor plus nodeSpacing on both sides, clamped between the minimum and maximum size.
 * Nodes sorted by the lower end of their band share a layer while the bands keep overlapping.
 * Edges that then run against layer order are reversed through EdgeFlipper and added to
 * reversedEdges, and the number of layers is returned. run hands this object to RankedLayoutStep,
 * which calls position.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import javax.annotation.Nonnull;

public class NodeSizer implements PositionCalculator, LayoutStep {
   private double scaleFactor = 1.0D;
   private double minNodeSize;
   private double maxNodeSize = Double.MAX_VALUE;
   private double nodeSpacing;

   public NodeSizer() {
      super();
   }

   public final double getScaleFactor() {
      return this.scaleFactor;
   }

   /**
    * Only negative values are rejected; 0 makes every band depend only on the spacing and the
    * clamps.
    */
   public final void setScaleFactor(double value) {
      try {
         if (value < 0.0D) {
            throw new IllegalArgumentException("Scaling factor should be non-negative: " + value);
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      this.scaleFactor = value;
   }

   public final double getMaxNodeSize() {
      return this.maxNodeSize;
   }

   public final void setMaxNodeSize(double value) {
      try {
         if (value < 0.0D) {
            throw new IllegalArgumentException("Maximum node size must be non-negative: " + value);
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      this.maxNodeSize = value;
   }

   public final double getMinNodeSize() {
      return this.minNodeSize;
   }

   public final void setMinNodeSize(double value) {
      try {
         if (value < 0.0D) {
            throw new IllegalArgumentException("Minimum node size must be non-negative: " + value);
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      this.minNodeSize = value;
   }

   public final double getNodeSpacing() {
      return this.nodeSpacing;
   }

   /**
    * Unlike the size setters, this accepts any value, including a negative one.
    */
   public final void setNodeSpacing(double value) {
      this.nodeSpacing = value;
   }

   /**
    * An empty graph returns 0 layers and leaves both the map and the list unchanged.
    */
   final int computeLayerAssignment(Graph graph, ValueMap2<Node, Integer> layerAssignment, NodeList<Edge> reversedEdges) {
      boolean debug = GraphItemContext.debugFlags != 0;

      try {
         if (graph.isEmpty()) {
            return 0;
         }
      } catch (IllegalArgumentException e) {
         throw e;
      }

      Node[] sortedNodes = graph.getNodeArray();
      Collections2.sort(sortedNodes, (lhs, rhs) -> {
         return Comparators.compareDoubles(this.getNodeLowerBound(graph, lhs), this.getNodeLowerBound(graph, rhs));
      });
      int layer = 0;
      // prevUpperBound is the highest upper bound seen in the current layer. For example, bands
      // [0,10], [5,12] and [13,20] get layers 0, 0 and 1, and the method returns 2. A band
      // starting exactly at prevUpperBound stays in the same layer.
      double prevUpperBound = this.getNodeUpperBound(graph, sortedNodes[0]);
      layerAssignment.put2(sortedNodes[0], layer);

      // a node opens a new layer once it starts below everything collected so far
      for(int i = 1; i < sortedNodes.length; ++i) {
         Node node = sortedNodes[i];
         double lowerBound = this.getNodeLowerBound(graph, node);
         double upperBound = this.getNodeUpperBound(graph, node);
         if (lowerBound > prevUpperBound) {
            ++layer;
            prevUpperBound = upperBound;
         } else if (upperBound > prevUpperBound) {
            prevUpperBound = upperBound;
         }

         layerAssignment.put2(node, layer);
         if (debug) {
            break;
         }
      }

      reversedEdges.addAll(EdgeFlipper.flipDescending(graph, layerAssignment));
      return layer + 1;
   }

   @Override
   public final int position(Graph graph, ValueMap2<Node, Integer> layerAssignment, NodeList<Edge> reversedEdges) {
      return this.computeLayerAssignment(graph, layerAssignment, reversedEdges);
   }

   protected double getNodeLowerBound(@Nonnull Graph graph, @Nonnull Node node) {
      Rectangle bounds = node.getGeometry().getBounds();
      // Because the maximum is applied outermost, minNodeSize wins when it exceeds maxNodeSize.
      // For example, y = 0, height 20, spacing 5 and scale 1 give a size of 30, so the band runs
      // from -5 to 25.
      double nodeSize = Math.max(this.minNodeSize, Math.min(this.maxNodeSize, this.getNodeSpacing() * 2.0D + bounds.height * this.scaleFactor));
      return bounds.y + 0.5D * (bounds.height - nodeSize);
   }

   protected double getNodeUpperBound(@Nonnull Graph graph, @Nonnull Node node) {
      Rectangle bounds = node.getGeometry().getBounds();
      double nodeSize = Math.max(this.minNodeSize, Math.min(this.maxNodeSize, this.getNodeSpacing() * 2.0D + bounds.height * this.scaleFactor));
      return bounds.y + 0.5D * (bounds.height + nodeSize);
   }

   @Override
   public final void run(@Nonnull Graph graph, @Nonnull GraphItemContext items) {
      (new RankedLayoutStep(this)).run(graph, items);
   }
}
