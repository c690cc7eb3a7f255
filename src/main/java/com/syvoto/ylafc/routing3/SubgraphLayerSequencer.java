/*
 * Reorders the nodes inside each layer of a layered graph to lower weighted edge crossings, over
 * the whole graph or, when a subgraph-node map is present, mainly by moving the marked nodes.
 * apply reads providers from the graph properties, builds an ordering whose nodeXs act as sort
 * keys and whose nodePosition holds slots, and seeds a first order. Randomized reshuffles then
 * alternate with runRandomizedSearch, which repeats runSweep in alternating directions to place
 * each layer from its neighbour, optionally followed by adjacent-swap passes. The cheapest order
 * is restored, constraints reapplied and layers rewritten. ordering, crossingCounter and graph
 * exist only during apply.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout.Traverser;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.BitFlags;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Keeps its working state in fields that apply fills and partly clears again, so one instance
 * handles one apply call at a time; the configuration fields (heuristic, duration, rounds,
 * switches) survive from one call to the next.
 */
final class SubgraphLayerSequencer implements LayoutApplier {
   /**
    * Upper bound on the search time: isTimeRemaining compares the time elapsed since startTime
    * against it, apply folds it into durationMillis, and it is handed on to SequenceOptimizer.
    */
   private Duration maximalDuration = Durations.MAX_DURATION;
   /**
    * Smaller of the graph helper's time limit and maximalDuration, in milliseconds, set in apply;
    * getSubgraphIterationLimit grants no extra rounds when it is below 100.
    */
   private double durationMillis = Double.MAX_VALUE;
   private Graph graph;
   private GraphItemContext layers;
   private LayerOrdering ordering;
   /**
    * Created in apply with crossingCost as its weight function; its totalCost is the number
    * compared between candidate orders, and it is set back to null when apply ends.
    */
   private CrossingCostCalculator crossingCounter = null;
   /**
    * Reset just before the search starts in apply; isTimeRemaining measures elapsed time from this
    * instant.
    */
   private Instant startTime = Instant.now();
   // nodes of each layer that belong to the subgraph
   private Node[][] layerNodes;
   // the remaining nodes of each layer that holds subgraph nodes
   private Node[][] layerPositions;
   /**
    * Per layer, true when at least one node on it carries a PortAlignment value; runSweep calls
    * updateNeighbors only for such layers. Starts empty and is replaced with one entry per layer
    * by initializeSubgraphLayers.
    */
   private boolean[] subgraphFlags = new boolean[0];
   /**
    * First and last layer holding subgraph nodes or port-aligned nodes; initializeLayers starts
    * them at Integer.MAX_VALUE and 0 and initializeSubgraphLayers widens the range, which bounds
    * the subgraph-mode sweeps in runSweep.
    */
   private int firstSubgraphLayer;
   private int lastSubgraphLayer;
   /**
    * Number of subgraph nodes found by initializeLayers; isSubgraphNode counts a node as one
    * exactly when its index is below this value.
    */
   private int nodeCount;
   /**
    * True once a subgraph-node map was found; sequenceLayer then skips layers without subgraph
    * nodes, canSwap refuses pairs of two outside nodes, and shuffles and sweeps stay inside the
    * subgraph layer range.
    */
   private boolean subgraphMode;
   private int subgraphLayerCount;
   /**
    * Column index per node index, -1 for none; null unless initializeSubgraphIndices saw at least
    * one column and a largest column index above 0.
    */
   private int[] nodeSubgraphIndex;
   /**
    * Per layer, the largest column index; every entry holds the same global maximum. Used to
    * spread nodes without a column across all column bands.
    */
   private int[] maxSubgraphIndex;
   /**
    * Comparator over nodeSubgraphIndex, set only when column indices were found; layers are
    * re-sorted with it after shuffles and once more in the finally block.
    */
   private Comparator<Node> nodeComparator;
   private ChannelRouter comparatorProvider;
   private ConstraintProvider constraintProvider;
   private BoundaryCost fixedOrderProvider;
   private SequenceConstraint sequenceConstraint;
   private ConfigValue groupChecker;
   private GraphHelper progressTimer;
   private SequenceOptimizer sequenceOptimizer;
   private static final float SHIFT_AMOUNT = 0.3F;
   private static final float WEIGHT_SCALE = 0.01F;
   private static final float SPACING_SCALE = 0.01F;
   private boolean transpositionEnabled = true;
   /**
    * Passed to OrderingHelper.buildLayout when apply builds the ordering; configure has no key for
    * it.
    */
   private boolean randomizationEnabled = true;
   /**
    * Selects barycenter or median placement in computeLayerFromAbove and computeLayerFromBelow;
    * placeLayer does not read it.
    */
   private OrderingMethod weightHeuristic = OrderingMethod.BARYCENTER;
   /**
    * Upper limit on reshuffle rounds in apply, capped at 50 when a ChannelRouter is present.
    */
   private int randomizationRounds = 250;
   private static final float MIN_FRACTION = 1.0E-4F;

   /**
    * Reads four optional keys from the option map; a missing key or a value of the wrong type
    * leaves the field unchanged. An Integer heuristic that matches neither BARYCENTER's nor
    * MEDIAN's getValue() is ignored as well.
    */
   final void configure(DefaultHashMap<Object, Object> options) {
      Object heuristic = options.get("SubgraphLayerSequencer.weightHeuristic");
      boolean isInteger = heuristic instanceof Integer;
      Integer heuristicValue = isInteger ? (Integer) heuristic : null;
      heuristicCheck:
      {
         if (isInteger) {
            if (heuristicValue.intValue() == OrderingMethod.BARYCENTER.getValue()) {
               this.setWeightHeuristic(OrderingMethod.BARYCENTER);
               if (GraphItemContext.debugFlags == 0) {
                  break heuristicCheck;
               }
            }

            if (heuristicValue.intValue() == OrderingMethod.MEDIAN.getValue()) {
               this.setWeightHeuristic(OrderingMethod.MEDIAN);
            }
         }
      }

      // The duration is read as milliseconds through longValue, so 1500.9 becomes 1500 ms.
      Object duration = options.get("SubgraphLayerSequencer.maximalDuration");
      boolean isDurationNumber = duration instanceof Number;
      Number durationValue = isDurationNumber ? (Number) duration : null;
      if (isDurationNumber) {
         this.setMaximalDuration(DurationUtils.ofMillis(durationValue.longValue()));
      }

      Object transposition = options.get("SubgraphLayerSequencer.transpositionEnabled");
      boolean isBoolean = transposition instanceof Boolean;
      boolean transpositionValue = isBoolean ? ((Boolean) transposition).booleanValue() : false;
      if (isBoolean) {
         this.setTranspositionEnabled(transpositionValue);
      }

      // Truncated through intValue, so 12.7 becomes 12 rounds.
      Object rounds = options.get("SubgraphLayerSequencer.randomizationRounds");
      boolean isRoundsNumber = rounds instanceof Number;
      Number roundsValue = isRoundsNumber ? (Number) rounds : null;
      if (isRoundsNumber) {
         this.setRandomizationRounds(roundsValue.intValue());
      }
   }

   public final boolean isTranspositionEnabled() {
      return this.transpositionEnabled;
   }

   public final void setTranspositionEnabled(boolean value) {
      this.transpositionEnabled = value;
   }

   public final boolean isRandomizationEnabled() {
      return this.randomizationEnabled;
   }

   public final void setRandomizationEnabled(boolean value) {
      this.randomizationEnabled = value;
   }

   @Nonnull
   public final OrderingMethod getWeightHeuristic() {
      return this.weightHeuristic;
   }

   public final void setWeightHeuristic(@Nonnull OrderingMethod value) {
      this.weightHeuristic = value;
   }

   @Nonnull
   public final Duration getMaximalDuration() {
      return this.maximalDuration;
   }

   /**
    * This also caps durationMillis in apply and the elapsed-time test in isTimeRemaining.
    */
   public final void setMaximalDuration(@Nonnull Duration value) {
      this.maximalDuration = value;
   }

   public final int getRandomizationRounds() {
      return this.randomizationRounds;
   }

   /**
    * No range check: 0 or a negative value means the round loop in apply runs no rounds and goes
    * straight to restoring the saved order.
    */
   public final void setRandomizationRounds(int value) {
      this.randomizationRounds = value;
   }

   /**
    * Weight of a crossing between two edges: the product of their per-edge costs, so edges costing
    * 2 and 3 give 6. crossingCounter must already be assigned when this runs; the context argument
    * is not read.
    */
   private double crossingCost(Edge first, Edge second, GraphItemContext context) {
      return this.crossingCounter.getCost(first.getIndex()) * this.crossingCounter.getCost(second.getIndex());
   }

   @Nonnull
   private DirtyFlag sequenceAllLayers() {
      // Covers layer 0 through the last layer, so sequenceLayers takes its upward-counting branch.
      return this.sequenceLayers(0, this.ordering.layerSets.length - 1);
   }

   /**
    * Runs adjacent-swap passes over layers fromLayer..toLayer, upward when fromLayer <= toLayer
    * and downward otherwise, and returns the union of all DirtyFlag results. It returns
    * NOT_IMPROVED at once when layerNodes is null, which happens when apply found no subgraph map,
    * and it skips every layer whose layerNodes entry is null.
    */
   @Nonnull
   private DirtyFlag sequenceLayers(int fromLayer, int toLayer) {
      int debug = GraphItemContext.debugFlags;
      DirtyFlag result = DirtyFlag.NOT_IMPROVED;
      if (this.layerNodes == null) {
         return result;
      }

      if (fromLayer <= toLayer) {
         boolean improved = true;
         // rounds is decremented before the test, so at most 19 passes run even while every pass
         // keeps reporting an improvement.
         int rounds = 20;
         passes:
         while (improved) {
            rounds--;
            if (debug != 0) {
               return result;
            }

            if (rounds <= 0) {
               break;
            }

            improved = false;
            int layer = fromLayer;
            while (layer <= toLayer) {
               if (debug != 0) {
                  continue passes;
               }

               if (this.layerNodes[layer] != null) {
                  NodeList nodes = this.ordering.layerSets[layer];
                  // The layer is re-sorted with both the descending and the ascending comparator
                  // before the swap sweeps read it.
                  OrderingHelper.sortNodes(nodes, this.ordering, this.ordering.descComparator, this.ordering.ascComparator);
                  DirtyFlag flag = this.sequenceLayer(layer, nodes, true, true);
                  // improved is overwritten by each processed layer, so another pass follows only
                  // when the last layer with subgraph nodes reported IMPROVED.
                  improved = flag.contains(DirtyFlag.IMPROVED);
                  result = BitFlags.unionOf(result, flag);
               }

               layer++;
               if (debug != 0) {
                  break;
               }
            }

            if (debug != 0) {
               break;
            }
         }

         if (debug == 0) {
            return result;
         }
      }

      // Reached for fromLayer > toLayer: walks from fromLayer down to toLayer inclusive, with the
      // same 19-pass limit given by --rounds > 0.
      boolean improved = true;
      int rounds = 20;
      while (improved && --rounds > 0) {
         improved = false;
         int layer = fromLayer;
         while (true) {
            if (layer >= toLayer) {
               if (debug != 0) {
                  break;
               }

               if (this.layerNodes[layer] != null) {
                  NodeList nodes = this.ordering.layerSets[layer];
                  OrderingHelper.sortNodes(nodes, this.ordering, this.ordering.descComparator, this.ordering.ascComparator);
                  DirtyFlag flag = this.sequenceLayer(layer, nodes, true, true);
                  improved = flag.contains(DirtyFlag.IMPROVED);
                  result = BitFlags.unionOf(result, flag);
               }

               layer--;
               if (debug == 0) {
                  continue;
               }
            }

            if (debug != 0) {
               return result;
            }

            break;
         }
      }

      return result;
   }

