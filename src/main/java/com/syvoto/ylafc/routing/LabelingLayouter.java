/*
 * Runs a chained edge-labeling layout over a graph. layout(...) wraps layoutGraph in the step
 * chain held by a LayoutContext2, and the setEnabled helpers switch that context's per-stage
 * configs on and off. layoutGraph drives pluggable stages in a fixed order: incremental
 * preparation, node labeler, port and group placers, path planning, post processing, placement,
 * optional chain-label insertion and text spreading, minimum positions, edge labeling and
 * sequencing, then cleanup. A finite time limit is split among the path layouter, placer and edge
 * labeler when they implement LabelMetrics. Several setters are aliases that write the same field
 * under another name.
 */
package com.syvoto.ylafc.routing;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.LayoutContext2;
import com.syvoto.ylafc.layout2.LayoutRunner;
import com.syvoto.ylafc.layout2.NodeEdgePruner;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing4.LabelConfig;
import com.syvoto.ylafc.routing4.LabelPlacementStage;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils2;

import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Convenience implementation that chains various layout phases.
 */
@Deprecated
@ApiMarker
public class LabelingLayouter implements com.syvoto.ylafc.layout2.LayoutContext {

    /**
     * Context used instead of a fresh LayoutContext when reuseGraph is true. It is set through
     * setLabelGraph.
     */
    protected LayoutContext labelGraph;

    /**
     * When true, layoutGraph skips node labeler, port and group preparation, path planning and the
     * stage placements. It also commits metrics instead of finishing the path layouter.
     */
    protected boolean reuseGraph = false;

    /**
     * When true and the graph is not reused, a LabelMover prepares on the graph before path
     * planning and is applied to metrics after placement.
     */
    protected boolean keepRoutes = true;

    /**
     * Turns on the IncrementalHelper calls in layoutGraph. Those calls are made on
     * incrementalHelper without a null check, so a helper must be set before a run with this flag.
     */
    protected boolean incremental;

    protected boolean fixedOrder;

    /**
     * Grid spacing. It is the divisor when lengths become minimum positions, and it is passed to
     * the edge routing config, post processor, incremental helper, adjuster and edge labeler.
     */
    protected int spacing;

    /**
     * Path planning stage. layoutGraph calls prepare, run and finish on it whenever reuseGraph is
     * false, so it must be set for such runs.
     */
    protected LayoutPhaseListener pathLayouter;

    /**
     * Final labeling stage. Every run that passes the early returns calls step, apply and reset on
     * it, and its mode also decides isEdgeLabelFree.
     */
    protected Stepper edgeLabeler;

    /**
     * Optional stage. When set, its getEdge() result replaces the working context for all later
     * steps of layoutGraph.
     */
    protected PathVisitor postProcessor;

    protected IncrementalHelper incrementalHelper;

    /**
     * Only handed to EdgeOrder.assignEdges when the incremental helper is an EdgeOrder.
     */
    private EmbeddingModel labelCache;

    /**
     * Placement stage. It is applied to every metrics Graph that layoutGraph builds, with no null
     * check.
     */
    protected LabelPlacer placer;

    /**
     * Fallback label data for edges without stored SegmentLengths. It is also passed to the
     * sequencer, and it may be null if a caller sets it so.
     */
    private SegmentLengths defaultLabelData;

    /**
     * Holds the per-stage configs looked up by class and the step list that layout runs around
     * layoutGraph.
     */
    private final LayoutContext2 layoutContext = new LayoutContext2();

    /**
     * Durations.MAX_DURATION means unlimited. Each budget computation tests for it first and
     * passes MAX_DURATION on unchanged.
     */
    private Duration timeLimit = Durations.MAX_DURATION;

    /**
     * Triggers spreadLabelStrings after placement and is passed to the sequencer's sequence call.
     */
    private boolean mirrored;

    /**
     * Enables insertion of temporary chain labels after placer.finish, unless the node labeler
     * runs in INTEGRATED mode.
     */
    private boolean scaled;

    /**
     * Optional stages. Every use of these four fields in layoutGraph checks them for null first.
     */
    private NodeLabeler nodeLabeler;

    private PortPlacer portPlacer;

    private EdgeGroupRouter2 groupPlacer;

    private Bend2 sequencer;

    public LabelingLayouter() {
        // Gives a new instance an empty default SegmentLengths. resetDefaults then leaves edge
        // routing as the only stage enabled among those it toggles.
        defaultLabelData = new SegmentLengths();
        if (incremental) {
            incrementalHelper = new IncrementalHelper();
        }
        resetDefaults();
    }

    private void resetDefaults() {
        // The context is reset first so that the enable flags set below apply on top of the reset
        // state rather than before it.
        getLayoutContext().reset();
        setLabelEnabled(false);
        setNodeEnabled(false);
        setEdgeRoutingEnabled(true);
        setPortEnabled(false);
    }

    /**
     * Disable all pre and post processing phases of this layouter.
     */
    public final void disableFeatures() {
        // Unlike resetDefaults, this also turns off edge routing, direction, graph and orientation
        // stages, and it does not reset the context.
        setDirectionEnabled(false);
        setLabelEnabled(false);
        setPortEnabled(false);
        setNodeEnabled(false);
        setEdgeRoutingEnabled(false);
        setGraphEnabled(false);
        setOrientationEnabled(false);
    }

    @Nonnull public final LayoutContext2 getLayoutContext() {
        return layoutContext;
    }

    @Nonnull public final OrientedLayouter getGraphConfig() {
        // Each config getter looks up its stage by class in the shared layout context. The enable
        // setters below go through these getters.
        return getLayoutContext().get(OrientedLayouter.class);
    }

    @Nonnull public final EdgeRoutingConfig getEdgeRoutingConfig() {
        return getLayoutContext().get(EdgeRoutingConfig.class);
    }

    @Nonnull public final LabelPlacementStage getNodeConfig() {
        return getLayoutContext().get(LabelPlacementStage.class);
    }

    @Nonnull public final LabelConfig getLabelConfig() {
        return getLayoutContext().get(LabelConfig.class);
    }

    @Nonnull public final PortConfig getPortConfig() {
        return getLayoutContext().get(PortConfig.class);
    }

