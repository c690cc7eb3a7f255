/*
 * Turns a planar embedding into an auxiliary layout graph, and later maps that graph's geometry
 * back onto the original nodes and edges. reset builds the layout graph. Each node of degree at
 * most four becomes one layout node. Each larger node becomes a cycle of side nodes, one per out
 * edge, and the face that cycle encloses stands for the node. reset also publishes node sizes,
 * face sizes and face flags on the layout graph's data store. finish then reads the coordinates
 * and bends held by the layout graph: in modes 2 and 3 it re-centres the original nodes, in mode 2
 * it copies bends and port points onto the original edges, and in mode 3 it copies whole paths and
 * spreads edge ends around large nodes. onNode must run before reset and reset before finish,
 * because each later call works on fields the earlier one filled: the original graph and
 * embedding, nodeMap, edgeMap, the side maps and pendingSizes.
 */
package com.syvoto.ylafc.layout.router;

import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.NumberUtils;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.geometry.RectangleUtil;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.routing.Bend2;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.routing.LayoutKeys;
import com.syvoto.ylafc.routing.EdgeList;
import com.syvoto.ylafc.routing.LayoutContext;
import com.syvoto.ylafc.routing.PathVisitor;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Keeps all intermediate state in fields; each reset replaces the layout graph, its embedding and
 * every map, while finish reads those fields and clears only pendingSizes.
 */
final class PathRouter implements PathVisitor {
    /**
     * Alias of LayoutKeys.NODE_SIZE_KEY; reset registers pendingSizes under it, so the layout
     * graph carries the original width and height of each included node of degree at most four.
     */
    static final TypedKey<SizeD> FIXED_SIZE;
    /**
     * Alias of LayoutKeys.COMPONENT_SIZE_KEY; reset stores under it a face map giving, for each
     * face that stands for a large node, that node's width and height truncated to int.
     */
    static final TypedKey<ValueMap2<EdgeList, int[]>> FACE_SIZE_KEY;
    /**
     * Mode value for which finish re-centres the original nodes and then copies bends and port
     * points from the layout edges onto the original edges.
     */
    public static final short ROUTE_MODE_A = 2;
    /**
     * Mode value for which finish re-centres the original nodes, copies layout paths onto the
     * original edges and then spreads edge ends around each node of degree above four.
     */
    public static final short ROUTE_MODE_B = 3;
    /**
     * Original graph taken from the embedding passed to onNode; reset and finish iterate its nodes
     * and edges.
     */
    private Graph graph;
    /**
     * Original embedding; reset and applyPath use it for the outer face, reverse edges, forward or
     * backward orientation and which nodes are included.
     */
    private LayoutContext source;
    /**
     * Auxiliary graph rebuilt by every reset; its nodes are single nodes for small originals and
     * side nodes for large ones.
     */
    private Graph layoutGraph;
    /**
     * Read only by finish, which compares it against 2 and 3; with any other value finish only
     * resizes layout nodes and disposes the layout embedding, leaving original nodes and edges
     * untouched.
     */
    private short mode;
    /**
     * Value types change during reset: for a node of degree above four the entry is first the
     * closing Edge of its side cycle and then the EdgeList of the face that cycle encloses, which
     * finish casts to.
     */
    private Cache<Node, Object> nodeMap;  // maps nodes in the original graph to nodes / edges representing it's segment in the layout graph
    private Cache<Edge, Edge> edgeMap;  // maps from edges in the original graph to corresponding edges in the layout graph
    private Cache<Edge, Node> sideStartNodes;	// maps from edges at a nodes side to a layout graph node representing this edge
    /**
     * For each original edge, the layout node at its target end, which is the start node of its
     * reverse edge; filled by mapSides and read in finish for target ports.
     */
    private Cache<Edge, Node> sideEndNodes;
    /**
     * Degree threshold: a node whose degree is at most four maps to one layout node, while a node
     * above four maps to a face bounded by side nodes, one per out edge.
     */
    private final int MAX_SIMPLE_DEGREE = 4;
    private static final int MODE_NONE = 0;
    private static final int MODE_HORIZONTAL = 1;
    private static final int MODE_VERTICAL = 2;
    private static final int MODE_MIXED = 3;
    /**
     * Node map on the layout graph, created in reset and registered as FIXED_SIZE; finish disposes
     * it and sets it to null, so a repeated finish skips the disposal.
     */
    private Cache<Node, SizeD> pendingSizes;
    /**
     * Layout embedding over layoutGraph, created in reset and exposed through getEdge; it is null
     * until the first reset.
     */
    private LayoutContext context;

    public PathRouter() {
    }

    @Override
    public final void onNode(LayoutContext embedding) {
        this.graph = embedding.getGraph();
        this.source = embedding;
    }

    @Override
    public final void onBend(Bend2 options) {
    }

    /**
     * Takes effect only in finish, so it may be changed between reset and finish.
     */
    public final void setMode(short mode) {
        this.mode = mode;
    }

    @Override
    public final void onIndex(int index) {
    }

    @Override
    public final LayoutContext getEdge() {
        return this.context;
    }

    private final void setContext(LayoutContext embedding) {
        this.context = embedding;
    }

