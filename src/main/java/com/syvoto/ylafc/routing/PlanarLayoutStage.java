/*
 * Runs one planarization pass over a LayoutContext. The pass strips degree-one chains, assigns
 * layers with a LayerAssigner, routes the remaining edges with a PlanarEdgeRouter and puts the
 * stripped leaves back. It then plans bends and optionally optimizes lengths, all within a
 * millisecond deadline counted from the start of planarize. setPlanarInfo and accept must supply
 * the context and the EdgeSequencer before planarize runs, because the sequencer's edge states (0,
 * 1, 2) and its first incoming/outgoing edge per node are the state every step reads and rewrites.
 * Timings and sizes of the phases land in the counter getters, and reset reverts the context and
 * purges the edges created for bends.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Stopwatch;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.KeyValueSink;
import java.time.Instant;
import java.util.Iterator;

/**
 * Acts as a layout phase listener: the context, sequencer and time limit arrive through the
 * overridden setters, and planarize and reset drive the work.
 */
final class PlanarLayoutStage implements LayoutPhaseListener, LabelMetrics {
   /**
    * Context being planarized; planarize throws if this is still null.
    */
   private LayoutContext planarInformation;
   /**
    * Source of the per-edge states and of the first incoming/outgoing edge at each node, read and
    * rewritten throughout the pass.
    */
   private EdgeSequencer edgeSequencer;
   /**
    * Caller-supplied edge marks handed to the BendPlanner and stored in the Config; not the local
    * map of added edges in planarize.
    */
   private ValueMap2<Edge, Boolean> nodeMarks;
   /**
    * Edges given priority by the LayerAssigner and used as the router's source filter, the
    * NodeGroupTracker's input and part of the Config.
    */
   private ValueMap2<Edge, Boolean> keepNodes;
   private ValueMap2<Edge, Boolean> nodeSelection;
   /**
    * Keyed by Node, unlike the other maps; only handed to the BendPlanner.
    */
   private ValueMap2<Node, Boolean> edgeFilter;
   private ValueMap2<Edge, Boolean> nodeFlags;
   /**
    * Edges created by BendPlanner.createBends in the last planarize; reset purges those still in
    * the graph.
    */
   private NodeList<Edge> nodeSet;
   /**
    * When true, and only within the time budget, the LengthOptimizer runs its optimize step.
    */
   private boolean incremental;
   private final Stopwatch stopwatch;
   /**
    * Start of the current run; planarize resets it so that the deadline counts from that call.
    */
   private Instant startTime;
   /**
    * Helper from the graph's data registry: step is called once per routed edge, and isStopped
    * ends the time budget at once.
    */
   private GraphHelper statistics;
   /**
    * Milliseconds allowed since startTime; Long.MAX_VALUE means no limit.
    */
   private long deadline;
   /**
    * Passed to LengthOptimizer.optimize; defaults to -1.
    */
   private int pivot;
   private boolean compact;
   /**
    * Threshold handed to the LayerAssigner when within budget; defaults to 50.
    */
   private int threshold;
   /**
    * Milliseconds spent in layer assignment, despite the name.
    */
   private int layerCount;
   /**
    * Milliseconds from the start of routing to the end of optimizer setup, despite the name.
    */
   private int edgeCount;
   /**
    * Milliseconds spent in length optimization, despite the name.
    */
   private int crossingCount;
   /**
    * Number of edges queued for routing, fixed ones included.
    */
   private int bendCount;
   /**
    * Number of result edges whose state in the tracker's state map was 0.
    */
   private int dummyCount;

   public final long getDeadline() {
      return this.deadline;
   }

   /**
    * Stores the limit as the deadline, compared in isWithinTimeBudget against milliseconds since
    * startTime.
    */
   @Override
   public final void setTimeLimit(long timeInMillis) {
      this.deadline = timeInMillis;
   }

   @Override
   public final void setPlanarInfo(LayoutContext info) {
      this.planarInformation = info;
   }

   public final void setIncremental(boolean value) {
      this.incremental = value;
   }

