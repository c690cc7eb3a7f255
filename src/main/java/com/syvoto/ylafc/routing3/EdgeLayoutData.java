package com.syvoto.ylafc.routing3;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

/**
 * Layout state for one edge at one node. GROUP_NODE_INTERCONNECTOR edges have no source or target
 * data and can't be hidden.
 */
public class EdgeLayoutData {
    private boolean hidden;
    private Object sourceData;
    private Object targetData;
    private boolean bent;
    private boolean reversed;
    private LabelSet sourceArrow;
    private LabelSet targetArrow;
    private EdgeKind edgeKind = EdgeKind.REGULAR;
    private final Node node;
    private final Edge edge;
    private Object sourceLabel;
    private ElementList sourceStyle;
    private int sourcePortIndex;
    private Object sourceLocation;
    private Object bends;
    private ElementList targetStyle;
    private int targetPortIndex;
    private Object targetLocation;
    private OrthogonalRoutingSettings portAlignment;
    private double sourceOffset;
    private double targetOffset;
    private double bendOffset;
    /** The weight of the crossings of this edge; 1 unless set. */
    private double weight = 1.0;
    /** The level of the edge part among the parts routed in one channel. */
    private double level;
    /** The free space the edge part keeps to its neighbours in a channel. */
    private double gap;
    /** The distance the edge part keeps to the parts it shares a route with; 0 unless set. */
    private double spacing;

    EdgeLayoutData(Edge edge, Node node) {
        this.edge = edge;
        this.node = node;
    }

    /**
     * Copies all state from other, but binds the copy to the given edge and node.
     */
    EdgeLayoutData(EdgeLayoutData other, Edge edge, Node node) {
        // Must come first, because setHidden below checks the kind.
        this.setEdgeKind(other.getEdgeKind());
        this.sourceArrow = other.getSourceArrow();
        this.setSourceLabel(other.getSourceLabel());
        this.setSourceStyle(other.getSourceStyle());
        // Assigned directly because setSourceData throws for interconnectors. The getter returns
        // null for that kind, so no data is copied.
        this.sourceData = other.getSourceData();
        this.setSourcePortIndex(other.getSourcePortIndex());
        this.targetArrow = other.getTargetArrow();
        this.setSourceLocation(other.getSourceLocation());
        this.setTargetStyle(other.getTargetStyle());
        this.targetData = other.getTargetData();
        this.setTargetPortIndex(other.getTargetPortIndex());
        this.setBends(other.getBends());
        this.setTargetLocation(other.getTargetLocation());
        this.bent = other.isBent();
        this.reversed = other.isReversed();
        this.setPortAlignment(other.getPortAlignment());
        // For an interconnector this call is ignored and hidden stays false.
        this.setHidden(other.isHidden());
        this.setSourceOffset(other.getSourceOffset());
        this.setTargetOffset(other.getTargetOffset());
        this.setBendOffset(other.getBendOffset());
        this.weight = other.getWeight();
        this.level = other.getLevel();
        this.gap = other.getGap();
        this.spacing = other.getSpacing();
        this.edge = edge;
        this.node = node;
    }

    /** The weight of the crossings of this edge. */
    public final double getWeight() {
        return this.weight;
    }

    final void setWeight(double value) {
        this.weight = value;
    }

    /** The level of the edge part among the parts routed in one channel. */
    public final double getLevel() {
        return this.level;
    }

    final void setLevel(double value) {
        this.level = value;
    }

    /** The free space the edge part keeps to its neighbours in a channel. */
    public final double getGap() {
        return this.gap;
    }

    final void setGap(double value) {
        this.gap = value;
    }

    /** The distance the edge part keeps to the parts it shares a route with. */
    public final double getSpacing() {
        return this.spacing;
    }

    final void setSpacing(double value) {
        this.spacing = value;
    }

    /** The id of the edge group at the source end: the other source side object next to the port group. */
    @Nullable
    public final Object getSourceSequenceId() {
        return getBends();
    }

    /** The id of the edge group at the target end: the other target side object next to the port group. */
    @Nullable
    public final Object getTargetSequenceId() {
        return getTargetLocation();
    }

    /** The input edge this data stands for: same as {@link #getEdge()}. */
    @Nullable
    public final Edge getRouteEdge() {
        return getEdge();
    }

    /** Same as {@link #getPortAlignment()}: the routing settings of the edge. */
    @Nullable
    public final OrthogonalRoutingSettings getLayoutData() {
        return getPortAlignment();
    }

    @Nonnull
    public final EdgeKind getEdgeKind() {
        return this.edgeKind;
    }

    /**
     * Changing the kind to GROUP_NODE_INTERCONNECTOR hides the data already stored without
     * clearing it.
     */
    final void setEdgeKind(@Nonnull EdgeKind value) {
        this.edgeKind = value;
    }

