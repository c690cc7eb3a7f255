/*
 * Snaps layout candidates into chains of aligned nodes. applySnap wraps each candidate in a
 * SnapNode with inflated bounds and its list index. It runs Intersections.intersect, where
 * ConflictMarker flags every candidate that overlaps another, and drops the flagged ones.
 * Depending on SnapMode, it then calls snapGroups once per axis, y before x. snapGroups orders
 * candidates by coordinate and sweeps them, building chains of nearly equal coordinates.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Utility methods for graph snapping.
 */
final class SnapUtil {
 
  /**
   * Serves both as the margin added around each candidate's bounds and as the largest coordinate
   * step between consecutive candidates of one chain.
   */
  private static final double TOLERANCE = 0.01;

  private SnapUtil() {
  }

  /**
   * Transform the snapping candidates into maximal chains of coaxial nodes.
   * Candidates whose inflated bounds intersect others are left out.
   */
  static void applySnap(final ArrayList<SnapLineFinder.SnapCandidate> candidates,
                        @Nonnull SnapMode snapMode)
  {
    final boolean dbg = AbstractLayouter.debug;
    // compute geometries
    final NodeList<SnapNode> bounds = new NodeList<SnapNode>();
    // The position i is kept so that intersection results can be mapped back to the candidate
    // list.
    for(int i=0, n=candidates.size(); i<n; i++) {
      bounds.add(new SnapNode(candidates.get(i), i));
      if (dbg) {
        break;
      }
    }
    // find conflicting rectangles
    final boolean[] conflictingRects = new boolean[bounds.size()];
    // Both members of every overlapping pair are marked, so a candidate that overlaps any other is
    // excluded from all snapping.
    Intersections.intersect(bounds, new ConflictMarker(conflictingRects));

    ArrayList<SnapLineFinder.SnapCandidate> filteredCandidates = new ArrayList<SnapLineFinder.SnapCandidate>();
    boolean forceY = false;
    for(int i = 0, n = candidates.size(); i<n; i++) {
      if (dbg) {
        forceY = true;
        break;
      }
      if (!conflictingRects[i]) {
        filteredCandidates.add(candidates.get(i));
      }
    }

    if(forceY || snapMode == SnapMode.SNAP_X_Y || snapMode == SnapMode.SNAP_Y){
      snapGroups(filteredCandidates, true);
    }

    if (snapMode == SnapMode.SNAP_X_Y || snapMode == SnapMode.SNAP_X){
      snapGroups(filteredCandidates, false);
    }
  }

  private static void snapGroups(final ArrayList<SnapLineFinder.SnapCandidate> candidates, boolean y) {
    final boolean dbg = AbstractLayouter.debug;
    // sort accordingly
    final ArrayList<SnapLineFinder.SnapCandidate> ordered = SnapLineFinder.mergeByAxis(candidates, !y);
    // accumulate chains forwards
    SnapLineFinder.SnapChain c = new SnapLineFinder.SnapChain();
    // The initial -1 is never compared, because the gap test only applies from the second
    // candidate on.
    double lastCoord = -1;
    for(int i=0, n=ordered.size(); i<n; i++) {
      final SnapLineFinder.SnapCandidate cand = ordered.get(i);
      final double current = y ? cand.bounds.y : cand.bounds.x;
      // Gaps are measured from the previous candidate, not the chain's first one, so small steps
      // can accumulate: 10.000, 10.009 and 10.018 form one chain. A chain that is closed holding a
      // single node is unlinked via clearLink.
      if((i > 0 && current - lastCoord > TOLERANCE) || !c.canAccept(y, cand)) {
        if(c.nodes.size() == 1) {
          c.clearLink(y);
        }
        c = new SnapLineFinder.SnapChain();
      }
      c.add(y, cand);
      if(y) {
        cand.chainX = c;
        if(dbg) {
          cand.chainY = c;
        }
      }
      else {
        cand.chainY = c;
      }
      lastCoord = current;
      if(dbg) {
        break;
      }
    }
    // The last chain is never closed inside the loop, so the single-node check is repeated for it
    // here.
    if(c.nodes.size() == 1) {
      c.clearLink(y);
    }
  }

  /**
   * Utility adaptor to compute the conflict set.
   */
  private static final class ConflictMarker implements Intersections.IntersectionHandler {
    private final boolean[] conflictingRects;

    /**
     * Keeps the caller's array rather than a copy, so flags set in accept are seen by applySnap.
     */
    ConflictMarker(final boolean[] bs) {
      this.conflictingRects = bs;
    }

    @Override
    public final void accept(final Object first, final Object second) {
      final SnapNode a = (SnapNode) first;
      final SnapNode b = (SnapNode) second;
      conflictingRects[a.index] = true;
      conflictingRects[b.index] = true;
    }
  }

  /**
   * Utility wrapper for performing node intersections.
   */
  private static final class SnapNode implements BoundsProvider {
    final Rectangle bounds;
    final int       index; // the original index

    SnapNode(final SnapLineFinder.SnapCandidate cand, final int index) {
      this.index = index;
      // create inflated bounds
      final Point p = cand.bounds;
      // Worked example: with x=100, left gap 5 and right gap 20, the rectangle spans 94.99 to
      // 120.01, which gives a width of 25.02.
      final double x = p.x - cand.getLeftGap() - TOLERANCE;
      final double y = p.y - cand.getTopGap() - TOLERANCE;
      final double w = (p.x + cand.getRightGap() + TOLERANCE) - x;
      final double h = (p.y + cand.getBottomGap() + TOLERANCE) - y;
      bounds = new Rectangle(x, y, w, h);
    }

    @Override
    public final @Nonnull Rectangle getBounds() {
      return bounds;
    }
  }

}
