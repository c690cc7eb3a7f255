/*
 * Adds the bend cost to steps that bend inside a band around the source node, widened by the label
 * gap and the source label insets, or too close before the target port, weighting each part by the
 * settings' source or target cost. prepare reads gaps and insets, builds startRange for x,
 * endRange for y and their rectangle, sets active, and registers the instance as SegmentVisitor
 * when the source side is at an edge. activate and onUpdate remove that listener again, while
 * initialize removes the LayoutVisitor registration and uninstall and deactivate add it back.
 * computeAllCosts sets the shared applies flag for the current head before the inherited loop, and
 * computeStepCost reads it. The visitor apply methods add extra anchors in the label band and
 * toggle a changed step's active flag.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Computes the bend cost for bends close to the source and target ports of the search.
 * The segment visitor is only registered if the cost and the relevant gaps are set.
 */
final class PortBendingCost extends AbstractPathSearchExtension implements SegmentVisitor, LayoutVisitor {

  /**
   * Tolerance for interval overlap and containment checks.
   */
  private static final double EPSILON = 1e-06;

  // query bounds
  private Rectangle bounds;
  /**
   * Source x extent widened on both sides, e.g. x = 100, width = 40, label gap 5 and no insets
   * gives [95, 145]; these stay null unless the label gap is positive or the source insets are
   * non-empty.
   */
  private Interval startRange;
  private Interval endRange;
  private double bendCost;
  private double labelGap;
  private double portGap;

  // shared state
  private boolean applies;
  /**
   * True only with a positive bend cost plus some port gap, label gap or non-empty inset; when
   * false, computeAllCosts and the first apply do nothing.
   */
  private boolean active;
  private InsetsD sourcePortInset;
  private InsetsD targetPortInset;


  PortBendingCost() {
  }

  @Override
  protected void reset() {
    super.reset();
    this.bounds = null;
    this.startRange = null;
    this.endRange = null;
    this.sourcePortInset = null;
    this.targetPortInset = null;
  }

  @Override
  protected void initialize() {
    super.initialize();
    getContext().getOwner().removeListener((LayoutVisitor) this);
  }

  @Override
  protected void prepare() {
    super.prepare();
    final Graph graph = getConfiguration().getGraph();
    final RouteContext context = getContext().getRequest();
    // Insets fall back to EMPTY when the side is not at an edge, so the inset terms below add
    // zero.
    this.sourcePortInset = context.isSourceSideAtEdge()
        ? LabelInsetsCalculator.getInsets(graph, context.getSourceCost().getNode())
        : InsetsD.EMPTY;

    this.targetPortInset = context.isTargetSideAtEdge()
        ? LabelInsetsCalculator.getInsets(graph, context.getTargetCost().getNode())
        : InsetsD.EMPTY;

    final NodeGaps state = getContext().getState();
    this.bendCost = state.getBendGaps().getBendCost();
    this.labelGap = state.getLabelGap();
    this.portGap = state.getPortGap();
    if (this.active = this.bendCost > 0 && (this.portGap > 0 || this.labelGap > 0
        || !InsetsD.EMPTY.equals(this.sourcePortInset)
        || !InsetsD.EMPTY.equals(this.targetPortInset))) {
      if (context.isSourceSideAtEdge()) {

        // setup bounds and ranges
        if (this.labelGap > 0 || !InsetsD.EMPTY.equals(this.sourcePortInset)) {
          final Rectangle sourceBounds = context.getSourceCost().getBounds();
          this.startRange = new Interval(
              sourceBounds.x - this.labelGap - this.sourcePortInset.left,
              sourceBounds.x + sourceBounds.width + this.labelGap + this.sourcePortInset.right);
          this.endRange = new Interval(
              sourceBounds.y - this.labelGap - this.sourcePortInset.top,
              sourceBounds.y + sourceBounds.height + this.labelGap + this.sourcePortInset.bottom);
          this.bounds = new Rectangle(this.startRange.getMin(), this.endRange.getMin(), this.startRange.getLength(), this.endRange.getLength());
        }

        // Registered whenever active with the source side at an edge, even when the ranges were
        // not built.
        getContext().getOwner().addListener((SegmentVisitor) this);
      }
    }

  }

  @Override
  protected void activate() {
    super.activate();
    if (this.active && getContext().getRequest().isSourceSideAtEdge()) {
      // Removal mirrors the condition under which prepare registered the listener.
      getContext().getOwner().removeListener((SegmentVisitor) this);
    }
  }

  @Override
  protected void uninstall() {
    super.uninstall();
    getContext().getOwner().addListener((LayoutVisitor) this);
  }

  @Override
  protected void onUpdate(EdgePath edgePath) {
    super.onUpdate(edgePath);
    if (this.active && getContext().getRequest().isSourceSideAtEdge()) {
      getContext().getOwner().removeListener((SegmentVisitor) this);
    }
  }

  @Override
  protected void deactivate() {
    super.deactivate();
    getContext().getOwner().addListener((LayoutVisitor) this);
  }