   /**
    * In subgraph mode a layer without subgraph nodes is left alone. Otherwise a tail-ward sweep
    * then a head-ward sweep run and their flags are combined; aSidesUpward and bSidesUpward go
    * unchanged to OrderingHelper.compareAndSwap.
    */
   @Nonnull
   private DirtyFlag sequenceLayer(int index, NodeList<Node> nodes, boolean aSidesUpward, boolean bSidesUpward) {
      if (this.subgraphMode && this.layerNodes[index] == null) {
         return DirtyFlag.NOT_IMPROVED;
      }

      return this.sweepForward(nodes, aSidesUpward, bSidesUpward).combine(this.sweepBackward(nodes, aSidesUpward, bSidesUpward));
   }

   /**
    * Visits the size-1 neighbouring pairs from head to tail and lets OrderingHelper.compareAndSwap
    * exchange a pair only when the constraint provider allows it, shouldSkipGroupBegin does not
    * skip it and canSwap agrees. A list of zero or one node gives no pairs. The graph cache is
    * invalidated before the first pair.
    */
   @Nonnull
   private DirtyFlag sweepForward(NodeList<Node> ls, boolean aSidesUpward, boolean bSidesUpward) {
      int debug = GraphItemContext.debugFlags;
      DirtyFlag result = DirtyFlag.NOT_IMPROVED;
      Node2 cell = ls.head();
      boolean restrictedGroup = false;
      this.graph.invalidateCache();
      int index = 0;
      while (index < ls.size() - 1) {
         Node2 current = cell;
         cell = current.getNextLink();
         Node n1 = (Node) current.getValue();
         Node n2 = (Node) cell.getValue();
         if (this.constraintProvider == null || this.constraintProvider.allows(n1, n2) || debug != 0) {
            // restrictedGroup carries the previous pair's result into shouldSkipGroupBegin, so the
            // skip decision depends on the pairs already visited in this sweep.
            restrictedGroup = this.sequenceConstraint != null && OrderingHelper.shouldSkipGroupBegin(n1.getIndex(), restrictedGroup, this.ordering, this.groupChecker, this.sequenceConstraint);
            if ((!restrictedGroup || debug != 0) && (this.canSwap(n1, n2) || debug != 0)) {
               result = BitFlags.unionOf(result, OrderingHelper.compareAndSwap(current, cell, aSidesUpward, bSidesUpward, this.ordering, this.crossingCounter, this.ordering.ascComparator, this.ordering.descComparator, this.sequenceOptimizer, false));
            }
         }

         index++;
         if (debug != 0) {
            break;
         }
      }

      return result;
   }

   /**
    * Mirror of sweepForward: starts at the tail pair and moves head-ward, tests the right node of
    * each pair with shouldSkipGroupEnd and calls compareAndSwap with its last argument true. A
    * one-node list gives index -1 and no pairs.
    */
   @Nonnull
   private DirtyFlag sweepBackward(NodeList<Node> ls, boolean aSidesUpward, boolean bSidesUpward) {
      int debug = GraphItemContext.debugFlags;
      DirtyFlag result = DirtyFlag.NOT_IMPROVED;
      Node2 cell = ls.tail();
      boolean restrictedGroup = false;
      this.graph.invalidateCache();
      int index = ls.size() - 2;
      while (index >= 0) {
         Node2 current = cell;
         cell = cell.getPrev();
         Node n1 = (Node) cell.getValue();
         Node n2 = (Node) current.getValue();
         if (this.constraintProvider == null || this.constraintProvider.allows(n1, n2) || debug != 0) {
            restrictedGroup = this.sequenceConstraint != null && OrderingHelper.shouldSkipGroupEnd(n2.getIndex(), restrictedGroup, this.ordering, this.groupChecker, this.sequenceConstraint);
            if ((!restrictedGroup || debug != 0) && (this.canSwap(n1, n2) || debug != 0)) {
               result = BitFlags.unionOf(result, OrderingHelper.compareAndSwap(cell, current, aSidesUpward, bSidesUpward, this.ordering, this.crossingCounter, this.ordering.ascComparator, this.ordering.descComparator, this.sequenceOptimizer, true));
            }
         }

         index--;
         if (debug != 0) {
            break;
         }
      }

      return result;
   }

   /**
    * Decides whether two neighbouring nodes may exchange places. It refuses when, in subgraph
    * mode, neither is a subgraph node; when a ChannelRouter exists and isRoutableBetween(n1, n2)
    * is true; otherwise when both nodes have columns and the columns differ; and, with an active
    * group checker, when the two entries stand for different nodes or either is a group begin or
    * end marker.
    */
   private boolean canSwap(Node n1, Node n2) {
      if (this.subgraphMode && !this.isSubgraphNode(n1) && !this.isSubgraphNode(n2)) {
         return false;
      }

      int index1 = n1.getIndex();
      int index2 = n2.getIndex();
      // The router test stands in place of the column test; apply builds nodeSubgraphIndex only
      // when no router exists.
      if (this.comparatorProvider != null) {
         if (this.comparatorProvider.isRoutableBetween(this.graph, n1, n2)) {
            return false;
         }
      } else if (this.nodeSubgraphIndex != null) {
         int subgraph1 = this.nodeSubgraphIndex[index1];
         int subgraph2 = this.nodeSubgraphIndex[index2];
         // A node with column -1 may swap with any node; only two different assigned columns
         // block, e.g. columns 1 and 2 block while 1 and -1 do not.
         if (subgraph1 >= 0 && subgraph2 >= 0 && subgraph1 != subgraph2) {
            return false;
         }
      }

      if (this.groupChecker.isActive()) {
         if (this.ordering.nodes[index1].getNode() != this.ordering.nodes[index2].getNode()) {
            return false;
         }

         NodeType2 kind1 = this.ordering.nodes[index1].getKind();
         NodeType2 kind2 = this.ordering.nodes[index2].getKind();
         if (kind1 == NodeType2.GROUP_BEGIN || kind1 == NodeType2.GROUP_END || kind2 == NodeType2.GROUP_BEGIN || kind2 == NodeType2.GROUP_END) {
            return false;
         }
      }

      return true;
   }

   /**
    * Splits every layer into the nodes the subgraphs map marks true and the rest, marking each
    * selected node on the graph. Only layers with at least one selected node get entries, and
    * their rest array stays null when empty. Example: layers [a*, b], [c], [d*, e*] give
    * layerNodes [[a], null, [d, e]], layerPositions [[b], null, null], nodeCount 3 and layer range
    * 0..2.
    */
   private boolean initializeLayers(Graph layered, Indexable<Layer> rows, ValueMap2<Node, Boolean> subgraphs) {
      int debug = GraphItemContext.debugFlags;
      Node[][] selectedNodes = new Node[rows.size()][];
      Node[][] remainingNodes = new Node[rows.size()][];
      int firstLayer = Integer.MAX_VALUE;
      int lastLayer = 0;
      int count = 0;
      ArrayList selected = new ArrayList<>(120);
      ArrayList remaining = new ArrayList<>(120);
      int layer = 0;
      while (layer < rows.size()) {
         selected.clear();
         remaining.clear();
         if (debug != 0) {
            return true;
         }

         Node2 cell = rows.elementAt(layer).getNodes().head();
         int value;
         while (true) {
            if (cell != null) {
               Node n = (Node) cell.getValue();
               value = subgraphs.getValue(n).booleanValue() ? 1 : 0;
               if (debug != 0) {
                  break;
               }

               if (value != 0) {
                  selected.add(n);
                  layered.markNode(n);
                  if (debug != 0) {
                     remaining.add(n);
                  }
               } else {
                  remaining.add(n);
               }

               cell = cell.getNextLink();
               if (debug == 0) {
                  continue;
               }
            }

            value = selected.size();
            break;
         }

         // A layer without any selected node keeps null in both arrays, which is how
         // sequenceLayers, runSweep and placeLayer later recognise and skip it.
         if (value > 0) {
            if (remaining.size() > 0) {
               remainingNodes[layer] = (Node[]) remaining.toArray(new Node[remaining.size()]);
            }

            if (layer < firstLayer) {
               firstLayer = layer;
            }

            lastLayer = layer;
            Node[] layerSelection = (Node[]) selected.toArray(new Node[selected.size()]);
            selectedNodes[layer] = layerSelection;
            count += layerSelection.length;
         }

         layer++;
         if (debug != 0) {
            break;
         }
      }

      // With no marked node at all, firstSubgraphLayer stays Integer.MAX_VALUE and
      // lastSubgraphLayer 0. The method returns true, which apply stores as subgraphMode.
      this.layerNodes = selectedNodes;
      this.nodeCount = count;
      this.firstSubgraphLayer = firstLayer;
      this.lastSubgraphLayer = lastLayer;
      this.layerPositions = remainingNodes;
      return true;
   }

   /**
    * Counts nodes that carry a PortAlignment value in the layer context, flags their layers in
    * subgraphFlags and stores the count in subgraphLayerCount. It must run after initializeLayers,
    * which sets the starting layer range that this method widens.
    */
   private void initializeSubgraphLayers(Indexable<Layer> rows) {
      int debug = GraphItemContext.debugFlags;
      int firstLayer = Integer.MAX_VALUE;
      int lastLayer = 0;
      boolean[] layerFlags = new boolean[rows.size()];
      int count = 0;
      int layer = 0;
      layerLoop:
      while (true) {
         int value = layer;
         nodeLoop:
         while (true) {
            if (value < rows.size()) {
               if (debug != 0) {
                  break;
               }

               Node2 cell = rows.elementAt(layer).getNodes().head();
               while (cell != null) {
                  value = PortAlignment.hasValueOnNode((Node) cell.getValue(), this.layers) ? 1 : 0;
                  if (debug != 0) {
                     continue nodeLoop;
                  }

                  if (value != 0) {
                     count++;
                     layerFlags[layer] = true;
                     if (firstLayer == Integer.MAX_VALUE) {
                        firstLayer = layer;
                     }

                     lastLayer = layer;
                  }

                  cell = cell.getNextLink();
                  if (debug != 0) {
                     break;
                  }
               }

               layer++;
               if (debug == 0) {
                  continue layerLoop;
               }
            }

            this.subgraphLayerCount = count;
            this.subgraphFlags = layerFlags;
            break;
         }

         // The range is merged with min and max: a range 2..4 from initializeLayers plus port
         // nodes on layers 1 and 6 becomes 1..6. With no port nodes it stays as it was.
         if (count > 0) {
            this.firstSubgraphLayer = Math.min(firstLayer, this.firstSubgraphLayer);
            this.lastSubgraphLayer = Math.max(lastLayer, this.lastSubgraphLayer);
         }

         return;
      }
   }