    @Override
    public final void reset() {
        boolean debug = Flags.debug;
        // Captured up front so that, once layout faces exist, the layout outer face can be found
        // through this edge's counterpart in edgeMap.
        Edge outerEdge = this.source.getOuterFace().getEdges().first();
        this.layoutGraph = new Graph();
        this.setContext(new LayoutContext(this.layoutGraph));
        // Both maps are sized to the original graph's current node and edge counts.
        this.nodeMap = ValueMaps.fromArray(new Object[this.graph.getNodes().size()]);
        this.edgeMap = ValueMaps.fromEdgeArray(new Edge[this.graph.getEdges().size()]);
        Iterator nodeIterator = this.graph.getNodes().iterator();

        while (true) {
            if (nodeIterator.hasNext()) {
                Node node = (Node) nodeIterator.next();
                if (debug) {
                    break;
                }
                // a node of small degree is represented by a single layout node
                if (node.degree() <= this.MAX_SIMPLE_DEGREE) {
                    // Created without a template node or bounds; nodes of larger degree get no
                    // entry here and receive side nodes from mirrorEdge instead.
                    Node layoutNode = this.layoutGraph.createNode((Node) null, (Rectangle) null);
                    this.nodeMap.put(node, layoutNode);
                }
                if (!debug) {
                    continue;
                }
            }
            // Built only after the loop above, because mirrorEdge looks up the single layout node
            // of each small source node in nodeMap.
            this.sideStartNodes = ValueMaps.fromEdgeArray(new Node[this.graph.getEdges().size()]);
            this.sideEndNodes = ValueMaps.fromEdgeArray(new Node[this.graph.getEdges().size()]);
            this.mapSides(this.sideStartNodes, this.sideEndNodes);
            break;
        }

        Buffer nodeCursor = this.graph.nodeCursor();
        // The outer loop walks the node cursor one node per pass; once the cursor is exhausted,
        // control falls through to the edge, face and size steps, and the method ends with the
        // return inside the faces loop.
        while (true) {
            int state = nodeCursor.ok() ? 1 : 0;
            pass:
            while (true) {
                Buffer cursor;
                if (state != 0) {
                    cursor = nodeCursor;
                    if (!debug) {
                        Node node = (Node) cursor.current();
                        // Nodes of degree zero are skipped, since their out-edge cursor has no
                        // first edge to start the cycle from.
                        if (node.degree() != 0 || debug) {
                            // chain the side nodes of all edges around the node
                            Buffer aroundNode = new NodeList<Edge>(node.getOutEdges()).cursor();
                            // The cursor is advanced before the loop, and the loop stops right
                            // after handling firstEdge, so each out edge is handled once with
                            // firstEdge last; for out edges e1, e2, e3 the order is e2, e3, e1,
                            // giving connections s1 to s2, s2 to s3 and s3 to s1 between their
                            // side nodes.
                            Edge firstEdge = (Edge) aroundNode.current();
                            Node previous = this.sideStartNodes.get(firstEdge);
                            CursorUtil.cyclicNext(aroundNode);
                            do {
                                if (!aroundNode.ok()) {
                                    break;
                                }
                                Edge edge = (Edge) aroundNode.current();
                                Node start = this.sideStartNodes.get(edge);
                                Node end = this.sideEndNodes.get(edge);
                                // For a small node previous and start are the same layout node, so
                                // connectNodes returns null and adds nothing; for a large node
                                // this links consecutive side nodes into a cycle.
                                Edge connection = this.connectNodes(previous, start);
                                state = node.degree();
                                if (debug) {
                                    continue pass;
                                }
                                // Each step overwrites the entry, so the large node ends up mapped
                                // to the connection made while handling firstEdge, which closes
                                // the cycle; the face lookup in the size step relies on this edge
                                // lying on the cycle.
                                if (state > this.MAX_SIMPLE_DEGREE) {
                                    this.nodeMap.put(node, connection);
                                }
                                previous = this.sideStartNodes.get(edge);
                                // One layout edge per original directed edge, from the side node
                                // at its source to the one at its target; the reverse edge gets
                                // its own layout edge when its source node is handled, and
                                // setReverse below pairs the two.
                                Edge layoutEdge = this.layoutGraph.createEdge(start, end, (Edge) null,
                                        Side.AFTER, (Edge) null, Side.AFTER);
                                this.edgeMap.put(edge, layoutEdge);
                                if (edge == firstEdge && !debug) {
                                    break;
                                }
                                CursorUtil.cyclicNext(aroundNode);
                            } while (!debug);
                        }
                        nodeCursor.next();
                        if (!debug) {
                            break;
                        }
                        cursor = this.graph.edgeCursor();
                    }
                } else {
                    cursor = this.graph.edgeCursor();
                }

                Buffer edgeCursor = cursor;
                LayoutContext embedding;
                while (true) {
                    if (edgeCursor.ok()) {
                        // Orientation and reverse pairs are copied edge by edge, so every original
                        // edge must already have a layout counterpart in edgeMap and a reverse in
                        // the source embedding.
                        Edge edge = (Edge) edgeCursor.current();
                        embedding = this.source;
                        if (debug) {
                            break;
                        }
                        if (embedding.isBackward(edge)) {
                            this.getEdge().setBackward(this.edgeMap.get(edge));
                            if (debug) {
                                this.getEdge().setForward(this.edgeMap.get(edge));
                            }
                        } else {
                            this.getEdge().setForward(this.edgeMap.get(edge));
                        }
                        Edge reverse = this.source.getReverse(edge);
                        // Reverse pairs in the layout embedding mirror the original pairs; the
                        // faces loop below reads them through getReverse.
                        this.getEdge().setReverse(this.edgeMap.get(edge), this.edgeMap.get(reverse));
                        edgeCursor.next();
                        if (!debug) {
                            continue;
                        }
                    }
                    embedding = this.getEdge();
                    break;
                }

                // Face flag map defaulting to false and published as graph data under
                // NODE_FACES_KEY; only faces that stand for large nodes are set to true below.
                Cache faceFlags = embedding.createFaceMap(Boolean.class, Boolean.valueOf(false));
                this.layoutGraph.getDataStore().addGraphData(Cache.class, LayoutKeys.NODE_FACES_KEY, faceFlags);
                // Face sizes have no default, so faces other than large-node faces map to null.
                Cache faceSizes = this.getEdge().createFaceMap(int[].class, null);
                // getEdge().getGraph() is layoutGraph, so this size map is keyed by layout nodes.
                this.pendingSizes = this.getEdge().getGraph().createNodeMap(SizeD.class, null);
                this.layoutGraph.getDataStore().addElementData(SizeD.class, FIXED_SIZE, this.pendingSizes);
                this.layoutGraph.getDataStore().addGraphData(Cache.class, FACE_SIZE_KEY, faceSizes);
                // Faces are computed only after every layout edge and reverse pair exists; the
                // outer face is then picked through the layout edge of the original outer-face
                // edge.
                this.getEdge().computeFaces();
                Edge layoutOuterEdge = this.edgeMap.get(outerEdge);
                this.getEdge().setOuterFace(this.getEdge().getFace(layoutOuterEdge));
                // The face maps were created before computeFaces ran, so each computed face is
                // written false explicitly before large-node faces are marked.
                Iterator iterator = this.getEdge().getFaces().iterator();

                while (true) {
                    if (iterator.hasNext()) {
                        faceFlags.put((EdgeList) iterator.next(), Boolean.valueOf(false));
                        if (debug) {
                            break;
                        }
                        if (!debug) {
                            continue;
                        }
                    }
                    iterator = this.graph.getNodes().iterator();
                    break;
                }

                boolean active = false;
                int phase;
                while (true) {
                    if (iterator.hasNext()) {
                        Node node = (Node) iterator.next();
                        // Nodes the source embedding does not include get neither a size nor a
                        // face mark, and their nodeMap entry keeps whatever the earlier steps
                        // stored.
                        active = this.source.includes(node);
                        if (debug) {
                            phase = 1;
                            break;
                        }
                        if (!active && !debug) {
                            continue;
                        }
                        nodeDone: {
                            // a node of large degree is represented by a face of the layout graph
                            if (node.degree() > this.MAX_SIMPLE_DEGREE) {
                                // The closing connection edge leads to the face bounded by the
                                // side cycle; storing the face in place of the edge lets finish
                                // cast the entry to EdgeList.
                                Edge connection = (Edge) this.nodeMap.get(node);
                                EdgeList face = this.getEdge().getFace(connection);
                                this.nodeMap.put(node, face);
                                faceFlags.put(face, Boolean.valueOf(true));
                                double width = node.getLayout().getWidth();
                                double height = node.getLayout().getHeight();
                                // Sizes are truncated toward zero, so a 30.7 by 12.2 node is
                                // stored as {30, 12}.
                                faceSizes.put(face, new int[]{(int) width, (int) height});
                                if (!debug) {
                                    break nodeDone;
                                }
                            }
                            Node layoutNode = (Node) this.nodeMap.get(node);
                            // Small nodes keep their single layout node and record the original
                            // size on it rather than on a face.
                            this.pendingSizes.put(layoutNode,
                                    new SizeD(node.getLayout().getWidth(), node.getLayout().getHeight()));
                        }
                        if (!debug) {
                            continue;
                        }
                    }
                    iterator = this.getEdge().getFaces().iterator();
                    phase = 0;
                    break;
                }

                // For every flagged face, each boundary edge is set forward and its reverse
                // backward; the connection edges of a side cycle had no orientation before this
                // step.
                faces:
                while (true) {
                    // phase alternates: 0 tests for another face, 1 handles it, and the method
                    // returns once no face is left.
                    if (phase != 0) {
                        if (active) {
                            EdgeList face = (EdgeList) iterator.next();
                            if ((Boolean) faceFlags.get(face)) {
                                Iterator faceEdges = face.getEdges().iterator();
                                do {
                                    if (!faceEdges.hasNext()) {
                                        break;
                                    }
                                    Edge edge = (Edge) faceEdges.next();
                                    this.getEdge().setBackward(this.getEdge().getReverse(edge));
                                    this.getEdge().setForward(edge);
                                    if (debug) {
                                        phase = 0;
                                        continue faces;
                                    }
                                } while (!debug);
                            }
                            if (!debug) {
                                phase = 0;
                                continue;
                            }
                        }
                        return;
                    }
                    active = iterator.hasNext();
                    phase = 1;
                }
            }
        }
    }

