/*
 * Represents layout operations as immutable value objects. Each nested subclass stores its
 * constructor arguments and, when apply is called, forwards them to one PlacementConstraints
 * method. ThresholdMove and StartMove are the exceptions: each picks between two methods and may
 * call both. No field changes after construction, so one instance can be applied to any number of
 * node and edge groups. Only ScaleEdges, RotateNodes and EndShift read the edges argument; the
 * rest pass only the nodes.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout2.Direction2;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;

import javax.annotation.Nonnull;

/**
 * Abstract base whose only abstract member is apply; it holds no shared state, so all behavior
 * lives in the subclass overrides.
 */
abstract class EdgeAction {

  public static final class NodeMove extends EdgeAction {
    private final Direction2 node;

    @Nonnull
    public final Direction2 getNode() {
      return node;
    }

    public NodeMove(@Nonnull Direction2 node) {
      this.node = node;
    }


    /**
     * The stored direction becomes an ordering constraint on the nodes, passed through as given;
     * the edges are not consulted.
     */
    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      context.addOrderingConstraint(nodes, getNode());
    }
  }

  public static final class ScaleEdges extends EdgeAction {
    private final double scale;

    public final double getScale() {
      return scale;
    }

    public ScaleEdges(double scale) {
      this.scale = scale;
    }

    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // Both iterables are converted with CollectionUtils.toList before the call, whereas most
      // sibling actions forward the iterables unchanged.
      context.addScale(CollectionUtils.toList(nodes),
                       CollectionUtils.toList(edges),
                       getScale());
    }
  }

  /**
   * Unlike most siblings this class is not final, so it can be subclassed; angle and pivot travel
   * together to addRotation alongside list forms of both groups.
   */
  public static class RotateNodes extends EdgeAction {
    private final double angle;
    private final Direction2 pivot;

    public final double getAngle() {
      return angle;
    }

    @Nonnull
    public final Direction2 getPivot() {
      return pivot;
    }

    public RotateNodes(double angle, @Nonnull Direction2 pivot) {
      this.angle = angle;
      this.pivot = pivot;
    }


    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      context.addRotation(CollectionUtils.toList(nodes),
                          CollectionUtils.toList(edges),
                          getAngle(),
                          getPivot());
    }
  }

  public static class Translation extends EdgeAction {
    private final double offsetX;
    private final double offsetY;

    public final double getOffsetX() {
      return offsetX;
    }

    public final double getOffsetY() {
      return offsetY;
    }

    public Translation(double offsetX, double offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
    }


    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // The two offsets go to addPadding for the nodes only; edges are ignored.
      context.addPadding(nodes, getOffsetX(), getOffsetY());
    }
  }

  public static final class OffsetAction extends EdgeAction {
    private final double amount;

    public final double getAmount() {
      return amount;
    }

    public OffsetAction(double amount) {
      this.amount = amount;
    }

    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // The single amount is handed to addRectangle for the nodes.
      context.addRectangle(nodes, getAmount());
    }
  }

  public static final class FlagSet extends EdgeAction {
    private final boolean enabled;
    private final double distance;

    public final boolean isEnabled() {
      return enabled;
    }

    public final double getDistance() {
      return distance;
    }

    public FlagSet(boolean enabled, double distance) {
      this.enabled = enabled;
      this.distance = distance;
    }

    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // The flag is passed along as data rather than used to skip the call, so addEllipse is
      // called whether enabled is true or false.
      context.addEllipse(nodes, isEnabled(), getDistance());
    }
  }

  public static final class ThresholdMove extends EdgeAction {
    private final Direction2 anchor;
    private final double threshold;

    @Nonnull
    public final Direction2 getAnchor() {
      return anchor;
    }

    public final double getThreshold() {
      return threshold;
    }

    public ThresholdMove(@Nonnull Direction2 anchor, double threshold) {
      this.anchor = anchor;
      this.threshold = threshold;

    }

    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // A negative threshold selects centering on the anchor, and the method returns there unless
      // LayoutContext2.Flags.STOP is set; with STOP set, addAnchored follows as well. Example:
      // threshold -1 with STOP false gives only addCentering, while threshold 2 gives only
      // addAnchored with 2.
      if (getThreshold() < 0) {
        context.addCentering(nodes, getAnchor());
        if (!LayoutContext2.Flags.STOP) return;
      }
      context.addAnchored(nodes, getAnchor(), getThreshold());
    }
  }

  public static final class TargetMove extends EdgeAction {
    private final Direction2 target;

    @Nonnull
    public final Direction2 getTarget() {
      return target;
    }
    public TargetMove(@Nonnull Direction2 target) {
      this.target = target;
    }


    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // The target direction becomes a plain constraint on the nodes.
      context.addConstraint(nodes, getTarget());
    }
  }

  public static final class StartMove extends EdgeAction {
    private final Direction2 start;
    private final double offset;

    @Nonnull
    public final Direction2 getStart() {
      return start;
    }

    public final double getOffset() {
      return offset;
    }

    public StartMove(@Nonnull Direction2 start, double offset) {
      this.start = start;
      this.offset = offset;
    }

    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // An offset of exactly 0 (compared with ==, so -0.0 matches too) adds a left-of constraint
      // instead of a separation; when STOP is set, execution continues and also adds a separation
      // with offset 0.
      if (getOffset() == 0) {
        context.addLeftOfConstraint(nodes, getStart());
        if (!LayoutContext2.Flags.STOP) return;
      }
      context.addSeparationBetween(nodes, getStart(), getOffset());
    }
  }

  public static final class EndShift extends EdgeAction {
    private final Direction2 end;
    private final double shift;

    @Nonnull
    public final Direction2 getEnd() {
      return end;
    }

    public final double getShift() {
      return shift;
    }

    public EndShift(@Nonnull Direction2 end, double shift) {
      this.end = end;
      this.shift = shift;
    }


    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      // Unlike ScaleEdges, the node and edge iterables are forwarded as given, together with the
      // end direction and the shift.
      context.addSeparation(nodes,
                            edges,
                            getEnd(),
                            getShift());
    }
  }

  public static final class BoundsSet extends EdgeAction {
    private final double width;
    private final double height;
    private final double x;
    private final double y;

    public final double getWidth() {
      return width;
    }

    public final double getHeight() {
      return height;
    }

    public final double getX() {
      return x;
    }

    public final double getY() {
      return y;
    }

    /**
     * The arguments arrive as x, y, width, height and reach addMargins in that same order; the
     * fields are assigned in a different order, which does not matter.
     */
    public BoundsSet(double x, double y, double width, double height) {
      this.width = width;
      this.height = height;
      this.x = x;
      this.y = y;
    }


    @Override // EdgeAction
    void apply(Iterable<Node> nodes,
               Iterable<Node> edges,
               PlacementConstraints context) {
      context.addMargins(nodes,
                         getX(),
                         getY(),
                         getWidth(),
                         getHeight());
    }
  }

  /**
   * Package-private, so only code in this package can apply actions; implementations return
   * nothing, so their effect shows only through the constraints added to context.
   */
  abstract void apply(Iterable<Node> nodes,
                      Iterable<Node> edges,
                      PlacementConstraints context);
}