   /**
    * Depends on the subgraph nodes holding node indices 0 through nodeCount-1: with nodeCount 3,
    * nodes with indices 0, 1 and 2 count as subgraph nodes and every other index does not.
    */
   private boolean isSubgraphNode(Node n) {
      return n.getIndex() < this.nodeCount;
   }

   /**
    * Full ordering run for one layered graph; the steps must keep this order because each later
    * step reads the arrays or fields filled by the earlier ones.
    */
   @Override
   public final void apply(Graph layered, GraphItemContext layers) {
      int debug = GraphItemContext.debugFlags;
      Indexable rows = layers.getItems();
      // Reads the helpers from the graph properties; the router and the three constraint objects
      // may be null and are tested before each use.
      this.groupChecker = layered.getProperties().getValue(DataKeys.GROUP_CHECKER);
      this.comparatorProvider = layered.getProperties().getValue(DataKeys.COMPARATOR_PROVIDER);
      this.constraintProvider = ConstraintProvider.fromGraph(layered);
      this.fixedOrderProvider = BoundaryCost.fromGraph(layered);
      this.sequenceConstraint = SequenceConstraint.fromGraph(layered);
      this.layers = layers;
      ValueMap2 subgraphs = layered.getProperties().getValueMap(DataKeys.SUBGRAPH_NODES);
      if (subgraphs != null) {
         // A subgraph map switches subgraph mode on, since initializeLayers returns true; without
         // a map every layer is ordered.
         this.subgraphMode = this.initializeLayers(layered, rows, subgraphs);
         this.initializeSubgraphLayers(rows);
         if (debug != 0) {
            this.subgraphMode = false;
         }
      } else {
         this.subgraphMode = false;
      }

      // Nothing to order: no marked nodes and no port-aligned nodes. Returning here also keeps
      // runSweep from using the Integer.MAX_VALUE start of an empty layer range.
      if (this.subgraphMode && this.nodeCount == 0 && this.subgraphLayerCount == 0) {
         return;
      }

      this.progressTimer = layered.getProperties().getHelper();
      Duration timeLimit = this.progressTimer.getTimeLimit();
      // Example: a helper limit of 2 s with maximalDuration 500 ms gives 500.
      this.durationMillis = DurationUtils.isLess(timeLimit, this.maximalDuration) ? (double) timeLimit.toMillis() : this.maximalDuration.toMillis();
      this.ordering = OrderingHelper.buildLayout(layered, layers, this.isRandomizationEnabled(), false);
      // The counter is built over the fresh ordering and weighs each crossing with crossingCost,
      // so it must exist before any sweep or Cost is computed.
      this.crossingCounter = new CrossingCostCalculator(this.ordering, this::crossingCost);
      initialOrder:
      {
         // With a router, the rows are put under LayoutKeys.ITEMS only while prepareRouting runs;
         // the router's offsets and comparator then give the first order and the column step below
         // is skipped.
         if (this.comparatorProvider != null) {
            layered.getProperties().put(Indexable.class, LayoutKeys.ITEMS, rows);
            this.comparatorProvider.prepareRouting(layered, layers, true);
            layered.getProperties().remove(LayoutKeys.ITEMS);
            this.comparatorProvider.applyOffsets(layered, this.ordering.rightOffsets, this.ordering.leftOffsets);
            Comparator comparator = this.comparatorProvider.createOrdering(layered, this.ordering.layerSets, this.ordering.nodePosition, false);
            this.ordering.sortAllLayers(comparator);
            if (debug == 0) {
               break initialOrder;
            }
         }

         // Without a router, column descriptors of the nodes give the first order, but only when
         // they span more than one index.
         if (this.initializeSubgraphIndices(layered, this.ordering.layerSets, layers)) {
            this.nodeComparator = (new ComparatorFactory.RowIndexComparator(this.nodeSubgraphIndex))::compare;
            this.ordering.sortAllLayers(this.nodeComparator);
         }
      }

      this.graph = layered;
      // The optimizer works on the same layerSets, nodePosition, group, rank and cost arrays as
      // the ordering, so its changes are seen by every later step.
      this.sequenceOptimizer = new SequenceOptimizer(layered, layers, this.ordering.layerSets, this.ordering.nodePosition, this.comparatorProvider, this.ordering.nodeGroup, this.ordering.nodeRank, this.crossingCounter.costs, this.maximalDuration, this.progressTimer);
      this.sequenceOptimizer.setValues(subgraphs);
      try {
         this.startTime = Instant.now();
         SeededRandom random = new SeededRandom(666L);
         // First seed: arrangeNodes without a random source; createSwapper lets the traversal move
         // subgraph nodes to the end of their layers.
         OrderingHelper.arrangeNodes(this.ordering, null, this::createSwapper, this.sequenceOptimizer, this.comparatorProvider, this.nodeComparator, false, false);
         // Groups, then sequence constraints, then node constraints are reapplied after every
         // reordering, here and in each round, before the cost is measured.
         this.groupChecker.applyGroups(this.ordering.layerSets, this.ordering.nodePosition, true);
         if (this.sequenceConstraint != null) {
            this.sequenceConstraint.apply(this.ordering.layerSets, this.ordering.nodePosition);
         }

         if (this.constraintProvider != null) {
            this.constraintProvider.apply(this.ordering.layerSets, this.ordering.nodePosition);
         }

         // positions and state hold the best order found so far; saveOrder writes into them and
         // restoreOrder reads them back.
         int[] positions = new int[this.ordering.nodePosition.length];
         int[] state = new int[this.ordering.nodeEdgeOrdering.getState().length];
         // The first search result is saved unconditionally, so the rounds below only replace it
         // with something strictly cheaper.
         Cost bestCost = this.runRandomizedSearch(random);
         this.ordering.saveOrder(positions, state);
         boolean proceed;
         search:
         {
            if (this.isTimeRemaining() && bestCost.isNonZero()) {
               // Example: 250 rounds without a router, min(250, 50) = 50 with one.
               int rounds = this.comparatorProvider == null ? this.getRandomizationRounds() : Math.min(this.getRandomizationRounds(), 50);
               // With a non-zero starting value lastImprovement equals rounds, so round <=
               // lastImprovement + extraRounds cannot end the loop before rounds does; a round
               // that reaches a best value of 0 becomes lastImprovement.
               int lastImprovement = bestCost.getValue() == 0.0 ? -1 : rounds;
               int extraRounds = this.getSubgraphIterationLimit();
               int round = 0;
               while (true) {
                  if (round < rounds) {
                     proceed = this.isTimeRemaining();
                     if (debug != 0) {
                        break search;
                     }

                     // A round runs only while time remains, the best cost is still non-zero and
                     // the extra-round window holds; the first failing test ends the loop.
                     if ((proceed || debug != 0) && (bestCost.isNonZero() || debug != 0) && (round <= lastImprovement + extraRounds || debug != 0)) {
                        SubgraphLayerSequencer sequencer;
                        roundDone:
                        {
                           shuffled:
                           {
                              // Rounds 0 and 1 of each block of four (round & 3 equals 0 or 1)
                              // reseed with arrangeNodes using the random source; rounds 2 and 3
                              // assign random sort keys layer by layer instead.
                              if ((round & 3) < 2) {
                                 OrderingHelper.arrangeNodes(this.ordering, random, this::createSwapper, this.sequenceOptimizer, this.comparatorProvider, this.nodeComparator, false, false);
                                 if (debug == 0) {
                                    break shuffled;
                                 }
                              }

                              int layer = 0;
                              layerLoop:
                              while (true) {
                                 int value = layer;
                                 restart:
                                 while (true) {
                                    int limit = this.ordering.layerSets.length;
                                    scan:
                                    while (true) {
                                       boolean inSubgraphMode;
                                       if (value < limit) {
                                          inSubgraphMode = this.subgraphMode;
                                          if (debug == 0) {
                                             shuffleLayer:
                                             {
                                                // Outside subgraph mode every nodeXs entry is drawn
                                                // again for each layer, but only the current layer
                                                // is sorted by it.
                                                if (!inSubgraphMode) {
                                                   randomized:
                                                   {
                                                      valuesSet:
                                                      {
                                                         if (this.nodeSubgraphIndex == null && this.comparatorProvider == null) {
                                                            int k = 0;
                                                            while (true) {
                                                               if (k < this.ordering.nodeXs.length) {
                                                                  this.ordering.nodeXs[k] = random.nextFloat();
                                                                  k++;
                                                                  if (debug != 0) {
                                                                     break randomized;
                                                                  }

                                                                  if (debug == 0) {
                                                                     continue;
                                                                  }
                                                               }

                                                               if (debug != 0) {
                                                                  break;
                                                               }

                                                               break valuesSet;
                                                            }
                                                         }

                                                         // With columns, a node in column c gets a key in
                                                         // [2(c+1), 2(c+1)+1), so columns sort into ascending
                                                         // bands; a node without a column gets random *
                                                         // (max+1) * 2 and can land in any band. Example:
                                                         // column 1 gives 4.x, and a maximum column of 2
                                                         // spreads unassigned nodes over [0, 6).
                                                         if (this.nodeSubgraphIndex != null) {
                                                            int k = 0;
                                                            while (true) {
                                                               if (k < this.ordering.nodeXs.length) {
                                                                  int subgraph = this.nodeSubgraphIndex[k];
                                                                  value = subgraph;
                                                                  if (debug != 0) {
                                                                     continue restart;
                                                                  }

                                                                  if (value < 0) {
                                                                     this.ordering.nodeXs[k] = random.nextFloat() * (this.maxSubgraphIndex[layer] + 1) * 2.0F;
                                                                     if (debug != 0) {
                                                                        this.ordering.nodeXs[k] = random.nextFloat() + (subgraph + 1) * 2;
                                                                     }
                                                                  } else {
                                                                     this.ordering.nodeXs[k] = random.nextFloat() + (subgraph + 1) * 2;
                                                                  }

                                                                  k++;
                                                                  if (debug == 0) {
                                                                     continue;
                                                                  }
                                                               }

                                                               if (debug != 0) {
                                                                  break;
                                                               }

                                                               break valuesSet;
                                                            }
                                                         }

                                                         // With a router, each key is drawn inside the node's
                                                         // window from rightOffsets to rightOffsets plus
                                                         // leftOffsets.
                                                         int k = 0;
                                                         while (k < this.ordering.nodeXs.length) {
                                                            this.ordering.nodeXs[k] = random.nextFloat() * this.ordering.leftOffsets[k] + this.ordering.rightOffsets[k];
                                                            k++;
                                                            if (debug != 0) {
                                                               break randomized;
                                                            }

                                                            if (debug != 0) {
                                                               break;
                                                            }
                                                         }
                                                      }

                                                      this.ordering.sortLayer(layer);
                                                   }

                                                   if (debug == 0) {
                                                      break shuffleLayer;
                                                   }
                                                }

                                                // In subgraph mode only subgraph nodes get random
                                                // keys; the others get step, 2*step, ... in their
                                                // current order, with step = 1/(1 + number of other
                                                // nodes). Example: 2 subgraph nodes on a layer of 5
                                                // give step 0.25, so the three others keep keys
                                                // 0.25, 0.5, 0.75 and the subgraph nodes fall
                                                // between them at random.
                                                int rank = 0;
                                                if (this.layerNodes[layer] != null && this.layerNodes[layer].length > 0) {
                                                   float step = 1.0F / (1 + this.ordering.layerSets[layer].size() - this.layerNodes[layer].length);
                                                   Node2 cell = this.ordering.layerSets[layer].head();
                                                   while (true) {
                                                      if (cell != null) {
                                                         int index = ((Node) cell.getValue()).getIndex();
                                                         value = index;
                                                         limit = this.nodeCount;
                                                         if (debug != 0) {
                                                            continue scan;
                                                         }

                                                         if (value < limit) {
                                                            this.ordering.nodeXs[index] = random.nextFloat();
                                                            if (debug != 0) {
                                                               this.ordering.nodeXs[index] = step * ++rank;
                                                            }
                                                         } else {
                                                            this.ordering.nodeXs[index] = step * ++rank;
                                                         }

                                                         cell = cell.getNextLink();
                                                         if (debug == 0) {
                                                            continue;
                                                         }
                                                      }

                                                      this.ordering.sortLayer(layer);
                                                      // Sorting again with nodeComparator puts column
                                                      // order back above the random keys.
                                                      if (this.nodeSubgraphIndex != null) {
                                                         this.ordering.sortLayerWith(layer, this.nodeComparator);
                                                      }

                                                      break;
                                                   }
                                                }
                                             }

                                             layer++;
                                             if (debug == 0) {
                                                continue layerLoop;
                                             }

                                             inSubgraphMode = this.subgraphMode;
                                          }
                                       } else {
                                          inSubgraphMode = this.subgraphMode;
                                       }

                                       // In subgraph mode with a router, the layers holding
                                       // subgraph nodes are finally re-sorted by a fresh router
                                       // comparator.
                                       if (inSubgraphMode && this.comparatorProvider != null) {
                                          Comparator comparator = this.comparatorProvider.createOrdering(layered, this.ordering.layerSets, this.ordering.nodePosition, false);
                                          int k = 0;
                                          do {
                                             if (k >= this.ordering.layerSets.length) {
                                                break;
                                             }

                                             sequencer = this;
                                             if (debug != 0) {
                                                break roundDone;
                                             }

                                             if (sequencer.layerNodes[k] != null && this.layerNodes[k].length > 0) {
                                                this.ordering.sortLayerWith(k, comparator);
                                             }

                                             k++;
                                          } while (debug == 0);
                                       }

                                       break layerLoop;
                                    }
                                 }
                              }
                           }

                           this.groupChecker.applyGroups(this.ordering.layerSets, this.ordering.nodePosition, true);
                           sequencer = this;
                        }

                        if (sequencer.sequenceConstraint != null) {
                           this.sequenceConstraint.apply(this.ordering.layerSets, this.ordering.nodePosition);
                        }

                        if (this.constraintProvider != null) {
                           this.constraintProvider.apply(this.ordering.layerSets, this.ordering.nodePosition);
                        }

                        // Cost of this round; only a strictly cheaper result replaces the saved
                        // order.
                        Cost cost = this.runRandomizedSearch(random);
                        if (cost.isCheaperThan(bestCost)) {
                           this.ordering.saveOrder(positions, state);
                           bestCost = cost;
                           if (bestCost.getValue() == 0.0) {
                              lastImprovement = round;
                           }
                        }

                        round++;
                        if (debug == 0) {
                           continue;
                        }
                     }
                  }

                  // Every way out of the round loop restores the best saved order before the
                  // fixed-order and transposition steps.
                  this.ordering.restoreOrder(positions, state);
                  break;
               }
            }

            // Runs whether or not the round loop ran, on whatever order is current at this point.
            if (this.fixedOrderProvider != null) {
               this.fixedOrderProvider.apply(layers, this.ordering.nodePosition, this.ordering.layerSets, subgraphs);
            }

            proceed = this.isTranspositionEnabled();
         }

         if (proceed) {
            // Final swap pass over all layers; it only acts in subgraph mode, since sequenceLayers
            // needs layerNodes.
            this.sequenceAllLayers();
         }

         this.ordering.addEdgeGroup("Final result", this.crossingCounter, (Iterable) null);
      } finally {
         // Runs even when the search throws: the order is re-sorted by the router's comparator or
         // by column, edge indices are written to the layers, and the per-call references are
         // dropped.
         if (this.comparatorProvider != null) {
            Comparator comparator = this.comparatorProvider.createOrdering(layered, this.ordering.layerSets, this.ordering.nodePosition, false);
            this.ordering.sortAllLayers(comparator);
            this.comparatorProvider.routeAllWith(layered, layers, false);
         } else if (this.nodeComparator != null) {
            this.ordering.sortAllLayers(this.nodeComparator);
         }

         this.ordering.nodeEdgeOrdering.applyIndices(layers);
         this.graph = null;
         this.nodeComparator = null;
         this.nodeSubgraphIndex = null;
      }

      // After resetState the sequence constraints are applied once more when a router was used,
      // before the layers are rewritten.
      this.ordering.resetState();
      if (this.sequenceConstraint != null && this.comparatorProvider != null) {
         this.sequenceConstraint.apply(this.ordering.layerSets, this.ordering.nodePosition);
      }

      // Each Layer receives its node list from the ordering; the group checker finishes only after
      // all layers are written.
      int layer = 0;
      while (true) {
         if (layer < rows.size()) {
            ((Layer) rows.elementAt(layer)).setNodes(this.ordering.layerSets[layer]);
            layer++;
            if (debug != 0) {
               break;
            }

            if (debug == 0) {
               continue;
            }
         }

         this.groupChecker.finish(layers);
         break;
      }

      if (this.constraintProvider != null) {
         this.constraintProvider.finish(layers);
      }

      this.crossingCounter = null;
      this.ordering = null;
   }

