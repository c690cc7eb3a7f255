package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.ListUtils2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups nodes into snap lines along the X and Y axis.
 *
 * <p>First a seed line per axis is built around the middle of the node list
 * ({@link #buildBoundaryGroups}). Then four sweeps ({@link SnapSweep}), two per axis,
 * walk outward from the middle and collect nodes into lines. A line ends when the next
 * node is too far away, belongs to another {@link Layer} or carries a conflicting snap index.
 *
 * <h4>Output</h4>
 * <ul>
 *   <li>{@code xLines} — X snap lines, sorted and renumbered by their line index</li>
 *   <li>{@code yLines} — Y snap lines, sorted and renumbered by their line index</li>
 *   <li>{@code nodes} — the list of candidates the finder was created with</li>
 * </ul>
 *
 * <h4>Constraints</h4>
 * <ul>
 *   <li>Each SnapCandidate carries its own {@link Layer}, {@link Rectangle} and {@link Point}.</li>
 *   <li>Nodes of different layers never share a SnapLine.</li>
 * </ul>
 */
final class SnapLineFinder {

  /** Distance within which nodes are grouped onto one line. */
  private final double snapDistance;

  private final GraphHelper graph;
  private final ArrayList<SnapCandidate> nodes;

  /** Tolerance used when comparing extents. */
  private static final double EPSILON = 0.01;

  /** Collected X snap lines. */
  private final ArrayList<SnapLine> xSnapLines;
  /** Collected Y snap lines. */
  private final ArrayList<SnapLine> ySnapLines;

  private final SnapMode snapMode;

  SnapLineFinder( ArrayList<SnapCandidate> nodes, double snapDistance, @Nonnull SnapMode snapMode, GraphHelper graph ) {
    this.graph = graph;
    this.nodes = nodes;
    this.snapDistance = snapDistance;
    this.xSnapLines = new ArrayList<>();
    this.ySnapLines = new ArrayList<>();
    this.snapMode = snapMode;
  }

  /**
   * Wrapper for returning snap lines, and nodes they are used on.
   */
  static final class SnapResult {
    ArrayList<SnapLine> yLines = new ArrayList<>();
    ArrayList<SnapLine> xLines = new ArrayList<>();
    ArrayList<SnapCandidate> nodes = new ArrayList<>();

    public SnapResult() {
    }

    public SnapResult( ArrayList<SnapLine> yLines, ArrayList<SnapLine> xLines, ArrayList<SnapCandidate> nodes ) {
      this.yLines = yLines;
      this.xLines = xLines;
      this.nodes = nodes;
    }
  }

  /**
   * Runs the sweep algorithm and returns the three result lists.
   * First computes the seed lines via buildBoundaryGroups,
   * then sweeps outward from the center.
   *
   * @return SnapResult with xLines, yLines and nodes; empty when the graph reports a cancellation
   */
  final SnapResult computeSnapLines() {
    final boolean isDebug = AbstractLayouter.debug;
    ArrayList<SnapCandidate> xAxisNodes = candidatesFor(true);
    ArrayList<SnapCandidate> yAxisNodes = candidatesFor(false);

    SnapLine[] centerLines = buildBoundaryGroups(xAxisNodes, yAxisNodes);

    SnapSweep upwardXSweep = new SnapSweep(this, true, false);
    SnapSweep upwardYSweep = new SnapSweep(this, false, false);
    SnapSweep downwardXSweep = new SnapSweep(this, true, true);
    SnapSweep downwardYSweep = new SnapSweep(this, false, true);

    SnapSweep[] sweeps = new SnapSweep[]{downwardXSweep, downwardYSweep, upwardXSweep, upwardYSweep};
    int center = nodes.size() / 2;
    // The middle node itself goes to the seed lines, so the sweeps start one step to either side.
    // With 5 nodes, center is 2; the downward sweeps start at 1 and the upward sweeps at 3.
    int[] sweepPositions = new int[]{center - 1, center - 1, center + 1, center + 1};

    int sweepIndex = 0;
    for ( ;; ) {
      // Slot 2 walks the Y candidates and slot 3 the X candidates. An axis that is switched off
      // has an empty list, so its slots count as finished at once. Slots that are done keep
      // moving, but collectGroup ignores out-of-range positions.
      if ( sweepPositions[0] < 0 && sweepPositions[1] < 0 && sweepPositions[2] >= yAxisNodes.size() && sweepPositions[3] >= xAxisNodes.size() ) {
        break;
      }

      // A cancelled run returns no lines, but nodes already marked keep the flags and provisional
      // indices set by mark.
      if ( graph.isCancelled() ) {
        return new SnapResult();
      }

      // even slots hold the horizontal sweeps, which work on the Y candidates and produce Y lines
      boolean isXAxis = sweepIndex % 2 == 0;
      SnapSweep activeSweep = sweeps[sweepIndex];
      collectGroup( activeSweep, sweepPositions[sweepIndex], isXAxis ? yAxisNodes : xAxisNodes, isXAxis ? ySnapLines : xSnapLines );

      if ( sweepIndex < 2 ) {
        --sweepPositions[sweepIndex];
        if ( isDebug )++sweepPositions[sweepIndex];
      }
      else {
        ++sweepPositions[sweepIndex];
      }

      sweepIndex = (sweepIndex + 1) % 4;
      if ( isDebug ) break;
    }

    Comparator<SnapLine> indexCmp = (a, b) -> Comparators.compareInts(a.index, b.index);

    if ( snapMode == SnapMode.SNAP_X_Y || snapMode == SnapMode.SNAP_X ) {
      // Sweeps built with horizontal false produce X lines. Their last open group is flushed here,
      // because collectGroup only emits a group when a node fails to join.
      addIfNotEmpty(xSnapLines, upwardYSweep);
      addIfNotEmpty(xSnapLines, downwardYSweep);
      if ( !centerLines[1].members.isEmpty() )
        xSnapLines.add(centerLines[1]);
      Collections2.sort(xSnapLines, indexCmp);
      // Example: lines with indices -2, -1, 0, 1, 2 become 0 to 4.
      assignLineIndices(xSnapLines, true);
    }

    if ( snapMode == SnapMode.SNAP_X_Y || snapMode == SnapMode.SNAP_Y ) {
      addIfNotEmpty(ySnapLines, upwardXSweep);
      addIfNotEmpty(ySnapLines, downwardXSweep);
      if ( !centerLines[0].members.isEmpty() )
        ySnapLines.add(centerLines[0]);
      Collections2.sort(ySnapLines, indexCmp);
      assignLineIndices(ySnapLines, false);
    }

    return new SnapResult(ySnapLines, xSnapLines, nodes);
  }

  /**
   * Returns the list of nodes the finder should sweep along an axis.
   * Honors the current snap mode:
   * {@link SnapMode#SNAP_X} → X snap lines only;
   * {@link SnapMode#SNAP_Y} → Y snap lines only;
   * {@link SnapMode#SNAP_X_Y} → both.
   * Off-mode axes return an empty list so the finder produces no
   * lines on that axis.
   *
   * @param forX whether the X axis is requested
   * @return merged sorted list of nodes, or empty when {@code forX}
   *         describes an axis not currently snappable
   * @see #mergeByAxis(ArrayList, boolean)
   */

  private ArrayList<SnapCandidate> candidatesFor( boolean forX ) {
    if ( forX && (snapMode == SnapMode.SNAP_X || snapMode == SnapMode.SNAP_X_Y) ) {
      return mergeByAxis(nodes, true);
    }
    if ( !forX && (snapMode == SnapMode.SNAP_Y || snapMode == SnapMode.SNAP_X_Y) ) {
      return mergeByAxis(nodes, false);
    }
    return new ArrayList<>();
  }

  /**
   * Splits the nodes into those that carry a snap index on the relevant axis
   * and the rest, sorts both parts and merges them by their coordinate.
   *
   * <p>For {@code forX} the Y index and the x coordinate are used, otherwise
   * the X index and the y coordinate. Indexed nodes are ordered by index, then
   * by coordinate, then by insertion order; the other nodes by coordinate.
   * During the merge a node without index comes first on equal coordinates.
   *
   * @param classified nodes to split, sort and merge
   * @param forX       {@code true} for the x coordinate and Y index, {@code false} for the y coordinate and X index
   * @return one merged list
   */

  static ArrayList<SnapCandidate> mergeByAxis( ArrayList<SnapCandidate> classified, boolean forX ) {
    ArrayList<SnapCandidate> snapped = new ArrayList<>();
    ArrayList<SnapCandidate> free = new ArrayList<>();
    for ( int i = 0; i < classified.size(); i++ ) {
      SnapCandidate node = classified.get(i);
      if ( forX ? node.hasSnapY() : node.hasSnapX() ) {
        snapped.add(node);
      }
      else {
        free.add(node);
      }
    }

    // indexed nodes: by index, then coordinate, then insertion order
    Collections2.sort(snapped, ( a, b ) -> {
      int ai = forX ? a.getIndexY() : a.getIndexX();
      int bi = forX ? b.getIndexY() : b.getIndexX();
      if ( ai < bi ) return -1;
      if ( ai > bi ) return 1;
      double av = forX ? a.bounds.x : a.bounds.y;
      double bv = forX ? b.bounds.x : b.bounds.y;
      // Equal index and coordinate fall back to insertion order, so the order does not depend on
      // how the input list was arranged.
      if ( av == bv ) return Comparators.compareInts(a.order, b.order);
      return Comparators.compareDoubles(av, bv);
    });
    Collections2.sort(free, ( a, b ) -> {
      double av = forX ? a.bounds.x : a.bounds.y;
      double bv = forX ? b.bounds.x : b.bounds.y;
      return Comparators.compareDoubles(av, bv);
    });

    // When one part is empty, the other sorted part is returned without merging.
    if ( free.size() == 0 ) {
      return snapped;
    }
    if ( snapped.size() == 0 ) {
      return free;
    }

    // merge by coordinate
    ArrayList<SnapCandidate> merged = new ArrayList<>();
    int i = 0;
    int j = 0;
    while ( i < snapped.size() && j < free.size() ) {
      SnapCandidate s = snapped.get(i);
      SnapCandidate f = free.get(j);
      double sv = forX ? s.bounds.x : s.bounds.y;
      double fv = forX ? f.bounds.x : f.bounds.y;
      // Strict < lets an unindexed node win ties. Only the two list heads are compared, so indexed
      // nodes keep their index order relative to each other.
      if ( sv < fv ) {
        merged.add(s);
        ++i;
      }
      else {
        merged.add(f);
        ++j;
      }
    }

    while ( i < snapped.size() ) {
      merged.add(snapped.get(i));
      ++i;
    }

    while ( j < free.size() ) {
      merged.add(free.get(j));
      ++j;
    }

    return merged;
  }

  /**
   * Adds the sweep's accumulated group to the result list if it has at least one node.
   *
   * @param target result list (xSnapLines or ySnapLines)
   * @param sweep  sweep to flush
   */
  private void addIfNotEmpty( ArrayList<SnapLine> target, SnapSweep sweep ) {
    SnapLine flushed = sweep.flushGroup();
    if ( !flushed.members.isEmpty() ) {
      target.add(flushed);
    }
  }

  /**
   * Collects the next snap group from a single sweep. Tries to extend the existing group with the next node.
   * If the node cannot join (layer change, distance, or index conflict), the old group is flushed
   * and the node starts a new one. Nodes that cannot snap on the sweep's axis or are already
   * taken by a sweep on that axis are skipped.
   *
   * @param sweep the sweep to operate on
   * @param index position of the node to check
   * @param list  the sorted node list
   * @param out   result list to append flushed groups to
   */
  private void collectGroup( SnapSweep sweep, int index, ArrayList<SnapCandidate> list, ArrayList<SnapLine> out ) {
    if ( index < 0 || list.size() <= index )
      return;

    SnapCandidate node = list.get(index);
    boolean isXSweep = sweep.horizontal;
    // Skips nodes already taken by any sweep of this kind, including the seed line and the
    // opposite-direction sweep, so no node lands on two lines of one axis.
    if ( node.isSnappable(isXSweep) && (!isXSweep || !node.snappedAlongX) && (isXSweep || !node.snappedAlongY) ) {
      if ( !sweep.tryAdd(node) ) {
        addIfNotEmpty(out, sweep);
        // After the flush the set is empty, so the node opens the new line unless its chain cannot
        // be added as a whole.
        sweep.tryAdd(node);
      }
    }
  }


  /**
   * Collects the node at {@code startIndex} together with its neighbours in the
   * sorted list that lie within half the snap distance along the axis, walking
   * forward and then backward until the first node that is too far away.
   *
   * @param sorted sorted list from {@link #mergeByAxis}
   * @param startIndex index of the seed node
   * @param isXSweep true to compare x coordinates, false for y
   * @return the collected nodes sorted by their distance to the seed node;
   *         {@code sorted} itself when it is empty
   */
  private ArrayList<SnapCandidate> nearbyNodes( ArrayList<SnapCandidate> sorted, int startIndex, boolean isXSweep ) {
    if ( sorted.isEmpty() ) return sorted;

    ArrayList<SnapCandidate> result = new ArrayList<>();
    // startIndex is nodes.size()/2, and mergeByAxis keeps every node, so a non-empty list is long
    // enough.
    SnapCandidate startNode = sorted.get(startIndex);
    result.add(startNode);

    int j = startIndex + 1;

    while ( j < sorted.size() ) {
      SnapCandidate next = sorted.get(j);
      // Half the snap distance on each side, inclusive. With start x 100 and snapDistance 10, the
      // window is [95, 105]. The walk stops at the first node outside it.
      if ( isXSweep && next.bounds.x <= startNode.bounds.x + snapDistance / 2 || !isXSweep && next.bounds.y <= startNode.bounds.y + snapDistance / 2 ) {
        result.add(next);
        ++j;
      }
      else {
        break;
      }
    }

    j = startIndex - 1;

    while ( j >= 0 ) {
      SnapCandidate prev = sorted.get(j);
      if ( !(isXSweep && startNode.bounds.x - snapDistance / 2 <= prev.bounds.x) && !(!isXSweep && startNode.bounds.y - snapDistance / 2 <= prev.bounds.y) ) {
        break;
      }

      result.add(prev);
      --j;
    }

    // Nearest first, with the seed at distance 0 first, so the seed walk tries the closest nodes
    // first.
    Collections2.sort(result, ( a, b ) -> {
      double da = isXSweep ? startNode.bounds.x - a.bounds.x : startNode.bounds.y - a.bounds.y;
      double db = isXSweep ? startNode.bounds.x - b.bounds.x : startNode.bounds.y - b.bounds.y;
      return Comparators.compareDoubles(Math.abs(da), Math.abs(db));
    });

    return result;
  }

  /**
   * Builds the seed line of each axis from the nodes near the middle of the node list.
   * Both node lists are walked in turns; the walk stops as soon as a node of another
   * layer than the one of its line is met.
   *
   * @param xIndexNodes sorted list from {@link #mergeByAxis} for the x coordinate
   * @param yIndexNodes sorted list from {@link #mergeByAxis} for the y coordinate
   * @return the seed line of the horizontal sweep at index 0 and of the vertical sweep at index 1
   */
  private SnapLine[] buildBoundaryGroups( ArrayList<SnapCandidate> xIndexNodes, ArrayList<SnapCandidate> yIndexNodes ) {
    final boolean isDebug = AbstractLayouter.debug;
    int centrIndex = nodes.size() / 2;

    ArrayList<SnapCandidate> xNodes = nearbyNodes(xIndexNodes, centrIndex, true);
    ArrayList<SnapCandidate> yNodes = nearbyNodes(yIndexNodes, centrIndex, false);

    SnapSweep xBoundarySweep = new SnapSweep(this, true, false);
    SnapSweep yBoundarySweep = new SnapSweep(this, false, false);
    // Seed lines take index 0, between the negative downward lines and the positive upward lines.
    xBoundarySweep.nextIndex = 0;
    yBoundarySweep.nextIndex = 0;

    IntervalIndex horizontalIntervals = new IntervalIndex();
    IntervalIndex verticalIntervals = new IntervalIndex();

    int xIndex = 0;
    int yIndex = 0;

    while ( xIndex < xNodes.size() || yIndex < yNodes.size() ) {
      if ( xIndex < xNodes.size() ) {
        SnapCandidate n = xNodes.get(xIndex);
        SnapInterval vInterval = new SnapInterval(n, false);
        boolean inFree = verticalIntervals.hasOverlap(vInterval);
        if ( inFree && n.isSnappable(false) && !n.snappedAlongY ) {
          // A node of a different layer ends the walk for both seed lines, not only for its own.
          if ( yBoundarySweep.currentLayer != null && n.layer != yBoundarySweep.currentLayer ) {
            xIndex = xNodes.size();
            if ( !isDebug ) break;
          }
          yBoundarySweep.tryAdd(n);
        }
        ++xIndex;
      }

      if ( yIndex < yNodes.size() ) {
        SnapCandidate n = yNodes.get(yIndex);
        SnapInterval vInterval = new SnapInterval(n, true);
        boolean inFree = horizontalIntervals.hasOverlap(vInterval);
        if ( inFree && n.isSnappable(true) && !n.snappedAlongX ) {
          if ( xBoundarySweep.currentLayer != null && n.layer != xBoundarySweep.currentLayer ) {
            yIndex = yNodes.size();
            if ( !isDebug ) break;
          }
          xBoundarySweep.tryAdd(n);
        }
        ++yIndex;
      }

      if ( isDebug ) break;
    }

    // Index 0 is the horizontal seed (a Y line) and index 1 the vertical seed (an X line).
    // computeSnapLines relies on this order.
    return new SnapLine[]{xBoundarySweep.flushGroup(), yBoundarySweep.flushGroup()};
  }

  /**
   * Numbers the lines of one axis by their position in the list and stores
   * that number in every member's sweep index for this axis.
   *
   * @param lines sorted lines of one axis
   * @param horizontal {@code true} to set {@code sweepIndexX}, {@code false} for {@code sweepIndexY}
   */
  private void assignLineIndices( ArrayList<SnapLine> lines, boolean horizontal ) {
    // Overwrites the provisional indices that mark wrote during the sweeps with the final position
    // in the sorted list.
    for ( int nextIdx = 0; nextIdx < lines.size(); ++nextIdx ) {
      SnapLine line = lines.get(nextIdx);
      line.index = nextIdx;

      ArrayList<Object> members = line.members;
      for ( int idx = 0; idx < members.size(); ++idx ) {
        SnapCandidate node = (SnapCandidate) members.get(idx);
        if ( horizontal ) {
          node.sweepIndexX = nextIdx;
        }
        else {
          node.sweepIndexY = nextIdx;
        }
      }
    }
  }

  /**
   * Rebuilds the neighbour lists of all line members. The members are visited line
   * by line; the interval of each is laid over the intervals visited so far, which are
   * kept sorted along the axis. Every interval it covers, fully or in part, gets the
   * member as neighbour and is cut back to its uncovered part or removed.
   *
   * @param lines sorted lines of one axis
   * @param horizontal {@code true} for intervals along the x axis, {@code false} for the y axis
   */
  static void linkNeighbors( ArrayList<SnapLine> lines, boolean horizontal ) {
    // Neighbour lists are reset first so they hold only links found in this pass. linkNeighbor
    // skips duplicates.
    for ( int i = 0; i < lines.size(); ++i ) {
      ArrayList<Object> members = lines.get(i).members;
      for ( int j = 0; j < members.size(); ++j ) {
        ((SnapCandidate) members.get(j)).neighbors = new ArrayList<>();
      }
    }

    // Disjoint pieces of earlier members' extents, kept sorted along the axis. Each piece is the
    // part of its member not yet covered by a later member.
    ArrayList<SnapInterval> front = new ArrayList<>();
    for ( int lineIdx = 0; lineIdx < lines.size(); ++lineIdx ) {
      ArrayList<Object> members = lines.get(lineIdx).members;
      for ( int memberIdx = 0; memberIdx < members.size(); ++memberIdx ) {
        SnapInterval interval = new SnapInterval((SnapCandidate) members.get(memberIdx), horizontal);
        // The very first member seeds the front, so front.get(0) below always has an element.
        // Every removal in the loop is paired with an insertion, so the front never empties.
        if ( lineIdx == 0 && memberIdx == 0 ) {
          front.add(interval);
          continue;
        }

        boolean inserted = false;
        int pos = 0;
        SnapInterval current = front.get(pos);
        // skip the intervals ending before the new one starts
        while ( current.end <= interval.start && pos < front.size() - 1 ) {
          ++pos;
          current = front.get(pos);
        }

        // If even the last piece ends at or before the new start, the else branch appends after
        // it. Pieces that only touch the new interval are skipped and get no neighbour link.
        if ( current.end > interval.start ) {
          while ( current.start < interval.end ) {
            byte kind = overlapKind(interval, current);
            // Kind 0: the piece lies inside the new interval and is replaced by it. The new
            // interval is inserted only once; later swallowed pieces are only removed.
            if ( kind == 0 ) {
              current.linkNeighbor(interval);
              front.remove(pos);
              if ( !inserted ) {
                front.add(pos, interval);
                inserted = true;
              }
              else {
                // This offsets the ++pos below, because the removal already moved the next piece
                // to this position.
                --pos;
              }
            }
            else if ( kind == 1 ) {
              current.linkNeighbor(interval);
              // Kind 1: the piece sticks out past the new end and keeps only that uncovered tail.
              // The new interval goes in front of it.
              current.start = interval.end;
              if ( !inserted ) {
                front.add(pos, interval);
                ++pos;
                inserted = true;
              }
            }
            else if ( kind == -1 ) {
              current.linkNeighbor(interval);
              // Kind -1: the piece keeps only its head before the new start. The new interval is
              // inserted after the loop.
              current.end = interval.start;
            }
            else {
              current.linkNeighbor(interval);
              // Kind 2: the piece reaches past both ends and is split in two. Example: front
              // [0,100], new [40,60] gives [0,40], [40,60], [60,100].
              SnapInterval rest = new SnapInterval(current.node, horizontal);
              rest.end = current.end;
              rest.start = interval.end;
              current.end = interval.start;
              if ( !inserted ) {
                ++pos;
                front.add(pos, interval);
                inserted = true;
              }
              ++pos;
              front.add(pos, rest);
            }

            ++pos;
            if ( pos >= front.size() ) {
              break;
            }
            current = front.get(pos);
          }
        }
        else {
          ++pos;
        }

        if ( !inserted ) {
          front.add(pos, interval);
        }
      }
    }
  }

  /**
   * Tells how {@code other} lies relative to {@code interval}:
   * 0 inside it, 1 starting inside it and ending after it,
   * -1 starting before it and ending inside it, 2 reaching past it on both sides.
   */
  private static byte overlapKind( SnapInterval interval, SnapInterval other ) {
    // Example with interval [0,10]: [2,8] gives 0, [5,15] gives 1, [-5,5] gives -1, [-5,15] gives
    // 2.
    if ( other.start >= interval.start ) {
      if ( other.end <= interval.end ) {
        return 0;
      }
      return 1;
    }
    if ( other.end <= interval.end ) {
      return -1;
    }
    return 2;
  }


  /**
   * One group of snap-aligned nodes along a single axis.
   * Holds the members in the sweep's order, the two members
   * reaching furthest away from the line and the assigned line index.
   */
  static final class SnapLine {
    /** All members that fit this sweep group. May be empty. */
    ArrayList<Object> members;

    /** Member reaching furthest toward the bottom (horizontal sweep) or right (vertical sweep). */
    final SnapCandidate first;
    /** Member reaching furthest toward the top (horizontal sweep) or left (vertical sweep). */
    final SnapCandidate last;

    /** Line index; renumbered by the finder once all lines are collected. */
    int index;

    Layer layer;

    SnapLine( ArrayList<Object> members, SnapCandidate first, SnapCandidate last, int index, @Nullable Layer layer ) {
      this.members = members;
      this.first = first;
      this.last = last;
      this.index = index;
      this.layer = layer;
    }
  }

  static abstract class SnapCandidate {
    ArrayList<SnapCandidate> neighbors = new ArrayList<>();

    // snap position of the node
    final Point bounds;
    // bounds of the node
    Rectangle node;
    // set once a sweep of the respective kind has taken this node
    boolean snappedAlongY;
    boolean snappedAlongX;

    // index of the X snap line this node belongs to
    int sweepIndexX;
    // index of the Y snap line this node belongs to
    int sweepIndexY;

    /** Insertion order, used as a final tiebreaker in {@code mergeByAxis}. */
    int order;

    /** Layer this node belongs to; nodes of different layers never share a line. */
    Layer layer;

    /** Axes this node may snap on. */
    SnapMode snapMode;

    /** Chain this node belongs to for horizontal sweeps. */
    SnapChain chainX;
    /** Chain this node belongs to for vertical sweeps. */
    SnapChain chainY;

    /** Sentinel for "not snapped" in index fields. */
    static final int NONE = -1;

    /**
     * Accepts every other node.
     *
     * @param xAxis orientation axis
     * @param other the node to check
     * @return always {@code true}
     */

    protected final boolean accepts( boolean xAxis, SnapCandidate other ) {
      return true;
    }

    SnapCandidate( @Nonnull Rectangle node, @Nonnull Point bounds, @Nonnull Layer layer, @Nonnull SnapMode snapMode, int order ) {
      this.node = node;
      this.bounds = bounds;
      this.layer = layer;
      this.snapMode = snapMode;
      this.order = order;
    }

    /**
     * Returns the layer this node belongs to.
     */
    @Nonnull
    final Layer getLayer() {
      return layer;
    }

    public abstract LayoutNode getShape();

    /** Get snapped sweep line indices. (x,y) */
    public int[] getSnapIndices() {
      return new int[]{NONE, NONE};
    }

    final int getIndexX() {
      return getSnapIndices()[0];
    }

    final int getIndexY() {
      return getSnapIndices()[1];
    }

    final boolean hasSnapX() {
      return getIndexX() != -1;
    }

    final boolean hasSnapY() {
      return getIndexY() != -1;
    }

    final double getRightGap() {
      // Distance from the snap point to the rectangle's far edge: x 20, width 30, snap x 35 gives
      // 15.
      return node.x + node.width - bounds.x;
    }

    final double getLeftGap() {
      return bounds.x - node.x;
    }

    final double getBottomGap() {
      return node.y + node.height - bounds.y;
    }

    final double getTopGap() {
      return bounds.y - node.y;
    }

    public final boolean isSnappable( boolean isXAxis ) {
      // SNAP_Y passes only for isXAxis true, the horizontal sweeps that build Y lines. Any mode
      // other than SNAP_X_Y and SNAP_Y passes only for false.
      return this.snapMode == SnapMode.SNAP_X_Y ? true : this.snapMode == SnapMode.SNAP_Y == isXAxis;
    }
  }

  static final class SnapChain {
    ArrayList<SnapCandidate> nodes;
    int coordinate = -1;

    public SnapChain() {
      nodes = new ArrayList<>();
    }

    final void add( boolean xAxis, SnapCandidate candidate ) {
      // The coordinate follows the last added node, so adding an unindexed node resets it to -1.
      coordinate = xAxis ? candidate.getIndexX() : candidate.getIndexY();
      nodes.add(candidate);
    }

    final boolean canAccept( boolean xAxis, SnapCandidate candidate ) {
      if ( xAxis ) {
        // Accepts when the chain has no index yet, when the candidate has none on this axis, or
        // when the two indices match.
        if ( coordinate == -1 ) {
          return true;
        }

        if ( !candidate.hasSnapX() ) {
          return true;
        }

        if ( candidate.hasSnapX() && coordinate == candidate.getIndexX() ) {
          return true;
        }
      }
      else {
        if ( coordinate == -1 ) {
          return true;
        }

        if ( !candidate.hasSnapY() ) {
          return true;
        }

        if ( candidate.hasSnapY() && coordinate == candidate.getIndexY() ) {
          return true;
        }
      }

      return false;
    }

    final void clearLink( boolean xAxis ) {
      if ( xAxis ) {
        // Clears only the first node's link, not those of the other chain nodes.
        nodes.get(0).chainX = null;
        if ( !AbstractLayouter.debug ) {
          return;
        }
      }
      nodes.get(0).chainY = null;
    }
  }

  /**
   * Extent of a node along one axis: its snap position minus the gap
   * to the near edge up to its snap position plus the gap to the far edge.
   */
  static final class SnapInterval {
    SnapCandidate node;
    double start;
    double end;

    /**
     * Builds an interval from a SnapCandidate bounds and gap.
     * When horizontal is true, the interval spans the X axis,
     * otherwise the Y axis.
     *
     * @param node SnapCandidate with bounds and gaps
     * @param horizontal if true, interval is on the X axis; if false, the Y axis
     */
    SnapInterval( SnapCandidate node, boolean horizontal ) {
      // The interval equals the rectangle's extent: x 20, width 30, snap x 35 gives left gap 15,
      // start 20, end 50.
      this.node = node;
      if ( horizontal ) {
        this.start = node.bounds.x - node.getLeftGap();
        this.end = node.bounds.x + node.getRightGap();
        if ( !AbstractLayouter.debug ) return;
      }
      this.start = node.bounds.y - node.getTopGap();
      this.end = node.bounds.y + node.getBottomGap();
    }

    /**
     * Explicit constructor for subtraction pieces that reference
     * the same SnapCandidate but carry updated start/end values.
     *
     * @param node SnapCandidate
     * @param start new start position
     * @param end new end position
     */
    SnapInterval( SnapCandidate node, double start, double end ) {
      this.node = node;
      this.start = start;
      this.end = end;
    }

    /**
     * Adds the node of {@code blocking} as a neighbor of this interval's node.
     * Duplicate edges are ignored.
     *
     * @param blocking interval whose node becomes a neighbor
     */
    final void linkNeighbor( SnapInterval blocking ) {
      if ( !node.neighbors.contains(blocking.node) ) {
        node.neighbors.add(blocking.node);
      }
    }

    /** Whether this interval fully contains {@code o}. */
    private boolean overlaps( SnapInterval o ) {
      return start <= o.start && end >= o.end;
    }

    /**
     * Removes {@code other} from this interval and returns the
     * uncovered pieces as new intervals. Uses {@link #EPSILON} as
     * a gap so each fragment is a strict subset of the source.
     * <ul>
     *   <li>{@code other} in the middle: two fragments (left + right);</li>
     *   <li>this interval reaches past one side only: one fragment on that side;</li>
     *   <li>otherwise: empty.</li>
     * </ul>
     *
     * @param other interval whose extent should be removed
     * @return new fragment intervals, possibly empty
     */
    final SnapInterval[] subtract( SnapInterval other ) {
      if ( this.overlaps(other) ) {
        // The fragments stay EPSILON away from other: [0,100] minus [40,60] gives [0,39.99] and
        // [60.01,100].
        return new SnapInterval[]{new SnapInterval(node, start, other.start - EPSILON), new SnapInterval(node, other.end + EPSILON, end)};
      }
      else if ( start < other.start ) {
        return new SnapInterval[]{new SnapInterval(node, start, other.start - EPSILON)};
      }
      else if ( end > other.end ) {
        return new SnapInterval[]{new SnapInterval(node, other.end + EPSILON, end)};
      }
      else {
        return new SnapInterval[0];
      }
    }

  }

  /**
   * Intervals keyed so that overlapping intervals compare as equal.
   */
  static final class IntervalIndex {
    TreeMap<SnapInterval, SnapInterval> intervals;

    IntervalIndex() {
      this.intervals = new TreeMap<>(Comparators.wrap(( SnapInterval s, SnapInterval t2 ) -> {
        // Same ordering as the SnapSweep comparator: a start 0 length 10 interval and a start
        // 9.995 interval are ordered, not equal, because 10 < 10.005. So get() finds a stored
        // interval only when the overlap is at least EPSILON or the starts are equal.
        double sStart = s.start;
        double tStart = t2.start;
        if ( sStart == tStart ) return 0;

        double sLen = s.end - s.start;
        double tLen = t2.end - t2.start;
        if ( sStart < tStart ) {
          return sStart + sLen < tStart + EPSILON ? -1 : 0;
        }
        else {
          return tStart + tLen < sStart + EPSILON ? 1 : 0;
        }
      }));
    }

    /**
     * Returns true only when the first lookup finds no stored interval overlapping e; any hit
     * yields false.
     */
    final boolean hasOverlap( SnapInterval e ) {
      SnapInterval a = intervals.get(e);
      // nothing in the index intersects the interval
      if ( a == null ) return true;

      ArrayList<SnapInterval> queue = new ArrayList<>();
      queue.add(e);
      // cut the covered parts away until nothing is left
      while (!queue.isEmpty()) {
        SnapInterval work = ListUtils2.removeLast(queue);
        SnapInterval activeRegion = intervals.get(work);
        if ( activeRegion != null ) {
          SnapInterval[] remaining = work.subtract(activeRegion);
          for ( int i = 0; i < remaining.length; ++i ) {
            queue.add(remaining[i]);
          }
        }
      }

      return false;
    }
  }

  /**
   * Collects nodes into one line at a time while walking in one direction along one axis.
   */
  static final class SnapSweep {
    TreeSet<SnapCandidate> members;
    // coordinate of the node that opened the current line
    double anchor;
    boolean horizontal;
    private final boolean reverse;
    SnapCandidate first;
    SnapCandidate last;
    int nextIndex;
    Layer currentLayer;
    // snap index shared by the members of the current line, -1 if none
    int snapIndex = -1;
    final Comparator<SnapCandidate> comparator;
    private final SnapLineFinder finder;

    SnapSweep( SnapLineFinder finder, boolean horizontal, boolean reverse ) {
      this.finder = finder;
      // nodes whose extents overlap compare as equal
      this.comparator = Comparators.wrap(( SnapCandidate a, SnapCandidate b ) -> {
        // Extents that overlap compare as equal, so TreeSet.add rejects a node whose extent
        // overlaps a member already on the line. A node at x 0 with width 10 and one at x 9.995
        // stay distinct, because 10 < 9.995 + EPSILON; overlaps smaller than EPSILON count as
        // disjoint.
        Rectangle ra = a.node;
        Rectangle rb = b.node;
        double aStart = this.horizontal ? ra.x : ra.y;
        double bStart = this.horizontal ? rb.x : rb.y;
        if ( aStart == bStart ) {
          return 0;
        }
        double aLen = this.horizontal ? ra.width : ra.height;
        double bLen = this.horizontal ? rb.width : rb.height;
        if ( aStart < bStart ) {
          return aStart + aLen < bStart + EPSILON ? -1 : 0;
        }
        return bStart + bLen < aStart + EPSILON ? 1 : 0;
      });
      this.members = new TreeSet<>(comparator);
      this.horizontal = horizontal;
      this.reverse = reverse;
      // Forward sweeps number their lines from 1 and reverse sweeps from -1. The seed lines get 0,
      // so after sorting by index the lines lie in order along the axis.
      this.nextIndex = reverse ? -1 : 1;
    }

    /**
     * Adds all nodes of a chain; on failure the nodes added so far are removed again.
     */
    final boolean tryAddChain( SnapChain chain ) {
      int maxIndex = -1;
      boolean empty = members.isEmpty();
      for ( int i = 0; i < chain.nodes.size(); ++i ) {
        SnapCandidate candidate = chain.nodes.get(i);
        int index = horizontal ? candidate.getIndexX() : candidate.getIndexY();
        boolean added = false;
        // emptyAtStart is read once, so a chain that opens a line skips the index check for all of
        // its nodes. It can still fail on overlapping extents.
        if ( empty || snapIndex == -1 || index == -1 || index == snapIndex ) {
          added = addMember(candidate);
        }
        if ( !added ) {
          // Rollback removes only this chain's nodes, leaving the line as it was before the call.
          for ( int j = 0; j < i; ++j ) {
            members.remove(chain.nodes.get(j));
          }
          return false;
        }
        maxIndex = Math.max(maxIndex, index);
      }
      // A line without an index adopts the largest index in the chain; -1 entries never raise the
      // maximum.
      if ( snapIndex == -1 ) {
        snapIndex = maxIndex;
      }
      return true;
    }

    /**
     * Adds the node (or its whole chain) to the current line.
     *
     * @return {@code false} if the node is too far away, of another layer,
     *         has a conflicting snap index or cannot be added
     */
    final boolean tryAdd( SnapCandidate candidate ) {
      SnapChain chain = horizontal ? candidate.chainX : candidate.chainY;
      int index = horizontal ? candidate.getIndexX() : candidate.getIndexY();
      // The first node fixes the anchor, the layer and the snap index (possibly -1) for the line;
      // it fails only when its chain cannot be added as a whole.
      if ( members.isEmpty() ) {
        anchor = horizontal ? candidate.bounds.y : candidate.bounds.x;
        snapIndex = -1;
        if ( chain == null ) {
          members.add(candidate);
          register(candidate);
          snapIndex = index;
        }
        else {
          if ( !tryAddChain(chain) ) {
            return false;
          }
          registerAll(chain);
        }
        currentLayer = candidate.getLayer();
        return true;
      }
      // A node joins only within range of the anchor, on the same layer, and when either side has
      // no index or both indices match.
      if ( !isOutOfRange(candidate) && currentLayer != null && candidate.getLayer() == currentLayer && (snapIndex == -1 || index == -1 || snapIndex == index) ) {
        if ( chain == null ) {
          if ( addMember(candidate) ) {
            register(candidate);
            if ( snapIndex == -1 ) {
              snapIndex = index;
            }
            return true;
          }
        }
        else if ( tryAddChain(chain) ) {
          registerAll(chain);
          return true;
        }
      }
      return false;
    }

    /**
     * Adds the node unless it already lies on a line of the other kind
     * together with a member of this line.
     */
    private boolean addMember( SnapCandidate candidate ) {
      // Two nodes already sharing a line of the other kind may not also share this line. The check
      // looks only at members flagged for that other kind.
      if ( horizontal ? candidate.snappedAlongY : candidate.snappedAlongX ) {
        int lineIndex = horizontal ? candidate.sweepIndexX : candidate.sweepIndexY;
        for ( SnapCandidate member : members ) {
          if ( horizontal ? !member.snappedAlongY : !member.snappedAlongX ) {
            continue;
          }
          if ( (horizontal ? member.sweepIndexX : member.sweepIndexY) == lineIndex ) {
            return false;
          }
        }
      }
      // Fails when the node's extent overlaps a member's extent (see comparator).
      return members.add(candidate);
    }

    private void register( SnapCandidate candidate ) {
      updateExtremes(candidate);
      mark(candidate);
    }

    private void registerAll( SnapChain chain ) {
      for ( int i = 0; i < chain.nodes.size(); ++i ) {
        register(chain.nodes.get(i));
      }
    }

    private boolean isOutOfRange( SnapCandidate candidate ) {
      // The window is measured from the anchor, the node that opened the line, not from the last
      // member, so one line never spans more than snapDistance across the axis. With anchor 100
      // and snapDistance 10, a forward sweep takes positions up to 110 and a reverse sweep down to
      // 90; both limits are inclusive.
      double limit = anchor + (reverse ? -finder.snapDistance : finder.snapDistance);
      double position = horizontal ? candidate.bounds.y : candidate.bounds.x;
      if ( reverse ) {
        return limit > position;
      }
      return limit < position;
    }

    private void mark( SnapCandidate candidate ) {
      if ( horizontal ) {
        candidate.snappedAlongX = true;
        // A horizontal sweep builds Y lines, so it sets snappedAlongX together with sweepIndexY.
        // The value is provisional until assignLineIndices runs.
        candidate.sweepIndexY = nextIndex;
        if ( !AbstractLayouter.debug ) {
          return;
        }
      }
      candidate.snappedAlongY = true;
      candidate.sweepIndexX = nextIndex;
    }

    private void updateExtremes( SnapCandidate candidate ) {
      if ( first == null ) {
        first = candidate;
        last = candidate;
        return;
      }
      // first keeps the largest bottom or right gap and last the largest top or left gap. On equal
      // gaps the earlier node stays.
      if ( (horizontal ? first.getBottomGap() : first.getRightGap()) < (horizontal ? candidate.getBottomGap() : candidate.getRightGap()) ) {
        first = candidate;
      }
      if ( (horizontal ? last.getTopGap() : last.getLeftGap()) < (horizontal ? candidate.getTopGap() : candidate.getLeftGap()) ) {
        last = candidate;
      }
    }

    /**
     * Returns the current line and starts a new one with the next index.
     */
    final SnapLine flushGroup() {
      // The line takes the index before it is advanced. A forward sweep yields 1, 2, 3 and a
      // reverse sweep yields -1, -2. Anchor, layer and snap index are not reset, because the next
      // tryAdd on the empty set overwrites them.
      SnapLine line = new SnapLine(new ArrayList<Object>(members), first, last, nextIndex, currentLayer);
      nextIndex += reverse ? -1 : 1;
      first = null;
      last = null;
      members.clear();
      return line;
    }
  }
}
