package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Planarity test by edge addition, the base of {@link BandRouter}. prepare() runs a depth-first
 * search over the view (graph): every node gets a {@link NodeChain} (its index is the search
 * index), every tree edge a root copy of its parent ({@link RoutedPath}) joined to the child by
 * the tree corner, and every return edge a {@link Corner} from the ancestor to the descendant.
 * The nodes are then passed from the last index to the first; in the pass of ref its return edges
 * wait in the in-queues of their lower ends, and routeBand(ref, key, corner) embeds each of them
 * by a walk from key up to a root copy of ref, merging the parts on the way and putting shortcuts
 * over the stretches that the walk closes. A walk that can not go on (both sides blocked) means
 * the graph is not planar. After the last pass the root copies left are merged into their chains,
 * and the order of the corners at each chain (turned round where a merge flipped its part) is the
 * embedding.
 */
abstract class ShortcutRouter {
    /** The view whose node order and edges the search follows. */
    TraversalBase graph;

    /** The graph of the last {@link #route(Graph)}. */
    Graph input;

    /** The chains by search index, set by {@link #prepare()}. */
    NodeChain[] chains = new NodeChain[0];

    /** The return edges that a walk embeds on each side. */
    final CornerList[] sides = new CornerList[] {new CornerList(), new CornerList()};

    /** All return edges of one walk, in the order they go to the root copy reached. */
    final CornerList trail = new CornerList();

    /** The edge at which the last test failed; empty after a success. */
    private final NodeList<Edge> edges = new NodeList<Edge>();

    /** The context of the last tryRoute; its reversed twins are left out of the search. */
    private LayoutContext context;

    /** The return corners by the index of their ancestor. */
    private List<List<Corner>> returns = new ArrayList<List<Corner>>();

    private List<Edge> loops = new ArrayList<Edge>();

    /** The edges parallel to an earlier edge, by that edge: they ride next to it in the embedding. */
    private Map<Edge, List<Edge>> companions = new HashMap<Edge, List<Edge>>();

    /**
     * The place of each chain (by search index) in a preorder that visits the children reaching
     * least far up first; the return edges of a pass are embedded in this order.
     */
    private int[] visit = new int[0];

    ShortcutRouter() {
        this(new LinkedGraphView());
    }

    ShortcutRouter(TraversalBase input) {
        this.graph = input;
    }

    /**
     * Embeds the return edge corner (from ref down to key): returns false when it can not be
     * embedded, that is, when the graph is not planar.
     */
    protected abstract boolean routeBand(NodeChain ref, NodeChain key, Corner corner);

    /**
     * Merges into wc the parts of its children that reach up to pass and no farther, at end
     * endIndex of wc.
     */
    protected void connectBand(NodeChain wc, int endIndex, int pass) {
        while (wc.hasInboundAt(pass)) {
            wc.createEdge(wc.getAdjacency().getOrdering(), endIndex ^ 1, endIndex);
        }
    }

    /** A shortcut from end anchorSide of anchor to end targetSide of target. */
    Corner routeCorner(AbstractShortcutNode anchor, AbstractShortcutNode target, int anchorSide, int targetSide) {
        return BaseRouter.joinShortcuts(anchor, target, anchorSide, targetSide);
    }