   /**
    * Both limits must hold: elapsed time since startTime at most maximalDuration, and the graph
    * helper's timer not expired.
    */
   private boolean isTimeRemaining() {
      return DurationUtils.isLessOrEqual(TimeUtil.durationSince(this.startTime), this.maximalDuration) && !this.progressTimer.isExpired();
   }

   /**
    * Extra rounds allowed after lastImprovement: 0 above 3000 nodes or below 100 ms, 4 for 301 to
    * 3000 nodes, 8 for 300 or fewer. Requires graph to be set, which apply does before calling it.
    */
   private int getSubgraphIterationLimit() {
      if (this.graph.getNodes().size() <= 3000 && !(this.durationMillis < 100.0)) {
         if (this.graph.getNodes().size() > 300) {
            return 4;
         }

         return 8;
      }

      return 0;
   }

   /**
    * Builds nodeSubgraphIndex from the column descriptors of the layer context. Every entry starts
    * at -1; a node with a column takes that column's index, an outside node without one takes
    * lastIndex, and a subgraph node without one stays -1. lastIndex restarts at -1 on each layer
    * and only outside nodes with columns update it.
    */
   private boolean initializeSubgraphIndices(Graph layered, NodeList<Node>[] layerSets, GraphItemContext col) {
      int debug = GraphItemContext.debugFlags;
      int[] indices = new int[layered.getAllNodes().size()];
      int count = 0;
      while (true) {
         if (count < indices.length) {
            indices[count] = -1;
            count++;
            if (debug != 0) {
               break;
            }

            if (debug == 0) {
               continue;
            }
         }

         count = 0;
         break;
      }

      int maxIndex = -1;
      int layer = 0;
      layerLoop:
      while (true) {
         int value = layer;
         nodeLoop:
         while (value < layerSets.length) {
            NodeList current = layerSets[layer];
            int lastIndex = -1;
            if (debug != 0) {
               return false;
            }

            Node2 cell = current.head();
            while (cell != null) {
               Node node = (Node) cell.getValue();
               value = this.isSubgraphNode(node) ? 1 : 0;
               if (debug != 0) {
                  continue nodeLoop;
               }

               int outside = value == 0 ? 1 : 0;
               // Example: outside x in column 0, outside y without column, subgraph z in column 2,
               // outside w without column give 0, 0, 2, 0, because z does not update lastIndex.
               PartitionGrid.Column column = col.getNodeContext(node).getDescriptor();
               described:
               {
                  if (column != null) {
                     count++;
                     int columnIndex = column.getIndex();
                     indices[node.getIndex()] = columnIndex;
                     maxIndex = Math.max(maxIndex, columnIndex);
                     if (outside != 0) {
                        lastIndex = columnIndex;
                     }

                     if (debug == 0) {
                        break described;
                     }
                  }

                  // nodes outside the subgraph inherit the last column seen on their layer
                  if (outside != 0) {
                     indices[node.getIndex()] = lastIndex;
                  }
               }

               cell = cell.getNextLink();
               if (debug != 0) {
                  break;
               }
            }

            layer++;
            if (debug != 0) {
               break;
            }

            continue layerLoop;
         }

         // The arrays are kept, and true returned, only when a column was seen and the largest
         // index is above 0; a graph using only column 0 leaves both arrays null.
         if (count > 0 && maxIndex > 0) {
            this.nodeSubgraphIndex = indices;
            // Every layer gets the same global maximum, e.g. 2 when columns 0 and 2 occur.
            this.maxSubgraphIndex = new int[layerSets.length];
            int index = 0;
            while (index < this.maxSubgraphIndex.length) {
               this.maxSubgraphIndex[index] = maxIndex;
               index++;
               if (debug != 0) {
                  return true;
               }

               if (debug != 0) {
                  break;
               }
            }

            if (this.groupChecker != null && this.groupChecker.isActive()) {
               this.groupChecker.prepareGroups(layerSets, indices, this.maxSubgraphIndex);
            }

            return true;
         }

         this.nodeSubgraphIndex = null;
         this.maxSubgraphIndex = null;
         return false;
      }
   }

   // factory for the traverser that moves subgraph nodes while the initial order is built
   private SubgraphSwapper createSwapper(Node2<Node>[] handles, int[] layers) {
      return new SubgraphSwapper(this, handles, layers);
   }

