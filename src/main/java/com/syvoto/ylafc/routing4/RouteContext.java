package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Structure for layout related data which is attached to the edge objects.
 */
@SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")
public class RouteContext {
    /**
     * Create the context for a given edge with the given port constraints.
     *
     * @param edge the edge to layout
     * @param sourceCost the context of the source
     * @param targetCost the context of the target
     * @param constraintSet the edge style provider
     * @param pathSearchState the current state of the layout
     * @param portConstraints the port constraints which provide the sides
     */
    RouteContext(
            Edge edge,
            CostedItem sourceCost,
            CostedItem targetCost,
            EdgeStyleProvider constraintSet,
            NodeGaps pathSearchState,
            EdgeLayoutState portConstraints
    ) {
        // This constructor keeps the given constraints and takes both side sets from them. It does
        // not call updateLayoutState.
        this(edge, sourceCost, targetCost, constraintSet, pathSearchState);
        // Take the sides from the port constraints
        this.portConstraints = portConstraints;
        assignSourceSides(portConstraints.getPorts(true));
        assignTargetSides(portConstraints.getPorts(false));
    }

    /**
     * Create the context for a given edge with given source and target sides.
     *
     * @param edge the edge to layout
     * @param sourceCost the context of the source
     * @param targetCost the context of the target
     * @param constraintSet the edge style provider
     * @param pathSearchState the current state of the layout
     * @param sourcePorts the fixed source side assignment
     * @param targetPorts the fixed target side assignment
     */
    RouteContext(
            Edge edge,
            CostedItem sourceCost,
            CostedItem targetCost,
            EdgeStyleProvider constraintSet,
            NodeGaps pathSearchState,
            Collection<LabelSet> sourcePorts,
            Collection<LabelSet> targetPorts
    ) {
       this(edge, sourceCost, targetCost, constraintSet, pathSearchState);
       assignSourceSides(sourcePorts);
       assignTargetSides(targetPorts);
       // portConstraints is still null here, so a new EdgeLayoutState is built from this context.
       // This must run after both side sets are assigned.
       updateLayoutState();
    }

    private RouteContext(
            Edge edge,
            CostedItem sourceCost,
            CostedItem targetCost,
            EdgeStyleProvider constraintSet,
            NodeGaps pathSearchState) {
        this.edge = edge;
        assignSourceCost(sourceCost);
        assignTargetCost(targetCost);
        // The ports are fixed at construction to the edge's end nodes and never change afterwards.
        sourcePort = edge.getSourceNode();
        targetPort = edge.getTargetNode();
        this.constraintSet = constraintSet;
        this.pathSearchState = pathSearchState;
    }

    final Edge getEdge() {
        return edge;
    }

    /**
     * The source context of the edge.
     */
    public final CostedItem getSourceCost() {
        return sourceCost;
    }

    /**
     * @param cost the {@see #getSourceCost()}
     */
    private final void assignSourceCost(CostedItem cost) {
        sourceCost = cost;
    }

    /**
     * Assign the source context.
     * @param cost the new source context
     */
    final void setSourceCost(CostedItem cost) {
        assignSourceCost(cost);
    }

    /**
     * The context for the target.
     * @return the target context
     */
    public final CostedItem getTargetCost() {
        return targetCost;
    }

    /**
     * @param cost the {@see #getTargetCost()}
     */
    private final void assignTargetCost(CostedItem cost) {
        targetCost = cost;
    }

    /**
     * Assign the new target context of the edge.
     * @param cost the new target context
     */
    final void setTargetCost(CostedItem cost) {
        assignTargetCost(cost);
    }

    /**
     * Access the source port.
     * @return the source port
     */
    final Node getSourcePort() {
        return sourcePort;
    }

    /**
     * The target port
     */
    final Node getTargetPort() {
        return targetPort;
    }

    /**
     * The working state of the graph for a current search.
     * @return the search state
     */
    public final NodeGaps getPathSearchState() {
        return pathSearchState;
    }

    /**
     * The current source sides.
     * @return the current source side(s)
     */
    public final Collection<LabelSet> getSourceSides() {
        return sourceSides;
    }

    private final void assignSourceSides(Collection<LabelSet> sides) {
        sourceSides = sides;
    }

