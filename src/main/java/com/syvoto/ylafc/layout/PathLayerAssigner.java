/*
 * Assigns each edge a numeric score in a caller-supplied edge cache. In RANDOM mode the score is a
 * seeded random number. Otherwise it is an edge betweenness value built by a breadth-first search
 * from each pivot, followed by a reverse pass that accumulates dependencies. PIVOT mode samples
 * the pivots, and LOCAL mode caps how deep the search enqueues nodes. computeWeighted stores a
 * node-rank cache in a field for the duration of one run, so that only nodes with a positive rank
 * take part.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.annotation.Nonnull;

class PathLayerAssigner {
   /**
    * Only read in LOCAL mode, as the deepest level whose nodes are still enqueued; the setter
    * keeps it above 1.
    */
   private int maxPathLength;
   /**
    * A fixed seed makes random scores and pivot samples repeat from run to run for the same node
    * order.
    */
   private static final long SEED = 1234L;
   private NodeOrderingMode mode = NodeOrderingMode.DEFAULT;
   private boolean balanced;
   /**
    * Non-null only inside computeWeighted; while null, isSelectable accepts every node.
    */
   private Cache<Node, Integer> nodeRanks;

   /**
    * Defaults are DEFAULT mode, a path length cap of 10 and unbalanced accumulation.
    */
   PathLayerAssigner() {
      this.setMode(NodeOrderingMode.DEFAULT);
      this.setMaxPathLength(10);
      this.setBalanced(false);
   }

   private void assignRandomValues(Graph graph, NodeList<Node> nodes, Cache<Edge, Double> weights) {
      boolean alternate = Intersections.abortFlag;
      Random random = new Random(SEED);
      // The array is sized by the whole graph's node count rather than the list's, so any endpoint
      // can be looked up, listed or not; unlisted nodes read false.
      Cache<Node, Boolean> selectedMap = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.getNodes().size()], false));
      Iterator iterator = nodes.iterator();

      while (iterator.hasNext()) {
         Node node = (Node) iterator.next();
         // The first pass marks every listed node before any edge is scored, so an edge to a node
         // later in the list is already seen as eligible.
         selectedMap.put(node, true);
         if (alternate) {
            break;
         }
      }

      if (!alternate) {
         iterator = nodes.iterator();
      }

      boolean proceed = iterator.hasNext();

      nodeLoop:
      while (proceed) {
         Node node = (Node) iterator.next();

         for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
            // The checked endpoint is the other end of the edge, so only edges between listed
            // nodes get a value. A listed node is unmarked after its out-edges, so each such
            // edge is drawn once.
            proceed = selectedMap.get(outEdge.target());
            if (alternate) {
               continue nodeLoop;
            }

            if (proceed) {
               weights.put(outEdge, random.nextDouble());
            }
         }

         // Unmarking must come between the out-edge and in-edge loops; moving it would let an edge
         // between two listed nodes be drawn twice or not at all.
         selectedMap.put(node, false);

         for (Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
            proceed = selectedMap.get(inEdge.source());
            if (alternate) {
               continue nodeLoop;
            }

            if (proceed) {
               weights.put(inEdge, random.nextDouble());
            }
         }

         if (alternate) {
            return;
         }

         proceed = iterator.hasNext();
      }
   }

   // Breadth-first search from each pivot counts the shortest paths, then the
   // dependencies are accumulated back along the predecessor edges.
   private void accumulateBetweenness(Graph graph, NodeList<Node> nodes, Cache<Edge, Double> weights) {
      // Indexed by Node.getIndex, so it has one slot per graph node; slots are refilled for the
      // listed nodes at the start of every pivot.
      boolean alternate = Intersections.abortFlag;
      NodeState[] nodeStates = new NodeState[graph.getNodes().size()];
      // Zeroes every edge between selectable nodes first, because the reverse pass adds to
      // weights.get(edge) and needs a starting value.
      this.propagateValue(nodes, weights, 0.0D);
      GraphHelper helper = graph.getDataRegistry().getContext();
      // The pivots are the full list except in PIVOT mode, where they are a sample; the scores are
      // then partial sums over the sampled sources only.
      Iterator pivots = this.selectPivots(nodes).iterator();

      pivotLoop:
      while (true) {
         Iterator iterator = pivots;

         nextPivot:
         while (iterator.hasNext()) {
            Node source = (Node) pivots.next();
            helper.refresh();
            // A pivot whose rank is not positive is skipped without a search.
            if (!this.isSelectable(source) && !alternate) {
               continue pivotLoop;
            }

            // Nodes are pushed onto the front as they leave the queue and later polled from the
            // front, so the reverse pass sees them in order of non-increasing depth.
            ArrayDeque<Node> unflooded = new ArrayDeque<Node>();
            for (Node node : nodes) {
               // States are rebuilt per pivot so the path counts, depths and dependencies of the
               // previous source do not leak into this one.
               nodeStates[node.getIndex()] = new NodeState(node);
               if (alternate) {
                  continue pivotLoop;
               }
            }

            NodeList<Node> flooded = new NodeList();
            flooded.add(source);
            NodeState sourceState = nodeStates[source.getIndex()];
            // The source counts as one path of length zero; every other count is summed from it.
            sourceState.pathCount = 1.0D;
            sourceState.depth = 0;

            int remaining = flooded.size;

            queueLoop:
            while (remaining != 0) {
               Node node = flooded.poll();
               unflooded.push(node);
               NodeState currentState = nodeStates[node.getIndex()];
               iterator = node.getIncidentEdges().iterator();
               if (alternate) {
                  continue nextPivot;
               }

               Iterator edges = iterator;
               while (edges.hasNext()) {
                  Edge incidentEdge = (Edge) edges.next();
                  Node opposite = incidentEdge.opposite(node);
                  // This reuses the loop variable to hold the selectability test; it is reset to
                  // the queue size after the edge loop, so the queue loop still ends only when the
                  // queue is empty.
                  remaining = this.isSelectable(opposite) ? 1 : 0;
                  if (alternate) {
                     continue queueLoop;
                  }

                  if (remaining == 0) {
                     continue;
                  }

                  NodeState adjState = nodeStates[opposite.getIndex()];
                  // A negative depth means the node has not been reached yet, since NodeState
                  // starts it at Integer.MIN_VALUE.
                  if (adjState.depth < 0) {
                     adjState.depth = currentState.depth + 1;
                     // In LOCAL mode with a cap of 10, a node first reached at depth 11 gets its
                     // depth and path count but is never enqueued. It therefore never reaches the
                     // stack, and its predecessor edges get no dependency.
                     if (this.getMode() != NodeOrderingMode.LOCAL || adjState.depth <= this.getMaxPathLength()) {
                        flooded.add(adjState.getNode());
                     }
                  }

                  // Only edges that lead exactly one level deeper lie on shortest paths. Edges
                  // within a level or back toward the source add nothing. A node reached from two
                  // parents that each have a count of 1 ends with a count of 2.
                  if (adjState.depth == currentState.depth + 1) {
                     adjState.pathCount += currentState.pathCount;
                     adjState.predecessorEdges.add(incidentEdge);
                  }
               }

               remaining = flooded.size;
            }

            int pending = unflooded.size();

            stackLoop:
            while (pending != 0) {
               // Polling from the front of the deque pops the most recently pushed node, so each
               // node's dependency is complete before it is passed to its predecessors.
               Node node = unflooded.poll();
               NodeState currentState = nodeStates[node.getIndex()];
               iterator = currentState.predecessorEdges.iterator();
               if (alternate) {
                  continue nextPivot;
               }

               Iterator edges = iterator;
               while (edges.hasNext()) {
                  Edge predecessorEdge = (Edge) edges.next();
                  Node predecessor = predecessorEdge.opposite(node);
                  NodeState predecessorState = nodeStates[predecessor.getIndex()];
                  // As with the queue loop, the variable is overwritten by the balanced flag here
                  // and restored to the stack size after the edge loop.
                  pending = this.isBalanced() ? 1 : 0;
                  if (alternate) {
                     continue stackLoop;
                  }

                  if (pending != 0) {
                     // Balanced mode passes the full dependency plus one to every predecessor and
                     // weights the edge by the predecessor's path count. Nothing is divided by
                     // this node's path count.
                     double increment = currentState.dependency + 1.0D;
                     predecessorState.dependency += increment;
                     weights.put(predecessorEdge, weights.get(predecessorEdge) + increment * predecessorState.pathCount);
                  } else {
                     double factor;
                     if (currentState.pathCount > 0.0D) {
                        // The unbalanced share splits the dependency in proportion to paths. For a
                        // node with 2 shortest paths, dependency 0 and a predecessor with a count
                        // of 1, the share is (0+1)*1/2 = 0.5 for each predecessor edge.
                        factor = (currentState.dependency + 1.0D) * predecessorState.pathCount / currentState.pathCount;
                     } else {
                        factor = 0.0D;
                     }

                     predecessorState.dependency += factor;
                     weights.put(predecessorEdge, weights.get(predecessorEdge) + factor);
                  }
               }

               pending = unflooded.size();
            }

            if (alternate) {
               return;
            }

            continue pivotLoop;
         }

         return;
      }
   }

   /**
    * Scores over every node in the graph, using whatever rank filter is current; the field is null
    * outside computeWeighted.
    */
   final void computeCentrality(Graph graph, Cache<Edge, Double> edgeCentrality) {
      NodeList<Node> nodes = CollectionUtils2.collect(Node.class, graph.getNodes());
      this.runStrategy(graph, nodes, edgeCentrality);
   }

   /**
    * When the graph has no edges or the node list is empty, nothing is written to the weights.
    */
   final void runStrategy(Graph graph, NodeList<Node> nodes, Cache<Edge, Double> weights) {
      if (graph.getEdges().size() != 0 && nodes.size != 0) {
         // RANDOM mode returns after the random pass, so no betweenness is computed unless
         // Intersections.abortFlag is set.
         if (this.getMode() == NodeOrderingMode.RANDOM) {
            this.assignRandomValues(graph, nodes, weights);
            if (!Intersections.abortFlag) {
               return;
            }
         }

         this.accumulateBetweenness(graph, nodes, weights);
      }
   }

   /**
    * The ranks apply only for this call. Nodes with a rank of zero or less are skipped as pivots,
    * endpoints and search targets.
    */
   final void computeWeighted(Graph graph, NodeList<Node> nodes, Cache<Node, Integer> nodeRanks, Cache<Edge, Double> weights) {
      if (graph.getEdges().size() != 0 && nodes.size != 0) {
         this.nodeRanks = nodeRanks;
         this.runStrategy(graph, nodes, weights);
         this.nodeRanks = null;
      }
   }

   final void setMode(@Nonnull NodeOrderingMode mode) {
      this.mode = mode;
      switch(mode) {
      default:
      }

   }

   @Nonnull
   final NodeOrderingMode getMode() {
      return this.mode;
   }

   final int getMaxPathLength() {
      return this.maxPathLength;
   }

   final void setMaxPathLength(int maxPathLength) {
      // For example, 1 is rejected and 2 is accepted.
      if (maxPathLength <= 1) {
         throw new IllegalArgumentException("Maximum path length must be greater than 1.");
      } else {
         this.maxPathLength = maxPathLength;
         if (Intersections.abortFlag) {
            throw new IllegalArgumentException("Maximum path length must be greater than 1.");
         }
      }
   }

   final boolean isBalanced() {
      return this.balanced;
   }

   final void setBalanced(boolean balanced) {
      this.balanced = balanced;
   }

   protected final boolean isSelectable(Node node) {
      // A rank must be strictly positive; a rank of 0 excludes the node.
      return this.nodeRanks == null || this.nodeRanks.get(node) > 0;
   }

   /**
    * Writes val to every in- and out-edge of a selectable listed node whose other end is also
    * selectable. The other end does not have to be listed.
    */
   protected final void propagateValue(NodeList<Node> nodes, Cache<Edge, Double> weights, double val) {
      boolean alternate = Intersections.abortFlag;
      Iterator iterator = nodes.iterator();
      boolean proceed = iterator.hasNext();

      nodeLoop:
      while (proceed) {
         Node node = (Node) iterator.next();
         if (this.isSelectable(node) || alternate) {
            for (Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
               proceed = this.isSelectable(inEdge.opposite(node));
               if (alternate) {
                  continue nodeLoop;
               }

               if (proceed) {
                  weights.put(inEdge, val);
               }
            }

            for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
               proceed = this.isSelectable(outEdge.opposite(node));
               if (alternate) {
                  continue nodeLoop;
               }

               if (proceed) {
                  weights.put(outEdge, val);
               }
            }

            if (alternate) {
               return;
            }
         }

         proceed = iterator.hasNext();
      }
   }

   protected final NodeList<Node> selectPivots(NodeList<Node> allNodes) {
      boolean alternate = Intersections.abortFlag;
      if (this.getMode() != NodeOrderingMode.PIVOT) {
         return allNodes;
      } else {
         Random rnd = new Random(SEED);
         NodeList pivots = new NodeList();
         ArrayList<Node> nodes = ArrayLists.copyOfIterable(allNodes);
         // The pivot count is ten times log2 of the node count, rounded, and never more than the
         // node count. For 100 nodes this is round(66.44) = 66; for 8 nodes, 30 is cut to 8; a
         // single node gives 0 pivots.
         int noPivots = Math.min(allNodes.size(), (int)Math.round(Math.log((double)allNodes.size()) / Math.log(2.0D) * 10.0D));

         for(int i = 0; i < noPivots; ++i) {
            // Sampling is without replacement: the chosen slot is filled with the last element, or
            // the last element is simply dropped, so the list shrinks by one per pick.
            int index = rnd.nextInt(nodes.size());
            if (alternate) {
               return pivots;
            }

            pivots.add(nodes.get(index));
            if (index == nodes.size() - 1) {
               nodes.remove(nodes.size() - 1);
            } else {
               nodes.set(index, ListUtils.removeLast(nodes));
            }
         }

         return pivots;
      }
   }

   /**
    * Per-pivot search state for one node: its depth, its shortest-path count, its accumulated
    * dependency and the edges it was reached by at depth minus one.
    */
   private static final class NodeState {
      final NodeList<Edge> predecessorEdges;
      int depth;
      double dependency;
      double pathCount;
      private final Node node;

      NodeState(Node node) {
         this.node = node;
         this.dependency = 0.0D;
         this.pathCount = 0.0D;
         // The minimum int marks the node as unvisited for the depth < 0 test.
         this.depth = Integer.MIN_VALUE;
         this.predecessorEdges = new NodeList();
      }

      final Node getNode() {
         return this.node;
      }
   }
}
