/*
 * Fixed-capacity ring buffer. take and pull read at readIndex, add and offer write at writeIndex,
 * and each index wraps to startIndex on reaching endIndex. Equal indices mean empty, so the array
 * holds one spare slot to tell a full buffer from an empty one. Nothing checks fullness or
 * emptiness, so callers keep at most capacity() elements and take only while isEmpty is false. The
 * other constructors fill the buffer by repeated add from an array, collection, iterator, linked
 * list or iterable.
 */
package com.syvoto.ylafc.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

@ApiMarker
@Deprecated
public final class CircularBuffer<T>
{
    private final Class<T> type;
    private final T[] slots;
    private final int startIndex;
    private final int endIndex;
    private int readIndex;
    private int writeIndex;

    @SuppressWarnings ("unchecked")
    public CircularBuffer (Class<T> type, int maxSize)
    {
        this.type = type;
        // A maxSize of 3 allocates 4 slots, and capacity() then reports 3.
        slots = (T[])Array.newInstance(type, maxSize + 1);
        startIndex = 0;
        readIndex = writeIndex = startIndex;
        endIndex = startIndex + maxSize + 1;
    }

    public CircularBuffer (Class<T> type, T[] elements, int maxSize)
    {
        this(type, maxSize);
        for (T element : elements)
        {
            add(element);
        }
    }

    public CircularBuffer (Class<T> type, Collection<T> elements, int maxSize)
    {
        this(type, elements.iterator(), maxSize);
    }

    CircularBuffer (Class<T> type, Iterator<T> iterator, int maxSize)
    {
        this(type, maxSize);
        while (iterator.hasNext())
        {
            add(iterator.next());
        }
    }

    public CircularBuffer (Class<T> type, NodeList<T> values, int maxSize)
    {
        this(type, maxSize);
        // Values are taken from first() onward, following getNextLink until it returns null.
        Node2<T> cursor = values.firstCell();
        while (cursor != null)
        {
            add(cursor.getValue());
            cursor = cursor.getNextLink();
        }
    }

    public CircularBuffer (Class<T> type, TypedIterable<T> values, int maxSize)
    {
        this(type, maxSize);
        for (T value : values)
        {
            add(value);
        }
    }


    public final T peek ()
    {
        return slots[readIndex];
    }

    public final T take ()
    {
        // take and pull behave the same: each reads the slot, then steps readIndex and wraps it.
        final T e = slots[readIndex++];
        if (readIndex == endIndex)
        {
            readIndex = startIndex;
        }
        return e;
    }

    public final T pull ()
    {
        final T e = slots[readIndex++];
        if (readIndex == endIndex)
        {
            readIndex = startIndex;
        }
        return e;
    }

    public final void offer (T el)
    {
        slots[writeIndex++] = el;
        if (writeIndex == endIndex)
        {
            writeIndex = startIndex;
        }
    }

    public final void add (T el)
    {
        slots[writeIndex++] = el;
        if (writeIndex == endIndex)
        {
            writeIndex = startIndex;
        }
    }

    public final void clear ()
    {
        // Only resets the indices; old references stay in the slots until they are overwritten.
        readIndex = writeIndex = startIndex;
    }

    public final int size ()
    {
        // A negative difference means the content wraps. With 4 slots, readIndex 3 and writeIndex
        // 1, s is -2 and the size is 4 - 2 = 2, the elements in slots 3 and 0.
        final int s = writeIndex - readIndex;
        return s < 0 ? endIndex - startIndex + s : s;
    }

    public final int capacity ()
    {
        return slots.length - 1;
    }

    public final boolean isEmpty ()
    {
        return readIndex == writeIndex;
    }

    @Override
    public String toString ()
    {
        String result = "size=[" + size() + ']';
        // up to the write position, or up to the end of the array when the content wraps around
        for (int i = readIndex; i != writeIndex && i < endIndex; i++)
        {
            result += ' ' + slots[i].toString();
        }
        // Covers the wrapped part from slot 0 up to writeIndex; a null element makes toString
        // throw NullPointerException.
        if (writeIndex < readIndex)
        {
            for (int i = startIndex; i < writeIndex; i++)
            {
                result += ' ' + slots[i].toString();
            }
        }
        return result;
    }
}
