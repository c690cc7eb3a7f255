package com.syvoto.ylafc.layout2;

/** A partial implementation of a collection of binary options. */
public abstract class $A<T extends $A> extends Number {
    /** The options to wrap as a primitive integer. */
    private final int A_3;

    /** A cached string representation. */
    private String B;

    /**
     * Creates a new flags instance.
     * @param bits The flags to wrap.
     * @param name The initial string representation.
     */
    protected $A(final int bits, final String name) {
        // A null name is allowed; toString then computes the name on first use.
        this.A_3 = bits;
        this.B = name;
    }

    /** The options to wrap. */
    public final int A() {
        return this.A_3;
    }

    /**
     * Equivalent to {@link #A()}, as required by {@link Number#intValue()}.
     * @return {@link #A()}
     */
    @Override
    public int intValue() {
        return this.A();
    }

    /**
     * Equivalent to {@link #A()}, as required by {@link Number#longValue()}.
     * @return "({@link #A()} as long)"
     */
    @Override
    public long longValue() {
        return this.A();
    }

    /**
     * Equivalent to {@link #A()}, as required by {@link Number#floatValue()}.
     * @return "({@link #A()} as float)"
     */
    @Override
    public float floatValue() {
        return this.A();
    }

    /**
     * Equivalent to {@link #A()}, as required by {@link Number#doubleValue()}.
     * @return "({@link #A()} as double)"
     */
    @Override
    public double doubleValue() {
        return this.A();
    }

    /** Creates a new instance from a bit field. */
    protected abstract T A(final int bits);

    /** Returns a flags object containing the union of this value with another object, or an operand that already equals the result. */
    @SuppressWarnings("unchecked")
    public final T G(final T other) {
        // When the union equals an operand, that operand is returned and no object is created.
        // Example: 0b0101 | 0b0001 returns this, but 0b0100 | 0b0001 calls A(0b0101). Callers must
        // not rely on identity.
        int option = this.A();
        int mask = other.A();
        int result = option | mask;
        if (result == option) {
            return (T) this;
        } else if (result == mask) {
            return other;
        } else {
            return A(result);
        }
    }

    /** Returns a flags object containing the intersection of this value with another object, or an operand that already equals the result. */
    @SuppressWarnings("unchecked")
    public final T D(final T other) {
        // Example: 0b0110 & 0b0011 is 0b0010, which equals neither operand, so a new object is
        // created.
        int option = this.A();
        int mask = other.A();
        int result = option & mask;
        if (result == option) {
            return (T) this;
        } else if (result == mask) {
            return other;
        } else {
            return A(result);
        }
    }

    /** Returns a flags object containing the symmetric difference of this value with another object, or an operand that already equals the result. */
    @SuppressWarnings("unchecked")
    public final T B(final T other) {
        // XOR with 0 returns the other operand. XOR of two equal non-zero values gives 0, which
        // needs a new object.
        int option = this.A();
        int mask = other.A();
        int result = option ^ mask;
        if (result == option) {
            return (T) this;
        } else if (result == mask) {
            return other;
        } else {
            return A(result);
        }
    }

    /** Returns a flags object containing the logical negation of this value. */
    public final T D() {
        // Flips all 32 bits, including bits no defined value uses. For example, ~0b0001 is
        // 0xFFFFFFFE, which toString can only print as a number.
        return A(~this.A());
    }

    /** Returns true if this value is a superset of a given value.  */
    public final boolean C(final $A<T> other) {
        // Always true when other has no bits set.
        return (this.A_3 & other.A_3) == other.A_3;
    }

    /** Returns true if this value is not disjoint from a given value. */
    public final boolean A(final $A<T> other) {
        // Always false when either value has no bits set.
        return (this.A_3 & other.A_3) != 0;
    }

    /** Returns true if this value is disjoint with a given value. */
    public final boolean E(final $A<T> other) {
        // Always true when either value has no bits set.
        return (this.A_3 & other.A_3) == 0;
    }

    /** Returns a flags object containing the union of the given values, or the other value if one of them is null. */
    public static final <T extends $A<T>> T A(final T value1, final T value2) {
        // Returns null only when both arguments are null.
        return value1 == null ? value2
                : value2 == null ? value1
                : value1.G(value2);
    }

    /** Returns a flags object containing the intersection of the given values, or null if one of them is null. */
    public static final <T extends $A<T>> T B(final T value1, final T value2) {
        // Returns null if either argument is null.
        return value1 == null || value2 == null
                ? null
                : value1.D(value2);
    }

    /** Returns a flags object containing the symmetric difference of the given values. */
    public static final <T extends $A<T>> T C(final T value1, final T value2) {
        // Both arguments must be non-null; a null in either one throws a NullPointerException.
        return value1.B(value2);
    }

    /** Returns a flags object containing the logical negation of the given value. */
    public static final <T extends $A<T>> T F(final T value) {
        return value.D();
    }

    /** Checks the identity of the given objects, or if nonnull, whether they are equal. */
    public static final <T extends $A<T>> boolean D(final T value1, final T value2) {
        // Two nulls count as equal.
        return value1 == value2 || value1 != null && value1.equals(value2);
    }

    /** Checks whether the given objects are not equal. */
    public static final <T extends $A<T>> boolean E(final T value1, final T value2) {
        return !D(value1, value2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class must match, so two different subclasses holding the same bits are not
        // equal.
        if (obj == null || getClass() != obj.getClass())
            return false;

        $A that = ($A) obj;
        return this.A_3 == that.A_3;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal objects share both class and bits. Every instance
        // with zero bits hashes to 0.
        return this.A() * this.getClass().getName().hashCode();
    }

    /** The string representation. */
    @Override
    public String toString() {
        // The name is computed at most once per instance, unless two threads both see null at the
        // same time.
        if (B == null) {
            B = B();
        }
        return B;
    }

    /** Returns all defined values. */
    protected abstract T[] C();

    /** Lists the names of the defined values contained in this value, or the bits as a number if they do not cover it. */
    private String B() {
        // A defined value equal to all bits wins at once. Otherwise the contained non-zero values
        // are joined with ", " in the order C() returns them. Example with X=1 and Y=2: bits 3
        // give "X, Y", and bits 5 give "5". Zero bits with no zero-valued definition give an empty
        // result.
        final T[] defined = this.C();
        StringBuffer sb = new StringBuffer();
        int masked = 0;
        final int bits = this.A();
        for (final T bit : defined) {
            final int actual;
            if ((actual = bit.A()) == bits) {
                return bit.toString();
            } else if (actual != 0 && (actual & bits) == actual){
                if (sb.length() > 0) sb.append(", ");
                sb.append(bit.toString());
                masked |= actual;
            }
        }
        return masked == bits ? sb.toString() : Integer.toString(bits);
    }
}
