/*
 * Charges a fixed spacing cost on bending path steps near the outgoing records of the head's node.
 * prepare reads the spacing from the context's bend gaps and takes the bounds of the context's
 * last segment. computeAllCosts loads the obstacle list for each head and hands over to the
 * inherited cost loop only when the spacing is positive and the list is not empty. computeStepCost
 * picks 0 or the spacing from the segment's route kind and how each obstacle lies against the last
 * segment's bounds and the head anchor.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Geometry;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class NodeAvoidanceCost extends AbstractPathSearchExtension {

  /**
   * Cost returned for a penalised step; hasSpacing caches spacing > 0, so a zero or negative
   * spacing turns the whole extension off.
   */
  private double spacing;
  private boolean hasSpacing;
  /**
   * Replaced on every computeAllCosts call with the head node's outgoing records and read by
   * computeStepCost for that head.
   */
  private List<Node> obstacles;
  private Rectangle bounds;

  @Override
  protected void reset() {
    super.reset();
    this.obstacles = null;
    this.bounds = null;
  }

  @Override
  protected void prepare() {
    super.prepare();
    this.spacing = getContext().getState().getBendGaps().getSpacing();
    this.hasSpacing = this.spacing > 0;
    this.bounds = getContext().getLastSegment().getBounds();
  }

  @Override
  void computeAllCosts(PathStep head, NodeBounds targetNode, Anchor[] firstAnchors, PathSegment[] lastSegments, double[] segCosts, double[] anchorCosts) {
    if (!this.hasSpacing) {
      return;
    }
    // An empty list returns here, so computeStepCost never sees an empty obstacle list through
    // this path.
    this.obstacles = head.getNode().getOutgoingRecords();
    if (this.obstacles.isEmpty()) {
      return;
    }
    super.computeAllCosts(head, targetNode, firstAnchors, lastSegments, segCosts, anchorCosts);
  }

  @Override
  protected double computeStepCost(PathStep head, NodeBounds targetNode, Anchor targetAnchor, PathSegment segment, double segCost) {
    double result = 0;
    PathKind routeType = segment.getRouteType();
    if (routeType == PathKind.END || routeType == PathKind.STRAIGHT) {
      return 0;
    }
    // Bending straight through always costs the spacing, whatever the obstacles.
    if (routeType == PathKind.STRAIGHT_BENDING) {
      return this.spacing;
    }
    // A U-turn is charged at the first obstacle that touches the last segment's bounds or is not
    // ahead of the head anchor with overlapping extent; it is free only if every obstacle passes
    // both checks.
    if (routeType == PathKind.U_TURN) {
      for (int i = 0; i < this.obstacles.size(); i++) {
        Node node = this.obstacles.get(i);
        if (intersectsNode(node)) {
          return this.spacing;
        }
        if (!overlapsRoute(head.getAnchor(), head.getDirection(), node)) {
          return this.spacing;
        }
      }
      return result;
    }
    // Remaining kinds, such as BENDING, also excuse an obstacle that blocksPath reports as lying
    // across the segment.
    for (int i = 0; i < this.obstacles.size(); i++) {
      Node node = this.obstacles.get(i);
      if (intersectsNode(node)) {
        return this.spacing;
      }
      if (!overlapsRoute(head.getAnchor(), head.getDirection(), node)) {
        if (!blocksPath(segment, node)) {
          return this.spacing;
        }
      }
    }

    return result;
  }

  /**
   * Takes the obstacle's near edge (exact = true) as an anchor and needs it ahead of the head
   * anchor and overlapping it.
   */
  private boolean overlapsRoute(Anchor headAnchor, @Nullable Direction3 direction, Node obstacle) {
    Anchor anchor = toSegment(obstacle, direction, true);
    return isBeyond(anchor, headAnchor, direction) && headAnchor.overlaps(anchor);
  }

  /**
   * RIGHT and DOWN mean "ahead" is a larger position; LEFT, UP and null mean a smaller one, each
   * with a 1e-06 tolerance, so equal positions count as beyond.
   */
  private boolean isBeyond(Anchor anchor, Anchor headAnchor, @Nullable Direction3 direction) {
    if (direction == Direction3.RIGHT || direction == Direction3.DOWN) {
      return anchor.getPosition() > headAnchor.getPosition() - 1e-06;
    }
    return anchor.getPosition() < headAnchor.getPosition() + 1e-06;
  }

  /**
   * Uses the node's far edge toward the source port: false if the source bounds already lie beyond
   * it, true if they coincide within 1e-06, otherwise decided by the target side.
   */
  private boolean blocksPath(PathSegment segment, Node node) {
    Direction3 side = segment.getSourcePort();
    Anchor anchor = toSegment(node, side, false);
    if (isBeyond(segment.getSourceBounds(), anchor, side)) {
      return false;
    }
    if (segment.getSourceBounds().equalsWithin(anchor, 1e-06)) {
      return true;
    }
    side = segment.getTargetPort();
    anchor = toSegment(node, side, false);
    return isBeyond(segment.getTargetBounds(), anchor, side);
  }

  /**
   * Builds an anchor spanning the node across the direction and placed on one node edge, e.g. x =
   * 10, width = 4: RIGHT gives 10 when exact, else 14, and LEFT the reverse; UP and null fall to
   * the last branch.
   */
  private Anchor toSegment(Node node, @Nullable Direction3 direction, boolean exact) {
    BoundsRect bounds = node.getBoundsRect();
    if (Objects.equals(direction, Direction3.RIGHT)) {
      return new Anchor(bounds.getY(), bounds.getY() + bounds.getHeight(), bounds.getX() + (exact ? 0 : bounds.getWidth()), true);
    } else if (Objects.equals(direction, Direction3.LEFT)) {
      return new Anchor(bounds.getY(), bounds.getY() + bounds.getHeight(), bounds.getX() + (exact ? bounds.getWidth() : 0), true);
    } else if (Objects.equals(direction, Direction3.DOWN)) {
      return new Anchor(bounds.getX(), bounds.getX() + bounds.getWidth(), bounds.getY() + (exact ? 0 : bounds.getHeight()), false);
    } else {
      return new Anchor(bounds.getX(), bounds.getX() + bounds.getWidth(), bounds.getY() + (exact ? bounds.getHeight() : 0), false);
    }
  }

  private boolean intersectsNode(Node node) {
    return overlapsBounds(this.bounds, node);
  }

  private boolean overlapsBounds(@Nonnull Rectangle bounds, Node node) {
    Rectangle nodeBounds = node.getBoundsRect().getBounds();
    // slightly enlarged so that touching bounds count as overlapping
    return Geometry.intersects(new Rectangle(nodeBounds.x - 1e-06, nodeBounds.y - 1e-06,
        nodeBounds.width + 2e-06, nodeBounds.height + 2e-06), bounds);
  }

}