    /**
     * Builds the chains, root copies and corners of the view's graph (see the class comment).
     * Returns false when the graph has more node pairs joined than a planar graph can have
     * (3n - 6), so that no walk is needed.
     */
    boolean prepare() {
        Graph g = graph.graph;
        int n = g.nodes().size();
        chains = new NodeChain[n];
        returns = new ArrayList<List<Corner>>(n);
        loops = new ArrayList<Edge>();
        Map<Node, NodeChain> chainOf = new HashMap<Node, NodeChain>();
        Map<NodeChain, List<RoutedPath>> children = new HashMap<NodeChain, List<RoutedPath>>();
        Set<Edge> used = new HashSet<Edge>();
        Map<Long, Edge> pairs = new HashMap<Long, Edge>();
        companions = new HashMap<Edge, List<Edge>>();
        int count = 0;
        for (Iterator<Node> it = graph.nodes(); it.hasNext();) {
            Node start = it.next();
            if (chainOf.containsKey(start)) {
                continue;
            }
            NodeChain first = new NodeChain(start, count, null);
            chains[count++] = first;
            returns.add(new ArrayList<Corner>());
            chainOf.put(start, first);
            List<Node> path = new ArrayList<Node>();
            List<Iterator<Edge>> pending = new ArrayList<Iterator<Edge>>();
            path.add(start);
            pending.add(graph.edgesOf(start));
            while (!path.isEmpty()) {
                int top = path.size() - 1;
                Node v = path.get(top);
                Iterator<Edge> edgeIt = pending.get(top);
                if (!edgeIt.hasNext()) {
                    path.remove(top);
                    pending.remove(top);
                    continue;
                }
                Edge edge = edgeIt.next();
                if (used.contains(edge) || context != null && context.isReversed(edge)) {
                    continue;
                }
                used.add(edge);
                if (edge.isSelfLoop()) {
                    loops.add(edge);
                    continue;
                }
                Node w = edge.opposite(v);
                NodeChain vc = chainOf.get(v);
                NodeChain wc = chainOf.get(w);
                if (wc != null) {
                    Edge earlier = pairs.get(pairKey(vc, wc, n));
                    if (earlier != null) {
                        // a parallel edge is not tested; it goes next to the earlier edge
                        List<Edge> list = companions.get(earlier);
                        if (list == null) {
                            list = new ArrayList<Edge>();
                            companions.put(earlier, list);
                        }
                        list.add(edge);
                        continue;
                    }
                }
                if (wc == null) {
                    // tree edge: w gets its chain, v a root copy for w's part
                    wc = new NodeChain(w, count, null);
                    chains[count++] = wc;
                    returns.add(new ArrayList<Corner>());
                    chainOf.put(w, wc);
                    RoutedPath root = new RoutedPath(vc, wc);
                    Corner tree = new Corner(root, wc, false, edge);
                    root.getGraph().addLast(tree);
                    wc.getGraph().addLast(tree);
                    wc.reset(wc.index(), new Corner(vc, wc, false));
                    root.owner = new Corner(vc, root, false);
                    root.getGraph().orientation = root.owner;
                    List<RoutedPath> list = children.get(vc);
                    if (list == null) {
                        list = new ArrayList<RoutedPath>();
                        children.put(vc, list);
                    }
                    list.add(root);
                    path.add(w);
                    pending.add(graph.edgesOf(w));
                } else {
                    // return edge: w is an ancestor of v
                    Corner back = new Corner(wc, vc, false, edge);
                    returns.get(wc.index()).add(back);
                    vc.updateLow(wc.index());
                }
                pairs.put(pairKey(vc, wc, n), edge);
            }
        }
        // low points: each chain takes the lowest reach of its children
        for (int i = count - 1; i >= 0; i--) {
            NodeChain chain = chains[i];
            if (chain.hasParent()) {
                chain.getParent().getChainNode().updateLowLink(chain.getLowLink());
            }
        }
        // the children that reach above their parent wait in its list, the lowest reach first;
        // the others are separate parts, merged at the end
        for (int i = 0; i < count; i++) {
            NodeChain chain = chains[i];
            List<RoutedPath> list = children.get(chain);
            if (list == null) {
                continue;
            }
            Collections.sort(list, (one, two) -> Integer.compare(one.getEnd().getLowLink(), two.getEnd().getLowLink()));
            for (RoutedPath root : list) {
                if (root.getEnd().getLowLink() < chain.index()) {
                    root.setPath(chain.getInArc(root));
                } else {
                    chain.addPendingEdge(root);
                }
            }
        }
        visit = new int[count];
        int next = 0;
        List<NodeChain> stack = new ArrayList<NodeChain>();
        for (int i = count - 1; i >= 0; i--) {
            if (!chains[i].hasParent()) {
                stack.add(chains[i]);
            }
        }
        while (!stack.isEmpty()) {
            NodeChain chain = stack.remove(stack.size() - 1);
            visit[chain.index()] = next++;
            List<RoutedPath> list = children.get(chain);
            if (list != null) {
                // sorted by low point: the child reaching least far up goes on top of the stack
                for (RoutedPath root : list) {
                    stack.add(root.getEnd());
                }
            }
        }
        return n < 3 || pairs.size() <= 3 * n - 6;
    }

    private static Long pairKey(NodeChain one, NodeChain two, int n) {
        int a = Math.min(one.index(), two.index());
        int b = Math.max(one.index(), two.index());
        return Long.valueOf((long) a * n + b);
    }

    /** Passes the chains from the last index to the first and embeds their return edges. */
    private boolean routeAll() {
        for (int i = chains.length - 1; i >= 0; i--) {
            NodeChain ref = chains[i];
            List<Corner> backs = returns.get(i);
            // in the preorder of visit: a walk from farther down then finds the chains it passes with
            // their own return edges embedded, and the parts that reach no higher than ref merged
            backs.sort((one, two) -> Integer.compare(visit[one.opposite(ref).index()], visit[two.opposite(ref).index()]));
            for (Corner back : backs) {
                ((NodeChain) back.opposite(ref)).enqueueIn(back);
            }
            for (Corner back : backs) {
                if (back.isRouted()) {
                    continue;
                }
                if (!routeBand(ref, (NodeChain) back.opposite(ref), back)) {
                    edges.add(back.getEdge());
                    return false;
                }
            }
        }
        return true;
    }

