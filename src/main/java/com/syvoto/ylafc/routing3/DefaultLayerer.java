package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.List;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layerer used when no other one is given: it ranks the nodes with the given calculator, or
 * with a {@link RankAssigner} that builds a tight tree when none is given, and adds one regular
 * layer per rank. The ranking runs on an acyclic graph: the edges that close a cycle are reversed
 * first and stay reversed, listed with the edges the calculator reverses.
 */
final class DefaultLayerer implements LayoutStep, PositionCalculator {
  private final PositionCalculator ranker;

  DefaultLayerer(@Nullable PositionCalculator ranker) {
    if (ranker == null) {
      RankAssigner assigner = new RankAssigner();
      assigner.setMode(PortCompaction.TIGHT_TREE);
      ranker = assigner;
    }
    this.ranker = ranker;
  }

  @Override
  public void run(@Nonnull Graph g, @Nonnull GraphItemContext context) {
    new RankedLayoutStep(this).run(g, context);
  }

  /**
   * Self-loops are hidden while the calculator runs. An edge closes a cycle when a depth-first
   * search ({@link LayoutUtils#computeTopologicalIndices}) finishes its source before its target.
   */
  @Override
  public int position(Graph g, ValueMap2<Node, Integer> ranks, NodeList<Edge> reversedEdges) {
    List<Edge> loops = new ArrayList<Edge>();
    for (Edge edge : g.getEdges()) {
      if (edge.getSource() == edge.getTarget()) {
        loops.add(edge);
      }
    }
    for (Edge loop : loops) {
      g.hideEdge(loop);
    }
    try {
      int[] finished = new int[g.getNodes().size()];
      LayoutUtils.computeTopologicalIndices(g, finished);
      List<Edge> turned = new ArrayList<Edge>();
      for (Edge edge : g.getEdges()) {
        if (finished[edge.getSource().index()] < finished[edge.getTarget().index()]) {
          turned.add(edge);
        }
      }
      for (Edge edge : turned) {
        g.reverseEdge(edge);
        reversedEdges.add(edge);
      }
      return ranker.position(g, ranks, reversedEdges);
    } finally {
      for (Edge loop : loops) {
        g.unhideEdge(loop);
      }
    }
  }
}
