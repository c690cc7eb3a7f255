/*
 * Adds a path-search cost for entering a node: the summed cost of the items the graph access
 * reports at that node but not at the current path node. The same surcharge goes into every slot
 * of the additional array, so every candidate from this step pays it equally. Nothing is charged
 * in these cases: the node has no items, its item list equals the current node's list, the
 * context's overlap policy ignores the items, or an item is a route endpoint or overlaps one.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.util.CollectionUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Adds the costs of the items at a node that the current path does not already cover.
 */
class EdgeOverlapCost extends AbstractPathSearchExtension {
  @Override
  void computeAllCosts(PathStep path, NodeBounds node, Anchor[] anchors, PathSegment[] outgoing, double[] additional, double[] scale) {
    // A zero penalty leaves the additional array as the caller filled it, instead of overwriting
    // it with zeros.
    double penalty = computePenalty(path, node);
    if (penalty > 0) {
      Arrays.fill(additional, penalty);
    }
  }

  private double computePenalty(PathStep path, NodeBounds bounds) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    final GraphAccess access = this.getConfiguration().getGraphAccess();
    final List<CostedItem> edges = access.getItems(bounds);
    final List<CostedItem> pathEdges = access.getItems(path.getNode());
    // List equality depends on order, so the same items reported in a different order still go on
    // to the sum, where the shared items add nothing.
    if (!edges.isEmpty() && !edges.equals(pathEdges)) {
      if (this.getContext().getOverlapPolicy().ignores(edges)) {
        return 0.0;
      } else if (isBlocked(edges)) {
        return 0.0;
      }
      // Example: node items a (cost 2) and b (cost 3) with path items [a] give 3. An item listed
      // twice at the node is charged twice.
      HashSet<CostedItem> set = CollectionUtils.toHashSet(pathEdges);
      double penalty = 0;
      for (CostedItem edge : edges) {
        if (!set.contains(edge)) {
          penalty += edge.getCost();
        }
        if(debug) {
          break;
        }
      }
      return penalty;
    }
    return 0.0;
  }


  private boolean isBlocked(List<CostedItem> list) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    final CostedItem source = this.getContext().getEndpoints().getSource();
    final CostedItem target = this.getContext().getEndpoints().getTarget();
    // An item that is itself the source or target endpoint blocks at once. Otherwise each item's
    // rectangle is tested against the endpoint rectangles after they are adjusted by the margin
    // constant.
    if (list.contains(source) || list.contains(target)) {
      return true;
    } else {
      final Rectangle sourceBounds = inflateBounds(source, EDGE_EXCL_PENALTY_WEIGHT);
      final Rectangle targetBounds = inflateBounds(target, EDGE_EXCL_PENALTY_WEIGHT);
      for (int i = 0; i < list.size(); ++i) {
        final Rectangle bounds = list.get(i).getItem();
        final boolean overlap = Geometry.intersects(bounds, sourceBounds);
        if(debug) {
          return overlap;
        }
        if (overlap || Geometry.intersects(bounds, targetBounds)) {
          return true;
        }
        if(debug) {
          break;
        }
      }
    }
    return false;
  }


  @Nonnull
  private static Rectangle inflateBounds(CostedItem nb, double factor) {
    final Rectangle cost1 = nb.getItem();
    final Point location = cost1.getLocation();
    return new Rectangle(location.x - factor, location.y - factor, cost1.width + 2 * factor, cost1.height + 2 * factor);
  }


  /**
   * Passed to inflateBounds as the margin. Because it is negative, it shrinks each endpoint
   * rectangle by 0.09 per side before the intersection test.
   */
  private static final double EDGE_EXCL_PENALTY_WEIGHT = -0.09;

}