    /**
     * Changing the sides refreshes the layout state. With no constraints yet a new state is
     * created; otherwise the existing one is reinitialized from this context.
     */
    void setSourceSides(Collection<LabelSet> sides) {
        assignSourceSides(sides);
        updateLayoutState();
    }

    /**
     * The current target sides.
     * @return the current target side(s)
     */
    public final Collection<LabelSet> getTargetSides() {
        return targetSides;
    }

    private final void assignTargetSides(Collection<LabelSet> sides) {
        targetSides = sides;
    }

    /**
     * Like setSourceSides, this keeps portConstraints in step with the new target sides.
     */
    void setTargetSides(Collection<LabelSet> sides) {
        assignTargetSides(sides);
        updateLayoutState();
    }

    /**
     * The current layout constraints.
     * @return the layout constraints
     */
    final EdgeLayoutState getPortConstraints() {
        return portConstraints;
    }

    final EdgeStyleProvider getConstraintSet() {
        return constraintSet;
    }

    final EdgeLayoutState getEdgeState() {
        return getPortConstraints();
    }

    /**
     * The port constraints, which tell on which sides the path may leave its ends.
     */
    final EdgeLayoutState getSideConstraints() {
        return getPortConstraints();
    }

    final EdgeLayoutState getEdgeLayout() {
        return getPortConstraints();
    }

    final EdgeLayoutState getEdgeLayoutState() {
        return getPortConstraints();
    }

    final EdgeLayoutState getLayoutState() {
        return getPortConstraints();
    }

    final EdgeLayoutState getState() {
        return getPortConstraints();
    }

    /**
     * The context where the route starts.
     */
    final CostedItem getStart() {
        return getSourceCost();
    }

    final CostedItem getSourceInfo() {
        return getSourceCost();
    }

    /**
     * The context where the route ends.
     */
    final CostedItem getGoal() {
        return getTargetCost();
    }

    final CostedItem getEndpoint() {
        return getTargetCost();
    }

    final CostedItem getEndpointInfo() {
        return getTargetCost();
    }

    final EdgePath getPath() {
        return getPathSearch();
    }

    final void setSourceCandidates(Collection<LabelSet> sides) {
        setSourceSides(sides);
    }

    final void setTargetCandidates(Collection<LabelSet> sides) {
        setTargetSides(sides);
    }

    public final void setStartLabelSlots(Collection<LabelSet> sides) {
        setSourceSides(sides);
    }

    public final void setEndLabelSlots(Collection<LabelSet> sides) {
        setTargetSides(sides);
    }

    /**
     * The current path for search for the edge.
     * @return the current path
     */
    public final EdgePath getPathSearch() {
        return pathSearch;
    }

    private final void assignPathSearch(EdgePath search) {
        pathSearch = search;
    }

    /**
     * @param pathSearch the {@see #getPathSearch()}
     */
    void setPathSearch(EdgePath pathSearch) {
        assignPathSearch(pathSearch);
        // The step segments are rebuilt on every assignment and cleared for null. attach does
        // nothing while they are null.
        this.stepCosts = pathSearch != null ? ChainedList.createStepCosts(pathSearch, this, portConstraints, null) : null;
    }

    /**
     * Whether the candidate belongs to the owner of the source context.
     * @return true if a candidate is set and its edge is the owner of the source context, false otherwise
     */
    final boolean isOnSource() {
        // The candidate's edge is compared with the source owner by reference.
        return candidate != null && candidate.getEdge() == getSourceCost().getOwner();
    }

    /**
     * Access whether the owner of the source context is the source node of the edge.
     * @return true if the source context is owned by the source node of the edge.
     */
    final boolean isSourceSideAtEdge() {
        // This is true only when the source context is owned by the very node object at the edge's
        // source.
        return getSourceCost().getOwner() == sourcePort;
    }

    /**
     * Access whether the owner of the target context is the target node of the edge.
     * @return true if the target context is owned by the target node of the edge.
     */
    final boolean isTargetSideAtEdge() {
        return getTargetCost().getOwner() == targetPort;
    }

