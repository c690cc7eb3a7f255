package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Direction2;
import com.syvoto.ylafc.layout2.RouteBuilder;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

/**
 * Collects the placement constraints of the organic layout as records, in the order they are
 * added. Each record names its kind, the nodes on its first and second side, its values and its
 * direction or shape.
 */
final class ConstraintBuilder {

  /** The kinds of constraint. */
  enum Kind {
    DISTANCE, MINIMUM_DISTANCE, PADDING, MARGINS, ORDERING, SEPARATION, LEFT_OF, SEPARATION_BETWEEN,
    ALIGNMENT, CENTERING, ANCHORED, SHAPE
  }

  /** One recorded constraint. */
  static final class Constraint {
    final Kind kind;
    final List<Node> first;
    final List<Node> second;
    final double[] values;
    final Direction2 direction;
    final NodeShape shape;

    Constraint(Kind kind, List<Node> first, List<Node> second, double[] values,
        Direction2 direction, NodeShape shape) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.values = values;
      this.direction = direction;
      this.shape = shape;
    }
  }

  private final ArrayList<Constraint> constraints = new ArrayList<>();

  /** The constraints added so far, in the order they were added. */
  final List<Constraint> getConstraints() {
    return Collections.unmodifiableList(constraints);
  }

  private void add(Kind kind, Iterable<Node> first, Iterable<Node> second, Direction2 direction,
      NodeShape shape, double... values) {
    List<Node> f = first == null ? Collections.<Node>emptyList() : CollectionUtils.toList(first);
    List<Node> s = second == null ? Collections.<Node>emptyList() : CollectionUtils.toList(second);
    constraints.add(new Constraint(kind, f, s, values, direction, shape));
  }

  private static List<Node> one(Node node) {
    return Collections.singletonList(node);
  }

  void addDistanceConstraintWith(@Nonnull Node start, @Nonnull Node end, double distance,
      @Nonnull Direction2 direction) {
    add(Kind.DISTANCE, one(start), one(end), direction, null, distance);
  }

  void addMinimumDistance(@Nonnull Node start, @Nonnull Node end, double minimumDistance) {
    add(Kind.MINIMUM_DISTANCE, one(start), one(end), null, null, minimumDistance);
  }

  void addPadding(@Nonnull Iterable<Node> nodes, double horizontal, double vertical) {
    add(Kind.PADDING, nodes, null, null, null, horizontal, vertical);
  }

  void addMargins(@Nonnull Iterable<Node> nodes, double left, double right, double top,
      double bottom) {
    add(Kind.MARGINS, nodes, null, null, null, left, right, top, bottom);
  }

  void addOrderingConstraint(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    add(Kind.ORDERING, nodes, null, direction, null);
  }

  void addSeparation(@Nonnull Iterable<Node> left, @Nonnull Iterable<Node> right,
      @Nonnull Direction2 direction, double distance) {
    add(Kind.SEPARATION, left, right, direction, null, distance);
  }

  void addLeftOfConstraint(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    add(Kind.LEFT_OF, nodes, null, direction, null);
  }

  void addSeparationBetween(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 distribution,
      double minimumIndent) {
    add(Kind.SEPARATION_BETWEEN, nodes, null, distribution, null, minimumIndent);
  }

  void addConstraint(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    add(Kind.ALIGNMENT, nodes, null, direction, null);
  }

  void addCentering(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
    add(Kind.CENTERING, nodes, null, direction, null);
  }

  void addAnchored(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction, double distance) {
    add(Kind.ANCHORED, nodes, null, direction, null, distance);
  }

  void addShape(@Nonnull Iterable<Node> nodes, @Nonnull NodeShape shape) {
    add(Kind.SHAPE, nodes, null, null, shape);
  }

  /**
   * Hands the recorded constraints, in the order they were added, to the builder, as
   * layout2.LayoutConstraints does with its own: a distance between two nodes goes to routeBetween,
   * a separation of two sets to connectPaths, an ordering to attachToSide, an alignment to
   * addSideSegment and a separation between the nodes to placeOnSide. Directions are passed per
   * axis; both axes give one call each. Kinds that the builder has no call for (undirected
   * minimum distance, padding, margins, left-of, centering, anchoring, shape) are not passed.
   */
  void apply(Graph graph, RouteBuilder builder) {
    for (Constraint c : constraints) {
      Direction2[] axes = c.direction == Direction2.BOTH
          ? new Direction2[] {Direction2.HORIZONTAL, Direction2.VERTICAL}
          : new Direction2[] {c.direction};
      for (Direction2 axis : axes) {
        switch (c.kind) {
          case DISTANCE:
            builder.routeBetween(c.first.get(0), c.second.get(0), c.values[0], axis);
            break;
          case SEPARATION:
            builder.connectPaths(new NodeList<>(c.first), new NodeList<>(c.second), axis, c.values[0]);
            break;
          case ORDERING:
            builder.attachToSide(new NodeList<>(c.first), axis);
            break;
          case ALIGNMENT:
            builder.addSideSegment(new NodeList<>(c.first), axis);
            break;
          case SEPARATION_BETWEEN:
            builder.placeOnSide(new NodeList<>(c.first), axis, c.values[0]);
            break;
          default:
            break;
        }
      }
    }
  }
}
