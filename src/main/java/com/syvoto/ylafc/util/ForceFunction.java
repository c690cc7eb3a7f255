package com.syvoto.ylafc.util;

/**
 * Base of a multicast function: either a single entry (a listener with the sender and owner it was
 * registered for) or a flat list of single entries. Invoking it invokes every listener in order.
 * Subclasses supply the typed arrays and the way to wrap a list of entries.
 *
 * @param <TSelf>     the concrete multicast type
 * @param <TListener> the listener type
 */
@ApiMarker
public abstract class ForceFunction<TSelf extends ForceFunction<TSelf, TListener>, TListener> {
    private final Object sender;
    private final Object owner;
    final TListener listener;

    /** The single entries of a list; null for a single entry. */
    final TSelf[] items;

    /**
     * A single entry for the given listener.
     */
    protected ForceFunction(final Object sender, final Object owner, final TListener listener) {
        this.sender = sender;
        this.owner = owner;
        this.listener = listener;
        this.items = null;
    }

    /**
     * A list of the given entries; entries that are lists themselves are flattened into it.
     */
    protected ForceFunction(final TSelf[] items) {
        this.sender = null;
        this.owner = null;
        this.listener = null;

        int count = 0;
        for (TSelf item : items) {
            if (item != null) {
                count += item.items != null ? item.items.length : 1;
            }
        }
        this.items = newArray(count);
        int i = 0;
        for (TSelf item : items) {
            if (item == null) {
                continue;
            }
            if (item.items != null) {
                for (TSelf single : item.items) {
                    this.items[i++] = single;
                }
            } else {
                this.items[i++] = item;
            }
        }
    }

    /** A typed array of entries. */
    protected abstract TSelf[] newArray(int size);

    /** A typed array of listeners. */
    protected abstract TListener[] newListenerArray(int size);

    /** A new multicast holding the given entries. */
    protected abstract TSelf wrap(TSelf[] items);

    /** Invokes one listener with the given arguments. */
    protected abstract Object invoke(TListener listener, Object... args);

    /**
     * The listeners of this function in invocation order.
     */
    protected final TListener[] getListeners() {
        if (items == null) {
            TListener[] result = newListenerArray(1);
            result[0] = listener;
            return result;
        }
        TListener[] result = newListenerArray(items.length);
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i].listener;
        }
        return result;
    }

    /**
     * Invokes every listener with the given arguments, in order, and returns the result of the last.
     */
    protected final Object invoke(final Object... args) {
        Object result = null;
        for (TListener l : getListeners()) {
            result = invoke(l, args);
        }
        return result;
    }

    /**
     * A multicast that invokes the listeners of this function and then those of the given one.
     */
    @SuppressWarnings("unchecked")
    public final TSelf combine(final TSelf other) {
        if (other == null) {
            return (TSelf) this;
        }
        TSelf[] pair = newArray(2);
        pair[0] = (TSelf) this;
        pair[1] = other;
        return wrap(pair);
    }
}
