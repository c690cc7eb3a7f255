package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.layout2.Direction3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * What the orthogonal edge router keeps for one edge during a run: its bend cost and scope, whether
 * it may be changed at all, whether its route has changed (dirty), the indices of the segments
 * that must stay, the directions of long segments, and the labels of the edge that are checked
 * against other items (candidates) with the index of the segment nearest to each.
 */
final class EdgeKeys {
  /**
   * The settings of the edge.
   */
  final NodeGaps gaps;
  /**
   * The path of the edge as the router recorded it when it marked segments to stay (see setPath).
   */
  final Route route = new Route();
  private final double bendCost;
  private final RoutingStyle routingStyle;
  private final boolean eligible;
  private boolean dirty;
  private boolean flagged;
  private ArrayList<Integer> indices;
  private final Map<Integer, Direction3> directions = new HashMap<>();
  private ArrayList candidates;
  private int[] candidateIndices;
  private boolean[] candidateFlags;
  private boolean[] candidateOk;

  /**
   * @param gaps the settings of the edge
   * @param bendCost the cost of a bend of this edge
   * @param routingStyle the scope of the edge
   * @param eligible whether the router may change the edge
   */
  EdgeKeys(NodeGaps gaps, double bendCost, RoutingStyle routingStyle, boolean eligible) {
    this.gaps = gaps;
    this.bendCost = bendCost;
    this.routingStyle = routingStyle;
    this.eligible = eligible;
  }

  boolean isEligible() {
    return eligible;
  }

  /**
   * True unless the whole edge is to be routed anew: edges that are ignored or changed only as
   * needed keep their route while it is not dirty.
   */
  boolean isSettled() {
    return routingStyle != RoutingStyle.PATH;
  }

  boolean isDirty() {
    return dirty;
  }

  void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  /**
   * The edge must keep the given ports: it is flagged, or has segments that must stay.
   */
  boolean isRequired() {
    return eligible && (flagged || (indices != null && !indices.isEmpty()));
  }

  /**
   * The edge has segments that must stay, so only its end segments may change.
   */
  boolean isConstrained() {
    return indices != null && !indices.isEmpty();
  }

  // segments that must stay

  ArrayList<Integer> getIndices() {
    return indices;
  }

  void setIndices(ArrayList<Integer> indices) {
    this.indices = indices;
  }

  ArrayList<Integer> indices() {
    return getIndices();
  }

  int indexAt(int i) {
    return indices.get(i);
  }

  boolean isFixed(int segment) {
    return indices != null && indices.contains(segment);
  }

  // directions

  void setDirection(int segment, Direction3 direction) {
    if (direction == null) {
      directions.remove(segment);
    } else {
      directions.put(segment, direction);
    }
  }

  /**
   * The direction stored for the segment, or null.
   */
  Direction3 sideAt(int segment) {
    return directions.get(segment);
  }

  // label candidates

  ArrayList getCandidates() {
    return candidates;
  }

  void setCandidates(ArrayList candidates) {
    this.candidates = candidates;
    int n = candidates != null ? candidates.size() : 0;
    this.candidateIndices = new int[n];
    this.candidateFlags = new boolean[n];
    this.candidateOk = new boolean[n];
  }

  /**
   * The index of the segment nearest to the candidate.
   */
  int getCandidateIndex(int candidate) {
    return candidateIndices[candidate];
  }

  void setCandidateIndex(int candidate, int segment) {
    candidateIndices[candidate] = segment;
  }

  void setCandidateFlag(int candidate, boolean value) {
    candidateFlags[candidate] = value;
  }

  void setCandidateOk(int candidate, boolean value) {
    candidateOk[candidate] = value;
  }

  // recorded path

  /**
   * Records the path of the edge (its points from source to target).
   */
  void setPath(Point[] path) {
    route.path = new Path(path);
  }

  /**
   * The recorded route of the edge; its path is empty until setPath is called.
   */
  static final class Route {
    private Path path = new Path(new Point[0]);

    Path getPath() {
      return path;
    }
  }

  /**
   * A recorded polyline.
   */
  static final class Path {
    private final Point[] points;

    Path(Point[] points) {
      this.points = points;
    }

    Point[] getPoints() {
      return points;
    }

    /**
     * The summed length of the segments; 0 for fewer than two points.
     */
    double getLength() {
      return EdgePaths.pathLength(points);
    }
  }
}
