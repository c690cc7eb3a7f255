package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rank assignment by the network simplex method: gives every node an integer rank so that each
 * edge spans at least its minimum length (rank(target) - rank(source) &gt;= minLength) and the sum of
 * weight * span over all edges is minimal. The edges must not form a directed cycle. Missing
 * weights count as 1, missing minimum lengths as 1; self-loops are ignored.
 */
final class GraphPartitioner {

  private Node[] nodes;
  private Edge[] edges;
  private Map<Node, Integer> nodeIndex;
  private int[] rank;
  private int[] weight;
  private int[] minLength;
  private boolean[] inTree;

  /**
   * Computes the ranks into ranks (smallest rank 0) and, when treeFlags is given, marks the edges
   * of the final spanning tree. startNode, when given, is where the spanning tree starts, and
   * breadthFirst selects breadth-first instead of depth-first tree growth. Returns the number of
   * ranks used.
   */
  int partition(Graph graph, ValueMap2<Node, Integer> ranks, ValueMap2<Edge, Integer> weights,
      ValueMap2<Edge, Integer> minLengths, ValueMap2<Edge, Boolean> treeFlags, Node startNode,
      boolean breadthFirst) {
    List<Node> nodeList = new ArrayList<>();
    nodeIndex = new HashMap<>();
    for (Node n : graph.getNodes()) {
      nodeIndex.put(n, nodeList.size());
      nodeList.add(n);
    }
    List<Edge> edgeList = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      if (!e.isSelfLoop()) {
        edgeList.add(e);
      }
    }
    nodes = nodeList.toArray(new Node[0]);
    edges = edgeList.toArray(new Edge[0]);
    final int n = nodes.length;
    final int m = edges.length;
    if (n == 0) {
      return 0;
    }
    weight = new int[m];
    minLength = new int[m];
    for (int i = 0; i < m; i++) {
      Integer w = weights != null ? weights.get2(edges[i]) : null;
      Integer l = minLengths != null ? minLengths.get2(edges[i]) : null;
      weight[i] = w != null ? w : 1;
      minLength[i] = l != null ? l : 1;
    }
    rank = new int[n];
    inTree = new boolean[m];

