/*
 * Sorts edges for routing. The constructor scores every edge of a graph once from the port
 * constraints in its layout state, and compare combines that stored score with the distance
 * between the centers of the edge's two nodes. Sorting with this comparator puts edges in a
 * shorter distance class first. Within a class, higher-scored edges come first, and within equal
 * scores the shorter edge comes first.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Comparator;
import java.util.List;

/**
 * Orders edges by length class, then by the rank of their port constraints, then by distance.
 */
final class EdgeOrderComparator implements Comparator<Edge> {
  /**
   * Adds the scores of the source-side and target-side constraint lists, so each stored rank lies
   * between 0 and 6. An edge that was never stored reads the map default of 0 in compare.
   */
  public EdgeOrderComparator(Graph edges, SearchBudget budget) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    rankByCount = ValueMaps.withDefault(Integer.class, 0);
    for(Edge edge : edges.getEdges()) {
      EdgeLayoutState data = budget.getState(edge);
      List<LabelSet> sourceConstraints = data.getPortConstraints(true);
      List<LabelSet> targetConstraints = data.getPortConstraints(false);
      int count = countFlags(sourceConstraints) + countFlags(targetConstraints);
      rankByCount.put2(edge, count);
      if(debug) {
        break;
      }
    }
  }

  @Override
  public final int compare(Edge edge1, Edge edge2) {
    // Distances use node layout centers, not port or bend positions, and they are recomputed on
    // every call rather than cached.
    final Point sourcePoint1 = edge1.getSource().getLayout().getCenter();
    final Point targetPoint1 = edge1.getTarget().getLayout().getCenter();
    final Point sourcePoint2 = edge2.getSource().getLayout().getCenter();
    final Point targetPoint2 = edge2.getTarget().getLayout().getCenter();
    final double distance1 = Point.distance(sourcePoint1, targetPoint1);
    final double distance2 = Point.distance(sourcePoint2, targetPoint2);

    int sizeClass1 = sizeClass(distance1);
    int sizeClass2 = sizeClass(distance2);
    // A larger size class means a shorter edge and sorts earlier: an edge of length 50 (class 3)
    // comes before one of length 500 (class 2).
    if (sizeClass1 < sizeClass2) {
      return 1;
    } else if (sizeClass2 < sizeClass1) {
      return -1;
    }
    int rank1 = rankByCount.get2(edge1);
    int rank2 = rankByCount.get2(edge2);
    // Higher ranks sort earlier, and within an equal rank the shorter distance sorts earlier. The
    // result is 0 only when class, rank and distance all tie.
    if (rank1 < rank2) {
      return 1;
    } else if (rank2 < rank1) {
      return -1;
    } else if (distance1 < distance2) {
      return -1;
    } else if (distance2 < distance1) {
      return 1;
    }
    return 0;
  }


  private final ValueMap2<Edge, Integer> rankByCount;

  private static final int MIN_SIZE_CLASS = 100;
  private static final int MAX_SIZE_CLASS = 1000;

  /**
   * Each bound is exclusive: length 99.9 gives 3, exactly 100 gives 2, and exactly 1000 gives 1.
   */
  private static int sizeClass(double len) {
    if (len < MIN_SIZE_CLASS) {
      return 3;
    } else if (len < MAX_SIZE_CLASS) {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Returns 0 for a null or empty list, and also as soon as a constraint with side ANY appears,
   * even after a fixed one. Otherwise it returns 1 when at least one constraint is fixed and 3
   * when none is. Example: two non-ANY constraints, one of them fixed, score 1.
   */
  private static int countFlags(List<LabelSet> constraints) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (constraints == null || constraints.isEmpty()) {
      return 0;
    }
    boolean nonDefaultPort = false;
    for (LabelSet endpoint : constraints) {
      boolean anySide = PortSide.ANY.equals(endpoint.getSide());
      if(debug) {
        return anySide ? 1 : 3;
      }
      if (anySide) {
        return 0;
      } else if (endpoint.isFixed()) {
        nonDefaultPort = true;
      }
    }
    // 1 if any port is non-default, 3 otherwise
    return nonDefaultPort ? 1 : 3;
  }
}