   /**
    * Repeats runSweep, starting in a random direction and flipping it after each sweep, and
    * returns the cheapest Cost seen. A cheaper sweep saves the order into local snapshots; a worse
    * one counts toward stagnation and an equal one toward failures. The loop stops at two
    * stagnations, six failures or when the best cost is no longer non-zero. An expired timer
    * returns a fresh Cost without sweeping.
    */
   private Cost runRandomizedSearch(SeededRandom random) {
      int debug = GraphItemContext.debugFlags;
      int improved = 0;
      Cost bestCost = new Cost();
      Cost currentCost = null;
      if (this.progressTimer.isExpired()) {
         return bestCost;
      }

      int[] positions = new int[this.ordering.nodePosition.length];
      int[] state = new int[this.ordering.nodeEdgeOrdering.getState().length];
      boolean forward = random.nextBoolean();
      int failures = 0;
      int stagnation = 0;
      int value;
      while (true) {
         if (stagnation < 2) {
            value = failures;
            if (debug != 0) {
               break;
            }

            if (value < 6 && bestCost.isNonZero()) {
               currentCost = this.runSweep(forward);
               compared:
               {
                  if (currentCost.isCheaperThan(bestCost)) {
                     bestCost = currentCost;
                     improved = 1;
                     this.ordering.saveOrder(positions, state);
                     if (debug == 0) {
                        break compared;
                     }
                  }

                  // Example: sweeps better, worse, worse stop after the third sweep with
                  // stagnation 2, and the first sweep's order is then put back below.
                  if (bestCost.isCheaperThan(currentCost)) {
                     stagnation++;
                     if (debug != 0) {
                        failures++;
                     }
                  } else {
                     failures++;
                  }
               }

               forward = !forward;
               if (debug == 0) {
                  continue;
               }
            }
         }

         value = improved;
         break;
      }

      // Restores only when some sweep improved and the last sweep was worse; when the last sweep
      // was itself the best, its order is already in place.
      if (value != 0 && bestCost.isCheaperThan(currentCost)) {
         this.ordering.restoreOrder(positions, state);
      }

      return bestCost;
   }

   /**
    * One placement pass over the layers, top-down when forward is true and bottom-up otherwise,
    * followed by the full swap pass when transposition is enabled; returns the resulting cost. In
    * subgraph mode only the subgraph layer range is walked and each layer is placed against its
    * already-placed neighbour.
    */
   private Cost runSweep(boolean forward) {
      int debug = GraphItemContext.debugFlags;
      this.graph.invalidateCache();
      // Shared by every placeGroup call of this pass, so group placements made on one layer are
      // visible on the next.
      HashMap mapping = new HashMap<>();
      SubgraphLayerSequencer sequencer;
      done:
      {
         sweep:
         {
            if (this.subgraphMode) {
               if (forward) {
                  // Starts at layer 1 at least, since layer 0 has no layer above to place against;
                  // the group checker is positioned on the layer just before.
                  this.groupChecker.enterLayer(Math.max(1, this.firstSubgraphLayer) - 1);
                  int layer = Math.max(1, this.firstSubgraphLayer);
                  while (layer <= this.lastSubgraphLayer) {
                     NodeList current = this.ordering.layerSets[layer];
                     NodeList previous = this.ordering.layerSets[layer - 1];
                     sequencer = this;
                     if (debug != 0) {
                        break done;
                     }

                     if (sequencer.layerNodes[layer] != null) {
                        this.placeLayer(true, layer, current, previous, this.ordering.nodeXs, this.ordering.nodePosition, this.layers, mapping);
                     }

                     // Port-aligned layers also get their chain followers' offsets refreshed, even
                     // when they hold no subgraph node.
                     if (this.subgraphFlags[layer]) {
                        this.updateNeighbors(true, current, previous.size());
                     }

                     layer++;
                     if (debug != 0) {
                        break;
                     }
                  }

                  if (debug == 0) {
                     break sweep;
                  }
               }

               this.groupChecker.enterLayer(Math.min(this.ordering.layerSets.length - 1, this.lastSubgraphLayer + 1));
               // Starts at the last subgraph layer, or one layer above it when it is the final
               // layer. Example: with 10 layers and last layer 9, it enters layer 9 and starts at 8.
               int layer = Math.min(this.ordering.layerSets.length - 1, this.lastSubgraphLayer + 1) - 1;
               while (layer >= this.firstSubgraphLayer) {
                  NodeList current = this.ordering.layerSets[layer];
                  NodeList next = this.ordering.layerSets[layer + 1];
                  sequencer = this;
                  if (debug != 0) {
                     break done;
                  }

                  if (sequencer.layerNodes[layer] != null) {
                     this.placeLayer(false, layer, current, next, this.ordering.nodeXs, this.ordering.nodePosition, this.layers, mapping);
                  }

                  if (this.subgraphFlags[layer]) {
                     this.updateNeighbors(false, current, next.size());
                  }

                  layer--;
                  if (debug != 0) {
                     break;
                  }
               }

               if (debug == 0) {
                  break sweep;
               }
            }

            // Outside subgraph mode every layer but the first (forward) or the last (backward) is
            // recomputed from its neighbour.
            if (forward) {
               this.groupChecker.enterLayer(0);
               int layer = 1;
               while (layer < this.ordering.layerSets.length) {
                  this.computeLayerFromAbove(this.ordering.layerSets, layer, this.layers, mapping);
                  layer++;
                  if (debug != 0) {
                     break sweep;
                  }

                  if (debug != 0) {
                     break;
                  }
               }

               if (debug == 0) {
                  break sweep;
               }
            }

            this.groupChecker.enterLayer(this.ordering.layerSets.length - 1);
            int layer = this.ordering.layerSets.length - 2;
            while (layer >= 0) {
               this.computeLayerFromBelow(this.ordering.layerSets, layer, this.layers, mapping);
               layer--;
               if (debug != 0) {
                  return this.createResult();
               }

               if (debug != 0) {
                  break;
               }
            }
         }

         sequencer = this;
      }

      if (sequencer.isTranspositionEnabled()) {
         this.sequenceAllLayers();
      }

      return this.createResult();
   }

   /**
    * Pairs the counter's total crossing cost with the optimizer's iteration count, or 0 when no
    * optimizer exists yet.
    */
   private Cost createResult() {
      double total = this.crossingCounter.totalCost();
      Integer iterations = this.sequenceOptimizer != null ? Integer.valueOf(this.sequenceOptimizer.getIterations()) : null;
      int count = iterations != null ? iterations.intValue() : 0;
      return new Cost(total, count);
   }

