/*
 * Builds edge comparators for a layered drawing. They work from per-edge side codes and position
 * numbers, per-edge alignment values, and a layer index and row index per node. createFromLayout
 * derives those arrays from a layer context: it records each node's layer and row, classifies each
 * edge end by its port-side label, and numbers fixed ends by their point coordinates. It then
 * passes the arrays to create, which picks side, position and alignment comparators by three mode
 * enums. forwardComparator, layoutComparator and nodeComparator chain these comparators; every
 * comparator keeps the arrays by reference, so later writes to them change later comparisons. An
 * end whose node has a negative layer index is compared through a neighbouring edge at that node.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Function;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.Node2;

final class ComparatorFactory {
  /**
   * Side codes stored per edge end. UNDEFINED marks an end without a side constraint, and BEFORE,
   * NEUTRAL and AFTER are valued so that compareInts puts BEFORE ends first and AFTER ends last.
   */
  static final byte UNDEFINED = -2;
  static final byte BEFORE = -1;
  static final byte NEUTRAL = 0;
  static final byte AFTER = 1;

  /**
   * Compares nodes by row index only, so nodes in different layers with equal rows tie.
   */
  private final Comparator<Node> rowComparator;
  /**
   * create stores the source-end side comparator here. The source-end position and alignment
   * comparators go into edgeOrder and tieBreaker. The target-end side, position and alignment
   * comparators go into nodeOrder, positionOrder and alignmentComparator.
   */
  private final Comparator<Edge> rowOrder;
  private final Comparator<Edge> nodeOrder;
  private final Comparator<Edge> edgeOrder;
  private final Comparator<Edge> positionOrder;
  private final Comparator<Edge> tieBreaker;
  private final Comparator<Edge> alignmentComparator;
  /**
   * Layer index per node index. A negative entry marks a node outside the layers, and that node's
   * edges are compared through a neighbouring edge.
   */
  private final int[] indices;

  /**
   * Side and position arrays are indexed by edge index; indices and rowIndices are indexed by node
   * index. Every array is stored by reference in the comparators built here.
   */
  public static ComparatorFactory create(
      int[] indices, int[] rowIndices,
      byte[] sourceSides, int[] sourcePositions, Function<Edge, Integer> alignmentSource,
      byte[] targetSides, int[] targetPositions, Function<Edge, Integer> alignmentTarget,
      @Nonnull AnyBoundMode anyMode, @Nonnull WeakBoundMode weakMode, @Nonnull UnalignedMode unalignedMode) {
    final Comparator<Edge> sourceSideComparator;
    final Comparator<Edge> targetSideComparator;
    // Chooses where an UNDEFINED side sorts: after every defined side, as NEUTRAL, tied with any
    // side, or, for any other mode, before every defined side.
    switch (anyMode) {
      case ANY_IS_GREATER:
        sourceSideComparator = new AnyLastSideComparator(sourceSides);
        targetSideComparator = new AnyLastSideComparator(targetSides);
        break;
      case ANY_IS_CENTER:
        sourceSideComparator = new AnyCenterSideComparator(sourceSides);
        targetSideComparator = new AnyCenterSideComparator(targetSides);
        break;
      case ANY_IS_ANY:
        sourceSideComparator = new AnyMatchSideComparator(sourceSides);
        targetSideComparator = new AnyMatchSideComparator(targetSides);
        break;
      default:
        sourceSideComparator = new AnyFirstSideComparator(sourceSides);
        targetSideComparator = new AnyFirstSideComparator(targetSides);
        break;
    }

    final Comparator<Edge> sourcePositionComparator;
    final Comparator<Edge> targetPositionComparator;
    // Chooses how a position of zero or less, meaning the end was never numbered, sorts against
    // positive positions: last, tied with anything, or, for any other mode, first.
    switch (weakMode) {
      case WEAK_IS_GREATER:
        sourcePositionComparator = new WeakLastPositionComparator(sourcePositions);
        targetPositionComparator = new WeakLastPositionComparator(targetPositions);
        break;
      case WEAK_IS_ANY:
        sourcePositionComparator = new WeakAnyPositionComparator(sourcePositions);
        targetPositionComparator = new WeakAnyPositionComparator(targetPositions);
        break;
      default:
        sourcePositionComparator = new WeakFirstPositionComparator(sourcePositions);
        targetPositionComparator = new WeakFirstPositionComparator(targetPositions);
        break;
    }

    final Comparator<Edge> alignmentComparatorSource;
    final Comparator<Edge> alignmentComparatorTarget;
    // With UNALIGNED_IS_ANY an alignment of 0 ties with anything; in every other mode values
    // compare as they are, and a null function throws when the comparator is built.
    switch (unalignedMode) {
      case UNALIGNED_IS_ANY:
        alignmentComparatorSource = new LenientAlignmentComparator(alignmentSource);
        alignmentComparatorTarget = new LenientAlignmentComparator(alignmentTarget);
        break;
      default:
        alignmentComparatorSource = new StrictAlignmentComparator(alignmentSource);
        alignmentComparatorTarget = new StrictAlignmentComparator(alignmentTarget);
        break;
    }

    // indices only feeds the checks for nodes outside the layers, while rowIndices alone feeds the
    // node row comparator used by every chained comparator.
    return new ComparatorFactory(
        indices, new RowIndexComparator(rowIndices),
        sourceSideComparator, sourcePositionComparator,
        alignmentComparatorSource, targetSideComparator,
        targetPositionComparator, alignmentComparatorTarget);
  }

  /**
   * Fills indices and rowIndices for each node found in the context's layers, and fills side and
   * position entries for each edge end it visits. Both node arrays must hold the node count and
   * any given edge arrays the edge count. A node found in no layer keeps its old entries in both
   * node arrays.
   */
  public static ComparatorFactory createFromLayout(
      Graph graph, GraphItemContext context, int[] indices, int[] rowIndices,
      byte[] sourceSides, int[] sourcePositions, Function<Edge, Integer> alignmentSource,
      byte[] targetSides, int[] targetPositions, Function<Edge, Integer> alignmentTarget,
      @Nonnull AnyBoundMode anyMode, @Nonnull WeakBoundMode weakMode, @Nonnull UnalignedMode unalignedMode) {

    // All arrays below are addressed by node and edge indices, so those indices are refreshed
    // first.
    graph.updateIndices();

    // Scratch buffer, sized by the node count, that one group of a node's edges is copied into and
    // sorted in place; only its first size() slots are read after each copy.
    final Edge[] array = new Edge[graph.getNodes().size()];
    // These three lists collect one node's fixed ends on the right, on the left and on any other
    // side; they are reused for every node and end.
    ArrayList<Edge> positive = new ArrayList<>(31);
    ArrayList<Edge> negative = new ArrayList<>(31);
    ArrayList<Edge> neutral = new ArrayList<>(31);

    // Each of these four comparators sorts by descending coordinate. The numbering loops walk a
    // sorted group forward for descending order and backward for ascending order.
    Comparator<Edge> sourceYOrder = new PointComparator(graph, true, true);
    Comparator<Edge> sourceXOrder = new PointComparator(graph, true, false);
    Comparator<Edge> targetYOrder = new PointComparator(graph, false, true);
    Comparator<Edge> targetXOrder = new PointComparator(graph, false, false);

    // A null side array is replaced by a new one sized by the edge count. A given array is reused
    // and overwritten.
    byte[] sourceSides2 = sourceSides;
    if (sourceSides2 == null) {
      sourceSides2 = new byte[graph.getEdges().size()];
    }
    // Every source end starts as UNDEFINED, so an end the layer walk never reaches compares as
    // unconstrained.
    Arrays.fill(sourceSides2, UNDEFINED);
    sourceSides = sourceSides2;

    // Position arrays are never cleared. A new array starts at 0, which the position comparators
    // treat as unnumbered, while a given array keeps its old value for every end the loops do not
    // number.
    int[] sourcePositions2 = sourcePositions;
    if (sourcePositions2 == null) {
      sourcePositions2 = new int[graph.getEdges().size()];
    }
    sourcePositions = sourcePositions2;

    byte[] targetSides2 = targetSides;
    if (targetSides2 == null) {
      targetSides2 = new byte[graph.getEdges().size()];
    }
    // Target ends are reset to UNDEFINED for the same reason as source ends.
    Arrays.fill(targetSides2, UNDEFINED);
    targetSides = targetSides2;

    int[] targetPositions2 = targetPositions;
    if (targetPositions2 == null) {
      targetPositions2 = new int[graph.getEdges().size()];
    }
    targetPositions = targetPositions2;

    // Each item of the context must be a Layer, because of the cast below.
    Indexable layers = context.getItems();
    for (int layer = 0; layer < layers.size(); layer++) {
      Node2 node = ((Layer) layers.get(layer)).getNodeList().getHead();
      // Walks each layer's node list from the head along getNextLink. pos is the row index within
      // the layer, counted from 0.
      for (int pos = 0; node != null; pos++, node = node.getNextLink()) {
        Node node2 = (Node) node.getValue();
        // The node's layer and its row within that layer are recorded before its edges are read.
        indices[node2.getIndex()] = layer;
        rowIndices[node2.getIndex()] = pos;
        positive.clear();
        negative.clear();
        neutral.clear();
        // Position numbers are multiples of degree + 1. Example: a node of degree 2 gets step 3,
        // so its numbered ends receive 3, 6, 9 and so on.
        int step = node2.getDegree() + 1;
        // Walks the node's outgoing edges. An end without a label, or with a label naming no side,
        // stays UNDEFINED. A label that is not fixed gets only a side code. A fixed label also
        // adds the edge to its side's list, so that end is numbered below.
        Edge edge = node2.getFirstSourceEdge();
        while (edge != null) {
          int id = edge.getIndex();
          LabelSet label = context.getEdgeContext(edge).getSourceArrow();
          if (label == null || isNone(label)) {
            sourceSides[id] = UNDEFINED;
          } else if (!isSymmetric(label)) {
            if (isPositive(label)) {
              sourceSides[id] = AFTER;
            } else if (isNegative(label)) {
              sourceSides[id] = BEFORE;
            } else {
              sourceSides[id] = NEUTRAL;
            }
          } else if (isPositive(label)) {
            sourceSides[id] = AFTER;
            positive.add(edge);
          } else if (isNegative(label)) {
            sourceSides[id] = BEFORE;
            negative.add(edge);
          } else {
            sourceSides[id] = NEUTRAL;
            neutral.add(edge);
          }

          edge = edge.getNextAtSource();
        }

        // Fixed right-side source ends are numbered in descending x order, starting at step and
        // adding step at each new x; ends with equal x share a number. Example with step 3 and x
        // values 4, 10, 10: the sort gives 10, 10, 4 and the numbers 3, 3, 6.
        if (positive.size() > 0) {
          ListUtils.toArray(positive, array);
          Collections2.sortRange(array, 0, positive.size(), sourceXOrder);
          int seq = 0;
          // Starting below every finite coordinate makes the first end differ from last, so the
          // first number is step, not 0, and every numbered end is positive.
          double last = -Double.MAX_VALUE;
          for (int i = 0; i < positive.size(); ++i) {
            Edge e = array[i];
            double px = e.getSourcePoint().x;
            // Only whether cx is zero matters: any change of coordinate, up or down, moves on to
            // the next number.
            int cx = px > last ? 1 : px == last ? 0 : -1;
            if (cx != 0)
              seq += step;
            sourcePositions[e.getIndex()] = seq;
            last = px;
          }
        }

        // Fixed left-side source ends walk the descending sort backward, so they are numbered in
        // ascending x order. Example with step 3 and x values 4, 10: 4 gets 3 and 10 gets 6.
        if (negative.size() > 0) {
          ListUtils.toArray(negative, array);
          Collections2.sortRange(array, 0, negative.size(), sourceXOrder);
          int seq = 0;
          double last = -Double.MAX_VALUE;
          for (int i = negative.size() - 1; i >= 0; --i) {
            Edge e = array[i];
            double px = e.getSourcePoint().x;
            int cx = px > last ? 1 : px == last ? 0 : -1;
            if (cx != 0)
              seq += step;
            sourcePositions[e.getIndex()] = seq;
            last = px;
          }
        }

        // Fixed source ends on any other side are sorted by y and walked backward, so they are
        // numbered in ascending y order.
        if (neutral.size() > 0) {
          ListUtils.toArray(neutral, array);
          Collections2.sortRange(array, 0, neutral.size(), sourceYOrder);
          int seq = 0;
          double last = -Double.MAX_VALUE;
          for (int i = neutral.size() - 1; i >= 0; --i) {
            Edge e = array[i];
            double py = e.getSourcePoint().y;
            int xy = py > last ? 1 : py == last ? 0 : -1;
            if (xy != 0)
              seq += step;
            sourcePositions[e.getIndex()] = seq;
            last = py;
          }
        }

        // The source pass left entries in the lists, so they are cleared before the target pass
        // reuses them.
        positive.clear();
        negative.clear();
        neutral.clear();
        // Incoming edges are classified by their target-arrow label with the same rules as the
        // source pass.
        edge = node2.getFirstTargetEdge();
        while (edge != null) {
          int id = edge.getIndex();
          LabelSet label = context.getEdgeContext(edge).getTargetArrow();
          if (label == null || isNone(label)) {
            targetSides[id] = UNDEFINED;
          } else if (!isSymmetric(label)) {
            if (isPositive(label)) {
              targetSides[id] = AFTER;
            } else if (isNegative(label)) {
              targetSides[id] = BEFORE;
            } else {
              targetSides[id] = NEUTRAL;
            }
          } else if (isPositive(label)) {
            targetSides[id] = AFTER;
            positive.add(edge);
          } else if (isNegative(label)) {
            targetSides[id] = BEFORE;
            negative.add(edge);
          } else {
            targetSides[id] = NEUTRAL;
            neutral.add(edge);
          }

          edge = edge.getNextAtTarget();
        }

        // Target numbering mirrors the x directions of the source pass. Right-side ends walk
        // backward, in ascending x; left-side ends walk forward, in descending x; other sides are
        // in ascending y, as for sources.
        if (positive.size() > 0) {
          ListUtils.toArray(positive, array);
          Collections2.sortRange(array, 0, positive.size(), targetXOrder);
          int seq = 0;
          double last = -Double.MAX_VALUE;
          for (int i = positive.size() - 1; i >= 0; --i) {
            Edge e = array[i];
            double px = e.getTargetPoint().x;
            int cx = px > last ? 1 : px == last ? 0 : -1;
            if (cx != 0)
              seq += step;
            targetPositions[e.getIndex()] = seq;
            last = px;
          }
        }

        if (negative.size() > 0) {
          ListUtils.toArray(negative, array);
          Collections2.sortRange(array, 0, negative.size(), targetXOrder);
          int seq = 0;
          double last = -Double.MAX_VALUE;
          // Walking forward keeps the descending sort, so the largest x gets step.
          for (int i = 0; i < negative.size(); ++i) {
            Edge e = array[i];
            double px = e.getTargetPoint().x;
            int cx = px > last ? 1 : px == last ? 0 : -1;
            if (cx != 0)
              seq += step;
            targetPositions[e.getIndex()] = seq;
            last = px;
          }
        }

        if (neutral.size() > 0) {
          ListUtils.toArray(neutral, array);
          Collections2.sortRange(array, 0, neutral.size(), targetYOrder);
          int seq = 0;
          double last = -Double.MAX_VALUE;
          for (int i = neutral.size() - 1; i >= 0; --i) {
            Edge e = array[i];
            double py = e.getTargetPoint().y;
            int xy = py > last ? 1 : py == last ? 0 : -1;
            if (xy != 0)
              seq += step;
            targetPositions[e.getIndex()] = seq;
            last = py;
          }
        }
      }
    }

    // The filled arrays, including any made here, are passed on, so the comparators read what this
    // walk wrote.
    return create(
        indices, rowIndices,
        sourceSides, sourcePositions, alignmentSource,
        targetSides, targetPositions, alignmentTarget,
        anyMode, weakMode, unalignedMode);
  }

  private ComparatorFactory(
      int[] indices,
      Comparator<Node> rowComparator,
      Comparator<Edge> rowOrder,
      Comparator<Edge> edgeOrder,
      Comparator<Edge> tieBreaker,
      Comparator<Edge> nodeOrder,
      Comparator<Edge> positionOrder,
      Comparator<Edge> alignmentComparator
  ) {
    this.indices = indices;

    this.rowComparator = rowComparator;
    this.rowOrder = rowOrder;
    this.nodeOrder = nodeOrder;
    this.edgeOrder = edgeOrder;
    this.positionOrder = positionOrder;

    // A null tieBreaker or alignmentComparator is replaced by a comparator that ties every pair,
    // so the chained comparators call them without null checks.
    this.tieBreaker = tieBreaker != null ? tieBreaker : Comparators.wrap((x, y) -> 0);
    this.alignmentComparator = alignmentComparator != null ? alignmentComparator : Comparators.wrap((x, y) -> 0);
  }

  /**
   * With justInRow the result orders edges by source node and uses the source-end keys for edges
   * sharing a source. Without it, the result orders edges by target node with the target-end keys.
   * Each call builds a new comparator over the shared arrays.
   */
  public final Comparator<Edge> forwardComparator(boolean justInRow) {
    return justInRow
        ? new SourceForwardComparator(indices, rowComparator, rowOrder, edgeOrder, tieBreaker)
        : new TargetForwardComparator(indices, rowComparator, nodeOrder, positionOrder, alignmentComparator);
  }

  /**
   * With justInRow the result compares source-end side, position and alignment first, then target
   * row, then target-end keys. Without it, source and target roles are swapped. The context
   * decides which edges are exempt from the side test.
   */
  public final Comparator<Edge> layoutComparator(boolean justInRow, GraphItemContext context) {
    return justInRow
        ? new TargetLayoutComparator(indices, rowComparator, rowOrder, edgeOrder, tieBreaker, nodeOrder, positionOrder, alignmentComparator, context)
        : new SourceLayoutComparator(indices, rowComparator, nodeOrder, positionOrder, alignmentComparator, rowOrder, edgeOrder, tieBreaker, context);
  }

  /**
   * With justInRow edges are ordered by target row, then by target-end side, position and
   * alignment. The source-end keys are used only when both targets lie outside the layers. Without
   * it, the roles of source and target are swapped.
   */
  public final Comparator<Edge> nodeComparator(boolean justInRow) {
    return justInRow
        ? new TargetNodeComparator(indices, rowComparator, rowOrder, edgeOrder, tieBreaker, nodeOrder, positionOrder, alignmentComparator)
        : new SourceNodeComparator(indices, rowComparator, nodeOrder, positionOrder, alignmentComparator, rowOrder, edgeOrder, tieBreaker);
  }

  /**
   * Returns 0 when either edge has an end outside the layers and no side constraint on either
   * arrow; otherwise the given comparator decides. Example: an edge whose target has index -1 and
   * whose arrows name no side ties here with every other edge, whatever its side code.
   */
  static int compareConstrained(Edge a, Edge b, Comparator<Edge> layerComparator, int[] indices, GraphItemContext context) {
    if ((isUnplaced(a, indices) && !isAligned(a, context)) || (isUnplaced(b, indices) && !isAligned(b, context))) {
      return 0;
    }
    return layerComparator.compare(a, b);
  }

  private static boolean isUnplaced(Edge e, int[] indices) {
    // An edge counts as unplaced when either of its nodes has a negative layer index.
    return indices[e.getSource().getIndex()] < 0 || indices[e.getTarget().getIndex()] < 0;
  }

  private static boolean isAligned(Edge e, GraphItemContext context) {
    // A null context or a missing edge context counts as no constraint.
    if (context == null || context.getEdgeContext(e) == null) {
      return false;
    }

    EdgeLayoutData edgeData = context.getEdgeContext(e);
    LabelSet sourceArrow = edgeData.getSourceArrow();
    LabelSet targetArrow = edgeData.getTargetArrow();
    // Either arrow suffices: the edge counts as constrained when at least one label exists and
    // names a side.
    return (sourceArrow != null && !isNone(sourceArrow)) || (targetArrow != null && !isNone(targetArrow));
  }

  /**
   * Orders edges by where their target ends sit: the target node's position from the context plus
   * a small offset from the port side and the target point. A rule for group nodes is checked
   * first.
   */
  static final class TargetPortComparator implements Comparator<Edge> {
    private final GraphItemContext context;

    public TargetPortComparator(GraphItemContext context) {
      this.context = context;
    }

    /**
     * Coordinates are scaled by 1/10000. Side flag 4 adds 0.3 plus x/10000, and side flag 8
     * subtracts 0.3 plus x/10000. Any other side, and an end without a side, adds y/10000.
     * Example: position 5, flag 4 and x 200 give 5 + 0.3 + 0.02 = 5.32.
     */
    final float offsetOf(Edge e) {
      LabelSet label = this.context.getEdgeContext(e).getTargetArrow();
      Point location = e.getTargetPoint();
      float offset;
      if (label == null || isNone(label)) {
        offset = (float) (location.y / 10000.0);
        return this.context.getNodeContext(e.getTarget()).getPosition() + offset;
      }

      switch (label.getSide().getFlags()) {
        case 4:
          offset = 0.3f + (float) (location.x / 10000.0);
          break;
        case 8:
          offset = -0.3f - (float) (location.x / 10000.0);
          break;
        default:
          offset = (float) (location.y / 10000.0);
          break;
      }

      return this.context.getNodeContext(e.getTarget()).getPosition() + offset;
    }

    /**
     * Only a's source node kind is read. When it is GROUP_BEGIN, an edge whose target has that
     * same kind sorts after one whose target does not; for GROUP_END it sorts before. In every
     * other case the offset positions decide.
     */
    @Override
    public final int compare(Edge a, Edge b) {
      NodeInfo info = this.context.getNodeContext(a.getSource());
      NodeType2 type = info.getKind();
      if (type == NodeType2.GROUP_BEGIN || type == NodeType2.GROUP_END) {
        boolean rightToLeft = type == NodeType2.GROUP_BEGIN;
        NodeInfo targetAInfo = this.context.getNodeContext(a.getTarget());
        NodeInfo targetBInfo = this.context.getNodeContext(b.getTarget());
        if (type == targetAInfo.getKind() && type != targetBInfo.getKind()) {
          return rightToLeft ? 1 : -1;
        }

        if (type != targetAInfo.getKind() && type == targetBInfo.getKind()) {
          return rightToLeft ? -1 : 1;
        }
      }
      return Comparators.compareDoubles(this.offsetOf(a), this.offsetOf(b));
    }
  }

  /**
   * Precomputes one key per edge index from the target node's row plus the same offset as
   * TargetPortComparator, so each comparison is two array reads. An edge whose target is in no
   * layer keeps key 0.
   */
  static final class TargetPortPositionComparator implements Comparator<Edge> {
    private final float[] positions;

    public TargetPortPositionComparator(Graph graph, GraphItemContext context) {
      this.positions = new float[graph.getEdges().size()];
      Indexable layers = context.getItems();
      for (int layer = 0; layer < layers.size(); layer++) {
        Node2 node = ((Layer) layers.get(layer)).getNodeList().getHead();
        for (int pos = 0; node != null; pos++, node = node.getNextLink()) {
          for (Edge edge = ((Node) node.getValue()).getFirstTargetEdge(); edge != null; edge = edge.getNextAtTarget()) {
            LabelSet label = context.getEdgeContext(edge).getTargetArrow();
            Point location = edge.getTargetPoint();
            float offset;
            if (label == null || isNone(label)) {
              offset = (float) (location.y / 10000.0);
            } else {
              switch (label.getSide().getFlags()) {
                case 4:
                  offset = 0.3f + (float) (location.x / 10000.0);
                  break;
                case 8:
                  offset = -0.3f - (float) (location.x / 10000.0);
                  break;
                default:
                  offset = (float) (location.y / 10000.0);
                  break;
              }
            }

            // The key uses the row counter rather than a context position. Example: row 2, flag 8
            // and x 500 give 2 - 0.3 - 0.05 = 1.65.
            this.positions[edge.getIndex()] = pos + offset;
          }
        }
      }
    }

    @Override
    public final int compare(Edge a, Edge b) {
      return Comparators.compareDoubles(
          this.positions[a.getIndex()],
          this.positions[b.getIndex()]);
    }
  }

  /**
   * Mirrors TargetPortComparator for source ends, with the sign of the x term reversed. Side flag
   * 4 gives 0.3 minus x/10000, and side flag 8 gives -0.3 plus x/10000.
   */
  static final class SourcePortComparator implements Comparator<Edge> {
    private final GraphItemContext context;

    public SourcePortComparator(GraphItemContext context) {
      this.context = context;
    }

    final float offsetOf(Edge e) {
      LabelSet label = this.context.getEdgeContext(e).getSourceArrow();
      Point location = e.getSourcePoint();
      float offset;
      if (label == null || isNone(label)) {
        offset = (float) (location.y / 10000.0);
        return this.context.getNodeContext(e.getSource()).getPosition() + offset;
      }

      switch (label.getSide().getFlags()) {
        case 4:
          offset = 0.3f - (float) (location.x / 10000.0);
          break;
        case 8:
          offset = -0.3f + (float) (location.x / 10000.0);
          break;
        default:
          offset = (float) (location.y / 10000.0);
          break;
      }

      return this.context.getNodeContext(e.getSource()).getPosition() + offset;
    }

    /**
     * Only a's target node kind is read. For GROUP_BEGIN an edge whose source has that same kind
     * sorts before one whose source does not, and for GROUP_END it sorts after; this is the
     * reverse of the target version.
     */
    @Override
    public final int compare(Edge a, Edge b) {
      NodeInfo info = this.context.getNodeContext(a.getTarget());
      NodeType2 type = info.getKind();
      if (type == NodeType2.GROUP_BEGIN || type == NodeType2.GROUP_END) {
        boolean rightToLeft = type == NodeType2.GROUP_BEGIN;
        NodeInfo sourceAInfo = this.context.getNodeContext(a.getSource());
        NodeInfo sourceBInfo = this.context.getNodeContext(b.getSource());
        if (type == sourceAInfo.getKind() && type != sourceBInfo.getKind()) {
          return rightToLeft ? -1 : 1;
        }

        if (type != sourceAInfo.getKind() && type == sourceBInfo.getKind()) {
          return rightToLeft ? 1 : -1;
        }
      }
      return Comparators.compareDoubles(this.offsetOf(a), this.offsetOf(b));
    }
  }

  /**
   * Precomputes keys like TargetPortPositionComparator but from source ends. Example: row 1, flag
   * 4 and x 1000 give 1 + 0.3 - 0.1 = 1.2.
   */
  static final class SourcePortPositionComparator implements Comparator<Edge> {
    private final float[] positions;

    public SourcePortPositionComparator(Graph graph, GraphItemContext context) {
      this.positions = new float[graph.getEdges().size()];
      Indexable layers = context.getItems();
      for (int layer = 0; layer < layers.size(); layer++) {
        Node2 node = ((Layer) layers.get(layer)).getNodeList().getHead();
        for (int pos = 0; node != null; pos++, node = node.getNextLink()) {
          for (Edge edge = ((Node) node.getValue()).getFirstSourceEdge(); edge != null; edge = edge.getNextAtSource()) {
            LabelSet label = context.getEdgeContext(edge).getSourceArrow();
            Point location = edge.getSourcePoint();
            float offset;
            if (label == null || isNone(label)) {
              offset = (float) (location.y / 10000.0);
            } else {
              switch (label.getSide().getFlags()) {
                case 4:
                  offset = 0.3f - (float) (location.x / 10000.0);
                  break;
                case 8:
                  offset = -0.3f + (float) (location.x / 10000.0);
                  break;
                default:
                  offset = (float) (location.y / 10000.0);
                  break;
              }
            }

            this.positions[edge.getIndex()] = pos + offset;
          }
        }
      }
    }

    @Override
    public final int compare(Edge a, Edge b) {
      return Comparators.compareDoubles(
          this.positions[a.getIndex()],
          this.positions[b.getIndex()]);
    }
  }

  /**
   * The end and the axis are fixed at construction; every call reads the live point of each edge.
   */
  private static final class PointComparator implements Comparator<Edge> {
    final boolean sourceSide;
    final boolean yAxis;
    Graph graph;

    PointComparator(Graph graph, boolean sourceSide, boolean yAxis) {
      this.sourceSide = sourceSide;
      this.graph = graph;
      this.yAxis = yAxis;
    }

    // orders by descending coordinate
    @Override
    public final int compare(Edge rightEdge, Edge leftEdge) {
      // Passing the second edge's coordinate first is what reverses the order: the edge with the
      // larger coordinate compares as smaller.
      if (this.sourceSide) {
        return this.yAxis
            ? Comparators.compareDoubles(leftEdge.getSourcePoint().y, rightEdge.getSourcePoint().y)
            : Comparators.compareDoubles(leftEdge.getSourcePoint().x, rightEdge.getSourcePoint().x);
      }

      return this.yAxis
          ? Comparators.compareDoubles(leftEdge.getTargetPoint().y, rightEdge.getTargetPoint().y)
          : Comparators.compareDoubles(leftEdge.getTargetPoint().x, rightEdge.getTargetPoint().x);
    }
  }

  /**
   * An alignment of 0 on either edge ties, so that edge never forces an order. Other values
   * compare numerically. Example: values 0 and 3 tie; values 2 and 3 give a negative result.
   */
  private static final class LenientAlignmentComparator implements Comparator<Edge> {
    private final Function<Edge, Integer> alignment;

    LenientAlignmentComparator(Function<Edge, Integer> alignment) {
      this.alignment = alignment;
    }

    @Override
    public final int compare(Edge sourceX, Edge sourceY) {
      // The Integer results are unboxed before comparing.
      int alignmentX = this.alignment.apply(sourceX);
      int alignmentY = this.alignment.apply(sourceY);
      if (alignmentX == 0 || alignmentY == 0) {
        return 0;
      }

      return Comparators.compareInts(alignmentX, alignmentY);
    }
  }

  /**
   * Every value, including 0, takes part in the order. A null function is rejected when the
   * comparator is built, not at the first comparison.
   */
  private static final class StrictAlignmentComparator implements Comparator<Edge> {
    private final Function<Edge, Integer> alignment;

    StrictAlignmentComparator(Function<Edge, Integer> alignment) {
      if (alignment == null) {
        throw ArgumentExceptions.nullNamedArgument("alignmentPosition");
      }

      this.alignment = alignment;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      return Comparators.compareInts(this.alignment.apply(a), this.alignment.apply(b));
    }
  }

  /**
   * A position of zero or less counts as unnumbered. Such ends tie with each other and sort after
   * every positive one. Example: positions 0 and 6 return 1, putting the 0 end after.
   */
  private static final class WeakLastPositionComparator implements Comparator<Edge> {
    final int[] offsets;

    WeakLastPositionComparator(int[] offsets) {
      this.offsets = offsets;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      int pa = this.offsets[a.getIndex()];
      int pb = this.offsets[b.getIndex()];
      if (pa <= 0) {
        if (pb <= 0) {
          return 0;
        }
        return 1;
      }

      if (pb <= 0) {
        return -1;
      }
      return Comparators.compareInts(pa, pb);
    }
  }

  /**
   * Unnumbered ends, those at zero or less, tie with each other and sort before every positive
   * one. Example: positions 0 and 6 return -1.
   */
  private static final class WeakFirstPositionComparator implements Comparator<Edge> {
    final int[] offsets;

    WeakFirstPositionComparator(int[] offsets) {
      this.offsets = offsets;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      int pa = this.offsets[a.getIndex()];
      int pb = this.offsets[b.getIndex()];
      if (pa <= 0) {
        if (pb <= 0) {
          return 0;
        }

        return -1;
      }

      if (pb <= 0) {
        return 1;
      }
      return Comparators.compareInts(pa, pb);
    }
  }

  /**
   * An unnumbered end ties with any position, so only two positive positions are ever ordered.
   */
  private static final class WeakAnyPositionComparator implements Comparator<Edge> {
    final int[] offsets;

    WeakAnyPositionComparator(int[] offsets) {
      this.offsets = offsets;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      int pa = this.offsets[a.getIndex()];
      int pb = this.offsets[b.getIndex()];
      if (pa <= 0 || pb <= 0) {
        return 0;
      }
      return Comparators.compareInts(pa, pb);
    }
  }

  /**
   * An UNDEFINED side is compared as NEUTRAL, so it sorts after BEFORE, before AFTER, and ties
   * with NEUTRAL. Example: UNDEFINED against AFTER compares 0 with 1 and gives a negative result.
   */
  static final class AnyCenterSideComparator implements Comparator<Edge> {
    final byte[] sides;

    AnyCenterSideComparator(byte[] sides) {
      this.sides = sides;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      byte ca = this.sides[a.getIndex()];
      byte cb = this.sides[b.getIndex()];
      if (ca == UNDEFINED) {
        if (cb == UNDEFINED) {
          return 0;
        }
        return Comparators.compareInts(NEUTRAL, cb);
      }

      if (cb == UNDEFINED) {
        return Comparators.compareInts(ca, NEUTRAL);
      }
      return Comparators.compareInts(ca, cb);
    }
  }

  /** Whether the port constraint names no side: every side is allowed. */
  private static boolean isNone(LabelSet label) {
    return label.isEmpty() || label.getSide().getFlags() == PortSide.ANY.getFlags();
  }

  /** Whether the port constraint fixes the port, so that its ends are ordered by their points. */
  private static boolean isSymmetric(LabelSet label) {
    return label.isFixed();
  }

  /** Whether the port constraint puts the end on the right side, after the node. */
  private static boolean isPositive(LabelSet label) {
    return label.getSide().getFlags() == PortSide.RIGHT.getFlags();
  }

  /** Whether the port constraint puts the end on the left side, before the node. */
  private static boolean isNegative(LabelSet label) {
    return label.getSide().getFlags() == PortSide.LEFT.getFlags();
  }

  /** Orders edges by a byte per edge index; edges whose byte is UNDEFINED come last. */
  static final class ByteUnsetLastComparator implements Comparator<Edge> {
    private final AnyLastSideComparator order;

    ByteUnsetLastComparator(byte[] values) {
      this.order = new AnyLastSideComparator(values);
    }

    @Override
    public final int compare(Edge a, Edge b) {
      // Every call is delegated, so the results match AnyLastSideComparator on the same array.
      return this.order.compare(a, b);
    }
  }

  /**
   * UNDEFINED ends tie with each other and sort after every defined side; defined sides follow
   * BEFORE, NEUTRAL, AFTER.
   */
  private static final class AnyLastSideComparator implements Comparator<Edge> {
    final byte[] sides;

    AnyLastSideComparator(byte[] sides) {
      this.sides = sides;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      byte ca = this.sides[a.getIndex()];
      byte cb = this.sides[b.getIndex()];
      if (ca == UNDEFINED) {
        if (cb == UNDEFINED) {
          return 0;
        }
        return 1;
      }

      if (cb == UNDEFINED) {
        return -1;
      }
      return Comparators.compareInts(ca, cb);
    }
  }

  /**
   * UNDEFINED ends tie with each other and sort before every defined side.
   */
  private static final class AnyFirstSideComparator implements Comparator<Edge> {
    final byte[] sides;

    AnyFirstSideComparator(byte[] sides) {
      this.sides = sides;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      byte ca = this.sides[a.getIndex()];
      byte cb = this.sides[b.getIndex()];
      if (ca == UNDEFINED) {
        if (cb == UNDEFINED) {
          return 0;
        }
        return -1;
      }

      if (cb == UNDEFINED) {
        return 1;
      }
      return Comparators.compareInts(ca, cb);
    }
  }

  /**
   * An UNDEFINED end ties with any side, so only two defined sides are ordered.
   */
  private static final class AnyMatchSideComparator implements Comparator<Edge> {
    final byte[] sides;

    AnyMatchSideComparator(byte[] sides) {
      this.sides = sides;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      byte ca = this.sides[a.getIndex()];
      byte cb = this.sides[b.getIndex()];
      if (ca == UNDEFINED || cb == UNDEFINED) {
        return 0;
      }
      return Comparators.compareInts(ca, cb);
    }
  }

  /**
   * Reads the array at compare time, so entries written after construction take effect.
   */
  static final class RowIndexComparator implements Comparator<Node> {
    final int[] indices;

    RowIndexComparator(int[] indices) {
      this.indices = indices;
    }

    @Override
    public final int compare(Node a, Node b) {
      return Comparators.compareInts(this.indices[a.getIndex()], this.indices[b.getIndex()]);
    }
  }

  /**
   * Orders edges by source row, then by near-end side, position and alignment. An edge whose
   * source lies outside the layers is placed by comparing its target row with that of a
   * neighbouring edge at the same source. getOrder and setOrder read and replace the position
   * comparator, and later comparisons use the replacement.
   */
  static final class SourceNodeComparator implements Comparator<Edge> {
    private final Comparator<Node> rowComparator;
    private final Comparator<Edge> farSide;
    private final Comparator<Edge> farPosition;
    private final Comparator<Edge> farAlignment;
    private final Comparator<Edge> nearSide;
    private Comparator<Edge> nearPosition;
    private final Comparator<Edge> nearAlignment;
    private final int[] indices;

    SourceNodeComparator(int[] indices, Comparator<Node> rowComparator, Comparator<Edge> farSide, Comparator<Edge> farPosition,
        Comparator<Edge> farAlignment, Comparator<Edge> nearSide, Comparator<Edge> nearPosition, Comparator<Edge> nearAlignment) {
      this.indices = indices;
      this.rowComparator = rowComparator;
      this.farSide = farSide;
      this.farPosition = farPosition;
      this.farAlignment = farAlignment;
      this.nearPosition = nearPosition;
      this.nearSide = nearSide;
      this.nearAlignment = nearAlignment;
    }

    final Comparator<Edge> getOrder() {
      return nearPosition;
    }

    final void setOrder(Comparator<Edge> order) {
      this.nearPosition = order;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      Node targetA = a.getTarget();
      Node targetB = b.getTarget();
      Node sourceA = a.getSource();
      Node sourceB = b.getSource();
      if (this.indices[sourceA.getIndex()] < 0) {
        // source lies outside the layers: compare via a neighbouring edge
        Edge e1 = a.getNextAtSource();
        if (e1 == null) {
          e1 = a.getPrevAtSource();
        }
        Node neighborTargetA = e1.getTarget();
        if (this.indices[sourceB.getIndex()] < 0) {
          Edge e2 = b.getNextAtSource();
          if (e2 == null) {
            e2 = b.getPrevAtSource();
          }
          Node neighborTargetB = e2.getTarget();
          // cmpA and cmpB tell whether each edge's target row lies before or after its
          // neighbour's. Example: targetA in row 2 with its neighbour in row 5 gives cmpA < 0;
          // targetB in row 7 with its neighbour in row 3 gives cmpB > 0; a sorts after b.
          int cmpA = rowComparator.compare(targetA, neighborTargetA);
          int cmpB = rowComparator.compare(targetB, neighborTargetB);
          if (cmpA < 0) {
            if (cmpB > 0) {
              return 1;
            }
          } else {
            if (cmpB < 0) {
              return -1;
            }
          }

          // Otherwise the neighbours decide in reverse, because b's neighbour is passed first: an
          // edge whose neighbour lies in a later row sorts earlier. The far-end keys below get
          // (e2, e1) for the same reason.
          int cmp = rowComparator.compare(neighborTargetB, neighborTargetA);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farSide.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farPosition.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farAlignment.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          return 0;
        } else {
          // Only a is outside the layers: the result rests on a alone and is positive, putting a
          // after b, when a's neighbour targets a later row than a does.
          return rowComparator.compare(neighborTargetA, targetA);
        }
      } else if (this.indices[sourceB.getIndex()] < 0) {
        // Only b is outside the layers: the result is negative, putting b after a, when b's target
        // row precedes its neighbour's.
        Node neighborTargetB = b.getNextAtSource() == null
            ? b.getPrevAtSource().getTarget()
            : b.getNextAtSource().getTarget();
        return rowComparator.compare(targetB, neighborTargetB);
      } else {
        // Both sources are placed: source row first, then near-end side, position and alignment; 0
        // when all tie.
        int cmp = rowComparator.compare(sourceA, sourceB);
        if (cmp != 0) {
          return cmp;
        }

        cmp = nearSide.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        cmp = nearPosition.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        cmp = nearAlignment.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        return 0;
      }
    }
  }

  /**
   * Like SourceNodeComparator, but the far-end keys come first: side only where compareConstrained
   * allows it, then position and alignment. The source-based order applies only after these. The
   * final key is the edge index.
   */
  private static final class SourceLayoutComparator implements Comparator<Edge> {
    private final Comparator<Node> rowComparator;
    private final Comparator<Edge> farSide;
    private final Comparator<Edge> farPosition;
    private final Comparator<Edge> farAlignment;
    private final Comparator<Edge> nearSide;
    private final Comparator<Edge> nearAlignment;
    private final int[] indices;
    private final GraphItemContext context;
    private final Comparator<Edge> nearPosition;

    SourceLayoutComparator(int[] indices, Comparator<Node> rowComparator, Comparator<Edge> farSide, Comparator<Edge> farPosition,
        Comparator<Edge> farAlignment, Comparator<Edge> nearSide, Comparator<Edge> nearPosition, Comparator<Edge> nearAlignment,
        GraphItemContext itemContext) {
      this.indices = indices;
      this.context = itemContext;
      this.rowComparator = rowComparator;
      this.farSide = farSide;
      this.farPosition = farPosition;
      this.farAlignment = farAlignment;
      this.nearSide = nearSide;
      this.nearPosition = nearPosition;
      this.nearAlignment = nearAlignment;
    }

    public final Comparator<Edge> getTieBreaker() {
      return this.nearPosition;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      Node targetA = a.getTarget();
      Node targetB = b.getTarget();

      // layout constraints
      int cmp = compareConstrained(a, b, farSide, indices, this.context);
      if (cmp != 0)
        return cmp;

      // Far-end position and alignment are compared for every pair, including those for which
      // compareConstrained returned 0.
      cmp = farPosition.compare(a, b);
      if (cmp != 0)
        return cmp;

      cmp = farAlignment.compare(a, b);
      if (cmp != 0)
        return cmp;

      Node sourceA = a.getSource();
      Node sourceB = b.getSource();
      if (this.indices[sourceA.getIndex()] < 0) {
        // source lies outside the layers: compare via a neighbouring edge
        Edge e1 = a.getNextAtSource();
        if (e1 == null) {
          e1 = a.getPrevAtSource();
        }
        Node neighborTargetA = e1.getTarget();
        if (this.indices[sourceB.getIndex()] < 0) {
          Edge e2 = b.getNextAtSource();
          if (e2 == null) {
            e2 = b.getPrevAtSource();
          }
          Node neighborTargetB = e2.getTarget();
          int cmp2 = rowComparator.compare(targetA, neighborTargetA);
          int cmp3 = rowComparator.compare(targetB, neighborTargetB);
          if (cmp2 < 0) {
            if (cmp3 > 0) {
              return 1;
            }
          } else {
            if (cmp3 < 0) {
              return -1;
            }
          }

          cmp = rowComparator.compare(neighborTargetB, neighborTargetA);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farSide.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farPosition.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farAlignment.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          // When the neighbours tie on all keys, source node indices decide, with the sign flipped
          // by cmp2. If a's target shares a row with its neighbour, cmp2 is 0 and the edges tie.
          return Comparators.compareInts(sourceA.getIndex(), sourceB.getIndex()) * cmp2;
        }

        return rowComparator.compare(neighborTargetA, targetA);
      }

      if (this.indices[sourceB.getIndex()] < 0) {
        Node neighborTargetB = b.getNextAtSource() == null
            ? b.getPrevAtSource().getTarget()
            : b.getNextAtSource().getTarget();
        return rowComparator.compare(targetB, neighborTargetB);
      }

      cmp = rowComparator.compare(sourceA, sourceB);
      if (cmp != 0) {
        return cmp;
      }

      cmp = this.nearSide.compare(a, b);
      if (cmp != 0) {
        return cmp;
      }

      // getTieBreaker returns the near-end position comparator.
      cmp = this.getTieBreaker().compare(a, b);
      if (cmp != 0) {
        return cmp;
      }

      cmp = this.nearAlignment.compare(a, b);
      if (cmp != 0) {
        return cmp;
      }

      // Edge indices break any tie left after all the keys.
      return Comparators.compareInts(a.getIndex(), b.getIndex());
    }
  }

  /**
   * Orders edges by target row. Edges sharing a target node are ordered instead by side, position
   * and alignment at that end. An edge whose target lies outside the layers is placed through a
   * neighbouring edge at the same target.
   */
  private static final class TargetForwardComparator implements Comparator<Edge> {
    final Comparator<Node> rowComparator;
    final Comparator<Edge> sideComparator;
    final Comparator<Edge> positionComparator;
    final Comparator<Edge> alignmentComparator;
    final int[] indices;

    TargetForwardComparator(int[] indices, Comparator<Node> rowComparator, Comparator<Edge> sideComparator,
        Comparator<Edge> positionComparator, Comparator<Edge> alignmentComparator) {
      this.indices = indices;
      this.rowComparator = rowComparator;
      this.sideComparator = sideComparator;
      this.positionComparator = positionComparator;
      this.alignmentComparator = alignmentComparator;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      Node targetA = a.getTarget();
      Node targetB = b.getTarget();

      // same target
      if (targetA == targetB) {
        // Edges into the same node would tie on row, so that end's keys decide instead.
        int cmp = this.sideComparator.compare(a, b);
        if (cmp != 0)
          return cmp;
        cmp = this.positionComparator.compare(a, b);
        if (cmp != 0)
          return cmp;
        return this.alignmentComparator.compare(a, b);
      }

      if (indices[targetA.getIndex()] < 0) {
        // target lies outside the layers: compare via a neighbouring edge
        Edge e1 = a.getNextAtTarget();
        if (e1 == null) {
          e1 = a.getPrevAtTarget();
        }

        Node neighborSourceA = e1.getSource();
        if (indices[targetB.getIndex()] < 0) {
          Edge e2 = b.getNextAtTarget();
          if (e2 == null) {
            e2 = b.getPrevAtTarget();
          }
          Node neighborSourceB = e2.getSource();

          // Same pattern as the source-based comparators with roles swapped: each edge's source
          // row is compared with its neighbour's source row.
          int cmp2 = rowComparator.compare(a.getSource(), neighborSourceA);
          int cmp3 = rowComparator.compare(b.getSource(), neighborSourceB);
          if (cmp2 < 0) {
            if (cmp3 > 0) {
              return 1;
            }
          } else {
            if (cmp3 < 0) {
              return -1;
            }
          }

          int cmp = rowComparator.compare(neighborSourceB, neighborSourceA);
          if (cmp != 0)
            return cmp;

          cmp = sideComparator.compare(e2, e1);
          if (cmp != 0)
            return cmp;

          cmp = positionComparator.compare(e2, e1);
          if (cmp != 0)
            return cmp;

          cmp = alignmentComparator.compare(e2, e1);
          if (cmp != 0)
            return cmp;

          // A full tie falls back to target node indices, with the sign flipped by cmp2, and to 0
          // when cmp2 is 0.
          return Comparators.compareInts(targetA.getIndex(), targetB.getIndex()) * cmp2;
        } else {
          return rowComparator.compare(neighborSourceA, a.getSource());
        }
      } else if (indices[targetB.getIndex()] < 0) {
        Node neighborSourceB = b.getNextAtTarget() == null
            ? b.getPrevAtTarget().getSource()
            : b.getNextAtTarget().getSource();
        return rowComparator.compare(b.getSource(), neighborSourceB);
      } else {
        // Placed targets at different nodes compare by target row alone, so two target nodes with
        // equal rows tie.
        return rowComparator.compare(targetA, targetB);
      }
    }
  }

  /**
   * Mirror of SourceNodeComparator: it orders by target row and then near-end keys, and it places
   * an edge whose target is outside the layers through a neighbouring edge at that target.
   * getOrder and setOrder read and replace the position comparator.
   */
  static final class TargetNodeComparator implements Comparator<Edge> {
    private final Comparator<Node> rowComparator;
    private final Comparator<Edge> farSide;
    private final Comparator<Edge> farPosition;
    private final Comparator<Edge> farAlignment;
    private final Comparator<Edge> nearSide;
    private Comparator<Edge> nearPosition;
    private final Comparator<Edge> nearAlignment;
    private final int[] indices;

    TargetNodeComparator(int[] indices, Comparator<Node> rowComparator, Comparator<Edge> farSide, Comparator<Edge> farPosition,
        Comparator<Edge> farAlignment, Comparator<Edge> nearSide, Comparator<Edge> nearPosition, Comparator<Edge> nearAlignment) {
      this.indices = indices;
      this.rowComparator = rowComparator;
      this.farSide = farSide;
      this.farPosition = farPosition;
      this.farAlignment = farAlignment;
      this.nearPosition = nearPosition;
      this.nearSide = nearSide;
      this.nearAlignment = nearAlignment;
    }

    final Comparator<Edge> getOrder() {
      return this.nearPosition;
    }

    final void setOrder(Comparator<Edge> layerComparator) {
      this.nearPosition = layerComparator;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      Node sourceA = a.getSource();
      Node sourceB = b.getSource();
      Node targetA = a.getTarget();
      Node targetB = b.getTarget();
      if (this.indices[targetA.getIndex()] < 0) {
        // target lies outside the layers: compare via a neighbouring edge
        Edge e1 = a.getNextAtTarget();
        if (e1 == null) {
          e1 = a.getPrevAtTarget();
        }
        Node neighborSourceA = e1.getSource();
        if (this.indices[targetB.getIndex()] < 0) {
          Edge e2 = b.getNextAtTarget();
          if (e2 == null) {
            e2 = b.getPrevAtTarget();
          }
          Node neighborSourceB = e2.getSource();
          // Example: sourceA in row 1 with its neighbour in row 4 gives cmpA < 0; sourceB in row 6
          // with its neighbour in row 2 gives cmpB > 0; a sorts after b.
          int cmp2 = rowComparator.compare(sourceA, neighborSourceA);
          int cmp3 = rowComparator.compare(sourceB, neighborSourceB);
          if (cmp2 < 0) {
            if (cmp3 > 0) {
              return 1;
            }
          } else {
            if (cmp3 < 0) {
              return -1;
            }
          }

          int cmp = rowComparator.compare(neighborSourceB, neighborSourceA);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farSide.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farPosition.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          cmp = farAlignment.compare(e2, e1);
          if (cmp != 0) {
            return cmp;
          }

          return 0;
        } else {
          // Only a's target is outside the layers: the result is positive, putting a after b, when
          // a's neighbour comes from a later row than a's source.
          return rowComparator.compare(neighborSourceA, sourceA);
        }
      } else if (this.indices[targetB.getIndex()] < 0) {
        Node neighborSourceB = b.getNextAtTarget() == null
            ? b.getPrevAtTarget().getSource()
            : b.getNextAtTarget().getSource();

        return rowComparator.compare(sourceB, neighborSourceB);
      } else {
        // Both targets are placed: target row first, then near-end side, position and alignment; 0
        // when all tie.
        int cmp = rowComparator.compare(targetA, targetB);
        if (cmp != 0) {
          return cmp;
        }

        cmp = nearSide.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        cmp = nearPosition.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        cmp = nearAlignment.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        return 0;
      }
    }
  }

  /**
   * Mirror of SourceLayoutComparator keyed on targets. The far-end keys come first, then
   * target-based placement, and the edge index last.
   */
  private static final class TargetLayoutComparator implements Comparator<Edge> {
    private final Comparator<Node> rowComparator;
    private final Comparator<Edge> farSide;
    private final Comparator<Edge> farPosition;
    private final Comparator<Edge> farAlignment;
    private final Comparator<Edge> nearSide;
    private final Comparator<Edge> nearAlignment;
    private final int[] indices;
    private final GraphItemContext context;
    private final Comparator<Edge> nearPosition;

    TargetLayoutComparator(int[] indices, Comparator<Node> rowComparator, Comparator<Edge> farSide, Comparator<Edge> farPosition,
        Comparator<Edge> farAlignment, Comparator<Edge> nearSide, Comparator<Edge> nearPosition, Comparator<Edge> nearAlignment,
        GraphItemContext itemContext) {
      this.indices = indices;
      this.context = itemContext;
      this.rowComparator = rowComparator;
      this.farSide = farSide;
      this.farPosition = farPosition;
      this.farAlignment = farAlignment;
      this.nearSide = nearSide;
      this.nearPosition = nearPosition;
      this.nearAlignment = nearAlignment;
    }

    public final Comparator<Edge> getTieBreaker() {
      return this.nearPosition;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      Node sourceA = a.getSource();
      Node sourceB = b.getSource();

      // layout constraints
      int cmp = compareConstrained(a, b, farSide, indices, this.context);
      if (cmp != 0)
        return cmp;

      cmp = farPosition.compare(a, b);
      if (cmp != 0)
        return cmp;

      cmp = farAlignment.compare(a, b);
      if (cmp != 0)
        return cmp;

      Node targetA = a.getTarget();
      Node targetB = b.getTarget();
      if (this.indices[targetA.getIndex()] < 0) {
        // target lies outside the layers: compare via a neighbouring edge
        Edge e1 = a.getNextAtTarget();
        if (e1 == null) {
          e1 = a.getPrevAtTarget();
        }
        Node neighborSourceA = e1.getSource();
        if (this.indices[targetB.getIndex()] < 0) {
          Edge e2 = b.getNextAtTarget();
          if (e2 == null) {
            e2 = b.getPrevAtTarget();
          }
          Node neighborSourceB = e2.getSource();
          int cmpA = rowComparator.compare(sourceA, neighborSourceA);
          int cmpB = rowComparator.compare(sourceB, neighborSourceB);
          if (cmpA < 0) {
            if (cmpB > 0) {
              return 1;
            }
          } else {
            if (cmpB < 0) {
              return -1;
            }
          }
          int cmp2 = rowComparator.compare(neighborSourceB, neighborSourceA);
          if (cmp2 != 0) {
            return cmp2;
          }

          cmp2 = farSide.compare(e2, e1);
          if (cmp2 != 0) {
            return cmp2;
          }

          cmp2 = farPosition.compare(e2, e1);
          if (cmp2 != 0) {
            return cmp2;
          }

          cmp2 = farAlignment.compare(e2, e1);
          if (cmp2 != 0) {
            return cmp2;
          }

          // When the neighbours tie on all keys, target node indices decide, with the sign flipped
          // by cmpA; the result is 0 when cmpA is 0.
          return Comparators.compareInts(targetA.getIndex(), targetB.getIndex()) * cmpA;
        } else {
          return rowComparator.compare(neighborSourceA, sourceA);
        }
      } else if (this.indices[targetB.getIndex()] < 0) {
        Node neighborSourceB = b.getNextAtTarget() == null
            ? b.getPrevAtTarget().getSource()
            : b.getNextAtTarget().getSource();

        return rowComparator.compare(sourceB, neighborSourceB);
      } else {
        cmp = rowComparator.compare(targetA, targetB);
        if (cmp != 0) {
          return cmp;
        }

        cmp = this.nearSide.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        // getTieBreaker returns the near-end position comparator.
        cmp = this.getTieBreaker().compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        cmp = this.nearAlignment.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        return Comparators.compareInts(a.getIndex(), b.getIndex());
      }
    }
  }

  /**
   * Mirror of TargetForwardComparator for sources. It orders by source row, uses end keys for
   * edges sharing a source, and places an edge whose source is outside the layers through a
   * neighbouring edge at that source.
   */
  private static final class SourceForwardComparator implements Comparator<Edge> {
    final int[] indices;
    final Comparator<Node> rowComparator;
    final Comparator<Edge> sideComparator;
    final Comparator<Edge> positionComparator;
    final Comparator<Edge> alignmentComparator;

    SourceForwardComparator(int[] indices, Comparator<Node> rowComparator, Comparator<Edge> sideComparator,
        Comparator<Edge> positionComparator, Comparator<Edge> alignmentComparator) {
      this.indices = indices;
      this.rowComparator = rowComparator;
      this.sideComparator = sideComparator;
      this.positionComparator = positionComparator;
      this.alignmentComparator = alignmentComparator;
    }

    @Override
    public final int compare(Edge a, Edge b) {
      Node sourceA = a.getSource();
      Node sourceB = b.getSource();

      // same source
      if (sourceA == sourceB) {
        int cmp = this.sideComparator.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        cmp = this.positionComparator.compare(a, b);
        if (cmp != 0) {
          return cmp;
        }

        return this.alignmentComparator.compare(a, b);
      }

      if (indices[sourceA.getIndex()] < 0) {
        // source lies outside the layers: compare via a neighbouring edge
        Edge e1 = a.getNextAtSource();
        if (e1 == null) {
          e1 = a.getPrevAtSource();
        }
        Node neighborTargetA = e1.getTarget();
        if (indices[sourceB.getIndex()] < 0) {
          Edge e2 = b.getNextAtSource();
          if (e2 == null) {
            e2 = b.getPrevAtSource();
          }
          Node neighborTargetB = e2.getTarget();
          // Example: targetA in row 3 with its neighbour in row 8 gives cmpA < 0; targetB in row 5
          // with its neighbour in row 1 gives cmpB > 0; a sorts after b.
          int cmpA = rowComparator.compare(a.getTarget(), neighborTargetA);
          int cmpB = rowComparator.compare(b.getTarget(), neighborTargetB);
          if (cmpA < 0) {
            if (cmpB > 0) {
              return 1;
            }
          } else {
            if (cmpB < 0) {
              return -1;
            }
          }
          int cmp2 = rowComparator.compare(neighborTargetB, neighborTargetA);
          if (cmp2 != 0) {
            return cmp2;
          }

          cmp2 = sideComparator.compare(e2, e1);
          if (cmp2 != 0) {
            return cmp2;
          }

          cmp2 = positionComparator.compare(e2, e1);
          if (cmp2 != 0) {
            return cmp2;
          }

          cmp2 = alignmentComparator.compare(e2, e1);
          if (cmp2 != 0) {
            return cmp2;
          }

          // A full tie falls back to source node indices, with the sign flipped by cmpA, and to 0
          // when cmpA is 0.
          return Comparators.compareInts(sourceA.getIndex(), sourceB.getIndex()) * cmpA;
        } else {
          return rowComparator.compare(neighborTargetA, a.getTarget());
        }
      } else if (indices[sourceB.getIndex()] < 0) {
        final Node neighborTargetB = b.getNextAtSource() == null
            ? b.getPrevAtSource().getTarget()
            : b.getNextAtSource().getTarget();

        return rowComparator.compare(b.getTarget(), neighborTargetB);
      } else {
        // Distinct placed sources compare by source row alone, so two sources with equal rows tie.
        return rowComparator.compare(sourceA, sourceB);
      }
    }
  }
}