    /**
     * Whether the candidate belongs to the owner of the target context.
     * @return true if a candidate is set and its edge is the owner of the target context, false otherwise
     */
    final boolean isOnTarget() {
        return candidate != null && candidate.getEdge() == getTargetCost().getOwner();
    }

    /**
     * Whether the candidate belongs to the owner of the source or the target context.
     * @return true if {@link #isOnSource()} or {@link #isOnTarget()} holds
     */
    final boolean isOnEndpoint() {
        return isOnSource() || isOnTarget();
    }

    /**
     * Remember the candidate for the context used to compute it.
     * @param candidate the candidate to remember
     */
    final void setCandidate(EdgeRouteInfo candidate) {
        this.candidate = candidate;
    }

    /**
     * The candidate path.
     * @return the candidate path
     */
    final EdgeRouteInfo getCandidate() {
        return candidate;
    }

    /**
     * Registers the step segments, or re-registers the stored bindings and puts them into the graph's data map.
     */
    final void attach(Graph graph) {
        // There is nothing to register until setPathSearch has produced step segments.
        if (stepCosts == null) {
            return;
        }
        // listeners is set only by detach. Before any detach, each segment registers through its
        // visibility. Afterwards the stored bindings are re-registered and put back under this
        // context.
        if (listeners == null) {
            for (PathSegment segment : stepCosts) {
                segment.getContext().getVisibility().register(segment, this, graph);
            }
        } else {
            for (Object o : listeners) {
                ((NodeBoundsVisibility.ItemBinding) o).register();
            }
            graph.getDataMap().getOrCreate(LayoutConfigBuilder.SEGMENT_LIST_KEY).put2(this, listeners);
        }
    }

    /**
     * Takes the bindings of this context from the graph's data map, unregisters them and clears the entry.
     */
    final void detach(Graph graph) {
        final ValueMap2 ho = graph.getDataMap().getOrCreate(LayoutConfigBuilder.SEGMENT_LIST_KEY);
        // The entry is taken even when null, so a detach without stored bindings clears listeners,
        // and the next attach registers the segments again.
        listeners = (ArrayList) ho.get2(this);
        if (listeners != null) {
            for (Object o : listeners) {
                ((NodeBoundsVisibility.ItemBinding) o).unregister();
            }
            // Clearing the entry keeps a second detach from unregistering the same bindings twice.
            ho.put2(this, null);
        }
    }

    private void updateLayoutState() {
        // The first call creates the state and returns early. Only later calls reinitialize the
        // existing state from this context.
        if (portConstraints == null) {
            portConstraints = new EdgeLayoutState(this);
            return;
        }
        portConstraints.initFromSource(this);
    }

    // The edge info.
    private final Edge edge;
    // The source node.
    private final Node sourcePort;
    // The target node
    private final Node targetPort;
    // The edge style provider.
    private final EdgeStyleProvider constraintSet;
    // The port constraints of the edge.
    private EdgeLayoutState portConstraints;

    // Current state of the graph
    private final NodeGaps pathSearchState;
    // The last candidate path for this edge.
    private EdgeRouteInfo candidate;
    private SearchState searchState;
    // The segments created for the current path search.
    private PathSegment[] stepCosts;
    // The bindings taken from the graph's data map.
    private ArrayList<NodeBoundsVisibility.ItemBinding> listeners;
    // The state of the source end.
    private CostedItem sourceCost;
    // The state of the target end.
    private CostedItem targetCost;
    // The allowed sides at the source node.
    private Collection<LabelSet> sourceSides;
    // The allowed sides at the target node.
    private Collection<LabelSet> targetSides;
    // The most recently searched path or null.
    private EdgePath pathSearch;

    // The weights of the end costs (port penalties) at the two ends of this context.
    private final EndCosts settings = new EndCosts();

    /**
     * The end costs of this context. A context split off at an intermediate point sets them to 0
     * at the junction, so the junction adds no end cost.
     */
    final EndCosts getSettings() {
        return settings;
    }

    /**
     * Weights of the costs that the search charges at the source end and at the target end of a
     * context (the port penalties of PortBendingCost); 1 charges them in full, 0 not at all.
     */
    static final class EndCosts {
        private double sourceCost = 1;
        private double targetCost = 1;