    /**
     * Links two distinct layout nodes with a pair of opposite edges registered as reverses and
     * returns the one running from to back to from; equal nodes give null and create nothing.
     */
    private Edge connectNodes(Node from, Node to) {
        if (from.equals(to)) {
            return null;
        } else {
            Edge forward = this.layoutGraph.createEdge(from, to, (Edge) null, Side.AFTER, (Edge) null,
                    Side.AFTER);
            Buffer cursor = new NodeList<Edge>(to.getOutEdges()).cursor();
            Edge anchor;
            Edge backward;
            // When to has out edges, the cursor is stepped once and the backward edge is inserted
            // before the edge it then points at; without out edges the backward edge is created
            // without an anchor.
            if (!cursor.ok()) {
                backward = this.layoutGraph.createEdge(to, from, (Edge) null, Side.AFTER, (Edge) null,
                        Side.AFTER);
                if (Flags.debug) {
                    cursor.next();
                    anchor = (Edge) cursor.current();
                    backward = this.layoutGraph.createEdge(to, from, anchor, Side.BEFORE, (Edge) null,
                            Side.AFTER);
                }
            } else {
                cursor.next();
                anchor = (Edge) cursor.current();
                backward = this.layoutGraph.createEdge(to, from, anchor, Side.BEFORE, (Edge) null,
                        Side.AFTER);
            }

            // Pairing the two edges lets the faces step find a reverse for every cycle edge.
            this.getEdge().setReverse(forward, backward);
            return backward;
        }
    }

    /**
     * The first pass gives each out edge a start node through mirrorEdge, and the second sets each
     * edge's end node to the start node of its reverse. Example: for u to v, with u of degree 2
     * and v of degree 6, the start of u to v is u's layout node and the start of v to u is a new
     * side node of v, so the end of u to v is that side node and the end of v to u is u's layout
     * node.
     */
    private void mapSides(Cache<Edge, Node> startNodes, Cache<Edge, Node> endNodes) {
        boolean debug = Flags.debug;
        Iterator nodeIterator = this.graph.getNodes().iterator();
        Iterator iterator;

        nodes:
        while (true) {
            if (nodeIterator.hasNext()) {
                iterator = ((Node) nodeIterator.next()).getOutEdges().iterator();
                if (debug) {
                    break;
                }
                Iterator outEdges = iterator;
                while (outEdges.hasNext()) {
                    Edge edge = (Edge) outEdges.next();
                    startNodes.put(edge, this.mirrorEdge(edge));
                    if (debug) {
                        continue nodes;
                    }
                    if (debug) {
                        break;
                    }
                }
                if (!debug) {
                    continue;
                }
            }
            iterator = this.graph.getEdges().iterator();
            break;
        }

        Iterator edges = iterator;
        // Each edge writes both itself and its reverse, so each pair is written twice with the
        // same nodes; this needs every start node from the first pass.
        while (edges.hasNext()) {
            Edge edge = (Edge) edges.next();
            Edge reverse = this.source.getReverse(edge);
            endNodes.put(edge, startNodes.get(reverse));
            endNodes.put(reverse, startNodes.get(edge));
            if (debug) {
                break;
            }
        }
    }

