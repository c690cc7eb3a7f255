/*
 * Copies the nodes and edges of a graph into a target graph through a chain of CopyFactory
 * wrappers. Every public copyGraph overload wraps the configured factory with the copiers selected
 * by the nodeLabels, edgeLabels and userData flags, then runs copyGraphWith. copyGraphWith
 * initializes the target, copies each node from the cursor, and copies each edge whose two
 * endpoints were both copied. It then calls finishCopy with the maps from originals to copies. The
 * wrappers extend DelegatingCopyFactory, which forwards each call to the wrapped factory and runs
 * its hooks around it.
 */
package com.syvoto.core.graph;

import com.syvoto.core.util.Errors;
import com.syvoto.core.util.PublicApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to create a copy of an existing graph.
 * @see GraphCopier2.CopyFactory
 */
@Deprecated
@PublicApi
public class GraphCopier2 {
    /**
     * Base factory supplied by the caller; the constructor and setter keep it non-null. It is
     * wrapped afresh on each copy, so this field always holds the unwrapped factory.
     */
    private CopyFactory copyFactory;
    /**
     * These three flags are read by wrapFactory at the start of each copy, so changing them
     * affects only later copies. All default to false, which adds no wrappers.
     */
    private boolean userData;
    private boolean nodeLabels;
    private boolean edgeLabels;

    public boolean getNodeLabels() {
        return nodeLabels;
    }

    public void setNodeLabels(boolean value) {
        nodeLabels = value;
    }

    public boolean getEdgeLabels() {
        return edgeLabels;
    }

    public void setEdgeLabels(boolean value) {
        edgeLabels = value;
    }

    public boolean getUserData() {
        return userData;
    }

    public void setUserData(boolean value) {
        userData = value;
    }

    /**
     * Initializes a new <code>GraphCopier2</code> instance that uses the given
     * <code>CopyFactory</code>.
     */
    public GraphCopier2(CopyFactory copyFactory) {
        if (copyFactory == null) {
            throw Errors.argumentNull("copyFactory");
        }
        this.copyFactory = copyFactory;
    }

    /**
     * Copies the nodes of a graph to another graph and returns the
     * newly created nodes.
     * @param source The graph from which the nodes will be copied.
     * @param target The graph to which the nodes will be added.
     * @return A {@linkplain NodeList} containing the newly created nodes of the copy procedure.
     */
    public NodeList copyGraph(Graph source, Graph target) {
        // The node cursor comes from getNodeCursor, which by default walks every source node. The
        // wrapped factory's createTarget is not used because the target is given.
        return copyGraph(source, getNodeCursor(source), target);
    }

    /**
     * Creates a complete copy of the specified graph.
     * @param source The graph from which the nodes will be copied.
     * @return The graph that was created as the copy target.
     */
    public Graph copyGraph(Graph source) {
        return copyGraph(source, getNodeCursor(source));
    }

    /**
     * Creates a copy of the specified graph by copying the specified
     * <code>nodeCursor</code> to a new graph provided by the
     * <code>CopyFactory</code>.
     * @param source The graph from which the nodes will be copied.
     * @param nodeCursor The cursor to use for enumerating the nodes to copy.
     * @return The graph that was created as the copy target.
     */
    public Graph copyGraph(Graph source, NodeCursor nodeCursor) {
        // Only this overload and copyGraph(Graph) create the target, and they do it with the
        // wrapped factory. A null edge cursor makes copyGraphWith copy all source edges.
        CopyFactory factory = wrapFactory(copyFactory, source);
        Graph target = createTarget(factory, source);
        copyGraphWith(factory, source, nodeCursor, null, target);
        return target;
    }

    public CopyFactory getCopyFactory() {
        return copyFactory;
    }

    public void setCopyFactory(CopyFactory value) {
        if (value == null) {
            throw Errors.nullValue();
        }
        copyFactory = value;
    }

    /**
     * Subclass hook. The default asks the wrapped factory, whose delegating chain ends at the base
     * factory's createTarget.
     */
    protected Graph createTarget(CopyFactory factory, Graph source) {
        return factory.createTarget();
    }

