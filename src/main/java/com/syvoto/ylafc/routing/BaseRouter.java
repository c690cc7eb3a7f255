package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * The planarity test behind {@link EdgeRegistry}: it tells whether a graph can be drawn without
 * crossings and, for the graph of a {@link LayoutContext}, sets such an embedding (every edge gets
 * its twin and the out-edges around each node are put in cyclic order, then the faces are traced).
 * It follows the left-right criterion: a depth-first search orients the graph, the return edges of
 * each tree edge are split into two sides whose constraints must not conflict, and the sides
 * found give the cyclic orders. Self-loops never hinder planarity; they sit at the end of their
 * node's order. getEdges() lists the edge at which the last test failed (empty after a success).
 */
public class BaseRouter {
    private final NodeList<Edge> edges = new NodeList<Edge>();

    public BaseRouter() {
    }

    /** Same as {@link #registerGraph(Graph)}: whether the graph is planar. */
    public final boolean isPlanar(Graph graph) {
        return registerGraph(graph);
    }

    /** Whether the graph is planar; the graph is not changed. */
    final boolean registerGraph(Graph graph) {
        return test(graph, null) != null;
    }

    /**
     * Tests the graph of the context (its reversed twins left aside) and, when it is planar, embeds
     * it into the context. Returns whether it is planar; a non-planar graph is left as it is.
     */
    final boolean registerSequence(LayoutContext context) {
        Graph graph = context.getGraph();
        Edge[][] rotation = test(graph, context);
        if (rotation == null) {
            return false;
        }
        for (Edge edge : graph.getEdgeArray()) {
            if (!context.isReversed(edge)) {
                context.registerEdge(edge);
            }
        }
        for (Node node : graph.nodes()) {
            List<Edge> darts = new ArrayList<Edge>();
            List<Edge> loops = new ArrayList<Edge>();
            for (Edge edge : rotation[node.index()]) {
                if (edge.isSelfLoop()) {
                    loops.add(edge);
                    loops.add(context.reverseOf(edge));
                } else {
                    darts.add(edge.source() == node ? edge : context.reverseOf(edge));
                }
            }
            darts.addAll(loops);
            final Map<Edge, Integer> position = new HashMap<Edge, Integer>();
            for (int i = 0; i < darts.size(); i++) {
                position.put(darts.get(i), i);
            }
            node.sortEdges((first, second) -> Integer.compare(position.getOrDefault(first, -1), position.getOrDefault(second, -1)));
        }
        context.sortAll();
        return true;
    }

    /** Tests the graph of the context, its reversed twins left aside, without embedding it. */
    final boolean unregisterSequence(LayoutContext context) {
        return test(context.getGraph(), context) != null;
    }

    /** The edges that the last test could not embed: the edge of the conflict, none on success. */
    final NodeList<Edge> getEdges() {
        return edges;
    }

    /**
     * Whether the given edges (self-loops are left aside) form a planar graph on the nodes of
     * indices 0 to nodeCount - 1. getEdges() is not changed.
     */
    final boolean isPlanar(int nodeCount, List<Edge> candidates) {
        List<Edge> used = new ArrayList<Edge>(candidates.size());
        for (Edge edge : candidates) {
            if (!edge.isSelfLoop()) {
                used.add(edge);
            }
        }
        return new LeftRight(nodeCount, used).run();
    }

    /**
     * Joins the two nodes by a new shortcut corner, put at end sourceEnd of ds (0: front, else back)
     * and at end targetEnd of dt, and returns it.
     */
    static Corner joinShortcuts(AbstractShortcutNode ds, AbstractShortcutNode dt, int sourceEnd, int targetEnd) {
        Corner corner = new Corner(ds, dt, true);
        if (sourceEnd == 0) {
            ds.getGraph().addFirst(corner);
        } else {
            ds.getGraph().addLast(corner);
        }
        if (targetEnd == 0) {
            dt.getGraph().addFirst(corner);
        } else {
            dt.getGraph().addLast(corner);
        }
        return corner;
    }

