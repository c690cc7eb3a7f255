/*
 * Holds a route as an ordered list of PathStep objects plus a length. A path can be built by
 * copying a list, by adopting a list as is, or by converting a RouteData sequence into steps that
 * carry anchors and PathSegments. route joins the per-context path searches of a RouteGraph into
 * one path. At each boundary it either merges the shared step or walks through grid neighbors with
 * nextSegment until it reaches the next part's first node. It prices each connector with bendCost
 * and offsets the copied steps' costs and segment indices by what came before.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A path through the graph, stored as a list of PathSteps.
 * <p>
 * Each PathStep knows its previous PathStep and the PathSegment that leads to it.
 * </p>
 */
public final class EdgePath {
  /**
   * The live list: getSegments hands it out and setSegment replaces entries in place.
   */
  private final ArrayList<PathStep> segments;
  private final double length;

  /**
   * Creates a new path from a copy of the given steps.
   *
   * @param segments must not be null
   */
  public EdgePath(List<PathStep> segments, double length) {
    this.segments = new ArrayList<>(segments);
    this.length = length;
  }

  /**
   * Adopts the caller's list without copying. route reaches this overload because it passes an
   * ArrayList, the more specific parameter type.
   */
  EdgePath(ArrayList<PathStep> segments, double length) {
    this.segments = segments;
    this.length = length;
  }

  /**
   * Creates a new path from the given route data.
   *
   * @param edge the edge
   * @param data the route data of the path
   */
  EdgePath(Edge edge, ArrayList<RouteData> data) {
    segments = new ArrayList(data.size());
    // Paths built from route data always report length 0.
    length = 0;
    PathStep previous = null;
    boolean first = true;
    NodeBounds currentBounds = null;
    int segmentIndex = 0;
    for (int i = 0; i < data.size(); ++i) {
      RouteData datum = data.get(i);
      // Only leading entries can take this branch, because currentBounds is set from then on. A
      // zero-length delta makes its node the unlisted predecessor of the first stored step.
      if (currentBounds == null && datum.getDelta().getLength() < 1e-06) {
        // Starting right on the border of the source node
        currentBounds = datum.getRouteData();
        previous = new PathStep(currentBounds);
        continue;
      }
      // Runs of data with the identical NodeBounds collapse into one step, and the first datum of
      // the run wins.
      if (currentBounds != null && datum.getRouteData() == currentBounds) {
        // skip multiple steps in the same node
        continue;
      }
      currentBounds = datum.getRouteData();

      PathStep step = new PathStep(datum.getRouteData());
      step.setPrevious(previous);
      Direction3 dir = datum.getDirection();
      step.setDirection(dir);
      // The first added step takes its anchor from the delta and gets no segment. Its offset is x
      // for RIGHT or LEFT, and y otherwise.
      if (first) {
        // For example, direction RIGHT with delta (3, 7) gives offset 3.
        double offset = dir == Direction3.RIGHT || dir == Direction3.LEFT ? datum.getDelta().getX() : datum.getDelta().getY();
        Anchor anchor = new Anchor(datum.getIndex(), offset, Directions.isHorizontal(dir));
        step.setAnchor(anchor);
        first = false;
      } else {
        // Later steps take their position and orientation from the node's side segment for that
        // direction, but keep the datum's index.
        NodeBounds.Side side = NodeBounds.sideOfDirection(dir);
        Anchor anchor = datum.getRouteData().getSideSegment(side);
        step.setAnchor(new Anchor(datum.getIndex(), anchor.getPosition(), anchor.isHorizontal()));
        // The bend flag is sticky: once set it passes to every later step, and a direction change
        // also sets it.
        step.setBend(previous.isBend() || previous.getDirection() != dir);
        PathSegment segment = new PathSegment(edge, previous.getNode(), previous.getAnchor(), step.getAnchor(),
                                              previous.getDirection(), step.getDirection(), segmentIndex);
        step.setSegment(segment);
        // Keeps segment indices contiguous: if the segments have counts 2 then 1, they start at 0
        // and 2, and the next one starts at 3.
        segmentIndex += segment.getSegmentCount();
      }
      previous = step;
      segments.add(step);
    }
  }