  @Override
  void computeAllCosts(PathStep head, NodeBounds targetNode, Anchor[] firstAnchors, PathSegment[] lastSegments, double[] segCosts, double[] anchorCosts) {
    if (this.active) {
      // The label and inset test matches the one that built bounds in prepare and comes before
      // Anchor.isInside, so bounds is set whenever it is read; an explicit source port
      // (isOnSource) disables the source charge.
      this.applies = getContext().getRequest().isSourceSideAtEdge() && (this.labelGap > 0
          || !InsetsD.EMPTY.equals(this.sourcePortInset))
          && head.getAnchor() != null && !hasPortAt(true) && !head.isDegenerate()
          && Anchor.isInside(this.bounds, head.getAnchor());
      super.computeAllCosts(head, targetNode, firstAnchors, lastSegments, segCosts, anchorCosts);
    }
  }

  @Override
  protected double computeStepCost(PathStep head, NodeBounds targetNode, final Anchor targetAnchor, PathSegment segment, double segCost) {
    double result = 0;
    // first check inner pass through the source node bounds
    if (this.applies) {
      if (segment.getRouteType() == PathKind.STRAIGHT_BENDING) {
        // A horizontal target anchor is checked against the x range and a vertical one against the
        // y range.
        if ((targetAnchor.isHorizontal() ? this.startRange : this.endRange).contains(targetAnchor.getPosition())) {
          result = this.bendCost;
        }
      }

      if (segment.getRouteType() == PathKind.BENDING) {
        // A bending target is charged when its interval meets the cross-axis range within EPSILON.
        if (targetAnchor.getInterval().intersectsWithin(targetAnchor.isHorizontal() ? this.endRange : this.startRange, EPSILON)) {
          result = this.bendCost;
        }
      }

      if (segment.getRouteType() == PathKind.U_TURN && head.getAnchor() != null) {
        final NodeBounds bounds = head.getNode();
        if (head.getAnchor().isHorizontal()) {
          // Charged only when the head node's whole extent along the anchor's axis lies inside the
          // band.
          boolean booleanResult = this.startRange.contains(bounds.getMinX()) && this.startRange.contains(bounds.getMaxX());
          if (booleanResult) {
            result = this.bendCost;
          }
        } else {
          boolean booleanResult = this.endRange.contains(bounds.getMinY()) && this.endRange.contains(bounds.getMaxY());
          if (booleanResult) {
            result = this.bendCost;
          }
        }
      }
    }
    // the source-side charge is weighted by the context's source end cost
    result *= getContext().getRequest().getSettings().getSourceCost();
    // second check outer path to the target
    if (getContext().getRequest().isTargetSideAtEdge() && (this.portGap > 0
        || !InsetsD.EMPTY.equals(this.targetPortInset))) {
      // no applicable for explicit ports as target
      // check for edge pass
      if (getContext().containsSegment(targetNode)) {
        if (!hasPortAt(false) && hasClearPath(head, segment, targetAnchor)) {
          // Target charge plus the weighted source charge, e.g. bend cost 2, target cost 3 and
          // result 1 give 7.
          return this.bendCost * getContext().getRequest().getSettings().getTargetCost() + result;
        }
      }
    }
    return result;
  }

  private boolean hasClearPath(final PathStep head, PathSegment segment, final Anchor targetAnchor) {
    final Direction3 side = segment.getTargetPort();
    // Port gap plus the inset on the side the port faces, e.g. UP adds the bottom inset; RIGHT and
    // null take the left inset.
    double emptySpaceBehindPort = this.portGap;
    if (Direction3.UP.equals(side)) {
      emptySpaceBehindPort += this.targetPortInset.bottom;
    } else if (Direction3.LEFT.equals(side)) {
      emptySpaceBehindPort += this.targetPortInset.right;
    } else if (Direction3.DOWN.equals(side)) {
      emptySpaceBehindPort += this.targetPortInset.top;
    } else {
      emptySpaceBehindPort += this.targetPortInset.left;
    }
    // find intermediate segments within path
    PathSegment iter = segment;
    PathStep step = head;
    // Walks back over straight segments until the first non-straight segment or until the steps
    // run out.
    while (step != null && iter != null && iter.getRouteType() == PathKind.STRAIGHT) {
      iter = step.getSegment();
      step = step.getPrevious();
    }

    // distance between segment with a bend!
    if (step != null) {
      if (iter != null) {
        switch (iter.getRouteType()) {
        case STRAIGHT_BENDING:
        case U_TURN: {

          final NodeBounds bounds2 = step.getNode();
          final Interval range = targetAnchor.isHorizontal()
              ? new Interval(bounds2.getMinX(), bounds2.getMaxX())
              : new Interval(bounds2.getMinY(), bounds2.getMaxY());
          // Distance plus the node's own length must stay below the free space, e.g. range [10,
          // 20] and position 25 give 5 + 10 = 15.
          return range.distanceTo(targetAnchor.getPosition()) + range.getLength() < emptySpaceBehindPort;
        }
        case BENDING: {
          final Anchor anchor = step.getAnchor();
          if (anchor == null) {
            // A BENDING step without an anchor leaves the switch and uses the fallback below.
            break;
          }
          double distance = anchor.getInterval().distanceTo(targetAnchor.getPosition()) + anchor.getOffset();
          return distance < emptySpaceBehindPort;
        }
        default:
          // Other route kinds count as a clear path.
          return true;
        }
      }
    }

    // assume bend at the first? segment
    final NodeBounds bounds2 = step != null ? step.getNode() : getContext().getTargetNode();
    final Interval range = targetAnchor.isHorizontal()
        ? new Interval(bounds2.getMinX(), bounds2.getMaxX())
        : new Interval(bounds2.getMinY(), bounds2.getMaxY());
    return range.distanceTo(targetAnchor.getPosition()) < emptySpaceBehindPort;
  }

