package com.syvoto.ylafc.layout2;

/** A partial implementation of a collection of binary options. */
public abstract class AbstractFlags<T extends AbstractFlags> extends Number {
    /** The options to wrap as a primitive integer. */
    private final int bits;

    /** A cached string representation. */
    private String name;

    /**
     * Creates a new flags instance.
     * @param bits The flags to wrap.
     * @param name The initial string representation.
     */
    protected AbstractFlags(final int bits, final String name) {
        // A null name is allowed; toString then computes the name on first use.
        this.bits = bits;
        this.name = name;
    }

    /** The options to wrap. */
    public final int getBits() {
        return this.bits;
    }

    /**
     * Equivalent to {@link #getBits()}, as required by {@link Number#intValue()}.
     * @return {@link #getBits()}
     */
    @Override
    public int intValue() {
        return this.getBits();
    }

    /**
     * Equivalent to {@link #getBits()}, as required by {@link Number#longValue()}.
     * @return "({@link #getBits()} as long)"
     */
    @Override
    public long longValue() {
        return this.getBits();
    }

    /**
     * Equivalent to {@link #getBits()}, as required by {@link Number#floatValue()}.
     * @return "({@link #getBits()} as float)"
     */
    @Override
    public float floatValue() {
        return this.getBits();
    }

    /**
     * Equivalent to {@link #getBits()}, as required by {@link Number#doubleValue()}.
     * @return "({@link #getBits()} as double)"
     */
    @Override
    public double doubleValue() {
        return this.getBits();
    }

    /** Creates a new instance from a bit field. */
    protected abstract T fromBits(final int bits);

    /** Returns a flags object containing the union of this value with another object, or an operand that already equals the result. */
    @SuppressWarnings("unchecked")
    public final T or(final T other) {
        // When the union equals an operand, that operand is returned and no object is created.
        // Example: 0b0101 | 0b0001 returns this, but 0b0100 | 0b0001 calls fromBits(0b0101). Callers must
        // not rely on identity.
        int option = this.getBits();
        int mask = other.getBits();
        int result = option | mask;
        if (result == option) {
            return (T) this;
        } else if (result == mask) {
            return other;
        } else {
            return fromBits(result);
        }
    }

    /** Returns a flags object containing the intersection of this value with another object, or an operand that already equals the result. */
    @SuppressWarnings("unchecked")
    public final T and(final T other) {
        // Example: 0b0110 & 0b0011 is 0b0010, which equals neither operand, so a new object is
        // created.
        int option = this.getBits();
        int mask = other.getBits();
        int result = option & mask;
        if (result == option) {
            return (T) this;
        } else if (result == mask) {
            return other;
        } else {
            return fromBits(result);
        }
    }

    /** Returns a flags object containing the symmetric difference of this value with another object, or an operand that already equals the result. */
    @SuppressWarnings("unchecked")
    public final T xor(final T other) {
        // XOR with 0 returns the other operand. XOR of two equal non-zero values gives 0, which
        // needs a new object.
        int option = this.getBits();
        int mask = other.getBits();
        int result = option ^ mask;
        if (result == option) {
            return (T) this;
        } else if (result == mask) {
            return other;
        } else {
            return fromBits(result);
        }
    }

    /** Returns a flags object containing the logical negation of this value. */
    public final T not() {
        // Flips all 32 bits, including bits no defined value uses. For example, ~0b0001 is
        // 0xFFFFFFFE, which toString can only print as a number.
        return fromBits(~this.getBits());
    }

    /** Returns true if this value is a superset of a given value.  */
    public final boolean includes(final AbstractFlags<T> other) {
        // Always true when other has no bits set.
        return (this.bits & other.bits) == other.bits;
    }

    /** Returns true if this value is not disjoint from a given value. */
    public final boolean intersects(final AbstractFlags<T> other) {
        // Always false when either value has no bits set.
        return (this.bits & other.bits) != 0;
    }

    /** Returns true if this value is disjoint with a given value. */
    public final boolean isDisjoint(final AbstractFlags<T> other) {
        // Always true when either value has no bits set.
        return (this.bits & other.bits) == 0;
    }

    /** Returns a flags object containing the union of the given values, or the other value if one of them is null. */
    public static final <T extends AbstractFlags<T>> T unionOf(final T value1, final T value2) {
        // Returns null only when both arguments are null.
        return value1 == null ? value2
                : value2 == null ? value1
                : value1.or(value2);
    }

    /** Returns a flags object containing the intersection of the given values, or null if one of them is null. */
    public static final <T extends AbstractFlags<T>> T intersectionOf(final T value1, final T value2) {
        // Returns null if either argument is null.
        return value1 == null || value2 == null
                ? null
                : value1.and(value2);
    }

    /** Returns a flags object containing the symmetric difference of the given values. */
    public static final <T extends AbstractFlags<T>> T symmetricDifferenceOf(final T value1, final T value2) {
        // Both arguments must be non-null; a null in either one throws a NullPointerException.
        return value1.xor(value2);
    }

    /** Returns a flags object containing the logical negation of the given value. */
    public static final <T extends AbstractFlags<T>> T negationOf(final T value) {
        return value.not();
    }

    /** Checks the identity of the given objects, or if nonnull, whether they are equal. */
    public static final <T extends AbstractFlags<T>> boolean areEqual(final T value1, final T value2) {
        // Two nulls count as equal.
        return value1 == value2 || value1 != null && value1.equals(value2);
    }

    /** Checks whether the given objects are not equal. */
    public static final <T extends AbstractFlags<T>> boolean areNotEqual(final T value1, final T value2) {
        return !areEqual(value1, value2);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The exact class must match, so two different subclasses holding the same bits are not
        // equal.
        if (obj == null || getClass() != obj.getClass())
            return false;

        AbstractFlags that = (AbstractFlags) obj;
        return this.bits == that.bits;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal objects share both class and bits. Every instance
        // with zero bits hashes to 0.
        return this.getBits() * this.getClass().getName().hashCode();
    }

    /** The string representation. */
    @Override
    public String toString() {
        // The name is computed at most once per instance, unless two threads both see null at the
        // same time.
        if (name == null) {
            name = computeName();
        }
        return name;
    }

    /** Returns all defined values. */
    protected abstract T[] allValues();

    /** Lists the names of the defined values contained in this value, or the bits as a number if they do not cover it. */
    private String computeName() {
        // A defined value equal to all bits wins at once. Otherwise the contained non-zero values
        // are joined with ", " in the order allValues() returns them. Example with X=1 and Y=2: bits 3
        // give "X, Y", and bits 5 give "5". Zero bits with no zero-valued definition give an empty
        // result.
        final T[] defined = this.allValues();
        StringBuffer sb = new StringBuffer();
        int masked = 0;
        final int bits = this.getBits();
        for (final T bit : defined) {
            final int actual;
            if ((actual = bit.getBits()) == bits) {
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
