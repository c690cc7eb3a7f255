/*
 * Copies a chosen set of nodes into a destination graph, which may be a new graph, an existing
 * graph or the same graph, together with each edge of the source graph whose two ends are both in
 * that set. All copying goes through a CopyFactory in a fixed order: copyGraphState, then
 * createNode for each node, then createEdge for each qualifying edge, then onCopyFinished with the
 * original-to-copy maps. DefaultCopyFactory rebuilds node bounds and labels, edge ports, bends and
 * labels, and takes over the source graph's value mapping and label parameters.
 */
package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.PortFactory;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Map;

class GraphCopier {

    /**
     * Every public copy method uses this factory; the constructor rejects null, so it is never
     * null.
     */
    private final CopyFactory factory;

    public GraphCopier(CopyFactory copyFactory) {
        if (copyFactory == null)
            throw ArgumentExceptions.nullNamedArgument("copyFactory");
        this.factory = copyFactory;
    }

    /**
     * Copies all nodes of g into dest and returns the new nodes in the order g.getNodes() yields
     * them.
     */
    public final NodeList<Node> copy(Graph g, Graph dest) {
        return copyNodesInto(g, g.getNodes(), dest);
    }

    public final Graph duplicate(Graph g) {
        Iterable<Node> nodes = getNodes(g);
        return copyNodes(g, nodes);
    }

    /**
     * The destination comes from factory.createGraph(), so with DefaultCopyFactory it already has
     * the LabelParameters map that copyEdgeLabel needs.
     */
    public final Graph copyNodes(Graph g, Iterable<Node> nodes) {
        Graph dest = factory.createGraph();
        copyInto(factory, g, nodes, (Iterable<Edge>) null, dest);
        return dest;
    }

    public final NodeList<Node> copyNodesInto(Graph g, TypedIterable<Node> nodes, Graph dest) {
        return copyInto(factory, g, nodes, (Iterable<Edge>) null, dest);
    }

    /**
     * The edges argument is null from every caller shown, so the edges checked are always
     * g.getEdges().
     */
    private NodeList<Node> copyInto(CopyFactory cf, Graph g, Iterable<Node> nodes, Iterable<Edge> edges, Graph dest) {
        cf.copyGraphState(g, dest);
        NodeList<Node> copied = new NodeList<Node>();
        // Map each original element to its copy; looking up a node that was not copied gives null,
        // and the edge loop depends on that.
        DefaultHashMap<Node, Node> nodeDict = new DefaultHashMap<Node, Node>(Node.class, (Node) null);
        DefaultHashMap<Edge, Edge> edgeDict = new DefaultHashMap<Edge, Edge>(Edge.class, (Edge) null);

        //if g == dest we iterate over the original buffers, so we have to make a copy to avoid concurrentmodification problems.

        Iterable<Node> nodeBuffer = nodes;
        if (g == dest)
            nodeBuffer = new NodeList<Node>(nodes);
        for (Node n : nodeBuffer) {
            Node copy = createNodeCopy(cf, dest, n);
            nodeDict.put(n, copy);
            copied.add(copy);
        }

        Iterable<Edge> edgeBuffer;
        if (edges != null)
            edgeBuffer = edges;
        else
            edgeBuffer = g.getEdges();
        // When g == dest, createEdgeCopy adds edges to the very graph being iterated, so the edges
        // are snapshotted first, like the nodes.
        if (g == dest)
            edgeBuffer = new NodeList<Edge>(edgeBuffer);
        for (Edge e : edgeBuffer) {
            Node source = e.getSource();
            Node target = e.getTarget();
            Node sourceCopy = nodeDict.get(source);
            Node targetCopy = nodeDict.get(target);
            // Edges with an end outside the copied set are dropped: copying {A, B} from A->B and
            // B->C copies only A->B.
            if (sourceCopy == null || targetCopy == null)
                continue;
            Edge edgeCopy = createEdgeCopy(cf, dest, sourceCopy, targetCopy, e);
            edgeDict.put(e, edgeCopy);
        }

        // Called after every node and edge copy exists, with the same maps that were filled above.
        cf.onCopyFinished(g, dest, nodeDict, edgeDict);
        // Holds only the node copies; the edge copies are reachable only through the maps passed
        // to onCopyFinished.
        return copied;

    }