  /**
   * Returns true if the last step of the previous context and the first step of the next context can be merged:
   * at least one of the two contexts must end at a label, and both steps must share node, anchor and direction.
   */
  private static boolean canMerge(RouteContext context,
                                  RouteContext prev,
                                  PathStep previous,
                                  PathStep end) {
    // At least one side of the boundary must carry a Label; otherwise the steps are never merged.
    if (!(context.getSourceCost().getLabel() instanceof com.syvoto.ylafc.graph.Label) &&
        !(prev.getTargetCost().getLabel() instanceof com.syvoto.ylafc.graph.Label)) {
      return false;
    }
    // The node must be the same instance, the anchors must match, and the directions must be
    // equal.
    return end.getNode() == previous.getNode() &&
           end.getAnchor().matches(previous.getAnchor()) &&
           Objects.equals(end.getDirection(), previous.getDirection());
  }

  static EdgePath route(RouteGraph graph, EdgeLayoutData ed, OrthogonalGraph grid) {
    List<RouteContext> contexts = graph.getRouteContexts();
    if (contexts.isEmpty()) {
      return null;
    }
    // A single context returns its own path object unchanged, with no copy or reindexing.
    if (contexts.size() == 1) {
      return contexts.get(0).getPathSearch();
    }
    int total = 0;
    for (int i = 0; i < contexts.size(); ++i) {
      RouteContext part = contexts.get(i);
      EdgePath path = part.getPathSearch();
      // If any part has no path, the whole route fails with null; total only presizes the list.
      if (path == null) {
        return null;
      }
      total += path.getSegmentCount();
    }
    ArrayList<PathStep> segments = new ArrayList(total);
    PathStep last = null;
    int linearIndex = 0;
    double cost = 0;
    boolean bend = false;
    for (int i = 0; i < contexts.size(); ++i) {
      RouteContext context = contexts.get(i);
      EdgePath part = context.getPathSearch();
      PathSegment pathSegment = null;
      int k = 0;
      // Only parts after the first that have more than one step are joined; a single-step part is
      // appended directly.
      if (last != null && part.getSegmentCount() > 1) {
        last.forced = true;
        PathStep first = part.getSegment(0);
        first.forced = true;

        // Skip a first step that has no segment
        if (first.getSegment() == null) {
          first = part.getSegment(1);
          k++;
        }

        // Either merge with the last step of the previous context, or route from that step into this context.
        RouteContext prev = contexts.get(i - 1);
        if (canMerge(context, prev, last, first)) {
          // On a merge, the previous part's final step is dropped, and this part's copied step
          // takes its place.
          segments.remove(segments.get(segments.size() - 1));
          last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        } else {
          NodeBounds end = first.getSegment().getContext();
          // Walks one neighbor at a time until a step lands on the node where this part's first
          // segment starts, tracking the index, cost and bend state of the newest step.
          while (last.getNode() != end) {
            last = nextSegment(ed, grid, graph, last, end);
            segments.add(last);
            linearIndex = last.getCurrentSegment().getEndIndex();
            cost = last.getCost();
            bend = last.isBend();
          }
          // The connector runs from the walk's final anchor to this part's first anchor, and is
          // attached to the first copied step below.
          pathSegment = new PathSegment(graph, end, last.getAnchor(),
                                        first.getAnchor(), last.getDirection(), first.getDirection(),
                                        linearIndex);
          linearIndex = pathSegment.getEndIndex();
          double toolong = bendCost(ed, graph, pathSegment);
          cost += toolong;
          bend |= pathSegment.getSegmentCount() > 0;
        }
      }
      // Copies the part's steps: costs are shifted by the accumulated cost, bends stay sticky, and
      // segment indices are shifted by linearIndex, so an old start index of 2 with linearIndex 5
      // becomes 7.
      for (int j = k; j < part.getSegmentCount(); ++j) {
        PathStep oldStep = part.getSegment(j);
        PathStep newStep = new PathStep(oldStep.getNode());
        newStep.setAnchor(oldStep.getAnchor());
        newStep.setDirection(oldStep.getDirection());
        newStep.setCost(oldStep.getCost() + cost);
        bend |= oldStep.isBend();
        newStep.setBend(bend);
        newStep.setPrevious(last);
        if (pathSegment != null) {
          newStep.setSegment(pathSegment);
          pathSegment = null;
        } else {
          PathSegment segment = oldStep.getCurrentSegment();
          if (segment != null) {
            newStep.setSegment(new PathSegment(graph, segment.getContext(), segment.getSourceBounds(),
                                               segment.getTargetBounds(), segment.getSourcePort(),
                                               segment.getTargetPort(), segment.getStartIndex() + linearIndex));
          }
        }
        segments.add(newStep);
        last = newStep;
      }
      // Later parts' step costs are offset by this part's length.
      cost += part.getLength();
      if (last.getCurrentSegment() != null) {
        linearIndex = last.getCurrentSegment().getEndIndex();
      }
    }
    // The joined path's length is the last step's accumulated cost.
    return new EdgePath(segments, last.getCost());
  }