    /**
     * Runs the test over the edges of the graph (without the reversed twins of the context, if one
     * is given). Returns the cyclic order of the edges around each node (by node index; self-loops
     * at the end, once each) or null when the graph is not planar.
     */
    private Edge[][] test(Graph graph, LayoutContext context) {
        edges.clear();
        List<Edge> used = new ArrayList<Edge>();
        List<Edge> loops = new ArrayList<Edge>();
        for (Edge edge : graph.getEdgeArray()) {
            if (context != null && context.isReversed(edge)) {
                continue;
            }
            if (edge.isSelfLoop()) {
                loops.add(edge);
            } else {
                used.add(edge);
            }
        }
        int n = graph.nodes().size();
        LeftRight test = new LeftRight(n, used);
        if (!test.run()) {
            edges.add(used.get(test.failed));
            return null;
        }
        Edge[][] rotation = new Edge[n][];
        int[] loopCount = new int[n];
        for (Edge loop : loops) {
            loopCount[loop.source().index()]++;
        }
        for (int v = 0; v < n; v++) {
            List<Edge> order = new ArrayList<Edge>();
            int start = test.first[v];
            if (start >= 0) {
                int half = start;
                do {
                    order.add(used.get(half >> 1));
                    half = test.cwNext[half];
                } while (half != start);
            }
            rotation[v] = order.toArray(new Edge[order.size() + loopCount[v]]);
            loopCount[v] = order.size();
        }
        for (Edge loop : loops) {
            int v = loop.source().index();
            rotation[v][loopCount[v]++] = loop;
        }
        return rotation;
    }

    /** Interval of return edges on one side: from its lowest edge up to its highest one. */
    private static final class Interval {
        int low = -1;
        int high = -1;

        boolean isEmpty() {
            return low < 0 && high < 0;
        }
    }

    /** Two intervals whose return edges must lie on different sides. */
    private static final class ConflictPair {
        Interval left = new Interval();
        Interval right = new Interval();

        void swap() {
            Interval side = left;
            left = right;
            right = side;
        }
    }

    /**
     * One run of the left-right test over the edges (no self-loops). Edge i joins ends[i] and
     * others[i]; the search orients it from[i] to to[i]. Half-edge 2i is edge i at from[i], 2i+1 at
     * to[i]. After a successful run first/cwNext hold the cyclic order of half-edges at each node.
     */
    private static final class LeftRight {
        final int n;
        final int m;
        final int[] ends;
        final int[] others;
        final int[][] adjacent;
        final int[] height;
        final int[] parentEdge;
        final int[] from;
        final int[] to;
        final boolean[] oriented;
        final int[] lowpt;
        final int[] lowpt2;
        final int[] nesting;
        final int[] ref;
        final int[] side;
        final int[] lowptEdge;
        final ConflictPair[] stackBottom;
        final List<ConflictPair> stack = new ArrayList<ConflictPair>();
        final List<Integer> roots = new ArrayList<Integer>();
        int[][] ordered;
        final int[] first;
        final int[] cwNext;
        final int[] cwPrev;
        final int[] leftRef;
        final int[] rightRef;
        int failed = -1;

        LeftRight(int n, List<Edge> edges) {
            this.n = n;
            this.m = edges.size();
            ends = new int[m];
            others = new int[m];
            int[] degree = new int[n];
            for (int i = 0; i < m; i++) {
                ends[i] = edges.get(i).source().index();
                others[i] = edges.get(i).target().index();
                degree[ends[i]]++;
                degree[others[i]]++;
            }
            adjacent = new int[n][];
            for (int v = 0; v < n; v++) {
                adjacent[v] = new int[degree[v]];
                degree[v] = 0;
            }
            for (int i = 0; i < m; i++) {
                adjacent[ends[i]][degree[ends[i]]++] = i;
                adjacent[others[i]][degree[others[i]]++] = i;
            }
            height = new int[n];
            Arrays.fill(height, -1);
            parentEdge = new int[n];
            Arrays.fill(parentEdge, -1);
            from = new int[m];
            to = new int[m];
            oriented = new boolean[m];
            lowpt = new int[m];
            lowpt2 = new int[m];
            nesting = new int[m];
            ref = new int[m];
            Arrays.fill(ref, -1);
            side = new int[m];
            Arrays.fill(side, 1);
            lowptEdge = new int[m];
            stackBottom = new ConflictPair[m];
            first = new int[n];
            Arrays.fill(first, -1);
            cwNext = new int[2 * m];
            cwPrev = new int[2 * m];
            leftRef = new int[n];
            rightRef = new int[n];
        }

