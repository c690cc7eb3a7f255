package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.labeling.NodeLabelModelBase;
import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A label that either belongs to a {@link Node} and is placed relative to it, or floats freely.
 */
public final class NodeLabel extends Label {
    private SizeD size;
    private boolean isFloating;
    private NodeLabelModelBase preferredPlacer;
    private Node owner;
    private LabelPlacement layoutPlacement;

    final double getOwnerHeight() {
        return getLocation().height;
    }

    /**
     * Gets the width of the label.
     */
    @Deprecated
    @ApiMarker
    public final double getWidth() {
        return getLocation().width;
    }

    /** Gets the height of the label. */
    public final double getHeight() {
        return getOwnerHeight();
    }

    /**
     * Gets the size of the label.
     *
     * @return The size of the label.
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public final SizeD getLocation() {
        return size;
    }

    private void assignSize(@Nonnull final SizeD size) {
        this.size = size;
    }

    /**
     * Gets the angle of the label, computed from its placement.
     *
     * @return The angle.
     */
    final double getAngle() {
        return -Math.atan2(-getModel().getWidth(), -getModel().getHeight());
    }

    /**
     * Sets the angle of the label through its layout box.
     *
     * @param value The angle
     */
    final void setAngle(final double value) {
        final OrientedRectangle box = new OrientedRectangle(getLayoutBox());
        box.setAngle(value);
        setLayoutBox(box);
    }

    @Nonnull
    public final Bounds getLayoutBox() {
        // A floating label ignores its owner; otherwise an owner must be set, or
        // getOwner().getLayout() fails.
        if (isFloating()) {
            return getModel().getFloatingBox((PointView) getLocation());
        } else {
            return getModel().getBox(getOwner().getLayout(), (PointView) getLocation());
        }
    }

    public final void setLayoutBox(@Nonnull final Bounds value) {
        // The box is normalized before both the placement and the stored size are derived from it,
        // so the two agree.
        final Bounds bounds = OrientedRectangles.withNonNegativeSize(value);
        LabelPlacement placement;
        if (isFloating()) {
            // The floating placement reuses the anchor and reference points of the current
            // placement, so a placement must already exist.
            placement = LabelPlacement.createFloating(bounds, getModel().getAnchorPoint(), getModel().getReferencePoint());
        } else {
            placement = LabelPlacement.createRelative(getOwner().getLayout(), bounds);
        }
        assignPlacement(placement);
        // The size follows the new box; a 30 x 12 box gives a size of 30 x 12.
        assignSize(new SizeD(bounds.getWidth(), bounds.getHeight()));
    }

    final void setPlacement(final LabelPlacement placement) {
        assignPlacement(placement);
    }

    /**
     * Gets the placement of this label.
     *
     * @return the placement of this label
     */
    @Deprecated
    @ApiMarker
    public final LabelPlacement getModel() {
        return layoutPlacement;
    }

    private void assignPlacement(final LabelPlacement placement) {
        layoutPlacement = placement;
    }

    /**
     * Gets the point that the placement computes for the size of this label.
     * Unless the label {@link #isFloating()}, the owner's layout is taken into account.
     *
     * @see #getLayoutBox()
     * @see #isFloating()
     */
    @Deprecated
    @Nonnull
    @ApiMarker
    public final Point getRect() {
        // A label that is not floating needs an owner here.
        if (isFloating()) {
            return getModel().getFloatingPoint(getLocation());
        } else {
            return getModel().getPoint(getOwner().getLayout(), getLocation());
        }
    }

    /**
     * Moves the layout box of this label so that its center is the given point.
     *
     * @see #getRect()
     */
    @Deprecated
    @ApiMarker
    public final void setRect(@Nonnull final Point value) {
        // The moved box goes through setLayoutBox, so the placement and size are recomputed along
        // with the position.
        final OrientedRectangle box = new OrientedRectangle(getLayoutBox());
        box.setCenter(value);
        setLayoutBox(box);
    }