  private boolean hasPortAt(boolean first) {
    final RouteContext ext = getContext().getRequest();
    // first asks isOnSource and otherwise isOnTarget.
    return first && ext.isOnSource() || !first && ext.isOnTarget();
  }
  

  @Override
  public final void apply(PathStep previous, NodeBounds bounds, Anchor anchor,
      List<Anchor> outAnchors, EdgeLayoutData layout) {
    if (!this.active) {
      return;
    }
    // Negation of the anchor's own flag, used to pick the cross-axis range below.
    final boolean horizontal = !anchor.isHorizontal();
    final Anchor sourceAnchor = previous.getAnchor();
    Anchor targetAnchor = anchor;

    if (previous.isDegenerate() || sourceAnchor == null) {
      return;
    }

    // source anchor is in the label area behind the source node
    if (this.labelGap > 0 || !InsetsD.EMPTY.equals(this.sourcePortInset)) {
      // the current source anchor entry overlaps a label
      if (Ordering.sideOf(previous, bounds) == previous.getDirection()) {
        // Applies only when the step enters through its own direction's side and the new position
        // falls inside the label band.
        if ((horizontal ? this.endRange : this.startRange).contains(anchor.getPosition())) {
          // does not already end before
          if (!anchor.getInterval().liesWithin(sourceAnchor.getInterval(), EPSILON)) {
            // then merge
            final Anchor combinedAnchor = Anchor.mergeAnchors(sourceAnchor, anchor);
            if (combinedAnchor == null) {
              // A failed merge ends apply, skipping the same-axis anchor below as well.
              return;
            }
            outAnchors.add(combinedAnchor);
          }
        }
      }
      // On the same axis, the part of the anchor sticking out of the band becomes an extra anchor
      // at the same position.
      if (sourceAnchor.isHorizontal() == horizontal) {
        // same axis
        // but maybe on opposite position, then no segment in the label area
        final Interval mixed = intersectRanges(anchor.getInterval(), horizontal ? this.startRange : this.endRange);
        if (mixed != null) {
          // add the anchor at the label area
          targetAnchor = new Anchor(mixed.getMin(), mixed.getMax(), anchor.getPosition(), anchor.isHorizontal());
          outAnchors.add(targetAnchor);
        }
      }
    }

  }

  /**
   * Returns the part of the inner range that sticks out of the outer range on its lower or upper side,
   * or {@code null} if they do not partially overlap.
   */
  private Interval intersectRanges(Interval inner, Interval outer) {
    // E.g. inner [0, 10] with outer [5, 20] gives [0, 5], and inner [10, 30] gives [20, 30]; an
    // inner range sticking out on both sides returns only its lower part.
    Interval result = null;
    if (inner.intersectsWithin(outer, EPSILON) && !inner.liesWithin(outer, EPSILON)) {
      if (inner.getMin() < outer.getMin()) {
        // partial enclosed
        result = new Interval(inner.getMin(), outer.getMin());
      } else {
        result = new Interval(outer.getMax(), inner.getMax());
      }
    }
    return result;
  }

  /**
   * Updates the active state of the changed step.
   */
  @Override
  public final void apply(PathStep changedSegment, EdgeLayoutData layout, @Nonnull GraphNode type) {
    // Removed steps keep their current flag.
    if (type == GraphNode.REMOVED) {
      return;
    }
    
    // when the current step has neighbours anchors then disable this search
    // then cost can be applied in any case
    PathStep previous = changedSegment.getPrevious();
    // Without a previous anchor the step is switched off.
    if (previous == null || previous.getAnchor() == null) {
      changedSegment.setActive(false);
      return;
    }
    if (previous.isDegenerate()) {
      // an end node at the beginning
      changedSegment.setActive(true);
      return;
    }
    
    // Active on a change of direction, on anchors that are not exactly equal (zero tolerance), or
    // when the previous segment has sub-segments.
    if (previous.getDirection() != changedSegment.getDirection() || !previous.getAnchor().equalsWithin(changedSegment.getAnchor(), 0)
        || (previous.getSegment() != null && previous.getSegment().getSegmentCount() > 0)) {
      changedSegment.setActive(true);
      return;
    }

    // Same direction, identical anchor and no sub-segments leave the step inactive.
    changedSegment.setActive(false);
  }


}
