/*
 * Callback for one path step, given a cell's bounds, an anchor, the anchor list and the edge's
 * layout data.
 */
package com.syvoto.ylafc.routing4;

import java.util.List;

import javax.annotation.Nonnull;

interface SegmentVisitor {
    void apply(@Nonnull PathStep step, @Nonnull NodeBounds bounds, @Nonnull Anchor anchor, @Nonnull List<Anchor> anchors, @Nonnull EdgeLayoutData data);
}
