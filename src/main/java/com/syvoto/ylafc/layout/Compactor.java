package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CircularBuffer;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Compacts node offsets along one axis. Starting from the first node, it grows a set joined by
 * tight edges (slack exactly zero) and keeps shifting that set by the smallest positive slack
 * toward an unreached neighbor until every node is reached.
 */
final class Compactor {

  /**
   * Holds reached nodes that still have unreached neighbors; slots[i] is node i's cell in this
   * list, or null while node i is unreached.
   */
  private NodeList<Node> queue;
  private Node2<Node>[] slots;
  /**
   * Finished nodes interleaved with Integer separations, in recording order; nodes plus markers
   * explain the doubled capacity.
   */
  private List<Object> order;
  private int placedCount;
  private int[] offsets;
  private int[] edgeGaps;
  /**
   * A node belongs to the current candidate cluster when stamps[index] equals stamp; raising stamp
   * drops every mark without clearing the array.
   */
  private int[] stamps;
  private int stamp;
  private CircularBuffer<Node> heap;

  public Compactor() {
  }

  /**
   * offsets[i] is node i's position and edgeGaps[e] the distance edge e needs from source to
   * target; slack is the actual difference minus that gap. Offsets are changed in place and
   * shifted so the smallest is 0. The result is max - min + 1.
   */
  @SuppressWarnings("unchecked")
  public final int compact(Graph graph, int[] offsets, int[] edgeGaps) {
    // The abort flag is read once on entry; setting it later does not stop this call.
    boolean aborted = Intersections.abortFlag;
    final GraphHelper helper = graph.getDataRegistry().getHelper();

    // initialize work data
    slots = new Node2[graph.nodes().size()];
    queue = new NodeList<>();
    this.offsets = offsets;
    this.edgeGaps = edgeGaps;
    stamps = new int[graph.nodes().size()];
    stamp = 0;
    heap = new CircularBuffer<>(Node.class, slots.length);
    order = new ArrayList<>(graph.nodes().size() * 2);
    placedCount = 0;

    // bootstrapping
    Node start = graph.nodes().getFirst();
    int startIndex = start.getIndex();
    heap.offer(start);
    slots[startIndex] = queue.append(start);

    graph.initialize();

    // propagate closes over tight edges, then advance joins the nearest slack cluster while some
    // node is neither queued nor placed.
    while (!heap.isEmpty() && !helper.isFinished() && !aborted) {
      propagate();
      if (queue.size() + placedCount < graph.nodes().size()) {
        advance();
      }
    }

    // calculate and apply new offsets, walking the order backwards
    int current = 0;
    // Each node receives the sum of all separations recorded after it. Example: order [A, -3, B,
    // 5, C] gives C +0, B +5, A +5-3 = +2.
    for (int i = order.size() - 1; i >= 0 && !aborted; --i) {
      Object o = order.get(i);
      if (o instanceof Integer) {
        // cluster separation
        current += (Integer) o;
      } else {
        Node node = (Node) o;
        this.offsets[node.getIndex()] += current;
      }
    }

    // normalize offsets
    int min = Integer.MAX_VALUE;
    // max starts at the smallest int, so the first offset replaces it.
    int max = Integer.MIN_VALUE;
    for (int i = offsets.length - 1; i >= 0 && !aborted; --i) {
      min = Math.min(min, offsets[i]);
      max = Math.max(max, offsets[i]);
    }
    for (int i = offsets.length - 1; i >= 0 && !aborted; --i) {
      offsets[i] -= min;
    }

    slots = null;
    queue = null;
    this.order = null;
    this.edgeGaps = null;
    heap = null;
    this.offsets = null;

    // Example: offsets {2, 5, 9} become {0, 3, 7}, and 9 - 2 + 1 = 8 is returned.
    return max - min + 1;
  }