        boolean run() {
            for (int v = 0; v < n; v++) {
                if (height[v] < 0) {
                    height[v] = 0;
                    roots.add(v);
                    orient(v);
                }
            }
            ordered = new int[n][];
            sortByNesting();
            for (int root : roots) {
                if (!testFrom(root)) {
                    return false;
                }
            }
            for (int i = 0; i < m; i++) {
                nesting[i] = sign(i) * nesting[i];
            }
            sortByNesting();
            for (int v = 0; v < n; v++) {
                int previous = -1;
                for (int edge : ordered[v]) {
                    addAfter(v, 2 * edge, previous);
                    previous = 2 * edge;
                }
            }
            for (int root : roots) {
                embedFrom(root);
            }
            return true;
        }

        /** The out-edges of each node (as oriented), by nesting depth. */
        private void sortByNesting() {
            for (int v = 0; v < n; v++) {
                int count = 0;
                for (int edge : adjacent[v]) {
                    if (from[edge] == v) {
                        count++;
                    }
                }
                Integer[] out = new Integer[count];
                count = 0;
                for (int edge : adjacent[v]) {
                    if (from[edge] == v) {
                        out[count++] = edge;
                    }
                }
                Arrays.sort(out, (a, b) -> Integer.compare(nesting[a], nesting[b]));
                ordered[v] = new int[count];
                for (int i = 0; i < count; i++) {
                    ordered[v][i] = out[i];
                }
            }
        }

        /** Depth-first orientation from the root with heights, low points and nesting depths. */
        private void orient(int root) {
            Walk walk = new Walk(root);
            int[] index = walk.index;
            while (walk.hasNext()) {
                int v = walk.next();
                int parent = parentEdge[v];
                while (index[v] < adjacent[v].length) {
                    int edge = adjacent[v][index[v]];
                    if (!walk.descended[edge]) {
                        if (oriented[edge]) {
                            index[v]++;
                            continue;
                        }
                        int w = ends[edge] == v ? others[edge] : ends[edge];
                        oriented[edge] = true;
                        from[edge] = v;
                        to[edge] = w;
                        lowpt[edge] = height[v];
                        lowpt2[edge] = height[v];
                        if (height[w] < 0) {
                            // tree edge: search from w first, then come back to this edge
                            parentEdge[w] = edge;
                            height[w] = height[v] + 1;
                            walk.descend(edge, v, w);
                            break;
                        }
                        lowpt[edge] = height[w];
                    }
                    nesting[edge] = 2 * lowpt[edge] + (lowpt2[edge] < height[v] ? 1 : 0);
                    if (parent >= 0) {
                        if (lowpt[edge] < lowpt[parent]) {
                            lowpt2[parent] = Math.min(lowpt[parent], lowpt2[edge]);
                            lowpt[parent] = lowpt[edge];
                        } else if (lowpt[edge] > lowpt[parent]) {
                            lowpt2[parent] = Math.min(lowpt2[parent], lowpt[edge]);
                        } else {
                            lowpt2[parent] = Math.min(lowpt2[parent], lowpt2[edge]);
                        }
                    }
                    index[v]++;
                }
            }
        }