    @Nullable
    public final Node getNode() {
        return this.node;
    }

    @Nullable
    public final Edge getEdge() {
        return this.edge;
    }

    @Nullable
    public LabelSet getSourceArrow() {
        return this.sourceArrow;
    }

    public void setSourceArrow(@Nullable LabelSet value) {
        this.sourceArrow = value;
    }

    @Nullable
    public final Object getSourceLabel() {
        return this.sourceLabel;
    }

    public final void setSourceLabel(@Nullable Object value) {
        this.sourceLabel = value;
    }

    @Nullable
    public final ElementList getSourceStyle() {
        return this.sourceStyle;
    }

    public final void setSourceStyle(@Nullable ElementList value) {
        this.sourceStyle = value;
    }

    @Nullable
    public final Object getSourceData() {
        // Always null for interconnectors, even if data was set before the kind changed.
        return Objects.equals(this.getEdgeKind(), EdgeKind.GROUP_NODE_INTERCONNECTOR) ? null : this.sourceData;
    }

    public final void setSourceData(@Nullable Object value) {
        // Throws for interconnectors instead of storing.
        if (Objects.equals(this.getEdgeKind(), EdgeKind.GROUP_NODE_INTERCONNECTOR)) {
            throw new UnsupportedOperationException("SourcePortAlignment is not supported for edges of type " + this.getEdgeKind());
        } else {
            this.sourceData = value;
        }
    }

    public final int getSourcePortIndex() {
        return this.sourcePortIndex;
    }

    final void setSourcePortIndex(int value) {
        this.sourcePortIndex = value;
    }

    @Nullable
    public LabelSet getTargetArrow() {
        return this.targetArrow;
    }

    public void setTargetArrow(@Nullable LabelSet value) {
        this.targetArrow = value;
    }

    @Nullable
    public final Object getSourceLocation() {
        return this.sourceLocation;
    }

    public final void setSourceLocation(@Nullable Object value) {
        this.sourceLocation = value;
    }

    @Nullable
    public final ElementList getTargetStyle() {
        return this.targetStyle;
    }

    public final void setTargetStyle(@Nullable ElementList value) {
        this.targetStyle = value;
    }

    @Nullable
    public final Object getTargetData() {
        return Objects.equals(this.getEdgeKind(), EdgeKind.GROUP_NODE_INTERCONNECTOR) ? null : this.targetData;
    }

    public final void setTargetData(@Nullable Object value) {
        if (Objects.equals(this.getEdgeKind(), EdgeKind.GROUP_NODE_INTERCONNECTOR)) {
            // Throws for interconnectors instead of storing.
            throw new UnsupportedOperationException("SourcePortAlignment is not supported for edges of type " + this.getEdgeKind());
        } else {
            this.targetData = value;
        }
    }

    public final int getTargetPortIndex() {
        return this.targetPortIndex;
    }

    final void setTargetPortIndex(int value) {
        this.targetPortIndex = value;
    }

    @Nullable
    public final Object getBends() {
        return this.bends;
    }

    public final void setBends(@Nullable Object value) {
        this.bends = value;
    }

    @Nullable
    public final Object getTargetLocation() {
        return this.targetLocation;
    }

    public final void setTargetLocation(@Nullable Object value) {
        this.targetLocation = value;
    }

    public boolean isBent() {
        return this.bent;
    }

    void setBent(boolean value) {
        this.bent = value;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    /** The edge runs in the direction of the layering: it is not reversed. */
    public boolean isFlowEdge() {
        return !this.isReversed();
    }

    void setReversed(boolean value) {
        this.reversed = value;
    }

    @Nullable
    public final OrthogonalRoutingSettings getPortAlignment() {
        return this.portAlignment;
    }

    final void setPortAlignment(@Nullable OrthogonalRoutingSettings value) {
        this.portAlignment = value;
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final void setHidden(boolean value) {
        // Interconnectors ignore this without an exception, unlike the data setters.
        if (this.getEdgeKind() != EdgeKind.GROUP_NODE_INTERCONNECTOR) {
            this.hidden = value;
        }
    }

    public final double getSourceOffset() {
        return this.sourceOffset;
    }

    public final void setSourceOffset(double value) {
        this.sourceOffset = value;
    }

    /** Same as {@link #getSourceOffset()}: the width the edge takes at a port. */
    public final double getSpan() {
        return getSourceOffset();
    }

    public final double getTargetOffset() {
        return this.targetOffset;
    }

    public final void setTargetOffset(double value) {
        this.targetOffset = value;
    }

    public final double getBendOffset() {
        return this.bendOffset;
    }

    public final void setBendOffset(double value) {
        this.bendOffset = value;
    }

    final void setBentRaw(boolean value) {
        this.bent = value;
    }
}
