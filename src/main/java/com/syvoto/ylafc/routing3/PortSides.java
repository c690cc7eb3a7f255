/*
 * Holds one NodeSide for each side of a node's bounds, indexed 0 to 3 as north, east, south and
 * west.
 */
package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.BoundsRect;

final class PortSides
{
    static final int NORTH = 0;
    static final int EAST = 1;
    static final int SOUTH = 2;
    static final int WEST = 3;

    private final NodeSide[] sides;

    public PortSides(@Nonnull BoundsRect bounds) {
        this.sides = new NodeSide[4];
        int i = 0;
        do {
            this.sides[i] = new NodeSide(i, bounds);
            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        } while (++i < 4 && GraphItemContext.debugFlags == 0);
    }

    @Nonnull
    public final NodeSide sideAt(int index) {
        // Wraps any index onto 0 to 3: -1 gives 3 (west) and 5 gives 1 (east).
        return this.sides[index + 4 & 0x3];
    }

    public final void copyFrom(@Nonnull PortSides other) {
        int i = 0;
        do {
            // Each side absorbs the matching side of other, pairing sides by index.
            this.sideAt(i).absorb(other.sideAt(i));
            if (GraphItemContext.debugFlags != 0) {
                break;
            }
        } while (++i < 4 && GraphItemContext.debugFlags == 0);
    }
}
