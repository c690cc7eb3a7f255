/*
 * Holds the settings for a search, including a timeout that is measured from the moment the object
 * was constructed. remainingTime combines three checks: cancellation reported by the registry
 * helper, a maximum-duration sentinel, and the time elapsed since startTime. copy carries over
 * startTime and the helper, so a copy shares its source's deadline.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph2.SimilarityKind;
import com.syvoto.ylafc.graph2.SeparationPolicy;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.TimeUtil;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Settings for a search, including a timeout that is measured from the time
 * of construction.
 */
@ApiMarker
@Deprecated
public final class SearchConfig {
    private SimilarityKind kind = SimilarityKind.STRUCTURAL;
    private int threshold;
    private int limit;
    private SeparationPolicy mode = SeparationPolicy.IGNORE;
    private boolean enabled;
    private boolean active;
    private boolean hierarchical;
    /**
     * MAX_DURATION works as "no limit": remainingTime returns it unchanged instead of subtracting
     * the elapsed time.
     */
    private Duration timeout = Durations.MAX_DURATION;
    private Instant startTime = Instant.now();
    private final Graph graph;
    private com.syvoto.ylafc.graph.GraphHelper graphState;

    /**
     * Binds the given graph and starts measuring time.
     * 
     * @param graph
     *            graph data model
     */
    public SearchConfig(Graph graph) {
        // The helper may be null, and remainingTime checks for that before asking about
        // cancellation.
        this.graphState = graph.getRegistry().getHelper();
        this.graph = graph;
    }

    final Graph getGraph() {
        return graph;
    }

    /**
     * @return whether the remaining time is greater than zero
     */
    @ApiMarker
    @Deprecated
    public final boolean hasTimeLeft() {
        // This is false once the deadline has passed or the helper reports cancellation.
        return DurationUtils.isGreater(remainingTime(), java.time.Duration.ZERO);
    }

    /**
     * Time left until the timeout; zero if the graph helper reports
     * cancellation.
     */
    @javax.annotation.Nonnull
    final java.time.Duration remainingTime() {
        // Cancellation takes precedence over any timeout, including the unlimited sentinel.
        if (graphState != null && graphState.isCanceled())
            return java.time.Duration.ZERO;
        if (DurationUtils.durationEquals(timeout, com.syvoto.ylafc.util.Durations.MAX_DURATION))
            return com.syvoto.ylafc.util.Durations.MAX_DURATION;
        // For example, a 10s timeout with 3s elapsed leaves 7s. After 12s the difference is -2s,
        // which the next line clamps to zero.
        final java.time.Duration max = DurationUtils.subtract(timeout,
                TimeUtil.durationSince(startTime));
        return DurationUtils.isGreater(java.time.Duration.ZERO, max) ? java.time.Duration.ZERO
                : max;
    }

    @javax.annotation.Nonnull
    final SimilarityKind getKind() {
        return kind;
    }

    @ApiMarker
    @Deprecated
    public final void setKind(@javax.annotation.Nonnull SimilarityKind value) {
        this.kind = value;
    }

    final boolean isActive() {
        return active;
    }

    @ApiMarker
    @Deprecated
    public final void setActive(boolean s) {
        this.active = s;
    }

    final boolean isHierarchical() {
        return hierarchical;
    }

    /**
     * Whether a clustering with more than two levels (a full cluster tree) is wanted.
     */
    @ApiMarker
    @Deprecated
    public final void setHierarchical(boolean hierarchical) {
        this.hierarchical = hierarchical;
    }

    final int getThreshold() {
        return threshold;
    }

    @ApiMarker
    @Deprecated
    public final void setThreshold(int tau) {
        this.threshold = tau;
    }

    final int getLimit() {
        return limit;
    }

    @ApiMarker
    @Deprecated
    public final void setLimit(int eps) {
        this.limit = eps;
    }

    @javax.annotation.Nonnull
    final SeparationPolicy getMode() {
        return mode;
    }

    @ApiMarker
    @Deprecated
    public final void setMode(@javax.annotation.Nonnull SeparationPolicy mode) {
        this.mode = mode;
    }

    final boolean isEnabled() {
        return enabled;
    }

    @ApiMarker
    @Deprecated
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @javax.annotation.Nonnull
    final java.time.Duration getTimeout() {
        return timeout;
    }

    /**
     * Allowed search process duration.
     */
    @ApiMarker
    @Deprecated
    public final void setTimeout(@javax.annotation.Nonnull java.time.Duration timeout) {
        // The clock is not restarted here. Setting a 10s timeout on an object created 4s ago
        // leaves 6s.
        this.timeout = timeout;
    }

    /**
     * Shallow copy that also keeps the start time.
     */
    @ApiMarker
    @Deprecated
    public final SearchConfig copy() {
        // The constructor sets a new startTime and looks up the helper again, so both are
        // overwritten below. A copy made 5s into a 10s timeout therefore has only 5s left.
        SearchConfig c = new SearchConfig(graph);
        c.startTime = this.startTime;
        c.timeout = this.timeout;
        c.graphState = this.graphState;
        c.kind = this.kind;
        c.threshold = this.threshold;
        c.limit = this.limit;
        c.mode = this.mode;
        c.enabled = this.enabled;
        c.active = this.active;
        c.hierarchical = this.hierarchical;
        return c;
    }
}
