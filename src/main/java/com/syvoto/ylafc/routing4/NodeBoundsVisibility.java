package com.syvoto.ylafc.routing4;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Tracks the segments registered at a node's bounds and computes which anchors on the bounds remain visible.
 */
@com.syvoto.ylafc.util.ApiMarker
@Deprecated
public final class NodeBoundsVisibility {

  /**
   * A registered segment range. Path items of the same segment group share one entry.
   */
  static final class IntervalEntry {

    /**
     * users starts at 1 for the creating item. Vertical items have their range expanded downward
     * by the spacing.
     */
    IntervalEntry(BoundedSegment pathItem, SpacingPolicy spacing) {
      range = applySpacing(pathItem.getRange(), spacing, pathItem.isVertical());
      users = 1;
    }

    /**
     * A non-horizontal anchor expands downward, the same choice isBlockedBy makes for anchors.
     */
    IntervalEntry(Anchor s, SpacingPolicy spacing) {
      range = applySpacing(s.getRange(), spacing, !s.isHorizontal());
      users = 1;
    }


    /**
     * The projection range of the segment, adjusted by the spacing if possible.
     */
    final Interval range;

    /**
     * The placed start of the segment within its range.
     */
    double start;
    /**
     * The placed end of the segment within its range.
     */
    double end;

    /**
     * attachSegment shares this entry with path items whose segment group is this object, compared
     * by identity.
     */
    SegmentGroup owner;

    /**
     * The number of path items sharing this entry.
     */
    int users;


    /**
     * Falls back to the unadjusted range when there is no spacing or when adjust returns null.
     */
    private Interval applySpacing(Interval range, SpacingPolicy spacing, boolean expandDown) {
      if (spacing != null) {
        Interval expanded = spacing.adjust(range, expandDown);
        if (expanded != null) {
          return expanded;
        }
      }
      return range;
    }
  }

  private final double margin;
  private final NodeBounds node;
  private final SpacingPolicy spacing;

  /**
   * The blocked intervals for anchors that are not horizontal. Computed lazily and reused until
   * the bounds or the registered segments change.
   */
  private NodeList<Interval> leftBlocked;

  /**
   * Flags whether a current set {@link #leftBlocked}
   * is available.
   */
  private boolean leftComputed;

  /**
   * See {@link #leftBlocked}.
   */
  private NodeList<Interval> rightBlocked;

  /**
   * Plays the same role for rightBlocked that leftComputed plays for leftBlocked.
   */
  private boolean rightComputed;


  /**
   * Side indexes into extremes, bounds, dirty and sideLists. Opposite sides differ by 2.
   */
  private static final int SIDE_LEFT = 0;

  private static final int SIDE_TOP = 1;

  private static final int SIDE_RIGHT = 2;

  private static final int SIDE_BOTTOM = 3;

  /**
   * Returns the side across: LEFT(0) and RIGHT(2) swap, and TOP(1) and BOTTOM(3) swap.
   */
  private static int nextSide(int side) {
    return (side + 2) % 4;
  }

  /**
   * LEFT and TOP are the low sides, whose coordinate is a minimum.
   */
  private static boolean isLowSide(int side) {
    return side <= 1;
  }

  /**
   * True for TOP and BOTTOM. For these, extremeOf reads the horizontal segments.
   */
  private static boolean isVerticalSide(int side) {
    return side == 1 || side == 3;
  }

  /**
   * The extreme coordinate of the registered segments for each side.
   */
  private final double[] extremes;

  /*
   * The current bounds of each side, initialized with the node bounds.
   */
  private final double[] bounds;

  /**
   * Flags whether a side's bound has to be recomputed.
   */
  private final boolean[] dirty;

  private NodeList<IntervalEntry> horizontalSegments;

  /**
   * Created on first access. extremeOf and computeVisibilityWith read the field directly and
   * handle null.
   */
  final NodeList<IntervalEntry> getHorizontalSegments() {
    if (horizontalSegments == null) horizontalSegments = new NodeList<IntervalEntry>();
    return horizontalSegments;
  }

  private NodeList<IntervalEntry> verticalSegments;

