package com.syvoto.ylafc.util;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A skip list.
 * <p>
 * The skip list is dependent on the configured Comparator to insert and find nodes.
 */
@Deprecated
@ApiMarker
public class SkipList<T> {

    /**
     * Each level is a doubly linked list between a head and a tail sentinel. The head has no prev
     * and the tail has no next, and compare uses this to tell them apart. Nodes holding one value
     * are stacked through up/down.
     */
    private final Comparator<T> comparator;
    /**
     * The seed is fixed, so for one instance the same sequence of operations always yields the
     * same node heights.
     */
    private final SeededRandom random = new SeededRandom(42);
    private int size;

    /**
     * Number of levels, never below 1. topHead/topTail are the sentinels of the highest level;
     * head/tail are those of the bottom level.
     */
    private int height;
    private Node2<T> topHead;
    private Node2<T> topTail;
    private final Node2<T> head;
    private final Node2<T> tail;


    public SkipList(Comparator<T> comparator) {
        this.head = this.topHead = new Node2<>();
        this.tail = this.topTail = new Node2<>();
        head.next = tail;
        tail.prev = head;
        this.comparator = comparator;
        size = 0;
        height = 1;
    }

    /**
     * Inserts the given value into the list, potentially lifting it to higher levels.
     *
     * @return The lowest element, of the newly add nodes
     */
    public final Node2<T> insert(T value) {
        // The height is picked first so that any levels to be added can be built before the search
        // continues below.
        int max = randomHeight();

        // the current insert position
        Node2<T> current = topHead;

        // skip to the first nodes/lane that are greater than the element
        while (compare(value, current.next) > 0) {
            current = current.next;
        }
        // The old height, used below to descend from the old top level to level max.
        int i = height;
        // the lowest node on the new levels and the node created last on them
        Node2<T> first = null, previous = null;
        // Each new level holds only this value, so its node is linked straight between the new
        // sentinels. first is the lowest of these nodes and is later joined to the node on the old
        // top level.
        while (height < max) {
            var node = new Node2<T>();
            node.value = value;

            // expand levels
            var head = new Node2<T>();
            var tail = new Node2<T>();
            head.down = topHead;
            topHead.up = head;
            topHead = head;
            tail.down = topTail;
            topTail.up = tail;
            topTail = tail;

            // link level
            tail.prev = node;
            head.next = node;
            node.prev = head;
            node.next = tail;

            // link with the node on the level below
            if (previous != null) {
                node.down = previous;
                previous.up = node;
            } else {
                first = node;
            }
            previous = node;

            height++;
        }

        // go down to the highest existing level the new node reaches
        while (i > max) {
            current = current.down;
            i--;
            while (compare(value, current.next) > 0) {
                current = current.next;
            }
        }

        // insert a node on each level down to the bottom, linked to the node above
        Node2<T> above = first;
        // The search stops at the first node not less than value, so an equal value goes in before
        // the existing equal ones.
        while (true) {
            var next = new Node2<T>();
            next.value = value;
            next.prev = current;
            next.next = current.next;
            current.next.prev = next;
            current.next = next;

            if (above != null) {
                next.up = above;
                above.down = next;
            }
            above = next;

            // go down
            current = current.down;
            // There are no nodes below the bottom level. The bottom node returned here is the one
            // removeNode expects.
            if (current == null) {
                size++;
                return next;
            }
            while (compare(value, current.next) > 0) {
                current = current.next;
            }
        }
    }

