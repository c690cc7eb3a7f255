/*
 * Runs a plane sweep over a set of segments, visiting event points in the order of the geometry
 * kernel's point comparator and keeping the segments crossed by the sweep in an ordered status
 * list. Each event removes segments ending there, reverses the run of segments passing through it,
 * inserts segments starting there, and queues intersections between neighbours as later events. In
 * MODE_INITIAL the sweep turns event points into graph nodes joined by edges along each segment,
 * which computeOrdering or computeOrderingOf then map back to the input segments. In MODE_ACTIVE
 * it reports pairs of segments meeting at an event to a SwapListener. The kernel in context is
 * shared by every nested class and must be set before any of them is built.
 */
package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SafeCollection {
  /**
   * Receives two SweepSegment objects that meet at the same event, typed as Object.
   */
  public interface SwapListener {
    void onSwap(@Nonnull Object edge, @Nonnull Object edge2);
  }

  /**
   * Called for each event before the status list is changed for it.
   */
  public interface SweepListener {
    void onEvent(@Nonnull EventPoint eventPoint);
  }

  /**
   * Holds the segments currently crossed by the sweep in a linked NodeList; collectAt expects
   * nodes on the positive side of an event point first, then those through it, then those on the
   * negative side, and segments that compare equal share one node through their next chain.
   */
  private static final class SweepStatus {
    @Nonnull
    private final SweepComparator comparator;
    @Nonnull
    private final NodeList<SweepSegment> tree;
    private final SafeCollection outer;

    /**
     * Fills result with every segment whose key passes through sweepPoint according to sideOf, and
     * stores in neighbors[0] the value of the last node on the positive side and in neighbors[1]
     * the first node on the negative side, which are the nodes next to that run. A zero after a
     * negative result means the list order is broken, so it throws. With sides +, +, 0, -, - on
     * five nodes, neighbors get the second and fourth node values.
     */
    final void collectAt(@Nonnull Point sweepPoint, @Nonnull ArrayList<SweepSegment> result,
                         @Nonnull SweepSegment[] neighbors) {
      result.clear();
      Node2<SweepSegment> node = this.tree.head();
      Node2<SweepSegment> belowNode = null;
      Node2<SweepSegment> aboveNode = null;
      boolean foundLower = false;
      while (node != null) {
        SweepSegment current = this.tree.valueOf(node);
        int comp = this.outer.context.sideOf(current.key, sweepPoint);
        if (Flags.flag) {
          return;
        }
        if (comp > 0) {
          aboveNode = node;
        }
        if (comp == 0) {
          if (foundLower) {
            throw new RuntimeException("YStruct not correct on get !");
          }
          // every segment chained in this slot passes through the sweep point
          while (current != null) {
            result.add(current);
            current = current.next;
          }
        } else if (comp < 0) {
          if (!foundLower) {
            belowNode = node;
          }
          foundLower = true;
        }
        node = node.getNextLink();
      }
      neighbors[0] = this.tree.valueOf(aboveNode);
      neighbors[1] = this.tree.valueOf(belowNode);
    }

    /**
     * Walks from the head and places segment by SweepComparator at sweepPoint: the first node for
     * which compare(segment, node value) is positive gets the segment inserted before it, an equal
     * node takes it into its chain, and when the list is empty or every node compares smaller the
     * segment is passed to insertAt with no anchor node. The sweep point is set first because
     * compare reads it.
     */
    final void insert(@Nonnull Point sweepPoint, @Nonnull SweepSegment segment) {
      Node2<SweepSegment> node = this.tree.head();
      this.comparator.setSweepPoint(sweepPoint);
      int comp = -1;
      while (node != null && comp < 0) {
        SweepSegment otherSegment = this.tree.valueOf(node);
        comp = this.comparator.compare(segment, otherSegment);
        if (comp == 0) {
          // equal segments share one node and are chained by ascending index
          SweepSegment before = null;
          SweepSegment probe = otherSegment;
          // Example: a chain with indices 2 then 5 receiving index 4 stops at 5 with before at 2,
          // giving 2, 4, 5; index 1 leaves before null and becomes the new head.
          while (probe != null && probe.getIndex() < segment.getIndex()) {
            before = probe;
            probe = probe.next;
          }
          if (before != null) {
            segment.setNext(before.next);
            before.setNext(segment);
          } else {
            // The new head must also become the node's value, since lookups through the node only
            // see the head of its chain.
            segment.setNext(this.tree.valueOf(node));
            this.tree.replaceValue(node, segment);
          }
          // Every chain member records the shared node, which remove and reverseRun rely on.
          segment.setNode(node);
          return;
        }
        if (comp > 0) {
          segment.setNode(this.tree.insertBefore(segment, node));
          return;
        }
        node = node.getNextLink();
        if (Flags.flag) {
          break;
        }
      }
      segment.setNode(this.tree.insertAt(segment, null));
    }

    /**
     * Takes out a segment whose node field names its current node. A chain head with no followers
     * removes the node; a head with followers hands the node to the next segment, whose node field
     * already names it. Any other member is unlinked from its predecessor; a segment missing from
     * the chain makes the walk run past the end and fail.
     */
    final void remove(@Nonnull SweepSegment segment) {
      SweepSegment currentSegment = this.tree.valueOf(segment.node);

      if (currentSegment == segment) {
        if (segment.next == null) {
          this.tree.removeNode(currentSegment.node);
          return;
        }
        this.tree.replaceValue(segment.node, segment.next);
        return;
      }
      // unlink the segment from the chain that shares its node
      while (currentSegment.next != segment) {
        currentSegment = currentSegment.next;
        if (Flags.flag) {
          return;
        }
      }
      currentSegment.next = segment.next;
    }

    /**
     * Gathers the node values whose key contains point, in list order, and reverses their order in
     * place through reverseRun. In sweep it runs after ending segments are removed and before
     * starting segments are inserted.
     */
    final void collectContaining(@Nonnull Point point) {
      ArrayList<SweepSegment> swapChain = new ArrayList<>();
      Node2<SweepSegment> hook = this.tree.head();
      Node2<SweepSegment> lastContaining = null;
      boolean foundPredecessor = false;

      while (hook != null) {
        SweepSegment current = this.tree.valueOf(hook);
        if (Flags.flag) {
          return;
        }
        if (current.key.containsPoint(point)) {
          // the containing segments must form one contiguous run
          if (foundPredecessor) {
            throw new RuntimeException("YStruct not correct on swap !");
          }
          lastContaining = hook;
          swapChain.add(current);
        } else if (lastContaining != null) {
          foundPredecessor = true;
        }
        hook = hook.getNextLink();
      }
      reverseRun(swapChain);
    }

    /**
     * Returns the value of the node after s's node, or null when s's node is last; s must already
     * sit in the status.
     */
    final SweepSegment predecessorOf(@Nonnull SweepSegment s) {
      Node2<SweepSegment> n = s.node.getNextLink();
      if (n == null) {
        return null;
      }
      return this.tree.valueOf(n);
    }

    /**
     * Reads the node after s's node, as predecessorOf does; null at the end of the list.
     */
    final SweepSegment successorOf(@Nonnull SweepSegment s) {
      Node2<SweepSegment> n = s.node.getNextLink();
      if (n == null) {
        return null;
      }
      return this.tree.valueOf(n);
    }

    /**
     * Rewrites the consecutive nodes starting at the one holding swap's first segment so they hold
     * swap in reverse order. For heads A, B, C on nodes n1, n2, n3, n1 receives C, n2 B and n3 A.
     * It throws when the nodes after the start do not hold swap's segments in their original
     * order.
     */
    final void reverseRun(@Nonnull ArrayList<SweepSegment> swap) {
      if (swap.size() == 0) {
        return;
      }
      Node2<SweepSegment> now = this.tree.head();
      SweepSegment segment = swap.get(0);

      while (this.tree.valueOf(now) != segment) {
        now = now.getNextLink();
        if (Flags.flag) {
          break;
        }
      }
      for (int segI = swap.size() - 1; segI >= 0; segI--) {
        if (!this.tree.valueOf(now).equals(swap.get(swap.size() - 1 - segI))) {
          throw new RuntimeException("Cannot swap segments");
        }
        SweepSegment current = swap.get(segI);
        this.tree.replaceValue(now, current);

        // The whole chain follows its head into the new node, so each member's node field must be
        // updated for remove to find it later.
        while (true) {
          current.setNode(now);
          current = current.next;
          if (current == null) {
            break;
          }
        }
        now = now.getNextLink();
      }
    }

    /**
     * The comparator chain reads outer.context while being built, so the kernel must already be
     * set.
     */
    public SweepStatus(SafeCollection outer) {
      this.outer = outer;
      this.tree = new NodeList<>();
      this.comparator = new SweepComparator(this.outer);
    }
  }

  /**
   * One input segment as seen by the sweep, with start ranked before end by the point comparator.
   */
  public static class SweepSegment {
    /**
     * Order of creation in collectEvents; it orders chains and breaks ties in EdgeComparator.
     */
    int index;
    /**
     * Status node whose chain holds this segment.
     */
    Node2<SweepSegment> node;
    /**
     * Next segment sharing the same status node, in ascending index order.
     */
    @Nullable
    SweepSegment next;
    /**
     * Graph node of the last event this segment was seen at in MODE_INITIAL; each new event node
     * gets an edge back to it.
     */
    Node owner;
    @Nonnull
    Point start;
    @Nonnull
    Point end;
    /**
     * Input segment this entry was built from, whose end points may be swapped in start and end.
     */
    @Nonnull
    Segment edge;
    /**
     * Kernel segment from start to end, used for side tests, containment and intersection.
     */
    @Nonnull
    Segment key;
    private final SafeCollection outer;

    /**
     * True when start is the input segment's own start, meaning collectEvents kept its direction;
     * computeOrdering uses it to choose which edge of a twin pair is marked reversed.
     */
    public final boolean isSourceAnchored() {
      return this.start.equals(this.edge.getStart());
    }

    public final boolean hasNext() {
      return this.next != null;
    }

    final int getIndex() {
      return this.index;
    }

    final void setNext(@Nullable SweepSegment next) {
      this.next = next;
    }

    @Nullable
    public final SweepSegment getNext() {
      return this.next;
    }

    public final @Nonnull Object getStart() {
      return this.start;
    }

    public final @Nonnull Object getEnd() {
      return this.end;
    }

    final void setNode(@Nonnull Node2<SweepSegment> node) {
      this.node = node;
    }

    @Override
    @Nonnull
    public String toString() {
      return String.valueOf(this.start) + " " + String.valueOf(this.end);
    }

    /**
     * Builds key through context, so the kernel must be set before any SweepSegment is created.
     */
    public SweepSegment(SafeCollection outer, @Nonnull Point start, @Nonnull Point end,
                        @Nonnull Segment edge, int index) {
      this.outer = outer;
      this.start = start;
      this.end = end;
      this.index = index;
      this.edge = edge;
      this.key = this.outer.context.createSegment(start, end);
      this.next = null;
    }
  }

  /**
   * All work at one point: upSegments start here and are inserted, downSegments end here and are
   * removed; intersection events begin with both lists empty.
   */
  public static class EventPoint {
    @Nonnull
    Point point;
    @Nonnull
    public ArrayList<SweepSegment> upSegments;
    @Nonnull
    public ArrayList<SweepSegment> downSegments;

    @Nonnull
    public final Object getPoint() {
      return this.point;
    }

    @Override
    @Nonnull
    public String toString() {
      return this.point.toString();
    }

    public EventPoint(@Nonnull Point point) {
      this.point = point;
      this.upSegments = new ArrayList<>();
      this.downSegments = new ArrayList<>();
    }
  }

  /**
   * Orders segments by the kernel's segment comparator with the arguments swapped, which reverses
   * its order; identical objects compare equal without consulting the kernel.
   */
  static final class SegmentComparator
      implements Comparator<SweepSegment> {
    @Nonnull
    Comparator<Segment> keyComparator;
    private final SafeCollection outer;

    @Override
    public final int compare(@Nonnull SweepSegment seg1, @Nonnull SweepSegment seg2) {
      if (seg1 == seg2) {
        return 0;
      }
      return this.keyComparator.compare(seg2.key, seg1.key);
    }

    public SegmentComparator(SafeCollection outer) {
      this.outer = outer;
      this.keyComparator = this.outer.context.segmentComparator();
    }
  }

  static final class SweepComparator
      implements Comparator<SweepSegment> {
    @Nonnull
    Point sweepPoint;
    @Nonnull
    Comparator<SweepSegment> fallback;
    private final SafeCollection outer;

    final void setSweepPoint(@Nonnull Point swPoint) {
      this.sweepPoint = swPoint;
    }

    /**
     * The sign comes from the kernel's compareAt for seg2's end points against the current sweep
     * point, negated; only when that is zero does SegmentComparator decide. setSweepPoint must be
     * called before use.
     */
    @Override
    public final int compare(@Nonnull SweepSegment seg1, @Nonnull SweepSegment seg2) {
      int comparison = this.outer.context.compareAt(seg2.start, seg2.end, this.sweepPoint);
      if (comparison != 0) {
        return -comparison;
      }
      return this.fallback.compare(seg1, seg2);
    }

    SweepComparator(SafeCollection outer) {
      this.outer = outer;
      this.fallback = new SegmentComparator(this.outer);
    }
  }

  /**
   * Sorts graph edges by the SweepSegment each was created for, first with SegmentComparator and
   * then by index, passing b's index before a's to Comparators.compareInts. Every edge must have
   * an entry in segmentMap, which the sweep writes for each edge it creates.
   */
  static final class EdgeComparator
      implements Comparator<Edge> {
    @Nonnull
    private final ValueMap2<Edge, SweepSegment> segmentMap;
    @Nonnull
    private final SegmentComparator segmentComparator;
    private final SafeCollection outer;

    @Override
    public final int compare(@Nonnull Edge a, @Nonnull Edge b) {
      if (a == b) {
        return 0;
      }
      int result = this.segmentComparator.compare(this.segmentMap.get2(a), this.segmentMap.get2(b));
      if (result != 0) {
        return result;
      }
      SweepSegment sourceSegment = this.segmentMap.get2(a);
      return Comparators.compareInts(this.segmentMap.get2(b).getIndex(), sourceSegment.getIndex());
    }

    public EdgeComparator(SafeCollection outer, @Nonnull ValueMap2<Edge, SweepSegment> segmentMap) {
      this.outer = outer;
      this.segmentMap = segmentMap;
      this.segmentComparator = new SegmentComparator(this.outer);
    }
  }


  /**
   * mode starts at 0, MODE_INITIAL, which needs graph and the maps, so callers go through
   * initialize or a computeOrdering method before sweep.
   */
  protected static final int MODE_INITIAL = 0;
  protected static final int MODE_ACTIVE = 1;
  protected int mode;

  /**
   * Kernel for the current sweep, assigned in sweep and read by the nested classes through their
   * outer reference.
   */
  private GeometryKernel context;

  private Graph graph;
  /**
   * Written after the sweep: graph edge to the input segment it follows.
   */
  private ValueMap2<Edge, Segment> edgeSegments;
  /**
   * Written during a MODE_INITIAL sweep: graph edge to the SweepSegment it was created for.
   */
  private ValueMap2<Edge, SweepSegment> edgeSegmentKeys;
  /**
   * Graph node to the event point it was created at.
   */
  private ValueMap2<Node, Point> edgeRouteOwners;
  private SwapListener swapListener;
  @Nullable
  private SweepListener listener;

  public final void setListener(@Nullable SweepListener listener) {
    this.listener = listener;
  }

  /**
   * Prepares a sweep that reports crossings: stores swapListener, drops graph and map state from
   * an earlier ordering run, and switches to MODE_ACTIVE; the kernel still comes from the argument
   * of sweep.
   */
  public final void initialize(GeometryKernel context, Collection<Object> segmentList, SwapListener swapListener) {
    this.swapListener = swapListener;
    this.graph = null;
    this.edgeSegments = null;
    this.edgeSegmentKeys = null;
    this.edgeRouteOwners = null;

    this.mode = MODE_ACTIVE;
  }

  /**
   * Events are taken from the front of the TreeMap and removed, so each is handled once in
   * point-comparator order; new intersections are only queued ahead of the current point, so the
   * loop ends when no point remains.
   */
  public final void sweep(@Nonnull GeometryKernel gk, @Nonnull Collection<Segment> segments) {
    // Set before anything else because collectEvents, the comparators and SweepSegment all read
    // context.
    this.context = gk;
    TreeMap<Point, EventPoint> pointListTreeMap = new TreeMap<>(gk.pointComparator());
    SweepStatus sweepStatus = new SweepStatus(this);

    collectEvents(segments, pointListTreeMap, sweepStatus);

    SweepSegment[] neighboringSegments = new SweepSegment[2];
    ArrayList<SweepSegment> segmentsAtPointList = new ArrayList<>();
    Node node = null;
    eventLoop:
    while (!pointListTreeMap.isEmpty()) {
      Point sweepPointId = pointListTreeMap.firstKey();
      EventPoint currentEvent = pointListTreeMap.get(sweepPointId);
      Point sweepPoint = currentEvent.point;
      pointListTreeMap.remove(sweepPointId);
      if (listener != null) {
        listener.onEvent(currentEvent);
      }

      // Collected before the removals below, so the list holds segments that pass through or end
      // at this point, not those starting here.
      sweepStatus.collectAt(sweepPoint, segmentsAtPointList, neighboringSegments);

      if (this.mode == MODE_INITIAL) {
        // every event point becomes a node connected to the owners of the segments passing through it
        node = this.graph.createNode((Node) null, (Rectangle) null);
        this.edgeRouteOwners.put2(node, sweepPoint);

        int i = 0;
        while (i < segmentsAtPointList.size()) {
          SweepSegment currSegment = segmentsAtPointList.get(i);

          // Each edge joins the new node to the node where this segment was last seen, so a
          // segment met at three events yields two edges along it; the owner then moves to this
          // node.
          Edge newEdge = this.graph.createEdge(
                  node, currSegment.owner,
                  node.firstOutEdge(),
                  Side.BEFORE,
                  null,
                  Side.BEFORE);

          this.edgeSegmentKeys.put2(newEdge, currSegment);
          currSegment.owner = node;
          i++;
          if (Flags.flag) {
            break;
          }
        }
      }
      // Ending segments leave the status before the crossing run is reversed and starting ones
      // enter after it, so only continuing segments are reversed and new ones are placed among the
      // reversed order.
      int index = 0;
      while (true) {
        if (index < currentEvent.downSegments.size()) {
          sweepStatus.remove(currentEvent.downSegments.get(index));
          index++;
          if (Flags.flag) {
            break;
          }
          continue;
        }
        sweepStatus.collectContaining(sweepPoint);
        break;
      }

      int upIndex = 0;
      while (true) {
        if (upIndex < currentEvent.upSegments.size()) {
          SweepSegment cstSegment = currentEvent.upSegments.get(upIndex);
          // In MODE_ACTIVE node is still null here, so owner only carries a graph node in
          // MODE_INITIAL.
          cstSegment.owner = node;
          sweepStatus.insert(sweepPoint, cstSegment);
          upIndex++;
          if (Flags.flag) {
            break;
          }
          continue;
        }
        if (this.mode == MODE_ACTIVE) {
          // The pair loop reports every unordered pair of distinct segments once.
          ListUtils.addAllIfNotEmpty(segmentsAtPointList, currentEvent.upSegments);

          // With n segments this makes n(n-1)/2 onSwap calls; four segments at one point give six.
          int outerIndex = 0;
          while (outerIndex < segmentsAtPointList.size()) {
            SweepSegment a = segmentsAtPointList.get(outerIndex);
            if (Flags.flag) {
              continue eventLoop;
            }

            int innerIndex = outerIndex + 1;
            while (innerIndex < segmentsAtPointList.size()) {
              SweepSegment b = segmentsAtPointList.get(innerIndex);
              this.swapListener.onSwap(a, b);
              innerIndex++;
            }
            outerIndex++;
          }
        }
        break;
      }

      // The neighbours were taken before this event changed the status; each is paired with the
      // value of the node after its own node, and addEventsBetween queues their intersection if it
      // lies ahead.
      SweepSegment predecessor = sweepStatus.predecessorOf(neighboringSegments[0]);
      addEventsBetween(sweepPoint, pointListTreeMap, neighboringSegments[0], predecessor);

      SweepSegment successor = sweepStatus.successorOf(neighboringSegments[1]);
      addEventsBetween(sweepPoint, pointListTreeMap, successor, neighboringSegments[1]);
      if (Flags.flag) {
        return;
      }
    }
  }

  /**
   * Builds the order graph in the LayoutContext's graph: resets it, runs the sweep in
   * MODE_INITIAL, then gives every sweep edge a twin between the same nodes and records for both
   * the input segment they follow.
   */
  public final void computeOrdering(@Nonnull GeometryKernel gk, @Nonnull Collection<Segment> segments,
                                    @Nonnull LayoutContext flags, @Nonnull ValueMap2<Node, Point> nodeToSweepPointMap,
                                    @Nonnull ValueMap2<Edge, Segment> edgeToSegmentMap) {
    this.graph = flags.getGraph();
    this.graph.reset();
    this.edgeRouteOwners = nodeToSweepPointMap;
    this.edgeSegments = edgeToSegmentMap;
    this.edgeSegmentKeys = ValueMaps.forEdges(SweepSegment.class, (SweepSegment) null);

    this.mode = MODE_INITIAL;
    sweep(gk, segments);
    // Edges are copied and sorted before any twin exists, so the loop below visits only edges made
    // by the sweep, in EdgeComparator order.
    ArrayList<Edge> edges = new ArrayList<>(this.graph.edges().size());
    Iterator<Edge> edgeIt = this.graph.edges().iterator();
    while (true) {
      if (edgeIt.hasNext()) {
        Edge e = edgeIt.next();
        edges.add(e);
        if (Flags.flag) {
          break;
        }
        continue;
      }
      Collections.sort(edges, new EdgeComparator(this, this.edgeSegmentKeys));
      break;
    }
    // every edge gets a twin between the same nodes; the marked copy depends on the segment's direction
    int i = 0;
    while (i < edges.size()) {
      Edge oldEdge = edges.get(i);
      Node oldSrc = oldEdge.getSource();

      Edge newEdge = this.graph.createEdge(oldSrc, oldEdge.getTarget(), oldSrc.firstOutEdge(), Side.BEFORE, null,
              Side.BEFORE);
      flags.linkTwin(oldEdge, newEdge);

      SweepSegment oldEdgeSeg = this.edgeSegmentKeys.get2(oldEdge);
      // Which edge of the pair is marked reversed depends on whether collectEvents swapped the
      // segment's end points: the original edge when it did not, the twin when it did.
      if (oldEdgeSeg.isSourceAnchored()) {
        flags.setReversed(oldEdge, true);
        if (Flags.flag) {
          flags.setReversed(newEdge, true);
        }
      } else {
        flags.setReversed(newEdge, true);
      }
      this.edgeSegments.put2(oldEdge, oldEdgeSeg.edge);
      this.edgeSegments.put2(newEdge, oldEdgeSeg.edge);
      i++;
      if (Flags.flag) {
        return;
      }
    }
  }

  /**
   * Variant that uses the given graph and keeps the sweep edges as they are, without sorting or
   * twins, recording for each edge the input segment of the SweepSegment stored for it during the
   * sweep.
   */
  public final void computeOrderingOf(@Nonnull GeometryKernel gk,
                                      @Nonnull Collection<Segment> segments, @Nonnull Graph graph,
                                      @Nonnull ValueMap2<Node, Point> nodeToSweepPointMap,
                                      @Nonnull ValueMap2<Edge, Segment> edgeToSegmentMap) {
    this.graph = graph;
    graph.reset();
    this.edgeRouteOwners = nodeToSweepPointMap;
    this.edgeSegments = edgeToSegmentMap;
    this.edgeSegmentKeys = ValueMaps.forEdges(SweepSegment.class, (SweepSegment) null);
    this.mode = MODE_INITIAL;

    sweep(gk, segments);

    for (Edge e : graph.edges()) {
      SweepSegment eSegment = this.edgeSegmentKeys.get2(e);
      this.edgeSegments.put2(e, eSegment.edge);
      if (Flags.flag) {
        break;
      }
    }
  }

  /**
   * Queues the intersection of the keys of a and b as a new event under the conditions below; an
   * event already at that point is left in place, keeping its segment lists.
   */
  protected final void addEventsBetween(@Nonnull Point sweepPoint, @Nonnull TreeMap<Point, EventPoint> events,
                                        @Nonnull SweepSegment a, @Nonnull SweepSegment b) {
    SweepSegment aNext = a;
    SweepSegment bNext = b;
    @Nullable Point intersectionPoint = aNext.key.intersect(bNext.key);
    if (intersectionPoint == null) {
      return;
    }
    // Points not after the sweep point are skipped, so every queued event stays ahead of the
    // current one.
    if (this.context.pointComparator().compare(sweepPoint, intersectionPoint) < 0) {
      // each chain needs a segment that ends after the intersection
      boolean found = false;
      while (aNext != null && !found) {
        if (this.context.pointComparator().compare(intersectionPoint, aNext.end) < 0) {
          found = true;
        }
        aNext = aNext.next;
      }
      boolean found2 = false;
      while (bNext != null && !found2) {
        if (this.context.pointComparator().compare(intersectionPoint, bNext.end) < 0) {
          found2 = true;
        }
        bNext = bNext.next;
      }
      if (found && found2 && !events.containsKey(intersectionPoint)) {
        events.put(intersectionPoint, new EventPoint(intersectionPoint));
      }
    }
  }

  /**
   * Creates one event per distinct end point, keyed by the point comparator so shared end points
   * share an EventPoint, and one SweepSegment per non-degenerate segment with running indices. It
   * also grows scale to bound every coordinate and inserts two sentinel segments into the status.
   */
  private void collectEvents(@Nonnull Collection<Segment> segments,
                             @Nonnull TreeMap<Point, EventPoint> events, @Nonnull SweepStatus sweepStatus) {
    int index = 0;
    Comparator<Point> pointComparator = this.context.pointComparator();
    double scale = 1.0;

    for (Segment segment : segments) {
      Point start = segment.getStart();
      Point end = segment.getEnd();
      Point down = start;
      Point up = end;
      // Orients each segment so down is ranked first; the SweepSegment's start and end follow this
      // order, not the input's.
      if (pointComparator.compare(down, up) > 0) {
        down = end;
        up = start;
      }
      double x1 = this.context.xOf(down);
      double y1 = this.context.yOf(down);
      double x2 = this.context.xOf(up);
      double y2 = this.context.yOf(up);
      if (x1 < 0.0) {
        x1 = -x1;
      }
      if (y1 < 0.0) {
        y1 = -y1;
      }
      if (x2 < 0.0) {
        x2 = -x2;
      }
      if (y2 < 0.0) {
        y2 = -y2;
      }
      // grow the bounding square until it covers both end points
      do {
        // scale doubles until it exceeds every absolute coordinate and never shrinks across
        // segments; a largest absolute value of 5 takes it from 1 through 2 and 4 to 8, and a
        // value of exactly 8 pushes it to 16.
        if (!(x1 >= scale) && !(y1 >= scale) && !(x2 >= scale) && !(y2 >= scale)) {
          break;
        }
        scale = scale * 2.0;
      } while (!Flags.flag);
      EventPoint downEvent = events.get(down);
      if (downEvent == null) {
        downEvent = new EventPoint(down);
        events.put(down, downEvent);
      }
      EventPoint upEvent = events.get(up);
      if (upEvent == null) {
        upEvent = new EventPoint(up);
        events.put(up, upEvent);
      }
      // A zero-length segment still leaves its event, which is handled but gets no SweepSegment
      // and uses no index.
      if (down.equals(up)) {
        continue;
      }
      SweepSegment segSeg = new SweepSegment(this, down, up, segment, index++);
      downEvent.upSegments.add(segSeg);
      upEvent.downSegments.add(segSeg);
    }

    // sentinel segments above and below all input segments
    Point sl = this.context.pointAt(-scale, scale);
    Point sr = this.context.pointAt(scale, scale);
    Point sbl = this.context.pointAt(-scale, -scale);
    Point sbr = this.context.pointAt(scale, -scale);
    // With scale 8 the sentinels run from pointAt(-8, 8) to pointAt(8, 8) and from pointAt(-8, -8)
    // to pointAt(8, -8), taking the two indices after the last input segment.
    Segment left = this.context.createSegment(sl, sr);
    Segment right = this.context.createSegment(sbl, sbr);
    SweepSegment slSeg = new SweepSegment(this, sl, sr, left, index++);
    SweepSegment srSeg = new SweepSegment(this, sbl, sbr, right, index++);
    // The sentinels go straight into the status with no events at their end points, and every
    // input coordinate is smaller in magnitude than scale, so no event removes them.
    sweepStatus.insert(sl, slSeg);
    sweepStatus.insert(sbl, srSeg);
  }
}