   public final int getPivot() {
      return this.pivot;
   }

   public final void setPivot(int value) {
      this.pivot = value;
   }

   public final boolean isCompact() {
      return this.compact;
   }

   public final void setCompact(boolean value) {
      this.compact = value;
   }

   public final int getThreshold() {
      return this.threshold;
   }

   public final void setThreshold(int value) {
      this.threshold = value;
   }

   @Override
   public final void accept(EdgeSequencer edgeStates) {
      this.edgeSequencer = edgeStates;
   }

   /**
    * Raw map type; read as a map from Edge to Boolean wherever it is used.
    */
   public final void setKeepNodes(ValueMap2 keepNodes) {
      this.keepNodes = keepNodes;
   }

   public final void setEdgeFilter(ValueMap2 edgeFilter) {
      this.edgeFilter = edgeFilter;
   }

   public final void setNodeMarks(ValueMap2 nodeMarks) {
      this.nodeMarks = nodeMarks;
   }

   public final void setNodeSelection(ValueMap2<Edge, Boolean> map) {
      this.nodeSelection = map;
   }

   /**
    * Writes the same field as setNodeSelection, so the later of the two calls wins.
    */
   public final void setEdgeMarks(ValueMap2<Edge, Boolean> map) {
      setNodeSelection(map);
   }

   public final void setNodeFlags(ValueMap2<Edge, Boolean> nodeFlags) {
      this.nodeFlags = nodeFlags;
   }

   public final int getLayerCount() {
      return this.layerCount;
   }

   private final void setLayerCount(int value) {
      this.layerCount = value;
   }

   public final int getEdgeCount() {
      return this.edgeCount;
   }

   private final void setEdgeCount(int value) {
      this.edgeCount = value;
   }

   public final int getCrossingCount() {
      return this.crossingCount;
   }

   private final void setCrossingCount(int value) {
      this.crossingCount = value;
   }

   public final int getBendCount() {
      return this.bendCount;
   }

   private final void setBendCount(int value) {
      this.bendCount = value;
   }

   public final int getDummyCount() {
      return this.dummyCount;
   }

   private final void setDummyCount(int value) {
      this.dummyCount = value;
   }

