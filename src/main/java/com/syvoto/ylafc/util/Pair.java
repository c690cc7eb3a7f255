package com.syvoto.ylafc.util;

import java.util.Objects;

/**
 * A utility class that makes return of two values in functions easier.
 */
@Deprecated
@ApiMarker
public class Pair<T1, T2> {
    /**
     * Both values are fixed at construction, so equals and hashCode stay stable while the
     * components themselves do not change.
     */
    private final T1 first;
    private final T2 second;

    /**
     * Creates a new instance, initializing it with the given values.
     *
     * @param first  the initial value for {@link Pair#getFirst() first}
     * @param second the initial value for {@link Pair#getSecond() second}
     */
    public Pair(final T1 first, final T2 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * A convenience factory method for creating a new instance, initializing it with the given values.
     */
    public static <T1, T2> Pair<T1, T2> of(final T1 first, final T2 second) {
        return new Pair<>(first, second);
    }

    /**
     * The first value.
     */
    public T1 getFirst() {
        return first;
    }

    /**
     * The second value.
     */
    public T2 getSecond() {
        return second;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain Pair with the same
        // values, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Pair<?, ?> pair = (Pair<?, ?>) o;
        // Null components are allowed; Objects.equals and Objects.hash accept null.
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
