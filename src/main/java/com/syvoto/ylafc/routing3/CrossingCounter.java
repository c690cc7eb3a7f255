/*
 * Estimates how the weighted number of edge crossings changes when one node slides a number of
 * slots along its doubly linked row, and decides whether such a slide is allowed. canShift and
 * computeCost walk the same neighbor links from the starting slot. canShift asks needsSwap about
 * each neighbor it passes. computeCost pairs the moving node's edges with each passed neighbor's
 * edges and sums the weight products of pairs whose crossing status flips. Positions, counts and
 * weights are arrays held by reference and indexed by node index or edge id, and edges whose far
 * end has position -1 are modelled as spans built from an edge and its neighbor edge.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Counts edge crossings and computes the cost change for a node move.
 */
final class CrossingCounter
{
  /**
   * Slot position per node index; accumulateCost treats -1 at an edge's far end as an endpoint
   * that must be resolved through a Span.
   */
  private final int[] positions;
  private final GraphItemContext context;
  private final Graph graph;
  private final ChannelRouter constraints;
  /**
   * Per-edge-id counts that precedes uses to order tied edges; either array may be null, which
   * makes every tie on that side resolve as if the first edge precedes.
   */
  private final int[] forwardCounts;
  private final int[] backwardCounts;
  /**
   * Per-edge-id weights; a crossing that appears or disappears between two edges costs the product
   * of their weights.
   */
  private final double[] weights;

  /**
   * Optional per-node flags left null unless assigned from outside; while null, the position-order
   * rule in needsSwap never applies.
   */
  ValueMap2<Node, Boolean> nodeFlags;

  CrossingCounter(final Graph graph,
                  final int[] positions,
                  final GraphItemContext context,
                  final ChannelRouter constraints,
                  final int[] forwardCounts,
                  final int[] backwardCounts,
                  final double[] weights) {
    this.positions = positions;
    this.context = context;
    this.graph = graph;
    this.constraints = constraints;
    this.forwardCounts = forwardCounts;
    this.backwardCounts = backwardCounts;
    this.weights = weights;
  }

  /**
   * Checks if two nodes must not be swapped (cannot cross).
   */
  final boolean needsSwap(final Node a, final Node b) {

    // Returns true as soon as one rule rejects a before b: different owning nodes, a being a group
    // end or b a group begin, a's descriptor ordering after b's, the router reporting b-to-a
    // routable, or both nodes unflagged with a currently right of b.
    final NodeInfo aCtx = context.getNodeContext(a);
    final NodeInfo bCtx = context.getNodeContext(b);

    if (aCtx.getNode() != bCtx.getNode()) {
      return true;
    }
    if (aCtx.getKind() == NodeType2.GROUP_END || bCtx.getKind() == NodeType2.GROUP_BEGIN) {
      return true;
    }

    // Prefer descriptor comparison when both nodes have descriptors
    final PartitionGrid.Column descA = aCtx.getDescriptor();
    final PartitionGrid.Column descB = bCtx.getDescriptor();
    // Descriptor order counts only when both exist; a missing descriptor on either node skips this
    // rule.
    if (descA != null && descB != null) {
      if (descA.compareTo(descB) > 0) {
        return true;
      }
    }

    // Explicit channel constraint check
    if (constraints != null && constraints.isRoutableBetween(graph, b, a)) {
      return true;
    }

    // When both nodes lack a flag, keep them in their existing order.
    if (bothUnflagged(a, b) && positions[a.index()] > positions[b.index()]) {
      return true;
    }

    return false;
  }

  /**
   * False when no flag map is set, so the unflagged ordering rule only applies once flags are
   * supplied.
   */
  private boolean bothUnflagged(final Node a, final Node b) {
    if (nodeFlags == null) {
      return false;
    }
    return !nodeFlags.get2(a) && !nodeFlags.get2(b);
  }

