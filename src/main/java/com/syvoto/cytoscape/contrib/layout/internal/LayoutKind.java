package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.C.$A;
import com.syvoto.ylafc.C.A.bB;
import com.syvoto.ylafc.C.A.gA;
import com.syvoto.ylafc.C.B.d;
import com.syvoto.ylafc.C.B.uA;
import com.syvoto.ylafc.C.IA;
import com.syvoto.ylafc.C.J.EA;
import com.syvoto.ylafc.C.J.GA;
import com.syvoto.ylafc.C.J.HA;
import com.syvoto.ylafc.C.J.NB;
import com.syvoto.ylafc.C.J.PA;
import com.syvoto.ylafc.C.J.hA;
import com.syvoto.ylafc.C.J.m;
import com.syvoto.ylafc.C.J.oB;
import com.syvoto.ylafc.C.J.qA;
import com.syvoto.ylafc.C.J.sB;
import com.syvoto.ylafc.C.J.tA;
import com.syvoto.ylafc.C.K.JA;
import com.syvoto.ylafc.C.K.QA;
import com.syvoto.ylafc.C.K.RB;
import com.syvoto.ylafc.C.K.w;
import com.syvoto.ylafc.C.M.ZA;
import com.syvoto.ylafc.C.M.b;
import com.syvoto.ylafc.C.M.cA;
import com.syvoto.ylafc.C.aB;
import com.syvoto.ylafc.C.iB;
import com.syvoto.ylafc.C.l;
import com.syvoto.ylafc.C.nA;
import com.syvoto.ylafc.C.uB;
import com.syvoto.ylafc.C.x;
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
        final com.syvoto.ylafc.C.I.C circular = new com.syvoto.ylafc.C.I.C();
        circular.ʣ().B(nA.MULTI_ROWS);
        final x config = circular.ʖ();
        final l set = new l();
        set.C(false);
        config.A(set);
        config.B(0.95);
        return circular;
    }

    /**
     * Creates and initializes a layout instance.
     * @param directed {@code true} for the selected-nodes variant, {@code false} for the plain hierarchic layout.
     * @return The layout instance, but as {@link GA}.
     */
    private static GA configureHierarchic(final boolean directed) {
        // Both hierarchic constants share this configuration. The flag is only forwarded to ô;
        // every other setting is identical for both.
        GA layout = new GA();
        NB layeringOptimization = layout.ψ();
        layeringOptimization.A(oB.WEAK);
        layeringOptimization.L(false);
        layeringOptimization.A(true);
        layeringOptimization.B(false);
        layout.M(TIMEOUT);
        layout.ô(directed);
        layout.ι().Ă(false);
        layout.Ð(30.0);
        layout.Í(15.0);
        layout.Ï(15.0);
        layout.Î(10.0);
        layout.G(uB.TOP_TO_BOTTOM);
        layout.G(IA.CONSIDER);
        layout.A(m.HIERARCHICAL_OPTIMAL);
        layout.A(HA.TOPMOST);
        layout.A(sB.RECURSIVE);
        layout.D(aB.IGNORE);
        final hA routing = layout.ς();
        routing.B(false);
        routing.A(new PA(EA.ORTHOGONAL));
        routing.E(30.0);
        routing.F(30.0);
        routing.A(15.0);
        routing.B(20.0);
        routing.D(0.25);
        routing.A(tA.OFF);
        qA alignAxis = layout.ν();
        // Takes the smaller of π and ξ as they stand at this point. If a setter above changes
        // them, moving this line changes the value used.
        alignAxis.F(Math.min(layout.π(), layout.ξ()));
        alignAxis.E(0.0);
        alignAxis.C(0.5);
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
        // Nesting order is adjuster, then IncrementalLayoutDecorator, then the configured GA. The
        // adjuster is the object returned.
        return wrap(new IncrementalLayoutDecorator(configureHierarchic(true)));
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrganic() {
        com.syvoto.ylafc.C.A.m organic = new com.syvoto.ylafc.C.A.m();
        organic.É().B(nA.MULTI_ROWS);
        organic.C(TIMEOUT);
        organic.H(false);
        organic.S(true);
        organic.A(gA.CIRCULAR);
        organic.A(com.syvoto.ylafc.C.A.P.NONE);
        organic.A(com.syvoto.ylafc.C.A.H.RADIAL);
        organic.A(com.syvoto.ylafc.C.A._A.RADIAL);
        // Second setting on the same É() object configured at the start of this method.
        organic.É().Ă(true);
        organic.B(bB.A);
        return organic;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrthogonal() {
        uA orthogonal = new uA();
        orthogonal.ů().B(nA.MULTI_ROWS);
        orthogonal.A(d.STRICT);
        com.syvoto.ylafc.C.B.N settings = orthogonal.ũ();
        settings.A(30.0);
        settings.C(30.0);
        settings.B(10.0);
        orthogonal.F(TIMEOUT);
        orthogonal.W(25);
        orthogonal.µ(true);
        orthogonal.¥(true);
        orthogonal.ª(false);
        orthogonal.B(aB.IGNORE);
        orthogonal.B(IA.IGNORE);
        return wrap(orthogonal);
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createRadial() {
        // Runs with the default settings of the radial layout; nothing is configured.
        return new com.syvoto.ylafc.C.G.D();
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createTree() {
        com.syvoto.ylafc.C.M.J tree = new com.syvoto.ylafc.C.M.J();
        tree.E(false);
        tree.I(0.6);
        tree.D(false);
        tree.H(40.0);
        tree.C(false);
        tree.A(ZA.CENTER_OF_PORTS);
        tree.A(cA.STRAIGHT_LINE);
        tree.G(20.0);
        tree.J(0.5);
        final com.syvoto.ylafc.C.M.x flags = new com.syvoto.ylafc.C.M.x();
        // The tree layout runs inside flags, and flags runs inside b. The outer b is returned, not
        // tree.
        flags.A(tree);
        flags.С().Ă(true);
        flags.С().B(nA.MULTI_ROWS);
        b bundling = new b(flags);
        bundling.į(true);
        // Uses a new JA, the same type that createOrganicRouter returns.
        bundling.G(new JA());
        return bundling;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrthogonalRouter() {
        RB builder = new RB();
        builder.V(TIMEOUT);
        QA gaps = builder.ӯ();
        gaps.A(w.ORTHOGONAL);
        com.syvoto.ylafc.C.K.B metrics = gaps.I();
        metrics.T(3.0);
        metrics.M(1.0);
        return wrap(builder);
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createOrganicRouter() {
        JA organic = new JA();
        organic.Ĩ(true);
        return organic;
    }

    /**
     * Creates and initializes a layout instance.
     * @return The layout instance, not {@code null}.
     */
    private static LayoutContext createRemoveOverlaps() {
        $A removeOverlaps = new $A();
        removeOverlaps.A(iB.PRESERVE_RELATIVE_LOCATIONS);
        removeOverlaps.W(TIMEOUT);
        removeOverlaps.Ċ(15.0);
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