   /**
    * Order matters: attach the context, drop flagged topology, strip leaves, assign layers, route,
    * restore leaves, plan bends, then optimize and undo temporary edges and config. Every exit
    * path releases the local nodeMarks map.
    */
   @Override
   public final void planarize() {
      boolean flag = Flags.ENABLED;

      try {
         // The context must be set first; the sequencer is used right after without a check.
         if (this.planarInformation == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
         }
      } catch (RuntimeException e) {
         throw e;
      }

      this.edgeSequencer.attach(this.planarInformation);
      Graph graph = this.planarInformation.getGraph();
      this.startTime = Instant.now();
      this.statistics = graph.getDataRegistry().createHelper();
      // Local map, default false, marking edges the LayerAssigner added and their mirrors; it
      // steers routing and weights and is released before returning.
      ValueMap2 nodeMarks = graph.createMap(Boolean.class, false);
      // Integer states per edge that later split the LayerAssigner results into fixed and routed
      // edges.
      ValueMap2 edgeStates = this.edgeSequencer.createStateMap();
      TopologyFixer topologyFixer = new TopologyFixer(this.planarInformation);
      topologyFixer.removeFlagged();
      NodeList freeEdges = new NodeList();
      // Collects edges whose sequencer state is 0 into freeEdges, the set later handed to the
      // optimizer.
      Iterator edgeIterator = graph.getEdges().iterator();

      int count;
      while (true) {
         if (edgeIterator.hasNext()) {
            Edge edge = (Edge) edgeIterator.next();
            count = this.edgeSequencer.getState(edge);
            if (flag) {
               break;
            }

            if (count == 0) {
               freeEdges.add(edge);
            }
            continue;
         }

         // After a full scan count becomes the edge total, so the next test catches a graph
         // without edges.
         count = graph.getEdges().size();
         break;
      }

      // Nothing to route: only sinks are resolved and the context's result list is published as
      // its edge list.
      if (count == 0) {
         topologyFixer.resolveSinks();
         this.planarInformation.setEdgeList((EdgeList) this.planarInformation.getResult().getList());
         graph.releaseMap(nodeMarks);
         return;
      }

      // For a trivial graph the sides come straight from the current states via
      // initializeSideCounts, with no layering or routing.
      if (GraphUtil.isTrivial(graph, false)) {
         this.initializeSideCounts(graph, this.edgeSequencer);
         topologyFixer.resolveSinks();
         graph.releaseMap(nodeMarks);
         return;
      }

      GraphEditor graphEditor = new GraphEditor(graph);
      // Holds nodes of degree one despite the method name.
      NodeList leafQueue = collectFlaggedEdges(graph);
      NodeList removedLeaves = new NodeList();

      // strip chains of degree-one nodes whose edge has state 1
      while (leafQueue.count != 0) {
         Node leaf = (Node) leafQueue.poll();
         Edge leafEdge = leaf.getEdge();
         // Only a leaf whose single edge has state 1 is removed, and removedLeaves keeps the
         // removal order so placeEdgeSegments can undo it in reverse. If the neighbor is left with
         // degree one it is queued too; for a path a-b-c with c a leaf, c goes first, then b.
         if (this.edgeSequencer.getState(leafEdge) == 1) {
            removedLeaves.add(leaf);
            Node neighbor = leafEdge.getOther(leaf);
            graphEditor.removeNodeWithEdges(leaf);
            if (neighbor.degree() == 1) {
               leafQueue.add(neighbor);
            }
         }

         if (flag) {
            break;
         }
      }

      NodeGroupTracker tracker = new NodeGroupTracker(graph, edgeStates, this.keepNodes);
      tracker.isLeaf();
      // Reset here so that layerCount measures only the LayerAssigner run.
      this.stopwatch.reset();
      EdgeRouteSource routeSource = new LayerAssigner();

      // Outside the time budget compact mode is forced off and the configured threshold is not
      // applied.
      if (this.isWithinTimeBudget(graph)) {
         ((LayerAssigner) routeSource).setCompact(this.isCompact());
         ((LayerAssigner) routeSource).setThreshold(this.getThreshold());
         if (flag) {
            ((LayerAssigner) routeSource).setCompact(false);
         }
      } else {
         ((LayerAssigner) routeSource).setCompact(false);
      }

      routeSource.setNodeState(this.edgeSequencer);
      routeSource.setPrioritized(this.keepNodes);
      routeSource.process(this.planarInformation);
      this.setLayerCount((int) this.stopwatch.elapsed());
      NodeList fixedEdges = new NodeList();
      NodeList routedEdges = new NodeList();
      // Result edges with state 0 in edgeStates are fixed and the others must be routed; the
      // tracker gets both lists once the scan ends.
      Iterator resultIterator = routeSource.getResults().iterator();

      while (true) {
         if (resultIterator.hasNext()) {
            Edge result = (Edge) resultIterator.next();
            if (flag) {
               break;
            }

            if ((Integer) edgeStates.get2(result) == 0) {
               fixedEdges.add(result);
            } else {
               routedEdges.add(result);
            }
            continue;
         }

         tracker.track(this.planarInformation, fixedEdges, routedEdges);
         tracker.resolve();
         break;
      }

      // Marks each edge the LayerAssigner added, plus its mirror, so the router's target filter
      // and the optimizer weights can tell them apart.
      NodeList addedEdges = routeSource.getAddedEdges();
      for (Edge added : (NodeList<Edge>) addedEdges) {
         nodeMarks.put2(added, true);
         nodeMarks.put2(this.planarInformation.mirrorOf(added), true);
         if (flag) {
            break;
         }
      }

      // Installed for the rest of the pass and restored through restoreConfig at the very end.
      Config config = new Config(this.planarInformation, this.keepNodes, this.nodeSelection, nodeMarks, this.nodeMarks, this.nodeFlags);
      this.planarInformation.setConfig(config);
      Node sink = routeSource.getSink();
      Node source = routeSource.getSource();
      // Reset so that the later edgeCount reading starts at routing.
      this.stopwatch.reset();
      PlanarEdgeRouter router = new PlanarEdgeRouter(this.planarInformation, this.edgeSequencer, source, sink);
      router.setSourceFilter(this.keepNodes);
      router.setTargetFilter(nodeMarks);
      // Edges of state 0 that fit on no page are routed as well (after the directed ones), or they
      // would be missing from the embedding.
      routedEdges.addAll(fixedEdges);
      // Size of the queue after fixed edges were appended, so fixed edges are counted too.
      this.setBendCount(routedEdges.size());

      while (true) {
         if (routedEdges.count != 0) {
            // Advances the statistics helper once per routed edge; the helper is what
            // isWithinTimeBudget consults first.
            this.statistics.step();
            Edge routed = (Edge) routedEdges.poll();
            // The router also receives the queue itself and the added-edge list, which lets it act
            // on the rest of the queue or on added edges.
            router.route(routed, routedEdges, addedEdges);
            if (flag) {
               break;
            }
            continue;
         }

         // After routing, the first incoming/outgoing edges are recomputed and the stripped leaves
         // are put back in reverse order.
         this.mapSides(this.edgeSequencer, nodeMarks, source, sink);
         this.placeEdgeSegments(removedLeaves, graphEditor);
         break;
      }

      BendPlanner bendPlanner = new BendPlanner(this.edgeFilter, this.edgeSequencer, this.nodeMarks);
      bendPlanner.collectCandidates(this.planarInformation);
      topologyFixer.resolveSinks();
      // Pending edges of the LayerAssigner lose their state before bends are created.
      this.resetSideAssignments(routeSource.getPendingEdges());
      this.nodeSet = bendPlanner.createBends(this.planarInformation);
      // Budget left for the optimizer; with the default deadline it stays near Long.MAX_VALUE.
      long remaining = this.getDeadline() - TimeUtil.millisSince(this.startTime);
      LengthOptimizer optimizer = new LengthOptimizer(this.planarInformation, remaining);
      // added edges weigh 1, all others their length plus 10
      optimizer.assignWeights(ValueMap2.fromFunction(candidate -> {
         // Example: an unmarked edge of length 5 weighs 15, while a marked added edge weighs 1
         // whatever its length.
         if ((Boolean) nodeMarks.get2(candidate)) {
            return 1;
         }

         return this.planarInformation.getLength((Edge) candidate) + 10;
      }, (KeyValueSink) null));
      optimizer.setFixed(fixedEdges);
      this.setDummyCount(fixedEdges.size());
      // Covers routing, leaf restoration, bend planning and optimizer setup, since the stopwatch
      // was last reset before routing.
      this.setEdgeCount((int) this.stopwatch.elapsed());
      this.stopwatch.reset();
      // Optimization runs only within budget and in incremental mode; otherwise crossingCount
      // records roughly the time of this check.
      if (this.isWithinTimeBudget(graph)) {
         if (this.incremental) {
            optimizer.optimize(this.getPivot(), freeEdges);
         }
      }

      this.setCrossingCount((int) this.stopwatch.elapsed());
      this.planarInformation.finishLayout();
      // Removes the temporary added edges before the map that marks them is released.
      this.unmarkNodes(addedEdges, nodeMarks);
      graph.releaseMap(nodeMarks);
      this.planarInformation.restoreConfig(config);
   }