   /**
    * Places the subgraph nodes of layer sourceIndex against the neighbour layer in nodes, writing
    * sort keys into result and then sorting the layer. Each subgraph node gets a target from its
    * edges toward that layer and, when outside nodes exist, is fitted between them by counting
    * crossings at the slots around each one. The optimizer, constraints and a one-sided swap pass
    * then run on the layer.
    */
   private void placeLayer(boolean forward, int sourceIndex, NodeList<Node> subLayer, NodeList<Node> nodes, float[] result, int[] xPositions, GraphItemContext havingColumns, HashMap<Node, PartitionGrid.Column[]> mapping) {
      int debug = GraphItemContext.debugFlags;
      int size = subLayer.size();
      int scale = size * 2;
      float maxValue = 1.0F;
      int position = 0;
      Node2 cell = subLayer.head();
      int outcome;
      while (true) {
         if (cell != null) {
            // The current order is spread to odd slots 1, 3, 5, ... in xPositions and keys 0, 2,
            // 4, ... in result, leaving even slots free for trial placements. Example: three nodes
            // get slots 1, 3, 5, keys 0, 2, 4 and maxValue 4.
            int index = ((Node) cell.getValue()).getIndex();
            xPositions[index] = position + 1;
            result[index] = position;
            float value = result[index];
            outcome = maxValue < value ? -1 : maxValue == value ? 0 : 1;
            if (debug != 0) {
               break;
            }

            if (outcome < 0) {
               maxValue = result[index];
            }

            cell = cell.getNextLink();
            position += 2;
            if (debug == 0) {
               continue;
            }
         }

         outcome = forward ? 1 : 0;
         break;
      }

      // Forward placement sorts with the descending comparator, backward placement with the
      // ascending one.
      if (outcome != 0) {
         OrderingHelper.sortNodes(subLayer, this.ordering, this.ordering.descComparator, null);
         if (debug != 0) {
            OrderingHelper.sortNodes(subLayer, this.ordering, null, this.ordering.ascComparator);
         }
      } else {
         OrderingHelper.sortNodes(subLayer, this.ordering, null, this.ordering.ascComparator);
      }

      // These two arrays come from initializeLayers; subgraphNodes is non-null here because
      // runSweep only calls this for layers with subgraph nodes.
      Node[] subgraphNodes = this.layerNodes[sourceIndex];
      Node[] otherNodes = this.layerPositions[sourceIndex];
      float neighborCount = nodes.size();
      int next = 0;
      int state;
      placement:
      while (true) {
         ChannelRouter router;
         placed:
         {
            if (next < subgraphNodes.length) {
               Node node = subgraphNodes[next];
               int nodeIndex = node.getIndex();
               int degree = 0;
               float sum = 0.0F;
               state = forward ? 1 : 0;
               if (debug != 0) {
                  break;
               }

               summed:
               {
                  // Forward sums the positions of the out-edge ends and skips in-edges; backward
                  // sums the in-edge ends. Each sum is divided by the neighbour layer size, and
                  // degree counts the edges read.
                  if (state != 0) {
                     Edge edge = node.firstOutEdge();
                     while (true) {
                        if (edge != null) {
                           sum += this.getDownPosition(edge, this.ordering.nodePosition, size, scale);
                           edge = edge.nextOutEdge();
                           degree++;
                           if (debug == 0) {
                              if (debug == 0) {
                                 continue;
                              }

                              sum /= neighborCount;
                           }
                        } else {
                           sum /= neighborCount;
                        }

                        if (debug != 0) {
                           break;
                        }

                        break summed;
                     }
                  }

                  float inSum = 0.0F;
                  Edge edge = node.firstInEdge();
                  while (true) {
                     if (edge != null) {
                        inSum += this.getUpPosition(edge, this.ordering.nodePosition, size, scale);
                        edge = edge.nextInEdge();
                        degree++;
                        if (debug != 0) {
                           break;
                        }

                        if (debug == 0) {
                           continue;
                        }
                     }

                     sum += inSum / neighborCount;
                     break;
                  }
               }

               float target;
               // target is the edge average scaled by 2*size, plus slot/200 as a tie-break; a node
               // without edges keeps its own slot. Example: size 3 (scale 6), neighbour layer of
               // 4, out-edge ends at 2 and 4, slot 3: sum 1.5, target 1.5*6/2 + 3/200 = 4.515.
               if (degree == 0) {
                  target = this.ordering.nodePosition[nodeIndex];
                  if (debug != 0) {
                     target = sum * scale / degree + this.ordering.nodePosition[nodeIndex] / 200.0F;
                  }
               } else {
                  target = sum * scale / degree + this.ordering.nodePosition[nodeIndex] / 200.0F;
               }

               int crossings = 0;
               int bestCrossings = crossings;
               // bestPosition -1 with bestCrossings 0 places the node before all outside nodes
               // unless a trial gives a lower running total or ties closer to target.
               int bestPosition = -1;
               assigned:
               {
                  if (otherNodes != null && otherNodes.length > 0) {
                     int k = 0;
                     while (true) {
                        searched:
                        {
                           if (k < otherNodes.length) {
                              Node other = otherNodes[k];
                              router = this.comparatorProvider;
                              if (debug != 0) {
                                 break placed;
                              }

                              candidateDone:
                              {
                                 evaluate:
                                 {
                                    // With a router, isRoutableBetween(other, node) puts the node
                                    // after other and moves on; isRoutableBetween(node, other)
                                    // ends the search with the current best; otherwise crossings
                                    // decide.
                                    if (router != null) {
                                       if (this.comparatorProvider.isRoutableBetween(node.getGraph(), other, node)) {
                                          bestCrossings = crossings;
                                          bestPosition = this.ordering.nodePosition[other.getIndex()] + 1;
                                          if (debug == 0) {
                                             break candidateDone;
                                          }
                                       }

                                       if (!this.comparatorProvider.isRoutableBetween(node.getGraph(), node, other)) {
                                          break evaluate;
                                       }

                                       if (debug == 0) {
                                          break searched;
                                       }
                                    }

                                    // With columns on both nodes, a higher column puts the node
                                    // after other, a lower one ends the search, and equal columns
                                    // leave the choice to crossings.
                                    if (this.nodeSubgraphIndex != null && this.nodeSubgraphIndex[nodeIndex] >= 0 && this.nodeSubgraphIndex[other.getIndex()] >= 0) {
                                       if (this.nodeSubgraphIndex[nodeIndex] > this.nodeSubgraphIndex[other.getIndex()]) {
                                          bestCrossings = crossings;
                                          bestPosition = this.ordering.nodePosition[other.getIndex()] + 1;
                                          if (debug == 0) {
                                             break candidateDone;
                                          }
                                       }

                                       if (this.nodeSubgraphIndex[nodeIndex] < this.nodeSubgraphIndex[other.getIndex()] && debug == 0) {
                                          break searched;
                                       }
                                    }
                                 }

                                 // compare the crossings with the node placed just before and just after the other node
                                 int candidate = this.ordering.nodePosition[other.getIndex()] - 1;
                                 int delta = 0;
                                 counted:
                                 {
                                    // candidate is the even slot just before other's odd slot and
                                    // candidate+2 the one after, e.g. other in slot 5 tries 4 and
                                    // 6. delta is countCrossingsAbove(other, node) with the node
                                    // at 6 minus countCrossingsAbove(node, other) with it at 4,
                                    // and edges are re-sorted after each move. The node stays at
                                    // candidate+2.
                                    if (forward) {
                                       xPositions[nodeIndex] = candidate;
                                       OrderingHelper.sortEdges(node, this.ordering.descComparator, null, true);
                                       int partial = delta - this.crossingCounter.countCrossingsAbove(node, other, this.ordering.nodePosition);
                                       xPositions[nodeIndex] += 2;
                                       OrderingHelper.sortEdges(node, this.ordering.descComparator, null, true);
                                       delta = partial + this.crossingCounter.countCrossingsAbove(other, node, this.ordering.nodePosition);
                                       if (debug == 0) {
                                          break counted;
                                       }
                                    }

                                    xPositions[nodeIndex] = candidate;
                                    OrderingHelper.sortEdges(node, null, this.ordering.ascComparator, true);
                                    int partial = delta - this.crossingCounter.countCrossingsBelow(node, other, this.ordering.nodePosition);
                                    xPositions[nodeIndex] += 2;
                                    OrderingHelper.sortEdges(node, null, this.ordering.ascComparator, true);
                                    delta = partial + this.crossingCounter.countCrossingsBelow(other, node, this.ordering.nodePosition);
                                 }

                                 // crossings accumulates delta over all outside nodes visited so
                                 // far, so each candidate is judged by the running total, not by
                                 // its own delta alone.
                                 crossings += delta;
                                 if (crossings < bestCrossings) {
                                    bestPosition = candidate;
                                    bestCrossings = crossings;
                                    if (debug == 0) {
                                       break candidateDone;
                                    }
                                 }

                                 // On a tie in the running total, the candidate nearer to target
                                 // wins.
                                 if (crossings == bestCrossings && Math.abs(candidate - target) < Math.abs(bestPosition - target)) {
                                    bestPosition = candidate;
                                 }
                              }

                              k++;
                              if (debug == 0) {
                                 continue;
                              }
                           }
                        }

                        // Final key is the chosen slot plus target/scale, which separates nodes
                        // that chose the same slot. Example: slot 4, target 4.515, scale 6 give
                        // 4.7525.
                        result[nodeIndex] = bestPosition + target / scale;
                        if (debug != 0) {
                           break;
                        }

                        break assigned;
                     }
                  }

                  // Without outside nodes the key is the target itself.
                  result[nodeIndex] = target;
               }

               if (maxValue < result[nodeIndex]) {
                  maxValue = result[nodeIndex];
               }

               next++;
               if (debug == 0) {
                  continue;
               }
            }

            router = this.comparatorProvider;
         }

         // With a router, keys are divided by maxValue and stretched into each node's window
         // rightOffsets .. rightOffsets + leftOffsets, the width floored at 0.0001;
         // enforceMonotonicity then makes the outside nodes' keys ascend in layerPositions order.
         if (router != null) {
            Node2 entry = subLayer.head();
            while (true) {
               if (entry != null) {
                  int index = ((Node) entry.getValue()).getIndex();
                  result[index] = result[index] / maxValue * Math.max(this.ordering.leftOffsets[index], 0.0001F) + this.ordering.rightOffsets[index];
                  entry = entry.getNextLink();
                  if (debug != 0) {
                     break;
                  }

                  if (debug == 0) {
                     continue;
                  }
               }

               enforceMonotonicity(result, otherNodes);
               break;
            }
         } else if (this.nodeSubgraphIndex != null) {
            // Column shift. Example: size 3 gives factor 9; a node in column 1 with key 2 becomes
            // 2 + 18 = 20, while a node without column and key 4, with maximum column 2 and scale
            // 6, becomes 4/7*3*9, about 15.43, inside the column bands.
            float factor = subLayer.size() * 3;
            Node2 entry = subLayer.head();
            do {
               if (entry == null) {
                  break;
               }

               int index = ((Node) entry.getValue()).getIndex();
               int subgraph = this.nodeSubgraphIndex[index];
               state = subgraph;
               if (debug != 0) {
                  break placement;
               }

               shifted:
               {
                  if (state >= 0) {
                     result[index] += (subgraph + 1) * factor;
                     if (debug == 0) {
                        break shifted;
                     }
                  }

                  result[index] = result[index] / (scale + 1) * (this.maxSubgraphIndex[sourceIndex] + 1) * factor;
               }

               entry = entry.getNextLink();
            } while (debug == 0);
         }

         state = this.groupChecker.isActive() ? 1 : 0;
         break;
      }

      // With active groups, keys are made strictly increasing along the outside nodes before
      // placeGroup positions the layer; otherwise the layer is just sorted by its keys.
      if (state != 0) {
         enforceMinimalSpacing(otherNodes, result);
         this.groupChecker.placeGroup(subLayer, sourceIndex, result, this.ordering.nodePosition, true, mapping);
         if (debug != 0) {
            this.ordering.sortLayer(sourceIndex);
         }
      } else {
         this.ordering.sortLayer(sourceIndex);
      }

      SweepDirection direction = forward ? SweepDirection.TOP_DOWN : SweepDirection.BOTTOM_UP;
      // The optimizer works top-down after a forward placement and bottom-up after a backward one.
      this.sequenceOptimizer.optimizeLayer(sourceIndex, direction, true);
      if (this.fixedOrderProvider != null) {
         this.fixedOrderProvider.applyToLayer(subLayer, this.ordering.nodePosition, havingColumns);
      }

      if (this.sequenceConstraint != null) {
         this.sequenceConstraint.applyAt(subLayer, this.ordering.nodePosition, sourceIndex);
      }

      if (this.constraintProvider != null) {
         this.constraintProvider.apply(this.ordering.layerSets, this.ordering.nodePosition);
      }

      // The swap pass looks only toward the neighbour just placed against: upward sides after a
      // forward placement, downward sides after a backward one.
      if (this.isTranspositionEnabled()) {
         if (forward) {
            this.sequenceLayer(sourceIndex, subLayer, true, false);
            if (debug == 0) {
               return;
            }
         }

         this.sequenceLayer(sourceIndex, subLayer, false, true);
      }
   }

   // sorts the values of the given nodes ascending, keeping the set of values
   private static void enforceMonotonicity(float[] xLocations, Node[] positions) {
      int debug = GraphItemContext.debugFlags;
      // Insertion sort over the values at the given nodes' indices: each value moves toward the
      // front past larger ones, so the nodes in array order end with ascending keys. Example: 3,
      // 1, 2 become 1, 2, 3. Null or fewer than two nodes leave the array as it is.
      if (positions != null && positions.length >= 2) {
         int index = 1;
         outer:
         while (true) {
            int state = index;
            while (state < positions.length) {
               float value = xLocations[positions[index].getIndex()];
               int k = index - 1;
               while (true) {
                  if (k >= 0) {
                     float previous = xLocations[positions[k].getIndex()];
                     state = previous < value ? -1 : previous == value ? 0 : 1;
                     if (debug != 0) {
                        break;
                     }

                     if (state > 0 || debug != 0) {
                        xLocations[positions[k].getIndex()] = value;
                        xLocations[positions[k + 1].getIndex()] = previous;
                        k--;
                        if (debug == 0) {
                           continue;
                        }
                     }
                  }

                  index++;
                  if (debug != 0) {
                     return;
                  }

                  continue outer;
               }
            }

            return;
         }
      }
   }

   /**
    * For each node of the layer, stores into auxOffsets the average edge position of every chain
    * follower toward the neighbour layer (above is !forward), then re-sorts the layer. size and
    * neighborLayerSize feed the proportional fallback for followers without edges on that side.
    */
   private void updateNeighbors(boolean forward, NodeList<Node> subLayer, int neighborLayerSize) {
      int debug = GraphItemContext.debugFlags;
      int size = subLayer.size();
      nodeLoop:
      for (Node node : subLayer) {
         NodeEdgeOrdering.NodeChain chain = this.ordering.nodeEdgeOrdering.getChain(node);
         if (debug == 0) {
            for (Node follower : chain.getFollowers()) {
               float position = this.computeAveragePosition(node, follower, size, !forward, neighborLayerSize, this.ordering.nodePosition);
               this.ordering.auxOffsets[follower.getIndex()] = position;
               if (debug != 0) {
                  continue nodeLoop;
               }

               if (debug != 0) {
                  break;
               }
            }

            if (debug != 0) {
               break;
            }

            continue;
         }

         return;
      }

      this.ordering.sortNodes(subLayer);
   }

   /**
    * Makes the keys of the given nodes strictly increasing in array order by lifting any key not
    * above its predecessor to predecessor + 0.0001; previous starts at -1. Example: 2.0, 2.0, 1.5
    * become 2.0, 2.0001, 2.0002. Null does nothing.
    */
   private static void enforceMinimalSpacing(Node[] positions, float[] xLocations) {
      int debug = GraphItemContext.debugFlags;
      if (positions == null) {
         return;
      }

      float previous = -1.0F;
      int index = 0;
      while (index < positions.length) {
         int nodeIndex = positions[index].getIndex();
         // A first key of -1 or lower is lifted to -0.9999 by the same rule.
         if (xLocations[nodeIndex] <= previous) {
            xLocations[nodeIndex] = previous + 1.0E-4F;
         }

         previous = xLocations[nodeIndex];
         index++;
         if (debug != 0) {
            break;
         }
      }
   }

