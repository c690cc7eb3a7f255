package com.syvoto.ylafc.util;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A doubly linked list whose cells ({@link Node2}) are visible to the caller. A cell stays valid
 * until it is removed, so callers may keep cells as handles and insert or remove around them.
 * The head cell has no prev link and the tail cell has no next link.
 *
 * @param <T> the type of the values
 */
public class NodeList<T> implements TypedIterable<T> {
  // first and last cell, null when empty
  private Node2<T> head;
  private Node2<T> tail;

  /** The number of cells; read only for callers. size and elementCount always hold the same. */
  public int count;
  public int size;
  public int elementCount;

  /** Counts the structural changes; iterators use it to detect concurrent changes. */
  public int modified;

  public NodeList() {
  }

  /**
   * Creates a list holding the given values in order.
   */
  @SafeVarargs
  public NodeList(T... values) {
    for (T value : values) {
      add(value);
    }
  }

  /**
   * Creates a list holding the values of the given iterable in iteration order.
   */
  public NodeList(Iterable<? extends T> values) {
    appendAll(values);
  }

  /**
   * Creates a list holding the values of the given cursor from its current position to the end.
   */
  public NodeList(Buffer<? extends T> values) {
    copyFrom(values);
  }

  /**
   * Creates a list holding the remaining values of the given iterator.
   */
  public NodeList(Iterator<? extends T> values) {
    while (values.hasNext()) {
      add(values.next());
    }
  }

  public static <T> NodeList<T> create() {
    return new NodeList<>();
  }

  /** Returns a new empty list. */
  public static <T> NodeList<T> empty() {
    return new NodeList<>();
  }

  public static <T> NodeList<T> emptyList() {
    return empty();
  }

  // ---- size

  @Override
  public int size() {
    return count;
  }

  public int getCount() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  // ---- linking (all changes of the chain go through these)

  private void setCount(int n) {
    count = n;
    size = n;
    elementCount = n;
    modified++;
  }

  /**
   * Links the (detached) cell before ref; a null ref links it at the end.
   */
  private Node2<T> linkBefore(Node2<T> cell, Node2<T> ref) {
    if (ref == null) {
      cell.prev = tail;
      cell.next = null;
      if (tail != null) {
        tail.next = cell;
      } else {
        head = cell;
      }
      tail = cell;
    } else {
      cell.next = ref;
      cell.prev = ref.prev;
      if (ref.prev != null) {
        ref.prev.next = cell;
      } else {
        head = cell;
      }
      ref.prev = cell;
    }
    setCount(count + 1);
    return cell;
  }

  /**
   * Links the (detached) cell after ref; a null ref links it at the start.
   */
  private Node2<T> linkAfter(Node2<T> cell, Node2<T> ref) {
    return linkBefore(cell, ref == null ? head : ref.next);
  }

  /**
   * Takes the cell out of the chain and clears its links.
   */
  private T unlinkCell(Node2<T> cell) {
    final Node2<T> p = cell.prev;
    final Node2<T> n = cell.next;
    if (p != null) {
      p.next = n;
    } else {
      head = n;
    }
    if (n != null) {
      n.prev = p;
    } else {
      tail = p;
    }
    // The removed cell keeps its links, so a loop that removes the cell it stands on can still
    // step on from it, as the library's walks do.
    setCount(count - 1);
    return cell.value;
  }

  // ---- adding values

  /** Appends the value and returns its new cell. */
  public Node2<T> add(T value) {
    return linkBefore(new Node2<>(value), null);
  }

  /** Inserts the value so that it gets the given index. */
  public void add(int index, T value) {
    if (index == count) {
      add(value);
    } else {
      linkBefore(new Node2<>(value), cellAt(index));
    }
  }

  public Node2<T> addLast(T value) {
    return add(value);
  }

  public Node2<T> append(T value) {
    return add(value);
  }

  public Node2<T> appendNode(T value) {
    return add(value);
  }

  public Node2<T> addNode(T value) {
    return add(value);
  }

  public Node2<T> addLink(T value) {
    return add(value);
  }