   /**
    * Puts the leaves removed in planarize back, newest first, so that the other endpoint of each
    * leaf edge is present when the leaf's turn comes. Each edge is linked next to the neighbor's
    * current first edges and its mirror then gets state 2.
    */
   private void placeEdgeSegments(NodeList<Node> nodesQueue, GraphEditor graphEditor) {
      boolean flag = Flags.ENABLED;
      nodesQueue.reverse();

      for (Node node : nodesQueue) {
         graphEditor.removeNodeAndEdges(node, true);
         Edge edge = node.getEdge();
         // True when the leaf is the edge's target; the leaf then takes the edge as its first
         // outgoing and the neighbor side is linked as incoming.
         boolean reversed = edge.getTarget() == node;
         Node other = reversed ? edge.getSource() : edge.getTarget();

         sides: {
            if (reversed) {
               this.edgeSequencer.setFirstOutgoing(node, edge);
               Edge firstIncoming = this.edgeSequencer.getFirstIncoming(other);
               Edge firstOutgoing = this.edgeSequencer.getFirstOutgoing(other);
               linked: {
                  // Links beside the mirror of the neighbor's first incoming edge when it has one;
                  // otherwise beside the mirror of the dummy of its first outgoing edge.
                  if (firstIncoming != null) {
                     this.planarInformation.linkEdge(edge, null, this.planarInformation.mirrorOf(firstIncoming));
                     if (!flag) {
                        break linked;
                     }
                  }

                  if (firstOutgoing != null) {
                     Edge dummy = this.planarInformation.getDummyOf(firstOutgoing);
                     this.planarInformation.linkEdge(edge, null, this.planarInformation.mirrorOf(dummy));
                     this.edgeSequencer.setFirstIncoming(other, this.planarInformation.mirrorOf(edge));
                     if (!flag) {
                        break linked;
                     }
                  }

                  // With neither first edge at the neighbor, the edge's dummy is removed and its
                  // mirror becomes the neighbor's first incoming.
                  this.planarInformation.removeDummy(edge);
                  this.edgeSequencer.setFirstIncoming(other, this.planarInformation.mirrorOf(edge));
               }

               if (!flag) {
                  break sides;
               }
            }

            // Mirror case for a leaf that is the edge's source: the link goes on the outgoing side
            // of the neighbor and the leaf's first incoming is the mirror.
            Edge firstOutgoing = this.edgeSequencer.getFirstOutgoing(other);
            Edge firstIncoming = this.edgeSequencer.getFirstIncoming(other);
            linked: {
               if (firstOutgoing != null) {
                  this.planarInformation.linkEdge(edge, this.planarInformation.mirrorOf(firstOutgoing), null);
                  if (!flag) {
                     break linked;
                  }
               }

               if (firstIncoming != null) {
                  Edge dummy = this.planarInformation.getDummyOf(firstIncoming);
                  this.planarInformation.linkEdge(edge, this.planarInformation.mirrorOf(dummy), null);
                  this.edgeSequencer.setFirstOutgoing(other, edge);
                  if (!flag) {
                     break linked;
                  }
               }

               // With neither first edge at the neighbor, the edge's dummy is removed and the edge
               // becomes the neighbor's first outgoing.
               this.planarInformation.removeDummy(edge);
               this.edgeSequencer.setFirstOutgoing(other, edge);
            }

            this.edgeSequencer.setFirstIncoming(node, this.planarInformation.mirrorOf(edge));
         }

         this.edgeSequencer.setState(this.planarInformation.mirrorOf(edge), 2);
         if (flag) {
            break;
         }
      }
   }

