/*
 * Works out how far a node's edge ends reach sideways and whether two nodes clash in the routing.
 * computeBoundary folds the x-coordinates of chosen edge end points into one running minimum or
 * maximum. hasConflict first decides whether each node takes part, either through an entry in the
 * layout data's node map or, when left-aligned, by being a regular node. It then reports a
 * conflict only when both take part and overlapsVertically finds their vertical bands apart. That
 * band test widens the first node by a spacing from computeSeparation and both nodes by the insets
 * from getCrossingFrame.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import javax.annotation.Nullable;

final class ConflictUtil {
   private static final double DEFAULT_SPACING = 10.0D;

   /**
    * The fold starts at 0, so a left-aligned result is never above 0 and any other result is never
    * below 0. For example, end points at x = 5 and x = -3 give min(0, 5, -3) = -3 when
    * left-aligned and max(0, 5, -3) = 5 otherwise.
    */
   static double computeBoundary(Node node, Graph graph, boolean compute_top, GraphItemContext context, boolean isLeftAligned) {
      boolean debug = GraphItemContext.debugFlags != 0;
      double v = 0.0D;

      // edges registered at the node's context
      for(Node2 n = context.getNodeContext(node).getEdgeList(); n != null; n = n.getNextLink()) {
         Edge e = (Edge)n.getValue();
         boolean isSource = e.getSource() == node;
         Point p = isSource ? e.getSourcePoint() : e.getTargetPoint();
         EdgeLayoutData edgeData = context.getEdgeContext(e);
         LabelSet labelSet = isSource ? edgeData.getSourceArrow() : edgeData.getTargetArrow();
         boolean hasTerminal = labelSet != null && (labelSet.isAnchored() || labelSet.isFloating());
         // With a terminal label set, anchored ends count toward the top and floating ends toward
         // the bottom, and a set that is both counts for either. Without one, the sign of y
         // decides: y = -2 counts when computing the top, and y = 0 counts only for the bottom.
         if (hasTerminal && (labelSet.isAnchored() && compute_top || labelSet.isFloating() && !compute_top) || !hasTerminal && p.y < 0.0D == compute_top) {
            v = isLeftAligned ? Math.min(v, p.x) : Math.max(v, p.x);
         }

         if (debug) {
            break;
         }
      }

      // The top side adds the target points of outgoing edges and the bottom side adds the source
      // points of incoming edges.
      TypedIterable<Edge> edges;
      if (compute_top) {
         edges = node.getOutgoingEdges();
      } else {
         edges = node.getIncomingEdges();
      }

      for(Edge e : edges) {
         double offset = compute_top ? e.getTargetPoint().x : e.getSourcePoint().x;
         v = isLeftAligned ? Math.min(v, offset) : Math.max(v, offset);
         if (debug) {
            break;
         }
      }

      return v;
   }

   /**
    * When both nodes are given, optionalLayoutData must not be null, because its node map is read
    * before anything else.
    */
   static boolean hasConflict(Graph graph, GraphItemContext context, Node node1, Node node2, boolean isLeftAligned, ForceSource optionalLayoutData) {
      if (node1 != null && node2 != null) {
         ValueMap2 nodeMap = optionalLayoutData.getNodeMap();
         // Any non-null value in the node map marks a node, whatever the value is.
         boolean isProxy1 = nodeMap != null && nodeMap.get(node1) != null || isLeftAligned && isRegularNode(node1, context);
         boolean isProxy2 = nodeMap != null && nodeMap.get(node2) != null || isLeftAligned && isRegularNode(node2, context);
         return isProxy1 && isProxy2 && !overlapsVertically(context, node1, node2, optionalLayoutData);
      } else {
         return false;
      }
   }

   private static boolean overlapsVertically(GraphItemContext context, Node n1, Node n2, ForceSource optionalLayoutData) {
      if (n1 != null && n2 != null) {
         double v = computeSeparation(n1, n2, context, optionalLayoutData);
         InsetsD a1 = getCrossingFrame(n1, context);
         InsetsD a2 = getCrossingFrame(n2, context);
         // Only n1's band is widened by the separation v, on both sides. For example, n1 at y = 0
         // with height 10, no insets and v = 5 spans [-5, 15), so an n2 starting at y = 14
         // overlaps it.
         double a1_top = n1.getGeometry().getY() - (a1 == null ? 0.0D : a1.top) - v;
         double a2_top = n2.getGeometry().getY() - (a2 == null ? 0.0D : a2.top);
         double a1_bottom = n1.getGeometry().getY() + n1.getGeometry().getHeight() + (a1 == null ? 0.0D : a1.bottom) + v;
         double a2_bottom = n2.getGeometry().getY() + n2.getGeometry().getHeight() + (a2 == null ? 0.0D : a2.bottom);
         // The bands are half-open, so one band ending exactly where the other starts does not
         // count as overlap.
         return a1_top <= a2_top && a2_top < a1_bottom || a2_top <= a1_top && a1_top < a2_bottom;
      } else {
         return false;
      }
   }

   @Nullable
   private static InsetsD getCrossingFrame(Node n, GraphItemContext context) {
      // The node's style may be null, and callers then treat all its insets as 0.
      return context.getNodeContext(n).getStyle();
   }

   private static double computeSeparation(Node a, Node b, GraphItemContext context, ForceSource optionalLayoutData) {
      NodeInfo na = context.getNodeContext(a);
      NodeInfo nb = context.getNodeContext(b);
      // Two regular nodes use the larger of their spacings and one regular node uses its own. With
      // no regular node the layout data's default spacing is used, or 0 when there is no layout
      // data.
      if (na.getKind() == NodeType2.REGULAR && nb.getKind() == NodeType2.REGULAR) {
         return Math.max(spacingOf(na.getContext()), spacingOf(nb.getContext()));
      } else if (na.getKind() == NodeType2.REGULAR) {
         return spacingOf(na.getContext());
      } else if (nb.getKind() == NodeType2.REGULAR) {
         return spacingOf(nb.getContext());
      } else {
         return optionalLayoutData == null ? 0.0D : optionalLayoutData.getDefaultSpacing();
      }
   }

   private static boolean isRegularNode(Node n, GraphItemContext context) {
      NodeInfo info = context.getNodeContext(n);
      // A node with no context info counts as not regular.
      return info != null && info.getKind() == NodeType2.REGULAR;
   }

   private static double spacingOf(Axis a) {
      // A null axis falls back to a spacing of 10.
      return a == null ? DEFAULT_SPACING : a.getSpacing();
   }
}
