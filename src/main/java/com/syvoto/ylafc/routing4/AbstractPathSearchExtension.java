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

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void initialize() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void cleanup() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void prepare() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void finish() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void begin() {
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void end() {
    }

    /**
     * Hook receiving a list of paths; does nothing by default.
     * @param paths the paths
     */
    protected void onPathsCollected(@Nonnull List<PathStep> paths) {
    }

    /**
     * Hook receiving an edge path; does nothing by default.
     * @param path the edge path
     */
    protected void onEdgePath(@Nonnull EdgePath path) {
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
