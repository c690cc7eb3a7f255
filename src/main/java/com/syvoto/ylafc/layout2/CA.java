package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;

/**
 * Wraps arrays, indexed by the index of a graph item, in {@link mA} instances.
 */
@Deprecated
@GA
public final class CA {

    /** Not to be instantiated. */
    private CA() { }

    /**
     * Wraps an array to provide access to the elements associated with nodes.
     * @param array The element collection.
     * @param <V> The type of elements contained in the collection.
     * @return A wrapped {@link mA} instance.
     */
    @Nonnull
    public static <V> mA<com.syvoto.ylafc.C.L.R, V> A(@Nonnull final V[] array) {
        // The array is kept, not copied, so writes through the map change the caller's array.
        return new _A<V>(array);
    }

    /**
     * Wraps an array to provide access to the elements associated with edges.
     * @param array The element collection.
     * @param <V> The type of elements contained in the collection.
     * @return A wrapped {@link mA} instance.
     */
    @Nonnull
    public static <V> mA<com.syvoto.ylafc.C.L.C, V> B(@Nonnull final V[] array) {
        // The array is kept, not copied, and is indexed by the value of S() on each edge.
        return new _B<V>(array);
    }

    private final static class _B<V> implements mA<com.syvoto.ylafc.C.L.C, V> {
        private final V[] G;

        _B(final V[] array) { this.G = array; }

        @Override @SuppressWarnings("all")
        public final V B(final com.syvoto.ylafc.C.L.C key) {
            try {
                // Only a NullPointerException is translated. An index outside the array throws
                // ArrayIndexOutOfBoundsException unchanged.
                return G[key.S()];
            } catch (NullPointerException e1) {
                // The null check has to come first, because key.d() on a null key would throw
                // again.
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                }
                if (key.d() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                // Reached when neither a null key nor a detached key explains the exception.
                throw new UnsupportedOperationException("Cannot get Object from this type of Map!");
            }
        }

        @Override @SuppressWarnings("all")
        public final void A(final com.syvoto.ylafc.C.L.C edge, final V value) {
            try {
                G[edge.S()] = value;
            } catch (NullPointerException e1) {
                if (edge == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                }
                if (edge.d() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set Object in this type of Map!");
            }
        }
    }

    private final static class _A<V> implements mA<com.syvoto.ylafc.C.L.R, V> {
        private final V[] F;

        public _A(final V[] array) { this.F = array; }

        @Override @SuppressWarnings("all")
        public final V B(final com.syvoto.ylafc.C.L.R key) {
            try {
                // Same scheme as for edges, but with the index from t() and the membership check
                // through £().
                return F[key.t()];
            } catch (NullPointerException e1) {
                if (key == null) {
                    throw new IllegalArgumentException("Argument must be non-null.");
                }
                if (key.£() == null) {
                    throw new IllegalArgumentException("Argument is not in graph");
                }
                throw new UnsupportedOperationException("Cannot get Object from this type of Map!");
            }
        }

        @Override @SuppressWarnings("all")
        public final void A(final com.syvoto.ylafc.C.L.R node, final V value) {
            try {
                F[node.t()] = value;
            } catch (NullPointerException e1) {
                if (node == null) {
                    throw new IllegalArgumentException("Key must be non-null.");
                }
                if (node.£() == null) {
                    throw new IllegalArgumentException("Key is not in graph");
                }
                throw new UnsupportedOperationException("Cannot set Object in this type of Map!");
            }
        }
    }
}
