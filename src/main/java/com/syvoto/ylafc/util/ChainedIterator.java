/*
 * Presents two cursors back to back, yielding every element of the first cursor and then every
 * element of the second, both as a Cursor3 and as a java.util.Iterator. The Iterator side is built
 * on advance and current: hasNext advances once and caches the outcome, so repeated hasNext calls,
 * or hasNext followed by next, move the cursors only once.
 */
package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ChainedIterator<T, R extends T, S extends T> implements Cursor3<T>, Iterator<T> {
    private final Cursor3<R> first;
    private final Cursor3<S> second;
    /**
     * Turns false once the first cursor runs out and stays false until reset.
     */
    private boolean useFirst = true;

    /**
     * True when advance has already run for the pending element and its outcome is held in
     * peekedHasNext.
     */
    private boolean hasPeeked = false;
    private boolean peekedHasNext;

    public ChainedIterator(Cursor3<R> first, Cursor3<S> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final T current() {
        if (useFirst) {
            return first.current();
        }
        return second.current();
    }

    @Override
    public final void dispose() {
        first.dispose();
        second.dispose();
    }

    @Override
    public final boolean advance() {
        if (useFirst) {
            if (first.advance()) {
                return true;
            }
            // After the first cursor reports no more elements it is never advanced again, and
            // current reads from the second cursor from then on.
            useFirst = false;
        }
        return second.advance();
    }

    @Override
    public final void reset() {
        useFirst = true;
        hasPeeked = false;
        first.reset();
        second.reset();
    }

    @Override
    public T next() {
        if (!hasPeeked) {
            hasPeeked = true;
            peekedHasNext = advance();
        }
        if (peekedHasNext) {
            hasPeeked = false;
            return current();
        }
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() {
        if (!hasPeeked) {
            hasPeeked = true;
            peekedHasNext = advance();
        }
        return peekedHasNext;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
