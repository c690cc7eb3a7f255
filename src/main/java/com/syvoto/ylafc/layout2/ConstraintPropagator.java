package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assigns each edge end at a node one port candidate: the candidates an end may take are those of
 * its edge ({@link ElementList} at the source or target) that match a candidate of the node
 * ({@link NodeLabelValue}), or all of the node's candidates when the edge brings none, or the
 * edge's own candidates when the node has none. The node's candidates have a capacity; ends with
 * the fewest choices pick first, each the cheapest candidate that still has room (the cheapest of
 * all when none has).
 */
final class ConstraintPropagator {

  /** Receives the candidate chosen for an edge end; {@code source} tells which end. */
  interface Callback {
    void assign(@Nonnull Edge edge, boolean source, @Nonnull Assignment assignment);
  }

  /** The candidate chosen for one edge end. */
  static final class Assignment {
    private final Edge edge;
    private final boolean source;
    private final LabelSet labelSet;

    Assignment(Edge edge, boolean source, LabelSet labelSet) {
      this.edge = edge;
      this.source = source;
      this.labelSet = labelSet;
    }

    @Nonnull
    Edge getEdge() {
      return edge;
    }

    boolean isSource() {
      return source;
    }

    @Nonnull
    LabelSet getLabelSet() {
      return labelSet;
    }
  }

  /** One choice of an edge end: the candidate it gets, its cost and the node candidate whose room it takes. */
  private static final class Option {
    final LabelSet result;
    final LabelSet nodeCandidate;
    final double cost;

    Option(LabelSet result, LabelSet nodeCandidate, double cost) {
      this.result = result;
      this.nodeCandidate = nodeCandidate;
      this.cost = cost;
    }
  }

  private static final class End {
    final Edge edge;
    final boolean source;
    final List<Option> options;

    End(Edge edge, boolean source, List<Option> options) {
      this.edge = edge;
      this.source = source;
      this.options = options;
    }
  }

  /**
   * Assigns the candidates of the node's edge ends and reports each choice to the callback.
   *
   * @param nodeCandidates the node's candidates, or null
   * @param sourceCandidates the candidates of the edges at their source, or null
   * @param targetCandidates the candidates of the edges at their target, or null
   */
  void addNode(@Nonnull Node node, @Nullable NodeLabelValue nodeCandidates,
               @Nullable ValueMap2<Edge, ElementList> sourceCandidates,
               @Nullable ValueMap2<Edge, ElementList> targetCandidates,
               @Nonnull Callback callback) {
    List<End> ends = new ArrayList<>();
    for (Edge edge : node.getOutEdges()) {
      addEnd(ends, edge, true, nodeCandidates, sourceCandidates != null ? sourceCandidates.get2(edge) : null);
    }
    for (Edge edge : node.getInEdges()) {
      addEnd(ends, edge, false, nodeCandidates, targetCandidates != null ? targetCandidates.get2(edge) : null);
    }
    // ends with the fewest choices go first (stable: ties keep the edge order)
    ends.sort(Comparator.comparingInt(end -> end.options.size()));

    Map<LabelSet, Integer> used = new IdentityHashMap<>();
    for (End end : ends) {
      Option best = null;
      Option cheapest = null;
      for (Option option : end.options) {
        if (cheapest == null || option.cost < cheapest.cost) {
          cheapest = option;
        }
        boolean hasRoom = option.nodeCandidate == null
            || used.getOrDefault(option.nodeCandidate, 0) < option.nodeCandidate.getPortCapacity();
        if (hasRoom && (best == null || option.cost < best.cost)) {
          best = option;
        }
      }
      Option chosen = best != null ? best : cheapest;
      if (chosen.nodeCandidate != null) {
        used.merge(chosen.nodeCandidate, 1, Integer::sum);
      }
      callback.assign(end.edge, end.source, new Assignment(end.edge, end.source, chosen.result));
    }
  }

  private static void addEnd(List<End> ends, Edge edge, boolean source, @Nullable NodeLabelValue nodeCandidates,
                             @Nullable ElementList edgeCandidates) {
    List<Option> options = new ArrayList<>();
    boolean nodeHas = nodeCandidates != null && nodeCandidates.size() > 0;
    boolean edgeHas = edgeCandidates != null && edgeCandidates.size() > 0;
    if (nodeHas && edgeHas) {
      for (LabelSet own : edgeCandidates.getEntries()) {
        for (LabelSet offered : nodeCandidates.getCandidates()) {
          if (matches(own, offered)) {
            options.add(new Option(own, offered, own.getCost() + offered.getCost()));
          }
        }
      }
    } else if (nodeHas) {
      for (LabelSet offered : nodeCandidates.getCandidates()) {
        options.add(new Option(offered, offered, offered.getCost()));
      }
    } else if (edgeHas) {
      for (LabelSet own : edgeCandidates.getEntries()) {
        options.add(new Option(own, null, own.getCost()));
      }
    }
    if (!options.isEmpty()) {
      ends.add(new End(edge, source, options));
    }
  }

  /** An edge candidate matches a node candidate on a common side and, where both are fixed, at the same offset. */
  private static boolean matches(LabelSet own, LabelSet offered) {
    if ((own.getSides().getFlags() & offered.getSides().getFlags()) == 0) {
      return false;
    }
    return !own.isFixed() || !offered.isFixed() || own.getOffset().equals(offered.getOffset());
  }
}
