/*
 * Accumulates a running count, sum and maximum of double values, and can fold another instance's
 * totals into its own. Each instance may point to a parent instance and carries a public pinned
 * flag. The totals change only through the package-private addValue and mergeFrom, so code outside
 * the package can only read them.
 */
package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nullable;

public class ClusterStatistics {
    @Deprecated
    @ApiMarker
    public boolean pinned;

    private double sum;
    private double max;
    private int count;
    private ClusterStatistics parent;

    @Deprecated
    @ApiMarker
    public ClusterStatistics(ClusterStatistics parent) {
        this(parent, false);
    }

    @Deprecated
    @ApiMarker
    public ClusterStatistics(ClusterStatistics parent, boolean pinned) {
        setParent(parent);
        this.pinned = pinned;
    }

    @Nullable
    public final ClusterStatistics getParent() {
        return this.parent;
    }

    public final void setParent(@Nullable ClusterStatistics parent) {
        this.parent = parent;
    }

    @Deprecated
    @ApiMarker
    public final void attachTo(ClusterStatistics cluster) {
        setParent(cluster);
    }

    /**
     * Example: starting from count 0, sum 0 and max 0, adding 3.5 and then 1.0 gives count 2, sum
     * 4.5 and max 3.5. Because max starts at 0.0, only values above zero raise it.
     */
    final void addValue(double value) {
        setCount(getCount() +1);
        setSum(getSum() + value);
        setMax(Math.max(getMax(), value));
    }

    /**
     * Adds the other instance's count and sum and keeps the larger max, reading the other instance
     * without changing it. Merging the same instance twice counts its values twice.
     */
    final void mergeFrom(ClusterStatistics other) {
        setCount(getCount() + other.getCount());
        setSum(getSum() + other.getSum());
        setMax(Math.max(getMax(), other.getMax()));
    }

    public final int getCount() {
        return count;
    }

    private final void setCount(int count) {
        this.count = count;
    }

    public final double getSum() {
        return sum;
    }

    private final void setSum(double sum) {
        this.sum = sum;
    }

    public final double getMax() {
        return max;
    }

    private final void setMax(double max) {
        this.max = max;
    }
}