   /**
    * Returns the nodes of degree one that seed the leaf-stripping queue in planarize.
    */
   private static NodeList<Node> collectFlaggedEdges(Graph graph) {
      boolean flag = Flags.ENABLED;
      NodeList leaves = new NodeList();

      for (Node node : graph.getNodes()) {
         if (node.degree() == 1) {
            leaves.add(node);
         }

         if (flag) {
            break;
         }
      }

      return leaves;
   }

   /**
    * Checked in order: a stopped statistics helper ends the budget, then graphs with fewer than 20
    * edges and an unlimited deadline always pass. Otherwise the deadline is compared with elapsed
    * time, so a deadline of 1000 after 1200 ms gives false.
    */
   private boolean isWithinTimeBudget(Graph graph) {
      if (this.statistics.isStopped()) {
         return false;
      }

      if (graph.getEdges().size() < 20) {
         return true;
      }

      if (this.getDeadline() == Long.MAX_VALUE) {
         return true;
      }

      return this.getDeadline() > TimeUtil.millisSince(this.startTime);
   }

   /**
    * Sort key for initializeSideCounts: state 1 maps to 0, state 0 to 1 and any other state to 2.
    * Sorting by it puts state 1 edges first, then state 0, then the rest.
    */
   private static int mapSideCode(Edge edge, EdgeSequencer edgeStates) {
      int state = edgeStates.getState(edge);

      if (state == 0) {
         return 1;
      }

      if (state == 1) {
         return 0;
      }

      return 2;
   }

