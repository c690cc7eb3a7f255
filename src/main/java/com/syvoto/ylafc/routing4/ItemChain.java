package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The segments (group nodes) that are placed together along one axis, in placement order, with
 * the segment groups formed among them and the coordinate chosen for each segment. A reversed
 * chain is placed from the high end of the axis towards the low end.
 */
final class ItemChain {
  private final ArrayList<GroupNode> items;
  private final boolean reversed;
  private final ArrayList<SegmentGroup> groups = new ArrayList<>();
  private final Map<GroupNode, Double> positions = new HashMap<>();

  ItemChain(List<GroupNode> items, boolean reversed) {
    this.items = new ArrayList<>(items);
    this.reversed = reversed;
  }

  /**
   * The items in placement order; sorting this list changes the order.
   */
  ArrayList<GroupNode> getItems() {
    return items;
  }

  int size() {
    return items.size();
  }

  GroupNode itemAt(int index) {
    return items.get(index);
  }

  GroupNode getItem(int index) {
    return itemAt(index);
  }

  boolean isReversed() {
    return reversed;
  }

  /**
   * The coordinate chosen for the item; until one is chosen, the item's own coordinate.
   */
  double getPosition(GroupNode item) {
    Double p = positions.get(item);
    return p != null ? p : item.getCoordinate();
  }

  /**
   * Chooses the coordinate of the item; a segment that is not fixed takes it over.
   */
  void setPosition(GroupNode item, double position) {
    positions.put(item, position);
    if (!item.isFixed()) {
      item.setCoordinate(position);
    }
  }

  void addGroup(SegmentGroup group) {
    groups.add(group);
  }

  int groupCount() {
    return groups.size();
  }

  SegmentGroup groupAt(int index) {
    return groups.get(index);
  }
}
