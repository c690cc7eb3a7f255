/*
 * A fixed-capacity stack backed by an array, where top is the index of the last pushed element and
 * -1 when the stack is empty.
 */
package com.syvoto.ylafc.util;

import java.lang.reflect.Array;

@Deprecated
@ApiMarker
public final class ObjectStack<T> {
    private final Class<T> elementType;
    /**
     * The array never grows, so pushing beyond capacity, or peeking or popping an empty stack,
     * throws ArrayIndexOutOfBoundsException.
     */
    private final T[] elements;

    private int top;


    public ObjectStack(Class<T> elementType, int capacity) {
        this.elementType = elementType;
        //noinspection unchecked
        elements = (T[]) Array.newInstance(elementType, capacity);
        top = -1;
    }

    public final T peek() {

        return elements[top];
    }

    public final T pop() {
        return elements[top--];
    }

    public final void push(T elem) {
        elements[++top] = elem;
    }

    public final void clear() {
        top = -1;
    }

    public final int size() {
        return top + 1;
    }

    public final int capacity() {
        return elements.length;
    }

    public final boolean isEmpty() {
        return top < 0;
    }
}
