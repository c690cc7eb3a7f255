/*
 * Holds mutable settings for orthogonal placement. The defaults are a minimum node distance of 15,
 * a minimum bus distance of 10, a bus factor of 0.5 and the ORTHOGONAL edge style. Only the two
 * distance setters check their input.
 */
package com.syvoto.ylafc.layout.placement;

import javax.annotation.Nonnull;

public final class OrthogonalSettings {
    private double minNodeDistance = 15.0;
    private double minBusDistance = 10.0;
    private double busFactor = 0.5;
    private EdgeStyle style = EdgeStyle.ORTHOGONAL;

    public final double getMinNodeDistance() {
        return minNodeDistance;
    }

    public final void setMinNodeDistance(double minNodeDistance) {
        // Zero is accepted; a negative distance throws IllegalArgumentException and leaves the old
        // value in place.
        if (minNodeDistance < 0.0) {
            throw new IllegalArgumentException("Negative minimum node distance: " + minNodeDistance);
        }
        this.minNodeDistance = minNodeDistance;
    }

    public final double getMinBusDistance() {
        return minBusDistance;
    }

    public final void setMinBusDistance(double minBusDistance) {
        if (minBusDistance < 0.0) {
            throw new IllegalArgumentException("Negative minimum bus distance: " + minBusDistance);
        }
        this.minBusDistance = minBusDistance;
    }

    public final double getBusFactor() {
        return busFactor;
    }

    public final void setBusFactor(double busFactor) {
        this.busFactor = busFactor;
    }

    @Nonnull
    public final EdgeStyle getStyle() {
        return style;
    }

    public final void setStyle(@Nonnull EdgeStyle value) {
        style = value;
    }
}
