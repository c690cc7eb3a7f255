/*
 * Adds route-search penalties near nodes and labels, each worth the configured label spacing and
 * applied only when that spacing is positive. setConfiguration must run before any cost call,
 * because it supplies the chain index used for blocking and record walks. prepare then captures
 * the source and target owners, the last segment's bounds and the label layout, and reset clears
 * them. The three cost hooks all rely on needsExtra, which compares the outgoing records of the
 * current and next cells to decide whether a step passes a crowded neighbor.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PortCandidates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Path search extension that adds extra cost where a path passes close to nodes or labels.
 */
final class LabelAwareCompactor extends AbstractPathSearchExtension {
  /**
   * Penalty added once per triggered condition, so a single path step can gain up to twice this
   * value.
   */
  private double extraSpacing;
  /**
   * Source and target owners, compared by identity so those nodes are never treated as free
   * neighbors; they are checked with instanceof Node before any list lookup.
   */
  private Object rightTarget;
  private Object leftTarget;
  private boolean enabled;
  private ChainIndex graph;
  private Rectangle bounds;
  private EdgeLayoutState labels;
  /**
   * Set when some edge port candidate has a side other than ANY; computeAllCosts then defers to
   * the superclass instead of filling one shared value.
   */
  private boolean hasLabels;

  @Override
  protected void reset() {
    super.reset();
    // Clears per-search state so nothing from an earlier search is used by the next one.
    this.leftTarget = this.rightTarget = null;
    this.bounds = null;
    this.graph = null;
    this.labels = null;
    this.hasLabels = false;
  }

  @Override
  protected void setConfiguration(SearchBudget search) {
    super.setConfiguration(search);
    this.graph = search.getChainIndex();
  }

  @Override
  protected void prepare() {
    super.prepare();
    this.extraSpacing = getContext().getState().getSettings().getLabelSpacing();
    // Spacing of zero or less disables every penalty, and the target, bounds and label fields then
    // keep their reset values.
    this.enabled = extraSpacing > 0;

    if (enabled) {
      RouteContext context = getContext().getRequest();
      leftTarget = context.getSourceCost().getOwner();
      rightTarget = context.getTargetCost().getOwner();
      bounds = getContext().getLastSegment().getBounds();
      labels = context.getLabelLayout();
      hasLabels = hasLabelText(this.labels);
    }
  }

