/*
 * Groups PortChunk parts for one node and side, with a reversed flag, and keeps running totals:
 * weight sums the parts' thickness and count sums their sizes. Both setters are private, so within
 * this class the totals change only through addPart.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Node;

final class EdgeBundle
{
    private final Node segment;
    private final NodeSide side;
    private final boolean reversed;
    /**
     * Returned as is by getParts and getChunks; adding to that list directly bypasses the totals
     * kept by addPart.
     */
    private final ArrayList<PortChunk> parts;
    private double weight;
    private int count;
    
    public EdgeBundle(@Nonnull Node segment, @Nonnull NodeSide side, boolean reversed) {
        this.parts = new ArrayList<PortChunk>();
        this.segment = segment;
        this.side = side;
        this.reversed = reversed;
    }
    
    @Nonnull
    public final Node getSegment() {
        return this.segment;
    }
    
    @Nonnull
    public final NodeSide getSide() {
        return this.side;
    }
    
    public final boolean isReversed() {
        return this.reversed;
    }

    /** Same as {@link #getSegment()}. */
    @Nonnull
    public final Node getNode() {
        return getSegment();
    }

    /** Same as {@link #isReversed()}. */
    public final boolean isNegated() {
        return isReversed();
    }

    /** Same as {@link #getParts()}. */
    @Nonnull
    public final ArrayList<PortChunk> getChunks() {
        return getParts();
    }
    
    @Nonnull
    public final ArrayList<PortChunk> getParts() {
        return this.parts;
    }
    
    public final double getWeight() {
        return this.weight;
    }
    
    private final void setWeight(final double value) {
        this.weight = value;
    }
    
    public final int getCount() {
        return this.count;
    }
    
    private final void setCount(final int value) {
        this.count = value;
    }
    
    /**
     * Example: adding parts with thickness 2.5 and 1.5 and sizes 3 and 1 gives weight 4.0 and
     * count 4.
     */
    public final void addPart(@Nonnull final PortChunk part) {
        this.getParts().add(part);
        this.setWeight(this.getWeight() + part.getThickness());
        this.setCount(this.getCount() + part.getSize());
    }
}