   /**
    * Gives each edge's reverse the mirrored state, then sorts the edges around each node by side
    * code and records the first code 0 edge as first outgoing and the first code 2 edge as first
    * incoming. It ends by refreshing the owner and publishing its edge list.
    */
   private void initializeSideCounts(Graph graph, EdgeSequencer edgeStates) {
      boolean flag = Flags.ENABLED;
      LayoutContext owner = edgeStates.getOwner();
      Edge[] edges = graph.edgeArray();
      int index = 0;

      while (index < edges.length) {
         Edge edge = edges[index];
         edgeStates.setState(owner.reverseOf(edge), EdgeSequencer.mirrorState(edgeStates.getState(edge)));
         ++index;
         if (flag) {
            break;
         }
      }

      // Default 0 so a missing entry sorts like a state 1 edge.
      ValueMap2 sideCodes = ValueMaps.withDefault(Integer.class, 0);
      Iterator nodeIterator = graph.getNodes().iterator();

      while (nodeIterator.hasNext()) {
         Node node = (Node) nodeIterator.next();
         if (flag) {
            return;
         }

         for (Edge edge : node.incidentEdges()) {
            sideCodes.put2(edge, mapSideCode(edge, edgeStates));
         }

         node.sortEdges((first, second) -> Comparators.compareInts(((Integer) sideCodes.get2(first)).intValue(),
               ((Integer) sideCodes.get2(second)).intValue()));

         // first edge with code 0 starts the outgoing side, first edge with code 2 the incoming side
         boolean outgoingSet = false;
         for (Edge edge : node.incidentEdges()) {
            int code = (Integer) sideCodes.get2(edge);
            if (code == 0 && !outgoingSet) {
               edgeStates.setFirstOutgoing(node, edge);
               outgoingSet = true;
               continue;
            }

            // Stops at the first incoming edge; since code 2 sorts last, any outgoing edge has
            // been seen by then.
            if ((Integer) sideCodes.get2(edge) == 2) {
               edgeStates.setFirstIncoming(node, edge);
               break;
            }
         }
      }

      owner.refresh();
      owner.setEdgeList((EdgeList) owner.getResult().getList());
   }