        /**
         * The stack of a depth-first search from a root: the next position of each node in its
         * edges, the tree edges gone down, and the path of nodes (a node is taken up again after
         * its child).
         */
        private final class Walk {
            final int[] index = new int[n];
            final boolean[] descended = new boolean[m];
            private final int[] path = new int[n + 1];
            private int top;

            Walk(int root) {
                path[top++] = root;
            }

            boolean hasNext() {
                return top > 0;
            }

            int next() {
                return path[--top];
            }

            /** Goes down the tree edge from v to w; v is taken up again when w is done. */
            void descend(int edge, int v, int w) {
                descended[edge] = true;
                path[top++] = v;
                path[top++] = w;
            }
        }

        private ConflictPair top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        private ConflictPair pop() {
            return stack.remove(stack.size() - 1);
        }

        private boolean conflicting(Interval interval, int edge) {
            return !interval.isEmpty() && lowpt[interval.high] > lowpt[edge];
        }

        private int lowest(ConflictPair pair) {
            if (pair.left.isEmpty()) {
                return lowpt[pair.right.low];
            }
            if (pair.right.isEmpty()) {
                return lowpt[pair.left.low];
            }
            return Math.min(lowpt[pair.left.low], lowpt[pair.right.low]);
        }

        /** The testing search from the root; false at the first conflict (edge in failed). */
        private boolean testFrom(int root) {
            Walk walk = new Walk(root);
            int[] index = walk.index;
            while (walk.hasNext()) {
                int v = walk.next();
                int parent = parentEdge[v];
                boolean wentDown = false;
                while (index[v] < ordered[v].length) {
                    int edge = ordered[v][index[v]];
                    if (!walk.descended[edge]) {
                        stackBottom[edge] = top();
                        if (edge == parentEdge[to[edge]]) {
                            walk.descend(edge, v, to[edge]);
                            wentDown = true;
                            break;
                        }
                        lowptEdge[edge] = edge;
                        ConflictPair pair = new ConflictPair();
                        pair.right.low = edge;
                        pair.right.high = edge;
                        stack.add(pair);
                    }
                    if (lowpt[edge] < height[v]) {
                        // the edge has return edges
                        if (index[v] == 0) {
                            if (parent >= 0) {
                                lowptEdge[parent] = lowptEdge[edge];
                            }
                        } else if (!addConstraints(edge, parent)) {
                            failed = edge;
                            return false;
                        }
                    }
                    index[v]++;
                }
                if (!wentDown && parent >= 0) {
                    removeBackEdges(parent);
                }
            }
            return true;
        }

        private boolean addConstraints(int edge, int parent) {
            ConflictPair merged = new ConflictPair();
            // merge the return edges of edge into merged.right
            do {
                ConflictPair pair = pop();
                if (!pair.left.isEmpty()) {
                    pair.swap();
                }
                if (!pair.left.isEmpty()) {
                    return false;
                }
                if (lowpt[pair.right.low] > lowpt[parent]) {
                    if (merged.right.isEmpty()) {
                        merged.right.high = pair.right.high;
                    } else {
                        ref[merged.right.low] = pair.right.high;
                    }
                    merged.right.low = pair.right.low;
                } else {
                    ref[pair.right.low] = lowptEdge[parent];
                }
            } while (top() != stackBottom[edge]);
            // merge the conflicting return edges of the earlier out-edges into merged.left
            while (top() != null && (conflicting(top().left, edge) || conflicting(top().right, edge))) {
                ConflictPair pair = pop();
                if (conflicting(pair.right, edge)) {
                    pair.swap();
                }
                if (conflicting(pair.right, edge)) {
                    return false;
                }
                ref[merged.right.low] = pair.right.high;
                if (pair.right.low >= 0) {
                    merged.right.low = pair.right.low;
                }
                if (merged.left.isEmpty()) {
                    merged.left.high = pair.left.high;
                } else {
                    ref[merged.left.low] = pair.left.high;
                }
                merged.left.low = pair.left.low;
            }
            if (!merged.left.isEmpty() || !merged.right.isEmpty()) {
                stack.add(merged);
            }
            return true;
        }

