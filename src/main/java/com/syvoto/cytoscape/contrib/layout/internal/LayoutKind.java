package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.layout3.OverlapRemover2;
import com.syvoto.ylafc.layout3.OutputRestriction;
import com.syvoto.ylafc.layout3.CircularStyle;
import com.syvoto.ylafc.routing.LayoutMode;
import com.syvoto.ylafc.routing.OrthogonalLayout;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.routing3.EdgeRoutingStyle;
import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.routing3.PlacementMode;
import com.syvoto.ylafc.routing3.LayeringOptimization;
import com.syvoto.ylafc.routing3.PortEdgeSettings;
import com.syvoto.ylafc.routing3.OrthogonalRoutingSettings;
import com.syvoto.ylafc.routing3.LayeringStrategy;
import com.syvoto.ylafc.routing3.Strength;
import com.syvoto.ylafc.routing3.Axis;
import com.syvoto.ylafc.routing3.GroupingMode;
import com.syvoto.ylafc.routing3.EdgeDirection;
import com.syvoto.ylafc.routing4.OrganicEdgeRouter;
import com.syvoto.ylafc.routing4.NodeGaps;
import com.syvoto.ylafc.routing4.LayoutConfigBuilder;
import com.syvoto.ylafc.routing4.RoutingStyle2;
import com.syvoto.ylafc.layout.placement.Alignment;
import com.syvoto.ylafc.layout.placement.EdgeBundlingStage;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.PositionMode;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.ArrangementStyle;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.LayoutContext;

import java.time.Duration;

/** The yFiles layout algorithms available as Cytoscape layouts. */
enum LayoutKind {
    /** Adapter for the yFiles circular layout algorithm. */
    CIRCULAR("Circular Layout", LayoutKind::createCircular, false, false),

    /** Adapter for the yFiles hierarchic layout algorithm. */
    HIERARCHIC("Hierarchic Layout", LayoutKind::createHierarchic, true, true),

    /** Adapter for the incremental hierarchical layout algorithm used by yFiles. */
    INCREMENTAL_HIERARCHIC("Hierarchic Layout Selected Nodes", LayoutKind::createIncrementalHierarchic, true, true),

    /** Adapter for the yFiles organic layout algorithm. */
    ORGANIC("Organic Layout", LayoutKind::createOrganic, false, true),

    /** Adapter for the yFiles orthogonal layout algorithm. */
    ORTHOGONAL("Orthogonal Layout", LayoutKind::createOrthogonal, true, true),

    /** Adapter for the yFiles radial layout algorithm. */
    RADIAL("Radial Layout", LayoutKind::createRadial, false, false),

    /** Adapter for the remove overlaps algorithm used by yFiles. */
    REMOVE_OVERLAPS("Remove Overlaps", LayoutKind::createRemoveOverlaps, false, true),

    /** Adapter for the yFiles tree layout algorithm. */
    TREE("Tree Layout", LayoutKind::createTree, false, false),

    /** Adapter for the yFiles orthogonal edge router algorithm. */
    ORTHOGONAL_ROUTER("Orthogonal Edge Router", LayoutKind::createOrthogonalRouter, true, true),

    /** Adapter for the yFiles organic edge router algorithm. */
    ORGANIC_ROUTER("Organic Edge Router", LayoutKind::createOrganicRouter, false, false);

    /** Time limit of ten minutes for the layout computations. */
    private static final Duration TIMEOUT = Duration.ofMinutes(10);

    private final String algorithmId;
    private final String displayName;
    /**
     * Every factory method creates its objects with new, so each call yields a separate, freshly
     * configured instance.
     */
    private final LayoutFactory factory;
    private final boolean directed;
    private final boolean selectionAware;

    /**
     * Creates a new enum constant to represent a layout known by Cytoscape.
     * @param displayName The user-visible name of this layout.
     * @param factory A supplier of layout instances.
     * @param directed Whether this layout respects edge directions.
     * @param selectionAware Whether this layout respects a node {@code Set} for incremental layout computations.
     */
    LayoutKind(final String displayName,
               final LayoutFactory factory,
               final boolean directed,
               final boolean selectionAware) {
        // The id drops every non-word character from the display name, so "Hierarchic Layout
        // Selected Nodes" becomes "yfiles.HierarchicLayoutSelectedNodes". Two display names that
        // differ only in spaces or punctuation would produce the same id.
        this.algorithmId = "yfiles." + stripNonWord(displayName);
        // For example, "Circular Layout" is shown as "yFiles Circular Layout".
        this.displayName = "yFiles " + displayName;
        this.factory = factory;
        this.directed = directed;
        this.selectionAware = selectionAware;
    }

    /**
     * Returns the {@code AlgorithmID} of this layout.
     * @return {@code "yfiles."} followed by the display name without non-word characters.
     */
    String getAlgorithmId() {
        return algorithmId;
    }

    /**
     * Returns the displayed {@code AlgorithmName} of this layout.
     * @return {@code "yFiles "} followed by the display name.
     */
    String getDisplayName() {
        return displayName;
    }