    /**
     * Picks the height of a new node to be inserted.
     * Result will lie within {@code [1, 12]}
     */
    private int randomHeight() {
        // Each further level is added with a probability of one half.
        int max = 1;
        // Each further level is added with probability one half, capped at 12, so height k occurs
        // with probability 2^-(k-1); for example, height 4 occurs with probability 1/8.
        if (random.nextBoolean()) {
            max++;
            if (random.nextBoolean()) {
                max++;
                if (random.nextBoolean()) {
                    max++;
                    if (random.nextBoolean()) {
                        max++;
                        if (random.nextBoolean()) {
                            max++;
                            if (random.nextBoolean()) {
                                max++;
                                if (random.nextBoolean()) {
                                    max++;
                                    if (random.nextBoolean()) {
                                        max++;
                                        if (random.nextBoolean()) {
                                            max++;
                                            if (random.nextBoolean()) {
                                                max++;
                                                if (random.nextBoolean()) {
                                                    max++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return max;
    }

    /**
     * Removes the sublist delimited by {@code first} and {@code last} from the list,
     * inclusive of first and last.
     *
     * @param first the node to start removing from, inclusive
     * @param last  the node to stop removing at, inclusive
     */
    public final void removeRange(Node2<T> first, Node2<T> last) {
        // first and last must be bottom-level nodes, with first not after last.
        if (first == last) {
            removeNode(first);
            return;
        }
        // On each level, from the bottom up, the gap is bridged between the nearest nodes outside
        // the range that have a node above them. Towers inside the range are dropped with it.
        var previous = first.prev;
        var next = last.next;
        int i = 0;
        while (i < height) {
            previous.next = next;
            next.prev = previous;

            if (i != height - 1) {
                // Move to next left level
                do {
                    // Below the top level, every head sentinel has an up link, so this walk ends.
                    if (previous.up == null) {
                        previous = previous.prev;
                    } else {
                        previous = previous.up;
                        break;
                    }
                } while (true);
                // Move to next right level
                do {
                    if (next.up == null) {
                        next = next.next;
                    } else {
                        next = next.up;
                        break;
                    }
                } while (true);
            }

            i++;
        }

        trimTopLevels();

        // The count relies on the removed bottom nodes keeping their next links; for example,
        // first, x, last gives 3.
        while (first != last) {
            first = first.next;
            size--;
        }
        size--;
    }

    /**
     * Inserts the given value after the given node.
     * If the node is {@code null} the new element is inserted at the beginning of the list.
     *
     * @param insertAfter the node to insert after. May be {@code null}.
     * @param value       the new element
     * @return the new node at the lowest level
     */
    public final Node2<T> insertAfter(Node2<T> insertAfter, T value) {
        if (insertAfter == null) {
            // An empty list has only one position, so the comparator-based insert is used.
            if (size == 0) {
                return insert(value);
            } else {
                return insertBefore(first(), value);
            }
        }
        // No comparison is made here. The caller must keep the values in comparator order, or find
        // and insert will place values wrongly.
        return insertBetween(value, insertAfter, insertAfter.next);
    }

    /**
     * Inserts the given value before the given node.
     * If the node is {@code null} the new element is inserted at the end of the list.
     *
     * @param insertBefore the node to insert before. May be {@code null}.
     * @param value        the new element
     * @return the new node at the lowest level
     */
    public final Node2<T> insertBefore(Node2<T> insertBefore, T value) {
        if (insertBefore == null) {
            if (size == 0) {
                return insert(value);
            } else {
                return insertAfter(last(), value);
            }
        }
        return insertBetween(value, insertBefore.prev, insertBefore);
    }

    /**
     * Inserts the given value between the given nodes.
     * Depending on the random height of the new node, it is also inserted on upper levels,
     * and the skip list grows new levels if needed.
     *
     * @param value the value of the new element
     * @return The lowest element, of the newly add nodes
     */
    private Node2<T> insertBetween(T value, Node2<T> previous, Node2<T> next) {
        // previous and next must be adjacent nodes on the bottom level.
        int max = randomHeight();

        // Add new levels, if needed
        while (height < max) {
            // create level already
            var head = new Node2<T>();
            var tail = new Node2<T>();
            head.down = topHead;
            topHead.up = head;
            topHead = head;
            tail.down = topTail;
            topTail.up = tail;
            topTail = tail;
            // New levels start empty. Growing them before linking guarantees that every head below
            // level max has an up link, which the walks below need.
            head.next = tail;
            tail.prev = head;

            height++;
        }

        // The number of levels the new node has been inserted on
        int level = 0;
        Node2<T> currentNode = null;
        Node2<T> lowest = null;
        while (level < max) {
            var newNode = new Node2<T>();
            newNode.value = value;
            newNode.prev = previous;
            newNode.next = next;

            previous.next = newNode;
            next.prev = newNode;

            if (currentNode == null) {
                lowest = newNode;
            } else {
                newNode.down = currentNode;
                currentNode.up = newNode;
            }

            currentNode = newNode;
            level++;

            // Stop before moving up, so the walks never go past the top level the node reaches.
            if (level >= max) {
                break;
            }

            // Move to next left level
            do {
                if (previous.up == null) {
                    previous = previous.prev;
                } else {
                    previous = previous.up;
                    break;
                }
            } while (true);
            // Move to next right level
            do {
                if (next.up == null) {
                    next = next.next;
                } else {
                    next = next.up;
                    break;
                }
            } while (true);
        }
        size++;
        return lowest;
    }

    private void init() {
    }

    public final int size() {
        return size;
    }

    /**
     * Removes the given node from the list
     */
    public final void removeNode(Node2<T> node) {
        // node must be the bottom node of its tower, because only up links are followed. The links
        // of removed nodes are cleared, so they cannot be navigated afterwards.
        do {
            var previous = node.prev;
            var next = node.next;
            var up = node.up;
            // Remove references
            node.up = null;
            node.down = null;
            node.next = null;
            node.prev = null;

            previous.next = next;
            next.prev = previous;

            if (up == null) {
                // There is no level above this node left
                break;
            }
            // Move one level up
            node = up;
        } while (true);
        // Removing a tower may leave the top levels empty.
        trimTopLevels();

        size--;
    }

    private void trimTopLevels() {
        // remove all levels above level 0 that are empty,
        // but still ensure that there is at least one level.
        while (height > 1) {
            // check if the level is empty
            if (topHead.next != topTail) {
                break;
            }
            // Move down to the next level
            topTail = topTail.down;
            topHead = topHead.down;
            // And remove references to the removed level
            var tail = topTail;
            // Detach the removed level so it is no longer reachable from the new top.
            topHead.up = null;
            tail.up = null;
            height--;
        }
    }

    /**
     * Upper levels are dropped by cutting the up links of the bottom sentinels. Old nodes are not
     * unlinked one by one.
     */
    public final void clear() {
        size = 0;
        height = 1;
        head.next = tail;
        tail.prev = head;
        tail.up = head.up = null;
        topHead = head;
        topTail = tail;
    }

    public final Node2<T> next(Node2<T> node) {
        var next = node.next;
        // Only the tail has no next, so this returns null at the end of the list.
        if (next.next == null) {
            // Node is the tail
            return null;
        }
        return next;
    }

    public final Node2<T> previous(Node2<T> node) {
        var prev = node.prev;
        if (prev.prev == null) {
            // Node is the head
            return null;
        }
        return prev;
    }

    public final Node2<T> first() {
        return next(head);
    }

    public final Node2<T> last() {
        return previous(tail);
    }

    final Iterator<T> iterator() {
        return new SkipListIterator<>(this, head);
    }

    /**
     * Returns the bottom node of the first value that compares equal, or null.
     */
    public final Node2<T> find(T element) {
        // The current insert position
        Node2<T> current = topHead;

        // Skip to the first nodes/lane that are greater than the element,
        // or else go down a level if possible until we found it
        while (true) {
            // Go to the next element if it is smaller
            if (compare(element, current.next) > 0) {
                current = current.next;
                continue;
            }
            // Otherwise, go down a lane
            if (current.down != null) {
                current = current.down;
                continue;
            }
            // We can't find a greater element, but next might be equal to element
            // We found the end
            if (compare(element, current.next) == 0) {
                // Element is in list
                return current.next;
            }
            // Element is not in List
            return null;
        }
    }

    /**
     * Returns the node with the greatest value strictly less than element, or null. Equal values
     * are not returned: for 1, 3, 5, floor(3) is the node of 1.
     */
    public final Node2<T> floor(T element) {
        // The current insert position
        Node2<T> current = topHead;

        // Skip to the first nodes/lane that are greater than the element,
        // or else go down a level if possible until we found it
        while (true) {
            // Go to the next element if it is smaller
            if (compare(element, current.next) > 0) {
                current = current.next;
                continue;
            }
            // Otherwise, go down a lane
            if (current.down != null) {
                current = current.down;
                continue;
            }

            // The only sentinel current can be here is the head, which means no smaller value
            // exists.
            if (current.next == null || current.prev == null) {
                return null;
            } else {
                // We found the last element that is smaller than the given one
                return current;
            }
        }
    }

    /**
     * Mirrors floor, starting from the tail: it returns the smallest value strictly greater than
     * element, or null. For 1, 3, 5, ceiling(3) is the node of 5.
     */
    public final Node2<T> ceiling(T element) {
        // The current insert position
        Node2<T> current = topTail;

        // Skip to the first nodes/lane that are smaller than the element,
        // or else go down a level if possible until we found it
        while (true) {
            // Go to the prev element if it is greater
            if (compare(element, current.prev) < 0) {
                current = current.prev;
                continue;
            }
            // Otherwise, go down a lane
            if (current.down != null) {
                current = current.down;
                continue;
            }

            if (current.next == null || current.prev == null) {
                return null;
            } else {
                // We found the first element that is greater than the given one
                return current;
            }
        }
    }

    /**
     * Compares nodes that could be at the head/tail of the list
     */
    private int compare(T element, Node2<T> node) {
        // The head is smaller than every element
        if (node.prev == null) {
            return 1;
        }
        // The tail is greater than every element
        if (node.next == null) {
            return -1;
        }
        // Only reached for stored values, so the comparator never receives a sentinel.
        return comparator.compare(element, node.value);
    }

    private static final boolean DEBUG = false;

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SkipList{ size: ").append(size());
        stringBuilder.append("; ");

        var iterator = iterator();
        while (iterator.hasNext()) {
            stringBuilder.append(iterator.next()).append(", ");
        }
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * There is one node per level per value. Every node of a tower carries the same value.
     */
    public static final class Node2<T> {
        Node2<T> up;
        Node2<T> down;
        Node2<T> next;
        Node2<T> prev;
        T value;

        public final T getValue() {
            return value;
        }

        public final Node2<T> nextNode() {
            if (next.next == null) {
                // next is the tail
                return null;
            }
            return next;
        }

        public final Node2<T> previousNode() {
            if (prev.prev == null) {
                // prev is the head
                return null;
            }
            return prev;
        }
    }

    /**
     * Walks the bottom level in list order, starting at the first stored value.
     */
    private static final class SkipListIterator<T> implements Iterator<T> {

        private final SkipList<T> skipList;
        private Node2<T> current;

        public SkipListIterator(SkipList<T> skipList, Node2<T> initial) {
            this.skipList = skipList;
            this.current = this.skipList.next(initial);
        }

        @Override
        public final boolean hasNext() {
            return this.current != null;
        }

        @Override
        public final T next() {
            T value = this.current.value;
            this.current = this.skipList.next(this.current);
            return value;
        }
    }
}
