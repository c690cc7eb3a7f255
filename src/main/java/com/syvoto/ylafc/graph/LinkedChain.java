/*
 * Keeps ChainNode items in a doubly linked list. Its head, tail and count fields are updated
 * together by addLast, insertRelative, unlink and clear. The links are stored on the items
 * themselves, so an item can sit in only one chain at a time. Positional access walks from the
 * head, and the cursor, the iterator and the lower/higher neighbor lookups all follow the same
 * next and prev links.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.CursorIterator;
import com.syvoto.ylafc.util.ElementIterable;
import com.syvoto.ylafc.util.SortedView;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A doubly linked list of {@link ChainNode}s. */
final class LinkedChain<TItem extends ChainNode>
    implements SortedView, TypedIterable<TItem>, ElementIterable<TItem> {

  /**
   * One shared chain is returned by getInstance for every type argument, so anything added to it
   * is seen by all callers.
   */
  @SuppressWarnings("unchecked")
  private static final LinkedChain INSTANCE = new LinkedChain<>();

  @SuppressWarnings("unchecked")
  public static final <TItem extends ChainNode> LinkedChain<TItem> getInstance() {
    return INSTANCE;
  }

  TItem head;
  TItem tail;
  int count;

  final void addLast(TItem l) {
    l.prev = tail;
    l.next = null;

    // When the read-only setting is on, the item's own links are written, but the chain's head,
    // tail and count stay unchanged.
    if (Scope.Settings.readOnly) return;

    count++;
    if (tail == null) {
      tail = head = l;
      return;
    }
    tail.next = l;
    tail = l;
  }

  /**
   * A null p appends at the tail; otherwise l goes directly before or after p, and head or tail
   * moves to l when p was at that end.
   */
  final void insertRelative(TItem l, @Nullable TItem p, @Nonnull Side pos) {
    if (p == null) {
      addLast(l);
    } else {
      if (pos == Side.BEFORE) {
        TItem prev = (TItem) p.prev;
        if (prev != null) {
          prev.next = l;
        } else {
          head = l;
        }
        l.prev = prev;
        l.next = p;
        p.prev = l;
      } else {
        TItem next = (TItem) p.next;
        if (next != null) {
          next.prev = l;
        } else {
          tail = l;
        }
        l.next = next;
        l.prev = p;
        p.next = l;
      }
      count++;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public final int size() {
    return count;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final TItem first2() {
    return head;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final TItem last2() {
    return tail;
  }

  @SuppressWarnings({"unchecked"})
  public final TItem getNext(TItem l) {
    return (TItem) l.next;
  }

  @SuppressWarnings({"unchecked"})
  public final TItem getPrevious(TItem l) {
    return (TItem) l.prev;
  }

  /**
   * Precondition: l is in this chain, since count drops regardless. The neighbors are joined to
   * each other, but l keeps its own next and prev.
   */
  final void unlink(@Nonnull TItem l) {
    TItem next = (TItem) l.next;
    TItem prev = (TItem) l.prev;
    count--;
    if (next != null) {
      next.prev = prev;
    } else {
      tail = prev;
    }
    if (prev != null) {
      prev.next = next;
    } else {
      head = next;
    }
  }

  /**
   * Linear walk from the head; returns -1 for null or for an item not in this chain.
   */
  final int indexOf(@Nullable TItem l) {
    int i = 0;
    for (ChainNode n = head; n != null; n = n.next, i++) {
      if (n == l) return i;
    }
    return -1;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final TItem get3(int i) {
    if (i < 0 || i >= count) return null;
    return (TItem) CollectionUtils2.getAt(this, i);
  }

  final void clear() {
    head = tail = null;
    count = 0;
  }

  @Override
  public final Buffer<TItem> cursor() {
    return new ItemCursor<>(this);
  }

  @Override
  public final Iterator<TItem> iterator() {
    return new CursorIterator<>(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object lower(Object o) {
    return getPrevious((TItem) (ChainNode) o);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object higher(Object o) {
    return getNext((TItem) (ChainNode) o);
  }
}