    /**
     * Small source nodes share their existing layout node among all their out edges; for larger
     * ones every call creates a fresh side node, so a node with six out edges gets six.
     */
    private Node mirrorEdge(Edge edge) {
        if (edge.source().degree() <= this.MAX_SIMPLE_DEGREE) {
            Node node = (Node) this.nodeMap.get(edge.source());
            if (!Flags.debug) {
                return node;
            }
        }

        return this.layoutGraph.createNode((Node) null, (Rectangle) null);
    }

    /**
     * Reads the layout graph back in stages: shrink layout nodes, collect points per original
     * node, re-centre nodes in modes 2 and 3, dispose the layout embedding, then transfer bends in
     * mode 2 or paths and side spreading in mode 3, and finally dispose the helper maps.
     */
    @Override
    public final void finish() {
        boolean debug = Flags.debug;
        // Each layout node keeps its center while its size becomes 10 by 10; the center is saved
        // first and reapplied after setSize.
        for (Node layoutNode : this.layoutGraph.getNodes()) {
            Point center = layoutNode.getLayout().getCenter();
            layoutNode.getLayout().setSize(10.0, 10.0);
            layoutNode.getLayout().setCenter(center.x, center.y);
            if (debug) {
                break;
            }
        }

        // Per original node, the layout points that stand for it: the center of its single layout
        // node or, for a large node, the centers of the side nodes at the source of each edge of
        // its face.
        Cache pointMap = this.graph.createNodeMap(NodeList.class, null);
        Iterator nodeIterator = this.graph.getNodes().iterator();
        LayoutContext embedding;
        // main runs once per node through continue while nodes remain, then runs the remaining
        // stages once; those stages end by leaving the done block, which disposes pointMap.
        main:
        while (true) {
            done: {
                Iterator edgeIterator;
                distribute: {
                    int value;
                    int limit;
                    checkMode: {
                        if (nodeIterator.hasNext()) {
                            Node node = (Node) nodeIterator.next();
                            NodeList points = new NodeList<>();
                            value = node.degree();
                            limit = 4;
                            if (debug) {
                                break checkMode;
                            }
                            collect: {
                                if (value > limit) {
                                    for (Edge edge : ((EdgeList) this.nodeMap.get(node)).getEdges()) {
                                        points.add(edge.source().getLayout().getCenter());
                                        if (debug) {
                                            break collect;
                                        }
                                        if (debug) {
                                            break;
                                        }
                                    }
                                    if (debug) {
                                        points.add(((Node) this.nodeMap.get(node)).getLayout().getCenter());
                                    }
                                } else {
                                    points.add(((Node) this.nodeMap.get(node)).getLayout().getCenter());
                                }
                                pointMap.put(node, points);
                            }
                            if (!debug) {
                                continue;
                            }
                        }

                        // Bounding box of the node's points, with coordinates truncated to int;
                        // for points (10,5), (40,5) and (40,30) it spans x 10 to 40 and y 5 to 30.
                        for (Node node : this.graph.getNodes()) {
                            int minX = Integer.MAX_VALUE;
                            int maxX = Integer.MIN_VALUE;
                            int minY = Integer.MAX_VALUE;
                            int maxY = Integer.MIN_VALUE;
                            edgeIterator = ((NodeList) pointMap.get(node)).iterator();
                            if (!debug) {
                                Iterator pointIterator = edgeIterator;
                                int cmp;
                                while (true) {
                                    if (pointIterator.hasNext()) {
                                        Point point = (Point) pointIterator.next();
                                        double px = point.x;
                                        double bound = minX;
                                        cmp = px < bound ? -1 : px == bound ? 0 : 1;
                                        if (debug) {
                                            break;
                                        }
                                        if (cmp < 0) {
                                            minX = (int) point.x;
                                        }
                                        if (point.y < minY) {
                                            minY = (int) point.y;
                                        }
                                        if (point.x > maxX) {
                                            maxX = (int) point.x;
                                        }
                                        if (point.y > maxY) {
                                            maxY = (int) point.y;
                                        }
                                        if (!debug) {
                                            continue;
                                        }
                                    }
                                    cmp = this.mode;
                                    break;
                                }

                                place: {
                                    // cmp holds mode here, so only modes 2 and 3 move original
                                    // nodes.
                                    if (cmp == 3 || this.mode == 2) {
                                        SizeD size = new SizeD(node.getLayout().getWidth(), node.getLayout().getHeight());
                                        NodeList topXs = new NodeList<>();
                                        NodeList bottomXs = new NodeList<>();
                                        NodeList leftYs = new NodeList<>();
                                        NodeList rightYs = new NodeList<>();
                                        // A large node is centred from the side points lying on
                                        // its box border: x from points on the top or bottom line,
                                        // y from points on the left or right line, each through
                                        // the clamped median in midpoint.
                                        if (node.degree() > this.MAX_SIMPLE_DEGREE) {
                                            Iterator faceEdges = ((EdgeList) this.nodeMap.get(node)).getEdges().iterator();
                                            int centerX;
                                            while (true) {
                                                if (!faceEdges.hasNext()) {
                                                    centerX = this.midpoint(topXs, bottomXs, minX, maxX, (int) size.width);
                                                    break;
                                                }
                                                // The source of each face edge is a side node, and
                                                // its center is tested against the box computed from
                                                // the same points.
                                                Point point = ((Edge) faceEdges.next()).source().getLayout().getCenter();
                                                double px = point.x;
                                                double bound = minX;
                                                centerX = px > bound ? 1 : px == bound ? 0 : -1;
                                                if (debug) {
                                                    break;
                                                }
                                                if (centerX >= 0 && point.x <= maxX) {
                                                    // These equality tests compare a double coordinate
                                                    // with the truncated int bound, so a point counts
                                                    // only when its coordinate is a whole number equal
                                                    // to that bound.
                                                    if (point.y == minY) {
                                                        topXs.add(Integer.valueOf((int) point.x));
                                                    }
                                                    if (point.y == maxY) {
                                                        bottomXs.add(Integer.valueOf((int) point.x));
                                                    }
                                                }
                                                if (point.y >= minY && point.y <= maxY) {
                                                    if (point.x == minX) {
                                                        leftYs.add(Integer.valueOf((int) point.y));
                                                    }
                                                    if (point.x == maxX) {
                                                        rightYs.add(Integer.valueOf((int) point.y));
                                                    }
                                                }
                                                if (debug) {
                                                    centerX = this.midpoint(topXs, bottomXs, minX, maxX, (int) size.width);
                                                    break;
                                                }
                                            }
                                            int x = centerX;
                                            // Example: top-line points at x 20, 40 and 60, with
                                            // minX 0, maxX 100 and width 30, give median 40; 40
                                            // plus or minus 15 stays inside 0 to 100, so x is 40.
                                            int y = this.midpoint(leftYs, rightYs, minY, maxY, (int) size.height);
                                            node.getLayout().setCenter(x, y);
                                            if (!debug) {
                                                break place;
                                            }
                                        }
                                        // Single-point boxes land here: minX equals maxX, so a
                                        // layout center of (12.6, 7.2) becomes (12, 7); the int
                                        // division also truncates odd sums.
                                        double centerY = (minY + maxY) / 2;
                                        node.getLayout().setCenter((minX + maxX) / 2, centerY);
                                    }
                                }
                                if (debug) {
                                    break;
                                }
                                continue;
                            }
                            break distribute;
                        }
                        // Runs once, after all nodes are placed; the layout embedding is disposed,
                        // but the layout edges' bends and paths are still read below.
                        this.getEdge().dispose();
                        value = this.mode;
                        limit = 2;
                    }

                    // value is mode and limit is 2 here, so this branch handles mode 2.
                    if (value == limit) {
                        MutableRectangle box = new MutableRectangle(0.0, 0.0, 0.0, 0.0);
                        for (Edge edge : this.graph.getEdges()) {
                            Node node = edge.source();
                            // Layout bends are fetched before the original edge's own bends are
                            // cleared.
                            TypedIterable<BendPoint> bends = this.edgeMap.get(edge).getBends();
                            edge.clearBends();
                            if (!debug) {
                                // For a large source node the port is the center of this edge's
                                // side node; the node bounds are grown by 1 on every side, and a
                                // port inside them becomes the source point. Example: a node at
                                // 0,0 sized 50 by 30 gives a box from -1,-1 to 51,31, so a port at
                                // (50,10) lies inside it.
                                if (node.degree() > this.MAX_SIMPLE_DEGREE) {
                                    Point port = this.sideStartNodes.get(edge).getLayout().getCenter();
                                    RectangleUtil.setBounds(box, node.getLayout().getX() - 1.0, node.getLayout().getY() - 1.0,
                                            node.getLayout().getWidth() + 2.0, node.getLayout().getHeight() + 2.0);
                                    if (!RectangleUtil.intersectsPoint(box, port)) {
                                        Point sourcePoint = edge.getSourcePoint();
                                        // A port outside that box becomes the first bend, but only
                                        // when it differs from the current source point in both x
                                        // and y.
                                        if (sourcePoint.x != port.x && sourcePoint.y != port.y) {
                                            edge.addBend(port.x, port.y, (BendPoint) null, Side.AFTER);
                                        }
                                        if (debug) {
                                            edge.setSourcePoint(port);
                                        }
                                    } else {
                                        edge.setSourcePoint(port);
                                    }
                                }

                                // Layout bends follow any source-port bend, in their original
                                // order.
                                Iterator bendIterator = bends.iterator();
                                while (true) {
                                    if (bendIterator.hasNext()) {
                                        BendPoint bend = (BendPoint) bendIterator.next();
                                        edge.addBend(bend.getX(), bend.getY(), (BendPoint) null, Side.AFTER);
                                        if (debug) {
                                            break;
                                        }
                                        if (!debug) {
                                            continue;
                                        }
                                    }
                                    node = edge.target();
                                    break;
                                }

                                // Same test for the target end, using sideEndNodes; a bend added
                                // here comes after the copied bends, so it is the last one.
                                if (node.degree() > this.MAX_SIMPLE_DEGREE) {
                                    Point port = this.sideEndNodes.get(edge).getLayout().getCenter();
                                    RectangleUtil.setBounds(box, node.getLayout().getX() - 1.0, node.getLayout().getY() - 1.0,
                                            node.getLayout().getWidth() + 2.0, node.getLayout().getHeight() + 2.0);
                                    if (!RectangleUtil.intersectsPoint(box, port)) {
                                        Point targetPoint = edge.getTargetPoint();
                                        if (targetPoint.x != port.x && targetPoint.y != port.y) {
                                            edge.addBend(port.x, port.y, (BendPoint) null, Side.AFTER);
                                        }
                                        if (debug) {
                                            edge.setTargetPoint(port);
                                        }
                                    } else {
                                        edge.setTargetPoint(port);
                                    }
                                }
                                if (debug) {
                                    break;
                                }
                                continue;
                            }
                            break main;
                        }
                        break done;
                    }
                    // Modes other than 2 and 3 end here, leaving original edges unchanged.
                    if (this.mode != 3) {
                        break done;
                    }
                    edgeIterator = this.graph.getEdges().iterator();
                }

                Iterator edges = edgeIterator;
                while (edges.hasNext()) {
                    Edge edge = (Edge) edges.next();
                    // Each layout path is applied once per pair, from the edge that is not
                    // backward, because applyPath also writes the reversed path onto the reverse
                    // edge.
                    NodeList path = EdgePaths.getPath(this.edgeMap.get(edge));
                    embedding = this.source;
                    if (debug) {
                        embedding.getGraph().disposeNodeMap(this.pendingSizes);
                        this.pendingSizes = null;
                        return;
                    }
                    if (!embedding.isBackward(edge)) {
                        this.applyPath(edge, path);
                    }
                    if (debug) {
                        break;
                    }
                }

                // One comparator serves all sides; its mode field is switched to the side index
                // before each sort.
                SideComparator comparator = new SideComparator(this);
                Iterator nodes = this.graph.getNodes().iterator();
                nodeLoop:
                while (true) {
                    Iterator current = nodes;
                    edgeScan:
                    while (current.hasNext()) {
                        Node node = (Node) nodes.next();
                        double left = node.getLayout().getX();
                        double top = node.getLayout().getY();
                        double right = left + node.getLayout().getWidth();
                        double bottom = top + node.getLayout().getHeight();
                        if (debug) {
                            break main;
                        }
                        // Nodes of degree at most four keep the paths copied above.
                        if (node.degree() <= this.MAX_SIMPLE_DEGREE && !debug) {
                            continue nodeLoop;
                        }
                        // edges per side (top, left, bottom, right) and position along it (before, within, after)
                        NodeList[][] buckets = ArrayUtil.asArray(new NodeList[][]{new NodeList[3],
                                new NodeList[3], new NodeList[3], new NodeList[3]});
                        // side and checkedSide are reused as counters through three phases:
                        // creating the twelve buckets, classifying out edges and sorting each
                        // side.
                        int side = 0;
                        int checkedSide = 0;
                        int state;
                        while (true) {
                            if (side < buckets.length) {
                                checkedSide = 0;
                                if (debug) {
                                    state = 1;
                                    break;
                                }
                                int slot = checkedSide;
                                while (true) {
                                    if (slot < buckets[side].length) {
                                        buckets[side][slot] = new NodeList<>();
                                        slot++;
                                        if (debug) {
                                            break;
                                        }
                                        if (!debug) {
                                            continue;
                                        }
                                    }
                                    side++;
                                    break;
                                }
                                if (!debug) {
                                    continue;
                                }
                            }

                            Iterator outEdges = node.getOutEdges().iterator();
                            int cmp;
                            while (true) {
                                if (outEdges.hasNext()) {
                                    Edge edge = (Edge) outEdges.next();
                                    NodeList path = EdgePaths.getPath(edge);
                                    // Each out edge is classified by the first segment of its
                                    // path, and a segment whose x change is under 0.1 counts as
                                    // vertical. Example: from (20,0) to (20,-15) is vertical and
                                    // goes up, so it falls on the top side; with left 30 its slot
                                    // is 0, before the node.
                                    Point first = (Point) path.popFirst();
                                    Point second = (Point) path.popFirst();
                                    double dx = Math.abs(first.x - second.x);
                                    cmp = dx < 0.1 ? -1 : dx == 0.1 ? 0 : 1;
                                    if (debug) {
                                        break;
                                    }
                                    classify: {
                                        if (cmp < 0) {
                                            // Slot 0 is before the node's extent along that side,
                                            // 2 after it and 1 within; a coordinate equal to a
                                            // border value counts as within.
                                            int slot = first.x < left ? 0 : first.x > right ? 2 : 1;
                                            if (first.y > second.y) {
                                                buckets[0][slot].add(edge);
                                                if (debug) {
                                                    buckets[2][slot].add(edge);
                                                }
                                            } else {
                                                buckets[2][slot].add(edge);
                                            }
                                            if (!debug) {
                                                break classify;
                                            }
                                        }
                                        // Horizontal first segments go to the left side when
                                        // heading toward smaller x, and otherwise to the right
                                        // side.
                                        int slot = first.y < top ? 0 : first.y > bottom ? 2 : 1;
                                        if (first.x > second.x) {
                                            buckets[1][slot].add(edge);
                                            if (debug) {
                                                buckets[3][slot].add(edge);
                                            }
                                        } else {
                                            buckets[3][slot].add(edge);
                                        }
                                    }
                                    if (!debug) {
                                        continue;
                                    }
                                }
                                cmp = 0;
                                break;
                            }
                            // side restarts at 0 for sorting, and state 0 makes the next loop
                            // record checkedSide first.
                            side = cmp;
                            state = 0;
                            break;
                        }

                        // state 0 copies side into checkedSide and switches to 1; state 1 sorts
                        // the three buckets of the next side and returns to 0, until checkedSide
                        // reaches 4 and the projection and corner steps run.
                        while (true) {
                            if (state != 0) {
                                int start;
                                if (checkedSide < buckets.length) {
                                    start = 0;
                                    if (!debug) {
                                        int slot = start;
                                        while (true) {
                                            if (slot < buckets[side].length) {
                                                // Top edges sort by increasing x, left by decreasing
                                                // y, bottom by decreasing x and right by increasing
                                                // y, so each side is ordered clockwise with y
                                                // growing downward.
                                                comparator.mode = side;
                                                buckets[side][slot].sort(comparator);
                                                slot++;
                                                if (debug) {
                                                    break;
                                                }
                                                if (!debug) {
                                                    continue;
                                                }
                                            }
                                            side++;
                                            break;
                                        }
                                        if (!debug) {
                                            state = 0;
                                            continue;
                                        }
                                        start = 0;
                                    }
                                } else {
                                    start = 0;
                                }

                                int index = start;
                                fix:
                                while (true) {
                                    // index runs over the four sides in the order top, left,
                                    // bottom, right; only the middle slot is projected here.
                                    int bound = index;
                                    bucket:
                                    while (bound < buckets.length) {
                                        current = buckets[index][1].iterator();
                                        if (debug) {
                                            continue edgeScan;
                                        }
                                        Iterator middle = current;
                                        // move the first point of edges within a side onto the node border
                                        while (middle.hasNext()) {
                                            Edge edge = (Edge) middle.next();
                                            NodeList path = EdgePaths.getPath(edge);
                                            // The first point is replaced by its projection onto
                                            // that side's border. Example: on the top side with
                                            // top 10, a path starting at (35,4) now starts at
                                            // (35,10).
                                            Point first = (Point) path.popFirst();
                                            bound = index;
                                            if (debug) {
                                                continue bucket;
                                            }
                                            project: {
                                                if (bound == 0) {
                                                    path.addFirst(new Point(first.x, top));
                                                    if (!debug) {
                                                        break project;
                                                    }
                                                }
                                                if (index == 1) {
                                                    path.addFirst(new Point(left, first.y));
                                                    if (!debug) {
                                                        break project;
                                                    }
                                                }
                                                if (index == 2) {
                                                    path.addFirst(new Point(first.x, bottom));
                                                    if (!debug) {
                                                        break project;
                                                    }
                                                }
                                                if (index == 3) {
                                                    path.addFirst(new Point(right, first.y));
                                                }
                                            }
                                            this.applyPath(edge, path);
                                            if (debug) {
                                                break;
                                            }
                                        }
                                        index++;
                                        if (debug) {
                                            break;
                                        }
                                        continue fix;
                                    }

                                    // edges leaving beside the node are moved to the adjacent side
                                    NodeList corner = buckets[0][0];
                                    topBefore: {
                                        // Top edges left of the node move to the left side, above
                                        // its last existing edge or over the full height. Example:
                                        // top 0, bottom 100, no left edges and two corner edges
                                        // give step 50 and positions 75 then 25; if the last left
                                        // edge starts at y 40, span 40 gives 30 then 10.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[1][1];
                                            double span = bottom - top;
                                            if (target.count != 0) {
                                                span = ((Edge) target.last()).getSourcePoint().y - top;
                                            }
                                            double step = span / corner.size();
                                            double pos = top + span - 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popFirst();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                // Two points are put in front, so the edge now
                                                // leaves the left border at pos and runs
                                                // horizontally to its old first x.
                                                path.addFirst(new Point(first.x, pos));
                                                path.addFirst(new Point(left, pos));
                                                this.applyPath(edge, path);
                                                target.addLast(edge);
                                                pos -= step;
                                                if (debug) {
                                                    break topBefore;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[0][2];
                                    }

                                    topAfter: {
                                        // Top edges right of the node move to the right side,
                                        // above its first existing edge; they are taken from the
                                        // back and prepended, which keeps the right side ordered
                                        // by increasing y.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[3][1];
                                            double span = bottom - top;
                                            if (target.count != 0) {
                                                span = ((Edge) target.first()).getSourcePoint().y - top;
                                            }
                                            double step = span / corner.size();
                                            double pos = top + span - 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popLast();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                path.addFirst(new Point(first.x, pos));
                                                path.addFirst(new Point(right, pos));
                                                this.applyPath(edge, path);
                                                target.addFirst(edge);
                                                pos -= step;
                                                if (debug) {
                                                    break topAfter;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[1][0];
                                    }

                                    leftBefore: {
                                        // Left edges above the node move to the top side, left of
                                        // its first existing edge; positions decrease in x and
                                        // each edge is prepended, matching the top side's
                                        // increasing-x order.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[0][1];
                                            double span = right - left;
                                            if (target.count != 0) {
                                                span = ((Edge) target.first()).getSourcePoint().x - left;
                                            }
                                            double step = span / corner.size();
                                            double pos = left + span - 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popLast();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                path.addFirst(new Point(pos, first.y));
                                                path.addFirst(new Point(pos, top));
                                                this.applyPath(edge, path);
                                                target.addFirst(edge);
                                                pos -= step;
                                                if (debug) {
                                                    break leftBefore;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[1][2];
                                    }

                                    leftAfter: {
                                        // Left edges below the node move to the bottom side, left
                                        // of its last existing edge, with positions decreasing in
                                        // x and each edge appended.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[2][1];
                                            double span = right - left;
                                            if (target.count != 0) {
                                                span = ((Edge) target.last()).getSourcePoint().x - left;
                                            }
                                            double step = span / corner.size();
                                            double pos = left + span - 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popFirst();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                path.addFirst(new Point(pos, first.y));
                                                path.addFirst(new Point(pos, bottom));
                                                this.applyPath(edge, path);
                                                target.addLast(edge);
                                                pos -= step;
                                                if (debug) {
                                                    break leftAfter;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[3][0];
                                    }

                                    rightBefore: {
                                        // Right edges above the node move to the top side, right
                                        // of its last existing edge. Example: left 0, right 100, a
                                        // last top edge at x 60 and two corner edges give span 40,
                                        // step 20 and positions 70 then 90.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[0][1];
                                            double span = right - left;
                                            if (target.count != 0) {
                                                span = right - ((Edge) target.last()).getSourcePoint().x;
                                            }
                                            double step = span / corner.size();
                                            double pos = right - span + 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popFirst();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                path.addFirst(new Point(pos, first.y));
                                                path.addFirst(new Point(pos, top));
                                                this.applyPath(edge, path);
                                                target.addLast(edge);
                                                pos += step;
                                                if (debug) {
                                                    break rightBefore;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[3][2];
                                    }

                                    rightAfter: {
                                        // Right edges below the node move to the bottom side,
                                        // right of its first existing edge, with positions
                                        // increasing in x.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[2][1];
                                            double span = right - left;
                                            if (target.count != 0) {
                                                span = right - ((Edge) target.first()).getSourcePoint().x;
                                            }
                                            double step = span / corner.size();
                                            double pos = right - span + 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popLast();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                path.addFirst(new Point(pos, first.y));
                                                path.addFirst(new Point(pos, bottom));
                                                this.applyPath(edge, path);
                                                target.addLast(edge);
                                                pos += step;
                                                if (debug) {
                                                    break rightAfter;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[2][0];
                                    }

                                    bottomBefore: {
                                        // Bottom edges left of the node move to the left side,
                                        // below its first existing edge, with positions increasing
                                        // in y.
                                        if (corner.count != 0) {
                                            NodeList target = buckets[1][1];
                                            double span = bottom - top;
                                            if (target.count != 0) {
                                                span = bottom - ((Edge) target.first()).getSourcePoint().y;
                                            }
                                            double step = span / corner.size();
                                            double pos = bottom - span + 0.5 * step;
                                            do {
                                                if (corner.count == 0) {
                                                    break;
                                                }
                                                Edge edge = (Edge) corner.popLast();
                                                NodeList path = EdgePaths.getPath(edge);
                                                Point first = (Point) path.popFirst();
                                                path.addFirst(new Point(first.x, pos));
                                                path.addFirst(new Point(left, pos));
                                                this.applyPath(edge, path);
                                                target.addLast(edge);
                                                pos += step;
                                                if (debug) {
                                                    break bottomBefore;
                                                }
                                            } while (!debug);
                                        }
                                        corner = buckets[2][2];
                                    }

                                    // Bottom edges right of the node move to the right side, below
                                    // its last existing edge, with positions increasing in y;
                                    // after this block the next large node is handled.
                                    if (corner.count != 0) {
                                        NodeList target = buckets[3][1];
                                        double span = bottom - top;
                                        if (target.count != 0) {
                                            span = bottom - ((Edge) target.last()).getSourcePoint().y;
                                        }
                                        double step = span / corner.size();
                                        double pos = bottom - span + 0.5 * step;
                                        do {
                                            if (corner.count == 0) {
                                                break;
                                            }
                                            Edge edge = (Edge) corner.popFirst();
                                            NodeList path = EdgePaths.getPath(edge);
                                            Point first = (Point) path.popFirst();
                                            path.addFirst(new Point(first.x, pos));
                                            path.addFirst(new Point(right, pos));
                                            this.applyPath(edge, path);
                                            target.addLast(edge);
                                            pos += step;
                                            if (debug) {
                                                continue nodeLoop;
                                            }
                                        } while (!debug);
                                    }
                                    if (debug) {
                                        break edgeScan;
                                    }
                                    continue nodeLoop;
                                }
                            }
                            checkedSide = side;
                            state = 1;
                        }
                    }
                    break;
                }
            }
            this.graph.disposeNodeMap(pointMap);
            break;
        }

        if (this.pendingSizes == null) {
            return;
        }
        embedding = this.getEdge();
        embedding.getGraph().disposeNodeMap(this.pendingSizes);
        this.pendingSizes = null;
    }

    // sets the path of the edge and the reversed path of its reverse edge
    final void applyPath(Edge edge, NodeList<Point> path) {
        EdgePaths.setPath(edge, path);
        Edge reverse = this.source.getReverse(edge);
        path.reverse();
        EdgePaths.setPath(reverse, path);
    }

    /**
     * Median of both coordinate lists together, or the middle of min and max when both are empty;
     * for empty lists with min 10 and max 25 the result is 17.
     */
    private int midpoint(NodeList<Integer> first, NodeList<Integer> second, int min, int max) {
        NodeList combined = new NodeList<>();
        combined.appendAll(first);
        combined.appendAll(second);
        if (combined.size() == 0) {
            return (max + min) / 2;
        } else {
            combined.compact();
            return this.medianOf(combined);
        }
    }

    /**
     * Returns a center for a span of length extent inside min to max: when the span does not fit
     * it starts at min, otherwise the median is clamped. Example: min 0, max 100 and extent 40
     * give 80 for a median of 90 and 20 for a median of 10, while min 10, max 30 and extent 40
     * give 30.
     */
    private int midpoint(NodeList<Integer> first, NodeList<Integer> second, int min, int max, int extent) {
        if (extent >= max - min) {
            return min + extent / 2;
        } else {
            int center = this.midpoint(first, second, min, max);
            if (center - extent / 2 < min) {
                center = min + extent / 2;
                if (!Flags.debug) {
                    return center;
                }
            }

            if (center + extent / 2 > max) {
                center = max - extent / 2;
            }

            return center;
        }
    }

    /**
     * Sorts the values ascending and steps size/2 times from the start, so an even count yields
     * the upper of the two middle values: [4, 9, 2, 7] sorts to [2, 4, 7, 9] and returns 7. The
     * caller passes only non-empty lists.
     */
    private int medianOf(NodeList<Integer> values) {
        boolean debug = Flags.debug;
        values.sort(new IntegerAscending());
        Buffer cursor = values.cursor();
        int i = 0;

        Object result;
        while (true) {
            if (i < values.size() / 2) {
                result = cursor;
                if (debug) {
                    break;
                }

                ((Buffer) result).next();
                ++i;
                if (!debug) {
                    continue;
                }
            }

            result = cursor.current();
            break;
        }

        return (Integer) result;
    }

    static {
        // Both keys alias shared LayoutKeys entries, so the data reset registers is found under
        // those keys.
        FIXED_SIZE = LayoutKeys.NODE_SIZE_KEY;
        FACE_SIZE_KEY = LayoutKeys.COMPONENT_SIZE_KEY;
    }

    /**
     * Ascending integer order used by medianOf.
     */
    static final class IntegerAscending implements Comparator<Integer> {
        @Override
        public final int compare(Integer first, Integer second) {
            return NumberUtils.compare(first.intValue(), second.intValue());
        }
    }

    /**
     * Orders edges on one side of a node by their source points along that side; with a mode
     * outside 0 to 3, every pair compares equal.
     */
    static final class SideComparator implements Comparator<Edge> {
        int mode;
        private final PathRouter router;

        @Override
        public final int compare(Edge edge, Edge other) {
            boolean debug = Flags.debug;
            Point first = edge.getSourcePoint();
            Point second = other.getSourcePoint();
            int result = 0;
            descending: {
                // Mode 0 (top) compares x ascending, 1 (left) y descending, 2 (bottom) jumps past
                // the block to x descending, and 3 (right) leaves the switch for y ascending.
                switch (this.mode) {
                    case 0:
                        result = NumberUtils.compare(first.x, second.x);
                        if (debug) {
                            break;
                        }
                        return result;
                    case 1: {
                        return NumberUtils.compare(second.y, first.y);
                    }
                    case 2:
                        break descending;
                    case 3:
                        break;
                    default:
                        return result;
                }
                result = NumberUtils.compare(first.y, second.y);
                if (!debug) {
                    return result;
                }
            }
            result = NumberUtils.compare(second.x, first.x);
            if (!debug) {
                return result;
            }
            result = NumberUtils.compare(second.y, first.y);
            return result;
        }

        SideComparator(PathRouter router) {
            this.router = router;
        }
    }
}