    /**
     * Gets whether this label floats freely instead of being placed relative to its {@link #getOwner()}.
     *
     * @see #getOwner()
     */
    public final boolean isFloating() { return isFloating; }

    public final void setFloating(final boolean value) {
        if (isFloating != value) {
            // The layout box stays the same when the mode changes
            final Bounds box = getLayoutBox();
            // The box is read before the flag changes because getLayoutBox depends on the flag;
            // flipping it first would read the box in the new mode.
            isFloating = value;
            setLayoutBox(box);
        }
    }

    /**
     * Gets the preferred label model of this label.
     */
    @Deprecated
    @ApiMarker
    public final NodeLabelModelBase getPreferredPlacer() { return preferredPlacer; }

    @Deprecated
    @ApiMarker
    public final void setPreferredPlacer(final NodeLabelModelBase value) {
        preferredPlacer = value;
    }

    /**
     * Returns the data associated on this label with the given data key.
     *
     * @param key The key of the data to retrieve. This determines which property you will get.
     * @param <TData> The data value type of the data
     * @return The data. If the graph holds no data for the key, the default value of the property key is returned.
     * @throws IllegalArgumentException if the label has no owner or the owner is not in a graph
     */
    @Nullable
    public final <TData> TData getData(@Nonnull final OptionalProperty<TData> key) {
        final Node owner = getOwner();
        final Graph part = owner != null ? owner.getGraph() : null;
        // This fails for a floating label built without an owner, or for an owner that is not in a
        // graph.
        if (part == null) {
            throw new IllegalArgumentException("Cannot get data of an NodeLabel when it has no owning Node or the owning Node is not in a LayoutGraph.");
        }
        final Cache cache = getOwner().getGraph().getDataStore().lookup(key);
        // When no cache is registered for the key, the key's default value is returned instead of
        // null.
        return cache != null ? (TData) cache.getValue(this) : key.getDefaultValue();
    }

    /**
     * Gets the node to which this {@link NodeLabel} belongs.
     */
    @Nullable
    public final Node getOwner() {
        return owner;
    }
    /**
     * Only the owner reference changes; the placement and the floating flag stay as they are.
     */
    @Deprecated
    @ApiMarker
    public final void setOwner(@Nullable final Node owner) { this.owner = owner; }

    /**
     * Gets the index of this label among the labels of its {@link #getOwner}.
     */
    public final int getOwnerIndex() {
        // Needs an owner, so a floating label built without one fails here.
        return getOwner().labels.items.indexOf(this);
    }

    /**
     * Creates a new instance of the {@link NodeLabel} class that belongs to the given owner.
     *
     * @param defaultOwner The {@link Node} that owns this label; must not be null.
     * @param placement    The placement of the label.
     * @param gSize        The size of the label.
     */
    NodeLabel(final Node defaultOwner, final LabelPlacement placement, @Nonnull final SizeD gSize) {
        // A label built from a placement is always owner-relative, so a null owner is rejected.
        if (defaultOwner == null) {
            throw new IllegalStateException("Owner must not be null.");
        }
        setOwner(defaultOwner);
        assignPlacement(placement);
        assignSize(gSize);
    }

    /**
     * Creates a new instance of the NodeLabel class with the given layout box.
     * Without an owner, the label is floating.
     *
     * @param defaultOwner The {@link Node} that owns this label, or null for a floating label.
     * @param layoutBox    This label's rotated bounds.
     */
    NodeLabel(final Node defaultOwner, final Bounds layoutBox) {
        // Without an owner the label floats and gets no anchor or reference point.
        if (defaultOwner == null) {
            isFloating = true;
            assignPlacement(LabelPlacement.createFloating(layoutBox, null, null));
        } else {
            setOwner(defaultOwner);
            assignPlacement(LabelPlacement.createRelative(defaultOwner.getLayout(), layoutBox));
        }
        // The size always comes from the given box in both branches.
        assignSize(new SizeD(layoutBox.getWidth(), layoutBox.getHeight()));
    }
}