    // Wraps the factory with the copiers selected by the flags.
    private CopyFactory wrapFactory(CopyFactory factory, Graph source) {
        // The last wrapper added is outermost, so its initialize hook runs first. For example,
        // with nodeLabels and userData set and keys k1 and k2, the chain is k2 copier, then k1
        // copier, then NodeLabelCopier, then the base factory.
        CopyFactory result = factory;
        if (nodeLabels) {
            result = new NodeLabelCopier(result);
        }
        if (edgeLabels) {
            result = new EdgeLabelCopier(result);
        }
        if (userData) {
            // Adds one KeyedDataCopier per data key present on the source when wrapping happens.
            // Keys registered on the source later are not copied.
            for (Object key : source.getDataKeys()) {
                result = new KeyedDataCopier(result, key);
            }
        }
        return result;
    }

    /**
     * Copies the nodes that are part of the given <code>nodeCursor</code> to
     * the target and returns the newly created nodes.
     * @param source The graph from which the nodes will be copied.
     * @param nodeCursor The cursor to use for enumerating the nodes to copy.
     * @param target The graph to which the nodes will be added.
     * @return A {@linkplain NodeList} containing the newly created nodes of the copy procedure.
     */
    public NodeList copyGraph(Graph source, NodeCursor nodeCursor, Graph target) {
        CopyFactory factory = wrapFactory(copyFactory, source);
        return copyGraphWith(factory, source, nodeCursor, null, target);
    }

    /**
     * With an explicit edge cursor, only those edges are considered, and each still needs both
     * endpoints to be among the copied nodes.
     */
    public NodeList copyGraph(Graph source, NodeCursor nodeCursor, EdgeCursor edgeCursor, Graph target) {
        CopyFactory factory = wrapFactory(copyFactory, source);
        return copyGraphWith(factory, source, nodeCursor, edgeCursor, target);
    }

    private NodeList copyGraphWith(CopyFactory factory, Graph source, NodeCursor nodeCursor, EdgeCursor edgeCursor, Graph target) {
        // Runs before any node is created, so wrappers can set up their target maps first.
        initializeTarget(factory, source, target);

        NodeList result = new NodeList();
        Map nodeCopies = createNodeMap();
        Map edgeCopies = createEdgeMap();
        // When source and target are the same graph, the cursor is first copied into a NodeList.
        // This makes the loop see only nodes that existed before copying began, not the copies it
        // adds.
        if (source == target) {
            nodeCursor = new NodeList(nodeCursor).cursor();
        }
        // Maps each original node to its copy and records the copies in cursor order. A node
        // listed twice is copied twice, and the map keeps the later copy.
        for (; nodeCursor.ok(); nodeCursor.next()) {
            Node desc = nodeCursor.current();
            Node node = copyNode(factory, target, desc);
            nodeCopies.put(desc, node);
            result.add(node);
        }
        if (edgeCursor == null) {
            edgeCursor = getEdges(source);
        }
        // Same snapshot as for nodes, so edge copies added to the same graph are not walked again.
        if (source == target) {
            edgeCursor = new EdgeList(edgeCursor).cursor();
        }
        for (; edgeCursor.ok(); edgeCursor.next()) {
            Edge edge = edgeCursor.current();
            Node sourceDesc = edge.source();
            Node targetDesc = edge.target();
            Node sourceNode = (Node) nodeCopies.get(sourceDesc);
            Node targetNode = (Node) nodeCopies.get(targetDesc);
            // Edges leaving the copied node set are skipped. For example, with nodes {a, b} and an
            // edge b→c, c has no copy, so that edge is dropped.
            if (sourceNode != null && targetNode != null) {
                Edge edgeCopy = copyEdge(factory, target, sourceNode, targetNode, edge);
                // createEdgeMap may be overridden to return null. In that case no edge bookkeeping
                // is kept and finishCopy receives null for edges.
                if (edgeCopies != null) {
                    edgeCopies.put(edge, edgeCopy);
                }
            }
        }

        finishCopy(factory, source, target, nodeCopies, edgeCopies);
        return result;
    }

    /**
     * Each protected hook below forwards to the factory passed in, which is the wrapped chain.
     * Subclasses can override a single step without touching the others.
     */
    protected void initializeTarget(CopyFactory factory, Graph source, Graph target) {
        factory.initializeTarget(source, target);
    }

    protected void finishCopy(CopyFactory factory, Graph source, Graph target, Map<Object, Object> nodeCopies, Map<Object, Object> edgeCopies) {
        factory.finishCopy(source, target, nodeCopies, edgeCopies);
    }

    protected Map<Object, Object> createNodeMap() {
        return new HashMap<Object, Object>();
    }

    protected Edge copyEdge(CopyFactory factory, Graph target, Node sourceNode, Node targetNode, Edge edge) {
        return factory.copyEdge(target, sourceNode, targetNode, edge);
    }

