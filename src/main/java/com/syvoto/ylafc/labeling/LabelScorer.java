/*
 * Scores label candidates against weighted criteria. The score is normalized by the total weight
 * and capped at 1. The constructor gives disabled models a fresh state and numbers every candidate
 * across all models so per-candidate arrays can be indexed. It then fills position and angle
 * scores for those candidates. Callers feed overlap measurements through the add methods, which
 * accumulate into those arrays. score combines these sums with the weights of the candidate
 * owner's state, so the add calls must come before score for their overlaps to count.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.EdgeSegment;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;

import javax.annotation.Nonnull;

final class LabelScorer {
  static final double MIN_DISTANCE_SCORE = 10.0D;
  
  static final double MAX_DISTANCE = 100.0D;
  
  static final double HALF_DISTANCE = 50.0D;
  
  static final double NEAR_DISTANCE = 5.0D;
  
  /**
   * Upper bound on lengthLimit's result, and its result when the edge has no stored lengths.
   */
  private static final double MAX_LENGTH = 8.0E2D;
  
  /**
   * Per-edge arrays that lengthLimit reads at indexes 0 to 3: indexes 0 and 2 apply when the label
   * sits at the source or target end without being allowed there, and 1 and 3 apply when source or
   * target is allowed.
   */
  private final ValueMap2<Edge, double[]> candidateLengths;
  
  /**
   * Tolerance below which a segment's bounding box counts as having no width or height in
   * intersects.
   */
  private static final double EPSILON = 0.51D;
  
  private static final int MAX_ANGLE = 40;
  
  /**
   * Maps each candidate to its slot in the per-candidate arrays; a missing key yields slot 0 from
   * the default map.
   */
  private final Map<Candidate, Integer> indexByEdge;
  
  /**
   * Model owning each candidate; score divides by the size of its candidate list for the route
   * term.
   */
  private final Map<Candidate, LabelModelBase> ownerByEdge;
  
  /**
   * Per-candidate sums filled by the add methods. score turns each into a penalty as clamp01(1 -
   * sum), except lengthSum, which counts positively.
   */
  private final double[] nodeOverlap;
  
  private final double[] gapDelta;
  
  private final double[] sameNodeWeight;
  
  private final double[] neighborWeight;
  
  private final double[] distanceSum;
  
  private final double[] spanSum;
  
  private final double[] lengthSum;
  
  /**
   * Largest bounds Y times X product over all candidates; it divides the area term in score.
   */
  private final double totalLength;
  
  /**
   * Set once in assignScores, together with angleScore: 1.0 for enabled models, otherwise
   * distanceScore and edgeScore respectively.
   */
  private final double[] positionScore;
  
  private final double[] angleScore;
  
  private static final double MAX_OFFSET = 100.0D;
  
  public LabelScorer(LabelModelBase[] labEls, Graph topology, ValueMap2<Edge, double[]> candidLengths) {
    // Runs first so that disabled models get a new state built from their source strategy.
    initSides(labEls);
    this.candidateLengths = candidLengths;
    this.indexByEdge = new DefaultHashMap<>(Integer.class, Integer.valueOf(0));
    this.ownerByEdge = new DefaultHashMap<>(LabelModelBase.class, null);
    this.totalLength = maxEdgeDistance(labEls);
    // Numbering must happen before the arrays are sized and before assignScores looks up slots.
    int count = indexEdges(labEls);
    this.nodeOverlap = new double[count];
    this.gapDelta = new double[count];
    this.sameNodeWeight = new double[count];
    this.neighborWeight = new double[count];
    this.positionScore = new double[count];
    this.distanceSum = new double[count];
    this.spanSum = new double[count];
    this.lengthSum = new double[count];
    this.angleScore = new double[count];
    assignScores(labEls, topology);
  }
  
  /**
   * Denominator for score: the sum of all twelve feature weights of a state.
   */
  static double sumFeatures(LabelState s) {
    return s.nodeOverlapWeight() + s
      .gapWeight() + s
      .sameNodeWeight() + s
      .neighborWeight() + s
      .areaWeight() + s
      .routeWeight() + s
      .angleWeight() + s
      .positionWeight() + s
      .baseWeight() + s
      .distanceWeight() + s
      .spanWeight() + s
      .lengthWeight();
  }
  
  /**
   * Clamps to [0, 1]; a NaN input passes through unchanged, since both comparisons are false.
   */
  static double clamp01(double value) {
    return (value > 1.0D) ? 1.0D : ((value <= 0.0D) ? 0.0D : value);
  }
  
  public final double score(Candidate candidate) {
    LabelState s = candidate.getOwner().getState();
    double total = sumFeatures(s);
    if (total == 0.0D)
      return 0.0D; 
    // The candidate's own weight enters only through the base weight, unlike the per-slot features
    // below.
    double scores = candidate.getWeight() * s.baseWeight();
    int index = this.indexByEdge.get(candidate).intValue();
    scores += this.angleScore[index] * s.angleWeight();
    scores += this.positionScore[index] * s.positionWeight();
    // Accumulated overlaps act as penalties: a sum of 0.3 contributes 0.7 of its weight, and sums
    // of 1 or more contribute nothing.
    scores += clamp01(1.0D - this.sameNodeWeight[index]) * s.sameNodeWeight();
    scores += clamp01(1.0D - this.nodeOverlap[index]) * s.nodeOverlapWeight();
    scores += clamp01(1.0D - this.gapDelta[index]) * s.gapWeight();
    scores += clamp01(1.0D - this.neighborWeight[index]) * s.neighborWeight();
    scores += clamp01(1.0D - this.distanceSum[index]) * s.distanceWeight();
    scores += clamp01(1.0D - this.spanSum[index]) * s.spanWeight();
    // Length overlap counts positively, so more overlap raises this term up to its full weight.
    scores += clamp01(this.lengthSum[index]) * s.lengthWeight();
    // Favors candidates whose owner has few alternatives: an owner with 4 candidates contributes
    // 0.25 of the route weight.
    scores += 1.0D / this
        .ownerByEdge.get(candidate).getCandidates().size() * s.routeWeight();
    // With products of 20 and 50 across all candidates, totalLength is 50 and the first candidate
    // gets 0.4 of the area weight.
    scores += (candidate.getBounds().getY() * candidate.getBounds().getX() / this.totalLength) * s.areaWeight();
    // For example, a total weight of 4 and a weighted sum of 3 give 0.75, while a sum of 5 gives
    // 1.
    return (scores > total) ? 1.0D : (scores / total);
  }
  
  /**
   * Only disabled models are reset; enabled models keep their current state.
   */
  private static void initSides(LabelModelBase[] labels) {
    for (LabelModelBase m : labels) {
      if (!m.isEnabled())
        m.setState(LabelState.create(m.getSource())); 
    } 
  }
  
  /**
   * Rates how closely the nearest corner-to-path distance matches the configured distance limit.
   * The score is 1 at an exact match and falls linearly to 0 at 100 units off. Only routed
   * candidates of a PlacementStage are rated.
   */
  private double distanceScore(LabelModelBase m, Candidate candidate) {
    if (!candidate.isRouted())
      return 0.0D; 
    boolean isStage = (m instanceof PlacementStage);
    PlacementStage stage = isStage ? (PlacementStage)m : null;
    if (!isStage)
      return 0.0D; 
    Point[] points = Geometry.corners(candidate.getBounds());
    Edge edge = stage.getGraph();
    double distance = Double.MAX_VALUE;
    // smallest distance between any corner of the candidate and any segment of the edge path
    for (Object element : EdgePaths.segmentsOf(EdgePaths.toPointArray(edge))) {
      Segment seg = (Segment)element;
      for (int i = 0; i < points.length; i++) {
        double dist = Geometry.distanceToPoint(seg, points[i]);
        if (dist < distance)
          distance = dist; 
      } 
    } 
    double maxDistance = Math.max(0.0D, stage.getContext().getDistanceLimit());
    // Example: a limit of 10 and a nearest distance of 30 give a deviation of 20 and a score of
    // 0.8; a negative limit is treated as 0.
    distance = Math.abs(distance - maxDistance);
    if (distance > MAX_DISTANCE)
      return 0.0D; 
    return 1.0D - distance / MAX_DISTANCE;
  }
  
  /**
   * Distance scale for endpointScore. It is picked from the edge's stored lengths by where the
   * label may sit, raised to a center minimum and capped at MAX_LENGTH.
   */
  static double lengthLimit(Graph topology, Edge g, LabelParameters s, ValueMap2<Edge, double[]> candidateLengths) {
    double cbs;
    double[] storedLengths = (candidateLengths != null) ? candidateLengths.get2(g) : null;
    boolean hasLengths = storedLengths instanceof double[];
    double[] cs = hasLengths ? storedLengths : null;
    if (!hasLengths)
      return MAX_LENGTH; 
    // Ends where the label sits but is not allowed take precedence over allowed ends; with
    // neither, the end part is 0.
    if ((s.atSource() && !s.allowsSource()) || (s.atTarget() && !s.allowsTarget())) {
      if (s.atSource() && s.atTarget()) {
        cbs = Math.max(cs[0], cs[2]);
      } else {
        cbs = s.atSource() ? cs[0] : cs[2];
      } 
    } else if (s.allowsSource() || s.allowsTarget()) {
      if (s.allowsSource() && s.allowsTarget()) {
        cbs = Math.max(cs[1], cs[3]);
      } else {
        cbs = s.allowsSource() ? cs[1] : cs[3];
      } 
    } else {
      cbs = 0.0D;
    } 
    double lab = 0.0D;
    // Example: stored lengths {50, 120, 70, 90} with only the source allowed give 120; allowing
    // the center with a weight sum of 200 adds max(60, 100) = 100, so 120 still wins.
    if (s.allowsCenter())
      lab = Math.max(AbstractPlacementOptimizer.sumWeights(topology, g) * 0.3D, 100.0D); 
    return Math.min(Math.max(cbs, lab), MAX_LENGTH);
  }
  
  /**
   * Combines endpoint and side scores for routed candidates of a PlacementStage, using only the
   * criteria whose flags are selective.
   */
  private double edgeScore(Graph topology, LabelModelBase model, Candidate candidate) {
    if (!candidate.isRouted())
      return 0.0D; 
    boolean condition = (model instanceof PlacementStage);
    PlacementStage stage = condition ? (PlacementStage)model : null;
    if (!condition)
      return 0.0D; 
    LabelParameters sides = stage.getContext();
    Edge g = stage.getGraph();
    // cond1 is true unless all of source, center and target are allowed, or none are and the label
    // is at neither end; cond2 is true unless all or none of left, right and centered are set.
    boolean cond1 = !((sides.allowsSource() && sides.allowsCenter() && sides.allowsTarget()) || (!sides.allowsSource() && !sides
      .allowsCenter() && !sides.allowsTarget() && !sides.atSource() && !sides.atTarget()));
    boolean cond2 = !((sides.onLeft() && sides.onRight() && sides.centered()) || (!sides.onLeft() && !sides
      .onRight() && !sides.centered()));
    // When both apply, the side score counts twice: endpoint 0.4 and side 1 give (0.4 + 2) / 3 =
    // 0.8. When neither applies, every candidate gets 1.
    if (cond1 && cond2)
      return (endpointScore(topology, g, candidate, sides) + 2.0D * 
        overlapScore(g, candidate, sides)) / 3.0D; 
    if (cond1)
      return endpointScore(topology, g, candidate, sides); 
    if (cond2)
      return overlapScore(g, candidate, sides); 
    return 1.0D;
  }
  
  /**
   * For each active end or center constraint closer than the limit, multiplies in distance over
   * limit, then returns one minus the product, so nearness to the anchors raises the score.
   */
  private double endpointScore(Graph topology, Edge g, Candidate candidate, LabelParameters sides) {
    double weight = lengthLimit(topology, g, sides, this.candidateLengths);
    double scores = 1.0D;
    Bounds box = candidate.getBounds();
    if (sides.atSource()) {
      Point[] ps = g.getPoints();
      Point p = (ps.length > 0) ? ps[0] : g.getSourcePoint();
      double l = Geometry.distanceToPoint(box, p);
      // Touching an anchor ends the method with the best score; distances at or beyond the limit
      // leave the product unchanged.
      if (Math.abs(l) <= NEAR_DISTANCE)
        return 1.0D; 
      // Example: a limit of 100 and a distance of 25 scale the product to 0.25, giving 0.75 if no
      // other constraint applies.
      if (l < weight)
        scores *= l / weight; 
    } 
    if (sides.atTarget()) {
      Point[] ps = g.getPoints();
      Point p = (ps.length > 0) ? ps[ps.length - 1] : g.getTargetPoint();
      double l = Geometry.distanceToPoint(box, p);
      if (Math.abs(l) <= NEAR_DISTANCE)
        return 1.0D; 
      if (l < weight)
        scores *= l / weight; 
    } 
    if (sides.allowsSource()) {
      // Node boxes pass through insetBounds before the gap is measured; gaps up to 10 count as
      // touching.
      double l = Geometry.gapBetween(LabelInsetsCalculator.insetBounds(topology, g
            .getSourceBox()), box);
      if (l <= 10.0D)
        return 1.0D; 
      if (l < weight)
        scores *= l / weight; 
    } 
    if (sides.allowsTarget()) {
      double l = Geometry.gapBetween(LabelInsetsCalculator.insetBounds(topology, g
            .getTargetBox()), box);
      if (l <= 10.0D)
        return 1.0D; 
      if (l < weight)
        scores *= l / weight; 
    } 
    if (sides.allowsCenter()) {
      // Picks the middle segment by index: 3 segments give index 1 and 4 give index 2; its
      // midpoint is the center anchor.
      int index = (int)Math.floor(g.getSegmentCount() * 0.5D);
      EdgeSegment seg = g.getSegments().get(index);
      Point p = Point.midpoint(seg.getStart().getPoint(), seg
          .getEnd().getPoint());
      double l = Geometry.distanceToPoint(box, p);
      if (l < weight)
        scores *= l / weight; 
    } 
    return 1.0D - scores;
  }
  
  /**
   * For multi-segment edges, takes the best result over segments that are near, intersect and have
   * the candidate on the required side: 1 if aligned, 0.5 otherwise. A single segment only checks
   * the side.
   */
  private double overlapScore(Edge g, Candidate candidate, LabelParameters leftRightSides) {
    if (g.getSegmentCount() > 1) {
      double scores = 0.0D;
      // A negative limit falls back to 40; otherwise a margin of 1.02 is added to the limit.
      double maxDistance = (leftRightSides.getDistanceLimit() < 0.0D) ? 40.0D : (leftRightSides.getDistanceLimit() + 1.02D);
      for (Segment segment : EdgePaths.segmentsOf(g)) {
        double d = Geometry.distanceToSegment(candidate.getBounds(), segment);
        if (d < maxDistance && 
          intersects(candidate.getRect(), segment) && 
          isOnSide(candidate, leftRightSides, segment))
          if (isAligned(segment, candidate)) {
            scores = Math.max(scores, 1.0D);
          } else {
            scores = Math.max(scores, 0.5D);
          }  
      } 
      return scores;
    } 
    Segment seg = EdgePaths.firstSegment(g);
    return isOnSide(candidate, leftRightSides, seg) ? 1.0D : 0.0D;
  }
  
  /**
   * Tests the rectangle against the segment's bounding box per axis. A nearly vertical segment
   * compares only y ranges and a nearly horizontal one only x ranges; otherwise overlap on either
   * axis suffices.
   */
  private static boolean intersects(@Nonnull Rectangle rect, Segment segment) {
    Rectangle b = segment.getBounds();
    // Touching edges count when the rectangle starts first, but not when the box starts first.
    boolean intersectsY = (rect.y < b.y) ? ((rect.y + rect.height >= b.y)) : ((b.y + b.height > rect.y));
    boolean intersectsX = (rect.x < b.x) ? ((rect.x + rect.width >= b.x)) : ((b.x + b.width > rect.x));
    return (b.width < EPSILON) ? intersectsY : (
      (b.height < EPSILON) ? intersectsX : (
      (intersectsY || intersectsX)));
  }
  
  /**
   * Treats the bounds' max X and max Y as a direction vector and rotates it a quarter turn.
   * Alignment is reported when the segment direction is within 0.51 degrees of parallel to the
   * rotated vector.
   */
  private static boolean isAligned(Segment segment, Candidate candidate) {
    Bounds box = candidate.getBounds();
    // The pair (0, -1) is accepted without looking at the segment.
    if (box.getMaxX() == 0.0D && box.getMaxY() == -1.0D)
      return true; 
    Vector2D dir = segment.getDirection();
    Vector2D left = new Vector2D(-box.getMaxY(), box.getMaxX());
    double angle = LineGeometry.toDegrees(Vector2D.angle(dir, left));
    return (angle < 0.51D || Math.abs(angle - 180.0D) < 0.51D || 
      Math.abs(angle - 360.0D) < 0.51D);
  }
  
  private static boolean isOnSide(Candidate candidate, LabelParameters parameters, Segment segment) {
    Bounds box = candidate.getBounds();
    Point center = OrientedRectangles.center(box);
    boolean xls = (segment.getDeltaX() < 0.0D);
    boolean xgs = (segment.getDeltaX() > 0.0D);
    boolean yls = (segment.getDeltaY() < -0.51D);
    boolean ygs = (segment.getDeltaY() > 0.51D);
    // Segments whose y change stays within 0.51 are handled as horizontal, comparing the center y
    // with the start y.
    boolean xeq = (!yls && !ygs);
    boolean horizontal = parameters.horizontal();
    boolean ascending = parameters.ascending();
    boolean descending = parameters.descending();
    boolean left = parameters.onLeft();
    boolean right = parameters.onRight();
    boolean centered = parameters.centered();
    // Candidates close to the segment satisfy only a centered request.
    if (Geometry.isNearSegment(box, segment, -1.02D))
      return centered; 
    if (xeq) {
      // horizontal segment: compare the candidate center with the segment's y coordinate
      double y = segment.getStart().y;
      double d = center.y;
      // With the horizontal flag, the side depends on the run direction: for left, a segment
      // running toward larger x needs the center at smaller y, and one toward smaller x needs
      // larger y. Right mirrors this.
      if ((left && ascending && d < y) || (left && descending && d > y) || (left && horizontal && xgs && d < y) || (left && horizontal && xls && d > y) || (right && ascending && d > y) || (right && descending && d < y) || (right && horizontal && xgs && d > y) || (right && horizontal && xls && d < y))
        return true; 
    } else {
      Point p1, p2;
      // Endpoints are ordered so that p1 to p2 always runs toward smaller y, which makes the
      // orientation sign comparable for both directions.
      if (yls) {
        p1 = segment.getStart();
        p2 = segment.getEnd();
      } else {
        p1 = segment.getEnd();
        p2 = segment.getStart();
      } 
      // A positive orientation satisfies left for ascending or descending requests; for horizontal
      // requests, the original y direction chooses between left and right.
      boolean counterClockwise = (orientation(p1.x, p1.y, p2.x, p2.y, center.x, center.y) > 0);
      if (counterClockwise) {
        if ((ascending && left) || (descending && left) || (horizontal && yls && left) || (horizontal && ygs && right))
          return true; 
      } else if ((ascending && right) || (descending && right) || (horizontal && yls && right) || (horizontal && ygs && left)) {
        return true;
      } 
    } 
    return false;
  }
  
  // Side of the point (x3, y3) relative to the line from (x1, y1) to (x2, y2); collinear points are ordered along the line.
  static int orientation(double x1, double y1, double x2, double y2, double x3, double y3) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double dx1 = x3 - x1;
    double dy1 = y3 - y1;
    // The sign of this cross product gives the side for points off the line.
    double result = dx1 * dy - dy1 * dx;
    // Collinear example with p1 (0,0) and p2 (2,0): p3 (1,0) yields 0, p3 (3,0) yields 1 and p3
    // (-1,0) yields -1.
    if (result == 0.0D) {
      result = dx1 * dx + dy1 * dy;
      if (result > 0.0D) {
        dx1 -= dx;
        dy1 -= dy;
        result = dx1 * dx + dy1 * dy;
        if (result < 0.0D)
          result = 0.0D; 
      } 
    } 
    return (result < 0.0D) ? -1 : ((result > 0.0D) ? 1 : 0);
  }
  
  /**
   * Enabled models get the full 1.0 for both scores without any geometric evaluation.
   */
  private void assignScores(LabelModelBase[] labels, Graph topology) {
    for (LabelModelBase model : labels) {
      boolean enabled = model.isEnabled();
      for (Object element : model.getCandidates()) {
        Candidate candidate = (Candidate)element;
        int index = this.indexByEdge.get(candidate).intValue();
        if (enabled) {
          this.positionScore[index] = 1.0D;
          this.angleScore[index] = 1.0D;
        } else {
          this.positionScore[index] = distanceScore(model, candidate);
          this.angleScore[index] = edgeScore(topology, model, candidate);
        } 
      } 
    } 
  }
  
  /**
   * Numbers candidates consecutively across models in array order and records each owner; the
   * returned count sizes every per-candidate array. A candidate listed twice keeps its later slot
   * and owner, while the count still grows.
   */
  private int indexEdges(LabelModelBase[] labels) {
    int count = 0;
    for (int i = 0; i < labels.length; i++) {
      LabelModelBase owner = labels[i];
      for (Object element : owner.getCandidates()) {
        Candidate candidate = (Candidate)element;
        this.indexByEdge.put(candidate, Integer.valueOf(count++));
        this.ownerByEdge.put(candidate, owner);
      } 
    } 
    return count;
  }
  
  /**
   * Each add method adds an overlap ratio to the candidate's slot, so repeated calls accumulate;
   * the matching penalty in score saturates once the sum reaches 1.
   */
  final void addNodeOverlap(Candidate edge, Node n, @Nonnull Rectangle box) {
    int index = this.indexByEdge.get(edge).intValue();
    double overlap = OverlapCalculator.overlapRatioWithRect(edge
        .getBounds(), box);
    this.nodeOverlap[index] = this.nodeOverlap[index] + overlap;
  }
  
  /**
   * Route overlaps share neighborWeight with the neighbor and mutual terms rather than having an
   * array of their own.
   */
  final void addRouteOverlap(Candidate edge, OrientedRectangle edgeRect, @Nonnull Rectangle nodeBox) {
    int index = this.indexByEdge.get(edge).intValue();
    double overlap = OverlapCalculator.overlapRatioWithRect(edgeRect, nodeBox);
    this.neighborWeight[index] = this.neighborWeight[index] + overlap;
  }
  
  /**
   * Adds the change in overlap from the first box to the second; a negative change lowers the
   * accumulated gap penalty.
   */
  final void addGapDelta(Candidate edge, Node n, @Nonnull Rectangle bbBox, @Nonnull Rectangle ibBox) {
    int index = this.indexByEdge.get(edge).intValue();
    Bounds edgeBox = edge.getBounds();
    double prevOverlap = OverlapCalculator.overlapRatioWithRect(edgeBox, bbBox);
    double currOverlap = OverlapCalculator.overlapRatioWithRect(edgeBox, ibBox);
    this.gapDelta[index] = this.gapDelta[index] + (currOverlap - prevOverlap);
  }
  
  final void addPosition(Candidate edge, Segment segment) {
    int index = this.indexByEdge.get(edge).intValue();
    double distance = OverlapCalculator.overlapRatioWithEdge(edge
        .getBounds(), segment);
    this.distanceSum[index] = this.distanceSum[index] + distance;
  }
  
  final void addSpan(Candidate edge, @Nonnull Rectangle bBox) {
    int index = this.indexByEdge.get(edge).intValue();
    double overlap = OverlapCalculator.overlapRatioWithRect(edge
        .getBounds(), bBox);
    this.spanSum[index] = this.spanSum[index] + overlap;
  }
  
  final void addLength(Candidate edge, @Nonnull Rectangle rect) {
    int index = this.indexByEdge.get(edge).intValue();
    double overlap = OverlapCalculator.overlapRatioWithRect(edge
        .getBounds(), rect);
    this.lengthSum[index] = this.lengthSum[index] + overlap;
  }
  
  /**
   * The overlap is halved when the edge has a tag and equals the proxy.
   */
  final void addSameNodeWeight(Candidate label, Object proxy, Edge edge, Segment seg) {
    int index = this.indexByEdge.get(label).intValue();
    double overlap = OverlapCalculator.overlapRatioWithEdge(label
        .getBounds(), seg);
    if (edge.getTag() != null && proxy instanceof Edge && edge
      .equals(proxy))
      overlap /= 2.0D; 
    this.sameNodeWeight[index] = this.sameNodeWeight[index] + overlap;
  }
  
  /**
   * Routed candidates take the full overlap, secondary ones about a third, and all others none.
   */
  final void addNeighborWeight(Candidate candidate, OrientedRectangle edgeRect, Segment seg) {
    double overlap = OverlapCalculator.overlapRatioWithEdge(edgeRect, seg);
    int index = this.indexByEdge.get(candidate).intValue();
    if (candidate.isRouted()) {
      this.neighborWeight[index] = this.neighborWeight[index] + overlap;
      return;
    } 
    if (candidate.isSecondary())
      this.neighborWeight[index] = this.neighborWeight[index] + overlap * 0.33D; 
  }
  
  /**
   * Any overlap above 0.5 adds a fixed 0.1 to both candidates, whatever its exact size.
   */
  final void addMutualWeight(Candidate candidate, Candidate otherEdge, double overlap) {
    if (overlap > 0.5D) {
      this.neighborWeight[this.indexByEdge.get(candidate).intValue()] = this.neighborWeight[this.indexByEdge.get(candidate).intValue()] + 0.1D;
      this.neighborWeight[this.indexByEdge.get(otherEdge).intValue()] = this.neighborWeight[this.indexByEdge.get(otherEdge).intValue()] + 0.1D;
    } 
  }
  
  /**
   * Maximum of bounds Y times X over every candidate of every model, or 0 when no model has
   * candidates.
   */
  private double maxEdgeDistance(LabelModelBase[] labels) {
    double value = 0.0D;
    for (LabelModelBase model : labels) {
      NodeList candidates = model.getCandidates();
      if (candidates.size != 0)
        for (Object element : candidates) {
          Candidate c = (Candidate)element;
          double d = c.getBounds().getY() * c.getBounds().getX();
          if (d > value)
            value = d; 
        }  
    } 
    return value;
  }
}