        double getSourceCost() {
            return sourceCost;
        }

        void setSourceCost(double cost) {
            this.sourceCost = cost;
        }

        double getTargetCost() {
            return targetCost;
        }

        void setTargetCost(double cost) {
            this.targetCost = cost;
        }
    }

    SearchState getSearchState() {
        return searchState;
    }

    void setSearchState(SearchState searchState) {
        this.searchState = searchState;
    }

    // Other names under which the search and its extensions ask for the parts of the context.

    /**
     * The item at the source end of the search.
     */
    final CostedItem getSource() {
        return getSourceCost();
    }

    /**
     * The item at the target end of the search.
     */
    final CostedItem getTarget() {
        return getTargetCost();
    }

    final void setSourceCandidate(CostedItem cost) {
        setSourceCost(cost);
    }

    final void setTargetCandidate(CostedItem cost) {
        setTargetCost(cost);
    }

    /**
     * The end that the search keeps (its source) and the other end (its target).
     */
    final CostedItem getKeptEnd() {
        return getSourceCost();
    }

    final CostedItem getOtherEnd() {
        return getTargetCost();
    }

    /**
     * The port constraints of the edge, which give the layout of its ends.
     */
    final EdgeLayoutState getLayout() {
        return getEdgeState();
    }

    /**
     * The edge's state, under the name the label-aware extensions read its label layout by.
     */
    final EdgeLayoutState getLabelLayout() {
        return getEdgeState();
    }

    /**
     * The edge's settings and their penalties in the current search.
     */
    final NodeGaps getOptions() {
        return getPathSearchState();
    }

    final EdgeMetrics getCosts() {
        return getPathSearchState().getMetrics();
    }

    /**
     * The last candidate path, under the names of the extensions that read it.
     */
    final EdgeRouteInfo getEdgeRouteInfo() {
        return getCandidate();
    }

    /**
     * The item that the search starts from, whose owner is the edge or node at the source end.
     */
    final CostedItem getEdgePortCandidate() {
        return getSourceCost();
    }

    /**
     * Whether the search starts at the edge's source node (not at a point or stub on the way).
     */
    final boolean isStartPhase() {
        return isSourceSideAtEdge();
    }

    /**
     * The penalties of the current search (see getCosts).
     */
    final EdgeMetrics getValues() {
        return getCosts();
    }

    final EdgeMetrics getRules() {
        return getCosts();
    }

    // Bus routing: the bus settings of the edge (LayoutConfigBuilder.BACKBONE_KEY).

    /**
     * The bus settings of the edge, or null if it has none or they are disabled.
     */
    final BackboneSettings getBackbone() {
        Graph graph = edge.getGraph();
        ValueMap2<Edge, BackboneSettings> map = graph != null ? graph.getLayoutData().get(LayoutConfigBuilder.BACKBONE_KEY) : null;
        BackboneSettings backbone = map != null ? map.get2(edge) : null;
        return backbone != null && backbone.isEnabled() ? backbone : null;
    }

    /**
     * Whether the edge belongs to a bus that is routed automatically.
     */
    final boolean isAutomaticRouting() {
        BackboneSettings backbone = getBackbone();
        return backbone != null && backbone.isAutomaticRouting();
    }

    /**
     * Whether the edge belongs to a bus with given backbone points.
     */
    final boolean hasBackbone() {
        BackboneSettings backbone = getBackbone();
        return backbone != null && backbone.getBackboneSegments() != null && backbone.getBackboneSegments().length > 0;
    }

    /**
     * The backbone points of the edge's bus (see hasBackbone), as their bounds: the smallest
     * rectangle that holds all of them.
     */
    final BoundsProvider getBackboneSegments() {
        final Point[] points = getBackbone().getBackboneSegments();
        return () -> {
            Rectangle bounds = new Rectangle(points[0], points[0]);
            for (Point p : points) {
                bounds = Rectangle.include(bounds, p);
            }
            return bounds;
        };
    }

    /**
     * The item whose cells the search must reach (see getTargetCost), whose bounds the band of
     * NodeAvoidanceRouter lies in.
     */
    final CostedItem getConfiguration() {
        return getTargetCost();
    }
}