  /**
   * Checks if a slot can be shifted by the given amount without violating constraints.
   */
  final boolean canShift(final Node2<Node> startSlot, final int positionChange) {
    if (positionChange == 0) {
      return true;
    }

    // Negative changes walk forward through next links, positive ones backward through previous
    // links.
    final boolean shiftRight = positionChange < 0;
    final Node movingNode = startSlot.getValue();
    Node2<Node> current = startSlot;

    // For positionChange -2 the loop checks the next two slots; for +3 it checks the previous
    // three.
    for (int step = 0; step < Math.abs(positionChange); step++) {
      current = shiftRight ? current.getNextLink() : current.getPrev();
      // Running off the end of the list before |positionChange| steps makes the shift impossible.
      if (current == null) {
        return false;
      }

      final Node neighbor = current.getValue();
      // The pair is always handed to needsSwap in its current left-to-right link order, with the
      // moving node on whichever side it sits now.
      final Node leftNode = shiftRight ? movingNode : neighbor;
      final Node rightNode = shiftRight ? neighbor : movingNode;

      if (needsSwap(leftNode, rightNode)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks whether an edge has a positive count in the given direction.
   *
   * @param edge       the edge to check
   * @param forward    true = forward counts, false = backward counts
   */
  private boolean hasCrossings(final Edge edge, final boolean forward) {
    if (forward) {
      return forwardCounts != null && forwardCounts[edge.id()] > 0;
    } else {
      return backwardCounts != null && backwardCounts[edge.id()] > 0;
    }
  }

  /**
   * Returns the pre-computed count for an edge in the given direction.
   */
  private int crossingCount(final Edge edge, final boolean forward) {
    // No null check here; precedes only calls this after hasCrossings has confirmed both entries
    // exist and are positive.
    if (forward) {
      return forwardCounts[edge.id()];
    } else {
      return backwardCounts[edge.id()];
    }
  }

  /**
   * Computes the change in edge crossings if a node moves by the given position change.
   *
   * Positive = more crossings, negative = fewer crossings.
   *
   * @param startSlot       the node slot to move
   * @param positionChange  positions to shift (+N or -N)
   * @param forward         true = forward direction, false = backward direction
   */
  final double computeCost(final Node2<Node> startSlot, final int positionChange, final boolean forward) {
    if (positionChange == 0) {
      return 0.0;
    }

    final Node movingNode = startSlot.getValue();
    // No edges on the counted side means nothing can cross, so the cost is zero.
    final TypedIterable<Edge> movingEdges = edgesInDirection(movingNode, forward);
    if (movingEdges == null) {
      return 0.0;
    }

    final boolean shiftRight = positionChange < 0;
    final NodeList<Node> swappedNodes = new NodeList<>();
    Node2<Node> current = startSlot;

    // Unlike canShift, reaching the end of the list stops collection early instead of failing, so
    // fewer nodes than requested may be compared.
    for (int step = 0; step < Math.abs(positionChange); step++) {
      current = shiftRight ? current.getNextLink() : current.getPrev();
      if (current == null) {
        break;
      }
      swappedNodes.add(current.getValue());
    }

    final int currentPos = positions[movingNode.index()];
    // The new position lies one past the last passed slot: from position 4, a change of +2 gives 7
    // and -2 gives 1.
    final int newPos = positionChange > 0
        ? currentPos + positionChange + 1
        : currentPos + positionChange - 1;

    double cost = 0.0;
    // Each passed node contributes independently, and its edges are compared only against the
    // moving node's edges.
    for (final Node otherNode : swappedNodes) {
      final TypedIterable<Edge> otherEdges = edgesInDirection(otherNode, forward);
      if (otherEdges != null) {
        cost += accumulateCost(movingNode, currentPos, newPos, movingEdges, otherEdges, forward);
      }
    }

    return cost;
  }

  /**
   * Accumulates crossing-cost deltas between pairs of moving/other edges.
   */
  private double accumulateCost(final Node movingNode,
                                final int currentPos,
                                final int newPos,
                                final TypedIterable<Edge> movingEdges,
                                final TypedIterable<Edge> otherEdges,
                                final boolean forward) {
    double cost = 0.0;
    for (final Edge movingEdge : movingEdges) {
      // Position of the moving edge's far end; -1 marks an endpoint that must be resolved through
      // a Span.
      final int movingFixed = positions[movingEdge.opposite(movingNode).index()];
      final boolean movingNeedsTraversal = movingFixed == -1;

      for (final Edge otherEdge : otherEdges) {
        // Forward uses in-edges, so the target is the passed node and the source is the far end;
        // backward swaps these roles.
        final int otherSource = positions[forward ? otherEdge.target().index() : otherEdge.source().index()];
        final int otherTarget = positions[forward ? otherEdge.source().index() : otherEdge.target().index()];
        final boolean otherNeedsTraversal = otherTarget == -1;

        final boolean crossedBefore;
        final boolean crossedAfter;

        // Four cases depending on which far ends are -1; each yields the crossing status before
        // and after the move.
        if (!movingNeedsTraversal && !otherNeedsTraversal) {
          // Normal case: both edges have fixed positions, compare endpoints
          crossedBefore = wouldCross(movingEdge, currentPos, movingFixed, otherEdge, otherSource, otherTarget, forward);
          crossedAfter = wouldCross(movingEdge, newPos, movingFixed, otherEdge, otherSource, otherTarget, forward);
        } else if (movingNeedsTraversal && otherNeedsTraversal) {
          final Span movingSpan = new Span(this, movingEdge, forward);
          final Span otherSpan = new Span(this, otherEdge, forward);

          // Spans that share an edge are skipped entirely and add nothing to the cost.
          if (!movingSpan.sharesEdge(otherSpan)) {
            crossedBefore = spansCross(movingSpan, otherSpan, forward);
            // Both spans are shifted because shiftEndpoint either moves the moving node's own
            // endpoint or bumps an endpoint out of the landing slot.
            movingSpan.shiftEndpoint(movingNode, currentPos, newPos);
            otherSpan.shiftEndpoint(movingNode, currentPos, newPos);
            crossedAfter = spansCross(movingSpan, otherSpan, forward);
          } else {
            continue;
          }
        } else if (movingNeedsTraversal) {
          final Span movingSpan = new Span(this, movingEdge, forward);
          crossedBefore = crossesSpan(movingSpan, otherEdge, otherSource, forward);
          movingSpan.shiftEndpoint(movingNode, currentPos, newPos);
          crossedAfter = crossesSpan(movingSpan, otherEdge, otherSource, forward);
        } else {
          final Span otherSpan = new Span(this, otherEdge, forward);
          // The moving edge is a plain position here, so its current and new positions are passed
          // directly while the span is adjusted around it.
          crossedBefore = crossesSpan(otherSpan, movingEdge, currentPos, forward);
          otherSpan.shiftEndpoint(movingNode, currentPos, newPos);
          crossedAfter = crossesSpan(otherSpan, movingEdge, newPos, forward);
        }

        // Only pairs whose status changes matter: with weights 2 and 3, a new crossing adds 6 and
        // a removed one subtracts 6.
        if (crossedBefore != crossedAfter) {
          final double weightProduct = edgeWeightProduct(movingEdge, otherEdge);
          cost += crossedAfter ? weightProduct : -weightProduct;
        }
      }
    }
    return cost;
  }

  private TypedIterable<Edge> edgesInDirection(final Node node, final boolean forward) {
    // Forward selects in-edges and backward out-edges; null rather than an empty iterable signals
    // that there are none.
    if ((forward && node.inDegree() == 0) || (!forward && node.outDegree() == 0)) {
      return null;
    }
    return forward ? node.inEdges() : node.outEdges();
  }

  private double edgeWeightProduct(final Edge moving, final Edge other) {
    return weights[moving.id()] * weights[other.id()];
  }

  /**
   * Checks whether two edges with fixed endpoints cross.
   */
  private boolean wouldCross(final Edge moving, final int pos1,
                              final int pos2,
                              final Edge other,
                              final int otherOther1,
                              final int otherOther2,
                              final boolean forward) {
    // Endpoints in strictly opposite order on both sides cross, e.g. 2 < 5 but 7 > 3; a tie on the
    // second side is decided by precedes, while a tie on the first side or the same order never
    // counts.
    if (pos1 < otherOther1) {
      if (pos2 > otherOther2) {
        // Clear crossing
        return true;
      } else if (pos2 == otherOther2) {
        // Shared endpoint last
        return !precedes(moving, other, forward);
      }
    } else if (pos1 > otherOther1) {
      if (pos2 < otherOther2) {
        // Clear crossing
        return true;
      } else if (pos2 == otherOther2) {
        // Shared endpoint last
        return !precedes(other, moving, forward);
      }
    }
    return false;
  }

  /**
   * Checks if a position crosses a span's endpoint or interior.
   */
  private boolean crossesSpan(final Span span, final Edge lastEdge, final int pos, final boolean forward) {
    final int first = span.firstPosition();
    final int second = span.secondPosition();

    // Positions outside [first, second] never cross; with first 3 and second 8, position 5
    // crosses, 8 is a tie decided by edge order, and 9 does not.
    if (pos < first || pos > second) {
      return false;
    }
    if (pos == first) {
      // Ties at span ends use the opposite direction's counts.
      return !precedes(lastEdge, span.firstEdge(), !forward);
    }
    if (pos == second) {
      return !precedes(span.secondEdge(), lastEdge, !forward);
    }
    return true;
  }

  /**
   * Checks if two spans cross.
   */
  private boolean spansCross(final Span span1, final Span span2, final boolean forward) {
    final int xTargetStart = span1.firstPosition();
    final int xTargetEnd = span2.firstPosition();
    final int yTargetStart = span1.secondPosition();
    final int yTargetEnd = span2.secondPosition();

    // Disjoint intervals never cross, e.g. [2,4] and [6,9].
    if (xTargetStart > yTargetEnd || yTargetStart < xTargetEnd) {
      return false;
    }

    // Strict nesting never crosses, e.g. [2,9] around [4,6].
    if ((xTargetStart < xTargetEnd && yTargetStart > yTargetEnd) ||
        (xTargetEnd < xTargetStart && yTargetEnd > yTargetStart)) {
      return false;
    }

    // For identical intervals, crossing depends on whether the edge order at the left end agrees
    // with the order at the right end.
    if (xTargetStart == xTargetEnd && yTargetStart == yTargetEnd) {
      if (precedes(span1.firstEdge(), span2.firstEdge(), !forward)) {
        return !precedes(span2.secondEdge(), span1.secondEdge(), !forward);
      }
      return !precedes(span1.secondEdge(), span2.secondEdge(), !forward);
    }

    // For a shared left end, edge order there decides, read according to which interval reaches
    // further right.
    if (xTargetStart == xTargetEnd) {
      final Edge edge1 = span1.firstEdge();
      final Edge edge2 = span2.firstEdge();
      return yTargetStart >= yTargetEnd
          ? !precedes(edge1, edge2, !forward)
          : !precedes(edge2, edge1, !forward);
    }

    // For a shared right end, edge order there decides, read according to which interval starts
    // further left.
    if (yTargetStart == yTargetEnd) {
      final Edge edge1 = span1.secondEdge();
      final Edge edge2 = span2.secondEdge();
      return xTargetStart >= xTargetEnd
          ? !precedes(edge1, edge2, !forward)
          : !precedes(edge2, edge1, !forward);
    }

    // Intervals touching end to start, e.g. [5,8] and [2,5], are decided by the order of the two
    // edges meeting at the shared position.
    if (xTargetStart == yTargetEnd) {
      return !precedes(span2.secondEdge(), span1.firstEdge(), !forward);
    }

    if (yTargetStart == xTargetEnd) {
      return !precedes(span1.secondEdge(), span2.firstEdge(), !forward);
    }

    // The remaining cases overlap partly, e.g. [2,6] and [4,9], and always cross.
    return true;
  }

  /**
   * Checks whether edge 1 precedes edge 2 using the pre-computed counts.
   *
   * @param forward true = forward counts, false = backward counts
   */
  private boolean precedes(final Edge edge1, final Edge edge2, final boolean forward) {
    // A missing or non-positive count on either edge makes this true in both argument orders;
    // otherwise the lower count precedes, e.g. 3 before 5.
    if (!hasCrossings(edge1, forward) || !hasCrossings(edge2, forward)) {
      return true;
    }
    return crossingCount(edge1, forward) < crossingCount(edge2, forward);
  }

  /**
   * Returns the neighbor edge in the given direction.
   * Returns the forward neighbor or the backward neighbor.
   */
  static Edge neighborEdge(final Edge edge, final boolean forward) {
    // Forward takes the next out-edge and wraps via wrapOut at the end; backward takes the
    // previous out-edge and wraps to the source's last out-edge.
    if (forward) {
      final Edge n = edge.nextOutEdge();
      return n != null ? n : edge.wrapOut();
    } else {
      final Edge p = edge.prevOutEdge();
      return p != null ? p : edge.getSource().getLastOutEdge();
    }
  }

  /**
   * Tracks endpoints of an edge and its neighbor for crossing calculations.
   */
  private static final class Span
  {
    private Endpoint first;
    private Endpoint second;
    private final CrossingCounter owner;

    /**
     * Endpoints are the ends of the edge and of its neighbor on the counted side, ordered by
     * position; on equal positions the neighbor becomes first.
     */
    Span(final CrossingCounter owner, final Edge edge, final boolean forward) {
      this.owner = owner;
      final Edge neighbor = neighborEdge(edge, forward);
      final Node sourceNode = forward ? edge.target() : edge.source();
      final Node targetNode = forward ? neighbor.target() : neighbor.source();
      final int sourcePos = owner.positions[sourceNode.index()];
      final int targetPos = owner.positions[targetNode.index()];
      this.first = new Endpoint();
      this.second = new Endpoint();

      if (sourcePos < targetPos) {
        this.first.edge = edge;
        this.first.node = sourceNode;
        this.first.position = sourcePos;
        this.second.edge = neighbor;
        this.second.node = targetNode;
        this.second.position = targetPos;
      } else {
        this.first.edge = neighbor;
        this.first.node = targetNode;
        this.first.position = targetPos;
        this.second.edge = edge;
        this.second.node = sourceNode;
        this.second.position = sourcePos;
      }
    }

    final Edge firstEdge() {
      return first.edge;
    }

    final Edge secondEdge() {
      return second.edge;
    }

    final int firstPosition() {
      return first.position;
    }

    final int secondPosition() {
      return second.position;
    }

    /**
     * Shifts an endpoint from one position to another, correcting for gap shifts.
     */
    final void shiftEndpoint(final Node movingNode, final int oldPosition, final int newPosition) {
      // If the span ends at the moving node, the endpoint at oldPosition takes newPosition, and
      // the two endpoints are swapped if needed to keep first no greater than second.
      if (movingNode == first.node || movingNode == second.node) {
        if (first.position == oldPosition) {
          first.position = newPosition;
        } else if (second.position == oldPosition) {
          second.position = newPosition;
        }

        if (first.position > second.position) {
          final Endpoint temp = second;
          second = first;
          first = temp;
        }
        return;
      }

      // Otherwise an endpoint in the landing slot is pushed one further in the direction of the
      // move: going from 4 to 7 turns an endpoint at 7 into 8. If both ends sit there, only first
      // moves.
      if (first.position == newPosition || second.position == newPosition) {
        final int gapShift = newPosition < oldPosition ? newPosition - 1 : newPosition + 1;
        if (first.position == newPosition) {
          first.position = gapShift;
        } else {
          second.position = gapShift;
        }
      }
    }

    final boolean sharesEdge(final Span other) {
      // Only this span's first edge is compared against both of the other span's edges.
      return firstEdge() == other.firstEdge() || firstEdge() == other.secondEdge();
    }
  }

  /**
   * Mutable holder, so shiftEndpoint can adjust positions in place and Span can swap endpoints by
   * reference.
   */
  private static final class Endpoint
  {
    Edge edge;
    Node node;
    int position;
  }
}