  /**
   * Returns at the first non-null candidate with a concrete side; an empty candidate list yields
   * false.
   */
  private static boolean hasLabelText(EdgeLayoutState calc) {
    for (PortCandidates.Candidate label : calc.getEdges(false)) {
      if (label != null && !PortSide.ANY.equals(label.getSide())) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected double computePathCost(PathStep step) {
    double extra = 0;
    // A step with no predecessor is never penalized. With spacing 5 and both conditions true, the
    // step costs an extra 10.
    if (this.enabled && step.getPrevious() != null) {
      if (hasFreeNeighbor(step.getNode())) {
        extra += extraSpacing;
      }
      if (needsExtra(step.getPrevious(), step.getNode(), step.getAnchor())) {
        extra += extraSpacing;
      }
    }
    return extra;
  }

  /**
   * Uses only the first outgoing record that is unblocked and is neither endpoint owner. It
   * returns true only if no main edge end crosses that record, no visible label overlaps it, and
   * its padded box misses the last segment.
   */
  private boolean hasFreeNeighbor(NodeBounds node) {
    ArrayList<Node> outgoing = collectNodes(node);
    Node free = null;
    for (int x = 0; x < outgoing.size(); x++) {
      Node out = outgoing.get(x);
      if (graph.isBlocked(out) || out == leftTarget || out == rightTarget) {
        continue;
      }
      free = out;
      break;
    }

    if (free == null) {
      return false;
    }

    if (crossesEdge(free, node)) {
      return false;
    }

    if (free != null && !(overlapsLabel(free) || isInsideBounds(free))) {
      return true;
    }
    return false;
  }

  @Override
  void computeAllCosts(PathStep step, NodeBounds next, Anchor[] anchors, PathSegment[] segments, double[] costs,
      double[] slack) {
    // Without label text, a single anchor-free penalty fills every cost slot. The slack array is
    // untouched, and the costs stay unchanged when the penalty is zero.
    if (hasLabels) {
      super.computeAllCosts(step, next, anchors, segments, costs, slack);
      return;
    }

    double extra = 0;
    if (this.enabled && needsExtra(step, next, null)) {
      extra = extraSpacing;
    }

    if (extra > 0) {
      Arrays.fill(costs, extra);
    }
  }

  @Override
  protected double computeStepCost(PathStep step, NodeBounds next, Anchor anchor, PathSegment segment, double cost) {
    double extra = 0;
    if (this.enabled && needsExtra(step, next, anchor)) {
      extra = extraSpacing;
    }
    return extra;
  }

  private boolean needsExtra(PathStep step, NodeBounds next, Anchor anchor) {
    SearchState inv = getContext().getLayout();
    // Closed ranked cells and already visited cells never receive a penalty, which keeps finished
    // parts of the search cost-neutral.
    if (inv.hasRank(next) && inv.isClosed(next)) {
      return false;
    }
    // already visited
    if (inv.isVisited(next)) {
      return false;
    }

    NodeBounds prev = step.getNode();

    List<Node> incoming = prev.getIncomingRecords();
    ArrayList<Node> outgoing = collectNodes(prev);
    ArrayList<Node> neighbors = collectNodes(next);

    Node free = findFreeNode(outgoing, neighbors, incoming);
    if (free != null) {
      // not really free
      if (inv.isBlocked(free) || inv.isForbidden(free)) {
        return false;
      }

      if (crossesEdge(free, next)) {
        return false;
      }

      // node has free space around neither for label
      if (!(isInsideBounds(free) || overlapsLabel(free))) {
        return true;
      }
      // additional label spacing will be required with different direction
      else if (isInsideBounds(free) && anchor != null && !labels.isReachable(anchor, false)) {
        // A node near the last segment still costs extra when the anchor is not reachable in the
        // label layout.
        return true;
      }
    }

    // Argument order matters: the current cell's outgoing records are scanned, skipping records
    // the next cell also reaches and the next cell's incoming records.
    Node crowded = findFallbackNode(outgoing, neighbors, next.getIncomingRecords());
    if (crowded != null) {
      boolean surrounded = isInsideBounds(crowded) || overlapsLabel(crowded);
      if (!surrounded) {
        return false;
      }

      // A crowded node alone is not enough; the penalty also needs both endpoint sides to be
      // unoccupied somewhere along the path.
      if (!allDirectionsBlocked(step)) {
        return false;
      }

      return true;
    }
    return false;
  }

  private boolean crossesEdge(Node free, NodeBounds next) {
    // walks the following records and tests whether one of the main edge's end records lies outside the given bounds
    // while intersecting the free record
    Node edge = graph.nextOf(free);
    if (edge == null) {
      return false;
    }
    // Shrinks the cell by 1e-6 per side, so a cell spanning 0 to 10 becomes 1e-6 to 10 - 1e-6.
    Rectangle inner = new Rectangle(
        // Eliminates edge case where an edge segment exactly follows the node side
        next.getMinX() + 1e-6, next.getMinY() + 1e-6, next.getWidth() - 2e-6, next.getHeight() - 2e-6);
    while (edge != null) {
      boolean mainEdge = isMainEdgeEnd(edge);
      if (mainEdge) {
        Rectangle box = edge.getGeometry().getBounds();
        if (!Geometry.contains(inner, box) && Geometry.intersects(box, free.getGeometry().getBounds())) {
          return true;
        }
      }
      edge = graph.nextOf(edge);
    }
    return false;
  }

  private boolean isMainEdgeEnd(Node edge) {
    Edge item = getContext().getNode();
    // Always false when the request is on an endpoint, which turns off the crossing test.
    return !getContext().getRequest().isOnEndpoint() && (item.getSourceNode() == edge || item.getTargetNode() == edge);
  }

  private boolean allDirectionsBlocked(PathStep step) {
    // walk back along the path and test whether both target sides are occupied
    boolean first = true;
    boolean second = true;
    EdgeLayoutData context = getContext();
    PathStep iter = step;
    // Each flag stays true only while every step walked so far meets its condition. The walk ends
    // once both flags are false or the path start is reached, and the result is true only when
    // both have failed.
    while ((first || second) && iter != null) {
      NodeBounds prev = iter.getNode();
      first &= (context.containsPath(prev) || (leftTarget instanceof Node && prev.getOutgoingRecords().contains((Node) leftTarget)));
      second &= (context.containsSegment(prev) || (rightTarget instanceof Node && prev.getOutgoingRecords().contains((Node) rightTarget)));
      iter = iter.getPrevious();
    }

    return !(first || second);
  }

  private boolean isInsideBounds(Node node) {
    return intersectsNode(bounds, node);
  }

  private boolean intersectsNode(@Nonnull Rectangle space, Node node) {
    // Each side grows by the label gap plus that side's label inset; with gap 2 and left inset 3,
    // a box at x=10 starts at x=5.
    double effectiveLabelGap = this.getConfiguration().getContext().getLabelGap();
    Rectangle nodeBox = node.getGeometry().getBounds();
    InsetsD labelInsets = LabelInsetsCalculator.calculate(this.getConfiguration().getLabelConfig(), node);
    nodeBox = new Rectangle(nodeBox.x - effectiveLabelGap - labelInsets.left, nodeBox.y - effectiveLabelGap - labelInsets.top,
        nodeBox.width + 2 * effectiveLabelGap + labelInsets.left + labelInsets.right,
        nodeBox.height + 2 * effectiveLabelGap + labelInsets.top + labelInsets.bottom);
    return Geometry.intersects(nodeBox, space);
  }

  private boolean overlapsLabel(Node node) {
    // Only visible edge port label sets are tested, and a null or empty list gives false.
    List<LabelSet> labelItems = labels.getVisibleEdgePorts(false);
    if (labelItems != null && labelItems.size() > 0) {
      Rectangle box = node.getGeometry().getBounds();
      for (LabelSet item : labelItems) {
        if (Geometry.overlaps(box, labels.computeBounds(item, false))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Scans the next cell's records, skipping blocked ones and those the current cell already
   * reaches. A record that is also incoming to the current cell is returned only when the left
   * target is incoming too and the next cell has more than one record.
   */
  private Node findFreeNode(ArrayList<Node> prev, ArrayList<Node> node, List<Node> incoming) {
    for (int x = 0; x < node.size(); x++) {
      Node inc = node.get(x);
      if (graph.isBlocked(inc) || prev.contains(inc)) {
        continue;
      }

      if (incoming.contains(inc)) {
        if (leftTarget instanceof Node && incoming.contains((Node) leftTarget) && node.size() > 1) {
          return inc;
        }
      } else

      {
        return inc;
      }
    }
    return null;
  }

  /**
   * Returns the first record of the first list that is unblocked and absent from both other lists,
   * or null if there is none.
   */
  private Node findFallbackNode(ArrayList<Node> node, ArrayList<Node> prev, List<Node> outgoing) {
    for (int x = 0; x < node.size(); x++) {
      Node inc = node.get(x);
      if (graph.isBlocked(inc) || prev.contains(inc) || outgoing.contains(inc)) {
        continue;
      }
      return inc;
    }
    return null;
  }

  /**
   * Builds a fresh list of the cell's outgoing records in their original order, dropping blocked
   * ones, so callers can search it without altering the cell's own list.
   */
  private ArrayList<Node> collectNodes(NodeBounds t) {
    List<Node> nodes = t.getOutgoingRecords();
    ArrayList<Node> outgoing = new ArrayList<Node>();
    for (int j = 0; j < nodes.size(); j++) {
      Node inc = nodes.get(j);
      if (graph.isBlocked(inc)) {
        continue;
      }
      outgoing.add(inc);
    }
    return outgoing;
  }
}
