/*
 * Holds the order of nodes within each layer for one pass, in arrays indexed by node index that
 * are shared with the caller. The constructor builds one node list per layer and writes each
 * node's layer and position into the caller's nodeLayer and nodePosition arrays. Sorting and
 * restoring then rewrite the list entries in place, using orderedNodes as scratch, and renumber
 * nodePosition to match. saveOrder and restoreOrder snapshot and roll back both the node positions
 * and the edge indices held by nodeEdgeOrdering. The node comparators read nodeXs and auxOffsets,
 * so those must be filled in before sorting with them.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.CompoundAction;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import java.util.Comparator;
import java.util.Iterator;

class LayerOrdering {
   public final NodeEdgeOrdering nodeEdgeOrdering;
   private int largestLayerIndex;
   public final NodeList<Node>[] layerSets;
   /**
    * nodeLayer and nodePosition belong to the caller and are written in place, indexed by node
    * index.
    */
   public final int[] nodeLayer;
   public final int[] nodePosition;
   public final byte[] nodeFlags;
   public final byte[] edgeFlags;
   public final int[] nodeGroup;
   public final int[] nodeRank;
   /**
    * Indexed by node index and read by byXComparator, so sortLayer orders nodes by ascending value
    * here.
    */
   public final float[] nodeXs;
   /**
    * Sized to the working graph's node count only when nodeEdgeOrdering has chains, and empty
    * otherwise; byYComparator reads it by node index.
    */
   public final float[] auxOffsets;
   /**
    * leftOffsets and rightOffsets get one slot per node only when a channel router attribute is
    * present; otherwise both point to one shared empty array.
    */
   public final int[] leftOffsets;
   public final int[] rightOffsets;
   public final float[] gaps;
   /** Scratch for the end positions of a node's edges; as long as the largest degree. */
   public final float[] positionBuffer;
   public final GraphItemContext context;
   /**
    * Filled with each node's context info only when the config attribute is enabled, and empty
    * otherwise.
    */
   public final NodeInfo[] nodeInfos;
   /** Same as {@link #nodeInfos}. */
   public final NodeInfo[] nodes;
   /** Same as {@link #context}. */
   public final GraphItemContext layerContext;
   /** Same as {@link #nodeEdgeOrdering}: the ranks of the edges at their ends. */
   public final NodeEdgeOrdering weights;
   /**
    * Scratch indexed by position within a layer, sized to the whole node count so that any layer
    * fits.
    */
   public final Node[] orderedNodes;
   /**
    * Scratch handed to sortRange.
    */
   public final Node[] nodeBuffer;
   public final Edge[] edgeOrder;
   public final Comparator<Node> byXComparator;
   public final Comparator<Node> byYComparator;
   public final Comparator<Edge> leftComparator;
   public final Comparator<Edge> rightComparator;
   public final Comparator<Edge> ascComparator;
   public final Comparator<Edge> descComparator;
   public final Graph graph;
   /**
    * Compound action that resetState runs.
    */
   private final CompoundAction state;

   public final int getLargestLayerIndex() {
      return this.largestLayerIndex;
   }

   public final CompoundAction getState() {
      return this.state;
   }

   public LayerOrdering(Graph g, NodeEdgeOrdering nodeEdgeOrdering, ComparatorFactory comparators, GraphItemContext context, int[] nodeLayer, int[] nodePosition, byte[] nodeFlags, byte[] edgeFlags, int[] nodeGroup, int[] nodeRank) {
      super();
      boolean debug = GraphItemContext.debugFlags != 0;
      this.state = new CompoundAction();
      this.graph = g;
      this.nodeEdgeOrdering = nodeEdgeOrdering;
      this.context = context;
      this.layerContext = context;
      this.weights = nodeEdgeOrdering;
      this.nodeLayer = nodeLayer;
      this.nodePosition = nodePosition;
      this.nodeFlags = nodeFlags;
      this.edgeFlags = edgeFlags;
      this.nodeGroup = nodeGroup;
      this.nodeRank = nodeRank;
      // One node list for each layer in the context.
      this.layerSets = new NodeList[context.getItems().size()];
      this.nodeXs = new float[g.getNodes().size()];
      this.auxOffsets = nodeEdgeOrdering.hasChains() ? new float[nodeEdgeOrdering.getWorkingGraph().getNodes().size()] : new float[0];
      this.orderedNodes = new Node[g.getNodes().size()];
      this.nodeBuffer = new Node[g.getNodes().size()];
      this.edgeOrder = new Edge[g.getEdges().size()];
      Indexable<Layer> layerList = context.getItems();
      int maxLayerSize = 0;
      this.largestLayerIndex = 0;
      // Starting at 2 keeps gaps at least 4 long. For example, a largest in- or out-degree of 3
      // gives max(2, 3) = 3 and a length of 5.
      int maxIndex = 2;

      for(int i = 0; i < layerList.size(); ++i) {
         this.layerSets[i] = new NodeList();
         int position = 0;
         Iterator nodes = layerList.get(i).getNodes().iterator();

         while(nodes.hasNext()) {
            Node n = (Node)nodes.next();
            maxIndex = Math.max(maxIndex, Math.max(n.inDegree(), n.outDegree()));
            this.layerSets[i].add(n);
            // Positions count 0, 1, 2, … in the layer's own iteration order.
            nodePosition[n.getIndex()] = position;
            nodeLayer[n.getIndex()] = i;
            ++position;
            if (debug) {
               break;
            }
         }

         // the first layer is never chosen as the largest one
         int layerSize = this.layerSets[i].size();
         // The strict comparison keeps the earlier layer on ties. For example, layer sizes 5, 3, 4
         // pick index 2, and sizes 5, 3, 3 pick index 1. With a single layer the index stays 0.
         if (layerSize > maxLayerSize && i != 0) {
            maxLayerSize = layerSize;
            this.largestLayerIndex = i;
         }

         if (debug) {
            break;
         }
      }

      this.gaps = new float[maxIndex + 2];
      // Both fields refer to one array, so a write through either is seen by the other.
      this.positionBuffer = this.gaps;
      this.byXComparator = (lhs, rhs) -> {
         return Comparators.compareDoubles(this.nodeXs[lhs.getIndex()], this.nodeXs[rhs.getIndex()]);
      };
      this.byYComparator = (lhs, rhs) -> {
         return Comparators.compareDoubles(this.auxOffsets[lhs.getIndex()], this.auxOffsets[rhs.getIndex()]);
      };
      // The edge comparators are taken from the factory once and adapted through method
      // references.
      this.leftComparator = comparators.layoutComparator(false, context)::compare;
      this.rightComparator = comparators.layoutComparator(true, context)::compare;
      this.ascComparator = comparators.nodeComparator(true)::compare;
      this.descComparator = comparators.nodeComparator(false)::compare;
      ChannelRouter router = g.getAttributes().getValue(DataKeys.CHANNEL_ROUTER_KEY);
      if (router != null) {
         this.leftOffsets = new int[g.getNodes().size()];
         this.rightOffsets = new int[g.getNodes().size()];
      } else {
         this.leftOffsets = new int[0];
         this.rightOffsets = this.leftOffsets;
      }

      ConfigValue configValue = g.getAttributes().getValue(DataKeys.CONFIG_KEY);
      if (configValue != null && configValue.isEnabled()) {
         this.nodeInfos = new NodeInfo[g.getNodes().size()];

         for(Node n : g.getNodes()) {
            this.nodeInfos[n.getIndex()] = context.getNodeContext(n);
            if (debug) {
               break;
            }
         }
      } else {
         this.nodeInfos = new NodeInfo[0];
      }
      this.nodes = this.nodeInfos;

   }

   /**
    * The target arrays must be at least as long as the sources, because whole sources are copied.
    */
   public final void saveOrder(int[] outer, int[] inner) {
      copyArray(this.nodePosition, outer);
      copyArray(this.nodeEdgeOrdering.getIndices(), inner);
   }

   /**
    * Positions are copied in before any layer is rebuilt, because rebuildLayer reads them to
    * decide the new list order.
    */
   public final void restoreOrder(int[] orderOfNodes, int[] indicesOfEdges) {
      boolean debug = GraphItemContext.debugFlags != 0;
      copyArray(orderOfNodes, this.nodePosition);
      copyArray(indicesOfEdges, this.nodeEdgeOrdering.getIndices());
      NodeList<Node>[] layers = this.layerSets;
      int length = layers.length;

      for(int i = 0; i < length; ++i) {
         NodeList<Node> layerSet = layers[i];
         this.rebuildLayer(layerSet, this.nodePosition);
         if (debug) {
            break;
         }
      }

   }

   private static void copyArray(int[] src, int[] dst) {
      System.arraycopy(src, 0, dst, 0, src.length);
   }

   /**
    * Works in two passes. The first puts each node at orderedNodes[its position], and the second
    * overwrites the list entries in slot order. Positions within the layer must be exactly 0 to
    * size-1. For example, [a, b, c] with positions a=2, b=0, c=1 gives orderedNodes [b, c, a], and
    * the list becomes b, c, a.
    */
   private void rebuildLayer(NodeList<Node> layerSet, int[] nodePositions) {
      boolean debug = GraphItemContext.debugFlags != 0;

      for(Node2 n = layerSet.head(); n != null; n = n.getNextLink()) {
         Node node = (Node)n.getValue();
         this.orderedNodes[nodePositions[node.getIndex()]] = node;
         if (debug) {
            break;
         }
      }

      int position = 0;

      for(Node2 n = layerSet.head(); n != null; ++position) {
         n.setValue(this.orderedNodes[position]);
         n = n.getNextLink();
         if (debug) {
            break;
         }
      }

   }

   public final void sortAllLayers(Comparator<Node> comparator) {
      boolean debug = GraphItemContext.debugFlags != 0;

      for(int i = 0; i < this.layerSets.length; ++i) {
         this.sortLayerWith(i, comparator);
         if (debug) {
            break;
         }
      }

   }

   public final void sortLayer(int layerIndex) {
      this.sortLayerWith(layerIndex, this.byXComparator);
   }

   /**
    * Copies the layer into orderedNodes, sorts the first size entries with nodeBuffer as scratch,
    * then writes them back and renumbers positions from 0.
    */
   public final void sortLayerWith(int layerIndex, Comparator<Node> comparator) {
      boolean debug = GraphItemContext.debugFlags != 0;
      NodeList<Node> layerSet = this.layerSets[layerIndex];
      int j = 0;

      for(Node2 n = layerSet.head(); n != null; n = n.getNextLink()) {
         this.orderedNodes[j++] = (Node)n.getValue();
         if (debug) {
            break;
         }
      }

      Collections2.sortRange(this.orderedNodes, 0, layerSet.size(), comparator, this.nodeBuffer);
      j = 0;

      for(Node2 n = layerSet.head(); n != null; ++j) {
         Node node = this.orderedNodes[j];
         n.setValue(node);
         this.nodePosition[node.getIndex()] = j;
         n = n.getNextLink();
         if (debug) {
            break;
         }
      }

   }

   /**
    * Swaps the two nodePosition entries indexed by the given node indices; the layer lists are
    * left as they are.
    */
   public final void swapPositions(int rank1, int rank2) {
      int index1 = this.nodePosition[rank1];
      this.nodePosition[rank1] = this.nodePosition[rank2];
      this.nodePosition[rank2] = index1;
   }

   /**
    * Delegates to nodeEdgeOrdering over all layers with byYComparator, so auxOffsets must already
    * hold the keys.
    */
   public final void sortAllNodes() {
      this.nodeEdgeOrdering.sortAll(Adapters.asIterable(this.layerSets), this.byYComparator);
   }

   public final void sortNodes(NodeList<Node> nodeList) {
      this.nodeEdgeOrdering.sortChainNodes(nodeList, this.byYComparator);
   }

   /**
    * The reverse of rebuildLayer: it takes each list's order as the truth and renumbers
    * nodePosition from 0 in every layer.
    */
   public final void updatePositions() {
      boolean debug = GraphItemContext.debugFlags != 0;
      NodeList<Node>[] layers = this.layerSets;
      int length = layers.length;

      for(int i = 0; i < length; ++i) {
         NodeList<Node> layer = layers[i];
         int index = 0;
         Iterator nodes = layer.iterator();

         while(nodes.hasNext()) {
            Node n = (Node)nodes.next();
            this.nodePosition[n.getIndex()] = index++;
            if (debug) {
               break;
            }
         }

         if (debug) {
            break;
         }
      }

   }

   public final void resetState() {
      this.getState().run();
   }

   public final void addEdgeGroup(String type, CrossingCostCalculator costCalc, Iterable<Edge> edgeGroup) {
   }

   private void addEdges(Edge... edges) {
      this.addEdgeGroupWith(Adapters.asIterable(edges), (CrossingCostCalculator)null);
   }

   private void addEdgeGroupWith(Iterable<Edge> edgeGroup, CrossingCostCalculator costCalc) {
   }

   public final void addNodePair(Node lhs, Node rhs) {
   }
}