  /** Prepends the value and returns its new cell. */
  public Node2<T> addFirst(T value) {
    return linkBefore(new Node2<>(value), head);
  }

  public Node2<T> prepend(T value) {
    return addFirst(value);
  }

  public Node2<T> prependNode(T value) {
    return addFirst(value);
  }

  /** Same as {@link #setFirst(Node2)}: links the detached cell at the start. */
  public void prependNode(Node2<T> cell) {
    setFirst(cell);
  }

  /** Stack use: pushes the value on the front; {@link #pop()} takes it back. */
  public Node2<T> push(T value) {
    return addFirst(value);
  }

  /** Appends all values of the given iterable. */
  public void appendAll(Iterable<? extends T> values) {
    if (values == this) {
      values = new NodeList<T>(values.iterator());
    }
    for (T value : values) {
      add(value);
    }
  }

  public boolean addAll(Iterable<? extends T> values) {
    final int before = count;
    appendAll(values);
    return count != before;
  }

  /**
   * Moves all cells of other to the end of this list; other is empty afterwards.
   */
  public void splice(NodeList<? extends T> other) {
    if (other == this || other.count == 0) {
      return;
    }
    @SuppressWarnings("unchecked") final NodeList<T> o = (NodeList<T>) other;
    if (tail == null) {
      head = o.head;
    } else {
      tail.next = o.head;
      o.head.prev = tail;
    }
    tail = o.tail;
    setCount(count + o.count);
    o.head = null;
    o.tail = null;
    o.setCount(0);
  }

  /**
   * Replaces the content by the values from the cursor's current position to the end.
   */
  public void copyFrom(Buffer<? extends T> source) {
    clear();
    for (; source.ok(); source.next()) {
      add(source.current());
    }
  }

  // ---- inserting at cells

  /** Inserts the value before ref (at the end if ref is null) and returns its cell. */
  public Node2<T> insertBefore(T value, @Nullable Node2<T> ref) {
    return linkBefore(new Node2<>(value), ref);
  }

  /** Same as {@link #insertBefore(Object, Node2)}. */
  public Node2<T> insertAt(T value, @Nullable Node2<T> ref) {
    return insertBefore(value, ref);
  }

  /** Inserts the value after ref (at the start if ref is null) and returns its cell. */
  public Node2<T> insertAfter(T value, @Nullable Node2<T> ref) {
    return linkAfter(new Node2<>(value), ref);
  }

  /** Links the detached cell after ref (at the start if ref is null). */
  public void insertAfter(Node2<T> cell, @Nullable Node2<T> ref) {
    linkAfter(cell, ref);
  }

  /** Links the detached cell before ref (at the end if ref is null). */
  public void insertBefore(Node2<T> cell, @Nullable Node2<T> ref) {
    linkBefore(cell, ref);
  }

  /** Inserts the value after the given cell (at the start if it is null). */
  public Node2<T> put(T value, @Nullable Node2<T> ref) {
    return insertAfter(value, ref);
  }

  /** Links the detached cell at the start. */
  public void setFirst(Node2<T> cell) {
    linkBefore(cell, head);
  }

  /** Links the detached cell at the end. */
  public void setLast(Node2<T> cell) {
    linkBefore(cell, null);
  }

  public void appendCell(Node2<T> cell) {
    setLast(cell);
  }

  public void attach(Node2<T> cell) {
    setLast(cell);
  }

  public void relink(Node2<T> cell) {
    setLast(cell);
  }

  // ---- reading

  /** Returns the first value; throws if the list is empty. */
  @Override
  public T first() {
    if (head == null) {
      throw new NoSuchElementException();
    }
    return head.value;
  }

  /** Returns the last value; throws if the list is empty. */
  @Override
  public T last() {
    if (tail == null) {
      throw new NoSuchElementException();
    }
    return tail.value;
  }

  public T getFirst() {
    return first();
  }

  public T getLast() {
    return last();
  }

  public T firstElement() {
    return first();
  }

  /** Returns the first value or null if the list is empty. */
  @Override
  public T first2() {
    return head != null ? head.value : null;
  }

  /** Returns the last value or null if the list is empty. */
  @Override
  public T last2() {
    return tail != null ? tail.value : null;
  }

