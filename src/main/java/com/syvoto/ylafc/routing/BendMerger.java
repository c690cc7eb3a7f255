/*
 * Moves the bend lists of parallel edges onto their antiparallel counterparts when the helper
 * finishes, joining the two lists when both exist. finish runs the merge before the superclass
 * finish and only then clears the active flag.
 */
package com.syvoto.ylafc.routing;

import java.util.ArrayList;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ListUtils;

/**
 * Heuristic to merge bends of antiparallel edges.
 */
class BendMerger extends IncrementalHelper
{

  @Override
  public void finish()
  {
    mergeBends();
    super.finish();
    active = false;
  }

  //
  // Implementation

  protected final void mergeBends()
  {
    boolean[] parallelFlags = parallelEdges.getFlags();
    for (Edge e : graph.getEdges()) {
      if (!parallelFlags[e.index()])
        continue;
      Edge antiParallelEdge = antiParallelEdges.lookup(parallelEdges.getPartner(e));
      // Switches to the non-reversed member of the antiparallel pair, so merged bends land on that
      // edge.
      if (parallelEdges.isReversed(antiParallelEdge))
        antiParallelEdge = parallelEdges.getPartner(antiParallelEdge);
      @SuppressWarnings("ConstantConditions")
      Edge pe = parallelEdges.isReversed(e) ? parallelEdges.getPartner(e) : e;
      ArrayList ce = bendLists.getBends(pe);
      ArrayList ae = bendLists.getBends(antiParallelEdge);
      // The bends of pe are cleared first; if only one list exists, it moves unchanged to
      // antiParallelEdge.
      bendLists.setBends(pe, null);
      if (ae == null || ce == null) {
        if (ae != null)
          bendLists.setBends(antiParallelEdge, ae);
        else if (ce != null)
          bendLists.setBends(antiParallelEdge, ce);
        continue;
      }
      // The join order follows e's reversal: a reversed e puts the antiparallel bends first,
      // otherwise pe's bends come first.
      if (parallelEdges.isReversed(e)) {
        ListUtils.addAllIfNotEmpty(ae, ce);
        bendLists.setBends(antiParallelEdge, ae);
      } else {
        ListUtils.addAllIfNotEmpty(ce, ae);
        bendLists.setBends(antiParallelEdge, ce);
      }
    }
  }
}
