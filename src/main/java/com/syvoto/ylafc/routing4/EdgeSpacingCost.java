/*
 * Adds spacing-based costs to the path search. A cell's crossing factors multiplied by the
 * configured spacing become the cost of stepping into it, and a rank-based length is added when
 * the spacing is at least as wide as the obstacle widths. prepare must run before the other
 * methods, since it caches the spacing and the enabled flag they read. getSideCost charges a
 * cell's factors only when none of its exemptions holds, and computeAllCosts writes that charge
 * into every direction slot.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.util.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

final class EdgeSpacingCost extends AbstractPathSearchExtension {
   private double spacing;
   private boolean enabled;

   @Override
   protected void prepare() {
      super.prepare();
      this.spacing = this.getContext().getState().getMetrics().getSpacing();
      // A spacing of zero or below makes computePathCost and getSideCost return 0.0.
      this.enabled = this.spacing > 0.0;
   }

   @Override
   protected double computePathCost(PathStep path) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      if (!this.enabled) {
         return 0.0;
      }

      // The list holds the cell's crossing factors, and the cost is their sum times the spacing:
      // factors 1.0 and 0.5 with spacing 10 give 15.0. An absent or empty list costs nothing.
      List<Double> distances = path.getNodeBounds().getAttribute(NodeBounds.distancesKey);
      if (distances != null && distances.size() != 0) {
         double result = 0.0;
         double currentResult;
         for (Double distance : distances) {
            currentResult = result + distance * this.spacing;
            if (debug) {
               return currentResult;
            }

            result = currentResult;
            if (debug) {
               break;
            }
         }

         currentResult = result;
         return currentResult;
      }

      return 0.0;
   }

   @Override
   void computeAllCosts(PathStep start, NodeBounds nodeBounds, Anchor[] outAnchors, PathSegment[] outSegments, double[] outDirections, double[] outOther) {
      // The cost is computed from the target cell and the start step's cell. Only a positive value
      // is written; otherwise the array keeps its previous contents.
      double sideCost = this.getSideCost(nodeBounds, start.getNodeBounds());
      if (sideCost > 0.0) {
         Arrays.fill(outDirections, sideCost);
      }

   }

   @Override
   protected double computeLength(PathStep path) {
      EdgeLayoutData context = this.getContext();
      SearchState searchState = context.getLayout();
      double result = 0.0;
      // Only cells that are not already in the context's segment and that carry a rank get a
      // length; with spacing 5 and rank 3 the result is 15.0.
      if (!this.getContext().containsSegment(path.getNodeBounds()) && searchState.hasRank(path.getNodeBounds())) {
         EdgeMetrics metrics = context.getState().getMetrics();
         // Both obstacle widths must be no larger than the spacing, otherwise the length stays
         // 0.0.
         if (this.spacing >= metrics.getObstacleWidth() && this.spacing >= metrics.getMinObstacleWidth()) {
            int rank = searchState.getRank(path.getNodeBounds());
            result = this.spacing * (double)rank;
         }
      }

      return result;
   }

   private double getSideCost(NodeBounds node, NodeBounds neighbour) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      if (!this.enabled) {
         return 0.0;
      }

      List<Double> distances = node.getAttribute(NodeBounds.distancesKey);
      if (distances != null && distances.size() != 0) {
         List<Object> nodeOccupantsData = node.getAttribute(NodeBounds.objectsKey);
         List<Object> neighbourOccupantsData = neighbour.getAttribute(NodeBounds.objectsKey);
         // No charge when the cell and its neighbour hold the same occupants.
         if (nodeOccupantsData != null && neighbourOccupantsData != null && haveSameElements(nodeOccupantsData, neighbourOccupantsData)) {
            return 0.0;
         }

         // Each exemption from here on returns 0.0. They run in this order, and the first one that
         // holds decides.
         if (this.getContext().getLayout().addBlocked(nodeOccupantsData)) {
            return 0.0;
         }

         CostedItem edgePortCandidate = this.getContext().getRequest().getEdgePortCandidate();
         // A sole occupant that is the item owning the request's edge port candidate is not
         // charged.
         if (nodeOccupantsData != null && nodeOccupantsData.size() == 1 && edgePortCandidate.getOwner() instanceof PathWidthConstraints.WeightedItem) {
            PathWidthConstraints.WeightedItem ownerItem = (PathWidthConstraints.WeightedItem)edgePortCandidate.getOwner();
            if (nodeOccupantsData.get(0) == ownerItem.getItem()) {
               return 0.0;
            }
         }

         if (this.hasBlockingPort(nodeOccupantsData)) {
            return 0.0;
         }

         double result = 0.0;
         double currentResult;
         for (Double distance : distances) {
            currentResult = result + distance * this.spacing;
            if (debug) {
               return currentResult;
            }

            result = currentResult;
            if (debug) {
               break;
            }
         }

         currentResult = result;
         return currentResult;
      }

      return 0.0;
   }

   // True when every item is a label whose owner shares this edge's emulator.
   private boolean hasBlockingPort(List<Object> costItems) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      EdgeStyleProvider edgeStyleProvider = this.getConfiguration().getEdgeStyleProvider();
      Edge edge = this.getContext().getEdge();
      Object edgeEmulator = edgeStyleProvider.getEmulator(edge);
      // An edge with no emulator, or one that is its own emulator, never counts as blocked; an
      // empty item list passes the loop and yields true.
      if (edgeEmulator != null && edgeEmulator != edge) {
         boolean result;
         for (Object costItem : costItems) {
            boolean isLabel = costItem instanceof Label;
            result = isLabel;
            if (!debug) {
               Label edgeLabel = result ? (Label)costItem : null;
               if (isLabel) {
                  if (edgeStyleProvider.getEmulator(edgeLabel.getOwner()) != edgeEmulator) {
                     return false;
                  }

                  continue;
               }

               return false;
            }

            return result;
         }

         result = true;
         return result;
      }

      return false;
   }

   private static boolean haveSameElements(List<Object> a, List<Object> b) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      // The check needs equal sizes and every distinct item of a to be found in b. Duplicates are
      // not counted, so [x, x, y] and [x, y, y] match.
      if (a.size() != b.size()) {
         return false;
      }

      HashSet<Object> contentsA = CollectionUtils.toHashSet(a);
      HashSet<Object> contentsB = CollectionUtils.toHashSet(b);
      boolean result;
      for (Object itemA : contentsA) {
         result = contentsB.contains(itemA);
         if (debug) {
            return result;
         }

         if (!result) {
            return false;
         }

         if (debug) {
            break;
         }
      }

      result = true;
      return result;
   }
}
