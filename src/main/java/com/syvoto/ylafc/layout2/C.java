package com.syvoto.ylafc.layout2;

/** A mutable holder of a {@code short} value. */
@Deprecated
@GA
public final class C implements eA<Short> {
    /** The referenced instance. */
    public short I;

    public C() { }

    /** Wraps the given value. */
    public C(final short value) {
        this.I = value;
    }

    /** Retrieves the wrapped {@link #I}. */
    public @Override Short A() {
        return (short) this.I;
    }

    /** Assigns {@link #I} to wrap. */
    public @Override void A(final Short value) {
        // A null Short throws a NullPointerException on unboxing.
        this.I = value;
    }
}
