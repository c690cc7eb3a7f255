package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.EdgeDirection;
import com.syvoto.ylafc.graph2.Flags;
import com.syvoto.ylafc.graph2.SeparationPolicy;
import com.syvoto.ylafc.graph2.SimilarityKind;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;

import javax.annotation.Nonnull;

class UniformClustering implements EdgeAcceptor {

  /**
   * Optional delegate whose verdict gates clustering; null means every config is accepted.
   */
  private EdgeAcceptor core;
  /**
   * Set only by accept; once set, needsRefinement asks this config for remaining time and ignores
   * startTime and timeLimit.
   */
  private SearchConfig lastResult;
  /**
   * Reset at the start of each doClustering run, so the time limit is measured from there.
   */
  private Instant startTime = Instant.now();
  /**
   * Looked up from the input graph at the start of each run; null turns off every key-based check
   * under SEPARATE_AT_LEAVES.
   */
  private Cache<Node, Object> nodeKeys;
  private Duration timeLimit = Durations.MAX_DURATION;
  private OptimizationMode mode = OptimizationMode.PERFORMANCE;
  /**
   * Together with upperBound this is the target child count range; a lower value above the upper
   * one is swapped for the run only.
   */
  private int lowerBound;
  private int upperBound;
  private SeparationPolicy separationPolicy = SeparationPolicy.IGNORE;

  /**
   * When set, candidates are not sorted by size and merging always pairs from the ends of the list
   * instead of by shared-edge weight.
   */
  private boolean fixedOrder;

  UniformClustering(EdgeAcceptor acceptor) {
    core = acceptor;
  }

  /**
   * No delegate is stored here, so both accept overloads treat the delegate's verdict as a pass.
   */
  UniformClustering(int lower, int upper, @Nonnull OptimizationMode optimizationMode) {
    setLowerBound(lower);
    setUpperBound(upper);
    setMode(optimizationMode);
  }

  @Nonnull
  public final Duration getTimeLimit() {
    return timeLimit;
  }

  public final void setTimeLimit(@Nonnull Duration duration) {
    timeLimit = duration;
  }

  @Nonnull
  public final OptimizationMode getMode() {
    return mode;
  }

  public final void setMode(@Nonnull OptimizationMode optimizationMode) {
    mode = optimizationMode;
  }

  public final int getLowerBound() {
    return lowerBound;
  }

  public final void setLowerBound(int lower) {
    lowerBound = lower;
  }

  public final int getUpperBound() {
    return upperBound;
  }

  public final void setUpperBound(int upper) {
    upperBound = upper;
  }

  @Nonnull
  public final SeparationPolicy getSeparationPolicy() {
    return separationPolicy;
  }

  public final void setSeparationPolicy(@Nonnull SeparationPolicy policy) {
    separationPolicy = policy;
  }

  public final boolean isFixedOrder() {
    return fixedOrder;
  }

  public final void setFixedOrder(boolean order) {
    fixedOrder = order;
  }

  /**
   * With no delegate every config passes.
   */
  @Override
  public final boolean accept(SearchConfig config) {
    return core == null || core.accept(config);
  }