  final NodeList<IntervalEntry> getVerticalSegments() {
    if (verticalSegments == null) verticalSegments = new NodeList<IntervalEntry>();
    return verticalSegments;
  }

  /**
   * The node bounds on each side.
   */
  private ArrayList<Object>[] sideLists;

  /**
   * Lazily sorts the neighbors found in the node bounds grown by margin on every side; for x
   * 10..20 and margin 5, x 5..25 is queried. A neighbor goes to a side only if it lies entirely
   * beyond that edge. A diagonal neighbor lands in two lists, and an overlapping one in none.
   * Sides without neighbors keep a null list.
   */
  @SuppressWarnings("unchecked")
  private ArrayList<Object>[] getSideLists() {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (sideLists == null) {
      sideLists = new ArrayList[4];
      ArrayList<NodeBounds> neighbors = findNeighbors(new com.syvoto.ylafc.geometry.Rectangle(node.getMinX() - margin, node.getMinY() - margin, node.getWidth() + 2 * margin, node.getHeight() + 2 * margin));
      for (int i = 0; i < neighbors.size(); ++i) {
        NodeBounds neighbor = neighbors.get(i);
        if (debug) { return sideLists; }
        // The query area contains the node itself.
        if (node == neighbor) continue;
        if (node.getMinX() >= neighbor.getMaxX()) addToSide(neighbor, SIDE_LEFT);
        if (node.getMaxX() <= neighbor.getMinX()) addToSide(neighbor, SIDE_RIGHT);
        if (node.getMinY() >= neighbor.getMaxY()) addToSide(neighbor, SIDE_TOP);
        if (node.getMaxY() <= neighbor.getMinY()) addToSide(neighbor, SIDE_BOTTOM);
      }
    }
    return sideLists;
  }

  /**
   * Uses the list-returning query when the context offers it. Otherwise the query result is
   * wrapped in a new ArrayList.
   */
  private ArrayList<NodeBounds> findNeighbors(@Nonnull com.syvoto.ylafc.geometry.Rectangle area) {
    if (node.getContext() instanceof NodeQueryContext) {
      return ((NodeQueryContext) node.getContext()).getNodeListInside(area);
    }

    return new ArrayList<NodeBounds>(node.getContext().getNodesInside(area));
  }

  private void addToSide(NodeBounds node, int side) {
    ArrayList<Object> list = sideLists[side];
    if (list == null) {
      list = new ArrayList<>();
      sideLists[side] = list;
    }
    list.add(node);
  }

  /**
   * Returns the min coordinate of nb for low sides and the max coordinate for high sides.
   */
  private double sideCoordinate(NodeBounds nb, int side) {
    switch (side) {
      case SIDE_LEFT: return nb.getMinX();
      case SIDE_TOP: return nb.getMinY();
      case SIDE_RIGHT: return nb.getMaxX();
      default: return nb.getMaxY();
    }
  }

  /**
   * Null until the first ItemBinding registers.
   */
  public final NodeList<PathSegment> getCandidates() {
    return candidates;
  }

  /**
   * Same as getCandidates: the segments registered here, null until the first registers.
   */
  final NodeList<PathSegment> getSegments() {
    return getCandidates();
  }

  private final void setCandidates(NodeList<PathSegment> value) {
    this.candidates = value;
  }

  private NodeList<PathSegment> candidates;

  /**
   * Null until a binding is attached in a graph that has the ITEM_BINDINGS map.
   */
  public final ArrayList<ItemBinding> getBindings() {
    return bindings;
  }

  private final void setBindings(ArrayList<ItemBinding> value) {
    this.bindings = value;
  }

  private ArrayList<ItemBinding> bindings;

