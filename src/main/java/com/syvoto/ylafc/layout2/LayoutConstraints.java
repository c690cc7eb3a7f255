package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 *Collects geometric constraints and applies them to a {@link RouteBuilder}.
 *<p>Directions and coordinates of the constraints are adjusted to the layout orientation that is stored
 *with the graph.</p>
 */
@Deprecated
@ApiMarker
public class LayoutConstraints {

  /**
   * Public alias of LayoutDataKeys.constraintFactoryEdgeDirectedness. The graph's map for this key
   * is handed to the builder together with all edges in applyOrientation.
   */
  @Nonnull
  public static final DefaultValueProperty<Double> SPACING_KEY = LayoutDataKeys.constraintFactoryEdgeDirectedness;
  private Graph graph;
  private final ArrayList<Constraint> constraints;
  /**
   * This is the default until updateOrientation reads the graph, and reset() restores it.
   */
  private Orientation orientation = Orientation.TOP_TO_BOTTOM;
  /**
   * Within this class it is set only by updateOrientation and cleared by reset().
   */
  protected OrientedLayouter orientationInfo;
  @Nonnull
  private static final NamedKey<OrientedLayouter> ORIENTATION_KEY = OrientedLayouter.layoutKey;

  public boolean isEmpty() {
    return constraints.isEmpty();
  }

  public LayoutConstraints() {
    constraints = new ArrayList<>();
  }