    protected EdgeCursor getEdges(Graph source) {
        return source.edgeCursor();
    }

    protected Node copyNode(CopyFactory factory, Graph target, Node desc) {
        return factory.copyNode(target, desc);
    }

    protected Map<Object, Object> createEdgeMap() {
        return new HashMap<Object, Object>();
    }

    /**
     * Default enumeration covers all nodes of the source, in the graph's own order.
     */
    protected NodeCursor getNodeCursor(Graph source) {
        return source.nodeCursor();
    }

    /**
     * An instance of this interface can be used to modify the result of
     * a {@link GraphCopier2} run.
     * Implementations create the target graph and the copies of the nodes
     * and edges.
     */
    @Deprecated
    @PublicApi
    public interface CopyFactory {
        /**
         * Called once per node that the node cursor yields, and must return the node created in
         * target.
         */
        Node copyNode(Graph target, Node node);

        /**
         * newSource and newTarget are copies already in target, not the original endpoints of
         * edge.
         */
        Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge edge);

        /**
         * Used only by the overloads that do not receive a target graph.
         */
        Graph createTarget();

        /**
         * Called once before any copyNode or copyEdge call.
         */
        void initializeTarget(Graph source, Graph target);

        /**
         * Called once after all copies, with the original-to-copy maps; the edge map may be null.
         */
        void finishCopy(Graph source, Graph target, Map<Object, Object> copyNodeCopies, Map<Object, Object> copyEdgeCopies);
    }

    /**
     * Copies the values stored on the source graph under one data key into a DataMap registered on
     * the target under the same key.
     */
    private static class KeyedDataCopier extends DataCopier {
        public KeyedDataCopier(CopyFactory delegatingFactory, Object key) {
            super(delegatingFactory, key);
        }

        @Override
        protected DataMap createMap(Graph target) {
            return IntArrayFactory.createDataMap();
        }

        @Override
        protected void onNodeCopied(Node source, Node desc) {
            super.onNodeCopied(source, desc);
            // Reads the source graph's data for key as a NodeGrouping. If no data is present, or
            // the value is null after transformation, the copy gets no entry.
            NodeGrouping nagut = source.getGraph().getData(key);
            if (nagut != null) {
                Object value = transformNodeData(super.key, source, desc, nagut.value(source));
                if (value != null) {
                    // getMap returns the map that onInitialize found or registered on the target.
                    DataMap map = getMap(desc.getGraph());
                    map.set(desc, value);
                }
            }
        }

        @Override
        protected void onEdgeCopied(Edge source, Edge desc) {
            super.onEdgeCopied(source, desc);
            NodeGrouping edgut = source.getGraph().getData(key);
            if (edgut != null) {
                Object value = transformEdgeData(super.key, source, desc, edgut.value(source));
                if (value != null) {
                    DataMap map = getMap(desc.getGraph());
                    map.set(desc, value);
                }
            }
        }

        protected Object transformNodeData(Object key, Node source, Node desc, Object value) {
            return value;
        }

        protected Object transformEdgeData(Object key, Edge source, Edge desc, Object value) {
            return value;
        }
    }

    /**
     * For each edge map on the source, creates a fresh edge map on the target and copies values at
     * the same index.
     */
    private static class EdgeLabelCopier extends DelegatingCopyFactory {
        private EdgeMap[] edgeLabelModels;
        private EdgeMap[] targetEdgeLabelModels;

        public EdgeLabelCopier(CopyFactory factory) {
            super(factory);
        }

        @Override
        protected void onInitialize(Graph source, Graph target) {
            super.onInitialize(source, target);
            // The source edge maps are captured once at initialization, so maps added during the
            // copy are ignored.
            edgeLabelModels = source.getEdgeMaps();
            targetEdgeLabelModels = new EdgeMap[edgeLabelModels.length];
            for (int i = 0; i < edgeLabelModels.length; i++) {
                targetEdgeLabelModels[i] = target.createEdgeMap();
            }
        }

        @Override
        protected void onEdgeCopied(Edge source, Edge desc) {
            super.onEdgeCopied(source, desc);
            for (int i = 0; i < edgeLabelModels.length; i++) {
                EdgeMap map = edgeLabelModels[i];
                targetEdgeLabelModels[i].set(desc, transformEdgeValue(source, desc, map.get(source)));
            }
        }

        protected Object transformEdgeValue(Edge source, Edge desc, Object value) {
            return value;
        }
    }

    /**
     * Base for copiers keyed by one data key; key is shared with subclasses for lookups on the
     * source.
     */
    private abstract static class DataCopier extends DelegatingCopyFactory {
        protected final Object key;
        private DataMap dataMap;

        protected DataCopier(CopyFactory delegatingFactory, Object key) {
            super(delegatingFactory);
            this.key = key;
        }

        @Override
        protected void onInitialize(Graph source, Graph target) {
            super.onInitialize(source, target);
            // An existing map on the target under key is reused, so repeated copies into the same
            // target write into one map. Otherwise a new map is created and registered.
            if (target.getData(key) != null) {
                dataMap = (DataMap) target.getData(key);
            } else {
                dataMap = createMap(target);
                target.setData(key, dataMap);
            }
        }

        protected abstract DataMap createMap(Graph target);

        protected DataMap getMap(Graph graph) {
            // Creates the map lazily only if onInitialize never ran. A map created here is not
            // stored on the graph with setData.
            if (dataMap == null) {
                dataMap = createMap(graph);
            }
            return dataMap;
        }
    }

    /**
     * Same scheme as EdgeLabelCopier, applied to node maps and node copies.
     */
    private static class NodeLabelCopier extends DelegatingCopyFactory {
        private NodeMap[] nodeLabelModels;
        private NodeMap[] targetNodeLabelModels;

        public NodeLabelCopier(CopyFactory delegatingFactory) {
            super(delegatingFactory);
        }

        @Override
        protected void onInitialize(Graph source, Graph target) {
            super.onInitialize(source, target);
            nodeLabelModels = source.getNodeMaps();
            targetNodeLabelModels = new NodeMap[nodeLabelModels.length];
            for (int i = 0; i < nodeLabelModels.length; i++) {
                targetNodeLabelModels[i] = target.createNodeMap();
            }
        }

        @Override
        protected void onNodeCopied(Node source, Node desc) {
            super.onNodeCopied(source, desc);
            for (int i = 0; i < nodeLabelModels.length; i++) {
                NodeMap map = nodeLabelModels[i];
                targetNodeLabelModels[i].set(desc, transformNodeValue(source, desc, map.get(source)));
            }
        }

        protected Object transformNodeValue(Node source, Node desc, Object value) {
            return value;
        }
    }

    /**
     * Forwards every CopyFactory call to delegate and exposes empty hooks for subclasses to
     * override.
     */
    private static abstract class DelegatingCopyFactory implements CopyFactory {
        private final CopyFactory delegate;

        protected DelegatingCopyFactory(CopyFactory delegatingFactory) {
            if (delegatingFactory == null) {
                throw Errors.argumentNull("delegatingFactory");
            }
            this.delegate = delegatingFactory;
        }

        @Override
        public void initializeTarget(Graph source, Graph target) {
            // The hook runs before the delegate's, so outer wrappers initialize before inner ones.
            onInitialize(source, target);
            delegate.initializeTarget(source, target);
        }

        @Override
        public void finishCopy(Graph source, Graph target, Map<Object, Object> copyNodeCopies, Map<Object, Object> copyEdgeCopies) {
            // The delegate finishes first, then this wrapper, so finish hooks run from inner to
            // outer.
            delegate.finishCopy(source, target, copyNodeCopies, copyEdgeCopies);
            onFinish(source, target, copyNodeCopies, copyEdgeCopies);
        }

        @Override
        public Node copyNode(Graph target, Node source) {
            Node result = delegate.copyNode(target, source);
            // Hooks run only after the delegate has produced the copy, and are skipped for a null
            // original.
            if (source != null) {
                onNodeCopied(source, result);
            }
            return result;
        }

        @Override
        public Graph createTarget() {
            return delegate.createTarget();
        }

        protected void onInitialize(Graph source, Graph target) {
        }

        protected void onFinish(Graph source, Graph target, Map<Object, Object> copyNodeCopies, Map<Object, Object> copyEdgeCopies) {

        }

        protected void onNodeCopied(Node source, Node desc) {

        }

        protected void onEdgeCopied(Edge source, Edge desc) {

        }

        @Override
        public Edge copyEdge(Graph target, Node newSource, Node newTarget, Edge source) {
            Edge edgeCopy = delegate.copyEdge(target, newSource, newTarget, source);
            if (source != null) {
                onEdgeCopied(source, edgeCopy);
            }
            return edgeCopy;
        }
    }
}
