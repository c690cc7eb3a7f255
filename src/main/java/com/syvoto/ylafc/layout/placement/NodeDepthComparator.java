package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;

import java.util.Comparator;

/**
 * Orders edges by the depth of their nodes; if either edge is {@code null},
 * {@link Comparators#compareNullable} decides.
 */
final class NodeDepthComparator implements Comparator<Edge> {
  public NodeDepthComparator() {
    
  }

  @Override
  public final int compare(final Edge a, final Edge b) {
    if(a != null && b != null) {
      Node n1 = a.getNode();
      Node n2 = b.getNode();
      // The depth difference is scaled by 100 before the cast to int. For example, a difference of
      // 2 gives 200. Only the sign matters to a Comparator.
      return (int) (100.0 * (n1.getInfo().getDepth()-n2.getInfo().getDepth()));
    }
    // Reached only when a or b is null.
    return Comparators.compareNullable(a,b);
  }  
}
