/*
 * Caches an EdgeBundle built from a list of edges and an interval, and recomputes it only when
 * those inputs change. The setters raise one of two dirty flags. getLayout then calls the
 * subclass's computeLayout when the list changed, or updateLayout with the previous bundle when
 * only the interval changed; otherwise it returns the cached bundle. labels starts out null, so
 * setLabels or one of its aliases must run before the first getLayout.
 */
package com.syvoto.ylafc.routing3;

import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

abstract class AbstractCachedLayout {
    protected final Node owner;
    protected final NodeSide metrics;
    protected final GraphItemContext context;
    protected final BendConnectionCheck cache;
    protected List<Edge> labels;
    protected Interval params;
    private boolean listChanged = true;
    private boolean paramsChanged = true;
    private EdgeBundle cachedResult;

    protected AbstractCachedLayout(
            @Nonnull Node owner,
            @Nonnull NodeSide metrics,
            @Nonnull GraphItemContext context,
            @Nonnull BendConnectionCheck cache) {
        this.owner = owner;
        this.metrics = metrics;
        this.context = context;
        this.cache = cache;
        // Until setParams is called, the interval runs from 0 to the extent reported by metrics.
        this.params = new Interval(0.0, metrics.getExtent(), false, false);
    }

    public final void setLabels(@Nonnull List<Edge> labels) {
        // Since != binds tighter than |, the test is by reference: passing the same list instance
        // again does not mark a change even if its contents were edited. The flag stays set until
        // getLayout or setCachedResult clears it.
        listChanged = listChanged | labels != this.labels;
        this.labels = labels;
    }

    public final void setParams(@Nonnull Interval params) {
        // Uses the same reference test as setLabels, applied to the interval.
        paramsChanged = paramsChanged | params != this.params;
        this.params = params;
    }

    /** Same as {@link #setLabels(List)}. */
    public final void collect(@Nonnull List<Edge> labels) {
        setLabels(labels);
    }

    /** Same as {@link #setParams(Interval)}. */
    public final void setBounds(@Nonnull Interval params) {
        setParams(params);
    }

    /** Same as {@link #setLabels(List)}. */
    public final void setCandidates(@Nonnull List<Edge> labels) {
        setLabels(labels);
    }

    /** Same as {@link #setParams(Interval)}. */
    public final void setInterval(@Nonnull Interval params) {
        setParams(params);
    }

    // a changed list forces a full computation, changed params only an update
    @Nonnull
    public final EdgeBundle getLayout() {
        if (listChanged) {
            // Both flags are cleared because computeLayout has already seen the current params, so
            // no update follows.
            cachedResult = computeLayout(labels, params);
            listChanged = false;
            paramsChanged = false;
            return cachedResult;
        }
        if (paramsChanged) {
            cachedResult = updateLayout(labels, params, cachedResult);
            paramsChanged = false;
        }
        return cachedResult;
    }

    /** Same as {@link #getLayout()}. */
    @Nonnull
    public final EdgeBundle build() {
        return getLayout();
    }

    /**
     * Installs a result directly and clears both flags, so the next getLayout returns it without
     * recomputing.
     */
    protected final void setCachedResult(@Nonnull EdgeBundle result) {
        this.cachedResult = result;
        listChanged = false;
        paramsChanged = false;
    }

    @Nonnull
    protected abstract EdgeBundle computeLayout(@Nonnull List<Edge> edges, @Nonnull Interval iv);

    @Nonnull
    protected abstract EdgeBundle updateLayout(@Nonnull List<Edge> edges, @Nonnull Interval iv, @Nonnull EdgeBundle bundle);

}