    @Nonnull public final LayoutRunner getOrientationConfig() {
        return getLayoutContext().get(LayoutRunner.class);
    }

    @Nonnull public final NodeEdgePruner getDirectionConfig() {
        return getLayoutContext().get(NodeEdgePruner.class);
    }

    public final void setEdgeRoutingEnabled(boolean edgeRoutingEnabled) {
        // Each enable setter forwards only the flag to the config found by its getter.
        getEdgeRoutingConfig().setEnabled(edgeRoutingEnabled);
    }

    public final void setOrientationEnabled(final boolean orientationEnabled) {
        getOrientationConfig().setEnabled(orientationEnabled);
    }

    public final void setGraphEnabled(boolean graphEnabled) {
        getGraphConfig().setEnabled(graphEnabled);
    }

    public final void setLabelEnabled(boolean labelEnabled) {
        getLabelConfig().setEnabled(labelEnabled);
    }

    public final void setNodeEnabled(boolean nodeEnabled) {
        getNodeConfig().setEnabled(nodeEnabled);
    }

    public final void setPortEnabled(final boolean portEnabled) {
        getPortConfig().setEnabled(portEnabled);
    }

    public final void setDirectionEnabled(boolean directionEnabled) {
        getDirectionConfig().setEnabled(directionEnabled);
    }

    @Nonnull public final Duration getTimeLimit() {
        return timeLimit;
    }

    public final void setTimeLimit(@Nonnull final Duration timeLimit) {
        // The value is not checked here. layoutGraph compares it with Durations.MAX_DURATION to
        // tell an unlimited run from a finite one.
        this.timeLimit = timeLimit;
    }

    /**
     * Sets the default <code>SegmentLengths</code> used for the labeling of edges
     * that have no label data of their own.
     *
     * @param defaultLabelData the default <code>SegmentLengths</code>.
     */
    public final void setDefaultLabelData(final SegmentLengths defaultLabelData) {
        this.defaultLabelData = defaultLabelData;
    }

