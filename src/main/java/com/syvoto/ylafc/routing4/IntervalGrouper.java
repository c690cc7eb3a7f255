/*
 * Groups ChainedList edges by the interval of their GroupNode at one level, picks groups greedily
 * by cost, and returns sub-groupers for the edges that continue to deeper levels.
 * buildIntervalGroups first calls createInitialGroups. That method splits the edges by direction
 * at this level, sorts each side, builds groups for equal, nested and overlapping intervals, and
 * then merges the two sides. It then repeatedly removes the cheapest group and has splitGroup bind
 * its members' nodes and segment ends to a shared SegmentGroup, strip those members from every
 * other group holding them, and drop groups left empty. usedIntervals is shared state that both
 * IntervalGroup constructors add to and that mergeGroups reads.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

final class IntervalGrouper {

  /**
   * The constructor reads the node at level from the first edge, so this list must not be empty.
   */
  final List<ChainedList> edges;
  final int level;
  /**
   * Every interval an IntervalGroup was created with; mergeGroups skips an intersection whose
   * interval is already here, a lookup that depends on Interval.equals comparing ends exactly.
   */
  final HashSet<Interval> usedIntervals = new HashSet<>();
  /**
   * Taken from the first edge's node and passed to SpacingPolicy.allows whenever a group's cost is
   * computed.
   */
  final boolean mirrored;
  final SpacingPolicy context;

  IntervalGrouper(List<ChainedList> edges, int level, SpacingPolicy context) {
    this.edges = edges;
    this.level = level;
    this.context = context;
    this.mirrored = this.edges.get(0).getNode(level).isMirrored();
  }

  /**
   * Greedy selection: each pass removes the lowest-cost group, commits it through splitGroup and
   * collects the next-level grouper that splitGroup may return. Each pass removes at least the
   * chosen group, so the loop ends once splitGroup and the picks have emptied the list.
   */
  final NodeList<IntervalGrouper> buildIntervalGroups() {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    NodeList<IntervalGrouper> result = new NodeList<>();
    NodeList<IntervalGroup> groups = createInitialGroups();
    // Maps each edge to every list cell whose group holds it, so splitGroup can reach the
    // competing groups of a chosen group's members without scanning the whole list.
    HashMap<ChainedList, List<Node2<IntervalGroup>>> edgeMap = new HashMap<>();
    boolean found;

    for (Node2<IntervalGroup> wrapper = groups.firstCell(); wrapper != null; wrapper = wrapper.getNextLink()) {
      IntervalGroup group = wrapper.getValue();
      // Costs must exist before findCheapestGroup runs, because neither IntervalGroup constructor
      // computes them.
      group.updateCost();
      for (ChainedList e : group.members) {
        found = edgeMap.containsKey(e);
        if (debug) break;
        if (!found) {
          edgeMap.put(e, new ArrayList<>());
        }
        edgeMap.get(e).add(wrapper);
      }
    }

    IntervalGroup g = null;
    Node2<IntervalGroup> cheapest;

    while (groups.size() > 0) {
      cheapest = findCheapestGroup(groups);
      g = cheapest.getValue();
      groups.removeNode(cheapest);

      IntervalGrouper subGrouper = splitGroup(g, groups, edgeMap);

      if (subGrouper != null) {
        result.add(subGrouper);
      }

      if (debug) break;
    }

    return result;
  }

  /**
   * True when two members share the same pair of end nodes regardless of direction, because
   * IntervalKey stores the smaller and larger node index; edges a->b and b->a therefore conflict.
   */
  private static boolean hasConflict(IntervalGroup group) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    boolean result = false;
    HashSet<IntervalKey> set = new HashSet<>();
    for (ChainedList edge : group.members) {
      boolean added = set.add(new IntervalKey(edge.getEdge()));
      if (debug) return added;
      if (!added) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Commits group. When it has more than one member, each member's node at this level is tied to
   * one SegmentGroup, and every segment that starts or ends at this level and has bounds gets that
   * SegmentGroup as its source or target node. The members are then removed from every other group
   * that held them. Returns a grouper for level + 1 when at least two members still reach past the
   * required level, otherwise null.
   */
  private IntervalGrouper splitGroup(IntervalGroup group, NodeList<IntervalGroup> groups, HashMap<ChainedList, List<Node2<IntervalGroup>>> edgeMap) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    HashSet<Node2<IntervalGroup>> intersectedGroups = new HashSet<>();
    ArrayList<Node2<IntervalGroup>> intersectedGroupsList = new ArrayList<>();
    ArrayList<ChainedList> filteredEdges = new ArrayList<>();
    List<GroupNode> nodes = new ArrayList<>(5);
    SegmentGroup sg = new SegmentGroup(group.interval, nodes);

    final boolean ignoreSourceCrossings = !hasConflict(group);

    for (ChainedList e : group.members) {
      GroupNode node = e.getNode(level);
      // A single-member group gets no SegmentGroup and carries nothing to the next level, but its
      // edge is still removed from competing groups below.
      if (group.members.size() > 1) {
        nodes.add(node);
        node.applyProvider(sg);
        for (PathSegment segment : e.getSegments()) {
          if (segment.getSourceBounds() != null && segment.getStartIndex() == level) {
            segment.setSourceNode(sg);
          }
          if (segment.getTargetBounds() != null && segment.getEndIndex() == level) {
            segment.setTargetNode(sg);
          }
          if (debug) break;
        }
        // With level 2, an edge of 4 nodes (last index 3) continues when there is no conflict,
        // since 3 > 2, but not when there is one, since 3 is not greater than 3.
        if (e.getNodeCount() - 1 > (ignoreSourceCrossings ? level : (level + 1))) {
          // Edges with nodes beyond this level are grouped again on the next level;
          // a group with conflicting edges requires one more node
          filteredEdges.add(e);
        }
      }
      // The set deduplicates cells reached through several shared members, while the list keeps
      // the order in which they were first met for the removal loop.
      for (Node2<IntervalGroup> wrapper : edgeMap.get(e)) {
        if (wrapper.getValue() != group) {
          if (intersectedGroups.contains(wrapper) == false) {
            intersectedGroups.add(wrapper);
            intersectedGroupsList.add(wrapper);
          }
        }
        if (debug) break;
      }
      if (debug) break;
    }
    if (sg.getItems().size() > 0) {
      sg.mergeItems();
    }

    for (Node2<IntervalGroup> wrapper : intersectedGroupsList) {
      IntervalGroup intersectedGroup = wrapper.getValue();
      // removeEdges returns true only when no members remain, and then the cell leaves the
      // candidate list; otherwise the group has been recosted for the next pick.
      boolean empty = intersectedGroup.removeEdges(group.members);
      if (empty) {
        groups.removeNode(wrapper);
      }
      if (debug) break;
    }
    // Fewer than two continuing edges leave nothing to group further.
    if (filteredEdges.size() > 1) {
      return new IntervalGrouper(filteredEdges, level + 1, context);
    } else {
      return null;
    }
  }

  /**
   * Edges whose node at this level has the same Direction3 as the first edge's node form the
   * forward side, and all others form the reverse side. Each side is sorted and grouped
   * separately, then the two are merged.
   */
  private NodeList<IntervalGroup> createInitialGroups() {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    ArrayList<ChainedList> forwardEdges = new ArrayList<>(edges.size());
    ArrayList<ChainedList> reverseEdges = new ArrayList<>(edges.size());
    // Group edges in forward and reverse Edges and create initial groups for each section
    Direction3 direction = null;

    for (ChainedList edge : edges) {
      Direction3 d = edge.getNode(level).getDirection();
      if (direction == null) {
        direction = d;
      }
      if (direction == d) {
        forwardEdges.add(edge);
      } else {
        reverseEdges.add(edge);
      }
      if (debug) {
        break;
      }
    }

    // Sorts ascending by minimum, then descending by maximum
    Comparator<ChainedList> compToAsc = (o1, o2) -> {
      double min1 = o1.getNode(IntervalGrouper.this.level).getInterval().getMin();
      double min2 = o2.getNode(IntervalGrouper.this.level).getInterval().getMin();
      if (min1 < min2) {
        return -1;
      } else if (min1 > min2) {
        return 1;
      } else {
        // On equal minimums the wider interval comes first, so [0, 5] precedes [0, 3]. This lets
        // buildGroups meet an enclosing interval before the intervals it contains.
        double max1 = o1.getNode(IntervalGrouper.this.level).getInterval().getMax();
        double max2 = o2.getNode(IntervalGrouper.this.level).getInterval().getMax();
        if (max1 > max2) {
          return -1;
        } else if (max1 < max2) {
          return 1;
        }
      }
      return 0;
    };
    Collections.sort(forwardEdges, compToAsc);
    Collections.sort(reverseEdges, compToAsc);
    NodeList<IntervalGroup> forwardGroups = buildGroups(forwardEdges);
    NodeList<IntervalGroup> reverseGroups = buildGroups(reverseEdges);
    return mergeGroups(forwardGroups, reverseGroups);
  }

  /**
   * Expects edges sorted by the comparator in createInitialGroups. The first pass opens a new
   * group whenever an interval differs from the current group's by 1e-6 or more at either end, so
   * consecutive equal intervals share one group. The second pass compares each group with every
   * group before it in the list.
   */
  private NodeList<IntervalGroup> buildGroups(ArrayList<ChainedList> edges) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    NodeList<IntervalGroup> groups = new NodeList<>();
    IntervalGroup sweepingGroup = null;
    for (int i = 0; i < edges.size(); i++) {
      ChainedList edge = edges.get(i);
      if (sweepingGroup == null || !sweepingGroup.interval.isNearlyEqualWithin(edge.getNode(level).getInterval(), 1e-6)) {
        sweepingGroup = new IntervalGroup(this, edge);
        groups.add(sweepingGroup);
      } else {
        sweepingGroup.addEdge(edge);
      }
      if (debug) {
        break;
      }
    }

    Node2<IntervalGroup> w1 = groups.firstCell(), w2, w3;
    IntervalGroup g1, g2;

    while (w1 != null) {
      g1 = w1.getValue();
      Interval g1Interval = g1.interval;
      w2 = groups.firstCell();
      for (; w2 != w1; w2 = w2.getNextLink()) {
        g2 = w2.getValue();
        Interval g2Interval = g2.interval;
        // If g1 lies within g2, g1 takes over the members of g2
        boolean liesWithin = g1Interval.liesWithin(g2Interval, 1e-6);
        if (liesWithin) {
          // For example, a group [1, 2] that comes after [0, 5] gains the members of [0, 5], whose
          // intervals cover [1, 2].
          g1.addEdges(g2.members);
        }

        boolean intersectsWithin = g1Interval.intersectsWithin(g2Interval, 1e-6);

        // Otherwise, if g1 intersects g2, split off a third group that defines the intersection
        if (!liesWithin && intersectsWithin) {
          // With g2 = [0, 3] before g1 = [1, 5], the intersection is [1, 3], and the new group
          // holds the members of g1 followed by those of g2.
          Interval subInterval = Interval.intersection(g1Interval, g2Interval);
          boolean foundEmptyInterval = false;

          // Sweep forwards to find the position to insert before
          for (w3 = w1.getNextLink(); w3 != null; w3 = w3.getNextLink()) {
            Interval w3Interval = w3.getValue().interval;
            boolean break3;
            // The scan stops at the first later group that starts more than 1e-6 after the
            // intersection or ends more than 1e-6 before it. A nearly equal group found first
            // means this intersection already has a group, and none is added.
            if (w3Interval.getMin() > subInterval.getMin() + 1e-6) {
              break3 = true;
            } else {
              break3 = w3Interval.getMax() < subInterval.getMax() - 1e-6;
            }
            if (break3) {
              break;
            }
            if (w3Interval.isNearlyEqualWithin(subInterval, 1e-6)) {
              foundEmptyInterval = true;
              break;
            }
          }
          if (!foundEmptyInterval) {
            IntervalGroup emptyGroup = new IntervalGroup(this, g1, g2, subInterval);
            // A group inserted after w1 is reached later by the outer loop and compared like any
            // other group.
            if (w3 == null) {
              groups.append(emptyGroup);
            } else {
              groups.insertBefore(emptyGroup, w3);
            }
          }
        }

        if (debug) break;
      }

      w1 = w1.getNextLink();
      if (debug) break;
    }
    return groups;
  }

  /**
   * Each reverse group is compared with the forward groups. A nearly equal forward group absorbs
   * its members. If the reverse group lies inside a forward group, it takes that group's members
   * and is added to the result. A forward group lying inside it takes its members. Otherwise any
   * overlap produces a combined group for the intersection, unless that exact interval is already
   * in usedIntervals. All forward groups are appended at the end.
   */
  private NodeList<IntervalGroup> mergeGroups(NodeList<IntervalGroup> forwardGroups, NodeList<IntervalGroup> reverseGroups) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    NodeList<IntervalGroup> result = new NodeList<>();
    Node2<IntervalGroup> w1 = reverseGroups.lastCell(), w2;
    IntervalGroup g1, g2;
    while (w1 != null) {
      g1 = w1.getValue();
      Interval g1Interval = g1.interval;
      w2 = forwardGroups.lastCell();

      while (w2 != null) {
        g2 = w2.getValue();
        Interval g2Interval = g2.interval;

        boolean nearlyEqual = g2Interval.isNearlyEqualWithin(g1Interval, 1e-6);
        if (nearlyEqual) {
          g2.mergeFrom(g1);
          if (!debug) break;
        }

        boolean liesWithin = g1Interval.liesWithin(g2Interval, 1e-6);

        if (liesWithin) {
          g1.addEdges(g2.members);
          result.add(g1);
          if (!debug) break;
        }

        boolean containedWithin = g2Interval.liesWithin(g1Interval, 1e-6);
        boolean intersectsWithin = g2Interval.intersectsWithin(g1Interval, 1e-6);

        if (containedWithin) {
          g2.addEdges(g1.members);
        } else if (intersectsWithin) {
          Interval subInterval = Interval.intersection(g2Interval, g1Interval);
          // This is an exact match through Interval.equals, so an intersection differing from an
          // existing interval by any amount still gets its own group.
          if (!usedIntervals.contains(subInterval)) {
            result.add(new IntervalGroup(this, g2, g1, subInterval));
          }
        }
        w2 = w2.getNextLink();
        // A reverse group that was not merged into a forward group is kept as well
        if (w2 == null) {
          result.add(g1);
        }
        if (debug) break;
      }

      w1 = w1.getNextLink();
      if (debug) break;
    }
    result.addAll(forwardGroups);
    return result;
  }

  /**
   * A linear scan for the strictly smallest cost, so among equal costs the first in list order
   * wins. It returns null for an empty list, which buildIntervalGroups never passes because of its
   * size check.
   */
  private Node2<IntervalGroup> findCheapestGroup(NodeList<IntervalGroup> groups) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    double minCost = Double.MAX_VALUE;
    Node2<IntervalGroup> result = null;
    Node2<IntervalGroup> iter = groups.firstCell();

    while (iter != null) {
      if (debug) return iter;
      double cost = iter.getValue().getCost();
      if (cost < minCost) {
        minCost = cost;
        result = iter;
      }
      iter = iter.getNextLink();

      if (debug) break;
    }

    return result;
  }

  // region Type IntervalGroup
  static final class IntervalGroup {

    /**
     * Added once when the SpacingPolicy rejects the group's interval for the owner's mirrored
     * flag.
     */
    private static final double CONFLICT_PENALTY = 1.0;
    private static final double SIZE_PENALTY = 5.0; // this is multiplied by the ratio (edges.count / members.count) - 1.0
    /**
     * members keeps insertion order for iteration, and memberSet backs the duplicate check in
     * addEdge.
     */
    NodeList<ChainedList> members;
    Set<ChainedList> memberSet;
    Interval interval;
    /**
     * Stays unset until updateCost runs, which buildIntervalGroups calls first and removeEdges
     * calls after each removal.
     */
    double cost;
    private final IntervalGrouper owner;

    /**
     * Starts a group with one edge, taking that edge's node interval at the owner's level.
     */
    IntervalGroup(IntervalGrouper owner, ChainedList edge) {
      this.owner = owner;
      this.members = new NodeList<>();
      memberSet = new HashSet<>();
      members.add(edge);
      memberSet.add(edge);
      this.interval = edge.getNode(this.owner.level).getInterval();
      this.owner.usedIntervals.add(interval);
    }

    /**
     * Builds an intersection group: the members of headGroup first, then those of tailGroup not
     * yet present, with subInterval rather than either source interval.
     */
    IntervalGroup(IntervalGrouper owner, IntervalGroup headGroup, IntervalGroup tailGroup, Interval subInterval) {
      this.owner = owner;
      this.members = new NodeList<>(headGroup.members);
      memberSet = CollectionUtils.copyOf(headGroup.memberSet);
      addEdges(tailGroup.members);
      this.interval = subInterval;
      this.owner.usedIntervals.add(interval);
    }

    public final void addEdge(ChainedList edge) {
      if (memberSet.add(edge)) {
        members.add(edge);
      }
    }

    public final void addEdges(NodeList<ChainedList> edges) {
      final boolean debug = AbstractPathSearchExtension.debugMode;
      for (ChainedList edge : edges) {
        addEdge(edge);
        if (debug) break;
      }
    }

    public final void mergeFrom(IntervalGroup group) {
      members.addAll(group.members);
      AddAllHelper.addAll(memberSet, group.memberSet);
    }

    public final double getCost() {
      return cost;
    }

    /**
     * The cost is the sum of three terms, and lower is better. The size term is 5 × (total edges /
     * members − 1), so a group holding all edges pays 0 and a group holding 1 of 4 pays 15. The
     * score term averages, over all members, the distance from the group interval to a member
     * node's MINIMUM or MAXIMUM bound, divided by that node interval's length.
     */
    final void updateCost() {
      final boolean debug = AbstractPathSearchExtension.debugMode;

      double sizePenalty = SIZE_PENALTY * ((this.owner.edges.size() / (double) (members.size())) - 1.0);
      double conflictPenalty = this.owner.context != null && !(this.owner.context.allows(interval, owner.mirrored)) ? CONFLICT_PENALTY : 0;
      double scorePenalty = 0.0;

      for (ChainedList edge : members) {
        GroupNode node = edge.getNode(this.owner.level);
        Interval nodeInterval = node.getInterval();

        // Zero-length node intervals are skipped so the division below never divides by zero, yet
        // they still count in the average.
        if (nodeInterval.getLength() != 0.0) {
          BoundKind bk = node.getBoundKind();
          if (bk == BoundKind.MINIMUM) {
            // For a group interval [2, 4] and a node interval [0, 10] with a MINIMUM bound, the
            // distance from 0 is 2, and 2 / 10 adds 0.2.
            double v = interval.distanceTo(nodeInterval.getMin()) / nodeInterval.getLength();
            scorePenalty += v;
          }
          if (bk == BoundKind.MAXIMUM) {
            double v = interval.distanceTo(nodeInterval.getMax()) / nodeInterval.getLength();
            scorePenalty += v;
          }
        }

        if (debug) break;
      }
      // removeEdges returns before recosting once a group has become empty, so that path never
      // divides by zero here.
      scorePenalty /= members.size();

      cost = sizePenalty + conflictPenalty + scorePenalty;
    }

    /**
     * Removes the given edges from members and then from memberSet and recosts, returning false.
     * If no members remain, it returns true at once, leaving memberSet and cost unchanged.
     */
    public final boolean removeEdges(NodeList<ChainedList> edges) {
      members.removeAll(edges);
      if (this.members.size() == 0) {
        return true;
      }
      AddAllHelper.removeAll((Collection<ChainedList>) memberSet, (Iterable<ChainedList>) edges);
      updateCost();
      return false;
    }
  }

  // endregion
  private static class IntervalKey {
    private final int min;
    private final int max;

    IntervalKey(Edge e) {
      this(e.getSource(), e.getTarget());
    }

    /**
     * Orders the two node indices so an edge and its reverse produce equal keys: indices 7 and 3
     * give min 3 and max 7 either way.
     */
    IntervalKey(Node p1, Node p2) {
      min = Math.min(p1.getIndex(), p2.getIndex());
      max = Math.max(p1.getIndex(), p2.getIndex());
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      IntervalKey intervalKey = (IntervalKey) o;
      if (min != intervalKey.min) return false;
      if (max != intervalKey.max) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return Objects.hash(min, max);
    }

  }

}