    initialRanks();
    feasibleTree(startNode != null && nodeIndex.containsKey(startNode) ? nodeIndex.get(startNode) : 0, breadthFirst);
    optimize();

    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int r : rank) {
      min = Math.min(min, r);
      max = Math.max(max, r);
    }
    for (int i = 0; i < n; i++) {
      ranks.put2(nodes[i], rank[i] - min);
    }
    if (treeFlags != null) {
      for (Edge e : graph.getEdges()) {
        treeFlags.put2(e, false);
      }
      for (int i = 0; i < m; i++) {
        treeFlags.put2(edges[i], inTree[i]);
      }
    }
    return max - min + 1;
  }

  private int src(int e) {
    return nodeIndex.get(edges[e].source());
  }

  private int tgt(int e) {
    return nodeIndex.get(edges[e].target());
  }

  private int slack(int e) {
    return rank[tgt(e)] - rank[src(e)] - minLength[e];
  }

  /** Longest-path ranks in topological order; edges closing a cycle are left out. */
  private void initialRanks() {
    final int n = nodes.length;
    final int[] indegree = new int[n];
    final List<List<Integer>> out = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      out.add(new ArrayList<>());
    }
    for (int e = 0; e < edges.length; e++) {
      indegree[tgt(e)]++;
      out.get(src(e)).add(e);
    }
    final boolean[] done = new boolean[n];
    final ArrayDeque<Integer> ready = new ArrayDeque<>();
    for (int i = 0; i < n; i++) {
      if (indegree[i] == 0) {
        ready.add(i);
      }
    }
    int next = 0;
    int placed = 0;
    while (placed < n) {
      if (ready.isEmpty()) {
        while (done[next]) {
          next++;
        }
        ready.add(next);
      }
      final int v = ready.poll();
      if (done[v]) {
        continue;
      }
      done[v] = true;
      placed++;
      for (int e : out.get(v)) {
        final int w = tgt(e);
        if (!done[w]) {
          rank[w] = Math.max(rank[w], rank[v] + minLength[e]);
          if (--indegree[w] == 0) {
            ready.add(w);
          }
        }
      }
    }
    // repair edges that still span too little (only possible on cycles)
    boolean changed = true;
    for (int round = 0; changed && round < n; round++) {
      changed = false;
      for (int e = 0; e < edges.length; e++) {
        if (slack(e) < 0) {
          rank[tgt(e)] = rank[src(e)] + minLength[e];
          changed = true;
        }
      }
    }
  }

  /** Grows a spanning forest of tight edges, shifting ranks of the tree to tighten more edges. */
  private void feasibleTree(int start, boolean breadthFirst) {
    final int n = nodes.length;
    final boolean[] reached = new boolean[n];
    final List<List<Integer>> incident = incidence();
    int count = 0;
    int next = 0;
    int root = start;
    while (count < n) {
      if (reached[root]) {
        while (reached[next]) {
          next++;
        }
        root = next;
      }
      // one component: grow a tight tree from root
      final List<Integer> tree = new ArrayList<>();
      reached[root] = true;
      tree.add(root);
      count++;
      while (true) {
        // add all nodes reachable over tight edges
        final ArrayDeque<Integer> work = new ArrayDeque<>(tree);
        while (!work.isEmpty()) {
          final int v = breadthFirst ? work.pollFirst() : work.pollLast();
          for (int e : incident.get(v)) {
            final int w = src(e) == v ? tgt(e) : src(e);
            if (!reached[w] && slack(e) == 0) {
              reached[w] = true;
              inTree[e] = true;
              tree.add(w);
              count++;
              work.add(w);
            }
          }
        }
        // the non-tree edge with one end in the tree and the least slack
        int best = -1;
        for (int v : tree) {
          for (int e : incident.get(v)) {
            final int other = src(e) == v ? tgt(e) : src(e);
            if (!reached[other] && (best < 0 || slack(e) < slack(best))) {
              best = e;
            }
          }
        }
        if (best < 0) {
          break;
        }
        final int delta = reached[src(best)] ? slack(best) : -slack(best);
        for (int v : tree) {
          rank[v] += delta;
        }
      }
    }
  }

  private List<List<Integer>> incidence() {
    final List<List<Integer>> incident = new ArrayList<>();
    for (int i = 0; i < nodes.length; i++) {
      incident.add(new ArrayList<>());
    }
    for (int e = 0; e < edges.length; e++) {
      incident.get(src(e)).add(e);
      incident.get(tgt(e)).add(e);
    }
    return incident;
  }

  /** Exchanges tree edges with negative cut value until there are none. */
  private void optimize() {
    final int n = nodes.length;
    final int m = edges.length;
    final int maxIterations = Math.max(100, 4 * (n + m));
    final int[] low = new int[n];
    final int[] lim = new int[n];
    final int[] parentEdge = new int[n];
    for (int iteration = 0; iteration < maxIterations; iteration++) {
      postorder(low, lim, parentEdge);
      // find a tree edge with negative cut value
      int leave = -1;
      int leaveChild = -1;
      for (int c = 0; c < n && leave < 0; c++) {
        final int e = parentEdge[c];
        if (e < 0) {
          continue;
        }
        if (cutValue(e, c, low, lim) < 0) {
          leave = e;
          leaveChild = c;
        }
      }
      if (leave < 0 || Intersections.abortFlag) {
        return;
      }
      // the side of the leaving edge's source is the tail component
      final boolean tailIsSubtree = src(leave) == leaveChild;
      int enter = -1;
      for (int f = 0; f < m; f++) {
        if (inTree[f]) {
          continue;
        }
        final boolean srcIn = inSubtree(src(f), leaveChild, low, lim);
        final boolean tgtIn = inSubtree(tgt(f), leaveChild, low, lim);
        if (srcIn == tgtIn) {
          continue;
        }
        // f must lead from the head component to the tail component
        final boolean srcInTail = srcIn == tailIsSubtree;
        if (!srcInTail && (enter < 0 || slack(f) < slack(enter))) {
          enter = f;
        }
      }
      if (enter < 0) {
        return;
      }
      // shift the subtree so that the entering edge becomes tight
      final int delta = slack(enter);
      final boolean enterSrcInSubtree = inSubtree(src(enter), leaveChild, low, lim);
      for (int v = 0; v < n; v++) {
        if (inSubtree(v, leaveChild, low, lim)) {
          rank[v] += enterSrcInSubtree ? delta : -delta;
        }
      }
      inTree[leave] = false;
      inTree[enter] = true;
    }
  }

  private static boolean inSubtree(int v, int root, int[] low, int[] lim) {
    return low[root] <= lim[v] && lim[v] <= lim[root];
  }

  /**
   * The cut value of tree edge e whose child end is c: the weight of the edges from the tail
   * component to the head component minus the weight of those leading back.
   */
  private int cutValue(int e, int c, int[] low, int[] lim) {
    final boolean tailIsSubtree = src(e) == c;
    int value = 0;
    for (int f = 0; f < edges.length; f++) {
      final boolean srcIn = inSubtree(src(f), c, low, lim);
      final boolean tgtIn = inSubtree(tgt(f), c, low, lim);
      if (srcIn == tgtIn) {
        continue;
      }
      final boolean forward = srcIn == tailIsSubtree;
      value += forward ? weight[f] : -weight[f];
    }
    return value;
  }

  /** Numbers the tree nodes in postorder (lim) with the smallest number in each subtree (low). */
  private void postorder(int[] low, int[] lim, int[] parentEdge) {
    final int n = nodes.length;
    final List<List<Integer>> treeIncident = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      treeIncident.add(new ArrayList<>());
    }
    for (int e = 0; e < edges.length; e++) {
      if (inTree[e]) {
        treeIncident.get(src(e)).add(e);
        treeIncident.get(tgt(e)).add(e);
      }
    }
    Arrays.fill(parentEdge, -1);
    final boolean[] seen = new boolean[n];
    int counter = 0;
    for (int root = 0; root < n; root++) {
      if (seen[root]) {
        continue;
      }
      seen[root] = true;
      final ArrayDeque<int[]> stack = new ArrayDeque<>();
      stack.push(new int[]{root, 0, counter});
      while (!stack.isEmpty()) {
        final int[] frame = stack.peek();
        final int v = frame[0];
        final List<Integer> list = treeIncident.get(v);
        if (frame[1] < list.size()) {
          final int e = list.get(frame[1]++);
          final int w = src(e) == v ? tgt(e) : src(e);
          if (!seen[w]) {
            seen[w] = true;
            parentEdge[w] = e;
            stack.push(new int[]{w, 0, counter});
          }
        } else {
          stack.pop();
          low[v] = frame[2];
          lim[v] = counter++;
        }
      }
    }
  }
}