  /**
   * Returns the internal list itself, so changes to it alter this path.
   */
  public final ArrayList<PathStep> getSegments() {
    return this.segments;
  }

  public final double getLength() {
    return this.length;
  }

  public final PathStep getSegment(int index) {
    return this.segments.get(index);
  }

  /**
   * getStep and getStepCount are aliases for the segment accessors.
   */
  public final PathStep getStep(int index) {
    return getSegment(index);
  }

  public final int getStepCount() {
    return getSegmentCount();
  }

  public final void setSegment(int index, PathStep segment) {
    this.segments.set(index, segment);
  }

  public final int indexOfSegment(PathStep segment) {
    return this.segments.indexOf(segment);
  }

  public final int getSegmentCount() {
    return this.segments.size();
  }

  /**
   * Creates the step from the node of source into one of its neighbors, heading towards target.
   */
  private static PathStep nextSegment(EdgeLayoutData ed,
                                      OrthogonalGraph grid,
                                      RouteGraph graph,
                                      PathStep source,
                                      NodeBounds target) {
    NodeBounds sBounds = source.getNode();
    Direction3 sourceDirection = source.getDirection();
    Anchor sSegment = source.getAnchor();
    boolean topLeft = false;
    boolean left = false;
    boolean bottomRight = false;
    // Tests where the target lies relative to the source for the incoming direction, with a 1e-6
    // tolerance. For UP, a source minY of 10 and a target maxY of 10 sets topLeft.
    if (sourceDirection == Direction3.UP) {
      topLeft = sBounds.getMinY() >= target.getMaxY() - 1e-06;
      left = sBounds.getMaxX() <= target.getMinX() + 1e-06;
      bottomRight = sBounds.getMinX() >= target.getMaxX() - 1e-06;
    }
    if (sourceDirection == Direction3.RIGHT) {
      topLeft = sBounds.getMaxX() <= target.getMinX() + 1e-06;
      left = sBounds.getMaxY() <= target.getMinY() + 1e-06;
      bottomRight = sBounds.getMinY() >= target.getMaxY() - 1e-06;
    }
    if (sourceDirection == Direction3.DOWN) {
      topLeft = sBounds.getMaxY() <= target.getMinY() + 1e-06;
      left = sBounds.getMinX() >= target.getMaxX() - 1e-06;
      bottomRight = sBounds.getMaxX() <= target.getMinX() + 1e-06;
    }
    if (sourceDirection == Direction3.LEFT) {
      topLeft = sBounds.getMinX() >= target.getMaxX() - 1e-06;
      left = sBounds.getMinY() >= target.getMaxY() - 1e-06;
      bottomRight = sBounds.getMaxY() <= target.getMinY() + 1e-06;
    }
    // Keeps the direction when the target lies ahead, rotates clockwise for left, rotates
    // counterclockwise for bottomRight, and otherwise reverses.
    Direction3 direction = topLeft ? sourceDirection :
                           left ? Directions.rotateClockwise(sourceDirection) :
                           bottomRight ? Directions.rotateCounterclockwise(sourceDirection) :
                           Directions.opposite(sourceDirection);
    NodeBounds.Side sourceSide = NodeBounds.toSide(direction);
    NodeBounds.Side targetSide = NodeBounds.sideOfDirection(direction);
    Anchor segment = sBounds.getSideSegment(sourceSide);
    Anchor tSegment = target.getSideSegment(targetSide);
    // When the new direction has the same orientation as the incoming one, the exit range is
    // narrowed by the source anchor.
    if (Directions.isHorizontal(sourceDirection) == Directions.isHorizontal(direction)) {
      segment = Anchor.merge(sSegment, segment);
    }

    List<NodeBounds> neighbors = grid.getNeighbors(sBounds);
    Anchor anchor = null;
    double sCost = Double.POSITIVE_INFINITY;
    NodeBounds bounds = null;
    // Considers only neighbors on the chosen side whose side segment overlaps the exit range.
    for (int i = 0; i < neighbors.size(); ++i) {
      NodeBounds neighbor = neighbors.get(i);
      if (direction != Ordering.sideFor(source, neighbor)) {
        continue;
      }
      Anchor tail = neighbor.getSideSegment(targetSide);
      if (!segment.isCompatibleWith(tail, 0)) {
        continue;
      }
      Anchor nextAnchor = Anchor.merge(segment, tail);
      // A range that overlaps the target side is merged with it and costs 0. Among such ranges,
      // the one with the higher anchor cost wins.
      if (nextAnchor.isCompatibleWith(tSegment, 0.0)) {
        nextAnchor = Anchor.merge(tSegment, nextAnchor);
        if (anchor == null || anchor.getCost() < nextAnchor.getCost()) {
          anchor = nextAnchor;
          bounds = neighbor;
          sCost = 0;
        }
      } else {
        // Otherwise the anchor shrinks to a single point at the end of the range facing the
        // target. Its distance to the target becomes the candidate cost, which replaces the choice
        // only while the current anchor's cost is 0 and the stored cost is higher.
        double position = nextAnchor.getStart() < tSegment.getStart() ? nextAnchor.getEnd() : nextAnchor.getStart();
        Anchor a = new Anchor(position, position, nextAnchor.getPosition(), nextAnchor.isHorizontal());
        double cost = a.distanceTo(tSegment);
        if (anchor == null || (anchor.getCost() == 0 && sCost > cost)) {
          anchor = a;
          bounds = neighbor;
          sCost = cost;
        }
      }
    }
    PathSegment segment1 = new PathSegment(graph, sBounds, sSegment, anchor, sourceDirection, direction,
                                           source.getCurrentSegment().getEndIndex());
    PathStep result = new PathStep(bounds);
    result.setAnchor(anchor);
    result.setDirection(direction);
    // Cost accumulates along the walk: the source's cost plus this connector's bendCost.
    result.setCost(source.getCost() + bendCost(ed, graph, segment1));
    result.setBend(source.isBend() || segment1.getSegmentCount() > 0);
    result.setPrevious(source);
    result.setSegment(segment1);
    return result;
  }

  /**
   * Cost of a segment: its segment count weighted by the bend penalty plus its weighted length.
   */
  private static double bendCost(EdgeLayoutData ed, RouteGraph graph, PathSegment segment) {
    EdgeMetrics metrics = graph.getRouteSettings().getMetrics();
    // The distance is divided by the layout's bottom y. For example, 2 segments at penalty 5,
    // distance 30, bottom y 100 and weight 2 give 10 + 0.6 = 10.6.
    double result = segment.getSegmentCount() * metrics.getBendPenalty() +
                    segment.getSourceBounds().getDistance(segment.getTargetBounds()) / ed.getBottomY() *
                    metrics.getLengthWeight();
    return result;
  }
}
