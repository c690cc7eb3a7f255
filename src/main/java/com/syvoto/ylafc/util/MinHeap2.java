/*
 * A binary min-heap over double keys kept in a 1-based array, where each HeapCell records its own
 * array index. Callers can hold on to a cell and later change its key or remove it without
 * searching. insert returns the cell, the key methods move a cell up or down, and remove fills the
 * emptied slot with the last cell. Removed cells are parked in the slot past the live region and
 * reused by the next insert.
 */
package com.syvoto.ylafc.util;

/**
 * A MinHeap with increaseKey and decreaseKey operations.
 */
@Deprecated
@ApiMarker
public final class MinHeap2<K> {

    /**
     * Live cells occupy indices 1..size; the cell at index i has children at 2i and 2i+1 and its
     * parent at i/2.
     */
    private HeapCell<K>[] cells;
    private int size;
    private int capacity;

    public MinHeap2(int estimatedCapacity) {
        cells = new HeapCell[estimatedCapacity + 2];

        // cell[1] is the root element of the heap.

        // cell[0] is just a temp cell, only used as a sentinel while sifting up.
        // cell[size + 1] may hold a copy of the last cell or null.
        // cells[size+2..capacity+2] contain reserve cells, either null or heapCells,
        //  the next free cell is in cells[size + 2] if existing.

        setSize(0);
        capacity = estimatedCapacity;
    }

    public final HeapCell<K> insert(double key, K item) {
        // Growth adds a fixed 1024 slots, for example capacity 10 becomes 1034 with an array
        // length of 1036; the copy keeps any reserve cell at its position.
        if (getSize() == capacity) {
            capacity += 1024;
            HeapCell<K>[] newCells = new HeapCell[capacity + 2];
            System.arraycopy(cells, 0, newCells, 0, cells.length);
            cells = newCells;
        }
        HeapCell<K> cell = null;

        // Takes the reserve cell at size+2 if there is one and nulls its slot so the cell is not
        // referenced twice.
        if (getSize() + 2 < cells.length) {
            cell = cells[getSize() + 2];  // get reserve cell if existing
            cells[getSize() + 2] = null;
        }
        // Size grows before the sift so the new cell starts at the new last index.
        setSize(getSize() + 1);
        if (cell == null) {
            cell = new HeapCell<>(key, item, getSize());
        } else {
            cell.key = key;
            cell.item = item;
            cell.index = getSize();
        }
        siftUp(getSize(), cell);
        return cell;
    }

    public final void clear() {
        // Only the live slots 1..size are nulled; the sentinel and any reserve cells stay in
        // place.
        for (int i = 1; i <= getSize(); i++) {
            cells[i] = null;
        }
        setSize(0);
    }

    public final void reset() {
        cells[0] = null; // clear the sentinel cell
        cells[getSize() + 1] = null;
        setSize(0);
    }

    public final void siftUp(int index, HeapCell<K> cell) {
        // Putting the moving cell at index 0 stops the loop at the root. When i reaches 1,
        // parentIndex becomes 0, and parent.key > cell.key is false because both refer to the same
        // cell. Example: with keys 3 at index 1 and 5 at index 2, inserting 1 at index 4 moves 5
        // to index 4 and 3 to index 2, then stops with the new cell at index 1.
        cells[0] = cell;
        int i = index;
        int parentIndex = i / 2;
        HeapCell<K> parent = cells[parentIndex];

        // Larger parents slide down one level and record their new index, while the moving cell
        // itself is written only once, after the loop.
        while (parent.key > cell.key) {
            cells[i] = parent;
            parent.index = i;
            i = parentIndex;
            parentIndex = parentIndex >> 1;
            parent = cells[parentIndex];
        }
        cells[i] = cell;
        cell.index = i;
    }

    public final void siftDown(int index, HeapCell<K> cell) {
        int i = index << 1;
        cells[getSize() + 1] = cells[getSize()];
        while (i <= getSize()) {
            HeapCell<K> child = cells[i];

            // is there a smaller (right) child
            if (i < getSize() && cells[i + 1].key < child.key) {
                child = cells[++i];
            }

            // Equal keys stop the descent, so on a tie the moving cell stays above its children.
            if (cell.key <= child.key) {
                break;
            }

            cells[index] = child;
            child.index = index;
            index = i;
            i = i << 1;
        }

        cells[index] = cell;
        cell.index = index;
    }

    public final void remove(HeapCell<K> theCell) {
        // The last cell takes the removed cell's slot and then sifts down if its key is larger
        // than the removed cell's key, or up otherwise. If the removed cell was itself the last
        // one, there is nothing left to rebalance.
        HeapCell<K> last = cells[getSize()];
        cells[getSize()] = null;
        setSize(getSize() - 1);
        //balance if we haven't just removed the last element
        if (theCell != last) {
            if (last.key > theCell.key) {
                siftDown(theCell.index, last);
            } else {
                siftUp(theCell.index, last);
            }
        }
        // The removed cell becomes the reserve for the next insert, and clearing its item drops
        // the heap's reference to the item.
        if (getSize() + 2 < cells.length) {
            cells[getSize() + 2] = theCell; //put cell into reserve cells
            theCell.item = null; // ensure it can be released
        }
    }

    public final void decreaseKey(HeapCell<K> cell, double key) {
        cell.key = key;
        siftUp(cell.index, cell);
    }

    public final void increaseKey(HeapCell<K> cell, double key) {
        cell.key = key;
        siftDown(cell.index, cell);
    }

    /**
     * An equal key goes to increaseKey, whose siftDown stops at once because no child is smaller.
     */
    public final void updateKey(HeapCell<K> cell, double key) {
        if (key < cell.key) {
            decreaseKey(cell, key);
        } else {
            increaseKey(cell, key);
        }
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final HeapCell<K> peek() {
        // Meaningful only when the heap is not empty.
        return cells[1];
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final boolean isEmpty() {
        return getSize() == 0;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final int getSize() {
        return size;
    }

    private final void setSize(int value) {
        size = value;
    }

    /**
     * A debug check that every live cell has a non-null item and that no child key is smaller than
     * its parent key; it logs the first failure and returns false.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final boolean isValid() {
        HeapCell<K> cell = null;
        double currentKey, parentKey;
        int i;

        for (i = 1; i <= getSize(); i++) {
            cell = cells[i];
            if (cell.item == null) {
                DebugLog.log("cell with null content at " + i);
                return false;
            }
        }

        for (i = 2; i <= getSize(); i++) {
            cell = cells[i];
            currentKey = cell.key;
            parentKey = cells[i / 2].key;
            // A NaN key compares as 1 here, so NaN never fails the ordering check.
            int cmp = (currentKey < parentKey ? -1 : (
                currentKey == parentKey ? 0 : 1));

            if (cmp < 0) {
                DebugLog.log("check failed at " + i);
                DebugLog.log("child = " + cells[i].key + " parent = " + cells[i / 2].key);
                return false;
            }
        }

        return true;
    }

    @Deprecated
    @ApiMarker
    public static final class HeapCell<K> {
        /**
         * The heap updates these package-private fields in place, and while a cell is live its
         * index matches its slot in cells.
         */
        double key;
        K item;
        int index;

        HeapCell(double kval, K ival, int pos) {
            key = kval;
            item = ival;
            index = pos;
        }
    }
}
