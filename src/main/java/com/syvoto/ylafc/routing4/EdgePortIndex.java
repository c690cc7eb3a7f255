/*
 * Records which edge paths have claimed a port on each candidate node label set of the graph, so
 * routing can tell which candidates still have free capacity. addPort appends a path to its node's
 * list and also records the node under the path in either the source or the target map. removePort
 * uses that map to find the node again and drop the path from the node's list. hasCapacity and
 * getAvailableNodes compare those list sizes with each node's port capacity, while hasPortAt looks
 * only at fixed candidates.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.PortCandidates;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.ValueHolder2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;

final class EdgePortIndex {
   /**
    * Per node, the paths currently using one of its ports; a node with no list yet counts as
    * having none used.
    */
   private final DefaultHashMap<LabelSet, ArrayList<EdgePath>> portsByNode;
   private final HashMap<EdgePath, LabelSet> sourceEdgePorts;
   private final HashMap<EdgePath, LabelSet> targetEdgePorts;
   private final NodeLabelValue graph;

   EdgePortIndex(NodeLabelValue graph) {
      this.graph = graph;
      this.portsByNode = new DefaultHashMap(ArrayList.class, null);
      this.sourceEdgePorts = new HashMap();
      this.targetEdgePorts = new HashMap();
   }

   final NodeLabelValue getGraph() {
      return this.graph;
   }

   final ArrayList<LabelSet> getAvailableNodes() {
      return CollectionUtils.toArrayList(CollectionUtils.filter(this.getGraph().candidates,
            (Function<LabelSet, Boolean>) this::hasCapacity));
   }

   final boolean hasCapacity(LabelSet nodeLabelSet) {
      ArrayList<EdgePath> ports = this.portsByNode.get(nodeLabelSet);
      // A node is free when it has no list or its list is shorter than its capacity: with capacity
      // 2, one path gives true and two give false.
      return ports == null || nodeLabelSet.getPortCapacity() > ports.size();
   }

   final boolean hasPortAt(@Nonnull Point point) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      boolean result;
      for (LabelSet nodeLabelSet : this.getGraph().candidates) {
         result = nodeLabelSet.isFixed();
         if (debug) {
            return result;
         }

         // Only fixed candidates count, and their location must equal the point as Point.areEqual
         // judges it.
         if (result && Point.areEqual(nodeLabelSet.getLocation(), point)) {
            return true;
         }

         if (debug) {
            break;
         }
      }

      result = false;
      return result;
   }

   final void removePort(EdgePath path, boolean relativeToSource) {
      // The flag picks which side's map is searched, so it must match the flag used in addPort; a
      // path never added on that side is ignored.
      HashMap<EdgePath, LabelSet> map = relativeToSource ? this.sourceEdgePorts : this.targetEdgePorts;
      if (map.containsKey(path)) {
         LabelSet labelSet = map.get(path);
         ValueHolder2<ArrayList<EdgePath>> paths = new ValueHolder2();
         if (!MapLookup.tryGet(this.portsByNode, labelSet, paths)) {
            return;
         }

         ((ArrayList)paths.value).remove(path);
      }

   }

   final void addPort(EdgePath path, PortCandidates.NodePort nodePort, boolean relativeToSource) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      // A null port, or a port without a node, leaves every map unchanged.
      if (nodePort != null && nodePort.getNode() != null) {
         LabelSet node = nodePort.getNode();
         ArrayList<EdgePath> existingPortsForNode = (ArrayList)this.portsByNode.get(node);
         addToNode: {
            // An existing list is extended in place; otherwise a new one-element list is stored
            // for the node.
            if (existingPortsForNode != null) {
               existingPortsForNode.add(path);
               if (!debug) {
                  break addToNode;
               }
            }

            ArrayList<EdgePath> paths = new ArrayList();
            paths.add(path);
            this.portsByNode.put(node, paths);
         }

         // Each call records the path under the source map or the target map, not both.
         if (relativeToSource) {
            this.sourceEdgePorts.put(path, node);
            if (!debug) {
               return;
            }
         }

         this.targetEdgePorts.put(path, node);
      }

   }
}