   /**
    * Recomputes the sort keys of layer nodeLayer from layer nodeLayer-1 with the chosen heuristic,
    * calling the position helpers with above false, then sorts the layer and applies groups, fixed
    * order, sequence and node constraints and an optional one-sided swap pass. Requires nodeLayer
    * >= 1.
    */
   private void computeLayerFromAbove(NodeList<Node>[] nodesOnEachLayer, int nodeLayer, GraphItemContext terminationHandler, HashMap<Node, PartitionGrid.Column[]> subgraphRowPlacements) {
      int debug = GraphItemContext.debugFlags;
      NodeList previous = nodesOnEachLayer[nodeLayer - 1];
      NodeList current = nodesOnEachLayer[nodeLayer];
      int previousSize = previous.size();
      int currentSize = current.size();
      float maxValue = 1.0F;
      Node2 cell = current.head();
      int outcome;
      while (true) {
         if (cell != null) {
            Node node = (Node) cell.getValue();
            int index = node.getIndex();
            OrderingMethod heuristic = this.getWeightHeuristic();
            outcome = 1;
            if (debug != 0) {
               break;
            }

            switch (heuristic) {
               case BARYCENTER:
                  this.ordering.nodeXs[index] = this.computeNodePosition(node, currentSize, false, previousSize, this.ordering.nodePosition);
                  if (debug != 0) {
                     this.ordering.nodeXs[index] = this.computeMedianPosition(node, currentSize, false, previousSize, this.ordering.nodePosition);
                     this.computeEdgeTargets(node, currentSize, false, previousSize, this.ordering.nodePosition);
                  }
                  break;
               case MEDIAN:
                  this.ordering.nodeXs[index] = this.computeMedianPosition(node, currentSize, false, previousSize, this.ordering.nodePosition);
                  this.computeEdgeTargets(node, currentSize, false, previousSize, this.ordering.nodePosition);
                  break;
               default:
                  break;
            }

            // Adds slot / (previousSize*200) so equal heuristic values keep the current order; a
            // previous layer of 5 and slot 3 add 0.003.
            this.ordering.nodeXs[index] += (float) this.ordering.nodePosition[index] / (previousSize * 200);
            // Column c adds (c+1)*(previousSize+1)*2, e.g. 12 for column 0 and 24 for column 1
            // with a previous layer of 5; keys of nodes without a column are stretched by
            // 2*(max+1) so they spread across the bands.
            if (this.nodeSubgraphIndex != null) {
               int subgraph = this.nodeSubgraphIndex[index];
               if (subgraph < 0) {
                  this.ordering.nodeXs[index] = 2.0F * this.ordering.nodeXs[index] * (this.maxSubgraphIndex[nodeLayer] + 1);
                  if (debug != 0) {
                     this.ordering.nodeXs[index] += (float) ((subgraph + 1) * (previousSize + 1) * 2);
                  }
               } else {
                  this.ordering.nodeXs[index] += (float) ((subgraph + 1) * (previousSize + 1) * 2);
               }
            }

            if (maxValue < this.ordering.nodeXs[index]) {
               maxValue = this.ordering.nodeXs[index];
            }

            cell = cell.getNextLink();
            if (debug == 0) {
               continue;
            }
         }

         scaled:
         {
            // With a router, keys are normalised by maxValue (at least 1) and mapped into each
            // node's window rightOffsets .. rightOffsets + leftOffsets.
            if (this.comparatorProvider != null) {
               Node2 entry = current.head();
               do {
                  if (entry == null) {
                     break;
                  }

                  int index = ((Node) entry.getValue()).getIndex();
                  this.ordering.nodeXs[index] = this.ordering.nodeXs[index] / maxValue * this.ordering.leftOffsets[index] + this.ordering.rightOffsets[index];
                  entry = entry.getNextLink();
                  if (debug != 0) {
                     break scaled;
                  }
               } while (debug == 0);
            }

            this.ordering.sortNodes(current);
         }

         outcome = this.groupChecker.isActive() ? 1 : 0;
         break;
      }

      // With active groups placeGroup orders the layer; otherwise the layer is sorted by its keys
      // directly.
      if (outcome != 0) {
         this.groupChecker.placeGroup(current, nodeLayer, this.ordering.nodeXs, this.ordering.nodePosition, true, subgraphRowPlacements);
         if (debug != 0) {
            this.ordering.sortLayer(nodeLayer);
         }
      } else {
         this.ordering.sortLayer(nodeLayer);
      }

      if (this.fixedOrderProvider != null) {
         this.fixedOrderProvider.applyToLayer(current, this.ordering.nodePosition, terminationHandler);
      }

      if (this.sequenceConstraint != null) {
         this.sequenceConstraint.applyAt(current, this.ordering.nodePosition, nodeLayer);
      }

      if (this.constraintProvider != null) {
         this.constraintProvider.applyAt(current, this.ordering.nodePosition, nodeLayer);
      }

      // Only upward sides are swapped, matching the direction this layer was placed from.
      if (this.isTranspositionEnabled()) {
         OrderingHelper.sortNodes(current, this.ordering, this.ordering.descComparator, null);
         this.sequenceLayer(nodeLayer, current, true, false);
      }
   }

   /**
    * Mirror of computeLayerFromAbove against layer nodeLayer+1, calling the position helpers with
    * above true; requires nodeLayer to be below the last layer. Its swap pass sorts with
    * rightComparator before sequenceLayer with downward sides only.
    */
   private void computeLayerFromBelow(NodeList<Node>[] nodesOnEachLayer, int nodeLayer, GraphItemContext terminationHandler, HashMap<Node, PartitionGrid.Column[]> subgraphRowPlacements) {
      int debug = GraphItemContext.debugFlags;
      NodeList next = nodesOnEachLayer[nodeLayer + 1];
      NodeList current = nodesOnEachLayer[nodeLayer];
      int nextSize = next.size();
      int currentSize = current.size();
      float maxValue = 1.0F;
      Node2 cell = current.head();
      int outcome;
      while (true) {
         if (cell != null) {
            Node node = (Node) cell.getValue();
            int index = node.getIndex();
            OrderingMethod heuristic = this.getWeightHeuristic();
            outcome = 1;
            if (debug != 0) {
               break;
            }

            switch (heuristic) {
               case BARYCENTER:
                  this.ordering.nodeXs[index] = this.computeNodePosition(node, currentSize, true, nextSize, this.ordering.nodePosition);
                  if (debug != 0) {
                     this.ordering.nodeXs[index] = this.computeMedianPosition(node, currentSize, true, nextSize, this.ordering.nodePosition);
                     this.computeEdgeTargets(node, currentSize, true, nextSize, this.ordering.nodePosition);
                  }
                  break;
               case MEDIAN:
                  this.ordering.nodeXs[index] = this.computeMedianPosition(node, currentSize, true, nextSize, this.ordering.nodePosition);
                  this.computeEdgeTargets(node, currentSize, true, nextSize, this.ordering.nodePosition);
                  break;
               default:
                  break;
            }

            // Same tie-break as in computeLayerFromAbove, scaled by the next layer's size instead.
            this.ordering.nodeXs[index] += (float) this.ordering.nodePosition[index] / (nextSize * 200);
            if (this.nodeSubgraphIndex != null) {
               int subgraph = this.nodeSubgraphIndex[index];
               if (subgraph < 0) {
                  this.ordering.nodeXs[index] = 2.0F * this.ordering.nodeXs[index] * (this.maxSubgraphIndex[nodeLayer] + 1);
                  if (debug != 0) {
                     this.ordering.nodeXs[index] += (float) ((subgraph + 1) * (nextSize + 1) * 2);
                  }
               } else {
                  this.ordering.nodeXs[index] += (float) ((subgraph + 1) * (nextSize + 1) * 2);
               }
            }

            if (maxValue < this.ordering.nodeXs[index]) {
               maxValue = this.ordering.nodeXs[index];
            }

            cell = cell.getNextLink();
            if (debug == 0) {
               continue;
            }
         }

         scaled:
         {
            if (this.comparatorProvider != null) {
               Node2 entry = current.head();
               do {
                  if (entry == null) {
                     break;
                  }

                  int index = ((Node) entry.getValue()).getIndex();
                  this.ordering.nodeXs[index] = this.ordering.nodeXs[index] / maxValue * this.ordering.leftOffsets[index] + this.ordering.rightOffsets[index];
                  entry = entry.getNextLink();
                  if (debug != 0) {
                     break scaled;
                  }
               } while (debug == 0);
            }

            this.ordering.sortNodes(current);
         }

         outcome = this.groupChecker.isActive() ? 1 : 0;
         break;
      }

      if (outcome != 0) {
         this.groupChecker.placeGroup(current, nodeLayer, this.ordering.nodeXs, this.ordering.nodePosition, false, subgraphRowPlacements);
         if (debug != 0) {
            this.ordering.sortLayer(nodeLayer);
         }
      } else {
         this.ordering.sortLayer(nodeLayer);
      }

      if (this.fixedOrderProvider != null) {
         this.fixedOrderProvider.applyToLayer(current, this.ordering.nodePosition, terminationHandler);
      }

      if (this.sequenceConstraint != null) {
         this.sequenceConstraint.applyAt(current, this.ordering.nodePosition, nodeLayer);
      }

      if (this.constraintProvider != null) {
         this.constraintProvider.applyAt(current, this.ordering.nodePosition, nodeLayer);
      }

      if (this.isTranspositionEnabled()) {
         OrderingHelper.sortNodes(current, this.ordering, null, this.ordering.rightComparator);
         this.sequenceLayer(nodeLayer, current, false, true);
      }
   }

   /**
    * Position of the far end of out-edge e plus small offsets: a ±0.3 flag shift and 0.01 per unit
    * of group and of source index. Example: target slot 4, flag 1, group 2, source index 1 give
    * 4.33. A target with a negative nodeLayer entry uses a neighbouring in-edge of that target
    * instead, scaling its source slot by (layerOffset-1)/(layerSize-1) and subtracting that edge's
    * offsets.
    */
   private float getDownPosition(Edge e, int[] xPositions, int layerSize, int layerOffset) {
      int targetId = e.target().getId();
      if (this.ordering.nodeLayer[targetId] < 0) {
         Edge nextEdge;
         Edge neighbor = (nextEdge = e.nextInEdge()) != null ? nextEdge : e.prevInEdge();
         return (float) ((layerOffset - 1) * xPositions[neighbor.source().getId()]) / (layerSize - 1) - this.edgeFlagOffset(neighbor) - this.getRankOffset(neighbor) - this.getTargetOffset(neighbor);
      }

      return xPositions[targetId] + this.nodeFlagOffset(e) + this.getGroupOffset(e) + this.getSourceOffset(e);
   }