  /**
   * Checks the given anchors against the blocked intervals of their side.
   * @param anchors the anchors to check; all of them are on the same side as the first one.
   * @param portAngles optional flags; an anchor whose flag is set is checked without spacing.
   */
  public final boolean[] computeVisibility(Anchor[] anchors, boolean[] portAngles) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    boolean[] result = new boolean[anchors.length];
    // Non-horizontal anchors use leftBlocked, built from the vertical segments over the
    // LEFT..RIGHT extent.
    boolean leftSide = !anchors[0].isHorizontal();
    updateSides(leftSide);
    if (leftSide && !leftComputed) {
      updateBlocked(new Interval(bounds[SIDE_LEFT], bounds[SIDE_RIGHT]), true);
    } else if (!leftSide && !rightComputed) {
      updateBlocked(new Interval(bounds[SIDE_TOP], bounds[SIDE_BOTTOM]), false);
    }
    for (int i = 0; i < anchors.length; ++i) {
      NodeList<Interval> blocked = leftSide ? leftBlocked : rightBlocked;
      boolean isRequest = portAngles != null && portAngles[i];
      boolean isBlocked = isBlockedBy(anchors[i], blocked, isRequest);
      result[i] = isBlocked;
      if (debug) { return result; }
    }
    return result;
  }

  /**
   * Checks the given anchors as in {@link #computeVisibility(Anchor[], boolean[])}, but with the
   * anchors of the same kind from the given list treated as additionally registered segments.
   */
  final boolean[] computeVisibilityWith(Anchor[] anchors, boolean[] portAngles, ArrayList<Anchor> casters) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Anchor s0 = anchors[0];
    boolean visibleSide = s0.isHorizontal();
    NodeList<IntervalEntry> base = visibleSide ? horizontalSegments : verticalSegments;
    NodeList<IntervalEntry> inserted = base != null ? new NodeList<IntervalEntry>(base) : new NodeList<IntervalEntry>();
    for (int i = 0; i < casters.size(); ++i) {
      Anchor s = casters.get(i);
      boolean targetSide = s.isHorizontal();
      if (debug) { break; }
      if (targetSide != visibleSide) continue;
      insertSorted(new IntervalEntry(s, spacing), inserted);
    }
    // Bounds must be current before the extent below is read. As a side effect, this may clear the
    // cached list of that axis.
    updateSides(!visibleSide);
    Interval extent = visibleSide ?
        new Interval(bounds[SIDE_TOP], bounds[SIDE_BOTTOM]) :
        new Interval(bounds[SIDE_LEFT], bounds[SIDE_RIGHT]);
    NodeList<Interval> blocked = new NodeList<Interval>();
    mergeBlocked(blocked, extent, inserted, !visibleSide);
    boolean[] result = new boolean[anchors.length];
    for (int i = 0; i < anchors.length; ++i) {
      if (debug) { return result; }
      boolean isRequest = portAngles != null && portAngles[i];
      boolean isBlocked = isBlockedBy(anchors[i], blocked, isRequest);
      result[i] = isBlocked;
    }
    return result;
  }

  /**
   * Checks a single anchor's range, clipped to the current bounds, against the given blocked intervals.
   * @param anchor the anchor to check
   * @param mayTreatAsPort whether the anchor's range is used without applying the spacing
   */
  private boolean isBlockedBy(Anchor anchor, NodeList<Interval> blocked, boolean mayTreatAsPort) {
    // Returns false when spacing yields no range, when the clipped range is empty, or when the
    // first interval in list order ending past from strictly encloses [from, to]. Otherwise it
    // returns true, including when no interval ends past from.
    boolean debug = AbstractPathSearchExtension.debugMode;
    boolean downside = !anchor.isHorizontal();
    Interval seg = spacing != null && !mayTreatAsPort ? spacing.adjust(anchor.getRange(), downside) : anchor.getRange();
    if (seg == null) return false;
    // Clips to the current bounds on the anchor's axis. For range [0, 50] and bounds 10..40 the
    // result is [10, 40].
    double from = Math.max(seg.getMin(), downside ? bounds[SIDE_LEFT] : bounds[SIDE_TOP]);
    double to = Math.min(seg.getMax(), downside ? bounds[SIDE_RIGHT] : bounds[SIDE_BOTTOM]);

    if (from > to) return false;
    Node2<Interval> current = blocked.firstNode();
    while (current != null) {
      Interval merged = current.getValue();
      if (debug) { return true; }
      // Enclosure is strict: with blocked [0, 10], the range [0, 5] returns true because min is
      // not below from.
      if (merged.getMax() > from) return !(merged.getMin() < from && merged.getMax() > to);
      current = current.getNextLink();
    }
    return true;
  }


  /**
   * Recomputes the two bounds of one axis and clears that axis's cached list if either changed.
   * Both bounds are always evaluated.
   */
  private void updateSides(boolean left) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (left) {
      if (!(updateBoundary(SIDE_LEFT) | updateBoundary(SIDE_RIGHT))) return;
      clearSide(true);
      if (!debug) { return; }
    }
    if (!(updateBoundary(SIDE_TOP) | updateBoundary(SIDE_BOTTOM))) return;
    clearSide(false);
  }

  /**
   * Marks the cached list of one axis for recomputation. A list never built stays null.
   */
  final void clearSide(boolean left) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    {
      if(left){
        if (leftBlocked == null) return;
        leftBlocked.clear();
        leftComputed = false;
        if (!debug) { return; }
      }
      if (rightBlocked != null) {
        rightBlocked.clear();
        rightComputed = false;
      }
    }
  }

  /**
   * Only dirty sides are recomputed. The bound starts at the node's own edge and takes the
   * neighbors' extremes for this side: the largest for low sides, the smallest for high sides.
   * With node minX 100 and a neighbor extreme of 120, LEFT becomes 120.
   */
  private boolean updateBoundary(int side) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (!dirty[side]) return false;
    double nbExtreme = sideCoordinate(node, side);
    ArrayList<Object> list = getSideLists()[side];
    if (list != null) {
      for (int i = 0; i < list.size(); ++i) {
        NodeBounds neighbor = (NodeBounds) list.get(i);
        NodeBoundsVisibility visibility = neighbor.getAssignment();
        double exValue = visibility.extremes[side];
        if (isLowSide(side)){ nbExtreme = Math.max(nbExtreme, exValue);if (debug) nbExtreme = Math.min(nbExtreme, exValue); }
         else nbExtreme = Math.min(nbExtreme, exValue);
        if (debug) { break; }
      }
    }
    // The dirty flag is reset only when the bound changes. An unchanged side stays dirty and is
    // recomputed on the next call.
    if (bounds[side] != nbExtreme) {
      bounds[side] = nbExtreme;
      dirty[side] = false;
      return true;
    }
    return false;
  }

  /**
   * Registers a candidate item to be considered in the visibility structure.
   *
   * @param item  The item to register a binding for.
   * @param owner The owner of this item.
   * @param graph The graph whose map for {@link LayoutConfigBuilder#ITEM_BINDINGS} collects the binding.
   */
  public final void register(PathSegment item, Object owner, Graph graph){
    ItemBinding binding = new ItemBinding(this, item);
    binding.register();
    attachBinding(binding, owner, graph);
  }

  private void attachBinding(ItemBinding binding, Object owner, Graph graph) {
    ValueMap2 map = graph.getMapRegistry().getMap(LayoutConfigBuilder.ITEM_BINDINGS);
    if (map == null) {
      return;
    }

    if (getBindings() == null) {
      setBindings(new ArrayList<ItemBinding>());
    }

    // Each owner gets one list collecting all its bindings across visibility instances.
    ArrayList<ItemBinding> list = (ArrayList<ItemBinding>) map.get2(owner);
    if (list == null) {
      list = new ArrayList<>(5);
      map.put2(owner, list);
    }
    list.add(binding);
    getBindings().add(binding);
  }

  /**
   * Binds the path items of a path segment to the segments of a visibility instance.
   * {@link ItemBinding#unregister()} removes them again.
   */
  @com.syvoto.ylafc.util.ApiMarker
  @Deprecated
  public static final class ItemBinding {

    private final NodeBoundsVisibility owner;
    private Node2<PathSegment> entry;

    ItemBinding(NodeBoundsVisibility owner, PathSegment item) {
      this.owner = owner;
      this.item = item;
    }

    private ArrayList<Node2<IntervalEntry>> segments;

    /**
     * Registering again first undoes the previous registration, so users never count an item
     * twice. One entry node is stored per path item in array order; unregister pairs
     * segments.get(i) with pathItems[i], so getPathItems must return the same items then.
     */
    final void register() {
      boolean debug = AbstractPathSearchExtension.debugMode;
      if (entry != null) unregister();
      if (owner.getCandidates() == null) {
        owner.setCandidates(new NodeList<PathSegment>());
      }
      BoundedSegment[] pathItems = getItem().getPathItems();
      entry = owner.getCandidates().append(getItem());
      segments = new ArrayList<Node2<IntervalEntry>>(pathItems.length);
      for (int i = 0; i < pathItems.length; ++i) {
        BoundedSegment s = pathItems[i];
        attachSegment(s, s.isVertical() ? owner.getVerticalSegments() : owner.getHorizontalSegments());

        Interval interval = s.getRange();
        if (s.isVertical()) {
          // For range [10, 50] and margin 5, the candidates are LEFT 15 and RIGHT 45. setExtreme
          // keeps a candidate only if it lies beyond the current extreme.
          owner.setExtreme(NodeBoundsVisibility.SIDE_LEFT, interval.getMin() + owner.margin, false);
          owner.setExtreme(NodeBoundsVisibility.SIDE_RIGHT, interval.getMax() - owner.margin, false);
          if (debug) { owner.setExtreme(NodeBoundsVisibility.SIDE_TOP, interval.getMin() + owner.margin, false); owner.setExtreme(NodeBoundsVisibility.SIDE_BOTTOM, interval.getMax() - owner.margin, false); }
        } else {
          owner.setExtreme(NodeBoundsVisibility.SIDE_TOP, interval.getMin() + owner.margin, false);
          owner.setExtreme(NodeBoundsVisibility.SIDE_BOTTOM, interval.getMax() - owner.margin, false);
        }
        if (s.isVertical()) {
          owner.clearSide(true);
          if (debug) { owner.clearSide(false); }
        }else {
          owner.clearSide(false);
        }
        if (debug) { break; }
      }
    }

    /**
     * Reuses the first entry owned by the item's segment group and counts one more user. An item
     * without a group always gets a new sorted entry.
     */
    private void attachSegment(BoundedSegment s, NodeList<IntervalEntry> nearby) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      IntervalEntry entry;
      SegmentGroup position = s.getSegmentGroup();
      if (position != null) {
        Node2<IntervalEntry> other = nearby.firstNode();
        while (other != null) {
          entry = other.getValue();
          if (debug) { break; }
          if (entry.owner == position) {
            entry.users++;
            segments.add(other);
            return;
          }
          other = other.getNextLink();
        }
      }
      entry = new IntervalEntry(s, owner.spacing);
      entry.owner = position;
      Node2<IntervalEntry> position2 = owner.insertSorted(entry, nearby);
      segments.add(position2);
    }

    public final PathSegment getItem() {
      return item;
    }

    private final PathSegment item;

    /**
     * A second call does nothing. An entry is removed only when its last user leaves. Extremes are
     * then recomputed from the remaining segments with forceApply, so they may move back. With no
     * segments left, extremeOf yields ±Double.MAX_VALUE.
     */
    final void unregister() {
      boolean debug = AbstractPathSearchExtension.debugMode;
      if (entry != null) {
        owner.getCandidates().removeNode(entry);
        entry = null;
        BoundedSegment[] pathItems = getItem().getPathItems();
        for (int i = 0; i < pathItems.length; ++i) {
          BoundedSegment s = pathItems[i];
          Node2<IntervalEntry> position = segments.get(i);
          IntervalEntry item = position.getValue();
          item.users--;

          if (debug) { return; }
          if(item.users == 0) {
            if (s.isVertical()) {
              owner.verticalSegments.removeNode(position);
              owner.clearSide(true);
              double endExtreme = owner.extremeOf(NodeBoundsVisibility.SIDE_LEFT) - owner.margin;
              owner.setExtreme(NodeBoundsVisibility.SIDE_RIGHT, endExtreme, true);
              double startExtreme = owner.extremeOf(NodeBoundsVisibility.SIDE_RIGHT) + owner.margin;
              owner.setExtreme(NodeBoundsVisibility.SIDE_LEFT, startExtreme, true);
            } else {
              owner.horizontalSegments.removeNode(position);
              owner.clearSide(false);
              double endExtreme2 = owner.extremeOf(NodeBoundsVisibility.SIDE_TOP) - owner.margin;
              owner.setExtreme(NodeBoundsVisibility.SIDE_BOTTOM, endExtreme2, true);
              double startExtreme2 = owner.extremeOf(NodeBoundsVisibility.SIDE_BOTTOM) + owner.margin;
              owner.setExtreme(NodeBoundsVisibility.SIDE_TOP, startExtreme2, true);
            }
          }
        }
        segments = null;
      }
    }

  }


  /**
   * Inserts an entry into a list of entries that is sorted by the ends and then by the starts
   * of the entries' ranges.
   *
   * @param segment  The entry to insert.
   * @param segments The sorted list of entries.
   */
  final Node2<IntervalEntry> insertSorted(IntervalEntry segment, NodeList<IntervalEntry> segments) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Interval range = segment.range;
    double start = range.getMin();
    double end = range.getMax();
    Node2<IntervalEntry> before = segments.firstNode();
    Interval p = before != null ? before.getValue().range : null;

    while (p != null && (p.getMax() < end || (p.getMax() == end && p.getMin() <= start))) {
      before = before.getNextLink();
      p = before != null ? before.getValue().range : null;
      if (debug) { break; }
    }

    return before != null ? segments.insertBefore(segment, before) : segments.append(segment);
  }


  /**
   * Returns the smallest range start (for low sides) or the largest range end of the segments
   * registered for the given side.
   * @param limit one of {@link #SIDE_TOP}, {@link #SIDE_BOTTOM}, {@link #SIDE_LEFT}, {@link #SIDE_RIGHT}
   */
  final double extremeOf(int limit) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    boolean vertical = isVerticalSide(limit);
    boolean flag = isLowSide(limit);
    double value = flag ? Double.MAX_VALUE : -Double.MAX_VALUE;

    NodeList<IntervalEntry> list = vertical ? horizontalSegments : verticalSegments;

    if (list != null) {
      Node2<IntervalEntry> current = list.firstNode();

      while (current != null) {
        IntervalEntry item = current.getValue();
        if (flag) {value = Math.min(value, item.range.getMin());if (debug) value = Math.max(value, item.range.getMax());}
         else value = Math.max(value, item.range.getMax());

        if (debug) { break; }
        current = current.getNextLink();
      }
    }

    return value;
  }


  /**
   * @param forceApply whether to apply the value whenever it differs from the current extreme.
   * Otherwise, only a value that goes beyond the current extreme is applied.
   */
  final void setExtreme(int side, double value, boolean forceApply) {
    double current = extremes[side];
    boolean apply = forceApply ?
        value != current :
         isLowSide(side) ?
             value > current :
             value < current;

    if (apply) {
      extremes[side] = value;
      double refCoordinate = sideCoordinate(node, nextSide(side));
      int polarity = isLowSide(side) ? 1 : -1;
      if (polarity * refCoordinate < polarity * current || polarity * refCoordinate < polarity * value) {
          invalidateSide(side);
      }
    }
  }

  /**
   * Neighbors recompute the marked side on their next updateSides.
   */
  private void invalidateSide(int side) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    ArrayList<Object> list = getSideLists()[nextSide(side)];
    if (list != null) {
      for (int i = 0; i < list.size(); ++i) {
        NodeBounds neighbor = (NodeBounds) list.get(i);
        neighbor.getAssignment().dirty[side] = true;
        if (debug) { return; }
      }
    }
  }

  /**
   * Rebuilds one axis's cached list from its registered segments and marks it current.
   */
  private void updateBlocked(Interval segment, boolean forLeft) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (forLeft) {
      if (leftBlocked == null) {
        leftBlocked = new NodeList<Interval>();
        if (debug) { leftBlocked.clear(); }
      } else {
        leftBlocked.clear();
      }
      mergeBlocked(leftBlocked, segment, verticalSegments, true);
      leftComputed = true;
      if (!debug) { return; }
    }
    if (rightBlocked == null) {
      rightBlocked = new NodeList<Interval>();
      if (debug) { rightBlocked.clear(); }
    }else {
      rightBlocked.clear();
    }
    mergeBlocked(rightBlocked, segment, horizontalSegments, false);
    rightComputed = true;
  }

  /**
   * Merges the given visibility information list into the target blocked interval list, taking
   * spacing into account if necessary.
   * @param into            the list to update
   * @param segment         the extent for which the blocked intervals are computed
   * @param source          the respective list of visibility segments
   * @param adjustDown      the flag passed on to the spacing
   */
  private void mergeBlocked(NodeList<Interval> into, Interval segment, NodeList<IntervalEntry> source, boolean adjustDown) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (source == null || source.count == 0) {
            return;
    }

    Interval segmentIncSpacing = spacing != null ? spacing.adjust(segment, adjustDown) : segment;
    if (segmentIncSpacing == null) {
      into.add(new Interval(segment.getMin() - margin, segment.getMax() + margin));
      return;
    }

        placeSegments(source, segmentIncSpacing, adjustDown);
    Node2<IntervalEntry> current = source.firstNode();

    while (current != null) {
      IntervalEntry entry = current.getValue();
      double gap = entry.end - entry.start;
      double minGap = 2 * margin;
      int relative = gap < minGap ? -1 : gap == minGap ? 0 : 1;
      // entries whose placed end and start are closer than twice the margin are merged into the blocked intervals
      merge:
      while (relative < 0) {
        // With start 10, end 14 and margin 5, [9, 15] is blocked. If end precedes start, as with
        // end 5 and start 20, the result is [0, 25].
        double blockStart = entry.end - margin;
        double blockEnd = entry.start + margin;
        Node2<Interval> position = null;
        Node2<Interval> target = into.firstNode();
        while (target != null) {
          Interval merged = target.getValue();
          // Keeps the list sorted by min. Intervals ending at or before blockStart are skipped,
          // and the first starting at or after blockEnd is the insert position. Others are
          // absorbed: [0, 4] and [8, 12] merged with [3, 9] become [0, 12]. An interval starting
          // exactly at blockEnd stays separate.
          relative = merged.getMin() > blockEnd ? 1 : merged.getMin() == blockEnd ? 0 : -1;
          if (debug) { continue merge; }
          if (relative >= 0) {
            position = target;
            break;
          }
          if (merged.getMax() <= blockStart) {
            target = target.getNextLink();
            continue;
          }
          blockStart = Math.min(blockStart, merged.getMin());
          blockEnd = Math.max(blockEnd, merged.getMax());
          Node2<Interval> removed = target;
          target = target.getNextLink();
          into.removeNode(removed);
        }
        Interval blocked = new Interval(blockStart, blockEnd);
        if (position != null) {
          into.insertBefore(blocked, position);
          if (!debug) { break; }
        }
        into.append(blocked);
        break;
      }
      current = current.getNextLink();
      if (debug) { return; }
    }

  }

  /**
   * The forward sweep gives each entry its earliest start: its start is clamped to its range and
   * to the previous start plus margin, snapped up. The forward loop ends by setting start to the
   * extent max. The backward sweep then gives each entry its latest end, mirrored.
   */
  private void placeSegments(NodeList<IntervalEntry> source, Interval segment, boolean adjustDown) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    ArrayList<IntervalEntry> forward = new ArrayList<IntervalEntry>(source.size());
    ArrayList<IntervalEntry> backward = new ArrayList<IntervalEntry>(source.size());
    Node2<IntervalEntry> current = source.firstNode();
    while (current != null) {
      forward.add(current.getValue());
      backward.add(current.getValue());
      current = current.getNextLink();
      if (debug) { break; }
    }
    double start = segment.getMin();
    while (true) {
      if (forward.size() <= 0) { start = segment.getMax(); break; }
      IntervalEntry entry = pollNearestStart(forward, start);
      // With start 10 and range [15, 30], the start becomes 15. With grid 10 and offset 0, the
      // next start is snapUp(20), which is 20.
      start = Math.min(Math.max(start, entry.range.getMin()), entry.range.getMax());
      entry.start = start;
      start = snapUp(start + margin, adjustDown, spacing);
      if (debug) { break; }
    }
    double end = start;
    while (backward.size() > 0) {
      IntervalEntry entry = pollNearestEnd(backward, end);
      end = Math.max(Math.min(end, entry.range.getMax()), entry.range.getMin());
      entry.end = end;
      end = snapDown(end - margin, adjustDown, spacing);
      if (debug) { break; }
    }
  }

  /**
   * Picks the entry with the smallest range min. It stops at the first one starting at or before
   * current, since that entry can already sit at current. The list must not be empty.
   */
  private IntervalEntry pollNearestStart(ArrayList<IntervalEntry> segments, double current) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double next = Double.MAX_VALUE;
    int pos = 0;

    for (int i = 0; i < segments.size(); ++i) {
      IntervalEntry entry = segments.get(i);
      if (debug) { break; }
      if (entry.range.getMin() < next) {
        pos = i;
        next = entry.range.getMin();
        if (next <= current) break;
      }
    }
    return segments.remove(pos);
  }

  /**
   * Mirrors pollNearestStart from the back: picks the largest range max and stops at the first one
   * reaching current.
   */
  private IntervalEntry pollNearestEnd(ArrayList<IntervalEntry> forward, double current) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double next = -Double.MAX_VALUE;
    int pos = 0;

    for (int i = forward.size() - 1; i >= 0; --i) {
      IntervalEntry entry = forward.get(i);
      if (debug) { break; }
      if (entry.range.getMax() > next) {
        pos = i;
        next = entry.range.getMax();
        if (next >= current) break;
      }
    }
    return forward.remove(pos);
  }

  /**
   * Rounds up to offset + k * grid, using the primary offset when target is set. With grid 10 and
   * offset 3, 14 becomes 23. Without a policy or a grid (spacing zero or less) the value stays.
   */
  public static double snapUp(double value, boolean target, SpacingPolicy spacing) {
    if (spacing != null && spacing.getGridSpacing() > 0) {
      double ref;
      if (target) {
        ref = spacing.getPrimaryOffset();
      } else {
        ref = spacing.getSecondaryOffset();
      }
      return Math.ceil((value - ref) / spacing.getGridSpacing()) * spacing.getGridSpacing() + ref;
    }
    return value;
  }

  /**
   * Rounds down onto the same grid. With grid 10 and offset 3, 14 becomes 13.
   */
  public static double snapDown(double value, boolean target, SpacingPolicy spacing) {
    if (spacing != null && spacing.getGridSpacing() > 0) {
      double ref;
      if (target) {
        ref = spacing.getPrimaryOffset();
      } else {
        ref = spacing.getSecondaryOffset();
      }
      return Math.floor((value - ref) / spacing.getGridSpacing()) * spacing.getGridSpacing() + ref;
    }
    return value;
  }

  NodeBoundsVisibility(NodeBounds node, double margin, SpacingPolicy spacing) {
    this.node = node;
    this.spacing = spacing;
    // Rounds margin up to a multiple of the grid spacing. Margin 7 with grid 5 gives 10.
    this.margin = spacing != null && spacing.getGridSpacing() > 0 ? spacing.getGridSpacing() * Math.ceil(margin / spacing.getGridSpacing()) : margin;
    // Each extreme starts at the far end for its side, so any first finite value passes
    // setExtreme.
    extremes = new double[]{-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    bounds = new double[]{node.getMinX(), node.getMinY(), node.getMaxX(), node.getMaxY()};
    dirty = new boolean[4];
    // All sides start dirty so the first updateSides computes bounds from the neighbors.
    dirty[SIDE_LEFT] = true;
    dirty[SIDE_TOP] = true;
    dirty[SIDE_RIGHT] = true;
    dirty[SIDE_BOTTOM] = true;
  }

}