  /**
   * Returns true on every path; the delegate's answer and the abort snapshot only decide whether
   * clustering runs. Clustering runs only when the range is narrower than the trivial one: a
   * threshold above 1 or a limit below the node count. Example: threshold 1 and limit 200 on a
   * 150-node graph skip clustering.
   */
  @Override
  public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> stats, SearchConfig config) {

    boolean aborted = Intersections.abortFlag;
    boolean accepted;

    if (core != null) {
      accepted = core.accept(graph, stats, config);
      // An abort snapshot overrides a rejection by the delegate.
      if (aborted)
        accepted = true;
    }
    else {
      accepted = true;
    }

    if (accepted && (config.getThreshold() > 1 || config.getLimit() < graph.nodes().size())) {
      lastResult = config;

      setLowerBound(config.getThreshold());
      setUpperBound(config.getLimit());
      setSeparationPolicy(config.getMode());

      // Geometric similarity fixes the merge order, which disables size sorting and weight-based
      // pairing.
      setFixedOrder(config.getKind() == SimilarityKind.GEOMETRIC);

      Duration duration = config.remainingTime();

      setTimeLimit(duration);

      // Because && binds tighter than ||, performance mode is chosen when less than one second
      // remains, or when the graph has more than 5000 nodes and more than 5000 edges. Example:
      // 6000 nodes and 4000 edges with 10 seconds left give quality mode.
      if (DurationUtils.toSeconds(duration) < 1.0 || graph.nodes().size() > 5000 && graph.edges().size() > 5000) {
        setMode(OptimizationMode.PERFORMANCE);
        // An abort snapshot turns the choice back to quality mode.
        if (aborted) {
          setMode(OptimizationMode.QUALITY);
        }
      }
      else {
        setMode(OptimizationMode.QUALITY);
      }
      doClustering(graph, stats);
    }

    return true;
  }

  @Override
  public String toString() {
    return "UniformClustering{" +
        "core=" + core +
        '}';
  }

  /**
   * Answers whether there is still time to keep refining. Once a config has been accepted, that
   * config alone decides. Otherwise an unlimited limit always says yes, and a finite one compares
   * the time elapsed since startTime with the limit.
   */
  private boolean needsRefinement() {
    if (lastResult != null) {
      return lastResult.hasTimeLeft();
    } else if (DurationUtils.isEqual(getTimeLimit(), Durations.MAX_DURATION)) {
      return true;
    } else {
      return DurationUtils.isLess(TimeUtil.durationSince(startTime), getTimeLimit());
    }
  }

  /**
   * Expects the bounds, mode and policy to be set already. The context is built and disposed on
   * every call, including when the guard below skips the work.
   */
  final void doClustering(Graph graph, Cache<Node, ClusterStatistics> stats) {

    boolean aborted = Intersections.abortFlag;
    startTime = Instant.now();

    // Must come before the context is built, because ClusterContext.initialize reads
    // owner.nodeKeys to transfer keys.
    nodeKeys = graph.dataProviders().lookup(LayoutDefaults.NODE_TYPE_KEY);

    ClusterContext context = new ClusterContext(this, graph, stats, getSeparationPolicy());

    Graph work = context.workGraph;

    boolean restore = false;

    // The merge and split arithmetic assumes lower is not above upper; restore remembers to swap
    // back at the end.
    if (getLowerBound() > getUpperBound()) {
      swapBounds();
      restore = true;
    }

    // Skips the work for tiny trees, when no time is left, when the range is the unbounded default
    // 0 to Integer.MAX_VALUE, or when no cluster is out of range.
    if (work.nodes().size() >= 3 && needsRefinement()
        && (getLowerBound() != 0 || getUpperBound() != Integer.MAX_VALUE) && hasOutOfRangeNode(work)) {
      Cache<Node, Integer> levels = ValueMaps.forNodes(Integer.class, 0);
      // Layers are breadth-first distances from the current top node, ignoring edge direction.
      // Sorting by descending layer visits the deepest clusters first, so lower levels are
      // reshaped before their ancestors.
      BfsLayers.computeLayers(work, new NodeList<Node>(context.getCurrent()), levels, EdgeDirection.UNDIRECTED, 0);
      NodeList<Node> sorted = CollectionUtils.toList(Node.class, work.nodes());
      sorted.sort((first, second) -> -Comparators.compareInts(levels.get(first), levels.get(second)));

      // Stays empty unless quality mode builds it below; readers skip null entries.
      Cache<Node, NodeNeighborhood> neighborhoods = work.createNodeMap(NodeNeighborhood.class, null);

      // in quality mode we also need information about neighborhoods

      if (getMode() == OptimizationMode.QUALITY && !isFixedOrder() && needsRefinement()) {

        // incident is keyed by work nodes and adjacent by input-graph edges. Both are only needed
        // to derive the neighborhoods, so they are disposed right after.
        Cache<Node, NodeList<Edge>> incident = work.createNodeMap(NodeList.class, null);
        Cache<Edge, NodeList<Node>> adjacent = graph.createEdgeMap(NodeList.class, null);

        buildAdjacency(graph, context, incident, adjacent);
        collectNeighbors(work, neighborhoods, incident, adjacent);

        work.disposeNodeMap(incident);
        graph.disposeEdgeMap(adjacent);
      }

      // May be null; isMarkedCluster then treats every node as unmarked.
      Cache<Node, Boolean> marked = graph.dataProviders().lookup(Flags.MARKED);

      // the set of visited nodes
      HashSet<Node> processed = new HashSet<Node>();

      // Nodes removed by merges or created by splits are in processed, so the stale sorted list
      // never revisits them.
      for (Node node : sorted) {
        // we continue processing the nodes as long as there is time left
        if (!needsRefinement() || aborted) {
          break;
        }

        if (processed.contains(node)) {
          continue;
        }

        // Example with lower 3 and upper 6: a node with 2 children tries to grow by dissolving
        // child clusters, a node with 8 children is split, and leaves and nodes with 3 to 6
        // children are left alone.
        int degree = node.outDegree();
        if (degree > 0 && degree < getLowerBound()) {
          // first we deal with lower cluster boundary
          NodeList<Node> neighbors = CollectionUtils.toList(Node.class, node.successors());
          NodeList<Node> candidates = new NodeList<Node>();
          for (Node neighbor : neighbors) {
            // Only child clusters flagged in rootFlags are dissolvable, and only if absorbing them
            // cannot already overflow on their own account and they are not marked.
            if (neighbor.outDegree() <= getUpperBound() && context.isRoot(neighbor) && !isMarkedCluster(neighbor, context, marked)) {
              candidates.add(neighbor);
            }
          }
          // A merge always dissolves two clusters, so at least two candidates are needed.
          if (candidates.size() >= 2) {
            processCandidates(work, candidates, context, neighborhoods, processed);
          }
        }
        else if (node.outDegree() > getUpperBound()) {
          // we deal with upper cluster boundary
          splitNode(work, node, context, marked, processed);
        }
      }

      work.disposeNodeMap(neighborhoods);

      // collapse clusters with less than two children
      collapseLeaves(work, context);

      // we need to propagate info back to the original graph
      for (Node node : graph.nodes()) {
        ClusterStatistics info = stats.get(node);

        // we only carry information over if there is information
        if (info != null) {
          Node mapped = context.workNodeFor(node);
          Node parent = context.parentOf(mapped);

          if (parent != null) {
            info.attachTo(context.infoOf(parent));
          }
        }
      }
    }

    // Releases the maps held on both graphs; it runs whether or not the guard above passed.
    context.dispose();

    // Swapping back leaves the getters showing the bounds as they were configured.
    if (restore) {
      swapBounds();
    }
  }

  /**
   * Builds, for each work node that has an incident-edge list, the other nodes reached through
   * those edges and how many edges it shares with each. These counts are the weights that
   * selectPair and mergeWithPartner rank by.
   */
  private void collectNeighbors(Graph graph, Cache<Node, NodeNeighborhood> neighborhoods, Cache<Node, NodeList<Edge>> incidentEdges, Cache<Edge,
      NodeList<Node>> edgeNodes) {
    boolean aborted = Intersections.abortFlag;
    for (Node node : graph.nodes()) {
      NodeList<Edge> edges = incidentEdges.get(node);

      if (edges != null) {
        NodeNeighborhood neighborhood = new NodeNeighborhood(node);
        HashSet<Node> bidirectionalCheck = new HashSet<Node>();

        for (Edge edge : edges) {
          // we iterate over all the nodes connected by the given edge
          for (Node other : edgeNodes.get(edge)) {
            if (!node.equals(other)) {
              // The set keeps neighbors unique and in first-seen order, while the count below
              // grows once per shared edge. Example: two edges both touching X and Y give Y a
              // count of 2 in X's neighborhood.
              if (bidirectionalCheck.add(other)) {
                neighborhood.neighbors.add(other);
              }
              // count the shared edges
              neighborhood.counts.put(other, neighborhood.counts.get(other) + 1);
            }
            if (aborted)
              break;
          }
          if (aborted)
            break;
        }
        neighborhoods.put(node, neighborhood);
      }
      if (aborted)
        break;
    }
  }

  /**
   * Removes clusters flagged in rootFlags that have fewer than two children. A removed cluster's
   * single child moves up to the removed cluster's parent, and a cluster with no children is
   * simply removed.
   */
  private void collapseLeaves(Graph graph, ClusterContext context) {
    boolean aborted = Intersections.abortFlag;
    NodeList<Node> roots = context.roots;

    for (Node node : roots) {
      if (node.outDegree() < 2) {
        boolean collapse = true;
        // Under SEPARATE_AT_LEAVES, a cluster whose key differs from its parent's is kept, so
        // differently keyed groups are not folded together.
        if (getSeparationPolicy() == SeparationPolicy.SEPARATE_AT_LEAVES) {

          Node parent = context.parentOf(node);
          Object key = parent == null ? null : context.getOrigKey(parent);
          if (key != null) {
            Object current = context.getOrigKey(node);
            collapse = current == null || key.equals(current);
          }
        }

        if (collapse) {

          // The child is moved before the node is removed; removing the node first would also drop
          // the edge to the child.
          if (node.outDegree() == 1) {
            // first we have to move the child back into the hierarchy

            Node child = node.firstSuccessor();
            Node parent = context.parentOf(node);

            if (parent != null) {
              graph.changeEdge(node.edgeTo(child), parent, child, null, Side.AFTER, null,
                      Side.AFTER);
              // The child's statistics follow it to its new parent.
              copyInfo(child, parent, context);

              if (getSeparationPolicy() == SeparationPolicy.SEPARATE_AT_LEAVES) {
                // The parent inherits the removed cluster's key only if it had none of its own.
                if (context.getOrigKey(parent) == null && context.getOrigKey(node) != null) {
                  context.setOrigKey(parent, context.getOrigKey(node));
                }
              }
            }
          }

          // then we remove the collapsed node
          graph.removeNode(node);
        }
      }

      if (aborted)
        break;
    }
  }

  /**
   * Regroups the children of an oversized cluster under new intermediate nodes. The first
   * k*nominal children go into groups of k that hang directly below the node, and later groups
   * hang below existing groups. Example with lower 2, upper 4 and 10 children: nominal is 3, the
   * ratio 10/3=3 is in range and k is 3, so children 0 to 8 form three groups under the node,
   * whose child count drops from 10 to 3.
   */
  private void splitNode(Graph graph, Node node, ClusterContext context, Cache<Node, Boolean> marked, HashSet<Node> processed) {

    boolean aborted = Intersections.abortFlag;
    int level = context.level(node);
    // The midpoint of the range, at least 1 so that the divisions below cannot divide by zero.
    int nominal = Math.max((int) (0.5 * (getUpperBound() + getLowerBound())), 1);

    int ratio = level / nominal;

    // If the midpoint gives a ratio out of range, lower or upper is used instead, and an abort
    // snapshot forces upper. Example: lower 2, upper 4 and 20 children give ratio 6, so nominal
    // becomes 4.
    if (ratio < getLowerBound() || ratio > getUpperBound()) {
      nominal = ratio < getLowerBound() ? !aborted ? getLowerBound() : getUpperBound() : getUpperBound();
    }

    int k = Math.max(level / nominal, getLowerBound());

    // Caps the group size just below upper and shrinks nominal by one. Continuing the example,
    // 20/4=5 reaches the bound, so nominal becomes 3 and k becomes 3.
    if (level / nominal >= getUpperBound()) {
      nominal = Math.max(nominal - 1, 1);
      k = Math.max(getUpperBound() - 1, 1);
    }

    int i = 0;
    Node s = null;
    ClusterStatistics info = context.infoOf(node);

    NodeList<Edge> edges;

    // When marks exist, children that are marked clusters not flagged in rootFlags stay directly
    // under the node.
    if (marked != null) {
      edges = new NodeList<Edge>();
      for (Edge edge : node.outEdges()) {
        Node target = edge.target();
        if (context.isRoot(target) || !isMarkedCluster(target, context, marked)) {
          edges.add(edge);
        }
        if (aborted)
          break;
      }
    }
    else {
      edges = new NodeList<Edge>(node.outEdges());
    }

    NodeList<Node> children = new NodeList<Node>();
    NodeList<Node> parts = new NodeList<Node>();

    Node parent = null;

    for (Edge edge : edges) {
      Node target = edge.target();

      if (aborted)
        break;

      // A new group starts on the first child and on every k-th child after it.
      if (s == null || i % k == 0) {
        // every k targets we start a new cluster node
        s = graph.createNode((Node) null, (Rectangle) null);

        if (i < k * nominal) {
          graph.createEdge(node, s, null, Side.AFTER, null, Side.AFTER);
          ClusterStatistics clusterInfo = new ClusterStatistics(info, true);
          context.setInfo(s, clusterInfo);
          children.add(s);
          if (i == 0) {
            parent = s;
          }
        }
        else {
          // Overflow groups need a host; the first direct group is used, or, once the direct
          // groups are used up, groups from parts are recycled as hosts.
          if (parent == null) {
            if (children.size() > 0) {
              parent = children.popFirst();
            }
            else {
              children.splice(parts);
              parts = new NodeList<Node>();
              parent = children.popFirst();
            }
          }

          parts.add(s);

          ClusterStatistics parentInfo = context.infoOf(parent);
          graph.createEdge(parent, s, null, Side.AFTER, null, Side.AFTER);
          ClusterStatistics cs = new ClusterStatistics(parentInfo, true);
          context.setInfo(s, cs);
        }

        context.roots.add(s);
        processed.add(s);
      }

      // The edge is recreated rather than changed, so the child moves from the split node to its
      // group.
      graph.removeEdge(edge);
      graph.createEdge(s, target, null, Side.AFTER, null, Side.AFTER);
      copyInfo(target, s, context);

      // Under SEPARATE_AT_LEAVES a group takes the key of an ordinary child as its own key; with
      // several, the last one wins.
      if (getSeparationPolicy() == SeparationPolicy.SEPARATE_AT_LEAVES && nodeKeys != null && !context.isRoot(target)) {
        Object key = context.getKey(target);
        if (key != null)
          context.setOrigKey(s, key);
      }

      // Once the host reaches the upper bound, the next direct group becomes the host, and when
      // none remain the overflow groups become the host list.
      if (i >= k * nominal) {
        if (parent.outDegree() == getUpperBound() && !parent.equals(s) && children.size() > 0) {
          parent = children.popFirst();
        }
        else if (children.size() == 0) {
          children = parts;
        }
      }

      processed.add(target);
      i++;
    }

    // The split node's key is recomputed from its remaining ordinary children, because the keyed
    // children may now sit below the new groups.
    if (getSeparationPolicy() == SeparationPolicy.SEPARATE_AT_LEAVES && nodeKeys != null) {
      Object key = context.getOrigKey(node);
      if (key != null) {
        context.setOrigKey(node, null);
        for (Node neighbor : node.successors()) {
          if (!context.isRoot(neighbor)) {
            key = context.getKey(neighbor);
            if (key != null) {
              context.setOrigKey(node, key);
              break;
            }
          }
          if (aborted)
            break;
        }
      }
    }
  }


  /**
   * Tries to grow a parent with too few children by dissolving pairs of its child clusters into
   * it. done turns true as soon as no allowed merge is found, and the loop also ends when fewer
   * than two candidates remain.
   */
  private void processCandidates(Graph graph, NodeList<Node> nodes, ClusterContext context, Cache<Node, NodeNeighborhood> neighborhoods, HashSet<Node> processed) {

    boolean aborted = Intersections.abortFlag;

    // Ascending child count puts the smallest candidate first and the largest last, which is the
    // order mergeSmallest pairs from.
    if (nodes.size() > 2 && !isFixedOrder())
      nodes.sort((left, right) -> Comparators.compareInts(left.outDegree(), right.outDegree()));

    boolean done = false;

    // in performance mode and in fixed order we merge starting from the bounds
    boolean first = isFixedOrder() || getMode() != OptimizationMode.QUALITY || !needsRefinement();

    // tryMerge and the merge helpers return false after a successful merge and true when nothing
    // could be merged, so their result is used directly as done.
    while (!done && nodes.size() > 1) {

      // With exactly two left, the only pair is tried once.
      if (nodes.size() == 2) {
        done = tryMerge(graph, nodes.first(), nodes.last(), nodes, context, processed);
        continue;
      }

      if (first) {
        done = mergeSmallest(graph, nodes, context, processed);
        continue;
      }

      if (getMode() != OptimizationMode.QUALITY) {
        continue;
      }

      // A candidate still below the lower bound is paired by neighborhood weight; otherwise the
      // pair sharing the most edges is chosen.
      Node lowest = nodes.first().outDegree() < getLowerBound() ? nodes.first() : null;

      if (lowest != null) {
        done = mergeWithPartner(graph, lowest, nodes, neighborhoods, context, processed);
      }
      else {
        NodeNeighborhood[] related = new NodeNeighborhood[nodes.size()];
        int i = 0;

        for (Node node : nodes) {
          related[i] = neighborhoods.get(node);
          i++;
        }

        // The candidate set limits pairing to these sibling candidates, so canMerge's parent of
        // the first node is the shared parent.
        NodeList<Node> pair = selectPair(related, context, CollectionUtils2.toSet(nodes));
        done = pair.size() == 0 || tryMerge(graph, pair.first(), pair.last(), nodes, context, processed);
      }

      // we update the flag that determines whether the
      // repair should work on the bounds
      first = !needsRefinement();
      if (aborted)
        break;
    }
  }

  /**
   * Picks the two candidates sharing the most edges whose merge fits the bound and is compatible.
   * The third parameter holds the allowed partners, and an empty list means no pair qualifies.
   */
  private NodeList<Node> selectPair(NodeNeighborhood[] ordered, ClusterContext context, HashSet<Node> processed) {

    boolean aborted = Intersections.abortFlag;
    NodeList<Node> result = new NodeList<Node>();
    Node first = null, second = null;

    int weight = Integer.MIN_VALUE;

    for (int i = 0; i < ordered.length; i++) {
      NodeNeighborhood neighborhood = ordered[i];

      if (neighborhood == null)
        continue;

      Node node = neighborhood.node;
      for (Node neighbor : neighborhood.neighbors) {
        if (processed.contains(neighbor)) {
          int w = neighborhood.counts.get(neighbor);
          // The strict comparison keeps the first pair found when weights tie.
          if (weight < w && canMerge(node, neighbor, context)) {
            weight = Math.max(weight, w);
            first = node;
            second = neighbor;
          }
        }
        if (aborted)
          break;
      }
      if (aborted)
        break;
    }

    if (first != null && second != null) {
      result.add(first);
      result.add(second);
    }

    return result;
  }

  /**
   * Predicts the shared parent's child count after both clusters are dissolved into it: their
   * children are added and the two clusters themselves are removed. Example: 1 and 2 children
   * under a parent with 4 gives 1+2+4-2=5, allowed when the upper bound is at least 5.
   */
  private boolean canMerge(Node first, Node second, ClusterContext context) {
    Node parent = context.parentOf(first);

    // out-degree of the parent once the children of both clusters moved up
    int sum = context.level(first);
    sum += context.level(second);

    sum += context.level(parent) - 2;

    return sum <= getUpperBound() && isCompatible(first, second, context);
  }

  /**
   * Only under SEPARATE_AT_LEAVES with node keys present. Each node's reference is whichever of
   * its key and original key is set, and two set values that differ make the node incompatible.
   * Two unkeyed nodes always match, and two different references never do. Otherwise the parent
   * must be unkeyed or share a reference.
   */
  private boolean isCompatible(Node first, Node second, ClusterContext context) {
    if (getSeparationPolicy() == SeparationPolicy.SEPARATE_AT_LEAVES && nodeKeys != null) {
      Object keyFirst = context.getKey(first);
      Object origKeyFirst = context.getOrigKey(first);

      Object refFirst;
      if (keyFirst == null || origKeyFirst == null) {
        refFirst = keyFirst != null ? keyFirst : origKeyFirst;
      }
      else {
        if (!origKeyFirst.equals(keyFirst))
          return false;
        refFirst = keyFirst;
      }

      Object keySecond = context.getKey(second);
      Object origKeySecond = context.getOrigKey(second);

      Object refSecond;
      if (keySecond == null || origKeySecond == null) {
        refSecond = keySecond != null ? keySecond : origKeySecond;
      }
      else {
        if (!origKeySecond.equals(keySecond))
          return false;
        refSecond = keySecond;
      }

      if (refFirst == null && refSecond == null) {
        return true;
      }

      if (refFirst != null && refSecond != null && !refFirst.equals(refSecond))
        return false;

      Object parentKey = context.getOrigKey(context.parentOf(first));
      return parentKey == null || refFirst != null && refFirst.equals(parentKey) || refSecond != null && refSecond.equals(parentKey);
    }
    else
      return true;
  }

  /**
   * Marks are read on the input node, so work nodes with no input counterpart, such as statistics
   * clusters and split groups, count as unmarked.
   */
  private boolean isMarkedCluster(Node node, ClusterContext context, Cache<Node, Boolean> marked) {
    if (marked == null)
      return false;

    Node orig = context.originalOf(node);
    return orig != null && marked.get(orig);
  }

  /**
   * Leaves are ignored, so a tree whose only out-of-range nodes have no children reports false.
   */
  private boolean hasOutOfRangeNode(Graph graph) {
    boolean aborted = Intersections.abortFlag;

    for (Node node : graph.nodes()) {
      int degree = node.outDegree();

      if (degree == 0)
        continue;

      if (degree > getUpperBound() || degree < getLowerBound()) {
        return true;
      }

      if (aborted)
        break;
    }

    return false;
  }

  /**
   * Walks a path that starts at the cluster holding an edge end and stops before the common
   * ancestor. The edge is recorded once per cluster in adjacentEdges, with tracker preventing
   * duplicates, and every cluster on the path is listed as touched by the edge.
   */
  private static void registerEdge(Edge edge, NodeList<Node> nodes, Node parent, Cache<Node, NodeList<Edge>> adjacentEdges, Cache<Node,
      HashSet<Edge>> tracker, Cache<Edge, NodeList<Node>> edgeNodes) {
    boolean aborted = Intersections.abortFlag;
    for (Node node : nodes) {
      if (node.equals(parent))
        break;

      if (tracker.get(node).add(edge)) {
        adjacentEdges.get(node).add(edge);
      }
      // all nodes touched at this point are involved with the given edge
      edgeNodes.get(edge).add(node);

      if (aborted)
        break;
    }
  }

  /**
   * Attaches a's statistics below b's; nothing happens when a has none.
   */
  private void copyInfo(Node a, Node b, ClusterContext context) {
    ClusterStatistics info = context.infoOf(a);
    if (info != null) {
      info.attachTo(context.infoOf(b));
    }
  }

  private void swapBounds() {
    int lower = getLowerBound();
    setLowerBound(getUpperBound());
    setUpperBound(lower);
  }

  /**
   * Dissolves a cluster by moving all its children to its parent, then recomputes the parent's key
   * from its ordinary children, where the last keyed child wins. The caller removes the dissolved
   * node afterwards.
   */
  private void moveChildren(Graph graph, Node node, ClusterContext context) {
    boolean aborted = Intersections.abortFlag;

    Node parent = context.parentOf(node);

    // The out-edges are copied because changeEdge moves each edge off node while the loop runs.
    for (Edge edge : new NodeList<Edge>(node.outEdges())) {
      Node target = edge.target();
      graph.changeEdge(edge, parent, target, null, Side.AFTER, null, Side.AFTER);
      copyInfo(target, parent, context);
      if (aborted)
        break;
    }
    context.setOrigKey(parent, null);

    for (Node other : parent.successors()) {
      if (context.isRoot(other))
        continue;

      Object key = context.getKey(other);
      if (key != null) {
        context.setOrigKey(parent, key);
      }

      if (aborted)
        break;
    }

    // A dissolved cluster with pinned statistics is dropped from the roots list so that
    // collapseLeaves does not visit it.
    if (context.infoOf(node).pinned) {
      context.roots.remove(node);
    }
  }

  /**
   * Fills incident with the input-graph edges that leave each work cluster's subtree, and
   * edgeNodes with the clusters each such edge passes through below the lowest cluster containing
   * both ends. Example: an edge whose ends sit in sibling clusters P and Q registers only at P and
   * Q.
   */
  private static void buildAdjacency(Graph graph, ClusterContext context, Cache<Node, NodeList<Edge>> incident, Cache<Edge,
      NodeList<Node>> edgeNodes) {

    boolean aborted = Intersections.abortFlag;
    Graph work = context.workGraph;

    // we track which edges are already registered at a given work node
    Cache<Node, HashSet<Edge>> tracker = work.createNodeMap(HashSet.class, null);

    // Every work node gets an empty list and tracker set first, so registerEdge can add to them
    // without checks.
    for (Node node : work.nodes()) {
      NodeList<Edge> adjacentEdges = incident.get(node);
      if (adjacentEdges == null) {
        incident.put(node, new NodeList<Edge>());
        tracker.put(node, new HashSet<Edge>());
      }
      if (aborted)
        break;
    }

    for (Edge other : graph.edges()) {
      edgeNodes.put(other, new NodeList<Node>());
      if (aborted)
        break;
    }

    // Endpoints are lifted to their parent clusters, and edges whose ends have no parent are
    // skipped.
    for (Edge edge : graph.edges()) {
      Node mappedSource = context.workNodeFor(edge.source());
      Node mappedTarget = context.workNodeFor(edge.target());

      Node source = context.parentOf(mappedSource);
      Node target = context.parentOf(mappedTarget);

      if (source != null && target != null) {
        Node parent = context.commonAncestor(source, target);

        registerEdge(edge, context.childrenOf(source), parent, incident, tracker, edgeNodes);

        // For an edge inside one cluster, the common ancestor is that cluster itself, so
        // registerEdge stops at once and nothing is recorded.
        if (!source.equals(target))
          registerEdge(edge, context.childrenOf(target), parent, incident, tracker, edgeNodes);
      }
      if (aborted)
        break;
    }

    work.disposeNodeMap(tracker);
  }

  /**
   * Orders the candidates with node first and the rest by descending shared-edge count with node,
   * where a missing neighborhood counts 0. mergeSmallest then pairs node with the partner nearest
   * the end of that order whose merge fits the upper bound.
   */
  private boolean mergeWithPartner(Graph graph, Node node, NodeList<Node> input, Cache<Node, NodeNeighborhood> neighborhoods, ClusterContext context, HashSet<Node> processed) {

    boolean aborted = Intersections.abortFlag;
    final Cache<Node, Integer> priorities = ValueMaps.withDefault(Integer.class, 0);

    for (Node current: input) {
      NodeNeighborhood neighborhood = neighborhoods.get(current);
      if (aborted)
        break;

      if (neighborhood != null) {
        priorities.put(current, neighborhood.counts.get(node));
      }
    }

    input.sort((first, second) -> {
      if (first.equals(node))
        return -1;
      if (second.equals(node))
        return 1;

      return -Comparators.compareInts(priorities.get(first), priorities.get(second));
    });
    return mergeSmallest(graph, input, context, processed);

  }

  /**
   * Dissolves both clusters into their shared parent when canMerge allows it. Both are removed
   * from the candidate list and the graph and recorded as processed.
   */
  private boolean tryMerge(Graph graph, Node a, Node b, NodeList<Node> nodes, ClusterContext context, HashSet<Node> processed) {
    if (canMerge(a, b, context)) {
      moveChildren(graph, a, context);
      moveChildren(graph, b, context);

      // we update the input list with this relationship
      nodes.remove(a);
      nodes.remove(b);

      processed.add(a);
      processed.add(b);

      graph.removeNode(a);
      graph.removeNode(b);

      return false;
    }
    return true;
  }

  /**
   * Pairs the first candidate with the last one, then with earlier ones, and merges the first pair
   * whose resulting parent child count fits the upper bound; it returns true when no pair fits.
   */
  private boolean mergeSmallest(Graph graph, NodeList<Node> input, ClusterContext context, HashSet<Node> processed) {
    boolean aborted = Intersections.abortFlag;
    Node[] ordered = CollectionUtils.toArray(Node.class, input);
    Node parent = context.parentOf(ordered[0]);

    for (int l = 0, r = ordered.length - 1; l < r; r--) {
      Node a = ordered[l];
      Node b = ordered[r];

      int sum = context.level(a);
      sum += context.level(b);
      sum += context.level(parent) - 2;

      if (sum <= getUpperBound()) {
        return tryMerge(graph, a, b, input, context, processed);
      }
      if (aborted)
        break;
    }

    return true;
  }

  /**
   * Per work node, the distinct clusters reached through shared input edges, and how many edges
   * are shared with each.
   */
  private static final class NodeNeighborhood {

    final Node node;
    final NodeList<Node> neighbors;
    final Cache<Node, Integer> counts;

    public NodeNeighborhood(Node node) {
      this.node = node;
      neighbors = new NodeList<Node>();
      counts = ValueMaps.withDefault(Integer.class, 0);
    }
  }

  /**
   * Holds the work tree for one run and all maps tying it to the input graph. Every work-graph map
   * is created here and released by dispose, which has to run before the context is discarded.
   */
  private static final class ClusterContext {

    private final Graph inputGraph;
    final Graph workGraph;
    final NodeList<Node> roots;
    private final Cache<Node, Node> origToWork;
    private final Cache<Node, Node> workToOrig;
    private final Cache<Node, ClusterStatistics> origInfo;
    private final Cache<Node, ClusterStatistics> workInfo;
    private final DefaultHashMap<ClusterStatistics, Node> infoToNode;
    private final Cache<Node, NodeList<Node>> childrenMap;
    private final Cache<Node, Boolean> rootFlags;
    private final SeparationPolicy policy;
    private final Cache<Node, Object> keys;

    private final Cache<Node, Object> origKeys;

    private Node current;
    private final UniformClustering owner;

    ClusterContext(UniformClustering owner, Graph inputGraph, Cache<Node, ClusterStatistics> inputStats, @Nonnull SeparationPolicy policy) {
      this.owner = owner;
      this.inputGraph = inputGraph;

      // Maps held on the input graph, which dispose releases from that graph.
      origToWork = inputGraph.createNodeMap(Node.class, null);
      origInfo = inputGraph.createNodeMap(ClusterStatistics.class, null);

      workGraph = Graph.create();
      workToOrig = workGraph.createNodeMap(Node.class, null);
      roots = new NodeList<Node>();

      workInfo = workGraph.createNodeMap(ClusterStatistics.class, null);
      infoToNode = new DefaultHashMap<ClusterStatistics, Node>(Node.class, null);
      childrenMap = workGraph.createNodeMap(NodeList.class, null);
      this.policy = policy;

      keys = workGraph.createNodeMap(Object.class, null);
      origKeys = workGraph.createNodeMap(Object.class, null);
      rootFlags = workGraph.createNodeMap(Boolean.class, false);

      initialize(inputGraph, inputStats);
    }

    /**
     * Builds the tree: one work node per input node, one per parent statistics object reached
     * through the chains, and a synthetic top node. An empty input graph leaves the tree empty and
     * current null.
     */
    private void initialize(Graph inputGraph, Cache<Node, ClusterStatistics> inputStats) {

      boolean aborted = Intersections.abortFlag;

      if (inputGraph.nodes().size() == 0)
        return;

      Node root = workGraph.createNode((Node) null, (Rectangle) null);

      // the info attached to the root does not belong to any original node
      ClusterStatistics clusterInfo = new ClusterStatistics(null, true);
      workInfo.put(root, clusterInfo);
      rootFlags.put(root, true);
      roots.add(root);

      for (Node node : inputGraph.nodes()) {

        ClusterStatistics info = inputStats.get(node);
        origInfo.put(node, info);

        Node local = workGraph.createNode((Node) null, (Rectangle) null);

        origToWork.put(node, local);
        workToOrig.put(local, node);
        // Nodes whose statistics are pinned go into roots and rootFlags.
        if (info != null && info.pinned) {
          roots.add(local);
          rootFlags.put(local, true);
        }

        // Lets a parent statistics object that belongs to an input node reuse that node's work
        // node as its cluster.
        infoToNode.put(info, local);
        workInfo.put(local, info);
        if (aborted)
          break;
      }

      // the hierarchy follows the parent chains of the statistics
      HashSet<ClusterStatistics> registry = new HashSet<ClusterStatistics>();
      for (Node node : inputGraph.nodes()) {
        ClusterStatistics info = inputStats.get(node);

        // Only the first input node per statistics object, and the first with none, is linked
        // here; later ones are skipped and stay without a parent.
        if (!registry.add(info)) {
          continue;
        }

        Node local = origToWork.get(node);

        if (info == null) {
          workGraph.createEdge(root, local, null, Side.AFTER, null, Side.AFTER);
          continue;
        }

        ClusterStatistics parentInfo = info.getParent();

        if (parentInfo == null) {
          // only nodes without a parent hang directly below the root
          workGraph.createEdge(root, local, null, Side.AFTER, null, Side.AFTER);
          continue;
        }

        // Climbs the statistics chain, creating a cluster per unseen parent, until an already
        // registered ancestor is reached or the chain ends at the top node.
        while (parentInfo != null) {
          if (!registry.add(parentInfo)) {
            Node known = infoToNode.get(parentInfo);
            workGraph.createEdge(known, local, null, Side.AFTER, null, Side.AFTER);
            break;
          }

          Node cluster = infoToNode.get(parentInfo);
          // A cluster is created only if no work node stands for this statistics object yet.
          if (cluster == null || !workGraph.contains(cluster)) {
            cluster = workGraph.createNode((Node) null, (Rectangle) null);
            if (parentInfo.pinned) {
              roots.add(cluster);
              rootFlags.put(cluster, true);
            }
            infoToNode.put(parentInfo, cluster);
            workInfo.put(cluster, parentInfo);
          }

          workGraph.createEdge(cluster, local, null, Side.AFTER, null, Side.AFTER);
          parentInfo = parentInfo.getParent();
          local = cluster;

          if (parentInfo == null) {
            workGraph.createEdge(root, local, null, Side.AFTER, null, Side.AFTER);
          }
          if (aborted)
            break;
        }
        if (aborted)
          break;
      }

      // a root with a single child is replaced by that child
      if (root.outDegree() == 1) {
        // A top node with one child is dropped and the child becomes the top node, so the tree
        // does not start with a useless single-child level.
        Node obsolete = root;
        root = root.firstOutEdge().target();
        workGraph.removeNode(obsolete);
        roots.remove(obsolete);
      }

      setCurrent(root);

      // The path lists are stored once; later merges and splits do not update them.
      for (Node node : workGraph.nodes()) {
        childrenMap.put(node, pathToRoot(node));
        if (aborted)
          return;
      }

      if (policy != SeparationPolicy.SEPARATE_AT_LEAVES || owner.nodeKeys == null) {
        return;
      }

      // breadth first traversal that transfers the keys of the original nodes
      NodeList<Node> queue = new NodeList<Node>(root);
      // Breadth-first from the top, each child that has an input node gets that node's key.
      NodeList<Node> visited = new NodeList<Node>();
      while (queue.count != 0) {
        Node next = queue.popFirst();
        visited.append(next);
        for (Edge edge : next.outEdges()) {
          Node child = edge.target();
          queue.append(child);
          Node original = workToOrig.get(child);
          if (original != null) {
            setKey(child, owner.nodeKeys.get(original));
          }
        }
        if (aborted)
          break;
      }

      // a cluster takes the key of its first unpinned child that has one
      for (Node cluster : visited) {
        // A cluster's original key is taken from its first child that has unpinned statistics and
        // a key.
        for (Edge edge : cluster.outEdges()) {
          Node child = edge.target();
          if (!workInfo.get(child).pinned) {
            Object key = keys.get(child);
            if (key != null) {
              setOrigKey(cluster, key);
              break;
            }
          }
        }
        if (aborted)
          return;
      }
    }

    /**
     * Child count is the measure that all bound checks use.
     */
    final int level(Node node) {
      return node.outDegree();
    }

    public final Object getKey(Node node) {
      return keys.get(node);
    }

    public final void setKey(Node node, Object key) {
      keys.put(node, key);
    }

    public final Object getOrigKey(Node node) {
      return origKeys.get(node);
    }

    public final void setOrigKey(Node node, Object key) {
      origKeys.put(node, key);
    }

    public final Node getCurrent() {
      return current;
    }

    private void setCurrent(Node node) {
      current = node;
    }

    /**
     * True for nodes whose statistics are pinned, for the synthetic top node and for nodes
     * registered through setInfo with pinned statistics.
     */
    public final boolean isRoot(Node node) {
      return rootFlags.get(node);
    }

    /**
     * Returns the first node on source's path to the top that is also on target's path. A path of
     * length one means that node is the top, which is then the answer. Example: paths [A, P, T]
     * and [B, P, T] give P.
     */
    final Node commonAncestor(Node source, Node target) {
      Node parent = null;

      NodeList<Node> sourcePath = childrenOf(source);
      NodeList<Node> targetPath = childrenOf(target);

      if (sourcePath.size() == 1)
        parent = sourcePath.first();
      else if (targetPath.size() == 1)
        parent = targetPath.first();
      else {
        HashSet<Node> segments = CollectionUtils2.toSet(targetPath);
        for (Node node : sourcePath) {
          if (segments.contains(node)) {
            parent = node;
            break;
          }
        }
      }
      return parent;
    }

    /**
     * Despite the name this is the stored path from the node up to the top, starting with the node
     * itself.
     */
    final NodeList<Node> childrenOf(Node parent) {
      return childrenMap.get(parent);
    }

    private NodeList<Node> pathToRoot(Node node) {
      boolean aborted = Intersections.abortFlag;
      NodeList<Node> path = new NodeList<Node>();
      path.add(node);

      // Each node has at most one parent, the source of its first in-edge.
      for (Node ancestor = parentOf(node); ancestor != null; ancestor = parentOf(ancestor)) {
        path.add(ancestor);
        if (aborted)
          return path;
      }

      return path;
    }

    final Node parentOf(Node node) {
      Edge group = node.firstInEdge();
      if (group != null) {
        return group.opposite(node);
      }
      return null;
    }

    final Node originalOf(Node group) {
      return workToOrig.get(group);
    }

    /**
     * Throws IllegalStateException when the input node was never mapped.
     */
    final Node workNodeFor(Node node) {
      Node local = origToWork.get(node);
      if (local == null) {
        throw new IllegalStateException();
      }
      return local;
    }

    final ClusterStatistics infoOf(Node node) {
      return workInfo.get(node);
    }

    /**
     * Keeps rootFlags in step with the pinned flag of the new statistics.
     */
    final void setInfo(Node node, ClusterStatistics info) {
      workInfo.put(node, info);
      rootFlags.put(node, info.pinned);
    }

    /**
     * The work graph's maps must be released here; the input graph's maps are released from the
     * input graph.
     */
    public final void dispose() {
      inputGraph.disposeNodeMap(origToWork);
      inputGraph.disposeNodeMap(origInfo);

      workGraph.disposeNodeMap(workToOrig);
      workGraph.disposeNodeMap(workInfo);
      workGraph.disposeNodeMap(childrenMap);

      workGraph.disposeNodeMap(keys);
      workGraph.disposeNodeMap(origKeys);
      workGraph.disposeNodeMap(rootFlags);
    }
  }
}
