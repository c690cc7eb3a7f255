/*
 * Clusters a graph's nodes in the Louvain style: each node moves to the neighboring group with the
 * largest positive modularity gain, and the groups are then collapsed into the nodes of a smaller
 * graph. LayoutSolver builds the edge weights and creates one SolverState, whose constructor and
 * optimize run the whole search; afterwards the state writes group indices, a cost, or a
 * ClusterStatistics hierarchy. SolverState keeps per-level snapshots of weights and groups so each
 * collapsed node can be traced back to its original nodes. Edge and node data live in arrays
 * indexed by Edge.getIndex() and Node.getIndex(), so they are valid only for the graph of the
 * current level.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Stopwatch;
import com.syvoto.ylafc.util.ValueHolder2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Groups the nodes of a graph by repeatedly moving single nodes to the neighboring group with the
 * best gain and then collapsing each group into one node of a new level.
 */
public final class LayoutSolver {
   static final NamedKey<ClusterStatistics> KEY = LayoutDataKeys.louvainAggregationInfo;
   /**
    * Time budget in milliseconds, compared in optimize with the Stopwatch the state stores in
    * timer; it starts at the largest duration.
    */
   private double stopMillis;
   private Stopwatch timer;

   public LayoutSolver() {
      this.stopMillis = Durations.MAX_DURATION.toMillis();
   }
   @Nonnull
   public final Duration getStopDuration() {
      return DurationUtils.fromMillis(this.stopMillis);
   }
   public final void setStopDuration(@Nonnull Duration value) {
      // Negative values are rejected, so zero is the smallest budget and stops the search after
      // its first node move.
      if (value.toMillis() < 0L) {
         throw new IllegalArgumentException("Negative stop duration: " + value);
      }
      this.stopMillis = value.toMillis();
   }
   /**
    * Returns the modularity that updateCost computed after optimizing; for a graph without edges
    * the state is never optimized and the cost stays 0.0.
    */
   final double computeCost(Graph graph, Cache<Node, Integer> nodeMap, Cache<Edge, Double> edgeMap) {
      SolverState state = this.createState(graph, edgeMap, nodeMap);
      return state.cost;
   }
   /**
    * Runs the search and, when clusterMap is given, first builds the ClusterStatistics tree; the
    * return value is the number of distinct indices written to nodeMap.
    */
   public final int assignRanks(Graph graph, Cache<Node, Integer> nodeMap, Cache<Edge, Double> edgeMap, Cache<Node, ClusterStatistics> clusterMap) {
      SolverState state = this.createState(graph, edgeMap, nodeMap);
      if (clusterMap != null) {
         state.finalizeRanks(graph, clusterMap);
      }
      return state.assignLevels(nodeMap);
   }
   /**
    * Buckets nodes by their nodeMap value, which must lie in 0..buckets-1; a bucket no node maps
    * to stays null. While Intersections.abortFlag is set, the array is returned empty.
    */
   static NodeList<Node>[] groupByIndex(Graph graph, Cache<Node, Integer> nodeMap, int buckets) {
      boolean interruptible = Intersections.abortFlag;
      NodeList[] groups = new NodeList[buckets];
      for (Node node : graph.getNodes()) {
         int index = nodeMap.get2(node);
         if (interruptible) {
            return groups;
         }
         if (groups[index] == null) {
            groups[index] = new NodeList<Node>();
         }
         groups[index].add(node);
         if (!interruptible) continue;
         break;
      }
      return groups;
   }
   /**
    * Builds summed edge weights and one optimized SolverState; every loop here and in SolverState
    * exits early while Intersections.abortFlag is set.
    */
   private SolverState createState(Graph graph, Cache<Edge, Double> input, Cache<Node, Integer> nodeMap) {
      boolean interruptible = Intersections.abortFlag;
      GraphEditor editor = new GraphEditor(graph);
      // Self-loop edges are handed to the editor before weighting, and editor.clear() is called
      // once the state is built.
      editor.addEdges(CollectionUtils.filter((Iterable) graph.getEdges(), (Function<Edge, Boolean>) edge -> edge.isSelfLoop()));
      // With no edges, every node becomes its own group; input is never read on this path, so a
      // null input is accepted.
      if (graph.getEdges().size() == 0) {
         SolverState state = new SolverState(this, graph, input);
         LayoutSolver.initNodeInfos(graph, state);
         editor.clear();
         if (!interruptible) {
            return state;
         }
      }
      Cache weights = graph.createEdgeCache(Double.class, 0.0);
      Cache groups = NodeGrouping.groupEdges(graph, true);
      for (Edge edge : graph.getEdges()) {
         // Edges without a group in the result of groupEdges keep their input weight, or 1.0 when
         // input is null.
         if (groups == null || groups.get2(edge) == null) {
            weights.put2(edge, input != null ? input.get2(edge) : Double.valueOf(1.0));
         } else {
            // A grouped edge sums its own weight with those of its members; when input is null or
            // this edge's input is 0.0, every term counts as 1.0. For example, with null input and
            // two members, the weight is 1 + 1 + 1 = 3.
            weights.put2(edge, input == null || input.get2(edge) == 0.0 ? 1.0 : input.get2(edge));
            for (Edge member : (NodeList<Edge>) groups.get2(edge)) {
               if (interruptible) break;
               double toAdd = input == null || input.get2(edge) == 0.0 ? 1.0 : input.get2(member);
               weights.put2(edge, (Double) weights.get2(edge) + toAdd);
               editor.addEdge(member);
            }
         }
         if (!interruptible) continue;
         break;
      }
      SolverState state = new SolverState(this, graph, weights);
      state.optimize();
      editor.clear();
      // Every node is reset to -1 here; assignLevels overwrites these values afterwards when
      // called through assignRanks.
      if (nodeMap != null) {
         for (Node node : graph.getNodes()) {
            nodeMap.put2(node, -1);
            if (interruptible) {
               return state;
            }
         }
      }
      // SolverState has already copied the weights into its own arrays, so the cache is no longer
      // read.
      graph.disposeEdgeCache(weights);
      return state;
   }
   private static void initNodeInfos(Graph graph, SolverState state) {
      boolean interruptible = Intersections.abortFlag;
      for (Node node : graph.getNodes()) {
         NodeInfo info = new NodeInfo();
         info.addNode(node);
         state.nodeList.add(info);
         if (!interruptible) continue;
         break;
      }
   }