  public T getFirstValue() {
    return first2();
  }

  public T peek() {
    return first2();
  }

  public T peekFirst() {
    return first2();
  }

  /** Returns the first cell or null. */
  public Node2<T> head() {
    return head;
  }

  public Node2<T> getHead() {
    return head;
  }

  public Node2<T> firstCell() {
    return head;
  }

  public Node2<T> headNode() {
    return head;
  }

  public Node2<T> firstNode() {
    return head;
  }

  public Node2<T> getFirstNode() {
    return head;
  }

  public Node2<T> getHeadLink() {
    return head;
  }

  public Node2<T> firstLink() {
    return head;
  }

  /** Returns the last cell or null. */
  public Node2<T> tail() {
    return tail;
  }

  public Node2<T> lastCell() {
    return tail;
  }

  public Node2<T> getTail() {
    return tail;
  }

  public Node2<T> lastNode() {
    return tail;
  }

  public Node2<T> lastLink() {
    return tail;
  }

  public Node2<T> getTailLink() {
    return tail;
  }

  /** Returns the cell after the given one or null. */
  public Node2<T> successor(Node2<T> cell) {
    return cell.next;
  }

  public Node2<T> nextOf(Node2<T> cell) {
    return cell.next;
  }

  /** Returns the cell before the given one or null. */
  public Node2<T> predecessor(Node2<T> cell) {
    return cell.prev;
  }

  public T valueOf(Node2<T> cell) {
    return cell.value;
  }

  public void replaceValue(Node2<T> cell, T value) {
    cell.value = value;
  }

  /** Returns the first cell whose value equals the given one, or null. */
  public Node2<T> findNode(Object value) {
    for (Node2<T> c = head; c != null; c = c.next) {
      if (value == null ? c.value == null : value.equals(c.value)) {
        return c;
      }
    }
    return null;
  }

  public Node2<T> nodeOf(Object value) {
    return findNode(value);
  }

  public boolean contains(Object value) {
    return findNode(value) != null;
  }

  /** Returns the index of the first value equal to the given one, or -1. */
  public int indexOf(Object value) {
    int i = 0;
    for (Node2<T> c = head; c != null; c = c.next, i++) {
      if (value == null ? c.value == null : value.equals(c.value)) {
        return i;
      }
    }
    return -1;
  }

  private Node2<T> cellAt(int index) {
    if (index < 0 || index >= count) {
      throw new IndexOutOfBoundsException("index " + index + ", size " + count);
    }
    Node2<T> c;
    if (index < count / 2) {
      c = head;
      for (int i = 0; i < index; i++) {
        c = c.next;
      }
    } else {
      c = tail;
      for (int i = count - 1; i > index; i--) {
        c = c.prev;
      }
    }
    return c;
  }

  public T get(int index) {
    return cellAt(index).value;
  }

  @Override
  public T get3(int index) {
    return get(index);
  }

  /** Replaces the value at the index and returns the old one. */
  public T set(int index, T value) {
    final Node2<T> c = cellAt(index);
    final T old = c.value;
    c.value = value;
    return old;
  }

  // ---- removing

  /** Removes and returns the first value; throws if the list is empty. */
  public T popFirst() {
    if (head == null) {
      throw new NoSuchElementException();
    }
    return unlinkCell(head);
  }

  public T removeFirst() {
    return popFirst();
  }

  public T takeFirst() {
    return popFirst();
  }

  /** Stack use: takes the value pushed last. */
  public T pop() {
    return popFirst();
  }

  /** Removes and returns the first value, or null if the list is empty. */
  public T poll() {
    return head != null ? unlinkCell(head) : null;
  }

  public T pollFirst() {
    return poll();
  }

  /** Removes and returns the last value; throws if the list is empty. */
  public T popLast() {
    if (tail == null) {
      throw new NoSuchElementException();
    }
    return unlinkCell(tail);
  }

  public T removeLast() {
    return popLast();
  }

  /** Drops the last value. */
  public void rewind() {
    popLast();
  }

  /** Drops the first value. */
  public void trimHead() {
    popFirst();
  }