    /**
     * Determines whether this layout respects edge directions.
     * @return {@code true} if this layout respects edge directions, {@code false} otherwise.
     */
    boolean isDirected() {
        return directed;
    }

    /**
     * Determines whether this layout respects a node {@code Set} for incremental layout computations.
     * @return {@code true} if this layout respects a node {@code Set} for incremental layout computations,
     *         {@code false} otherwise.
     */
    boolean isSelectionAware() {
        return selectionAware;
    }

    /**
     * Creates a new default layout instance.
     * @return The layout instance, not {@code null}.
     */
    LayoutContext createLayout() {
        // Returns a new instance on every call, so settings changed on one result never reach
        // another run.
        return factory.create();
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createCircular() {
        final com.syvoto.ylafc.bcc.CircularLayouter circular = new com.syvoto.ylafc.bcc.CircularLayouter();
        circular.getLayouter().setStyle(ArrangementStyle.MULTI_ROWS);
        final Config config = circular.getEdgeBundling();
        final FlagSet set = new FlagSet();
        set.setEnabled(false);
        config.setDefaultFlags(set);
        config.setDefaultLength(0.95);
        return circular;
    }

    /**
     * Creates and initializes a layout instance.
     * @param directed {@code true} for the selected-nodes variant, {@code false} for the plain hierarchic layout.
     * @return The layout instance, but as {@link Attributes2}.
     */
    private static Attributes2 configureHierarchic(final boolean directed) {
        // Both hierarchic constants share this configuration. The flag is only forwarded to setFromSketch;
        // every other setting is identical for both.
        Attributes2 layout = new Attributes2();
        LayeringOptimization layeringOptimization = layout.getLayeringOptimization();
        layeringOptimization.setStrength(Strength.WEAK);
        layeringOptimization.setCompactLayers(false);
        layeringOptimization.setShortenEdges(true);
        layeringOptimization.setBalanceLayers(false);
        layout.setMaximumDuration(TIMEOUT);
        layout.setFromSketch(directed);
        layout.getComponentLayouter().setEnabled(false);
        layout.setSpacing(30.0);
        layout.setEdgeSpacing(15.0);
        layout.setNodeToEdgeSpacing(15.0);
        layout.setLayerSpacing(10.0);
        layout.setLayoutOrientation(Orientation.TOP_TO_BOTTOM);
        layout.setIgnoreMode(IgnoreMode.CONSIDER);
        layout.setLayeringStrategy(LayeringStrategy.HIERARCHICAL_OPTIMAL);
        layout.setPlacementMode(PlacementMode.TOPMOST);
        layout.setGroupingMode(GroupingMode.RECURSIVE);
        layout.setLabelMode(LabelMode.IGNORE);
        final OrthogonalRoutingSettings routing = layout.getOrthogonalSettings();
        routing.setStrictBends(false);
        routing.setRoutingStyle(new PortEdgeSettings(EdgeRoutingStyle.ORTHOGONAL));
        routing.setMinFirstSegmentLength(30.0);
        routing.setMinLastSegmentLength(30.0);
        routing.setMinDistance(15.0);
        routing.setMinLength(20.0);
        routing.setMinSlope(0.25);
        routing.setMode(EdgeDirection.OFF);
        Axis alignAxis = layout.getDefaultAxis();
        // Takes the smaller of getSpacing and getNodeToEdgeSpacing as they stand at this point. If a setter above changes
        // them, moving this line changes the value used.
        alignAxis.setSpacing(Math.min(layout.getSpacing(), layout.getNodeToEdgeSpacing()));
        alignAxis.setMinimumLayerHeight(0.0);
        alignAxis.setLayerAlignment(0.5);
        return layout;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createHierarchic() {
        // The hierarchic, orthogonal and orthogonal-router layouts are returned inside an
        // EdgeIntersectionAdjuster; the other kinds are returned unwrapped.
        return wrap(configureHierarchic(false));
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createIncrementalHierarchic() {
        // Nesting order is adjuster, then IncrementalLayoutDecorator, then the configured Attributes2. The
        // adjuster is the object returned.
        return wrap(new IncrementalLayoutDecorator(configureHierarchic(true)));
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrganic() {
        com.syvoto.ylafc.layout3.LayoutContext3 organic = new com.syvoto.ylafc.layout3.LayoutContext3();
        organic.getComponentLayouter().setStyle(ArrangementStyle.MULTI_ROWS);
        organic.setStopDuration(TIMEOUT);
        organic.setNodeOverlapsAllowed(false);
        organic.setDeterministic(true);
        organic.setCircularStyle(CircularStyle.CIRCULAR);
        organic.setLayoutShape(com.syvoto.ylafc.layout3.LayoutShape.NONE);
        organic.setLayoutStyle(com.syvoto.ylafc.layout3.LayoutStyle.RADIAL);
        organic.setTreeLayoutStyle(com.syvoto.ylafc.layout3.TreeLayoutStyle.RADIAL);
        // Second setting on the same getComponentLayouter() object configured at the start of this method.
        organic.getComponentLayouter().setEnabled(true);
        organic.setOutputRestriction(OutputRestriction.NONE);
        return organic;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrthogonal() {
        OrthogonalLayout orthogonal = new OrthogonalLayout();
        orthogonal.getComponentLayouter().setStyle(ArrangementStyle.MULTI_ROWS);
        orthogonal.setLayoutMode(LayoutMode.STRICT);
        com.syvoto.ylafc.routing.SegmentLengths settings = orthogonal.getSegmentLengths();
        settings.setMinFirstSegment(30.0);
        settings.setMinLastSegment(30.0);
        settings.setMinSegment(10.0);
        orthogonal.setTimeout(TIMEOUT);
        orthogonal.setGridSpacing(25);
        orthogonal.setSmoothing(true);
        orthogonal.setRouteEdges(true);
        orthogonal.setPrecomputed(false);
        orthogonal.setLabelMode(LabelMode.IGNORE);
        orthogonal.setIgnoreMode(IgnoreMode.IGNORE);
        return wrap(orthogonal);
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createRadial() {
        // Runs with the default settings of the radial layout; nothing is configured.
        return new com.syvoto.ylafc.edgerouting2.BendGeometry();
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createTree() {
        com.syvoto.ylafc.layout.placement.LevelAlignedPlacement tree = new com.syvoto.ylafc.layout.placement.LevelAlignedPlacement();
        tree.setReversed(false);
        tree.setBusAlignment(0.6);
        tree.setUniformSpacing(false);
        tree.setLayerSpacing(40.0);
        tree.setLeavesAtBottom(false);
        tree.setRootAlignment(Alignment.CENTER_OF_PORTS);
        tree.setRoutingStyle(com.syvoto.ylafc.layout.placement.EdgeRoutingStyle.STRAIGHT_LINE);
        tree.setSpacing(20.0);
        tree.setVerticalAlignment(0.5);
        final com.syvoto.ylafc.layout.placement.Flags flags = new com.syvoto.ylafc.layout.placement.Flags();
        // The tree layout runs inside flags, and flags runs inside EdgeBundlingStage. The outer EdgeBundlingStage is returned, not
        // tree.
        flags.setDefaultPlacer(tree);
        flags.getComponentLayouter().setEnabled(true);
        flags.getComponentLayouter().setStyle(ArrangementStyle.MULTI_ROWS);
        EdgeBundlingStage bundling = new EdgeBundlingStage(flags);
        bundling.setRecursive(true);
        // Uses a new OrganicEdgeRouter, the same type that createOrganicRouter returns.
        bundling.setCoreStage(new OrganicEdgeRouter());
        return bundling;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrthogonalRouter() {
        LayoutConfigBuilder builder = new LayoutConfigBuilder();
        builder.setTimeout(TIMEOUT);
        NodeGaps gaps = builder.getDefaultGaps();
        gaps.setRoutingStyle(RoutingStyle2.ORTHOGONAL);
        com.syvoto.ylafc.routing4.EdgeMetrics metrics = gaps.getMetrics();
        metrics.setAlpha(3.0);
        metrics.setBeta(1.0);
        return wrap(builder);
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrganicRouter() {
        OrganicEdgeRouter organic = new OrganicEdgeRouter();
        organic.setRouteAllEdges(true);
        return organic;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createRemoveOverlaps() {
        OverlapRemover2 removeOverlaps = new OverlapRemover2();
        removeOverlaps.setPositionMode(PositionMode.PRESERVE_RELATIVE_LOCATIONS);
        removeOverlaps.setTimeLimit(TIMEOUT);
        removeOverlaps.setMinDistance(15.0);
        return removeOverlaps;
    }

    /**
     * Returns a string with non-word characters removed.
     * @param value The original string.
     * @return The string without non-word characters, not {@code null}.
     * @see java.util.regex.Pattern
     */
    private static String stripNonWord(final String value) {
        // Without UNICODE_CHARACTER_CLASS, \W matches everything except [a-zA-Z0-9_]. Spaces,
        // punctuation and non-ASCII letters are therefore all removed, so "Remove Overlaps"
        // becomes "RemoveOverlaps".
        return value.replaceAll("\\W", "");
    }

    /**
     * Wraps the given layout in an {@link EdgeIntersectionAdjuster}.
     * @param child The layout to wrap.
     * @return A new {@link EdgeIntersectionAdjuster}, not {@code null}.
     */
    private static EdgeIntersectionAdjuster wrap(final LayoutContext child) {
        // Each call creates a new adjuster around the given child.
        EdgeIntersectionAdjuster adjuster = new EdgeIntersectionAdjuster();
        adjuster.setListener(child);
        return adjuster;
    }

    /**
     * Types that provide instances of layout algorithms.
     */
    private interface LayoutFactory {
        /**
         * Creates a new layout instance.
         * @return The layout instance, not {@code null}.
         */
        LayoutContext create();
    }
}
