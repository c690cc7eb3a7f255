/*
 * Bridges between two traversal styles, Cursor3 (advance and current) and Iterator (hasNext and
 * next), plus views that present arrays, lists, strings, maps and primitive arrays as iterables or
 * indexables. Every method returns null for null input. toIterator, toCursor and wrapIterable
 * return their argument, cast, when it already implements the target type. Both private adapters
 * implement Iterator and Cursor3, so converting an adapter back yields the same object rather than
 * a second wrapper. The cast helpers and wrapIterable only retype references and never convert
 * elements, so a wrong type argument surfaces as a ClassCastException where an element is used.
 */
package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public class Adapters
{
    private Adapters ()
    {
    }

    public static <T> Iterator<T> toIterator (Cursor3<T> cursor)
    {
        if (cursor == null)
        {
            return null;
        }
        if (cursor instanceof Iterator<?>)
        {
            return (Iterator<T>)cursor;
        }
        return new PeekingAdapter<T>(cursor);
    }

    public static <T> Cursor3<T> toCursor (Iterator<? extends T> iterator)
    {
        if (iterator == null)
        {
            return null;
        }
        if (iterator instanceof Cursor3<?>)
        {
            return (Cursor3<T>)iterator;
        }
        else
        {
            return new IteratorAdapter<T>(iterator);
        }
    }
    
    public static <T> Cursor3<T> identity(Cursor3<T> cursor){
        return cursor;
    }

    public static <T, R> ElementIterable<R> wrapIterable (Iterable<T> iterable)
    {
        if (iterable == null)
        {
            return null;
        }
        if (iterable instanceof ElementIterable<?>)
        {
            return (ElementIterable<R>)iterable;
        }
        else
        {
            return new IterableWrapper<T, R>(iterable);
        }
    }

    static public <T> Indexable<T> wrapList (List<T> list)
    {
        return list == null ? null : new ListIndexable<T>(list);
    }

    public static <T> Iterable<T> asIterable (T[] ts)
    {
        // Arrays.asList gives a fixed-size view backed by the array, so later writes to the array
        // show through; the box methods below copy instead.
        return ts == null ? null : Arrays.asList(ts);
    }

    static public <T> Indexable<T> wrapArray (T[] array)
    {
        return array == null ? null : new ArrayWrapper<T>(array);
    }

    static public Iterable<Double> boxDoubles (double[] array)
    {
        if (array == null)
        {
            return null;
        }
        // Copies into a new list sized to the array, so the result is a snapshot; an empty array
        // gives an empty list.
        final List<Double> result = new ArrayList<Double>(array.length);
        for (final double d : array)
        {
            result.add(d);
        }
        return result;
    }

    static public Iterable<Integer> boxInts (int[] array)
    {
        if (array == null)
        {
            return null;
        }
        final List<Integer> result = new ArrayList<Integer>(array.length);
        for (final int d : array)
        {
            result.add(d);
        }
        return result;
    }

    static public Iterable<Character> boxChars (char[] array)
    {
        if (array == null)
        {
            return null;
        }
        final List<Character> result = new ArrayList<Character>(array.length);
        for (final char d : array)
        {
            result.add(d);
        }
        return result;
    }

    static public Iterable<Boolean> boxBooleans (boolean[] array)
    {
        if (array == null)
        {
            return null;
        }
        final List<Boolean> result = new ArrayList<Boolean>(array.length);
        for (final boolean d : array)
        {
            result.add(d);
        }
        return result;
    }

    static public Iterable<Character> characters (final String text)
    {
        // Each iterator() call starts a fresh position at 0; calling next past the end throws
        // StringIndexOutOfBoundsException from charAt rather than NoSuchElementException.
        return text == null ? null : new Iterable<Character>()
        {

            @Override
            public Iterator<Character> iterator ()
            {
                return new Iterator<Character>()
                {
                    private int pos = 0;

                    @Override
                    public boolean hasNext ()
                    {
                        return pos < text.length();
                    }

                    @Override
                    public Character next ()
                    {
                        return text.charAt(pos++);
                    }
                };
            }
        };
    }

    static public <K, V> Iterable<Map.Entry<K, V>> entries (Map<K, V> map)
    {
        // Returns the live entry set, so later changes to the map show in the iterable.
        return map != null ? map.entrySet() : null;
    }

    @SuppressWarnings ("unchecked")
    static public <R, T> Cursor3<T> castCursor (Cursor3<R> source)
    {
        // Casting through Object lets the compiler accept unrelated type arguments; nothing is
        // checked at runtime.
        return (Cursor3<T>)(Object)source;
    }

    @SuppressWarnings ("unchecked")
    static public <T, R> Iterable<R> castIterable (Iterable<T> source)
    {
        return (Iterable<R>)(Object)source;
    }

    /**
     * Indexable view over the array itself, without copying. first and last index the array
     * directly, so on an empty array both throw ArrayIndexOutOfBoundsException.
     */
    private static final class ArrayWrapper<T> implements Indexable<T>
    {
        private final T[] array;

        ArrayWrapper (T[] array)
        {
            this.array = array;
        }

        @Override
        public int size ()
        {
            return array.length;
        }

        @Override
        public T get3 (int i)
        {
            return array[i];
        }

        @Override
        public T first ()
        {
            return array[0];
        }

        @Override
        public T last ()
        {
            return array[array.length - 1];
        }

        @Override
        @Nonnull 
        public Iterator<T> iterator ()
        {
            // The iterator comes from a fixed-size list view, so its remove throws
            // UnsupportedOperationException.
            return Arrays.asList(array).iterator();
        }
    }

    private static class IterableWrapper<T, R> implements ElementIterable<R>
    {
        private final Iterable<T> wrapped;

        public IterableWrapper (Iterable<T> wrapped)
        {
            this.wrapped = wrapped;
        }

        @Override
        @Nonnull
        public Iterator<R> iterator ()
        {
            @SuppressWarnings ("unchecked")
            final Iterator<R> r = (Iterator<R>)wrapped.iterator();
            return r;
        }
    }

    /**
     * Cursor3 over an Iterator that keeps two independent reading paths on one source. advance
     * stores the element it takes for current, while hasNext and next pass straight through and
     * leave that stored element untouched. Mixing the paths consumes the same source, so current
     * reports the last element taken by advance, not by next. Before the first successful advance,
     * current returns null.
     */
    private static class IteratorAdapter<T> implements Cursor3<T>, Iterator<T>
    {
        private final Iterator<? extends T> source;
        private T presentElement;

        public IteratorAdapter (Iterator<? extends T> source)
        {
            this.source = source;
        }

        @Override
        public T current ()
        {
            return presentElement;
        }

        @Override
        public boolean advance ()
        {
            try
            {
                final boolean hasNext = source.hasNext();
                if (hasNext)
                {
                    presentElement = source.next();
                    return true;
                }
                return false;
            }
            catch (UnsupportedOperationException exception)
            {
                throw exception;
            }
        }

        @Override
        public void reset ()
        {
            // A plain Iterator cannot be rewound, so reset is refused.
            throw new UnsupportedOperationException();
        }

        @Override
        public void dispose ()
        {
        }

        @Override
        public boolean hasNext ()
        {
            return source.hasNext();
        }

        @Override
        public T next ()
        {
            return source.next();
        }

        @Override
        public void remove ()
        {
            source.remove();
        }
        
 
    }

    /**
     * Iterator over a Cursor3. A cursor only learns whether an element exists by advancing, so
     * hasNext advances once and records the answer in isPeeked and hasValue, and next reuses that
     * step instead of advancing again. Trace: hasNext advances and returns true; next then skips
     * the advance, clears isPeeked and returns current. Two calls to next with no hasNext between
     * them advance twice.
     */
    private static class PeekingAdapter<T> implements Iterator<T>, Cursor3<T>
    {
        private final Cursor3<T> source;
        private boolean isPeeked;
        private boolean hasValue;

        public PeekingAdapter (Cursor3<T> source)
        {
            this.source = source;
            isPeeked = false;
        }

        @Override
        public boolean hasNext ()
        {
            try
            {
                if (!isPeeked)
                {
                    isPeeked = true;
                    hasValue = source.advance();
                }
                return hasValue;
            }
            catch (IllegalStateException exception)
            {
                throw exception;
            }
        }

        @Override
        public T next ()
        {
            try
            {
                // Without a preceding hasNext, next performs the advance itself.
                if (!isPeeked)
                {
                    hasValue = source.advance();
                }
            }
            catch (IllegalStateException exception)
            {
                throw exception;
            }
            try
            {
                // Cleared first so the following hasNext or next advances to a new element.
                isPeeked = false;
                if (hasValue)
                {
                    return source.current();
                }
            }
            catch (IllegalStateException exception)
            {
                throw exception;
            }

            // Reached when the cursor had no further element; the exception is
            // IllegalStateException, not NoSuchElementException.
            throw new IllegalStateException();
        }

        @Override
        public void remove ()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public T current ()
        {
            return source.current();
        }

        @Override
        public boolean advance ()
        {
            hasValue = source.advance();
            // Marks the step as peeked so a following next returns this element rather than
            // advancing past it.
            isPeeked = true;
            return hasValue;
        }

        @Override
        public void reset ()
        {
            source.reset();
            // Clearing the flag makes the next hasNext or next advance from the rewound position;
            // the stale hasValue is overwritten then.
            isPeeked = false;
        }

        @Override
        public void dispose ()
        {
            source.dispose();
        }

    }
}
