package com.syvoto.ylafc.routing;

import java.util.Iterator;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Graph view that orders the nodes by the size of the largest edge group in which one of
 * their edges occurs. Nodes of the largest groups are iterated first.
 */
class LayeredNodeView extends LinkedGraphView {

    LayoutContext graph2;
    Node[] nodes = null;

    public LayeredNodeView() {
    }

    public LayeredNodeView(LayoutContext graph2) {
        super(graph2.getGraph());
        // Without edges, nodes stays null and nodeIterator() falls back to the base order.
        if (graph.edges().size() > 0) {
            int[] levels = new int[graph.nodes().size()];
            //for each node, the size of the largest edge group containing one of its edges
            for (EdgeList nodeList : graph2.getEdgeGroups()) {
                int size = nodeList.getNodes().size();
                for (Edge cls : nodeList.getNodes()) {
                    // Keyed by each edge's target index; nodes that are not the target of any
                    // grouped edge keep level 0.
                    levels[cls.getTarget().getIndex()] = Math.max(levels[cls.getTarget().getIndex()], size);
                }
            }
            nodes = graph.getNodeArray();

            //bucket the nodes by level; assumes node indices run from 0 to the node count
            @SuppressWarnings({"unchecked"})
            NodeList<Node>[] s = new NodeList[graph.edges().size() * 2];
            // A level is used directly as a bucket index, so every group size must be below twice
            // the edge count.
            for (int i = 0; i < levels.length; i++) {
                if (s[levels[i]] == null) {
                    s[levels[i]] = new NodeList<Node>();
                }
                s[levels[i]].add(nodes[i]);
            }

            //fill the array from the end, lowest level first
            int fallbackIndex = nodes.length - 1;
            for (NodeList<Node> cls : s) {
                if (cls == null) {
                    continue;
                }
                for (Node node : cls) {
                    nodes[fallbackIndex--] = node;
                }
            }
        }
    }

    public LayeredNodeView(Graph graph) {
        super(graph);
    }

    @Override
    protected void prepare() {
    }

    @Override
    Iterator<Node> nodeIterator() {
        // null when there were no edges at construction time.
        if (nodes == null) {
            return super.nodeIterator();
        }
        return new NodeArrayIterator(this);
    }

    /**
     * Iterator over the nodes array of the outer class.
     */
    private final static class NodeArrayIterator implements Iterator<Node> {
        int j;
        private final LayeredNodeView c;

        public NodeArrayIterator(LayeredNodeView t) {
            c = t;
            j = 0;
        }

        @Override
        public final boolean hasNext() {
            return j < c.nodes.length;
        }

        @Override
        public final Node next() {
            // Does not check hasNext(); reading past the end throws
            // ArrayIndexOutOfBoundsException.
            j++;
            return c.nodes[j - 1];
        }
    }
}
