/*
 * Holds the data for routing one edge: the edge and the edges routed with it, the current route
 * context, and two sets of cells, the source cells (paths) and the target cells (segments). Each
 * set is kept as an ordered list plus a hash set, with a union rectangle that is computed lazily
 * and cached. applyRequest fills both sets from the route index, using the request's source and
 * target costs, then takes the request's search state and refreshes the edge state's lists. Until
 * applyRequest has run, getRequest and every alias of it throw IllegalStateException. addPath and
 * addSegment need the lists that allocatePaths, initPaths, allocateSegments or initSegments
 * create.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.NodeList;

public final class EdgeLayoutData {
    /**
     * Lower edge of the provider's bounds, read once in the constructor and never updated.
     */
    private final double bottomY;
    /**
     * Edges that share routing with node; setNode replaces it, and it is null before the first
     * setNode call.
     */
    private NodeList<Edge> nodeMap;
    private Edge node;
    private RouteContext request;
    private HashSet<NodeBounds> pathSet;
    private HashSet<NodeBounds> segmentSet;
    private ArrayList<NodeBounds> pathList;
    private ArrayList<NodeBounds> segmentList;
    /**
     * Cached union of pathList; null means getFirstPath must recompute it, so addPath and
     * allocatePaths reset it to null.
     */
    private NodeBounds firstPath;
    /**
     * Cached union of segmentList, reset to null by addSegment and allocateSegments in the same
     * way.
     */
    private NodeBounds lastSegment;
    /**
     * Stored for callers only; nothing in this class reads stamp or stampOther.
     */
    private long stamp;
    private long stampOther;
    private boolean dirty;
    private final Ordering owner;
    private final SearchBudget context;
    /**
     * Set only by applyRequest, and only when its target pass runs to the end.
     */
    private NodeGaps state;
    private final SegmentCache pathCache;

    public EdgeLayoutData(Ordering owner, SearchBudget context) {
        this.owner = owner;
        this.context = context;
        Rectangle bounds = context.getBoundsProvider().getBounds();
        // For example, y = 10 and height = 90 give bottomY = 100.
        this.bottomY = bounds.y + bounds.height;
        this.pathCache = new SegmentCache(context);
    }

    final Ordering getOwner() {
        return this.owner;
    }

    /**
     * Alias of getOwner; several getters below return the owner, the request or the path cache
     * under other names.
     */
    final Ordering getVisitors() {
        return getOwner();
    }

    final SearchBudget getConfiguration() {
        return getContext();
    }

    final Edge getEdge() {
        return getNode();
    }

    final Edge getCurrentEdge() {
        return getNode();
    }

    final RouteContext getRouteContext() {
        return getRequest();
    }

    final NodeGaps getNodeGaps() {
        return getState();
    }

    final RouteGraph getLayer() {
        return getCurrentGraph();
    }

    final SegmentCache getSegmentCache() {
        return getPathCache();
    }

    /**
     * Whether the cell belongs to the source of the current request.
     */
    final boolean isSourceArea(NodeBounds bounds) {
        return containsPath(bounds);
    }

    final boolean isSourceNode(NodeBounds bounds) {
        return isSourceArea(bounds);
    }

    /**
     * Whether the cell belongs to the target of the current request.
     */
    final boolean isTargetArea(NodeBounds bounds) {
        return containsSegment(bounds);
    }

    final boolean isTarget(NodeBounds bounds) {
        return isTargetArea(bounds);
    }

    /**
     * The union of the source cells.
     */
    final NodeBounds getFirstSegment() {
        return getFirstPath();
    }

    /**
     * The union of the target cells.
     */
    final NodeBounds getTargetNode() {
        return getLastSegment();
    }

    final NodeBounds getTarget() {
        return getLastSegment();
    }

    public final SearchBudget getContext() {
        return this.context;
    }

    public final Indexable<Edge> getNodeMap() {
        return this.nodeMap;
    }

    final void setNodeMap(NodeList<Edge> map) {
        this.nodeMap = map;
    }

    public final Edge getNode() {
        return this.node;
    }

    public final void setNode(Edge node) {
        this.node = node;
        // The edge group is looked up again on every change of edge, so nodeMap never refers to a
        // previous edge.
        this.setNodeMap(this.getContext().getContext().getNodesFor(this.node));
    }

    public final RouteContext getRequest() {
        try {
            // Fails fast when no request has been applied; the catch below rethrows the same
            // exception unchanged.
            if (this.request == null) {
                throw new IllegalStateException("Request is null");
            } else {
                return this.request;
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    public final void applyRequest(RouteContext request) {
        boolean debug = AbstractPathSearchExtension.debugMode;
        this.request = request;
        List<NodeBounds> nodes = this.getContext().getRouteIndex().getNodes(request.getSourceCost());
        // Discards the previous source cells and clears the cached union, sizing the list and set
        // to the number of cells.
        this.allocatePaths(nodes.size());
        int i = 0;

        NodeBounds bound;
        for(int count = nodes.size(); i < count; ++i) {
            bound = nodes.get(i);

            try {
                this.pathList.add(bound);
                // With debugMode on, the loop stops right after the first cell is added to the
                // list, before that cell reaches the set.
                if (debug) {
                    break;
                }
            } catch (IllegalStateException e) {
                throw e;
            }
            
            this.pathSet.add(bound);
            if (debug) {
            	break;
            }
        }

        // Same pass for the target cells, keyed by the request's target cost; here each cell goes
        // into both the list and the set before the debug check.
        nodes = this.getContext().getRouteIndex().getNodes(request.getTargetCost());
        this.allocateSegments(nodes.size());
        boolean stopped = false;
        i = 0;
        for(int count = nodes.size(); i < count; ++i) {
            bound = nodes.get(i);

            try {
                this.segmentList.add(bound);
                this.segmentSet.add(bound);
            } catch (IllegalStateException e) {
                throw e;
            }
            
            if (debug) {
                stopped = true;
                break;
            }
        }

        // an interrupted pass leaves the search state unset
        if (!stopped) {
            this.setState(request.getPathSearchState());
        }
        // The edge state may be null; its lists are refreshed only when one is present.
        EdgeLayoutState edgeState = request.getEdgeState();

        try {
            if (edgeState != null) {
                edgeState.updateEdgeLists();
            }

        } catch (IllegalStateException e) {
            throw e;
        }
    }

    final RouteGraph getGraphFor(Edge node) {
        // The route graph comes from the route cache, keyed by the edge and the context's node
        // map.
        return this.getContext().getRouteCache().getGraph(node, this.getContext().getNodeMapOf());
    }

    /**
     * The route context of the edge: the current request when it routes the edge, else the first
     * context of the edge's route.
     */
    final RouteContext getLayoutFor(Edge edge) {
        // Edges are compared by identity; an edge that the current request does not route falls
        // back to its route graph's source context.
        if (this.request != null && this.request.getEdge() == edge) {
            return this.request;
        }
        return this.getGraphFor(edge).getSourceContext();
    }

    final RouteGraph getCurrentGraph() {
        return this.getGraphFor(this.getNode());
    }

    public final NodeGaps getState() {
        return this.state;
    }

    private final void setState(NodeGaps state) {
        this.state = state;
    }

    public final int getPathCount() {
        return this.pathList.size();
    }

    public final void addPath(NodeBounds bound) {
        try {
            // The set filters out duplicates, so the list keeps one entry per cell in the order of
            // insertion; clearing firstPath makes the next getFirstPath include the new cell.
            if (!this.containsPath(bound)) {
                this.pathSet.add(bound);
                this.pathList.add(bound);
                this.firstPath = null;
            }

        } catch (IllegalStateException e) {
            throw e;
        }
    }

    public final NodeBounds getPath(int index) {
        return this.pathList.get(index);
    }

    public final boolean containsPath(NodeBounds bound) {
        return this.pathSet.contains(bound);
    }

    public final NodeBounds getFirstPath() {
        try {
            if (this.firstPath == null) {
                // The union is built once after each change and reused until addPath or
                // allocatePaths clears it.
                this.firstPath = NodeBounds.unionOf(this.pathList);
            }

            return this.firstPath;
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    public final int getSegmentCount() {
        return this.segmentList.size();
    }

    public final void addSegment(NodeBounds bound) {
        try {
            // Same duplicate filtering as addPath; clearing lastSegment makes getLastSegment
            // rebuild the target union.
            if (!this.segmentSet.contains(bound)) {
                this.segmentSet.add(bound);
                this.segmentList.add(bound);
                this.lastSegment = null;
            }

        } catch (IllegalStateException e) {
            throw e;
        }
    }

    public final NodeBounds getSegment(int index) {
        return this.segmentList.get(index);
    }

    public final boolean containsSegment(NodeBounds bound) {
        return this.segmentSet.contains(bound);
    }

    public final NodeBounds getLastSegment() {
        try {
            if (this.lastSegment == null) {
                this.lastSegment = NodeBounds.unionOf(this.segmentList);
            }

            return this.lastSegment;
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    final void initPaths() {
        // Starts an empty source set with room for 10 cells.
        this.allocatePaths(10);
    }

    final void allocatePaths(int capacity) {
        // Replaces, rather than clears, both collections, so lists handed out earlier keep their
        // old contents.
        this.pathList = new ArrayList<>(capacity);
        this.pathSet = new HashSet<>(capacity);
        this.firstPath = null;
    }

    final void initSegments() {
        this.allocateSegments(10);
    }

    final void allocateSegments(int capacity) {
        this.segmentList = new ArrayList<>(capacity);
        this.segmentSet = new HashSet<>(capacity);
        this.lastSegment = null;
    }

    final double getBottomY() {
        return this.bottomY;
    }

    final SegmentCache getPathCache() {
        return this.pathCache;
    }

    final void setStamp(long stamp) {
        this.stamp = stamp;
    }

    final long getStamp() {
        return this.stamp;
    }

    final void setStampOther(long stampOther) {
        this.stampOther = stampOther;
    }

    final long getStampOther() {
        return this.stampOther;
    }

    final SearchState getLayout() {
        return this.getRequest().getSearchState();
    }

    final boolean isDirty() {
        return this.dirty;
    }

    final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * The route context of the current search, under the names the cost extensions use.
     */
    final RouteContext getSettings() {
        return getRequest();
    }

    final RouteContext getConfig() {
        return getRequest();
    }

    /**
     * The ends (source and target item) of the current search.
     */
    final RouteContext getEndpoints() {
        return getRequest();
    }

    /**
     * The edges routed together with the current edge.
     */
    final List<Edge> getEdges() {
        // Returns a fresh copy, so callers may change it freely; before setNode it is empty.
        ArrayList<Edge> edges = new ArrayList<Edge>();
        if (this.nodeMap != null) {
            for (Edge edge : this.nodeMap) {
                edges.add(edge);
            }
        }
        return edges;
    }

    /**
     * The paths found so far, by edge.
     */
    final Ordering getPaths() {
        return getOwner();
    }

    final Ordering getEdgePaths() {
        return getOwner();
    }

    /**
     * The segment chains of the edges, with the final path of each.
     */
    final SegmentCache getRoutingState() {
        return getPathCache();
    }

    /**
     * The union of the source and the target cells of the current search.
     */
    final Rectangle getBounds() {
        NodeBounds first = getFirstPath();
        NodeBounds last = getLastSegment();
        // Either union may be null: with both null the result is Rectangle.EMPTY, with one null it
        // is the other's bounds, otherwise the union of both.
        if (first == null) {
            return last != null ? last.getBounds() : Rectangle.EMPTY;
        }
        return last == null ? first.getBounds() : Rectangle.union(first.getBounds(), last.getBounds());
    }

    /**
     * Which items the current edge may overlap without cost (see ignores).
     */
    final EdgeLayoutData getOverlapPolicy() {
        // This object itself is the policy; ignores below decides which items are free to overlap.
        return this;
    }

    /**
     * True if every item belongs to the current edge itself: the edge or one of its labels. An edge
     * does not pay for running over its own labels.
     */
    final boolean ignores(List<CostedItem> items) {
        Edge edge = getEdge();
        // A missing edge or an empty item list counts as not ignorable.
        if (edge == null || items.isEmpty()) {
            return false;
        }
        for (CostedItem item : items) {
            Object owner = item.getOwner();
            // For example, items owned by the edge and by one of its labels give true; a single
            // item owned by another edge makes the whole answer false.
            boolean own = owner == edge
                || owner instanceof com.syvoto.ylafc.graph.Label && ((com.syvoto.ylafc.graph.Label) owner).getOwner() == edge;
            if (!own) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the cell belongs to the end that the search starts from, or to the other end.
     */
    final boolean touchesKeptEnd(NodeBounds bounds) {
        return isSourceArea(bounds);
    }

    final boolean touchesOtherEnd(NodeBounds bounds) {
        return isTargetArea(bounds);
    }

    final RouteContext getLayoutContext() {
        return getRequest();
    }

    final RouteContext getGraphSettings() {
        return getRequest();
    }

    /**
     * The route of the edge (see getGraphFor), whose end sides the grouping of edges sets.
     */
    final RouteGraph getEdgeGraph(Edge edge) {
        return getGraphFor(edge);
    }
}