  /** Drops the last value. */
  public void trimTail() {
    popLast();
  }

  /** Removes the cell and returns its value. */
  public T remove(Node2<T> cell) {
    return unlinkCell(cell);
  }

  public T removeNode(Node2<T> cell) {
    return unlinkCell(cell);
  }

  public T removeCell(Node2<T> cell) {
    return unlinkCell(cell);
  }

  public T removeLink(Node2<T> cell) {
    return unlinkCell(cell);
  }

  public T unlink(Node2<T> cell) {
    return unlinkCell(cell);
  }

  public T detach(Node2<T> cell) {
    return unlinkCell(cell);
  }

  /** Removes the given cell and all cells after it. */
  public void removeFrom(Node2<T> cell) {
    while (tail != cell) {
      unlinkCell(tail);
    }
    unlinkCell(cell);
  }

  /** Removes the value at the index and returns it. */
  public T remove(int index) {
    return unlinkCell(cellAt(index));
  }

  /** Removes the first value equal to the given one. */
  public boolean remove(Object value) {
    final Node2<T> c = findNode(value);
    if (c == null) {
      return false;
    }
    unlinkCell(c);
    return true;
  }

  public boolean removeValue(Object value) {
    return remove(value);
  }

  public boolean removeItem(Object value) {
    return remove(value);
  }

  /**
   * Removes the cursor's current cell and returns its value. The cursor stays on the removed
   * cell, so its next step reaches the cell that followed it.
   */
  public T removeAt(Buffer<T> cursor) {
    final CellCursor c = (CellCursor) cursor;
    final Node2<T> cell = c.current;
    final Node2<T> p = cell.prev;
    final Node2<T> n = cell.next;
    final T value = unlinkCell(cell);
    // keep the outward links so that the cursor can still step on
    cell.prev = p;
    cell.next = n;
    return value;
  }

  /** Removes all values matching the predicate; returns whether any was removed. */
  public boolean removeMatching(Predicate<? super T> predicate) {
    final int before = count;
    for (Node2<T> c = head; c != null; ) {
      final Node2<T> n = c.next;
      if (predicate.test(c.value)) {
        unlinkCell(c);
      }
      c = n;
    }
    return count != before;
  }

  /** Removes all values contained in the given iterable. */
  public boolean removeAll(Iterable<?> values) {
    final java.util.HashSet<Object> set = new java.util.HashSet<>();
    for (Object v : values) {
      set.add(v);
    }
    return removeMatching(set::contains);
  }

  public void subtract(Iterable<?> values) {
    removeAll(values);
  }

  /** Removes values equal to an earlier value; the first occurrence keeps its place. */
  public void compact() {
    final java.util.HashSet<Object> seen = new java.util.HashSet<>();
    removeMatching(v -> !seen.add(v));
  }

  public void normalize() {
    compact();
  }

  public void clear() {
    for (Node2<T> c = head; c != null; ) {
      final Node2<T> n = c.next;
      c.prev = null;
      c.next = null;
      c = n;
    }
    head = null;
    tail = null;
    setCount(0);
  }

  /** Empties the list; its cells become detached cells that can be linked into any list. */
  public void detachCells() {
    clear();
  }

  // ---- order

  /** Reverses the order of the cells. */
  public void reverse() {
    Node2<T> c = head;
    while (c != null) {
      final Node2<T> n = c.next;
      c.next = c.prev;
      c.prev = n;
      c = n;
    }
    final Node2<T> h = head;
    head = tail;
    tail = h;
    modified++;
  }

  public void reverseLinks() {
    reverse();
  }

  /** Sorts the cells (stable) by their values in natural order. */
  public void sort() {
    sort(null);
  }

  /** Sorts the cells (stable) by their values; the cells themselves are kept. */
  @SuppressWarnings("unchecked")
  public void sort(@Nullable Comparator<? super T> comparator) {
    if (count < 2) {
      return;
    }
    final Node2<T>[] cells = new Node2[count];
    int i = 0;
    for (Node2<T> c = head; c != null; c = c.next) {
      cells[i++] = c;
    }
    final Comparator<? super T> cmp =
        comparator != null ? comparator : (a, b) -> ((Comparable<Object>) a).compareTo(b);
    Arrays.sort(cells, (a, b) -> cmp.compare(a.value, b.value));
    head = null;
    tail = null;
    setCount(0);
    for (Node2<T> c : cells) {
      linkBefore(c, null);
    }
  }

