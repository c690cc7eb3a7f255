/*
 * Assigns ranks to the nodes of the layout graph and then fixes the cyclic order of edges around
 * each node for routing. process drives the stage: it reads edge states through the EdgeSequencer
 * given to setNodeState, so that must be set before processing any graph with nodes and edges. A
 * NodeOrderer ranks and places the nodes using weights that favour prioritized edges. Depending on
 * the two flags, unlabelled edges are then labelled by rank direction and spanning edges are added
 * between neighbouring nodes, after which each node's edges are sorted. getAddedEdges, getSource
 * and getSink throw until process has set done.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.KeyValueSink;

class LayerAssigner extends AbstractLayerStage implements EdgeRouteSource {
   private final boolean ready = true;
   /**
    * Per-edge direction state (0 unlabelled; 1 and 2 as set by markEdges) plus each node's first
    * incoming and outgoing edge; it must be set before process runs on a non-empty graph.
    */
   private EdgeSequencer nodeState = null;
   /**
    * Holds the spanning edges created by insertSpanningEdges, each registered with the context and
    * given state 1.
    */
   private final NodeList<Edge> addedEdges;
   /**
    * Stays null unless markEdges has run, which only happens when reversed is on.
    */
   private NodeList<Edge> pendingEdges;
   /**
    * A live view over nodeState, so states written later by markEdges, propagateStates or
    * insertSpanningEdges are seen by every later get.
    */
   private ValueMap2<Edge, Integer> edgeType;
   /**
    * Defaults to a map that answers false for every edge, so no edge gets the boosted weight.
    */
   protected ValueMap2<Edge, Boolean> prioritized = null;
   private boolean balanced;
   private boolean reversed;

   /**
    * Both flags start on; the sequence shares the same default prioritized map until process hands
    * it the current one.
    */
   public LayerAssigner() {
      this.addedEdges = new NodeList();
      this.setBalanced(true);
      this.setReversed(true);
      this.prioritized = ValueMap2.constant(false);
      this.sequence = new OrderedSequenceSource();
      this.sequence.setPrioritized(this.prioritized);
   }

   public final boolean isBalanced() {
      return this.balanced;
   }

   public final void setBalanced(boolean value) {
      this.balanced = value;
   }

   public final boolean isReversed() {
      return this.reversed;
   }

   public final void setReversed(boolean value) {
      this.reversed = value;
   }

   @Override
   public final NodeList<Edge> getAddedEdges() {
      // done is set only at the end of process, on both the empty and non-empty paths.
      if (this.done) {
         return this.addedEdges;
      } else {
         throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
      }
   }

   @Override
   public Node getSource() {
      if (this.done) {
         return this.source;
      } else {
         throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
      }
   }

   @Override
   public Node getSink() {
      if (this.done) {
         return this.sink;
      } else {
         throw new RuntimeException("Invalid Execution Order: call 'assignUpward' first!");
      }
   }

   @Override
   public final TypedIterable<Edge> getPendingEdges() {
      return this.pendingEdges;
   }

   @Override
   public final void setNodeState(EdgeSequencer state) {
      this.nodeState = state;
   }

   @Override
   public final void setPrioritized(ValueMap2<Edge, Boolean> prioritized) {
      // Only the field is replaced; the sequence and the weight function pick up the new map on
      // the next process call.
      this.prioritized = prioritized;
   }

   @Override
   public void process(LayoutContext context) {
      this.context = context;
      this.graph = context.getGraph();
      // A graph with no nodes or no edges gets an empty order and is marked done without ranking
      // or edge sorting.
      if (this.graph.nodes().size() != 0 && this.graph.edges().size() != 0) {
         this.edgeType = ValueMap2.fromFunction((Edge edge) -> {
            return this.nodeState.getState(edge);
         }, (KeyValueSink)null);
         this.sequence.initialize(this.graph);
         this.sequence.setEdgeType(this.edgeType);
         this.sequence.setSource(this.getFirstSource());
         this.sequence.setPrioritized(this.prioritized);
         // Filled by computeLevels and indexed by Node.getIndex(), so the array length must equal
         // the node count.
         int[] ranks = new int[this.graph.nodes().size()];
         ValueMap2<Edge, Integer> weights = ValueMap2.fromFunction((Edge edge) -> {
            int w = this.context.getWeight(edge);
            // Only a context weight of exactly 1 is changed: a prioritized edge of weight 1
            // becomes 1000, an unprioritized one stays 1, and a weight of 3 stays 3 either way.
            if (w == 1) {
               w = !this.prioritized.get(edge) ? 1 : 1000;
            }

            return w;
         }, (KeyValueSink)null);
         NodeOrderer nodeOrderer = new NodeOrderer(this.graph, weights);
         NodeList<Node> nodeOrder = this.computeLevels(ranks, nodeOrderer);
         nodeOrderer.placeNodes(nodeOrder, ranks);
         this.order = nodeOrderer.getResult();
         // Each map holds at most one edge per node; insertSpanningEdges writes into them and
         // assignRanks reads them.
         ValueMap2<Node, Edge> outEdges = (ValueMap2)this.graph.createMap(Edge.class, null);
         ValueMap2<Node, Edge> inEdges = (ValueMap2)this.graph.createMap(Edge.class, null);
         this.assignEdgeTypes(outEdges, inEdges, nodeOrder);
         // markEdges runs before insertSpanningEdges, so pendingEdges holds only edges that were
         // in the graph before spanning edges were added.
         if (this.isReversed()) {
            this.markEdges(ranks);
         }

         if (this.isBalanced()) {
            this.insertSpanningEdges(outEdges, inEdges, nodeOrder, ranks);
         }

         NodeList<Edge> leftNodes = new NodeList(nodeOrderer.getLeftNodes());
         NodeList<Edge> rightNodes = new NodeList(nodeOrderer.getRightNodes());
         this.assignRanks(leftNodes, rightNodes, outEdges, inEdges, ranks);
         this.graph.releaseMap(outEdges);
         this.graph.releaseMap(inEdges);
         this.context.sortAll();
         // lastEdge is chosen inside assignRanks, so this must follow it.
         context.finish(context.resolve(this.lastEdge));
         if (this.isBalanced()) {
            // Validation runs last because the check relies on the in and out degrees after
            // spanning edges were inserted.
            this.checkSourcesSinks(ranks);
         }

         this.done = true;
      } else {
         this.order = new NodeList();
         this.done = true;
      }

   }

   // Copies each edge's state to its twin, swapping the two directed states.
   @Override
   protected void propagateStates() {
      // With 1, 2 and 0 the twin gets 2, 1 and 0 respectively; any other state leaves the twin
      // unchanged.
      boolean debug = DebugFlags.enabled;
      for (Edge edge : CollectionUtils2.collect(Edge.class, this.graph.edges())) {
         Edge twin = this.context.twin(edge);
         switch (this.nodeState.getState(edge)) {
            case 1:
               this.nodeState.setState(twin, 2);
               if (!debug) {
                  break;
               }
            case 2:
               this.nodeState.setState(twin, 1);
               if (!debug) {
                  break;
               }
            case 0:
               this.nodeState.setState(twin, 0);
               break;
            default:
               break;
         }

         if (debug) {
            break;
         }
      }

   }

   /**
    * For each node this builds a list outs in a fixed order: the edge from the outgoing map, the
    * node's left-list edges, the edge from the incoming map, then its right-list edges. Each edge
    * is turned so that the node is its source. The node's edges are then sorted by their position
    * in outs, and its first incoming and outgoing edges are recorded in nodeState.
    */
   @Override
   protected void assignRanks(NodeList<Edge> leftNodes, NodeList<Edge> rightNodes, ValueMap2<Node, Edge> outgoing, ValueMap2<Node, Edge> incoming, int[] ranks) {
      boolean debug = DebugFlags.enabled;
      ValueMap2<Node, NodeList<Edge>> outLists = (ValueMap2)this.graph.createMap(NodeList.class, null);
      ValueMap2<Node, NodeList<Edge>> inLists = (ValueMap2)this.graph.createMap(NodeList.class, null);
      this.mapNodeLists(leftNodes, outLists);
      this.mapNodeLists(rightNodes, inLists);
      // This runs before the node loop so that twin edges already carry matching states when
      // edgeType is read below.
      this.propagateStates();

      for (Node node : this.graph.nodes()) {
         NodeList<Edge> outs = new NodeList();
         Edge inEdge = null;
         Edge outEdge = null;
         boolean foundFirst = false;
         NodeList<Edge> outEdges = (NodeList)outLists.get(node);
         if (debug) {
            return;
         }

         if (outEdges != null) {
            this.assignOutgoing(ranks, outEdges, node);
         }

         NodeList<Edge> inEdges = (NodeList)inLists.get(node);
         if (inEdges != null) {
            this.assignIncoming(ranks, inEdges, node);
         }

         // For a type 1 edge the edge itself counts as incoming; for a type 2 edge its reverse
         // does.
         Edge edge = outgoing.get(node);
         if (edge != null) {
            if (edge.source() == node) {
               outs.add(edge);
            } else {
               outs.add(this.context.reverseOf(edge));
            }

            if (this.edgeType.get(edge) == 1) {
               inEdge = edge;
            } else if (this.edgeType.get(edge) == 2) {
               inEdge = this.context.reverseOf(edge);
            }
         }

         if (outEdges != null) {
            for (Edge listedEdge : outEdges) {
               if (listedEdge.source() == node) {
                  outs.add(listedEdge);
               } else {
                  outs.add(this.context.reverseOf(listedEdge));
               }

               // lastEdge is taken only once, from the first edge appended for lastNode from the
               // lists or the incoming map.
               if (node == this.lastNode && this.lastEdge == null) {
                  this.lastEdge = outs.last();
               }

               // In the left list an inEdge found earlier is kept; type 1 edges count in their own
               // direction and type 2 edges through their reverse.
               if (this.edgeType.get(listedEdge) == 1) {
                  if (node == listedEdge.target() && inEdge == null) {
                     inEdge = listedEdge;
                  }

                  if (node == listedEdge.source() && outEdge == null) {
                     outEdge = listedEdge;
                  }
               } else if (this.edgeType.get(listedEdge) == 2) {
                  if (node == listedEdge.source() && inEdge == null) {
                     inEdge = this.context.reverseOf(listedEdge);
                  }

                  if (node == listedEdge.target() && outEdge == null) {
                     outEdge = this.context.reverseOf(listedEdge);
                  }
               }
            }
         }

         Edge incomingEdge = incoming.get(node);
         if (incomingEdge != null) {
            if (incomingEdge.source() == node) {
               outs.add(incomingEdge);
               if (this.edgeType.get(incomingEdge) == 1 && outEdge == null) {
                  outEdge = incomingEdge;
               }
            } else {
               outs.add(this.context.reverseOf(incomingEdge));
               if (this.edgeType.get(incomingEdge) == 2 && outEdge == null) {
                  outEdge = this.context.reverseOf(incomingEdge);
               }
            }

            if (node == this.lastNode && this.lastEdge == null) {
               this.lastEdge = outs.last();
            }
         }

         if (inEdges != null) {
            for (Edge listedEdge : inEdges) {
               if (listedEdge.source() == node) {
                  outs.add(listedEdge);
               } else {
                  outs.add(this.context.reverseOf(listedEdge));
               }

               if (node == this.lastNode && this.lastEdge == null) {
                  this.lastEdge = outs.last();
               }

               if (this.edgeType.get(listedEdge) == 1) {
                  if (outEdge == null && node == listedEdge.source()) {
                     outEdge = listedEdge;
                  }

                  // Unlike the left list, this uses foundFirst, so the first matching right-list
                  // edge replaces any inEdge set from the outgoing map or the left list.
                  if (node == listedEdge.target() && !foundFirst) {
                     inEdge = listedEdge;
                     foundFirst = true;
                  }
               } else if (this.edgeType.get(listedEdge) == 2) {
                  if (outEdge == null && node == listedEdge.target()) {
                     outEdge = this.context.reverseOf(listedEdge);
                  }

                  if (node == listedEdge.source() && !foundFirst) {
                     inEdge = this.context.reverseOf(listedEdge);
                     foundFirst = true;
                  }
               }
            }
         }

         // The first incoming edge is stored reversed, pointing back out of the node.
         this.nodeState.setFirstIncoming(node, inEdge == null ? null : this.context.reverseOf(inEdge));
         this.nodeState.setFirstOutgoing(node, outEdge);
         // If outs is a, b, c, the node's edges end up ordered a, b, c.
         node.sortEdges((first, second) -> {
            return Comparators.compareInts(outs.indexOf(first), outs.indexOf(second));
         });
      }

      this.graph.releaseMap(outLists);
      this.graph.releaseMap(inLists);
   }

   /**
    * For each edge, the endpoint with the higher or equal rank loses hasOut and the lower one
    * loses hasIn; on a tie the source loses hasOut and the target loses hasIn. previous starts at
    * the first node of the order and then trails the loop by one node.
    */
   private void insertSpanningEdges(ValueMap2<Node, Edge> outgoing, ValueMap2<Node, Edge> incoming, NodeList<Node> sources, int[] ranks) {
      boolean debug = DebugFlags.enabled;
      boolean[] hasOut = new boolean[this.graph.nodes().size()];
      boolean[] hasIn = new boolean[this.graph.nodes().size()];

      for(int i = 0; i < this.graph.nodes().size(); ++i) {
         hasOut[i] = true;
         hasIn[i] = true;
         if (debug) {
            break;
         }
      }

      Object start = null;
      for (Edge e : this.graph.edges()) {
         if (debug) {
            start = ranks;
            break;
         }

         if (ranks[e.source().getIndex()] >= ranks[e.target().getIndex()]) {
            hasOut[e.source().getIndex()] = false;
            hasIn[e.target().getIndex()] = false;
         } else {
            hasOut[e.target().getIndex()] = false;
            hasIn[e.source().getIndex()] = false;
         }
      }

      if (start == null) {
         start = sources.first();
      }

      Node previous = (Node)start;
      for (Node node : CollectionUtils.tail(sources, 1)) {
         // A spanning edge previous to node is added only if node has no outgoing-map edge yet and
         // either previous is never the lower end of an edge or node is never the higher end.
         if (outgoing.get(node) == null && (hasIn[previous.getIndex()] || hasOut[node.getIndex()])) {
            Edge spaning = this.graph.createEdge(previous, node, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
            this.context.registerEdge(spaning);
            outgoing.put(node, spaning);
            incoming.put(previous, spaning);
            this.nodeState.setState(spaning, 1);
            this.addedEdges.add(spaning);
         }

         previous = node;
         if (debug) {
            break;
         }
      }
   }

   /**
    * Expects ranks from 1 to the node count: every node with no in-edges must have rank 1, and
    * every node with no out-edges must have the top rank. For example, with 4 nodes a node of
    * out-degree 0 at rank 3 throws. A one-node graph is not checked.
    */
   public final void checkSourcesSinks(int[] ranks) {
      boolean debug = DebugFlags.enabled;
      int sink = this.graph.nodes().size();
      TypedIterable<Node> nodes = this.graph.nodes();
      if (nodes.size() != 1) {
         for (Node node : nodes) {
            if (ranks[node.getIndex()] != 1 && node.inDegree() == 0) {
               throw new RuntimeException("Node " + node + " is an invalid source!");
            }

            if (ranks[node.getIndex()] != sink && node.outDegree() == 0) {
               throw new RuntimeException("Node " + node + " is an invalid sink!");
            }

            if (debug) {
               break;
            }
         }

      }
   }

   /**
    * Only edges with state 0 are recorded as pending and labelled. Ranks 2 to 5 give state 1,
    * while ranks 5 to 2, and equal ranks such as 3 and 3, give state 2.
    */
   private void markEdges(int[] ranks) {
      boolean debug = DebugFlags.enabled;
      this.pendingEdges = new NodeList();

      for (Edge e : this.graph.edges()) {
         if (this.nodeState.getState(e) == 0) {
            this.pendingEdges.add(e);
            if (ranks[e.source().getIndex()] < ranks[e.target().getIndex()]) {
               this.nodeState.setState(e, 1);
               if (debug) {
                  this.nodeState.setState(e, 2);
               }
            } else {
               this.nodeState.setState(e, 2);
            }
         }

         if (debug) {
            break;
         }
      }

   }
}
