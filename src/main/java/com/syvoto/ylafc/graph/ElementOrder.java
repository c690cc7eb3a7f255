package com.syvoto.ylafc.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The full order of one list of a graph (its node list, its edge list, or the outgoing or incoming
 * edge list of a node), hidden and removed elements included. The elements in the graph appear in
 * the list in the same order as here; a hidden element keeps its place here, so that inserting it
 * again puts it back where it was among the others.
 */
final class ElementOrder {

  /** The place of one element in an {@link ElementOrder}. */
  static final class Place {
    final GraphElement item;
    Place prev;
    Place next;
    /** The order this place is in, or null. */
    ElementOrder owner;

    Place(@Nonnull GraphElement item) {
      this.item = item;
    }

    /** Takes this place out of its order, if it is in one. */
    void detach() {
      if (owner != null) {
        owner.unlink(this);
      }
    }
  }

  private Place head;
  private Place tail;
  private int size;

  /** Whether the place is in this order. */
  boolean contains(@Nonnull Place p) {
    return p.owner == this;
  }

  void addLast(@Nonnull Place p) {
    p.detach();
    p.owner = this;
    p.prev = tail;
    p.next = null;
    if (tail != null) {
      tail.next = p;
    } else {
      head = p;
    }
    tail = p;
    size++;
  }

  void addFirst(@Nonnull Place p) {
    p.detach();
    p.owner = this;
    p.prev = null;
    p.next = head;
    if (head != null) {
      head.prev = p;
    } else {
      tail = p;
    }
    head = p;
    size++;
  }

  /** Puts p directly after the reference place; a reference not in this order appends p. */
  void insertAfter(@Nonnull Place p, @Nullable Place reference) {
    if (reference == null || reference == p || reference.owner != this) {
      addLast(p);
      return;
    }
    p.detach();
    p.owner = this;
    p.prev = reference;
    p.next = reference.next;
    if (reference.next != null) {
      reference.next.prev = p;
    } else {
      tail = p;
    }
    reference.next = p;
    size++;
  }

  /** Puts p directly before the reference place; a reference not in this order puts p first. */
  void insertBefore(@Nonnull Place p, @Nullable Place reference) {
    if (reference == null || reference == p || reference.owner != this) {
      addFirst(p);
      return;
    }
    p.detach();
    p.owner = this;
    p.next = reference;
    p.prev = reference.prev;
    if (reference.prev != null) {
      reference.prev.next = p;
    } else {
      head = p;
    }
    reference.prev = p;
    size++;
  }

  void unlink(@Nonnull Place p) {
    if (p.owner != this) {
      return;
    }
    if (p.prev != null) {
      p.prev.next = p.next;
    } else {
      head = p.next;
    }
    if (p.next != null) {
      p.next.prev = p.prev;
    } else {
      tail = p.prev;
    }
    p.prev = p.next = null;
    p.owner = null;
    size--;
  }

  /**
   * The nearest element before the place whose graph is the given one (it is in the graph's list),
   * or null when there is none.
   */
  @Nullable
  static GraphElement visibleBefore(@Nonnull Place p, @Nonnull Graph graph) {
    for (Place q = p.prev; q != null; q = q.prev) {
      if (q.item.graph == graph) {
        return q.item;
      }
    }
    return null;
  }

  /**
   * Takes the new order of the elements that are in the graph's list, given by their places in
   * this order. The elements not given (hidden or removed ones) stay behind the element they
   * followed before; those in front of the first given element stay in front.
   */
  void rearrange(@Nonnull Place[] places, int count) {
    for (int i = 0; i < count; i++) {
      if (places[i].owner != this) {
        addLast(places[i]);
      }
    }
    if (count == size) {
      head = tail = null;
      size = 0;
      for (int i = 0; i < count; i++) {
        places[i].owner = null;
        addLast(places[i]);
      }
      return;
    }
    HashSet<Place> given = new HashSet<>();
    for (int i = 0; i < count; i++) {
      given.add(places[i]);
    }
    ArrayList<Place> leading = new ArrayList<>();
    HashMap<Place, ArrayList<Place>> following = new HashMap<>();
    Place last = null;
    for (Place p = head; p != null; p = p.next) {
      if (given.contains(p)) {
        last = p;
      } else if (last == null) {
        leading.add(p);
      } else {
        following.computeIfAbsent(last, k -> new ArrayList<>()).add(p);
      }
    }
    for (Place p = head; p != null; p = p.next) {
      p.owner = null;
    }
    head = tail = null;
    size = 0;
    for (Place p : leading) {
      addLast(p);
    }
    for (int i = 0; i < count; i++) {
      Place p = places[i];
      p.owner = null;
      addLast(p);
      ArrayList<Place> run = following.get(p);
      if (run != null) {
        for (Place q : run) {
          addLast(q);
        }
      }
    }
  }
}