   /**
    * Search state for one level. The arrays are indexed by the current graph's edge or node index,
    * and the maps keyed by level keep the snapshots that addLevel and assignLevels read.
    */
   private static final class SolverState {
      private Graph graph;
      private NodeInfo[] nodeInfos;
      private double[] edgeWeights;
      /**
       * Weighted degree of each node; a self-loop is counted once.
       */
      private double[] nodeSums;
      /**
       * Half the weight of each node's self-loops, which is the share a node adds to its group's
       * internal weight.
       */
      private double[] nodeHalfSums;
      /**
       * Sum of all edge weights with self-loops at half weight, the m of the modularity formula.
       */
      private double totalWeight;
      final ArrayList<NodeInfo> nodeList;
      private int level;
      private final HashMap<Integer, double[]> edgeWeightsByLevel;
      private final HashMap<Integer, List<NodeInfo>> nodeListsByLevel;
      private final HashMap<Integer, NodeInfo[]> nodeInfosByLevel;
      /**
       * Maps each collapsed node to the previous-level NodeInfo entries of its members, so
       * initNodes can gather their original nodes.
       */
      private final DefaultHashMap<Object, List<NodeInfo>> cache;
      double cost;
      private final LayoutSolver owner;

      SolverState(LayoutSolver owner, Graph graph, Cache<Edge, Double> edgeMap) {
         this.owner = owner;
         this.graph = graph;
         this.nodeList = new ArrayList();
         this.edgeWeightsByLevel = new HashMap();
         this.nodeListsByLevel = new HashMap();
         this.nodeInfosByLevel = new HashMap();
         this.level = 0;
         this.cache = new DefaultHashMap<>((Class) List.class, null);
         this.cost = 0.0;
         this.initialize(edgeMap);
      }
      /**
       * The order matters: initNodes needs edgeWeights, and initEdgeLengths needs the single-node
       * groups that initNodes creates.
       */
      private void initialize(Cache<Edge, Double> edgeMap) {
         this.computeEdgeWeights(edgeMap);
         this.initNodes();
         this.initEdgeLengths();
      }
      /**
       * Self-loops are added to the sum only in the in-edge pass and skipped among out-edges. For
       * example, an in-edge of 2, an out-edge of 3 and a self-loop of 4 give a sum of 9 and a half
       * sum of 2.
       */
      private void computeNodeWeights(Node node) {
         boolean interruptible = Intersections.abortFlag;
         double sum = 0.0;
         double sumHalf = 0.0;
         for (Edge edge : node.getInEdges()) {
            double w = this.edgeWeights[edge.getIndex()];
            sum += w;
            boolean directed = edge.isSelfLoop();
            if (interruptible) {
               if (directed) {
                  return;
               }
               break;
            }
            if (directed) {
               sumHalf += w * 0.5;
            }
         }
         for (Edge edge : node.getOutEdges()) {
            if (interruptible) {
               return;
            }
            if (edge.isSelfLoop()) continue;
            sum += this.edgeWeights[edge.getIndex()];
         }
         this.nodeSums[node.getIndex()] = sum;
         this.nodeHalfSums[node.getIndex()] = sumHalf;
      }
      /**
       * Collapses every non-empty group into one node of a fresh graph and reinitializes the state
       * on it; nodeInfos is filled by new node index, which relies on the new nodes being numbered
       * 0..nodecount-1 in creation order.
       */
      private void addLevel() {
         boolean interruptible = Intersections.abortFlag;
         ++this.level;
         this.nodeListsByLevel.put(this.level, this.nodeList);
         DefaultHashMap<Node, Node> ngs = new DefaultHashMap<Node, Node>(Node.class, null);
         Graph ng = Graph.createEmpty();
         // The weights of the graph being collapsed, stored under the previous level by
         // computeEdgeWeights.
         double[] previousWeights = this.edgeWeightsByLevel.get(this.level - 1);
         Cache nw = ng.createEdgeCache(Double.class, 0.0);
         NodeInfo[] previousNodeInfos = this.nodeInfosByLevel.get(this.level - 1);
         int nodecount = 0;
         for (NodeInfo info : this.nodeList) {
            int size = info.members.size();
            if (!interruptible) {
               if (size <= 0) continue;
               ++nodecount;
               continue;
            }
            break;
         }
         this.nodeInfos = new NodeInfo[nodecount];
         for (NodeInfo info : this.nodeList) {
            int size = info.members.size();
            if (interruptible) break;
            if (size > 0) {
               Node newNode = ng.createNode((Node) null, (Rectangle) null);
               this.nodeInfos[newNode.getIndex()] = info;
               ArrayList<NodeInfo> previousInfos = new ArrayList<NodeInfo>();
               for (Node original : info.members) {
                  if (interruptible) break;
                  if (previousNodeInfos != null) {
                     // The snapshot holds each node's single-node group from before the moves, and
                     // its nodes list names the original nodes that node stands for.
                     previousInfos.add(previousNodeInfos[original.getIndex()]);
                  }
                  ngs.put(original, newNode);
                  if (!interruptible) continue;
                  break;
               }
               this.cache.put(newNode, previousInfos);
            }
            if (!interruptible) continue;
            break;
         }
         for (Edge edge : this.graph.getEdges()) {
            Node source = ngs.get(edge.getSource());
            Node target = ngs.get(edge.getTarget());
            // Edges between the same two groups merge into one, whatever their direction, because
            // findEdge looks both ways.
            Edge ne = this.findEdge(source, target);
            if (interruptible) {
               return;
            }
            if (ne == null) {
               ne = ng.createEdge(source, target, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            }
            double w = previousWeights[edge.getIndex()];
            // An internal edge becomes part of a self-loop at double weight, which cancels the
            // halving applied to self-loops in totalWeight. For example, internal edges of 1 and 2
            // give a self-loop of 6, which counts as 3 there, as before.
            if (source.equals(target) && !edge.isSelfLoop()) {
               w *= 2.0;
            }
            nw.put2(ne, (Double) nw.get2(ne) + w);
            if (!interruptible) continue;
            break;
         }
         this.graph = ng;
         this.initialize(nw);
      }
      private Edge findEdge(Node e, Node f) {
         Edge ne = e.getEdgeTo(f);
         return ne != null ? ne : f.getEdgeTo(e);
      }
      private void computeEdgeWeights(Cache<Edge, Double> edgeMap) {
         boolean interruptible = Intersections.abortFlag;
         this.totalWeight = 0.0;
         // The array is sized by edge count, so edge indices must be dense from 0.
         this.edgeWeights = new double[this.graph.getEdges().size()];
         for (Edge edge : this.graph.getEdges()) {
            double w = edgeMap.get2(edge);
            this.edgeWeights[edge.getIndex()] = w;
            if (interruptible) return;
            if (edge.isSelfLoop()) {
               w *= 0.5;
            }
            this.totalWeight += w;
            if (!interruptible) continue;
            break;
         }
         // Kept per level so that the next addLevel can read these weights by the old edge
         // indices.
         this.edgeWeightsByLevel.put(this.level, this.edgeWeights);
      }
      private void initNodes() {
         boolean interruptible = Intersections.abortFlag;
         this.nodeList.clear();
         int nodeCount = this.graph.getNodes().size();
         this.nodeSums = new double[nodeCount];
         this.nodeHalfSums = new double[nodeCount];
         this.nodeInfos = new NodeInfo[nodeCount];
         for (Node node : this.graph.getNodes()) {
            NodeInfo info = new NodeInfo();
            info.addNode(node);
            this.nodeInfos[node.getIndex()] = info;
            this.nodeList.add(info);
            if (interruptible) return;
            // At level 0 a group stands for its own node; at higher levels it gathers the original
            // nodes of every previous group that was merged into this node.
            if (this.level == 0) {
               info.nodes.add(node);
            } else {
               for (NodeInfo previousInfo : this.cache.get(node)) {
                  info.nodes.addAll(previousInfo.nodes);
                  if (interruptible) break;
               }
            }
            this.computeNodeWeights(node);
            if (!interruptible) continue;
            break;
         }
         // The clone keeps each node's single-node group, because optimize overwrites nodeInfos
         // slots as nodes move.
         this.nodeInfosByLevel.put(this.level, this.nodeInfos.clone());
         this.nodeListsByLevel.put(this.level, ArrayLists.copyOf(this.nodeList));
      }
      private void updateCost() {
         boolean interruptible = Intersections.abortFlag;
         double c = 0.0;
         for (NodeInfo info : this.nodeList) {
            if (interruptible) break;
            if (this.totalWeight > 0.0 && info.members.size() > 0) {
               // The modularity term for each non-empty group is internal weight divided by m
               // minus the square of degree sum divided by 2m.
               c += info.weightSum / this.totalWeight - Math.pow(info.totalEdgeWeight / (2.0 * this.totalWeight), 2.0);
            }
            if (!interruptible) continue;
            break;
         }
         this.cost = c;
      }
      /**
       * Repeats local-move passes; a pass in which a node changes group is followed by addLevel,
       * and the next pass runs on the collapsed graph. The loops end once no node changes group,
       * or when the time budget is spent or the helper reports cancellation.
       */
      final void optimize() {
         boolean interruptible = Intersections.abortFlag;
         boolean optimizing = true;
         this.owner.timer = new Stopwatch();
         GraphHelper helper = this.graph.getDataRegistry().getHelper();
         while (optimizing) {
            optimizing = false;
            if (interruptible) {
               return;
            }
            boolean localOptimizing = true;
            while (localOptimizing) {
               if (interruptible) {
                  this.updateCost();
                  return;
               }
               localOptimizing = false;
               for (Node node : this.graph.getNodes()) {
                  NodeInfo currentInfo = this.nodeInfos[node.getIndex()];
                  NodeInfo newInfo = currentInfo;
                  // Clears a stale link weight, so that removal subtracts nothing when no neighbor
                  // shares the node's group.
                  currentInfo.position = 0.0;
                  // Must run before removeFromNode, because removal subtracts the link weight that
                  // this call leaves in currentInfo.position.
                  NodeInfo[] neighborInfos = this.getNeighborInfos(node);
                  this.removeFromNode(node, currentInfo, currentInfo.position);
                  // The gain starts at zero, so a node leaves its group only for a strictly
                  // positive gain.
                  double curQ = 0.0;
                  if (interruptible) break;
                  for (NodeInfo neighborInfo : neighborInfos) {
                     if (interruptible) break;
                     // the neighbor array is only filled up to the first null entry
                     if (neighborInfo == null) break;
                     double position = neighborInfo.position;
                     double nodeSum = this.nodeSums[node.getIndex()];
                     // The gain is the link weight to the group minus its degree sum times the
                     // node's degree over 2m. For example, with link 2, degree sum 4, degree 5 and
                     // m 10, the gain is 2 − 20/20 = 1.
                     double q = neighborInfo == currentInfo
                           ? (interruptible ? position - neighborInfo.totalEdgeWeight * nodeSum / (this.totalWeight * 2.0)
                           : position - neighborInfo.totalEdgeWeight * nodeSum / (this.totalWeight * 2.0))
                           : position - neighborInfo.totalEdgeWeight * nodeSum / (this.totalWeight * 2.0);
                     if (q > curQ) {
                        curQ = q;
                        newInfo = neighborInfo;
                     }
                     if (!interruptible) continue;
                     break;
                  }
                  // Staying in the old group re-adds the node with the link weight removed
                  // above.
                  this.addToNode(node, newInfo, newInfo.position);
                  // Any move triggers another pass and a collapse.
                  if (newInfo != currentInfo) {
                     localOptimizing = true;
                  }
                  if (this.owner.timer.elapsed() > this.owner.stopMillis || helper.isCancelled() || interruptible) break;
               }
               optimizing = localOptimizing || optimizing;
               if (this.owner.timer.elapsed() > this.owner.stopMillis || helper.isCancelled() && !interruptible) break;
               if (optimizing) {
                  this.addLevel();
                  if (interruptible) break;
               }
            }
            if (!interruptible) continue;
            break;
         }
         this.updateCost();
      }
      /**
       * The first pass resets the link weight and visited flag of each neighbor group and counts
       * the non-loop edges. The second pass adds each edge weight to its group's position and
       * records each group once, so parallel edges add up and the array can end in null slots.
       */
      private NodeInfo[] getNeighborInfos(Node node) {
         boolean interruptible = Intersections.abortFlag;

         int count = 0;
         int index = 0;
         for (Edge edge : node.getAllEdges()) {
            boolean directed = edge.isSelfLoop();
            if (interruptible) {
               index = directed ? 1 : 0;
               break;
            }
            if (!directed) {
               NodeInfo nbr = this.nodeInfos[edge.getOpposite(node).getIndex()];
               nbr.position = 0.0;
               nbr.visited = false;
               ++count;
            }
         }
         NodeInfo[] neighbors = new NodeInfo[count];
         for (Edge edge : node.getAllEdges()) {
            if (!edge.isSelfLoop()) {
               NodeInfo nbr = this.nodeInfos[edge.getOpposite(node).getIndex()];
               nbr.position += this.edgeWeights[edge.getIndex()];
               if (!nbr.visited) {
                  neighbors[index++] = nbr;
                  nbr.visited = true;
               }
            }
            if (interruptible) break;
         }
         return neighbors;
      }
      /**
       * Adds the node's degree to the group's degree sum, and its link weight plus half its
       * self-loops to the internal weight; this is the reverse of removeFromNode.
       */
      private void addToNode(Node node, NodeInfo info, double position) {
         this.nodeInfos[node.getIndex()] = info;
         info.totalEdgeWeight += this.nodeSums[node.getIndex()];
         info.weightSum = info.weightSum + position + this.nodeHalfSums[node.getIndex()];
         info.addNode(node);
      }
      private void removeFromNode(Node node, NodeInfo info, double position) {
         info.totalEdgeWeight -= this.nodeSums[node.getIndex()];
         info.weightSum = info.weightSum - position - this.nodeHalfSums[node.getIndex()];
         // The slot stays null until addToNode places the node again.
         this.nodeInfos[node.getIndex()] = null;
         info.removeNode(node);
      }
      /**
       * Each node is still alone in its group, so both ends share a group only for a self-loop.
       * Afterwards each group's degree sum equals nodeSums of its node and its internal weight
       * equals nodeHalfSums.
       */
      private void initEdgeLengths() {
         boolean interruptible = Intersections.abortFlag;
         for (Edge edge : this.graph.getEdges()) {
            double ew = this.edgeWeights[edge.getIndex()];
            NodeInfo srcInfo = this.nodeInfos[edge.getSource().getIndex()];
            NodeInfo dstInfo = this.nodeInfos[edge.getTarget().getIndex()];
            if (srcInfo == dstInfo) {
               srcInfo.weightSum += ew / 2.0;
               if (interruptible) {
                  dstInfo.totalEdgeWeight += ew;
               }
            } else {
               dstInfo.totalEdgeWeight += ew;
            }
            srcInfo.totalEdgeWeight += ew;
            if (!interruptible) continue;
            break;
         }
      }
      /**
       * Gives one index to each entry of the list stored for level − 1 and writes it to all of
       * that entry's original nodes. For example, entries {a, b} and {c} give a and b 0 and c 1,
       * and the method returns 2. At level 0 no list exists under −1, so each node gets its own
       * index.
       */
      final int assignLevels(Cache<Node, Integer> nodeMap) {
         boolean interruptible = Intersections.abortFlag;
         ValueHolder2<List<NodeInfo>> h = new ValueHolder2<>(null);
         MapLookup.tryGet(this.nodeListsByLevel, this.level - 1, h);
         int i = 0;
         if (h.value != null) {
            for (NodeInfo info : h.value) {
               if (interruptible) {
                  return i;
               }
               for (Node node : info.nodes) {
                  nodeMap.put2(node, i);
                  if (interruptible) break;
               }
               ++i;
            }
            if (!interruptible) {
               return i;
            }
         }
         for (Node node : this.graph.getNodes()) {
            nodeMap.put2(node, i++);
            if (!interruptible) continue;
            break;
         }
         return i;
      }
      /**
       * Builds a ClusterStatistics tree: each node gets a leaf in map, and each group of levels 1
       * through level − 1 becomes a new parent. The node cache tracks each node's highest element
       * so far.
       */
      final void finalizeRanks(Graph graph, Cache<Node, ClusterStatistics> map) {
         boolean interruptible = Intersections.abortFlag;
         Cache<Node, ClusterStatistics> cache = graph.createNodeCache(ClusterStatistics.class, null);
         for (Node node : graph.getNodes()) {
            ClusterStatistics ns = new ClusterStatistics(null);
            map.put2(node, ns);
            cache.put2(node, ns);
            if (!interruptible) continue;
            break;
         }
         int largest = 0;
         for (int level = 1; level < this.level; ++level) {
            List<NodeInfo> nis = this.nodeListsByLevel.get(level);
            if (interruptible) {
               return;
            }
            if (nis == null && !interruptible) continue;
            for (NodeInfo info : nis) {
               largest = Math.max(largest, info.nodes.size());
               ClusterStatistics stats = new ClusterStatistics(null, true);
               for (Node node : info.nodes) {
                  ClusterStatistics oldStats = cache.get2(node);
                  ClusterStatistics parent = oldStats.getParent();
                  // Nodes that were grouped together share the same stats object, so only the
                  // first of them attaches it and the parent check keeps each one from being
                  // attached twice.
                  if (parent == null) {
                     oldStats.attachTo(stats);
                  }
                  cache.put2(node, stats);
                  if (!interruptible) continue;
                  break;
               }
               if (!interruptible) continue;
               break;
            }
         }
         // When no group covers every node, a root gathers all remaining parentless tops into one
         // tree.
         if (largest < graph.getNodes().size()) {
            ClusterStatistics root = new ClusterStatistics(null, true);
            for (Node node : graph.getNodes()) {
               ClusterStatistics stats = cache.get2(node);
               if (interruptible) {
                  return;
               }
               if (stats.getParent() == null) {
                  stats.attachTo(root);
               }
               if (!interruptible) continue;
               break;
            }
         }
         graph.disposeNodeMap(cache);
      }
   }

   /**
    * One group at the current level, with its modularity bookkeeping.
    */
   static final class NodeInfo {
      /**
       * Current-level nodes in the group, changed by addNode and removeNode during moves.
       */
      NodeList<Node> members = new NodeList();
      /**
       * Internal weight: half of each self-loop plus the link weights added as nodes join.
       */
      double weightSum = 0.0;
      /**
       * Sum of the weighted degrees of the members.
       */
      double totalEdgeWeight;
      /**
       * Original level-0 nodes that this group stands for, filled once in initNodes.
       */
      NodeList<Node> nodes;
      /**
       * Link weight from the node being moved into this group, set by getNeighborInfos.
       */
      double position = 0.0;
      /**
       * Marks the group as already collected during one getNeighborInfos call.
       */
      boolean visited;

      NodeInfo() {
         this.nodes = new NodeList();
      }
      public final void addNode(Node node) {
         this.members.add(node);
      }
      public final void removeNode(Node node) {
         this.members.remove(node);
      }
   }
}
