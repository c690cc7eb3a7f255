/*
 * Forces the end ports of backward edges onto the top or bottom side when their settings require
 * strict bends. Layers are read from a node-to-layer map built from the context. Direction weights
 * come from the edge-directedness attribute, defaulting to 1 and negated for bent edges, and
 * per-edge settings fall back to the given defaults. Each end that has no explicit style gets a
 * resolved style through the context's PortUpdater.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import java.util.Iterator;

final class PortConstraintApplier {
   static void applyPortConstraints(Graph graph, GraphItemContext items, OrthogonalRoutingSettings defaultSettings) {
      boolean debug = GraphItemContext.debugFlags != 0;
      Indexable<Layer> layerSet = items.getItems();
      // A node found in no layer reads as layer 0.
      ValueMap2<Node, Integer> layerOf = ValueMaps.withDefault(Integer.class, 0);

      for(int i = 0; i < layerSet.size(); ++i) {
         Iterator nodes = layerSet.get(i).getNodes().iterator();

         while(nodes.hasNext()) {
            layerOf.put((Node)nodes.next(), i);
            if (debug) {
               break;
            }
         }

         if (debug) {
            break;
         }
      }

      ValueMap2<Edge, Double> weightOf = graph.getAttributes().getProvider(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
      ValueMap2<Edge, OrthogonalRoutingSettings> settingsOf = graph.getAttributes().getProvider(Attributes2.FORCE_MODEL_KEY);
      PortUpdater updater = items.getItemFactory();

      for(Edge e : graph.getEdges()) {
         // The settings attribute may be missing entirely, and then every edge uses the defaults.
         OrthogonalRoutingSettings settings = settingsOf != null ? settingsOf.get(e) : null;
         if (settings == null) {
            settings = defaultSettings;
         }

         if (settings.isStrictBends() && isBackwardEdge(e, layerOf, items, weightOf)) {
            EdgeLayoutData data = items.getEdgeContext(e);
            double weight = getSignedWeight(e, items, weightOf);
            if (!hasExplicitStyle(data, true)) {
               updater.update(e, true, resolvePortStyle(data, true, e, weight));
            }

            if (!hasExplicitStyle(data, false)) {
               updater.update(e, false, resolvePortStyle(data, false, e, weight));
            }
         }

         if (debug) {
            break;
         }
      }

   }

   /**
    * With a positive weight the source end goes to BOTTOM and the target end to TOP, and a
    * negative weight swaps them. For example, start=true with weight 1 gives true == true, so
    * BOTTOM. Weight 0 never gets here, because such edges are not backward. An existing arrow
    * keeps its settings with only the side changed. Otherwise a matching first style entry is
    * reused and its position copied onto the edge end, and failing that a new label set is
    * created.
    */
   private static LabelSet resolvePortStyle(EdgeLayoutData data, boolean start, Edge e, double weight) {
      PortSide side = start == weight > 0.0D ? PortSide.BOTTOM : PortSide.TOP;
      LabelSet existing = start ? data.getSourceArrow() : data.getTargetArrow();
      if (existing == null) {
         LabelSet copyFrom = findFallbackStyle(data, start);
         if (copyFrom != null) {
            Point base;
            if (copyFrom.hasPosition()) {
               base = copyFrom.getPosition();
               if (start) {
                  e.setSourcePoint(base);
                  if (GraphItemContext.debugFlags != 0) {
                     e.setTargetPoint(base);
                  }
               } else {
                  e.setTargetPoint(base);
               }
            }

            return copyFrom.withSide(side);
         } else {
            return LabelSet.create(side, 0.0D, 1, null);
         }
      } else {
         return existing.withSide(side);
      }
   }

   private static LabelSet findFallbackStyle(EdgeLayoutData data, boolean start) {
      ElementList src = start ? data.getSourceStyle() : data.getTargetStyle();
      // Only the first entry is considered, and it is used only if it carries the label key.
      LabelSet firstLabel = src != null && !src.entries.isEmpty() ? ListUtil.first(src.entries) : null;
      return firstLabel != null && firstLabel.hasKey(Attributes2.LABEL_KEY) ? firstLabel : null;
   }

   /**
    * An arrow counts as explicit unless it is omitted. Without an arrow, a style list counts when
    * it has several entries or its only entry lacks the label key, and a null or empty list does
    * not count.
    */
   private static boolean hasExplicitStyle(EdgeLayoutData data, boolean start) {
      LabelSet arrow = start ? data.getSourceArrow() : data.getTargetArrow();
      if (arrow != null) {
         return !arrow.isOmitted();
      } else {
         ElementList src = start ? data.getSourceStyle() : data.getTargetStyle();
         if (src != null && !src.entries.isEmpty()) {
            if (src.size() == 1) {
               LabelSet entry = ListUtil.first(src.entries);
               return !entry.hasKey(Attributes2.LABEL_KEY);
            } else {
               return true;
            }
         } else {
            return false;
         }
      }
   }

   private static double getSignedWeight(Edge e, GraphItemContext items, ValueMap2<Edge, Double> weightOf) {
      Double rawWeight;
      if (weightOf != null) {
         rawWeight = weightOf.get(e);
      } else {
         rawWeight = null;
      }

      // A missing attribute or entry gives weight 1.0, and bent edges flip the sign.
      double weight = rawWeight != null ? rawWeight : 1.0D;
      EdgeLayoutData data = items.getEdgeContext(e);
      return data.isBent() ? -weight : weight;
   }

   /**
    * Edges touching a recursive-edge bend node are never backward, and weight 0 means no
    * direction. For example, a source in layer 3, a target in layer 1 and weight 1 give a delta of
    * -2, so the edge is backward. Ends in the same layer are never backward.
    */
   private static boolean isBackwardEdge(Edge e, ValueMap2<Node, Integer> layerOf, GraphItemContext items, ValueMap2<Edge, Double> weightOf) {
      if (items.getNodeContext(e.getSource()).getKind() != NodeType2.RECURSIVE_EDGE_BEND && items.getNodeContext(e.getTarget()).getKind() != NodeType2.RECURSIVE_EDGE_BEND) {
         double weight = getSignedWeight(e, items, weightOf);
         if (weight == 0.0D) {
            return false;
         } else {
            int deltaLayer = layerOf.get(e.getTarget()) - layerOf.get(e.getSource());
            return weight > 0.0D && deltaLayer < 0 || weight < 0.0D && deltaLayer > 0;
         }
      } else {
         return false;
      }
   }
}