   /**
    * For nodes other than source and sink it rederives both first edges by walking the cyclic
    * order past state 0 edges. At every node it then moves each first edge to the first unselected
    * edge of its run, and finally clears the state of the selected edges.
    */
   public final void mapSides(EdgeSequencer edgeSequencer, ValueMap2<Edge, Boolean> edgeSelection, Node source, Node sink) {
      boolean flag = Flags.ENABLED;
      Graph graph = this.planarInformation.getGraph();
      Iterator iterator = graph.getNodes().iterator();
      boolean found = false;
      boolean ready;

      while (true) {
         if (iterator.hasNext()) {
            Node node = (Node) iterator.next();
            found = source.equals(node);
            if (flag) {
               ready = true;
               break;
            }

            if (!found && !sink.equals(node)) {
               Buffer cursor = node.cursorAt((Edge) null);
               // Skips state 0 edges to find where a directed run begins; firstState is that run's
               // state and otherState the opposite one (2 gives 1, otherwise 2).
               while (cursor.ok() && edgeSequencer.getState((Edge) cursor.current()) == 0) {
                  CursorUtil.cyclicNext(cursor);
               }

               int firstState = edgeSequencer.getState((Edge) cursor.current());
               int otherState = firstState == 2 ? 1 : 2;

               // The first edge of the other run becomes first incoming or outgoing by its state,
               // then the walk goes on to the start of the original run.
               while (cursor.ok() && edgeSequencer.getState((Edge) cursor.current()) != otherState) {
                  CursorUtil.cyclicNext(cursor);
               }

               if (edgeSequencer.getState((Edge) cursor.current()) == 2) {
                  edgeSequencer.setFirstIncoming(node, (Edge) cursor.current());
               } else {
                  edgeSequencer.setFirstOutgoing(node, (Edge) cursor.current());
               }

               while (cursor.ok() && edgeSequencer.getState((Edge) cursor.current()) != firstState) {
                  CursorUtil.cyclicNext(cursor);
               }

               if (edgeSequencer.getState((Edge) cursor.current()) == 2) {
                  edgeSequencer.setFirstIncoming(node, (Edge) cursor.current());
               } else {
                  edgeSequencer.setFirstOutgoing(node, (Edge) cursor.current());
               }
            }

            // Starting from the old first outgoing, walks the contiguous state 1 run and keeps the
            // first edge not in the selection. The field stays null if the run ends or wraps
            // around without one.
            Edge firstOutgoing = this.edgeSequencer.getFirstOutgoing(node);
            if (firstOutgoing != null) {
               this.edgeSequencer.setFirstOutgoing(node, (Edge) null);
               Buffer cursor = node.cursorAt(firstOutgoing);

               while (true) {
                  Edge edge = (Edge) cursor.current();
                  if (this.edgeSequencer.getState(edge) != 1) {
                     break;
                  }

                  if (!edgeSelection.get2(edge)) {
                     this.edgeSequencer.setFirstOutgoing(node, edge);
                     break;
                  }

                  CursorUtil.cyclicNext(cursor);
                  if (cursor.current() == firstOutgoing) {
                     break;
                  }
               }
            }

            // Same walk on the incoming side over the state 2 run.
            Edge firstIncoming = this.edgeSequencer.getFirstIncoming(node);
            if (firstIncoming != null) {
               this.edgeSequencer.setFirstIncoming(node, null);
               Buffer cursor = node.cursorAt(firstIncoming);

               while (true) {
                  Edge edge = (Edge) cursor.current();
                  if (this.edgeSequencer.getState(edge) != 2) {
                     break;
                  }

                  if (!edgeSelection.get2(edge)) {
                     this.edgeSequencer.setFirstIncoming(node, edge);
                     break;
                  }

                  CursorUtil.cyclicNext(cursor);
                  if (cursor.current() == firstIncoming) {
                     break;
                  }
               }
            }
            continue;
         }

         iterator = graph.getEdges().iterator();
         ready = false;
         break;
      }

      // clears the state of every selected edge
      while (true) {
         if (ready) {
            if (found) {
               Edge edge = (Edge) iterator.next();
               if (edgeSelection.get2(edge)) {
                  this.edgeSequencer.setState(edge, 0);
               }

               if (!flag) {
                  ready = false;
                  continue;
               }
            }

            return;
         }

         found = iterator.hasNext();
         ready = true;
      }
   }

   /**
    * Runs only when edges were added: they are removed from the context, their marks set to false,
    * and the layout is finished again.
    */
   private void unmarkNodes(NodeList<Edge> edges, ValueMap2<Edge, Boolean> marks) {
      boolean flag = Flags.ENABLED;
      if (edges.count != 0) {
         this.planarInformation.removeEdges(edges);

         for (Edge edge : this.planarInformation.getGraph().getEdges()) {
            marks.put2(edge, false);
            if (flag) {
               return;
            }
         }

         this.planarInformation.finishLayout();
      }
   }