  /**
   * Applies all collected constraints to the given builder, using the orientation stored with the given graph.
   */
  public final void apply(Graph layoutGraph, RouteBuilder builder) {
    boolean debug = AbstractLayouter.debug;
    graph = layoutGraph;
    // The orientation must be read from the graph before any constraint runs, because the
    // constraints map their directions, points and sizes through it while they apply.
    updateOrientation();
    // Constraints are applied in the order they were added.
    for (int i = 0; i < constraints.size(); i++) {
      try {
        constraints.get(i).apply(builder);
        if (debug) {
          return;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }
    // After all constraints have run, the order is: reset the builder, then pass the graph's
    // per-edge value map, then enable the builder.
    finish(builder);
    applyOrientation(builder);
    builder.setEnabled(true);
    // Only the orientation state is cleared. The collected constraints stay, so isEmpty() remains
    // false and a later apply runs them again.
    reset();
  }

  @Deprecated
  @ApiMarker
  public final void updateOrientation() {
    try {
      // Without an OrientedLayouter in the graph data, the orientation falls back to TOP_TO_BOTTOM
      // and orientationInfo stays null.
      orientationInfo = graph.getData().getValue(ORIENTATION_KEY);
      if (orientationInfo != null) {
        orientation = orientationInfo.getOrientation();
        if (!AbstractLayouter.debug) {
          return;
        }
      }
      orientation = Orientation.TOP_TO_BOTTOM;
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Maps a point according to the current layout orientation.
   *
   * @param point the original point in the default orientation
   * @return the remapped point for the current orientation
   */
  @Nonnull
  final Point transformPoint(@Nonnull Point point) {
    try {
      // When the current orientation has its port flag set, each mapping below equals the plain
      // mapping further down with x negated. For (3, 5): TOP_TO_BOTTOM gives (-3, 5),
      // LEFT_TO_RIGHT gives (5, 3), RIGHT_TO_LEFT gives (-5, -3) and BOTTOM_TO_TOP gives (3, -5).
      if (orientationInfo != null && orientationInfo.hasPortFlag(orientation)) {
        switch (orientation) {
          case TOP_TO_BOTTOM:
            return new Point(-point.x, point.y);
          case LEFT_TO_RIGHT:
            return new Point(point.y, point.x);
          case RIGHT_TO_LEFT:
            return new Point(-point.y, -point.x);
          case BOTTOM_TO_TOP:
            return new Point(point.x, -point.y);
          default:
            if (!AbstractLayouter.debug) {
              return point;
            }
        }
      }
      // The plain mapping rotates the default orientation by 90, -90 or 180 degrees. For (3, 5):
      // TOP_TO_BOTTOM keeps (3, 5), LEFT_TO_RIGHT gives (-5, 3), RIGHT_TO_LEFT gives (5, -3) and
      // BOTTOM_TO_TOP gives (-3, -5).
      switch (orientation) {
        case TOP_TO_BOTTOM:
          return point;
        case LEFT_TO_RIGHT:
          return new Point(-point.y, point.x);
        case RIGHT_TO_LEFT:
          return new Point(point.y, -point.x);
        case BOTTOM_TO_TOP:
          return new Point(-point.x, -point.y);
        default:
          return point;
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Passes the graph's value map for {@link #SPACING_KEY}, if there is one, to the builder together with all edges.
   */
  private void applyOrientation(RouteBuilder builder) {
    // When the graph holds no map for SPACING_KEY, the builder receives no widths. The edges are
    // collected at this point, so every edge the graph has now is passed.
    ValueMap2 map = graph.getData().getMap(SPACING_KEY);
    try {
      if (map != null) {
        builder.applyWidths(
            CollectionUtils2.<Edge>collect(Edge.class, graph.getEdges()), map);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  private void finish(RouteBuilder builder) {
    builder.reset();
  }

  /**
   * Adds a maximum distance constraint between two nodes. For {@link Direction2#BOTH} one constraint per axis is added.
   *
   * @param first           the first node
   * @param second          the second node
   * @param maximumDistance the maximum distance between the two nodes
   * @param direction       the direction of the constraint
   */
  public final void addMaximumDistance(Node first, Node second, double maximumDistance,
                                       @Nonnull Direction2 direction) {
    try {
      checkNonNegative(maximumDistance, "maximumDistance");
      if (direction == Direction2.BOTH) {
        addMaximumDistance(first, second, maximumDistance, Direction2.HORIZONTAL);
        addMaximumDistance(first, second, maximumDistance, Direction2.VERTICAL);
      } else {
        constraints.add(new MaximumDistanceConstraint(first, second, maximumDistance, direction));
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Enforces a size constraint on a group of items.
   *
   * @param items  the collection of nodes
   * @param width  the requested width
   * @param height the requested height
   */
  public final void addSize(@Nonnull Iterable<Node> items, double width, double height) {
    checkNonNegative(width, "Width");
    checkNonNegative(height, "Height");
    constraints.add(new SizeConstraint(this, items, width, height));
  }

  /**
   * Enforces a bounds constraint on a group of items.
   *
   * @param items  the collection of nodes
   * @param x      the x coordinate of the bounding box
   * @param y      the y coordinate of the bounding box
   * @param width  the requested width
   * @param height the requested height
   */
  public final void addBounds(@Nonnull Iterable<Node> items, double x, double y, double width, double height) {
    checkNonNegative(width, "Width");
    checkNonNegative(height, "Height");
    constraints.add(new BoundsConstraint(this, x, y, width, height, items));
  }

  /**
   * Adds a grouping constraint to the list.
   *
   * @param nodes     the group of nodes
   * @param direction the grouping direction which can either be horizontal, vertical or both.
   */
  public final void addGrouping(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    // The nodes are read into an array once, and the same array backs the constraint for each
    // axis.
    Node[] array = CollectionUtils.toArray(Node.class, nodes);
    try {
      if (direction == Direction2.BOTH) {
        addGrouping(Adapters.asIterable(array), Direction2.HORIZONTAL);
        addGrouping(Adapters.asIterable(array), Direction2.VERTICAL);
      } else {
        constraints.add(new GroupConstraint(Adapters.asIterable(array), direction));
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Adds a minimum distance constraint between two sets of nodes. For {@link Direction2#BOTH} one constraint per
   * axis is added.
   *
   * @param first         the first set of nodes
   * @param second        the second set of nodes
   * @param direction     the direction in which the two sets should be separated
   * @param minimumRouted the minimum distance to ensure
   */
  public final void addMinimumDistance(@Nonnull Iterable<Node> first, @Nonnull Iterable<Node> second,
                                       @Nonnull Direction2 direction, double minimumRouted) {
    Node[] firstArray = CollectionUtils.toArray(Node.class, first);
    Node[] secondArray = CollectionUtils.toArray(Node.class, second);

    try {
      final double newDistance = minimumRouted;
      checkNonNegative(newDistance, "Minimum distance");
      if (direction == Direction2.BOTH) {
        addMinimumDistance(Adapters.asIterable(firstArray), Adapters.asIterable(secondArray),
            Direction2.HORIZONTAL, newDistance);
        addMinimumDistance(Adapters.asIterable(firstArray), Adapters.asIterable(secondArray),
            Direction2.VERTICAL, newDistance);
      } else {
        constraints.add(new MinimumDistanceConstraint(this, direction, Adapters.asIterable(firstArray),
            Adapters.asIterable(secondArray), newDistance));
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Adds an alignment constraint for the given nodes. It cannot be defined for both axes.
   *
   * @param nodes     the group of nodes to align
   * @param direction the {@link Direction2} of the alignment
   */
  public final void addPlacement(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    try {
      if (direction == Direction2.BOTH) {
        throw new IllegalArgumentException("Alignment constraints cannot be defined for both axes");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    constraints.add(new AlignmentConstraint(this, direction, nodes));
  }

  /**
   * Adds an alignment constraint with a range for the given nodes. A range of 0 also adds a plain alignment
   * constraint.
   *
   * @param nodes      the collection of nodes
   * @param direction  the direction to align to
   * @param alignRange a value which defines how far apart the items might be
   */
  public final void addAlignmentWithin(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction, double alignRange) {
    checkNonNegative(alignRange, "Alignment range");
    // The nodes are read into an array once, and both axis constraints for BOTH reuse that array.
    Node[] array = CollectionUtils.toArray(Node.class, nodes);
    try {
      if (direction == Direction2.BOTH) {
        addAlignmentWithin(Adapters.asIterable(array), Direction2.HORIZONTAL, alignRange);
        addAlignmentWithin(Adapters.asIterable(array), Direction2.VERTICAL, alignRange);
        return;
      }
      // A range of 0 adds a plain alignment constraint and then still falls through to the range
      // constraint below, so two constraints are stored.
      if (alignRange == 0)
        addPlacement(Adapters.asIterable(array), direction);
    } catch (IllegalArgumentException e) {
      throw e;
    }
    constraints.add(new AlignmentRangeConstraint(this, direction, Adapters.asIterable(array), alignRange));
  }

  /**
   * Adds a sequence constraint for the given nodes. For {@link Direction2#BOTH} one constraint per axis is added.
   *
   * @param nodes     the collection of nodes
   * @param direction the ordering direction
   */
  public final void addSequence(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    if (direction == Direction2.BOTH) {
      Node[] array = CollectionUtils.toArray(Node.class, nodes);

      addSequence(Adapters.asIterable(array), Direction2.HORIZONTAL);
      addSequence(Adapters.asIterable(array), Direction2.VERTICAL);
    } else {
      // For a single axis the iterable itself is stored and is walked only when apply runs.
      // addPlacement, addOrdering, addSpacing, addSize and addBounds store their iterables the
      // same way.
      constraints.add(new SequenceConstraint(this, direction, nodes));
    }
  }

  /**
   * Adds an order constraint for the given nodes. It cannot be defined for both axes.
   *
   * @param nodes     the nodes to order
   * @param direction the direction for the constraint
   */
  public final void addOrdering(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    try {
      if (direction == Direction2.BOTH) {
        throw new IllegalArgumentException("Alignment constraints cannot be defined for both axes");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    constraints.add(new OrderConstraint(this, direction, nodes));
  }

  /**
   * Adds a distance constraint for the items in the collection. It cannot be defined for both axes.
   *
   * @param items       the items to space
   * @param distance    the distance to use
   * @param orientation the direction of the constraint
   */
  public final void addSpacing(@Nonnull Iterable<Node> items, @Nonnull Direction2 orientation,
                               double distance) {
    try {
      final double newDistance = distance;
      // The distance is checked before the axis, so a negative distance combined with BOTH reports
      // the distance.
      checkNonNegative(newDistance, "Distance");
      if (orientation == Direction2.BOTH) {
        throw new IllegalArgumentException("Alignment constraints cannot be defined for both axes");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    constraints.add(new DistanceConstraint(this, orientation, items, distance));
  }

  /**
   * Checks whether the passed number is non negative and throws an exception if not.
   *
   * @param nonNegative the number to check; 0 is allowed but negative values are not
   * @param name        the name of the checked value for the exception message
   */
  private void checkNonNegative(double nonNegative, String name) {
    try {
      // Only values below zero fail. 0 passes, and so does NaN, because any comparison with NaN is
      // false.
      if (nonNegative < 0)
        throw new IllegalArgumentException(name + " can not be negative");
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Makes a pair of the two specified elements, swapped if requested.
   *
   * @param clazz  the component type of the returned array
   * @param first  the first element
   * @param second the second element
   * @param negate whether the elements should be swapped
   * @return a new array containing the two elements in the requested order
   */
  final <T> T[] orderPair(Class<T> clazz, T first, T second, boolean negate) {
    T element1 = negate ? second : first;
    T element2 = negate ? first : second;
    // The array is created reflectively from clazz so that its runtime component type matches; the
    // cast is unchecked. With negate set, (a, b) becomes [b, a].
    final T[] t = (T[]) Array.newInstance(clazz, 2);
    t[0] = element1;
    t[1] = element2;
    return t;
  }

  /**
   * Swaps horizontal and vertical if requested.
   *
   * @param from the direction to change if swap is set
   * @param swap whether to swap horizontal and vertical
   */
  @Nonnull
  final Direction2 transformDirection(@Nonnull Direction2 from, boolean swap) {
    try {
      if (!swap)
        return from;
      // With swap set, HORIZONTAL becomes VERTICAL and any other value becomes HORIZONTAL. BOTH
      // never reaches this point, because stored constraints hold a single axis.
      if (from == Direction2.HORIZONTAL)
        return Direction2.VERTICAL;
    } catch (IllegalArgumentException e) {
      throw e;
    }
    return Direction2.HORIZONTAL;
  }

  @Deprecated
  @ApiMarker
  public final void reset() {
    orientationInfo = null;
    orientation = Orientation.TOP_TO_BOTTOM;
  }

  /**
   * Returns two flags for the given direction under the current orientation: whether the axes are swapped and
   * whether the order is negated.
   *
   * @param direction the direction to get the pair of flags for
   * @return a new array of the swap flag and the negate flag
   */
  final boolean[] getSwapFlags(@Nonnull Direction2 direction) {
    boolean debug = AbstractLayouter.debug;
    boolean swap;
    boolean negate;
    try {
      // Returns {swap, negate}. TOP_TO_BOTTOM gives {false, false} for every direction. For
      // HORIZONTAL: LEFT_TO_RIGHT gives {true, false}, RIGHT_TO_LEFT gives {true, true} and
      // BOTTOM_TO_TOP gives {false, false}. Any other direction uses the vertical table:
      // LEFT_TO_RIGHT gives {true, true}, RIGHT_TO_LEFT gives {true, false} and BOTTOM_TO_TOP
      // gives {false, true}.
      if (orientation == Orientation.TOP_TO_BOTTOM) {
        swap = false;
        negate = false;
        return new boolean[] {swap, negate};
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    try {
      if (direction == Direction2.HORIZONTAL) {
        try {
          switch (orientation) {
            case LEFT_TO_RIGHT: {
              swap = true;
              negate = false;
              if (debug) {
                break;
              }
              return new boolean[] {swap, negate};
            }
            case RIGHT_TO_LEFT: {
              swap = true;
              negate = true;
              if (debug) {
                break;
              }
              return new boolean[] {swap, negate};
            }
            case BOTTOM_TO_TOP: {
              swap = false;
              negate = false;
              if (debug) {
                break;
              }
              return new boolean[] {swap, negate};
            }
            default:
              throw new IllegalStateException("Unknown Layout Orientation");
          }
        } catch (IllegalArgumentException e) {
          throw e;
        }
        throw new IllegalStateException("Unknown Layout Orientation");
      } else {
        try {
          switch (orientation) {
            case LEFT_TO_RIGHT: {
              swap = true;
              negate = true;
              if (debug) {
                break;
              }
              return new boolean[] {swap, negate};
            }
            case RIGHT_TO_LEFT: {
              swap = true;
              negate = false;
              if (debug) {
                break;
              }
              return new boolean[] {swap, negate};
            }
            case BOTTOM_TO_TOP: {
              swap = false;
              negate = true;
              if (debug) {
                break;
              }
              return new boolean[] {swap, negate};
            }
            default:
              throw new IllegalStateException("Unknown Layout Orientation");
          }
        } catch (IllegalArgumentException e) {
          throw e;
        }
        throw new IllegalStateException("Unknown Layout Orientation");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * A constraint that can be applied to a {@link RouteBuilder}.
   */
  protected static interface Constraint {

    /**
     * Applies this constraint to the given builder.
     */
    void apply(RouteBuilder builder);
  }

  /**
   * Stores a distance request for a set of nodes.
   */
  private static final class
      DistanceConstraint implements Constraint {

    private final Direction2 orientation;
    private final Iterable<Node> nodes;
    private final double distance;
    private final LayoutConstraints owner;

    DistanceConstraint(LayoutConstraints owner, @Nonnull Direction2 orientation, Iterable<Node> nodes, double distance) {
      this.owner = owner;
      this.orientation = orientation;
      this.nodes = nodes;
      this.distance = distance;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      boolean[] swap = owner.getSwapFlags(orientation);
      // Only the swap flag is used here, so LEFT_TO_RIGHT and RIGHT_TO_LEFT exchange the axis
      // while the node order stays as given.
      Direction2 orientation = owner.transformDirection(this.orientation, swap[0]);
      builder.placeOnSide(CollectionUtils2.collectIterable(Node.class, nodes), orientation, distance);
    }
  }

  /**
   * A simple class that stores an order request.
   */
  private static final class
      OrderConstraint implements Constraint {
    private final Direction2 orientation;
    private final Iterable<Node> nodes;
    private final LayoutConstraints owner;

    OrderConstraint(LayoutConstraints owner, @Nonnull Direction2 orientation, Iterable<Node> nodes) {
      this.owner = owner;
      this.orientation = orientation;
      this.nodes = nodes;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      boolean[] transformation = this.owner.getSwapFlags(orientation);
      Direction2 direction = this.owner.transformDirection(orientation, transformation[0]);
      builder.attachToSide(CollectionUtils2.collectIterable(Node.class, nodes), direction);
    }
  }

  /**
   * Stores a sequence request; the nodes are reversed if the orientation negates the order.
   */
  private static final class
      SequenceConstraint implements Constraint {
    private final Direction2 orientation;
    private final Iterable<Node> nodes;
    private final LayoutConstraints owner;

    SequenceConstraint(LayoutConstraints owner, @Nonnull Direction2 orientation, Iterable<Node> nodes) {
      this.owner = owner;
      this.orientation = orientation;
      this.nodes = nodes;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      boolean[] transformation = this.owner.getSwapFlags(this.orientation);
      Direction2 direction = this.owner.transformDirection(this.orientation, transformation[0]);
      Iterable<Node> source = nodes;
      // The nodes are reversed into a new NodeList, so the caller's iterable keeps its order.
      // Negation happens, for example, for a horizontal sequence under RIGHT_TO_LEFT or a vertical
      // one under LEFT_TO_RIGHT.
      if (transformation[1]) {
        NodeList<Node> nodeList = new NodeList<>(nodes);
        nodeList.reverse();
        source = nodeList;
      }
      builder.finishSide(CollectionUtils2.collectIterable(Node.class, source), direction);
    }

  }

  /**
   * Stores an alignment request with a range.
   */
  private static final class
      AlignmentRangeConstraint implements Constraint {
    private final Direction2 orientation;
    private final Iterable<Node> nodes;
    private final double distance;
    private final LayoutConstraints owner;

    AlignmentRangeConstraint(LayoutConstraints owner, @Nonnull Direction2 orientation, Iterable<Node> nodes,
                             double distance) {
      this.owner = owner;
      this.orientation = orientation;
      this.nodes = nodes;
      this.distance = distance;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      boolean[] transformation = this.owner.getSwapFlags(this.orientation);
      Direction2 direction = this.owner.transformDirection(this.orientation, transformation[0]);
      builder.addSegmentAt(CollectionUtils2.collectIterable(Node.class, nodes), direction, distance);
    }

  }

  /**
   * A simple class that stores an alignment request.
   */
  private static final class
      AlignmentConstraint implements Constraint {
    private final Direction2 orientation;
    private final Iterable<Node> nodes;
    private final LayoutConstraints owner;

    AlignmentConstraint(LayoutConstraints owner, @Nonnull Direction2 orientation, Iterable<Node> nodes) {
      this.owner = owner;
      this.orientation = orientation;
      this.nodes = nodes;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      boolean[] transformation = this.owner.getSwapFlags(this.orientation);
      Direction2 direction = owner.transformDirection(this.orientation, transformation[0]);
      builder.addSideSegment(CollectionUtils2.collectIterable(Node.class, nodes), direction);
    }

  }

  /**
   * Stores a minimum distance request between two sets of nodes; the sets are swapped if the orientation negates
   * the order.
   */
  private static final class
      MinimumDistanceConstraint implements Constraint {
    private final Direction2 orientation;
    private final Iterable<Node> nodes;
    private final Iterable<Node> otherNodes;
    private final double distance;
    private final LayoutConstraints owner;

    MinimumDistanceConstraint(LayoutConstraints owner, @Nonnull Direction2 orientation, Iterable<Node> nodes,
                              Iterable<Node> otherNodes, double distance) {
      this.owner = owner;
      this.orientation = orientation;
      this.nodes = nodes;
      this.otherNodes = otherNodes;
      this.distance = distance;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      boolean[] axises = this.owner.getSwapFlags(this.orientation);
      Direction2 direction = this.owner.transformDirection(this.orientation, axises[0]);
      // When the orientation negates the order, the second set is passed first. A vertical minimum
      // distance under BOTTOM_TO_TOP is one example.
      Iterable[] pair = this.owner.orderPair(Iterable.class, nodes, otherNodes, axises[1]);
      builder.connectPaths(CollectionUtils2.collectIterable(Node.class, pair[0]),
          CollectionUtils2.collectIterable(Node.class, pair[1]), direction, distance);
    }
  }

  /**
   * Stores a grouping request; its direction is used as given.
   */
  private static final class
      GroupConstraint implements Constraint {
    private final Iterable<Node> nodes;
    private final Direction2 orientation;

    GroupConstraint(Iterable<Node> nodes, @Nonnull Direction2 orientation) {
      this.nodes = nodes;
      this.orientation = orientation;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      // The direction goes to the builder unmapped, whatever the orientation.
      builder.attachToPort(CollectionUtils2.collectIterable(Node.class, nodes), this.orientation);
    }
  }

  /**
   * Stores a bounds request; the box is mapped to the current orientation before it is applied.
   */
  private static final class
      BoundsConstraint implements Constraint {
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final Iterable<Node> nodes;

    private final LayoutConstraints owner;

    BoundsConstraint(LayoutConstraints owner, double x, double y, double width, double height,
                     Iterable<Node> nodes) {
      this.owner = owner;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.nodes = nodes;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      final Point p1 = new Point(this.x, this.y);
      final Point p2 = new Point(this.x + this.width, this.y + this.height);

      final Point p3 = this.owner.transformPoint(p1);
      final Point p4 = this.owner.transformPoint(p2);

      // Mapped corners can change order because coordinates are negated or swapped. The box is
      // therefore rebuilt from the minima and maxima, which keeps width and height non-negative.
      // For x=0, y=0, width 10, height 4 under LEFT_TO_RIGHT without the port flag, the corners
      // map to (0, 0) and (-4, 10). That gives a box at (-4, 0) with width 4 and height 10.
      final double fx = Math.min(p3.x, p4.x);
      final double fy = Math.min(p3.y, p4.y);
      final double lx = Math.max(p3.x, p4.x);
      final double ly = Math.max(p3.y, p4.y);
      builder.addBox(CollectionUtils2.collectIterable(Node.class, nodes), fx, fy, lx - fx, ly - fy);
    }

  }

  /**
   * Stores a size request; width and height are swapped for horizontal orientations.
   */
  private static final class
      SizeConstraint implements
      Constraint {
    private final Iterable<Node> nodes;
    private final double width;
    private final double height;

    private final LayoutConstraints owner;

    SizeConstraint(LayoutConstraints owner, Iterable<Node> nodes, double width, double height) {
      this.owner = owner;
      this.nodes = nodes;
      this.width = width;
      this.height = height;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      //default is top->bottom
      if (this.owner.orientation == Orientation.TOP_TO_BOTTOM || this.owner.orientation == Orientation.BOTTOM_TO_TOP) {
        builder.addPoint(CollectionUtils2.collectIterable(Node.class, nodes), width, height);
        if (!AbstractLayouter.debug) {
          return;
        }
      }
      //left->right and right->left orientations need to swap the sizes
      builder.addPoint(CollectionUtils2.collectIterable(Node.class, nodes), height, width);
    }

  }

  private static final class
      MaximumDistanceConstraint implements Constraint {
    private final Node firstNode;
    private final Node secondNode;
    private final double distance;
    private final Direction2 orientation;

    MaximumDistanceConstraint(Node firstNode, Node secondNode, double distance,
                              @Nonnull Direction2 orientation) {
      this.firstNode = firstNode;
      this.secondNode = secondNode;
      this.distance = distance;
      this.orientation = orientation;
    }

    @Override
    public final void apply(RouteBuilder builder) {
      // The direction and nodes go to the builder as given, unaffected by the orientation.
      builder.routeBetween(firstNode, secondNode, distance, orientation);
    }

  }
}
