/*
 * Holds the length, distance, slope, direction and bend options for orthogonal edge routing as a
 * mutable bean. The numeric setters reject negative values with IllegalArgumentException and keep
 * the old value; setRoutingStyle rejects null the same way. copy builds a new settings object by
 * passing each current value through the setters, so the values are validated again.
 */
package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

public final class OrthogonalRoutingSettings {
    /**
     * Defaults are first segment 10, last segment 15, edge length and minimum length 20, slope
     * 0.2, distance 10 and direction OFF, with compaction and strict bends off.
     */
    private double minFirstSegmentLength = 10.0;
    private double minLastSegmentLength = 15.0;
    private double minEdgeLength = 20.0;
    private double minLength = 20.0;
    private double minSlope = 0.2;
    private double minDistance = 10.0;
    private EdgeDirection mode = EdgeDirection.OFF;
    /**
     * Set in the constructor to orthogonal style with false, and setRoutingStyle refuses null, so
     * getRoutingStyle never returns null.
     */
    private PortEdgeSettings routingStyle;
    private boolean allowCompaction;
    private boolean strictBends;

    public OrthogonalRoutingSettings() {
        this.routingStyle = new PortEdgeSettings(EdgeRoutingStyle.ORTHOGONAL, false);
    }

    public final double getMinFirstSegmentLength() {
        return this.minFirstSegmentLength;
    }

    public final void setMinFirstSegmentLength(double value) {
        try {
            // The check is value < 0.0, so zero is accepted, and NaN passes as well because every
            // comparison with NaN is false.
            if (value < 0.0) {
                throw new IllegalArgumentException("Minimum first segment length must be non-negative: " + value);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.minFirstSegmentLength = value;
    }

    public final double getMinLastSegmentLength() {
        return this.minLastSegmentLength;
    }

    public final void setMinLastSegmentLength(double value) {
        try {
            if (value < 0.0) {
                throw new IllegalArgumentException("Minimum last segment length must be non-negative: " + value);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.minLastSegmentLength = value;
    }

    public final double getMinEdgeLength() {
        return this.minEdgeLength;
    }

    /**
     * minEdgeLength and minLength are separate fields with the same default and the same error
     * message; each setter changes only its own field.
     */
    public final void setMinEdgeLength(double value) {
        try {
            if (value < 0.0) {
                throw new IllegalArgumentException("Minimum length must be non-negative: " + value);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.minEdgeLength = value;
    }

    public final double getMinDistance() {
        return this.minDistance;
    }

    public final void setMinDistance(double value) {
        try {
            if (value < 0.0) {
                throw new IllegalArgumentException("Minimum distance must be non-negative: " + value);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.minDistance = value;
    }

    public final double getMinSlope() {
        return this.minSlope;
    }

    /**
     * Only negative slopes are rejected; there is no upper limit.
     */
    public final void setMinSlope(double value) {
        try {
            if (value < 0.0) {
                throw new IllegalArgumentException("Negative minimum slope: " + value);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.minSlope = value;
    }

    @Nonnull
    public final PortEdgeSettings getRoutingStyle() {
        return this.routingStyle;
    }

    /** Same as {@link #getRoutingStyle()}. */
    @Nonnull
    public final PortEdgeSettings getRoutingSettings() {
        return getRoutingStyle();
    }

    public final void setRoutingStyle(@Nonnull PortEdgeSettings value) {
        try {
            // The explicit check is needed because @Nonnull is only an annotation and does not
            // stop a null argument at run time.
            if (value == null) {
                throw new IllegalArgumentException("Routing style must not be null");
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.routingStyle = value;
    }

    public final double getMinLength() {
        return this.minLength;
    }

    public final void setMinLength(double value) {
        try {
            if (value < 0.0) {
                throw new IllegalArgumentException("Minimum length must be non-negative: " + value);
            }
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw illegalArgumentException;
        }
        this.minLength = value;
    }

    @Nonnull
    public final OrthogonalRoutingSettings copy() {
        OrthogonalRoutingSettings settings = new OrthogonalRoutingSettings();
        // The routing style is passed by reference, so the copy and the original share one
        // PortEdgeSettings object and changes made to it show in both.
        settings.setRoutingStyle(this.getRoutingStyle());
        settings.setMinDistance(this.getMinDistance());
        settings.setMinEdgeLength(this.getMinEdgeLength());
        settings.setMinSlope(this.getMinSlope());
        settings.setMinLength(this.getMinLength());
        settings.setMinFirstSegmentLength(this.getMinFirstSegmentLength());
        settings.setMinLastSegmentLength(this.getMinLastSegmentLength());
        settings.setMode(this.getMode());
        settings.setAllowCompaction(this.isAllowCompaction());
        settings.setStrictBends(this.isStrictBends());
        return settings;
    }

    @Nonnull
    public final EdgeDirection getMode() {
        return this.mode;
    }

    public final void setMode(@Nonnull EdgeDirection value) {
        this.mode = value;
    }

    public final boolean isAllowCompaction() {
        return this.allowCompaction;
    }

    public final void setAllowCompaction(boolean value) {
        this.allowCompaction = value;
    }

    public final boolean isStrictBends() {
        return this.strictBends;
    }

    /**
     * isFlexible reports the inverse of this flag.
     */
    public final void setStrictBends(boolean value) {
        this.strictBends = value;
    }

    /**
     * Whether the ports of the edge are not forced to the sides that strict bends give backward
     * edges.
     */
    public final boolean isFlexible() {
        return !this.strictBends;
    }
}