  /**
   * Finds the smallest positive slack on edges from queued nodes to unqueued ones,
   * records it as the separation of a new cluster, shifts all queued nodes by it
   * and queues the nodes that are reached with exactly that slack.
   */
  private void advance() {
    boolean aborted = Intersections.abortFlag;
    // nextSep keeps the smallest positive slack seen. viaIncoming tells whether that slack came
    // from an incoming edge, and only ties in the same direction join the cluster.
    int nextSep = Integer.MAX_VALUE;
    boolean viaIncoming = true;
    stamp++;

    for (Node2<Node> n = queue.head(); n != null && !aborted; ) {
      Node node = n.getValue();
      // The next cell is read first: unlinking a finished node below clears its cell's links.
      Node2<Node> next = n.getNextLink();
      boolean singularity = true;

      // iterate incoming edges
      for (Edge edge = node.firstIncoming(); edge != null && !aborted; edge = edge.nextIncoming()) {
        Node other = edge.source();
        Node2<Node> ref = slots[other.index()];
        if (ref != null) {
          continue;
        }

        singularity = false;
        // Slack of edge other -> node: offsets 10 and 3 with gap 4 give 3.
        int sep = offsets[node.index()] - offsets[other.index()] - edgeGaps[edge.edgeIndex()];
        if (sep <= 0) {
          continue;
        }

        if (sep < nextSep) {
          // change cluster
          nextSep = sep;

          // start new cluster
          heap.clear();
          // Invalidates the marks of the candidates just dropped.
          stamp++;

          // add new object to cluster
          heap.add(other);
          stamps[other.index()] = stamp;

          viaIncoming = true;
        }

        // A node that just started the cluster is already stamped, so it is not added twice.
        if (viaIncoming && sep == nextSep && stamps[other.index()] < stamp) {
          heap.add(other);
          stamps[other.index()] = stamp;
        }
      }
      // iterate outgoing edges
      for (Edge edge = node.firstOutgoing(); edge != null && !aborted; edge = edge.nextOutgoing()) {
        Node other = edge.target();
        Node2<Node> ref = slots[other.index()];
        if (ref != null) {
          continue;
        }

        singularity = false;
        // Slack of edge node -> other, measured the opposite way.
        int sep = offsets[other.index()] - offsets[node.index()] - edgeGaps[edge.edgeIndex()];
        if (sep <= 0) {
          continue;
        }

        if (sep < nextSep) {
          // change cluster
          nextSep = sep;

          // start new cluster
          heap.clear();
          stamp++;

          // add new object to cluster
          heap.add(other);
          stamps[other.index()] = stamp;

          viaIncoming = false;
        }

        if (!viaIncoming && sep == nextSep && stamps[other.index()] < stamp) {
          heap.add(other);
          stamps[other.index()] = stamp;
        }
      }

      if (singularity) {
        // no unqueued neighbors left, the node is finished
        order.add(node);
        ++placedCount;
        queue.unlink(slots[node.index()]);
      }

      n = next;
    }

    // add the marker between clusters
    if (viaIncoming) {
      // a cluster reached through incoming edges is separated in the negative direction
      nextSep = -nextSep;
    }
    // Through incoming edges the separation is negative and queued nodes move down. Example: slack
    // 3 on other -> node moves node from 10 to 7, and 7 - 3 - 4 = 0 makes the edge tight.
    order.add(nextSep);

    // compute delta
    int delta = nextSep;

    // adjust offsets
    for (Node2<Node> n = queue.head(); n != null && !aborted; n = n.getNextLink()) {
      Node node = n.getValue();
      // Only queued nodes move, so every edge to the new cluster at the minimal slack becomes
      // tight.
      offsets[node.index()] += delta;
    }

    // Takes and re-adds exactly size() times, so each cluster node is queued once and all stay in
    // the heap as seeds for the next propagate.
    for (int i = heap.size(); i > 0 && !aborted; --i) {
      Node node = heap.take();
      Node2<Node> ref = queue.append(node);
      slots[node.index()] = ref;
      heap.add(node);
    }
  }

  /**
   * Queues every unqueued neighbor that is connected through an edge without slack.
   */
  private void propagate() {
    boolean aborted = Intersections.abortFlag;
    while (!heap.isEmpty() && !aborted) {
      Node node = heap.take();
      int index = node.index();

      boolean singularity = true;

      for (Edge edge = node.firstOutgoing(); edge != null && !aborted; edge = edge.nextOutgoing()) {
        Node other = edge.target();
        Node2<Node> ref = slots[other.index()];
        if (ref != null) {
          continue;
        }

        // On a tight edge the neighbor is queued and becomes a seed; a slack edge keeps this node
        // unfinished.
        int sep = offsets[other.index()] - offsets[index] - edgeGaps[edge.edgeIndex()];
        if (sep != 0) {
          singularity = false;
          continue;
        }

        heap.add(other);
        slots[other.index()] = queue.append(other);
      }

      for (Edge edge = node.firstIncoming(); edge != null && !aborted; edge = edge.nextIncoming()) {
        Node other = edge.source();
        Node2<Node> ref = slots[other.index()];
        if (ref != null) {
          continue;
        }

        int sep = offsets[index] - offsets[other.index()] - edgeGaps[edge.edgeIndex()];
        if (sep != 0) {
          singularity = false;
          continue;
        }
        heap.add(other);
        slots[other.index()] = queue.append(other);
      }

      // A node with no slack edge to an unqueued node is finished. It leaves the queue and gets
      // every separation recorded after this point.
      if (singularity) {
        // no unqueued neighbors left, the node is finished
        order.add(node);
        ++placedCount;

        queue.unlink(slots[index]);
      }
    }
  }
}
