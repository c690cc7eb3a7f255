package com.syvoto.ylafc.routing4;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base class for path search extensions. Derived classes override the hooks and cost methods they need.
 */
public abstract class AbstractPathSearchExtension {
    /**
     * A new extension has neither configuration nor context, so both getters throw until the
     * matching setter has run.
     */
    protected AbstractPathSearchExtension() {
    }

    /**
     * Access the configuration. This is valid after a call to {@link #setConfiguration(SearchBudget)}.
     * @return the configuration
     */
    @Nonnull
    protected final SearchBudget getConfiguration() {
        // Throws instead of returning null, so the Nonnull result can be relied on without checks.
        if (configuration == null) {
            throw new IllegalStateException("Configuration of PathSearchExtension has not been initialized yet!");
        }
        return configuration;
    }

    /**
     * Same as {@link #getConfiguration()}: the search's access to the graph, the grid and the time.
     */
    @Nonnull
    protected final SearchBudget getSearch() {
        return getConfiguration();
    }

    /**
     * Access the context. This is valid after a call to {@link #setContext(EdgeLayoutData)}.
     * @return the current state.
     */
    @Nonnull
    protected final EdgeLayoutData getContext() {
        if (context == null) {
            throw new IllegalStateException("Context of PathSearchExtension has not been initialized yet!");
        }
        return context;
    }

    /**
     * Reset the instance.
     */
    protected void reset() {
        // After reset both getters throw again until setConfiguration and setContext are called
        // anew. Overrides must call super so the base state is cleared too.
        if (this.configuration != null && this.context != null) {
            // the run ends: the extension takes its per-run state out of the paths and the search
            clearPaths();
            uninstall();
        }
        this.configuration = null;
        this.context = null;
    }

    /**
     * Assign the configuration.
     * @param configuration the configuration
     */
    protected void setConfiguration(@Nonnull SearchBudget configuration) {
        this.configuration = configuration;
    }

    /**
     * Assign the current state of the path search.
     * @param context the state
     */
    protected void setContext(@Nonnull EdgeLayoutData context) {
        this.context = context;
    }

    // The hooks, in the order of a run: begin (the run starts, all its edges are known),
    // initialize (routing of one edge starts), prepare (one path search for it starts),
    // onPathsCollected (the start steps of that search), then onEdgePath (the search found a path)
    // or finish (it ended without one), end (routing of the edge is done), reset (the run ends).
    // Each calls the finer hooks that the extensions override for that moment.

    /**
     * Routing of the current edge starts. Hook for subclasses; does nothing by default.
     */
    protected void initialize() {
    }

    /**
     * A path search ended without a path; calls {@link #cleanup()}, {@link #activate()} and
     * {@link #detach()}, which undo what {@link #prepare()} set up.
     */
    protected void finish() {
        cleanup();
        activate();
        detach();
    }

    /**
     * Hook for subclasses, called by {@link #finish()}; does nothing by default.
     */
    protected void cleanup() {
    }

    /**
     * Hook for subclasses, called by {@link #finish()}; does nothing by default.
     */
    protected void activate() {
    }

    /**
     * Hook for subclasses, called by {@link #finish()}; does nothing by default.
     */
    protected void detach() {
    }

    /**
     * A path search starts. Hook for subclasses; does nothing by default.
     */
    protected void prepare() {
    }

    /**
     * The run starts, with all its edges in the context; calls {@link #prepareGroups()}.
     */
    protected void begin() {
        prepareGroups();
    }

    /**
     * Hook for subclasses, called by {@link #begin()}; does nothing by default.
     */
    protected void prepareGroups() {
    }

    /**
     * Routing of the current edge is done and its path is committed: calls the hooks that record
     * the path ({@link #registerPair()}, {@link #updateTargets()}, {@link #commitBestEdges()}), then
     * those that undo the edge's setup ({@link #onCommit()}, {@link #restoreBends()},
     * {@link #deactivate()}).
     */
    protected void end() {
        registerPair();
        updateTargets();
        commitBestEdges();
        onCommit();
        restoreBends();
        deactivate();
    }

    /**
     * Hook for subclasses, called by {@link #end()}; does nothing by default.
     */
    protected void registerPair() {
    }

    /**
     * Hook for subclasses, called by {@link #end()}; does nothing by default.
     */
    protected void updateTargets() {
    }

    /**
     * Hook for subclasses, called by {@link #end()}; does nothing by default.
     */
    protected void commitBestEdges() {
    }

    /**
     * Hook for subclasses, called by {@link #end()}; does nothing by default.
     */
    protected void onCommit() {
    }

    /**
     * Hook for subclasses, called by {@link #end()}; does nothing by default.
     */
    protected void restoreBends() {
    }

    /**
     * Hook for subclasses, called by {@link #end()}; does nothing by default.
     */
    protected void deactivate() {
    }

    /**
     * Hook for subclasses, called by {@link #reset()} at the end of a run; does nothing by default.
     */
    protected void clearPaths() {
    }

    /**
     * Hook for subclasses, called by {@link #reset()} at the end of a run; does nothing by default.
     */
    protected void uninstall() {
    }

    /**
     * The start steps of a path search; the extensions add their own start steps to the list
     * ({@link #collectCandidates}, {@link #generateCandidates}, {@link #generateSuccessors}).
     * @param paths the paths
     */
    protected void onPathsCollected(@Nonnull List<PathStep> paths) {
        collectCandidates(paths);
        generateCandidates(paths);
        generateSuccessors(paths);
    }

