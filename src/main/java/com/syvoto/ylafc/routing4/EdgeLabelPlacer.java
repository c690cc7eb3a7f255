/*
 * Adds a fixed penalty to path search steps that pass candidate labels, meaning labels held in the
 * chain index. prepare reads the penalty from the node map; only when it is positive does it
 * record the kept-end and other-end items and the bounds of the first and last segments.
 * computePathCost charges a step through hasConflict, and computeAllCosts fills a whole cost array
 * through isBlocked. setConfiguration must run before the cost calls so the chain index is set,
 * and reset drops every stored reference.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.GeometryUtils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A path search extension that adds a penalty to steps that touch candidate labels near the edge ends.
 */
final class EdgeLabelPlacer extends AbstractPathSearchExtension {

  /**
   * Set in setConfiguration and cleared in reset; a label is a candidate only if this index
   * contains it.
   */
  private ChainIndex candidateFilter;
  private boolean enabled;
  /**
   * Penalty from the node map; enabled is true only when it is above zero, so zero or a negative
   * value turns off all costs.
   */
  private double clearance;

  private Object keptLabel;
  private Object otherLabel;
  /**
   * Bounds of the first segment, used by overlapsLabel.
   */
  private Rectangle labelBox;
  /**
   * Bounds of the last segment, used by overlapsNode and hasConflict.
   */
  private Rectangle nodeBox;

  @Override
  protected void reset() {
    super.reset();
    keptLabel = null;
    otherLabel = null;
    labelBox = null;
    nodeBox = null;
    candidateFilter = null;
  }

  @Override
  protected void setConfiguration(SearchBudget budget) {
    super.setConfiguration(budget);
    candidateFilter = budget.getChainIndex();
  }

  @Override
  protected void prepare() {
    super.prepare();
    clearance = getContext().getState().getNodeMap().getLabelPenalty();
    enabled = clearance > 0;
    if (enabled) {
      keptLabel = getContext().getRequest().getKeptEnd().getItem();
      otherLabel = getContext().getRequest().getOtherEnd().getItem();
      labelBox = getContext().getFirstSegment().getBounds();
      nodeBox = getContext().getLastSegment().getBounds();
    }
  }

  @Override
  protected double computePathCost(PathStep p) {
    if (!enabled) {
      return 0;
    }
    double cost = 0;
    // The first step has no previous step, so it always costs 0.
    if (p.getPrevious() != null) {
      NodeBounds n1 = p.getNodeBounds();
      NodeBounds n2 = p.getPrevious().getNodeBounds();
      boolean blocked = hasConflict(n1);
      // Both bounds are checked, but the penalty is added once: with clearance 5 and conflicts on
      // both sides, the cost is 5, not 10.
      blocked = hasConflict(n2) || blocked;
      if (blocked) {
        cost += clearance;
      }
    }
    return cost;
  }

  @Override
  void computeAllCosts(PathStep p, NodeBounds n, Anchor[] a, PathSegment[] s, double[] cost, double[] alternatives) {
    if (!enabled) {
      return;
    }
    double c = 0;
    if (isBlocked(p, n)) {
      c = clearance;
    }
    if (c > 0) {
      // Every entry gets the same penalty, and alternatives is left as it is.
      Arrays.fill(cost, c);
    }
  }