   /**
    * Mirror of getDownPosition for in-edge e: reads the source's slot with the edge-flag, rank and
    * target-index offsets, and for a source with a negative nodeLayer entry falls back to a
    * neighbouring out-edge of that source.
    */
   private float getUpPosition(Edge e, int[] xPositions, int layerSize, int layerOffset) {
      int sourceId = e.source().getId();
      if (this.ordering.nodeLayer[sourceId] < 0) {
         Edge nextEdge;
         Edge neighbor = (nextEdge = e.nextOutEdge()) != null ? nextEdge : e.prevOutEdge();
         return (float) ((layerOffset - 1) * xPositions[neighbor.target().getId()]) / (layerSize - 1) - this.nodeFlagOffset(neighbor) - this.getGroupOffset(neighbor) - this.getSourceOffset(neighbor);
      }

      return xPositions[sourceId] + this.edgeFlagOffset(e) + this.getRankOffset(e) + this.getTargetOffset(e);
   }

   /**
    * Maps the edge's nodeFlags entry -1 or 1 to a shift of -0.3 or 0.3 and any other value to 0.
    */
   private float nodeFlagOffset(Edge e) {
      switch (this.ordering.nodeFlags[e.getIndex()]) {
         case -1:
            return -0.3F;
         case 1:
            return 0.3F;
         default:
            return 0.0F;
      }
   }

   /**
    * Same mapping as nodeFlagOffset, read from edgeFlags.
    */
   private float edgeFlagOffset(Edge e) {
      switch (this.ordering.edgeFlags[e.getIndex()]) {
         case -1:
            return -0.3F;
         case 1:
            return 0.3F;
         default:
            return 0.0F;
      }
   }

   /**
    * Each of these four offsets is the stored integer times 0.01, so a value of 5 adds 0.05 to a
    * position.
    */
   private float getGroupOffset(Edge e) {
      return this.ordering.nodeGroup[e.getIndex()] * 0.01F;
   }

   private float getRankOffset(Edge e) {
      return this.ordering.nodeRank[e.getIndex()] * 0.01F;
   }

   private float getSourceOffset(Edge e) {
      return this.ordering.nodeEdgeOrdering.getSourceIndex(e) * 0.01F;
   }

   private float getTargetOffset(Edge e) {
      return this.ordering.nodeEdgeOrdering.getTargetIndex(e) * 0.01F;
   }

   /**
    * Median of the far-end positions over in-edges (above) or out-edges, collected in
    * ordering.positionBuffer, which must hold at least the node's degree. A node without such
    * edges is mapped by its slot: slot 0 gives -1, a slot at or past layerSize-1 gives
    * layerOffset, and others scale proportionally, e.g. slot 2 of 5 with layerOffset 9 gives 8*2/4
    * = 4.
    */
   private float computeMedianPosition(Node n, int layerSize, boolean above, int layerOffset, int[] xPositions) {
      int debug = GraphItemContext.debugFlags;
      int count = 0;
      collected:
      {
         if (above) {
            Edge edge = n.firstInEdge();
            while (edge != null) {
               this.ordering.positionBuffer[count] = this.getUpPosition(edge, xPositions, layerSize, layerOffset);
               edge = edge.nextInEdge();
               count++;
               if (debug != 0) {
                  break collected;
               }

               if (debug != 0) {
                  break;
               }
            }

            if (debug == 0) {
               break collected;
            }
         }

         Edge edge = n.firstOutEdge();
         while (edge != null) {
            this.ordering.positionBuffer[count] = this.getDownPosition(edge, xPositions, layerSize, layerOffset);
            edge = edge.nextOutEdge();
            count++;
            if (debug != 0) {
               return OrderingHelper.median(this.ordering.positionBuffer, count);
            }

            if (debug != 0) {
               break;
            }
         }
      }

      if (count == 0) {
         int position = xPositions[n.getIndex()];
         if (position == 0) {
            return -1.0F;
         }

         if (position >= layerSize - 1) {
            return layerOffset;
         }

         return (float) ((layerOffset - 1) * xPositions[n.getIndex()]) / (layerSize - 1);
      }

      return OrderingHelper.median(this.ordering.positionBuffer, count);
   }

   /**
    * Only with edge chains: stores for each member of n's chain the median from
    * computeEdgePosition into auxOffsets.
    */
   private void computeEdgeTargets(Node n, int layerSize, boolean above, int layerOffset, int[] xPositions) {
      int debug = GraphItemContext.debugFlags;
      if (!this.ordering.nodeEdgeOrdering.hasChains()) {
         return;
      }

      for (Node follower : this.ordering.nodeEdgeOrdering.getChain(n).getMembers()) {
         this.ordering.auxOffsets[follower.getIndex()] = this.computeEdgePosition(n, follower, above, layerSize, layerOffset, xPositions);
         if (debug != 0) {
            break;
         }
      }
   }

   /**
    * Median of the far-end positions of follower's edges on the requested side, each mapped
    * through nodeEdgeOrdering.mapEdge; a follower without such edges takes n's slot scaled by
    * (layerOffset-1)/(layerSize-1). Uses the same positionBuffer as computeMedianPosition.
    */
   private float computeEdgePosition(Node n, Node follower, boolean above, int layerSize, int layerOffset, int[] xPositions) {
      int debug = GraphItemContext.debugFlags;
      if ((above ? follower.inDegree() : follower.outDegree()) == 0) {
         return (float) ((layerOffset - 1) * xPositions[n.getId()]) / (layerSize - 1);
      }

      int count = 0;
      if (above) {
         Edge edge = follower.firstInEdge();
         while (edge != null) {
            Edge mapped = this.ordering.nodeEdgeOrdering.mapEdge(edge);
            this.ordering.positionBuffer[count++] = this.getUpPosition(mapped, xPositions, layerSize, layerOffset);
            edge = edge.nextInEdge();
            if (debug != 0) {
               return OrderingHelper.median(this.ordering.positionBuffer, count);
            }

            if (debug != 0) {
               break;
            }
         }

         if (debug == 0) {
            return OrderingHelper.median(this.ordering.positionBuffer, count);
         }
      }

      Edge edge = follower.firstOutEdge();
      while (edge != null) {
         Edge mapped = this.ordering.nodeEdgeOrdering.mapEdge(edge);
         int slot = count++;
         if (debug != 0) {
            return OrderingHelper.median(this.ordering.positionBuffer, slot);
         }

         this.ordering.positionBuffer[slot] = this.getDownPosition(mapped, xPositions, layerSize, layerOffset);
         edge = edge.nextOutEdge();
         if (debug != 0) {
            break;
         }
      }

      return OrderingHelper.median(this.ordering.positionBuffer, count);
   }

   /**
    * Barycenter of n. Without edges on the requested side the slot mapping of
    * computeMedianPosition applies. Without chains it is the plain mean; with chains each
    * follower's mean goes into auxOffsets and is weighted by the follower's degree, the total
    * divided by n's own degree. Example: followers of degree 2 and 1 with means 3 and 6, n of
    * degree 3, give (6 + 6)/3 = 4.
    */
   private float computeNodePosition(Node n, int layerSize, boolean above, int layerOffset, int[] xPositions) {
      int debug = GraphItemContext.debugFlags;
      n.getGraph().invalidateCache();
      int degree = above ? n.inDegree() : n.outDegree();
      if (degree == 0) {
         int position = xPositions[n.getId()];
         if (position == 0) {
            return -1.0F;
         }

         if (position >= layerSize - 1) {
            return layerOffset;
         }

         return (float) ((layerOffset - 1) * xPositions[n.getId()]) / (layerSize - 1);
      }

      if (!this.ordering.nodeEdgeOrdering.hasChains()) {
         return this.computeAveragePosition(n, n, layerSize, above, layerOffset, xPositions);
      }

      NodeEdgeOrdering.NodeChain chain = this.ordering.nodeEdgeOrdering.getChain(n);
      float sum = 0.0F;
      for (Node follower : chain.getFollowers()) {
         float position = this.computeAveragePosition(n, follower, layerSize, above, layerOffset, xPositions);
         if (debug != 0) {
            return position;
         }

         int followerDegree = above ? follower.inDegree() : follower.outDegree();
         this.ordering.auxOffsets[follower.getId()] = position;
         sum += followerDegree * position;
         if (debug != 0) {
            break;
         }
      }

      return sum / degree;
   }

   /**
    * Mean far-end position of follower's mapped in-edges (above) or out-edges; without such edges,
    * source's slot scaled by (layerOffset-1)/(layerSize-1). Example: far ends at 2 and 5 give 3.5
    * plus their offsets.
    */
   private float computeAveragePosition(Node source, Node follower, int layerSize, boolean above, int layerOffset, int[] xPositions) {
      int debug = GraphItemContext.debugFlags;
      int degree = above ? follower.inDegree() : follower.outDegree();
      if (degree == 0) {
         return (float) ((layerOffset - 1) * xPositions[source.getId()]) / (layerSize - 1);
      }

      float sum = 0.0F;
      if (above) {
         Edge edge = follower.firstInEdge();
         while (edge != null) {
            sum += this.getUpPosition(this.ordering.nodeEdgeOrdering.mapEdge(edge), xPositions, layerSize, layerOffset);
            edge = edge.nextInEdge();
            if (debug != 0) {
               return sum / degree;
            }

            if (debug != 0) {
               break;
            }
         }

         if (debug == 0) {
            return sum / degree;
         }
      }

      Edge edge = follower.firstOutEdge();
      while (edge != null) {
         float updated = sum + this.getDownPosition(this.ordering.nodeEdgeOrdering.mapEdge(edge), xPositions, layerSize, layerOffset);
         if (debug != 0) {
            return updated;
         }

         sum = updated;
         edge = edge.nextOutEdge();
         if (debug != 0) {
            break;
         }
      }

      return sum / degree;
   }

   public SubgraphLayerSequencer() {
   }

   /**
    * Traverser handed to OrderingHelper.arrangeNodes through createSwapper; it reads its owner's
    * ordering, so it only works while apply is running.
    */
   private static final class SubgraphSwapper extends Traverser {
      private final Node2<Node>[] heads;
      private final int[] layerIndices;
      private final SubgraphLayerSequencer owner;

      public SubgraphSwapper(SubgraphLayerSequencer seq, Node2<Node>[] nodeHandles, int[] layerIndices) {
         this.owner = seq;
         this.heads = nodeHandles;
         this.layerIndices = layerIndices;
      }

      // moves a subgraph node to the end of its layer
      @Override
      protected void onNodeEntered(Node n, int index) {
         // heads and layerIndices are indexed by node index; a stored layer value of 0 gives -1
         // and leaves the node where it is, while a value v moves it within layer v-1. Outside
         // nodes are never moved.
         Node2 handle = this.heads[n.getIndex()];
         int linkedLayerIndex = this.layerIndices[n.getIndex()] - 1;
         if (linkedLayerIndex >= 0 && this.owner.isSubgraphNode(n)) {
            NodeList layer = this.owner.ordering.layerSets[linkedLayerIndex];
            layer.removeCell(handle);
            layer.appendCell(handle);
         }
      }
   }
}