  // ---- iteration and conversion

  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      private Node2<T> next = head;
      private Node2<T> last;
      private int expected = modified;

      @Override
      public boolean hasNext() {
        return next != null;
      }

      @Override
      public T next() {
        if (expected != modified) {
          throw new ConcurrentModificationException();
        }
        if (next == null) {
          throw new NoSuchElementException();
        }
        last = next;
        next = next.next;
        return last.value;
      }

      @Override
      public void remove() {
        if (last == null) {
          throw new IllegalStateException();
        }
        unlinkCell(last);
        last = null;
        expected = modified;
      }
    };
  }

  /** The cells of this list from first to last; the next cell is read before a cell is handed out. */
  @Nonnull
  public Iterable<Node2<T>> getNodes() {
    return () -> new Iterator<Node2<T>>() {
      private Node2<T> next = head;

      @Override
      public boolean hasNext() {
        return next != null;
      }

      @Override
      public Node2<T> next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        Node2<T> cell = next;
        next = cell.next;
        return cell;
      }
    };
  }

  /** Returns a cursor positioned at the first value. */
  @Nonnull
  @Override
  public Buffer<T> cursor() {
    return new CellCursor();
  }

  public Buffer<T> buffer() {
    return cursor();
  }

  public Buffer<T> getBuffer() {
    return cursor();
  }

  public Buffer<T> toBuffer() {
    return cursor();
  }

  /** Returns a copy of the values as a new list. */
  public ArrayList<T> toList() {
    final ArrayList<T> result = new ArrayList<>(count);
    for (Node2<T> c = head; c != null; c = c.next) {
      result.add(c.value);
    }
    return result;
  }

  /** Returns a copy of this list. */
  public NodeList<T> snapshot() {
    return new NodeList<T>(this);
  }

  /** Returns a live collection view of this list. */
  public Collection<T> asCollection() {
    return new AbstractCollection<T>() {
      @Override
      public Iterator<T> iterator() {
        return NodeList.this.iterator();
      }

      @Override
      public int size() {
        return count;
      }

      @Override
      public boolean add(T value) {
        NodeList.this.add(value);
        return true;
      }
    };
  }

  public Object[] toArray() {
    final Object[] result = new Object[count];
    int i = 0;
    for (Node2<T> c = head; c != null; c = c.next) {
      result[i++] = c.value;
    }
    return result;
  }

  /** Fills the given array if it is large enough, otherwise a new one of its type. */
  @SuppressWarnings("unchecked")
  public <E> E[] toArray(E[] array) {
    final E[] result = array.length >= count
        ? array : (E[]) Array.newInstance(array.getClass().getComponentType(), count);
    int i = 0;
    for (Node2<T> c = head; c != null; c = c.next) {
      result[i++] = (E) c.value;
    }
    if (result.length > count) {
      result[count] = null;
    }
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("[");
    for (Node2<T> c = head; c != null; c = c.next) {
      sb.append(c.value);
      if (c.next != null) {
        sb.append(", ");
      }
    }
    return sb.append(']').toString();
  }

  /**
   * The cursor of a list, following the naming of {@link Buffer}: next steps forward, prev
   * steps back, toFirst goes to the first cell, toLast to the last.
   */
  private final class CellCursor implements Buffer<T> {
    Node2<T> current = head;

    @Override
    public boolean ok() {
      return current != null;
    }

    @Override
    public void next() {
      current = current.next;
    }

    @Override
    public void prev() {
      current = current.prev;
    }

    @Override
    public void toFirst() {
      current = head;
    }

    @Override
    public void toLast() {
      current = tail;
    }

    @Override
    public T current() {
      return current != null ? current.value : null;
    }

    @Override
    public int count() {
      return count;
    }
  }
}