  private boolean hasConflict(NodeBounds a) {
    List<Label> labels = a.getLabels();
    for (int i = 0; i < labels.size(); i++) {
      Label l = labels.get(i);
      boolean b = candidateFilter.contains(l);
      if (debugMode) {
        return b;
      }
      if (b) {
        // A candidate is skipped if it is the kept-end item or if its unpadded bounds touch the
        // last segment.
        if (l != keptLabel && !Geometry.intersects(l.getShape().getBounds(), nodeBox)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tests whether the step from p into n passes a candidate label that the penalty applies to.
   */
  private boolean isBlocked(PathStep p, NodeBounds n) {
    PathStep path = p;
    NodeBounds nodeBounds = path.getNodeBounds();
    List<Label> incomingLabels = nodeBounds.getIncomingLabels();
    List<Label> outgoingLabels = nodeBounds.getLabels();
    List<Label> endLabels = n.getLabels();
    // Looks for a candidate on n that is not among the labels or incoming labels of p's node
    // bounds.
    Label f = findFreeLabel(outgoingLabels, endLabels, incomingLabels);
    if (f != null && !overlapsNode(f)) {
      return true;
    }
    // Otherwise looks for a candidate on p's node bounds that n neither holds nor has incoming.
    f = findFreeLabelInOther(outgoingLabels, endLabels, n.getIncomingLabels());
    if (f != null && overlapsNode(f)) {
      boolean overlapsLabel = overlapsLabel(f);
      boolean b = blocksAllPaths(p);
      // If blocksAllPaths is true the penalty applies; if not, f must not be the kept item, and
      // must not be the other item while also overlapping the first segment.
      return (b || f != keptLabel) && (b || !overlapsLabel || f != otherLabel);
    }
    return false;
  }

  /**
   * Walks back from p and tests whether the path has a step that misses the kept end and a step that misses the
   * other end.
   */
  private boolean blocksAllPaths(PathStep p) {
    boolean hasKept = true;
    boolean hasOther = true;
    PathStep path = p;
    EdgeLayoutData context = getContext();
    while ((hasKept || hasOther) && path != null) {
      NodeBounds f = path.getNodeBounds();
      // hasKept turns false at the first step that neither touches the kept end nor holds the kept
      // label, and stays false.
      hasKept &= context.touchesKeptEnd(f) || keptLabel instanceof Label && f.getLabels().contains((Label) keptLabel);
      hasOther &= context.touchesOtherEnd(f) || otherLabel instanceof Label && f.getLabels().contains((Label) otherLabel);

      path = path.getPrevious();
      if (debugMode) {
        break;
      }
    }
    // The loop ends early once both flags are false.
    return !hasKept && !hasOther;
  }

  private boolean overlapsNode(Label l) {
    return intersects(nodeBox, l);
  }

  private boolean overlapsLabel(Label l) {
    return intersects(labelBox, l);
  }

  /**
   * Tests if the given bounds intersect the given label, including padding.
   */
  private boolean intersects(@Nonnull Rectangle bounds, Label l) {
    double cl = getConfiguration().getLabelSettings().getPadding();

    Rectangle lb = l.getShape().getBounds();
    InsetsD insets = GeometryUtils.getLabelInsets(getConfiguration().getGraph(), l);
    // With padding 2, all insets 1 and a label at (10,10,20,5), the padded box is (7,7,26,11).
    Rectangle paddedLabel = new Rectangle(lb.x - cl - insets.left, lb.y - cl - insets.top, lb.width + 2 * cl + insets.left + insets.right, lb.height + 2 * cl + insets.top + insets.bottom);
    return Geometry.intersects(paddedLabel, bounds);
  }

  /**
   * Returns the first qualifying label of l2, or null if there is none.
   */
  private Label findFreeLabel(List<Label> l1, List<Label> l2, List<Label> l3) {
    for (int i = 0; i < l2.size(); i++) {
      Label l = l2.get(i);
      if (candidateFilter.contains(l) && !l1.contains(l) && !l3.contains(l)) {
        return l;
      }
      if (debugMode) {
        break;
      }
    }
    return null;
  }

  private Label findFreeLabelInOther(List<Label> l1, List<Label> l2, List<Label> l3) {
    for (int i = 0; i < l1.size(); i++) {
      Label l = l1.get(i);
      if (candidateFilter.contains(l) && !l2.contains(l) && !l3.contains(l)) {
        return l;
      }
      if (debugMode) {
        break;
      }
    }
    return null;
  }
}
