/*
 * Groups GroupNode items that share an interval and can merge them into one GroupNode for the
 * whole group. mergeItems takes the index and direction from the first item. It takes the low
 * interval as the span over the items that have low bounds, the high interval as the span over all
 * items, and the special-port flag as the OR of all items. The bound kind is copied only when
 * every item shares it. hashCode is 0 until mergeItems runs and the identity hash afterwards;
 * equals is not overridden, so equality is identity.
 */
package com.syvoto.ylafc.routing4;

import java.util.Iterator;
import java.util.List;

import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.util.NodeList;

final class SegmentGroup {
    private int hash;
    private Interval bounds;
    private final List<GroupNode> items;
    private GroupNode merged;

    public SegmentGroup(Interval bounds, List<GroupNode> items) {
        this.setBounds(bounds);
        this.items = items;
    }

    public final Interval getBounds() {
        return this.bounds;
    }

    public final Interval getInterval() {
        return this.getBounds();
    }

    private final void setBounds(Interval bounds) {
        this.bounds = bounds;
    }

    final void resetBounds(Interval bounds) {
        this.setBounds(bounds);
    }

    public final List<GroupNode> getItems() {
        return this.items;
    }

    public final GroupNode getMerged() {
        return this.merged;
    }

    private final void setMerged(GroupNode merged) {
        this.merged = merged;
    }

    final void mergeItems() {
        boolean debug = AbstractPathSearchExtension.debugMode;
        // The group needs at least one item; get(0) throws on an empty list.
        GroupNode first = this.getItems().get(0);
        int index = first.getIndex();
        Direction3 direction = first.getDirection();
        BoundKind kind = first.getBoundKind();
        boolean sameKind = true;
        double minLow = Double.MAX_VALUE;
        // Negative Double.MAX_VALUE, so that any real maximum replaces it.
        double maxLow = -1.7976931348623157E308D;
        double minHigh = Double.MAX_VALUE;
        double maxHigh = -1.7976931348623157E308D;
        boolean specialPort = false;
        boolean stopped = false;
        Iterator iterator = this.getItems().iterator();

        while(iterator.hasNext()) {
            GroupNode item = (GroupNode)iterator.next();
            // The special-port flag is taken before the debug check, so even an interrupted pass
            // includes the first item.
            specialPort |= item.hasSpecialPort;
            if (debug) {
                stopped = true;
                break;
            }
            sameKind &= kind == item.getBoundKind();
            Interval low = item.getLowBounds();

            // Items without low bounds are skipped here, while every item must have high bounds.
            if (low != null && minLow > low.getMin()) {
                minLow = low.getMin();
            }

            if (low != null && maxLow < low.getMax()) {
                maxLow = low.getMax();
            }

            Interval high = item.getHighBounds();

            if (minHigh > high.getMin()) {
                minHigh = high.getMin();
            }

            if (maxHigh < high.getMax()) {
                maxHigh = high.getMax();
            }
        }

        // an interrupted pass does not build the merged node
        if (!stopped) {
            // For example, low intervals [2,5] and [3,8] give [2,8], and high intervals [0,1] and
            // [4,6] give [0,6]. When no item has low bounds, minLow stays at MAX_VALUE, the test
            // fails and the low interval is null.
            this.setMerged(new GroupNode(null, index, direction, this.getBounds(), minLow < maxLow ? new Interval(minLow, maxLow) : null, new Interval(minHigh, maxHigh), new java.util.ArrayList<RouteInfo>()));
            // Passes this group to the merged node.
            this.getMerged().applyProvider(this);
            this.getMerged().hasSpecialPort = specialPort;
            if (sameKind) {
            	this.getMerged().setBoundKind(kind);
            }
        }

        this.hash = super.hashCode();
    }

    @Override
    public int hashCode() {
        return this.hash;
    }
}