        /** Drops the return edges that end at the source of the tree edge and sets its reference. */
        private void removeBackEdges(int edge) {
            int u = from[edge];
            while (!stack.isEmpty() && lowest(top()) == height[u]) {
                ConflictPair pair = pop();
                if (pair.left.low >= 0) {
                    side[pair.left.low] = -1;
                }
            }
            if (!stack.isEmpty()) {
                ConflictPair pair = pop();
                while (pair.left.high >= 0 && to[pair.left.high] == u) {
                    pair.left.high = ref[pair.left.high];
                }
                if (pair.left.high < 0 && pair.left.low >= 0) {
                    ref[pair.left.low] = pair.right.low;
                    side[pair.left.low] = -1;
                    pair.left.low = -1;
                }
                while (pair.right.high >= 0 && to[pair.right.high] == u) {
                    pair.right.high = ref[pair.right.high];
                }
                if (pair.right.high < 0 && pair.right.low >= 0) {
                    ref[pair.right.low] = pair.left.low;
                    side[pair.right.low] = -1;
                    pair.right.low = -1;
                }
                stack.add(pair);
            }
            if (lowpt[edge] < height[u] && !stack.isEmpty()) {
                int highLeft = top().left.high;
                int highRight = top().right.high;
                if (highLeft >= 0 && (highRight < 0 || lowpt[highLeft] > lowpt[highRight])) {
                    ref[edge] = highLeft;
                } else {
                    ref[edge] = highRight;
                }
            }
        }

        /** The final side of the edge, following its references. */
        private int sign(int edge) {
            List<Integer> chain = new ArrayList<Integer>();
            int current = edge;
            while (ref[current] >= 0) {
                chain.add(current);
                current = ref[current];
            }
            for (int i = chain.size() - 1; i >= 0; i--) {
                int e = chain.get(i);
                side[e] *= side[ref[e]];
                ref[e] = -1;
            }
            return side[edge];
        }

        /** Puts the half-edge clockwise after the reference (the first one of an empty node). */
        private void addAfter(int v, int half, int reference) {
            if (reference < 0) {
                if (first[v] < 0) {
                    first[v] = half;
                    cwNext[half] = half;
                    cwPrev[half] = half;
                    return;
                }
                reference = cwPrev[first[v]];
            }
            int next = cwNext[reference];
            cwNext[reference] = half;
            cwPrev[half] = reference;
            cwNext[half] = next;
            cwPrev[next] = half;
        }

        /** Puts the half-edge counter-clockwise before the reference. */
        private void addBefore(int v, int half, int reference) {
            if (first[v] < 0) {
                addAfter(v, half, -1);
                return;
            }
            addAfter(v, half, cwPrev[reference]);
        }

        private void addFirst(int v, int half) {
            if (first[v] < 0) {
                addAfter(v, half, -1);
            } else {
                addBefore(v, half, first[v]);
                first[v] = half;
            }
        }

        /** Adds the half-edges at the targets of the oriented edges in the order of the sides. */
        private void embedFrom(int root) {
            Walk walk = new Walk(root);
            int[] index = walk.index;
            while (walk.hasNext()) {
                int v = walk.next();
                while (index[v] < ordered[v].length) {
                    int edge = ordered[v][index[v]++];
                    int w = to[edge];
                    if (edge == parentEdge[w]) {
                        addFirst(w, 2 * edge + 1);
                        leftRef[v] = 2 * edge;
                        rightRef[v] = 2 * edge;
                        walk.descend(edge, v, w);
                        break;
                    }
                    if (side[edge] == 1) {
                        addAfter(w, 2 * edge + 1, rightRef[w]);
                    } else {
                        addBefore(w, 2 * edge + 1, leftRef[w]);
                        leftRef[w] = 2 * edge + 1;
                    }
                }
            }
        }
    }
}
