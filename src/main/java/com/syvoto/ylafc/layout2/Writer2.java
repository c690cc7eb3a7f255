package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Determines an order of slots by a randomized local search.
 * <p>Optimization target is to minimize the weighted squared distances between connected slots.</p>
 * <p>Selected slots are shuffled in every round, the other slots keep the order of their positions.</p>
 */
@Deprecated
@ApiMarker
public final class Writer2 {
  /**
   * Unused in the shown code; the round count comes from the iterations argument.
   */
  private static final int MIN_ROUNDS = 1;
  private static final int MAX_ROUNDS = 10;

  private Writer2() {
  }

  /**
   * Sorts the slots according to the best cost result.
   * Runs five rounds in {@link GroupingMode#MIXED} mode.
   *
   * @see #orderLayers(Graph, Cache, int, GroupingMode) the explicit configuration method
   */
  public static void orderLayers(@Nonnull final Graph graph, @Nonnull final Cache<Node, Writer2.Slot> slots) {
    // Five rounds with both kinds of constraints, the same as calling the four-argument overload
    // with these values.
    orderLayers(graph, slots, 5, GroupingMode.MIXED);
  }

  /**
   * Sorts the slots according to the best cost result.
   *
   * @param graph        the graph to be handled.
   * @param slots        a mapping that associates a {@link Writer2.Slot} with a node.
   * @param iterations   the number of search rounds.
   * @param groupingMode which constraints are added between the slots.
   *                     <ul>
   *                       <li>{@link GroupingMode#ONLY_GROUPS} adds constraints between the slots that neighbor
   *                       the same chained node.</li>
   *                       <li>{@link GroupingMode#IGNORE_GROUPS} adds constraints for the edges between different slots.</li>
   *                       <li>{@link GroupingMode#MIXED} adds both kinds of constraints.</li>
   *                     </ul>
   */
  public static void orderLayers(@Nonnull final Graph graph,
                                 @Nonnull final Cache<Node, Writer2.Slot> slots,
                                 final int iterations,
                                 @Nonnull final GroupingMode groupingMode) {
    // Null input returns without touching any slot, despite the annotations.
    if (graph == null || slots == null) {
      return;
    }
    // build the constraint graph with one node per slot
    final Graph solution = Graph.create();
    final Cache<Edge, Integer> edgeCost = solution.createEdgeMap(Integer.class, 0);
    final Cache<Node, Writer2.Slot> solutionSlots = solution.createNodeMap(Slot.class, null);
    // Adds one solution node per distinct Slot instance. The position arrays below are indexed by
    // these node indices, so no node may be removed from solution before the cleanup.
    prepareGroups(solution, edgeCost, graph, slots, solutionSlots, groupingMode);

    // prepare a state
    final int[] positions = new int[solution.getNodes().size()];
    // and the temporarily best state
    final int[] bestPositions = new int[solution.getNodes().size()];
    // Starts at the maximum so the first finished round always becomes the best. With zero or
    // negative iterations no round runs, bestPositions stays all zero and every slot ends at
    // position 0.
    double bestCost = Double.MAX_VALUE;
    // order nodes to optimize search
    final SeededRandom random = new SeededRandom(7L);
    final Cache<Node, Boolean> searchable = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[solution.getNodes().size()], false));
    final NodeList<Node> locked = new NodeList<>();
    final NodeList<Node> unlocked = new NodeList<>();
    // selected slots are shuffled, the others keep their position order
    for (final Node node : solution.getNodes()) {
      // Never null, because prepareGroups stores a slot for every node it creates.
      if (solutionSlots.get2(node).isSelected()) {
        locked.add(node);
        searchable.put2(node, false);
        if (AbstractLayouter.debug) {
          unlocked.add(node);
          searchable.put2(node, true);
        }
      } else {
        unlocked.add(node);
        searchable.put2(node, true);
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    final Node[] locked2 = CollectionUtils.toArray(Node.class, locked);
    final Node[] unlocked2 = CollectionUtils.toArray(Node.class, unlocked);
    // nodes are sorted according to slot position
    Collections2.sort(unlocked2, (o1, o2) -> {
      Slot slot1 = solutionSlots.get2(o1);
      Slot slot2 = solutionSlots.get2(o2);
      if (slot1.getPosition() > slot2.getPosition()) {
        return 1;
      } else if (slot1.getPosition() < slot2.getPosition()) {
        return -1;
      } else {
        return 0;
      }
    });
    // Selected slots are interleaved at random into the sorted unselected ones, whose order
    // mergeRandomly keeps.
    Node[] nodes = mergeRandomly(locked2, unlocked2, random);
    outer:
    for (int iteration = 0; iteration < iterations; iteration++) {
      // positions of the current order
      for (int i = 0; i < nodes.length; i++) {
        // positions maps node index to place in nodes, so its values are a permutation of 0..n-1.
        positions[nodes[i].getIndex()] = i;
        if (AbstractLayouter.debug) {
          break outer;
        }
      }
      // cost of the current order
      double value = totalCost(solution, edgeCost, positions);
      boolean improved;
      do {
        improved = false;
        // look for adjacent nodes that are swappable with reduced cost
        for (int i = 1; i < nodes.length; i++) {
          if (AbstractLayouter.debug) {
            improved = true;
            break;
          }
          // two unselected slots keep their relative order
          if ((!searchable.get2(nodes[i - 1])) || (!searchable.get2(nodes[i]))) {
            if (AbstractLayouter.debug) {
              improved = true;
              break;
            }
            // check if a move will be profitable
            final double delta = edgeCostDelta(nodes[i - 1], nodes[i], positions, edgeCost);
            // Strictly negative: accepting zero-cost swaps could flip the same pair forever. Each
            // accepted swap lowers the cost, so the do-while ends.
            if (delta < 0.0) {
              // Mirrors the swap in positions: the left node moves one place right, the right node
              // one place left.
              positions[nodes[i - 1].getIndex()]++;
              positions[nodes[i].getIndex()]--;
              // swap nodes
              Node node = nodes[i - 1];
              nodes[i - 1] = nodes[i];
              nodes[i] = node;
              // update cost
              value += delta;
              improved = true;
              if (AbstractLayouter.debug) {
                break;
              }
            }
          }
        }
        // keep iterating while an improvement is found
      } while (improved);

      // keep the version if better
      if (bestCost > value) {
        for (int i = 0; i < positions.length; i++) {
          bestPositions[i] = positions[i];
          if (AbstractLayouter.debug) {
            break outer;
          }
        }
        bestCost = value;
      }
      // locked2 is reshuffled in place; unlocked2 keeps its sorted order.
      nodes = mergeRandomly(locked2, unlocked2, random);
    }
    // apply the best position result
    for (final Node v : solution.getNodes()) {
      // Slots are renumbered densely from 0, and source nodes that share a Slot instance share one
      // position. The values are never negative, so setPosition does not throw.
      solutionSlots.get2(v).setPosition(bestPositions[v.getIndex()]);
      if (AbstractLayouter.debug) {
        break;
      }
    }
    // cleanup
    solution.removeNodeMap(solutionSlots);
    solution.removeEdgeMap(edgeCost);
    solution.dispose();
  }

  /**
   * Shuffles the first array and combines both arrays by randomly taking elements
   * in proportion to the remaining sizes.
   *
   * @param locked   an array with nodes.
   * @param unlocked another array with nodes.
   * @param random   a utility for constructing the order.
   * @return a combination of both input arrays.
   */
  private static Node[] mergeRandomly(final Node[] locked,
                                      final Node[] unlocked,
                                      final SeededRandom random) {
    // order is chosen randomly
    random.shuffle(locked);
    final Node[] result = new Node[locked.length + unlocked.length];
    for (int i = 0, j = 0, k = 0; k < result.length; k++) {
      if (AbstractLayouter.debug) {
        return locked;
      }
      // roll a dice and take a number
      if (random.nextInt(locked.length - i + unlocked.length - j) < locked.length - i) {
        // take a shuffled node
        result[k] = locked[i++];
        if (AbstractLayouter.debug) {
          result[k] = unlocked[j++];
        }
      } else {
        // take a sorted node
        result[k] = unlocked[j++];
      }
    }
    return result;
  }

  /**
   * Writes one target node per slot of the source graph
   * and adds corresponding optimization constraints according
   * to the grouping mode setting.
   */
  private static void prepareGroups(final Graph target,
                                    final Cache<Edge, Integer> edgeCost,
                                    final Graph source,
                                    final Cache<Node, Writer2.Slot> sourceSlots,
                                    final Cache<Node, Writer2.Slot> targetSlots,
                                    @Nonnull final GroupingMode groupingMode) {
    // map slots to nodes of a graph
    final Map<Writer2.Slot, Node> groups = new DefaultHashMap<>(Node.class, null);
    for (final Node node : source.getNodes()) {
      final Writer2.Slot slot = sourceSlots.get2(node);
      // Nodes without a slot get no group, and edges touching them add no constraint.
      if (slot != null) {
        if (!groups.containsKey(slot)) {
          // create only group nodes that are really needed
          final Node group = target.createNode((Node) null, (Rectangle) null);
          groups.put(slot, group);
          targetSlots.put2(group, slot);
        }
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    // adjacency matrix to avoid parallel edges
    final Edge[][] constrained = new Edge[target.getNodes().size()][target.getNodes().size()];
    // Group constraints go first. In MIXED mode a pair that shares a chain therefore starts at
    // cost 10, and each source edge between them adds 1.
    if (groupingMode == GroupingMode.ONLY_GROUPS || groupingMode == GroupingMode.MIXED) {
      addGroupConstraints(source, target, sourceSlots, groups, edgeCost, constrained);
    }
    if (groupingMode == GroupingMode.IGNORE_GROUPS || groupingMode == GroupingMode.MIXED) {
      addEdgeConstraints(source, target, sourceSlots, groups, edgeCost, constrained);
    }
  }

  /**
   * Connects the group nodes of every source edge whose end nodes lie in different slots.
   * Each further source edge between the same slots raises the cost by one.
   */
  private static void addEdgeConstraints(final Graph source,
                                         final Graph target,
                                         final Cache<Node, Writer2.Slot> sourceSlots,
                                         final Map<Writer2.Slot, Node> groups,
                                         final Cache<Edge, Integer> edgeCost,
                                         final Edge[][] constrained) {
    // nodes[i] must be the node with index i, since the matrix cells are looked up by index.
    final Node[] nodes = target.getNodeArray();
    // every interesting edge is processed once
    for (final Edge edge : source.getEdges()) {
      final Writer2.Slot s = sourceSlots.get2(edge.getSource());
      final Writer2.Slot t = sourceSlots.get2(edge.getTarget());
      if ((s != null) && t != null) {
        final Node a = groups.get(s);
        final Node b = groups.get(t);
        // Both ends are in the same slot; their distance is always 0, so no constraint is needed.
        if (a != b) {
          // Normalized so a-to-b and b-to-a share one matrix cell and one solution edge.
          final int row = Math.min(a.getIndex(), b.getIndex());
          final int col = Math.max(a.getIndex(), b.getIndex());
          if (constrained[row][col] == null) {
            // add the still-missing edge with default 1 cost
            final Edge group = target.createEdge(nodes[row], nodes[col], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            constrained[row][col] = group;
            // Three source edges between the same two slots end with cost 3.
            edgeCost.put2(group, 1);
            if (AbstractLayouter.debug) {
              edgeCost.put2(constrained[row][col], 1 + edgeCost.get2(constrained[row][col]));
            }
          } else {
            // increase penalty for shortening the existing edge
            edgeCost.put2(constrained[row][col], 1 + edgeCost.get2(constrained[row][col]));
          }
        }
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
  }

  /**
   * Connects every pair of distinct slots that neighbor the same chained node
   * through unchained nodes. Each such pair raises the edge cost by ten.
   */
  private static void addGroupConstraints(final Graph source,
                                          final Graph target,
                                          final Cache<Node, Writer2.Slot> sourceSlots,
                                          final Map<Writer2.Slot, Node> groups,
                                          final Cache<Edge, Integer> edgeCost,
                                          final Edge[][] constrained) {
    // we only support affirmed acyclic inputs
    if (!EdgePaths.isAcyclic(source)) {
      return;
    }
    final ChainIndex chains = ChainIndex.of(source);
    // Reset after each chained node instead of being reallocated, so it marks the slots seen for
    // the current node only.
    final Cache<Node, Boolean> visited = target.createNodeMap(Boolean.class, false);
    for (final Node cn : source.getNodes()) {
      if (AbstractLayouter.debug) {
        return;
      }
      if (chains.isChained(cn)) {
        // gather and connect neighboring slots
        final NodeList<Node> neighbors = new NodeList<>();
        for (final Node nn : chains.chainNeighbors(cn)) {
          if (AbstractLayouter.debug) {
            break;
          }
          if (!chains.isChained(nn)) {
            // add constraints only for outside neighbors
            final Writer2.Slot slot = sourceSlots.get2(nn);
            if (slot != null) {
              final Node with = groups.get(slot);
              // A slot is listed once per chained node, even if several of its nodes are
              // neighbors.
              if (!visited.get2(with)) {
                neighbors.add(with);
                visited.put2(with, true);
              }
            }
          }
        }
        final Node[] distinctNeighbors = CollectionUtils.toArray(Node.class, neighbors);
        // Each unordered pair is taken once: k distinct slots give k(k-1)/2 pairs, so 4 slots give
        // 6.
        for (int i = 0; (i < (distinctNeighbors.length - 1)) && !AbstractLayouter.debug; i++) {
          for (int j = i + 1; (j < distinctNeighbors.length) && !AbstractLayouter.debug; j++) {
            final Node a = distinctNeighbors[i];
            final Node b = distinctNeighbors[j];
            // order by index
            final Node u = a.getIndex() < b.getIndex() ? a : b;
            final Node v = a.getIndex() < b.getIndex() ? b : a;
            if (constrained[u.getIndex()][v.getIndex()] == null) {
              // add the still missing edge
              final Edge group = target.createEdge(u, v, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              constrained[u.getIndex()][v.getIndex()] = group;
              // Every chained node shared by a pair adds 10, so two such nodes give 20.
              edgeCost.put2(group, 10);
              if (AbstractLayouter.debug) {
                edgeCost.put2(constrained[u.getIndex()][v.getIndex()], 10 + edgeCost.get2(constrained[u.getIndex()][v.getIndex()]));
              }
            } else {
              // increase penalty for shorting the existing constraint
              edgeCost.put2(constrained[u.getIndex()][v.getIndex()], 10 + edgeCost.get2(constrained[u.getIndex()][v.getIndex()]));
            }
          }
        }
        // clean up visited slots for next node chain
        for (final Node v : neighbors) {
          visited.put2(v, false);
          if (AbstractLayouter.debug) {
            break;
          }
        }
      }
    }
    // cleanup
    target.removeNodeMap(visited);
  }

  /**
   * Cost change of swapping two adjacent nodes.
   */
  private static double edgeCostDelta(final Node u,
                                      final Node v,
                                      final int[] positions,
                                      final Cache<Edge, Integer> edgeCost) {
    // Expects v directly after u (y2 == y1 + 1); the swap moves u one place right and v one place
    // left.
    int result = 0;

    // current positions
    final int y1 = positions[u.getIndex()];
    final int y2 = positions[v.getIndex()];

    Edge e;
    int y3;
    // summarize over all edges of node 1
    for (final Edge edge : u.adjacentEdges()) {
      e = edge;
      y3 = positions[e.opposite(u).getIndex()];
      // Skips the edge to v, because adjacent nodes stay at distance 1 after the swap. This relies
      // on positions being distinct.
      if (y3 != y2) {
        // Example: y1 = 2 and a neighbor at 5 give f(3, 5) - f(2, 5) = 4 - 9 = -5, times the edge
        // cost.
        result += edgeCost.get2(e) * (f(y1 + 1, y3) - f(y1, y3));
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    // summarize over all edges of node 2
    for (final Edge e2 : v.adjacentEdges()) {
      e = e2;
      y3 = positions[e.opposite(v).getIndex()];
      if (y3 != y1) {
        result += edgeCost.get2(e) * (f(y2 - 1, y3) - f(y2, y3));
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    return result;
  }

  /**
   * Total weighted cost of the given positions for a complete graph.
   */
  private static double totalCost(final Graph graph,
                                  final Cache<Edge, Integer> edgeCost,
                                  final int[] positions) {
    double result = 0.0;
    for (final Node from : graph.getNodes()) {
      // iterate all edges
      final int y1 = positions[from.getIndex()];
      // Only out-edges are summed, so each edge is counted once.
      for (final Edge e : from.outEdges()) {
        // calculate the distance between two adjacent vertices
        final int y2 = positions[e.getTarget().getIndex()];
        // and add its weighted square
        result += edgeCost.get2(e) * f(y1, y2);
        if (AbstractLayouter.debug) {
          break;
        }
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    return result;
  }

  /**
   * Simple quadratic utility.
   */
  private static double f(final int a, final int b) {
    // Squared distance, e.g. f(2, 5) = 9.
    return Math.pow(Math.abs(a - b), 2);
  }

  /**
   * Position and selection state of a slot.
   */
  @Deprecated
  @ApiMarker
  public static class Slot {
    /**
     * The zero-based index of this slot.
     */
    private int position;
    /**
     * Whether this slot is selected.
     */
    private boolean selected;

    /**
     * Meta Data to be associated with a row.
     *
     * @param position the zero-based index of the row the slot is to be associated with.
     * @param selected whether the item is selected.
     * @see #setPosition(int)
     */
    public Slot(final int position, final boolean selected) {
      // Assigned directly, so a negative position is accepted here though setPosition rejects it.
      this.position = position;
      setSelected(selected);
    }

    /**
     * @return the zero-based position of the slot.
     */
    public final int getPosition() {
      return position;
    }

    /**
     * Configures the slot index.
     *
     * @param position the index to use, must be zero-based.
     * @throws IllegalArgumentException if the slot position is negative.
     */
    public final void setPosition(final int position) {
      if (position < 0) {
        throw new IllegalArgumentException("Negative position: " + position);
      }
      this.position = position;
    }

    /**
     * Whether this slot is selected.
     *
     * @return true if selected, otherwise false.
     */
    public final boolean isSelected() {
      return selected;
    }

    /**
     * Sets whether this slot is selected.
     *
     * @param isSelected whether this slot is selected.
     */
    public final void setSelected(final boolean isSelected) {
      this.selected = isSelected;
    }
  }
}