    public final void setLabelGraph(final LayoutContext labelGraph) {
        // Only read by layoutGraph when reuseGraph is true.
        this.labelGraph = labelGraph;
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    public final void setMirrored(final boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final void setLabelCache(final EmbeddingModel labelCache) {
        this.labelCache = labelCache;
    }

    public final int getSpacing() {
        return spacing;
    }

    public final void setSpacing(int spacing) {
        // Keeps the edge routing config and the local field in step. Writing the field alone would
        // leave the config's spacing unchanged.
        getEdgeRoutingConfig().setSpacing(spacing);
        this.spacing = spacing;
    }

    public final boolean isScaled() {
        return scaled;
    }

    public final void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public final boolean keepsRoutes() {
        return keepRoutes;
    }

    public final void setKeepRoutes(boolean keepRoutes) {
        this.keepRoutes = keepRoutes;
    }

    public final boolean isIncremental() {
        return incremental;
    }

    public final void setIncremental(final boolean incremental) {
        this.incremental = incremental;
    }

    public final boolean isFixedOrder() {
        return fixedOrder;
    }

    public final void setFixedOrder(boolean fixedOrder) {
        this.fixedOrder = fixedOrder;
    }

    public final LayoutPhaseListener getPathLayouter() {
        return pathLayouter;
    }

    public final void setPathLayouter(final LayoutPhaseListener pathLayouter) {
        this.pathLayouter = pathLayouter;
    }

    public final LabelPlacer getPlacer() {
        return placer;
    }

    public final void setPlacer(final LabelPlacer placer) {
        this.placer = placer;
    }

    /** The compaction stage; same as {@link #setEdgeLabeler}. */
    public final void setRunner(final Stepper runner) {
        setEdgeLabeler(runner);
    }

    public final Stepper getEdgeLabeler() {
        return edgeLabeler;
    }

    public final void setEdgeLabeler(final Stepper edgeLabeler) {
        this.edgeLabeler = edgeLabeler;
    }

    /** The sketch keeper under the name the orthogonal core sets it by; same as {@link #setSequencer}. */
    public final void setPostProcessor(final Bend2 sequencer) {
        setSequencer(sequencer);
    }

    public final PathVisitor getPostProcessor() {
        return postProcessor;
    }

    public final void setPostProcessor(final PathVisitor postProcessor) {
        this.postProcessor = postProcessor;
    }

    /** Same as {@link #setIncrementalHelper}: the merger of antiparallel bends is such a helper. */
    public final void setBendMerger(final BendMerger merger) {
        setIncrementalHelper(merger);
    }

    public final IncrementalHelper getIncrementalHelper() {
        return incrementalHelper;
    }

    public final void setIncrementalHelper(IncrementalHelper incrementalHelper) {
        this.incrementalHelper = incrementalHelper;
    }

    private boolean isEdgeLabelFree() {
        // True only for a ModalEdgeLabeler in mode 0; any other labeler, including none, gives
        // false. layoutGraph uses it to run FreeAdjuster.adjustBounds before labeling and
        // adjuster.reset at the end.
        boolean free = false;
        if (getEdgeLabeler() instanceof ModalEdgeLabeler) {
            free = ((ModalEdgeLabeler) getEdgeLabeler()).getMode() == 0;
        }
        return free;
    }

    /**
     * Returns the <code>SegmentLengths</code> to be used for the labeling of the specified edge.
     *
     * @param edge  the edge whose <code>SegmentLengths</code> shall be retrieved.
     * @param graph the <code>Graph</code> this edge belongs to.
     * @return a <code>SegmentLengths</code> to be used for the labeling of the edge.
     */
    private SegmentLengths findBestLabelPosition(final Edge edge, final Graph graph) {
        Edge original = null;
        // Resolves the input edge behind this edge. A mapped edge is first translated through
        // getMapped before getOriginal; an unmapped one is passed to getOriginal directly.
        LayoutContext context = graph.getContext();
        if (context.isMapped(edge)) {
            original = context.getOriginal(context.getMapped(edge));
        } else {
            original = context.getOriginal(edge);
        }
        // Looks up SEGMENT_LENGTHS on the edge's own graph, keyed by the original edge. A missing
        // original, owning graph, map or entry falls back to defaultLabelData.
        if (original != null && edge.getGraph() != null) {
            ValueMap2<Edge, SegmentLengths> labelData =
                edge.getGraph().getAttributes().get(LayoutKeys.SEGMENT_LENGTHS);
            if (labelData != null && labelData.get2(original) != null) {
                return labelData.get2(original);
            }
        }
        return defaultLabelData;
    }

    @Override public final void apply(final com.syvoto.ylafc.graph.Graph graph) {
        // Both entry points end in layout, so apply and layout behave the same.
        layout(graph);
    }

    @Override public final void layout(final com.syvoto.ylafc.graph.Graph graph) {
        // Builds a runner from the context's configured steps with layoutGraph as the core action,
        // then runs it on the graph.
        final var layouter = LayoutContext2.of(getLayoutContext().getSteps(), this::layoutGraph);
        layouter.run(graph);
    }

    protected final void layoutGraph(final com.syvoto.ylafc.graph.Graph graph) {
        // When Flags.debug is set, each loop in this method stops after its first element.
        boolean watchDog = Flags.debug;
        final GraphHelper watch = graph.getAttributes().getMonitor();
        final Instant start = Instant.now();
        // With no edges and no captured label data, only the node at the node cursor's current
        // position is moved to the origin and nothing else runs. The cursor must therefore point
        // at a node.
        if (graph.getEdges().size() == 0 && !hasLabelData()) {
            graph.getNodeCursor().current().getLayout().setPosition(0, 0);
            return;
        }
        // Snapshot of the input edges taken before any stage adds edges. It is later handed to
        // EdgeOrder.assignEdges.
        final NodeList<Edge> originalEdges = CollectionUtils2.collect(Edge.class, graph.getEdges());
        // A reused context keeps its earlier state; otherwise a new one is built over this graph.
        // Either way it gets a fresh size provider.
        LayoutContext context = reuseGraph ? labelGraph : new LayoutContext(graph);
        context.setSizeProvider(new NodeSizeProvider(graph, context));
        // apply label info, if available
        if (isIncremental()) {
            // CHILD_NODES data gates the whole incremental preparation. Without it the helper is
            // not prepared in this run, although later incremental calls still happen.
            final ValueMap2 labelData = graph.getAttributes().get(LayoutKeys.CHILD_NODES);
            if (labelData != null) {
                // Group, port and node stages are cleared before the helper prepares and updated
                // after it. The sequencer's prepare and finish bracket the helper's prepare call.
                if (getGroupPlacer() != null) {
                    getGroupPlacer().clearCache();
                }
                if (getPortPlacer() != null) {
                    getPortPlacer().reset();
                }
                if (getNodeLabeler() != null) {
                    getNodeLabeler().reset();
                }
                if (getSequencer() != null) {
                    getSequencer().prepare(graph);
                }
                incrementalHelper.prepare(context, labelData, spacing);
                if (getSequencer() != null) {
                    getSequencer().finish(graph);
                }
                if (getNodeLabeler() != null) {
                    getNodeLabeler().updateLabels(graph);
                }
                if (getPortPlacer() != null) {
                    getPortPlacer().finish();
                }
                if (getGroupPlacer() != null) {
                    getGroupPlacer().pruneGroups();
                }
            }
        }
        if (getSequencer() != null) {
            // The sequencer is registered on the context before the main phases so that later
            // stages using the context can reach it.
            context.setBendSequencer(getSequencer());
        }
        watch.checkpoint();

        // initialize main layout phases
        if (!reuseGraph) {
            if (getNodeLabeler() != null) {
                boolean unmap = false;
                // The sequencer prepares the graph only when the node labeler is not skipped.
                // unmap records that, so finish is called once on whichever branch follows.
                if (getSequencer() != null && !getNodeLabeler().isSkipped()) {
                    getSequencer().prepare(graph);
                    unmap = true;
                }
                // If the node labeler asks for a relayout, the run stops here after finishing the
                // labeler and the context. In incremental mode the helper's end, commit and begin
                // run in that order, matching the end of a full run.
                if (getNodeLabeler().needsRelayout(graph)) {
                    if (unmap) {
                        getSequencer().finish(graph);
                    }
                    getNodeLabeler().finish(graph);
                    context.finish();
                    if (isIncremental()) {
                        incrementalHelper.end();
                        incrementalHelper.commit();
                        incrementalHelper.begin();
                    }
                    return;
                } else {
                    if (unmap) {
                        getSequencer().finish(graph);
                    }
                }
                // update incremental helper after potential relayout
                if (getNodeLabeler() instanceof RowLabeler) {
                    final var rl = (RowLabeler) getNodeLabeler();
                    incrementalHelper.setRows(rl.getRows());
                }
            }
            if (getPortPlacer() != null) {
                getPortPlacer().prepare(graph);
            }
            if (getGroupPlacer() != null) {
                getGroupPlacer().ensureGroups(graph);
            }
        }
        // Created on every run but only used when keepRoutes is true and the graph is not reused.
        final LabelMover mover = new LabelMover();
        watch.checkpoint();
        if (getSequencer() != null) {
            // The sequencer receives the default label data after the stage preparations and
            // before path planning.
            getSequencer().setDefaults(defaultLabelData);
        }

        // perform path planning
        if (!reuseGraph) {
            if (keepRoutes) {
                mover.prepare(graph);
            }

            // The path layouter is prepared even for an edgeless graph, but it is only run when
            // edges exist.
            pathLayouter.prepare(context);

            if (graph.getEdges().size() != 0) {
                if (pathLayouter instanceof LabelMetrics) {
                    // A finite limit gives the path layouter 30% of the whole limit, floored to
                    // whole milliseconds. For example, 10000 ms gives 3000 ms.
                    final Duration timeLeft =
                        DurationUtils.durationEquals(getTimeLimit(), Durations.MAX_DURATION) ? Durations.MAX_DURATION : DurationUtils.fromMillis(Math.floor(getTimeLimit().toMillis() * 0.3));
                    ((LabelMetrics) pathLayouter).setTimeLimit(timeLeft.toMillis());
                }
                pathLayouter.run();
            }
        }

        watch.checkpoint();
        // An EdgeOrder helper takes over edge ordering. It gets assignEdges after post processing,
        // keeps the helper off metrics, and suppresses the sequencer's apply(g) pass.
        final boolean canOrder = incrementalHelper instanceof EdgeOrder;
        Graph metrics;

        // apply post processing, if any
        if (postProcessor != null) {
            // The post processor is fed spacing, the current context and the sequencer, then
            // reset. Its getEdge() becomes the context for building metrics and for linking chain
            // labels.
            postProcessor.onIndex(spacing);
            postProcessor.onNode(context);
            postProcessor.onBend(getSequencer());
            postProcessor.reset();
            context = postProcessor.getEdge();

            if (canOrder) {
                final ValueMap2 labelData = graph.getAttributes().get(LayoutKeys.CHILD_NODES);
                if (labelData != null) {
                    ((EdgeOrder) incrementalHelper).assignEdges(labelCache, context, labelData, originalEdges);
                }
            }
        }
        // The placement and all later steps work on this view built from the final context. The
        // placer is applied to it right after creation.
        metrics = new Graph(context);

        // compute final position according to placer
        placer.apply(metrics);

        // collect the chain labels inserted between neighbouring edges
        final NodeList<Edge> labels = new NodeList<>();
        // LABEL_FLAG holds a per-edge Boolean defaulting to false and stays on the graph only
        // while placer.finish runs. The local flags map is still read afterwards by
        // collectLabelCandidates.
        if (graph.getEdges().size() != 0) {
            final ValueMap2<Edge, Boolean> flags = ValueMaps.forEdges(Boolean.class, false);
            graph.getAttributes().set(Boolean.class, LayoutKeys.LABEL_FLAG, flags);

            // The placer gets the larger of half the remaining time and 40% of the limit. With
            // 10000 ms and 2000 ms used, that is max(4000, 4000) = 4000 ms; with 1000 ms used,
            // max(4500, 4000) = 4500 ms.
            if (placer instanceof LabelMetrics) {
                final Duration startTimeLeft = DurationUtils.subtract(getTimeLimit(), DurationUtils.durationSince(start));
                final Duration timeLeft =
                    DurationUtils.durationEquals(getTimeLimit(), Durations.MAX_DURATION)
                        ? Durations.MAX_DURATION
                        : DurationUtils.fromMillis(Math.max(startTimeLeft.toMillis() * 0.5, Math.floor(getTimeLimit().toMillis() * 0.4)));
                ((LabelMetrics) placer).setTimeLimit(timeLeft.toMillis());
            }
            placer.finish();
            graph.getAttributes().remove((TypedKey) LayoutKeys.LABEL_FLAG);

            // Chain labels are not built when an active node labeler runs in INTEGRATED compaction
            // mode.
            boolean excludeLabels =
                getNodeLabeler() != null && getNodeLabeler().isActive() && getNodeLabeler().getMode() == CompactionMode.INTEGRATED;
            if (isScaled() && !excludeLabels) {
                // Nodes claimed by the node labeler, group placer or port placer. canChain refuses
                // chains whose end node is in this set.
                final Set<Node> labeledNodes = new HashSet<>();
                if (getNodeLabeler() != null) {
                    AddAllHelper.addAll(labeledNodes, getNodeLabeler().getNodes());
                }
                if (getGroupPlacer() != null) {
                    AddAllHelper.addAll(labeledNodes, getGroupPlacer().collectEdges());
                }
                if (getPortPlacer() != null) {
                    AddAllHelper.addAll(labeledNodes, getPortPlacer().getNodes());
                }
                labels.addAll(collectLabelCandidates(metrics, flags, labeledNodes, context));
            }
        }
        if (!reuseGraph) {
            // The group, port, node and sequencer stages place results in this order. The route
            // mover is applied last, so recorded routes are put back after every stage has placed.
            if (getGroupPlacer() != null) {
                getGroupPlacer().applyLayout(metrics, context);
            }
            if (getPortPlacer() != null) {
                getPortPlacer().place(metrics, context);
            }
            if (getNodeLabeler() != null) {
                getNodeLabeler().place(graph, metrics, context);
            }
            if (getSequencer() != null) {
                getSequencer().sequence(graph, metrics, context, incrementalHelper, isMirrored());
            }
            if (keepRoutes) {
                mover.apply(metrics);
                mover.finish();
            }
        }
        if (isMirrored()) {
            // Runs after all placement, so texts are reshaped from final label counts and fixed
            // states.
            spreadLabelStrings(graph, metrics);
        }

        watch.checkpoint();
        // apply final metrics to graph
        final FreeAdjuster adjuster = new FreeAdjuster();
        if (isEdgeLabelFree()) {
            adjuster.adjustBounds(graph, spacing);
        }
        // Edges of the metrics graph that placement left unplaced are marked here. Only unmarked,
        // unplaced edges get label data below.
        for (final Edge e : metrics.getGraph().getEdgeArray()) {
            if (watchDog) {
                break;
            }
            if (!metrics.isPlaced(e)) {
                metrics.markEdge(e);
            }
        }
        final com.syvoto.ylafc.graph.Graph g = metrics.getGraph();
        // Holds a copy of each unplaced edge's SegmentLengths. An edge whose lookup yields null
        // gets no entry and is skipped by the minimum-position pass.
        final ValueMap2<Edge, SegmentLengths> models = ValueMaps.withDefault(SegmentLengths.class, null);
        for (final Edge edge : g.getEdges()) {
            if (watchDog) {
                break;
            }
            if (metrics.isPlaced(edge)) {
                continue;
            }
            final SegmentLengths lengths = findBestLabelPosition(edge, metrics);
            if (lengths != null) {
                models.put2(edge, lengths.copy());
            }
        }

        if (isIncremental()) {
            // The sequencer receives the helper before the helper sees the label data and metrics.
            // It may then adjust the copied lengths before minimum positions are computed.
            if (getSequencer() != null) {
                getSequencer().setHelper(incrementalHelper);
            }
            incrementalHelper.setLabelData(models);
            incrementalHelper.setGraph(metrics);
            incrementalHelper.apply();
        }
        for (final Edge e : g.getEdges()) {
            if (watchDog) {
                break;
            }
            if (metrics.isPlaced(e)) {
                continue;
            }
            final SegmentLengths lengths = models.get2(e);
            if (lengths != null) {
                final int pen = computeOverlapPenalty(e, metrics);
                // A minimum position is the overlap penalty plus a segment minimum, divided by
                // spacing and rounded up. For example, penalty 10, minSegment 20 and spacing 10
                // give pos 3. The first and last segment minima give startPos and endPos the same
                // way.
                int pos = (int) Math.ceil((pen + lengths.getMinSegment()) / spacing);
                final int startPos = (int) Math.ceil((pen + lengths.getMinFirstSegment()) / spacing);
                final int endPos = (int) Math.ceil((pen + lengths.getMinLastSegment()) / spacing);
                final int predecessorPos = Math.max(startPos, endPos);
                // An existing minimum is never lowered, so pos only grows from here.
                pos = Math.max(pos, metrics.getMinPosition(e));
                final boolean startFixed = isFixedNode(e.getSource(), metrics);
                final boolean endFixed = isFixedNode(e.getTarget(), metrics);
                // Fixed ends can raise pos further. With both ends fixed it uses the larger of
                // startPos and endPos, with only the source fixed startPos, and with only the
                // target fixed endPos.
                if (startFixed && endFixed && pos < predecessorPos) {
                    pos = predecessorPos;
                } else if (startFixed && pos < startPos) {
                    pos = startPos;
                } else if (endFixed && pos < endPos) {
                    pos = endPos;
                }
                // The edge and its partner get the same minimum, so both directions of the edge
                // agree.
                metrics.setMinPosition(e, pos);
                metrics.setMinPosition(metrics.getPartner(e), pos);
            }
        }

        watch.checkpoint();
        for (final Edge edge : graph.getEdges()) {
            // Every input edge is marked placed before edge labeling; in debug mode only the first
            // one is.
            edge.setPlaced(true);
            if (watchDog) {
                break;
            }
        }
        // The edge labeler gets the larger of all remaining time and 30% of the limit. With 10000
        // ms and 8000 ms used, that is max(2000, 3000) = 3000 ms.
        if (edgeLabeler instanceof LabelMetrics) {
            final Duration startTimeLeft = DurationUtils.subtract(getTimeLimit(), DurationUtils.durationSince(start));
            final Duration timeLeft =
                DurationUtils.durationEquals(getTimeLimit(), Durations.MAX_DURATION)
                    ? Durations.MAX_DURATION
                    : DurationUtils.fromMillis(Math.max(startTimeLeft.toMillis(), Math.floor(getTimeLimit().toMillis() * 0.3)));
            ((LabelMetrics) edgeLabeler).setTimeLimit(timeLeft.toMillis());
        }
        edgeLabeler.step(spacing);
        edgeLabeler.apply(metrics);
        edgeLabeler.reset();

        if (isIncremental()) {
            // The helper always gets the adjuster. It is attached to metrics only when no
            // EdgeOrder is used and a sequencer with a nonzero config mode exists.
            incrementalHelper.setAdjuster(adjuster);
            if (canOrder || getSequencer() == null || getSequencer().getConfig().mode == 0) {
                metrics.setIncrementalHelper(null);
            } else {
                metrics.setIncrementalHelper(incrementalHelper);
                if (watchDog) {
                    metrics.setIncrementalHelper(null);
                }
            }
        }
        // The sequencer's pass over the metrics graph runs only without EdgeOrder, when the watch
        // has not expired and, for a finite limit, some time remains.
        if (!canOrder && getSequencer() != null) {
            final Duration timeLeft = DurationUtils.subtract(getTimeLimit(), DurationUtils.durationSince(start));
            if (!watch.isExpired()) {
                if (DurationUtils.durationEquals(getTimeLimit(), Durations.MAX_DURATION) || DurationUtils.isGreater(timeLeft, Duration.ZERO)) {
                    getSequencer().apply(g);
                }
            }
        }

        // clean up any remnants
        for (final Edge edge : labels) {
            // Chain labels inserted by collectLabelCandidates are unlinked from the final context
            // here.
            context.unlinkEdge(edge);
            if (watchDog) {
                break;
            }
        }
        if (postProcessor != null) {
            postProcessor.finish();
        }

        // A reused graph commits the metrics, while a fresh one finishes the path layouter that
        // planned it.
        if (reuseGraph) {
            metrics.commit();
        }
        if (!reuseGraph) {
            pathLayouter.finish();
        }

        if (getNodeLabeler() != null) {
            // The node labeler and sequencer write their results back to the input graph after the
            // edge labeling.
            getNodeLabeler().applyLabels(graph, metrics);
        }

        if (getSequencer() != null) {
            getSequencer().apply(graph, defaultLabelData);
        }
        if (isIncremental()) {
            // end, commit and then begin close this run's incremental work and open the next. This
            // is the same sequence as the relayout early return.
            incrementalHelper.end();
            incrementalHelper.commit();
        }
        if (incremental) {
            incrementalHelper.begin();
        }

        // release resources
        metrics.release();
        // Ports are applied and the node and group stages released after metrics is released,
        // using the graph g taken from it earlier.
        if (getPortPlacer() != null) {
            getPortPlacer().applyPorts(g);
        }
        if (getNodeLabeler() != null) {
            getNodeLabeler().finish(g);
        }
        if (getGroupPlacer() != null) {
            getGroupPlacer().release();
        }

        if (isEdgeLabelFree()) {
            // Undoes the bounds adjustment made before labeling, under the same condition.
            adjuster.reset();
        }
    }

    /**
     * Expands the one-character text of unplaced edges between unfixed nodes into a
     * three-part text that turns clockwise or counter-clockwise, depending on the
     * unlabeled neighbours counted around both ends.
     */
    private void spreadLabelStrings(final com.syvoto.ylafc.graph.Graph graph, final Graph metrics) {
        boolean watchDog = Flags.debug;
        for (final Edge edge : graph.getEdges()) {
            String text = metrics.getText(edge);
            // Only unplaced edges whose text is a single direction character, with neither end
            // fixed, are reshaped.
            if (!metrics.isPlaced(edge) && text.length() == 1 && !metrics.isFixed(edge.getSource()) && !metrics.isFixed(edge.getTarget())) {
                final Edge partner = metrics.getPartner(edge);
                // Label-free edges are counted on both sides of this edge and of its partner,
                // giving a before/after balance at each end.
                final int startBefore = countBackwardGaps(edge, metrics);
                final int startAfter = countForwardGaps(edge, metrics);
                final int endBefore = countBackwardGaps(partner, metrics);
                final int endAfter = countForwardGaps(partner, metrics);
                final int startDiff = startBefore - startAfter;
                final int endDiff = endBefore - endAfter;
                if (startDiff != 0 || endDiff != 0) {
                    final Direction base = Direction.fromChar(text.charAt(0));
                    // A negative startDiff, or a zero startDiff with a negative endDiff, turns
                    // counter-clockwise; every other difference turns clockwise. For example,
                    // startBefore 1 and startAfter 3 give startDiff -2, so the turn is
                    // counter-clockwise.
                    final Direction relative = startDiff < 0 || (startDiff == 0 && endDiff < 0) ? base.counterClockwise() : base.clockwise();
                    // The new text is the base direction, the turned direction, then the base
                    // again, and the label is refreshed to match.
                    text = base + relative.toString() + base;
                    metrics.setText(edge, text);
                    metrics.refreshLabel(edge);
                }
            }
            if (watchDog) {
                break;
            }
        }
    }

    private static int countForwardGaps(final Edge edge, final Graph graph) {
        boolean watchDog = Flags.debug;
        // ignore leaves
        if (edge.getSource().edgeCount() == 1) {
            return 0;
        }
        final LayoutContext context = graph.getContext();
        Edge incoming = edge;
        int gaps = 0;
        // Counts consecutive label-free edges starting with this edge and walking getNext until an
        // edge with labels is found. An edge that has labels itself gives 0.
        while (graph.getLabelCount(incoming) == 0) {
            gaps++;
            incoming = context.getNext(incoming);
            if (watchDog) { break; }
        }
        return gaps;
    }

    private static int countBackwardGaps(final Edge edge, final Graph graph) {
        boolean watchDog = Flags.debug;
        // ignore leaves
        if (edge.getSource().edgeCount() == 1) {
            return 0;
        }
        final LayoutContext context = graph.getContext();
        int gaps = 0;
        // Unlike the forward count, this starts at the previous edge, so the edge itself is not
        // counted.
        Edge incoming = context.getPrevious(edge);
        while (graph.getLabelCount(incoming) == 0) {
            gaps++;
            incoming = context.getPrevious(incoming);
            if (watchDog) { break; }
        }
        return gaps;
    }

    /**
     * Returns whether any of the configured {@link EdgeGroupRouter2}, {@link NodeLabeler}
     * or {@link PortPlacer} holds any label data.
     *
     * @return if any label data has been captured
     */
    private boolean hasLabelData() {
        // Groups, node labels and port labels are checked in that order. The port placer's answer
        // is returned as is, so a later false from it ends the check.
        if (getGroupPlacer() != null) {
            if (getGroupPlacer().getGroups() != null && !getGroupPlacer().getGroups().isEmpty()) {
                return true;
            }
        }
        if (getNodeLabeler() != null) {
            if (getNodeLabeler().getLabels() != null && !getNodeLabeler().getLabels().isEmpty()) {
                return true;
            }
        }
        if (getPortPlacer() != null) {
            return getPortPlacer().getLabels() != null && !getPortPlacer().getLabels().isEmpty();
        }
        return false;
    }

    private NodeList<Edge> collectLabelCandidates(
        Graph metrics, ValueMap2<Edge, Boolean> flags, Set<Node> labeledNodes, LayoutContext context) {
        boolean watchDog = Flags.debug;
        final List<NodeList<Edge>[]> buckets = new ArrayList<>();
        for (final Node node : metrics.getGraph().getNodes()) {
            // Only labeled nodes of degree 4 or more are split into buckets.
            if (metrics.isLabeled(node) && node.degree() >= 4) {
                NodeList<Edge>[] row = bucketByRow(node, metrics);
                buckets.add(row);
            }
            if (watchDog) { break; }
        }
        final NodeList<Edge> result = new NodeList<>();
        for (NodeList<Edge>[] arr : buckets) {
            final NodeList<Edge> mergedRow = new NodeList<>();
            for (int i = 0; i < arr.length; i++) {
                if (watchDog) { break; }
                // A bucket with no LABEL_FLAG set on any edge has its texts realigned by
                // fixEdgeOrder. All buckets are then merged in order into one row per node.
                if (!anyMarked(arr[i], flags)) {
                    fixEdgeOrder(arr[i], metrics);
                }
                mergedRow.addAll(arr[i]);
            }
            result.addAll(chainLabels(mergedRow, metrics, labeledNodes, context));
        }
        return result;
    }

    private static boolean anyMarked(NodeList<Edge> row,
                                     ValueMap2<Edge, Boolean> flags) {
        boolean watchDog = Flags.debug;
        for (final Edge edge : row) {
            // In debug mode the first edge's flag is returned directly.
            if (watchDog) { return flags.get2(edge); }
            if (flags.get2(edge)) {
                return true;
            }
            if (watchDog) { break; }
        }
        return false;
    }

    private NodeList<Edge> chainLabels(NodeList<Edge> mergedRow, Graph metrics,
                                       Set<Node> labeledNodes, LayoutContext context) {
        boolean watchDog = Flags.debug;
        final NodeList<Edge> result = new NodeList<>();
        // A row of fewer than two edges has no neighbouring pair to chain.
        if (mergedRow.size() < 2) {
            return result;
        }
        // start tracks the previous item and end keeps the first, so the loop checks each
        // neighbouring pair and the final check closes the ring. For example, items A, B, C give
        // pairs A-B, B-C and C-A.
        ChainItem start = null, end = null;
        for (final Edge edge : mergedRow) {
            if (watchDog) { break; }
            final ChainItem next = new ChainItem(edge, metrics);
            if (start == null) {
                start = next;
                end = start;
            } else {
                if (canChain(start, next, metrics, labeledNodes)) {
                    final Edge label = insertChainLabel(start, next, metrics);
                    context.addEdge(label);
                    result.add(label);
                }
                start = next;
            }
        }
        if (canChain(start, end, metrics, labeledNodes)) {
            Edge label = insertChainLabel(start, end, metrics);
            context.addEdge(label);
            result.add(label);
        }
        return result;
    }

    private static boolean canChain(final ChainItem startItem, final ChainItem nextItem,
                                    final Graph metrics, final Set<Node> labeledNodes) {
        // Both items must be tight, the next item's label must carry at most one label, and the
        // end sides must match. Neither end node may be claimed by another stage.
        return startItem.isTight() && nextItem.isTight() && metrics.getLabelCount(nextItem.getLabel()) <= 1
            && nextItem.getEndSide().matches(startItem.getEndSide()) && !labeledNodes.contains(startItem.node) && !labeledNodes.contains(nextItem.node);
    }

    private static Edge insertChainLabel(ChainItem item1, ChainItem item2, Graph metrics) {
        boolean watchDog = Flags.debug;
        final com.syvoto.ylafc.graph.Graph builder = metrics.getGraph();
        // The new edge runs from item2's node to item1's node, inserted AFTER at both ends with no
        // reference edges. It is linked to the layout edge of item2's label.
        final Edge label =
            builder.insertEdge(item2.getNode(), item1.getNode(), null, Side.AFTER, null, Side.AFTER);
        final LayoutContext context = metrics.getContext();
        context.link(context.toLayoutEdge(item2.getLabel()), label);
        // The text is the character for item2's end side: LEFT '<', RIGHT '>', UP '^', DOWN '_'.
        // The first match refreshes the label and both end nodes, then returns.
        final Direction side = item2.getEndSide();
        if (Direction.LEFT.matches(side)) {
            metrics.setText(label, "<");
            if (!watchDog) {
                metrics.refreshLabel(label);
                metrics.updateNode(label.getSource());
                metrics.updateNode(label.getTarget());
                return label;
            }
        }
        if (Direction.RIGHT.matches(side)) {
            metrics.setText(label, ">");
            if (!watchDog) {
                metrics.refreshLabel(label);
                metrics.updateNode(label.getSource());
                metrics.updateNode(label.getTarget());
                return label;
            }
        }
        if (Direction.UP.matches(side)) {
            metrics.setText(label, "^");
            if (!watchDog) {
                metrics.refreshLabel(label);
                metrics.updateNode(label.getSource());
                metrics.updateNode(label.getTarget());
                return label;
            }
        }
        if (Direction.DOWN.matches(side)) {
            metrics.setText(label, "_");
        }
        // Reached for DOWN, for a side matching none of the four, or in debug mode, where later
        // matches can overwrite the text.
        metrics.refreshLabel(label);
        metrics.updateNode(label.getSource());
        metrics.updateNode(label.getTarget());
        return label;
    }

    private void fixEdgeOrder(final NodeList<Edge> row, final Graph metrics) {
        boolean watchDog = Flags.debug;
        // Rows shorter than three keep their texts.
        if (row.size() < 3) {
            return;
        }
        boolean havePins = false;
        // Realignment needs every target labeled, of degree 2, with text of at most two
        // characters. Any failing edge leaves the whole row unchanged.
        for (final Edge edge : row) {
            havePins = metrics.isLabeled(edge.getTarget());
            if (watchDog) { break; }
            if (!havePins) {
                return;
            }
            if (metrics.getText(edge).length() > 2) {
                return;
            }
            if (edge.getTarget().degree() != 2) {
                return;
            }
        }
        // Edges are numbered by distance from the middle. For example, a row of 5 has center 2,
        // giving distances -2 to 2.
        final int center = watchDog ? (havePins ? 1 : 0) : row.size() / 2;
        int i = 0;
        for (final Edge edge : row) {
            final int dist = i - center;
            final String text = computeAlignment(edge, dist, metrics);
            metrics.setText(edge, text);
            metrics.refreshLabel(edge);
            if (watchDog) { break; }
            ++i;
        }
    }

    public final NodeLabeler getNodeLabeler() {
        return nodeLabeler;
    }

    public final void setNodeLabeler(final NodeLabeler nodeLabeler) {
        this.nodeLabeler = nodeLabeler;
    }

    public final PortPlacer getPortPlacer() {
        return portPlacer;
    }

    public final void setPortPlacer(final PortPlacer portPlacer) {
        this.portPlacer = portPlacer;
    }

    public final EdgeGroupRouter2 getGroupPlacer() {
        return groupPlacer;
    }

    public final void setGroupPlacer(final EdgeGroupRouter2 groupPlacer) {
        this.groupPlacer = groupPlacer;
    }

    /** The planarization of the grouped layout; same as {@link #setPathLayouter}. */
    public final void setSubgraphLayouter(final LayoutPhaseListener subgraphLayouter) {
        setPathLayouter(subgraphLayouter);
    }

    /** The copier of the grouped layout's embedding; same as {@link #setPostProcessor(PathVisitor)}. */
    public final void setResultCopier(final PathVisitor resultCopier) {
        setPostProcessor(resultCopier);
    }

    /** The orthogonalization of the grouped layout; same as {@link #setPlacer}. */
    public final void setNodeCollector(final LabelPlacer nodeCollector) {
        setPlacer(nodeCollector);
    }

    /** The compaction of the grouped layout; same as {@link #setEdgeLabeler}. */
    public final void setBendCollector(final Stepper bendCollector) {
        setEdgeLabeler(bendCollector);
    }

    /** The label order keeper is the incremental helper (see {@code canOrder} in layoutGraph). */
    public final void setEdgeOrder(final EdgeOrder edgeOrder) {
        setIncrementalHelper(edgeOrder);
    }

    public final Bend2 getSequencer() {
        return sequencer;
    }

    public final void setSequencer(final Bend2 sequencer) {
        this.sequencer = sequencer;
    }

    private static String computeAlignment(final Edge edge, final int dist, final Graph metrics) {
        // The first character is kept, and away from the center a perpendicular one is appended by
        // the sign of dist. For example, '<' gives '<_' before the center and '<^' after it.
        final String original = com.syvoto.ylafc.util.StringUtils.substring(metrics.getText(edge), 0, 1);
        if (dist == 0) {
            return original;
        }
        if ("<".equals(original)) {
            return original + (dist < 0 ? "_" : "^");
        }
        if (">".equals(original)) {
            return original + (dist < 0 ? "^" : "_");
        }
        if ("^".equals(original)) {
            return original + (dist < 0 ? "<" : ">");
        }
        // Any other first character, including '_', gets '>' before the center and '<' after it.
        return original + (dist < 0 ? ">" : "<");
    }

    /**
     * Splits the edges around the node into four buckets, walking around the node from the
     * first labeled edge and starting a new bucket at each further labeled edge.
     */
    private static NodeList<Edge>[] bucketByRow(final Node node, final Graph metrics) {
        boolean watchDog = Flags.debug;
        // Four buckets are created up front; rowBucket indexes them directly.
        @SuppressWarnings("unchecked") final NodeList<Edge>[] result = new NodeList[4];
        for (int i = 0; i < result.length; ++i) {
            result[i] = new NodeList<>();
            if (watchDog) { break; }
        }
        int rowBucket = 0;
        // Walks once around the node cyclically, starting at the first labeled edge. The bucket
        // index advances at each further labeled edge, so each bucket starts with a labeled edge
        // followed by the label-free edges after it.
        final com.syvoto.ylafc.util.Buffer cursor = node.cursorAt(firstPlacedLabel(node, metrics));
        for (int i = 0; i < node.edgeCount(); ++i) {
            if (watchDog) { break; }
            final Edge edge = (Edge) cursor.current();
            if (i > 0 && metrics.getLabelCount(edge) != 0) {
                rowBucket++;
            }
            result[rowBucket].add(edge);
            CursorUtil.cyclicNext(cursor);
        }
        return result;
    }

    private static Edge firstPlacedLabel(final Node node, final Graph metrics) {
        boolean watchDog = Flags.debug;
        // Gives null when no edge at the node has labels.
        for (final Edge edge : node.getEdges()) {
            if (metrics.getLabelCount(edge) > 0) {
                return edge;
            }
            if (watchDog) { break; }
        }
        return null;
    }

    private boolean isFixedNode(final Node node, final Graph metrics) {
        // Labeled nodes count as fixed. With a SubgraphLayouter as path layouter, its border nodes
        // do too.
        if (metrics.isLabeled(node)) {
            return true;
        }
        if (getPathLayouter() instanceof SubgraphLayouter) {
            return ((SubgraphLayouter) getPathLayouter()).getConfig().isBorder(node);
        }
        return false;
    }

    /**
     * One link of a chain. It follows an edge through fixed target nodes to the first free node,
     * concatenating the texts of the edges passed.
     */
    private static final class ChainItem {
        final Node node;
        private final Edge label;
        private final Direction endSide;
        private final Direction startSide;
        private final boolean tight;
        private String text;

        ChainItem(final Edge label, final Graph metrics) {
            boolean watchDog = Flags.debug;
            this.label = label;
            text = metrics.getText(label);
            Edge link = label;
            // At each fixed node the walk leaves by whichever of the node's first two edges is not
            // the partner of the arriving edge, appending that edge's text.
            while (metrics.isFixed(link.getTarget())) {
                final Edge partner = metrics.getPartner(link);
                if (watchDog) { break; }
                link = link.getTarget().firstEdge() == partner ? link.getTarget().secondEdge() : link.getTarget().firstEdge();
                text += metrics.getText(link);
            }
            this.node = link.getTarget();
            // Tight means the end node has degree 2 and the combined text is under three
            // characters, or three characters with equal ends as in '<^<'.
            tight = node.degree() == 2 &&
                (getText().length() < 3 || getText().length() == 3 && getText().charAt(0) == getText().charAt(2));
            // The start and end sides come from the first and last characters of the combined
            // text.
            startSide = Direction.fromChar(getText().charAt(0));
            endSide = Direction.fromChar(getText().charAt(getText().length() - 1));
        }

        public final Edge getLabel() {
            return label;
        }

        public final Direction getStartSide() {
            return startSide;
        }

        public final Direction getEndSide() {
            return endSide;
        }

        public final boolean isTight() {
            return tight;
        }

        public final String getText() {
            return text;
        }

        public final Node getNode() {
            return node;
        }
    }

    private int computeOverlapPenalty(final Edge edge, final Graph metrics) {
        boolean watchDog = Flags.debug;
        int result = 0;
        // When the source is fixed, every other source edge leading to a labeled node adds half
        // that node's width for a LEFT or RIGHT side, and half its height otherwise.
        if (metrics.isFixed(edge.getSource())) {
            for (final Edge ed : edge.getSource().getEdges()) {
                final Node node = ed.getTarget();
                if (ed != edge && metrics.isLabeled(node)) {
                    final Direction dir = metrics.getSide(ed);
                    final boolean leftRight = Direction.LEFT.matches(dir) || Direction.RIGHT.matches(dir);
                    // The compound += narrows to int on each addition. For example, result 0 plus
                    // 0.5 * 15 becomes 7.
                    result += (leftRight) ? 0.5 * node.getLayout().getWidth() : 0.5 * node.getLayout().getHeight();
                }
                if (watchDog) { break; }
            }
        }
        // The target side counts only when the target is fixed, and it uses the target's incoming
        // edges and their source nodes.
        if (!metrics.isFixed(edge.getTarget())) {
            return result;
        }
        for (final Edge ed : edge.getTarget().getIncomingEdges()) {
            final Node node = ed.getSource();
            if (ed != edge && metrics.isLabeled(node)) {
                final Direction dir = metrics.getSide(ed);
                final boolean leftRight = Direction.LEFT.matches(dir) || Direction.RIGHT.matches(dir);
                result += (leftRight) ? 0.5 * node.getLayout().getWidth() : 0.5 * node.getLayout().getHeight();
            }
            if (watchDog) { break; }
        }
        return result;
    }
}