    /** Prepares the view over the graph and runs the test. */
    private boolean run(Graph g) {
        if (graph.graph != g) {
            graph.setGraph(g);
        }
        edges.clear();
        if (!prepare()) {
            for (Edge edge : g.getEdgeArray()) {
                if (context == null || !context.isReversed(edge)) {
                    edges.add(edge);
                    break;
                }
            }
            return false;
        }
        return routeAll();
    }

    /**
     * Tests the graph of the context (its reversed twins left aside) and, when it is planar, embeds
     * it into the context: every edge gets its twin, the out-edges at each node are put in the order
     * found and the faces are traced. Returns whether the graph is planar.
     */
    public boolean tryRoute(LayoutContext context) {
        this.context = context;
        if (!run(context.getGraph())) {
            return false;
        }
        embed(context);
        return true;
    }

    /** Tests the graph without embedding it; getEdges() tells the edge where it failed. */
    void route(Graph input) {
        this.input = input;
        this.context = null;
        run(input);
    }

    /** The edge at which the last test failed; empty after a success. */
    final NodeList<Edge> getEdges() {
        return edges;
    }

    /** Merges the root copies left and writes the order of the corners at each chain. */
    private void embed(LayoutContext context) {
        for (NodeChain chain : chains) {
            List<RoutedPath> left = new ArrayList<RoutedPath>();
            for (Iterator<RoutedPath> it = chain.getAdjacency().linkIterator(); it.hasNext();) {
                left.add(it.next());
            }
            for (RoutedPath root : left) {
                chain.addPendingEdge(root);
            }
            chain.flushPendingEdges();
        }
        // a chain is turned round when an odd number of flips lies on its way up the search tree
        boolean[] turned = new boolean[chains.length];
        for (int i = 0; i < chains.length; i++) {
            NodeChain chain = chains[i];
            if (chain.hasParent()) {
                turned[i] = turned[chain.computeParentIndex()] ^ chain.getParent().isInverted();
            }
        }
        Graph g = context.getGraph();
        for (Edge edge : g.getEdgeArray()) {
            if (!context.isReversed(edge)) {
                context.registerEdge(edge);
            }
        }
        Map<Node, List<Edge>> loopsAt = new HashMap<Node, List<Edge>>();
        for (Edge loop : loops) {
            List<Edge> list = loopsAt.get(loop.source());
            if (list == null) {
                list = new ArrayList<Edge>();
                loopsAt.put(loop.source(), list);
            }
            list.add(loop);
            list.add(context.reverseOf(loop));
        }
        for (int i = 0; i < chains.length; i++) {
            NodeChain chain = chains[i];
            Node node = chain.getOwner();
            List<Edge> darts = new ArrayList<Edge>();
            for (Link cell = chain.getGraph().firstCell(); cell != null; cell = cell.getNext()) {
                Edge edge = cell.getCorner().getEdge();
                if (edge != null && !cell.getCorner().isShortcut()) {
                    darts.add(edge.source() == node ? edge : context.reverseOf(edge));
                }
            }
            if (turned[i]) {
                Collections.reverse(darts);
            }
            // the parallel edges of a tested edge come after it at its source, before it at its
            // target (in reverse), so that each pair of them closes an empty face
            List<Edge> withCompanions = new ArrayList<Edge>();
            for (Edge dart : darts) {
                Edge edge = context.isReversed(dart) ? context.reverseOf(dart) : dart;
                List<Edge> list = companions.get(edge);
                if (list == null) {
                    withCompanions.add(dart);
                    continue;
                }
                List<Edge> parallel = new ArrayList<Edge>();
                for (Edge other : list) {
                    parallel.add(other.source() == node ? other : context.reverseOf(other));
                }
                if (edge.source() == node) {
                    withCompanions.add(dart);
                    withCompanions.addAll(parallel);
                } else {
                    Collections.reverse(parallel);
                    withCompanions.addAll(parallel);
                    withCompanions.add(dart);
                }
            }
            darts = withCompanions;
            if (loopsAt.containsKey(node)) {
                darts.addAll(loopsAt.get(node));
            }
            final Map<Edge, Integer> position = new HashMap<Edge, Integer>();
            for (int j = 0; j < darts.size(); j++) {
                position.put(darts.get(j), j);
            }
            node.sortEdges((one, two) -> Integer.compare(position.getOrDefault(one, -1), position.getOrDefault(two, -1)));
        }
        context.sortAll();
    }
}