    protected final Edge createEdgeCopy(CopyFactory cf, Graph g, Node src, Node dst, Edge original) {
        return cf.createEdge(g, src, dst, original);
    }

    protected final Buffer<Edge> getEdges(Graph g) {
        return g.getEdgeBuffer();
    }

    protected final Node createNodeCopy(CopyFactory cf, Graph g, Node original) {
        return cf.createNode(g, original);
    }

    protected final Iterable<Node> getNodes(Graph g) {
        return g.getNodes();
    }

    /**
     * Implementations are called once per copy in the order copyGraphState, createNode per node,
     * createEdge per kept edge, onCopyFinished.
     */
    interface CopyFactory {
        Node createNode(Graph g, Node template);

        Edge createEdge(Graph g, Node source, Node target, Edge template);

        Graph createGraph();

        void copyGraphState(Graph g, Graph dest);

        void onCopyFinished(Graph g, Graph dest, Map<Node, Node> nodemap, Map<Edge, Edge> edgemap);
    }

    static class DefaultCopyFactory implements CopyFactory {
        @Override
        public Node createNode(Graph g, Node template) {
            BoundsRect bl = template.getBounds();
            // The copy gets a new Rectangle with the template's x, y, width and height, not the
            // template's BoundsRect object.
            Node result = g.createNode((Node) null, new Rectangle(bl.getX(), bl.getY(), bl.getWidth(), bl.getHeight()));
            copyNodeState(template, g, result);
            return result;
        }

        protected final void copyNodeState(Node template, Graph g, Node copy) {
            // Clearing first leaves the copy with exactly the template's labels, one each, in
            // template order.
            copy.clearLabels();
            for (NodeLabel p : template.getLabels()) {
                copyNodePort(copy, p);
            }
        }

        protected NodeLabel copyNodePort(Node result, NodeLabel p) {
            return PortFactory.addLabel(result, p.getLayoutBox(), p);
        }

        @Override
        public Edge createEdge(Graph sourceGraph, Node source, Node target, Edge template) {
            Graph dg = sourceGraph;
            Edge result = dg.createEdge(source, target, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            // The copy is given the template's own port objects.
            result.setSourcePort(template.getSourcePort());
            result.setTargetPort(template.getTargetPort());
            for (BendPoint bp : template.getBends()) {
                // Bends are rebuilt from their coordinates in template order.
                result.addBend(bp.getX(), bp.getY(), (BendPoint) null, Side.AFTER);
            }
            copyEdgeState(template.getGraph(), template, dg, result);
            return result;
        }

        protected final void copyEdgeState(Graph sourceGraph, Edge template, Graph g, Edge copy) {
            copy.clearLabels();
            for (Label l : template.getLabels()) {
                copyEdgeLabel(copy, l);
            }
        }

        protected Label copyEdgeLabel(Edge edge, Label l) {
            // The text is always copied, but LabelParameters are copied only when the destination
            // graph has a map registered under LabelParameters.KEY; graphs made by createGraph
            // have one, while other destinations may lose the parameters.
            Label result = edge.addLabel(l.getText());
            LabelParameters params = l.getValue(LabelParameters.KEY);
            if (params != null) {
                ValueMap2<Label, LabelParameters> vm = result.getOwner().getGraph().getMappings().getMap(LabelParameters.KEY);
                if (vm != null) {
                    vm.put2(result, params);
                }
            }
            return result;
        }

        @Override
        public Graph createGraph() {
            Graph copy = new Graph();
            // Registers a LabelParameters map with a null default so that copied edge labels can
            // store their parameters.
            copy.getMappings().addMap(LabelParameters.class, LabelParameters.KEY, ValueMaps.withDefault(LabelParameters.class, (LabelParameters) null));
            return copy;
        }

        @Override
        public void copyGraphState(Graph g, Graph dest) {
            ValueMapping mapping = g.getMappings().getValueMapping();
            dest.getMappings().setValueMapping((ValueMapping) null);
            // The destination ends up sharing the source graph's ValueMapping object.
            dest.getMappings().setValueMapping(mapping);
        }

        /**
         * Has no effect and is final, so subclasses cannot hook the end of a copy here.
         */
        @Override
        public final void onCopyFinished(Graph g, Graph dest, Map<Node, Node> nodemap, Map<Edge, Edge> edgemap) {

        }
    }

}
