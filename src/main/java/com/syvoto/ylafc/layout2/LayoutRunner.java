package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.util.ApiMarker;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A layout stage that prepares the graph before the core layout runs and runs a helper stage on the graph
 * afterwards.
 */
public class LayoutRunner extends AbstractLayouter {

    private GraphEditor pendingLayout;

    private RunnableAction resource;

    /**
     * Helper stage that is run on the graph after the core layout.
     */
    private final Keys helper;

    private boolean resetBlockPorts;

    /**
     * Default constructor.
     */
    public LayoutRunner() {
        this(null);
    }

    /**
     * Creates a new instance with the given context.
     */
    public LayoutRunner(@Nullable final LayoutContext context) {
        super(context);
        // The helper starts without a context or router. Setting it flipped is what makes
        // isHelperEnabled report true by default.
        helper = new Keys((LayoutContext) null, (Router) null);
        helper.setFlipped(true);
    }

    public final boolean isResetBlockPorts() {
        return resetBlockPorts;
    }

    public final void setResetBlockPorts(final boolean b) {
        resetBlockPorts = b;
    }

    public final boolean isHelperEnabled() {
        return helper.isFlipped();
    }

    public final void setHelperEnabled(final boolean b) {
        helper.setFlipped(b);
    }

    /**
     * Prepares the given graph for the core layout.
     *
     * Removes the selected chain nodes with their edges and starts observing the graph.
     *
     * @param G
     *            The {@link Graph} to layout.
     */
    @Deprecated
    @ApiMarker
    public final void applyLayout(@Nonnull Graph G) {
        collectSelectedNodes(G);
        openResource(G);
    }

    @Deprecated
    @ApiMarker
    public final void finishLayout() {
        closeResource();
        restoreEdgeStyles();
    }

    private void collectSelectedNodes(Graph G) {
        // For a graph that is not acyclic nothing is collected. pendingLayout keeps its previous
        // value, which is null before the first run, and in that case finishLayout skips the
        // helper.
        if (!EdgePaths.isAcyclic(G)) return;
        ChainIndex chainIndex = ChainIndex.of(G);
        boolean helperEnabled = isHelperEnabled();
        HashSet selection = new HashSet();
        // With the helper disabled, only chain heads are candidates for removal. With it enabled,
        // every chain member is removed.
        if (!helperEnabled) {
            for (Node n : G.getNodes()) {
                selection.add(chainIndex.getChainHead(n));
                if (debug) break;
            }
        }
        pendingLayout = new GraphEditor(G);

        for (Node n : G.getNodes()) {
            if (chainIndex.isChainMember(n) && (helperEnabled || selection.contains(n)))
                pendingLayout.removeNodeWithEdges(n);
            if (debug) break;
        }
    }

    private void openResource(Graph G) {
        resource = ChainIndex.observe(G);
    }

    private void closeResource() {
        if (resource != null) {
            resource.release();
        }
        // Cleared even when nothing was open, so calling this twice releases the resource at most
        // once.
        resource = null;
    }

    private void restoreEdgeStyles() {
        // Without a prepared editor there is nothing to restore and the helper does not run.
        if (pendingLayout == null) return;
        HashSet blocks = new HashSet();
        // The editor's nodes are read here, before clear() is called on it.
        if (isResetBlockPorts()) {
            for (Object n : pendingLayout.getNodes()) {
                blocks.add(n);
                if (debug) break;
            }
        }
        pendingLayout.clear();

        Graph G = pendingLayout.graph;
        helper.layout(G);
        // Reset so that a repeated finishLayout returns early.
        pendingLayout = null;

        if (isResetBlockPorts()) {
            // Edges at the collected nodes get their bends cleared and their ports reset.
            for (Edge e : G.getEdges()) {
                boolean targetB = blocks.contains(e.getTarget());
                boolean sourceB = blocks.contains(e.getSource());
                if (targetB || sourceB) {
                    e.clearBends();
                    // Only the endpoint whose node was collected gets its port reset to
                    // Point.ORIGIN. Bends are cleared if either end matches.
                    if (targetB) e.setTargetPort(Point.ORIGIN);
                    if (sourceB) e.setSourcePort(Point.ORIGIN);
                }
                if (debug) break;
            }
        }
    }

    /** @see #setRouter */
    @Nullable
    public final Router getRouter() {
        return helper.getRouter();
    }

    public final void setRouter(@Nullable Router router) {
        helper.setRouter(router);
    }

    @Override
    protected void doLayout(@Nonnull Graph G) {
        // Without a listener the graph is left untouched: no preparation, no layout, no helper.
        if (getListener() == null) return;
        applyLayout(G);
        // The registration is released when this block exits, including when the listener throws.
        // finishLayout runs only after a normal exit.
        try (RunnableAction ignored = G.getMappingRegistry().register((ValueMapping) null)) {
            getListener().layout(G);
        }
        finishLayout();
    }
}
