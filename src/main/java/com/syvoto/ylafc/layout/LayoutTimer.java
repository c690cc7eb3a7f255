package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes algorithms with an optional time bound.
 */
@Deprecated
@ApiMarker
public final class LayoutTimer {

  private LayoutTimer(){
    // Utility class.
  }

  /**
   * Runs the partitioning algorithm, bounded by the given duration if one is given.
   *
   * @param graph       Input graph.
   * @return The result of the algorithm.
   */
  @Deprecated
  @ApiMarker
  public static int runTimed(@Nonnull final Graph graph,
                             @Nonnull final ValueMap2<Node, Integer> groups,
                             @Nullable final ValueMap2<Edge, Integer> weights,
                             @Nullable final ValueMap2<Edge, Integer> limits,
                             @Nullable final Duration timeBound,
                             @Nullable final ValueMap2<Edge, Boolean> cutFlags,
                             @Nullable final Node startNode,
                             final boolean withBreadthFirstTraversing
                             ) {
    final GraphPartitioner bee = new GraphPartitioner();
    final GraphHelper graphHelper = graph.registry().graphHelper();
    Runnable runnable = null;
    // A timeout starts only for a given bound that differs from MAX_DURATION. MAX_DURATION and
    // null both mean unbounded.
    if(timeBound != null){
      if(DurationUtils.durationNotEquals(timeBound , Durations.MAX_DURATION))
        runnable = graphHelper.startTimeout(timeBound);
    }
    final int ret = bee.partition(graph, groups, weights, limits, cutFlags, startNode, withBreadthFirstTraversing);
    // The Runnable returned by startTimeout is run once the partitioning returns. With no bound,
    // nothing is run.
    if (runnable != null) {
      runnable.run();
    }
    return ret;
  }

  /**
   * Runs the compaction algorithm on the two groups, bounded by the given duration if one is given.
   *
   * @param graph       Input graph.
   * @param groupA      The first group.
   * @param groupB      The second group.
   * @return The result of the algorithm.
   */
  @Deprecated
  @ApiMarker
  public static int runTimedPartition(@Nonnull final Graph graph,
                               @Nonnull final int[] groupA, @Nonnull final int[] groupB, @Nullable final Duration timeBound
                               ) {
    final Compactor comp = new Compactor();
    final GraphHelper graphHelper = graph.registry().graphHelper();
    Runnable runnable = null;
    // The same rule as in runTimed: no bound or MAX_DURATION starts no timeout.
    if(timeBound != null){
      if(DurationUtils.durationNotEquals(timeBound , Durations.MAX_DURATION))
        runnable = graphHelper.startTimeout(timeBound);
    }
    final int ret = comp.compact(graph, groupA, groupB);
    // The Runnable returned by startTimeout is run after compaction returns, and only if a timeout
    // was started.
    if (runnable != null) {
      runnable.run();
    }
    return ret;
  }
}
