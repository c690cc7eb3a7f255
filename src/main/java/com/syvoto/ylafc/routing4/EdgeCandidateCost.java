/*
 * Adds route costs for entering or leaving the node records that a search step's cell lies in,
 * together with a rank-based length term. prepare reads the base cost and spacing from the
 * context's metrics; when the base cost is not positive every cost method returns 0 or leaves its
 * arrays alone. computePathCost and computeAllCosts both reduce to edgeCost, which compares the
 * record lists of two consecutive nodes: entering an unshared record costs the full or a reduced
 * cost, and leaving one costs only at a terminal step that overlaps the last segment or a label
 * and fails both containment checks. Records marked in the chain index from setConfiguration are
 * ignored.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Node;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

final class EdgeCandidateCost extends AbstractPathSearchExtension {
  /**
   * Padding added on each side of a node's bounds before the intersection test, so boxes that only
   * touch still count.
   */
  private static final double EPSILON = 1e-06;
  private double edgeCost;
  private double reducedCost;
  private Rectangle nodeBox;

  private ChainIndex chainIndex;
  private boolean enabled;

  @Override
  protected void reset() {
    super.reset();
    nodeBox = null;
    chainIndex = null;
  }

  @Override
  protected void setConfiguration(final SearchBudget configuration) {
    super.setConfiguration(configuration);
    chainIndex = configuration.getSettings();
  }

  @Override
  protected void prepare() {
    super.prepare();
    // Example: base cost 10 with spacing 1 gives a reduced cost of min(10, 4*1+1) = 5; with
    // spacing 3 it is min(10, 13) = 10.
    edgeCost = getContext().getState().getMetrics().getBaseCost();
    reducedCost = Math.min(edgeCost, 4 * getContext().getState().getMetrics().getSpacing() + 1);
    // nodeBox is set only when enabled, and only enabled runs reach the code that reads it.
    enabled = edgeCost > 0;
    if (enabled) {
      nodeBox = getContext().getLastSegment().getBounds();
    }
  }

  @Override
  protected double computePathCost(final PathStep path) {
    if (!enabled) {
      return 0;
    }

    double sum = 0;
    // A first step has no previous node, so it adds no cost.
    if (path.getPrevious() != null) {
      NodeBounds node = path.getNode();
      List<Node> lastRecords = path.getPrevious().getNode().getIncomingRecords();
      List<Node> recordList = node.getIncomingRecords();

      sum += edgeCost(path.getPrevious(), lastRecords, recordList);
    }
    return sum;
  }

  @Override
  void computeAllCosts(final PathStep path, final NodeBounds node, final Anchor[] bends, final PathSegment[] options, final double[] fixedCosts, final double[] variableCosts) {
    if (!enabled) {
      return;
    }
    // One cost for the move from the path's node into the candidate node, given to every option
    // alike; when it is 0 the fixed costs are left as they were.
    double sum = cost(path, node);
    if (sum > 0) {
      Arrays.fill(fixedCosts, sum);
    }
  }

  @Override
  protected double computeLength(final PathStep path) {
    EdgeLayoutData context = getContext();
    SearchState layout = context.getLayout();

    double sum = 0;
    // Counts only nodes outside the context's segment that have a rank, and only when the base
    // cost is at least both the minimum and maximum length; example: base cost 5 and rank 3 give
    // 15.
    if (!context.containsSegment(path.getNode()) && layout.hasRank(path.getNode())) {
      EdgeMetrics metrics = context.getState().getMetrics();

      if (edgeCost >= metrics.getMinLength() && edgeCost >= metrics.getMaxLength()) {
        int ni = layout.getRank(path.getNode());
        sum = edgeCost * ni;
      }
    }
    return sum;
  }

  private double cost(final PathStep path, final NodeBounds node) {
    return edgeCost(path, path.getNode().getIncomingRecords(), node.getIncomingRecords());
  }

  private double edgeCost(final PathStep path, final List<Node> last, final List<Node> record) {
    // When the layout's addBlocked check succeeds for the next node's records, the move costs
    // nothing.
    if (getContext().getLayout().addBlocked(record)) {
      return 0;
    }

    // a record of the next node that the previous node does not share
    Node ignore = firstCandidate(last, record);
    // At a terminal step, entering the endpoint element itself is free; any other newly entered
    // record is charged.
    if (ignore != null && (!path.isTerminal() || !ignore.equals(getContext().getRequest().getEndpointInfo().getElement()))) {
      if (!coversLabel(ignore)) {
        return edgeCost;
      }
      // A record that covers a visible edge label costs nothing when the request has exactly one
      // edge, and the reduced cost otherwise.
      return getContext().getRequest().getEdgeState().getEdges(false).size() == 1 ? 0 : reducedCost;
    }
    // a record of the previous node that the next node does not share
    Node last2 = firstOther(last, record);
    if (last2 != null) {
      // Leaving a record counts only at a terminal step, and only if that record overlaps the last
      // segment's bounds or covers a label.
      boolean critical = (path.isTerminal() && (overlapsNode(last2) || coversLabel(last2)));
      if (!critical) {
        return 0;
      }
      if (!hasConflict(path)) {
        return 0;
      }
      return edgeCost;
    }
    return 0;
  }

  // walks back along the path while any step is still contained;
  // a conflict exists when both containment checks have failed
  private boolean hasConflict(final PathStep path) {
    boolean pathExists = true;
    boolean anchorsExist = true;
    PathStep step = path;
    // Both flags are ANDed over the steps, so the walk ends as soon as both have turned false or
    // the start is passed; the result is true only if some step is outside the path and some step
    // is outside the segment.
    while (pathExists | anchorsExist) {
      if (step == null) {
        break;
      }
      pathExists &= getContext().containsPath(step.getNode());
      anchorsExist &= getContext().containsSegment(step.getNode());
      step = step.getPrevious();
      if (AbstractPathSearchExtension.debugMode) {
        break;
      }
    }
    return !pathExists && !anchorsExist;
  }

  private boolean overlapsNode(final Node node) {
    return intersects(nodeBox, node);
  }

  private boolean coversLabel(final Node node) {
    EdgeLayoutState edgeState = getContext().getRequest().getEdgeState();
    List<LabelSet> labels = edgeState.getVisibleEdgePorts(false);
    if (labels != null) {
      if (labels.size() > 0) {
        Rectangle box = node.getLayout().getBounds();
        for (LabelSet label : labels) {
          boolean overlaps = Geometry.overlaps(box, edgeState.computeBounds(label, false));
          if (AbstractPathSearchExtension.debugMode) {
            return overlaps;
          }
          if (overlaps) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private boolean intersects(@Nonnull final Rectangle box, final Node node) {
    Rectangle pad = node.getLayout().getBounds();
    // Example: bounds at x 10 with width 5 become x 9.999999 with width 5.000002.
    Rectangle padded = new Rectangle(pad.x - EPSILON, pad.y - EPSILON, pad.width + 2 * EPSILON, pad.height + 2 * EPSILON);
    return Geometry.intersects(padded, box);
  }

  private Node firstCandidate(final List<Node> last, final List<Node> record) {
    for (int i = 0; i < record.size(); i++) {
      Node r = record.get(i);
      // Marked records are skipped; a shared record still counts when the source element is a
      // different record that both nodes share.
      if (!chainIndex.isMarked(r)) {
        if (!last.contains(r)) {
          return r;
        }
        else {
          Object source = getContext().getRequest().getSourceInfo().getElement();
          if (r != source && source instanceof Node && last.contains((Node) source)) {
            return r;
          }
        }
      }
      if (AbstractPathSearchExtension.debugMode) {
        return null;
      }
    }
    return null;
  }

  private Node firstOther(final List<Node> last, final List<Node> record) {
    for (int i = 0; i < last.size(); i++) {
      Node r = last.get(i);
      // Returns the first unmarked record of the previous node that the next node does not share,
      // or null.
      if (!chainIndex.isMarked(r) && !record.contains(r)) {
        return r;
      }
      if (AbstractPathSearchExtension.debugMode) {
        return null;
      }
    }
    return null;
  }
}