   /**
    * Pending edges and their links, plus each link's mirror when it has one, go back to state 0.
    * Each node's first edges are then rechecked by walking cyclically from the old one.
    */
   private void resetSideAssignments(TypedIterable<Edge> pendingEdges) {
      boolean flag = Flags.ENABLED;
      Iterator pendingIterator = pendingEdges.iterator();
      Iterator remaining;

      while (true) {
         if (pendingIterator.hasNext()) {
            Edge edge = (Edge) pendingIterator.next();
            this.edgeSequencer.setState(edge, 0);
            remaining = this.planarInformation.getLinks(edge).iterator();
            if (flag) {
               break;
            }

            while (remaining.hasNext()) {
               Edge link = (Edge) remaining.next();
               this.edgeSequencer.setState(link, 0);
               if (this.planarInformation.mirrorOf(link) != null) {
                  this.edgeSequencer.setState(this.planarInformation.mirrorOf(link), 0);
               }
            }
            continue;
         }

         remaining = this.planarInformation.getGraph().getNodes().iterator();
         break;
      }

      while (remaining.hasNext()) {
         Node node = (Node) remaining.next();
         Edge firstIncoming = this.edgeSequencer.getFirstIncoming(node);
         Edge newIncoming = null;
         if (firstIncoming != null) {
            // Keeps the first state 2 edge met from the old first incoming, the old one included,
            // or null after a full turn without one.
            Buffer cursor = node.cursorAt(firstIncoming);

            while (true) {
               Edge edge = (Edge) cursor.current();
               if (this.edgeSequencer.getState(edge) == 2) {
                  newIncoming = edge;
               }

               CursorUtil.cyclicNext(cursor);
               if (cursor.current() == firstIncoming || newIncoming != null) {
                  break;
               }
            }
         }

         this.edgeSequencer.setFirstIncoming(node, newIncoming);
         Edge firstOutgoing = this.edgeSequencer.getFirstOutgoing(node);
         Edge newOutgoing = null;
         if (firstOutgoing != null) {
            // Keeps the first state 1 edge met from the old first outgoing, or null after a full
            // turn without one.
            Buffer cursor = node.cursorAt(firstOutgoing);

            while (true) {
               Edge edge = (Edge) cursor.current();
               if (this.edgeSequencer.getState(edge) == 1) {
                  newOutgoing = edge;
               }

               CursorUtil.cyclicNext(cursor);
               if (cursor.current() == firstOutgoing || newOutgoing != null) {
                  break;
               }
            }
         }

         this.edgeSequencer.setFirstOutgoing(node, newOutgoing);
         if (flag) {
            break;
         }
      }
   }

   /**
    * Reverts the context and clears its state, then purges the bend edges from the last planarize
    * if the graph and that list both exist.
    */
   @Override
   public final void reset() {
      boolean flag = Flags.ENABLED;
      this.planarInformation.revert();
      this.planarInformation.clearState();
      Graph g = this.planarInformation.getGraph();
      label75:
      {
         try {
            if (g == null) {
               break label75;
            }

            if (this.nodeSet == null) {
               break label75;
            }
         } catch (RuntimeException e) {
            throw e;
         }

         Iterator it = nodeSet.iterator();
         while (it.hasNext()){
            Edge edge = (Edge) it.next();

            try {
               // The membership check skips edges the graph no longer holds, so they are not
               // purged twice.
               if (g.hasEdge(edge)) {
                  g.purgeEdge(edge);
               }
            } catch (RuntimeException e) {
               throw e;
            }

            if (flag) {
               break;
            }
         }
      }

   }

   /**
    * Defaults: no time limit, pivot -1, threshold 50, and no sequencer or maps until the setters
    * run.
    */
   public PlanarLayoutStage() {
      this.startTime = Instant.now();
      this.deadline = Long.MAX_VALUE;
      this.pivot = -1;
      this.threshold = 50;
      this.edgeSequencer = null;
      this.nodeMarks = null;
      this.keepNodes = null;
      this.nodeSelection = null;
      this.edgeFilter = null;
      this.nodeFlags = null;
      this.stopwatch = new Stopwatch();
   }
}