    /**
     * Hook for subclasses, called by {@link #onPathsCollected(List)}; does nothing by default.
     */
    protected void collectCandidates(@Nonnull List<PathStep> out) {
    }

    /**
     * Hook for subclasses, called by {@link #onPathsCollected(List)}; does nothing by default.
     */
    protected void generateCandidates(@Nonnull List<PathStep> candidates) {
    }

    /**
     * Hook for subclasses, called by {@link #onPathsCollected(List)}; does nothing by default.
     */
    protected void generateSuccessors(@Nonnull List<PathStep> list) {
    }

    /**
     * The steps of the open search that the extension wants dropped: it adds them to the list.
     * Hook for subclasses; does nothing by default.
     */
    protected void collectRemovable(@Nonnull List<PathStep> removable) {
    }

    /**
     * The search found a path for the current edge; calls the hooks that react to it
     * ({@link #setPath}, {@link #onUpdate}, {@link #onPathChanged}, {@link #restore},
     * {@link #onApply()}).
     * @param path the edge path
     */
    protected void onEdgePath(@Nonnull EdgePath path) {
        setPath(path);
        onUpdate(path);
        onPathChanged(path);
        restore(path);
        onApply();
    }

    /**
     * Hook for subclasses, called by {@link #onEdgePath(EdgePath)}; does nothing by default.
     */
    protected void setPath(@Nonnull EdgePath path) {
    }

    /**
     * Hook for subclasses, called by {@link #onEdgePath(EdgePath)}; does nothing by default.
     */
    protected void onUpdate(@Nonnull EdgePath path) {
    }

    /**
     * Hook for subclasses, called by {@link #onEdgePath(EdgePath)}; does nothing by default.
     */
    protected void onPathChanged(@Nonnull EdgePath path) {
    }

    /**
     * Hook for subclasses, called by {@link #onEdgePath(EdgePath)}; does nothing by default.
     */
    protected void restore(@Nonnull EdgePath path) {
    }

    /**
     * Hook for subclasses, called by {@link #onEdgePath(EdgePath)}; does nothing by default.
     */
    protected void onApply() {
    }

    /**
     * Hook receiving a segment cache; does nothing by default.
     * @param cache the cache
     */
    void onSegmentCache(SegmentCache cache) {
    }

    /**
     * Compute a cost for the given path. The default cost is zero.
     * @param candidate the current search path
     * @return the cost for the given path
     */
    protected double computePathCost(@Nonnull PathStep candidate) {
        // Zero means the extension adds nothing to the path; subclasses override only the cost
        // methods they need.
        return 0;
    }

    /**
     * Compute an additional length cost for the given path. The default cost is zero.
     * @param path the current path
     * @return the cost for the extension
     */
    protected double computeLength(@Nonnull PathStep path) {
        return 0;
    }

    /**
     * Checks whether the extension is applicable to the path. The default is true.
     * @param path the path to validate
     * @return true if the extension is applicable, false otherwise
     */
    protected boolean isApplicable(@Nonnull PathStep path) {
        return true;
    }

    /**
     * Compute the cost for extending the path by one step. The default cost is zero.
     *
     * @param prefix the predecessor of the candidate
     * @param node the node to extend the candidate
     * @param anchor the anchor to extend the candidate
     * @param segment the segment to extend the candidate
     * @param baseCost the base cost to extend the candidate from the predecessor.
     * @return the cost of the step
     */
    protected double computeStepCost(@Nonnull PathStep prefix, @Nonnull NodeBounds node, @Nonnull Anchor anchor,
                           @Nonnull PathSegment segment, double baseCost) {
        return 0;
    }

    /**
     * Vector variant of {@link #computeStepCost(PathStep, NodeBounds, Anchor, PathSegment, double)}.
     * The default implementation invokes the single entry variant.
     * @param prefix the predecessor
     * @param node the current node
     * @param anchors the anchors to be evaluated
     * @param segments the segments accompanying the anchors
     * @param costs the result cost vector
     * @param baseCosts the current base cost vector
     */
    void computeAllCosts(PathStep prefix, NodeBounds node, Anchor[] anchors, PathSegment[] segments, double[] costs,
                         double[] baseCosts) {
        // remainingEdges counts the entries still to evaluate while computeStepCost runs for each
        // index, and is zero after the loop.
        remainingEdges = anchors.length;
        // anchors, segments, costs and baseCosts are indexed together, so each array must be at
        // least anchors.length long. costs[i] is overwritten, not added to.
        for (int i = 0; i < anchors.length; ++i) {
            // Each entry gets its own base cost, so baseCosts[i] must belong to anchors[i] and
            // segments[i].
            costs[i] = computeStepCost(prefix, node, anchors[i], segments[i], baseCosts[i]);
            --remainingEdges;
        }
    }

    // Attributes
    private SearchBudget configuration;
    private EdgeLayoutData context;
    private int remainingEdges;

    public static boolean debugMode;

    final void logValue(double result, boolean cont) {
    }

    final void logValueWithLabel(double result, boolean cont, String label) {
    }

    final void logFlag(double result, boolean cont) {
    }

    final void logLabeled(double result, boolean cont, String label) {
    }

    final void logArray(double[] cost, boolean cont, String label) {
    }
}
