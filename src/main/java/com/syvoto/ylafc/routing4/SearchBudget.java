package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.TimeUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The interface for accessing the graph, the layout configuration and edge styles in the algorithms.
 */
public final class SearchBudget {
    /**
     * Create a new context.
     * @param graph the graph
     * @param chain the chain index
     * @param runtime the layout configuration
     */
    SearchBudget(Graph graph, ChainIndex chain, LayoutConfigBuilder runtime) {
        this.graph = graph;
        // Edge states are read from the graph's data map, and the entry is created if it is
        // absent.
        ArrayList<Pair<Edge,Integer>> states = graph.getDataMap().getValue(Ordering.EDGE_STATES);
        if (states == null) {
            states = new ArrayList<>();
            graph.getDataMap().put(Ordering.EDGE_STATES, states);
        }
        this.edgeStates = states;
        this.settings = chain;
        this.context = runtime;
    }

    /**
     * The current graph.
     * @return the graph
     */
    public final Graph getGraph() {
        return graph;
    }

    /**
     * The chain index.
     * @return the chain index
     */
    public final ChainIndex getSettings() {
        return settings;
    }

    /**
     * The current layout configuration.
     * @return the runtime
     */
    public final LayoutConfigBuilder getContext() {
        return context;
    }

    /**
     * The layout configuration, under the name the channel router asks for it (see getContext).
     */
    final LayoutConfigBuilder getLayoutData() {
        return getContext();
    }

    public final GraphAccess getGraphAccess() {
        return getContext().getAccessor();
    }

    final OrthogonalGraph getOrthogonalGraph() {
        return getContext().getAccessor();
    }

    /**
     * This resets the reference point for getRemainingTime. Until it is called, the construction
     * instant is used.
     */
    final void setStartTime(@Nonnull Instant startTime) {
        this.startTime = startTime;
    }

    /**
     * Access the edge styles.
     * @return the {@link EdgeStyleProvider} instance.
     */
    final EdgeStyleProvider getEdgeStyleProvider() {
        return getContext().getEdgeStyleProvider();
    }

    /**
     * Access the remaining time for the algorithm. If the time limit is exceeded this method returns zero.
     * @return the remaining time.
     */
    @Nonnull
    public final Duration getRemainingTime() {
        // Remaining time is the limit minus the elapsed time, clamped at zero. For example, a 10 s
        // limit after 12 s yields zero rather than -2 s.
        Duration time = TimeUtil.durationSince(startTime);
        time = DurationUtils.subtract(getContext().getTimeLimit(), time);
        if (DurationUtils.isGreater(Duration.ZERO, time)) {
            time = Duration.ZERO;
        }
        return time;
    }

    final EdgeLayoutState getLayoutState(Edge e) {
        return getEdgeStyleProvider().layoutOf(e);
    }

    final EdgeLayoutState getState(Edge e) {
        return getLayoutState(e);
    }

    final EdgeLayoutState getEdgeLayoutState(Edge e) {
        return getLayoutState(e);
    }

    public final EdgeStyleProvider getStyleProvider() {
        return getEdgeStyleProvider();
    }

    final EdgeStyleProvider getEdgeStyles() {
        return getEdgeStyleProvider();
    }

    final EdgeStyleProvider getStyles() {
        return getEdgeStyleProvider();
    }

    final LayoutConfigBuilder getLayoutConfig() {
        return getContext();
    }

    final ChainIndex getChainIndex() {
        return getSettings();
    }

    final GraphAccess getBoundsProvider() {
        return getGraphAccess();
    }

    // Instant of time from which the remaining time is measured.
    private Instant startTime = Instant.now();
    // The graph.
    private final Graph graph;
    // The edge states from the graph's data map.
    final ArrayList<Pair<Edge,Integer>> edgeStates;
    // The chain index.
    private final ChainIndex settings;
    // Environment for performing the path search.
    private final LayoutConfigBuilder context;

    /**
     * The penalty settings of the run: those of the default edge settings.
     */
    final EdgeMetrics getEdgeMetrics() {
        return getContext().getDefaultGaps().getMetrics();
    }

    /**
     * The obstacle grid, under the name that looks up the cells of an item.
     */
    final GraphAccess getRouteIndex() {
        return getGraphAccess();
    }

    /**
     * The minimum distance that edges keep from the nodes.
     */
    final double getMinimumGap() {
        return getContext().getMinimumSpacing();
    }

    /**
     * The padding that edges keep around labels, as a property.
     */
    final NodeGaps.Value getLabelSpacing() {
        return new NodeGaps.Value(getContext().getLabelPadding());
    }

    /**
     * The edge settings, which hold the route of each edge (see EdgeStyleProvider.getGraph).
     */
    final EdgeStyleProvider getRouteCache() {
        return getEdgeStyleProvider();
    }

    /**
     * The layout configuration, which holds the padding kept around labels (see getPadding).
     */
    final LayoutConfigBuilder getLabelSettings() {
        return getContext();
    }

    /**
     * The edge settings, which hold the port states that edges share (see getPortState).
     */
    final EdgeStyleProvider getEdgePorts() {
        return getEdgeStyleProvider();
    }

    /**
     * The graph whose node labels give the label insets (see LabelInsetsCalculator.calculate).
     */
    final Graph getLabelConfig() {
        return getGraph();
    }

    /**
     * The edges and nodes that the edge settings leave out of routing.
     */
    final Set<Object> getExcludedElements() {
        return getEdgeStyleProvider().getExcludedElements();
    }

    /**
     * The routing grid, in which the routes find the items of their ends.
     */
    final OrthogonalGraph getNodeMapOf() {
        return getOrthogonalGraph();
    }

    /**
     * The routing grid with its items, which tells whether an area lies inside one item (see
     * GraphAccess.isInside).
     */
    final GraphAccess getEdges() {
        return getGraphAccess();
    }

    /**
     * The layout configuration with its options, such as the time limit (see getContext).
     */
    final LayoutConfigBuilder getOptions() {
        return getContext();
    }
}
