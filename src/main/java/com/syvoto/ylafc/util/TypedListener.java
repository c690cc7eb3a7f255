package com.syvoto.ylafc.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Define a listener for the specific event type.
 *
 * @param <T> event type
 */
public interface TypedListener<T extends EventObject>
    extends EventListener {
    /**
     * Called when an event is fired.
     */
    void handle(T param);

    /**
     * Listener that can dynamically manage
     * (add/remove/invoke) an internal set of listeners
     *
     * @param <T> event type
     */
    @SuppressWarnings({"MarkerInterface", "VariadicMethodOverloadWithoutVarargs"})
    @ApiMarker
    final class MulticastListener<T extends EventObject>
        extends ForceFunction<MulticastListener<T>, TypedListener<T>> implements TypedListener<T> {


        @SuppressWarnings("unchecked")
        public MulticastListener(final Object sender, final Object owner, final TypedListener<T> listener) {
            super(sender, owner, listener);
        }

        private MulticastListener(final MulticastListener<T>[] items) {
            super(items);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected MulticastListener<T>[] newArray(final int size) {
            // Generic arrays cannot be created directly, so the subclass supplies typed arrays to
            // the base class.
            return new MulticastListener[size];
        }

        @Override
        @SuppressWarnings("unchecked")
        protected TypedListener<T>[] newListenerArray(final int size) {
            return new TypedListener[size];
        }

        @Override
        protected MulticastListener<T> wrap(final MulticastListener<T>[] items) {
            return new MulticastListener<>(items);
        }

        @Override
        @ApiMarker
        public void handle(final T param) {
            // The event is packed as the sole element of args; invoke below unpacks it.
            invoke(new Object[]{param});
        }

        @Override
        protected Object invoke(final TypedListener<T> listener, final Object... args) {
            // The unchecked cast holds because args[0] is the param that handle packed.
            listener.handle((T) args[0]);
            return null;
        }

        /**
         * Coerces the given listener instance to be a {@link MulticastListener} instance, if necessary.
         *
         * @param listener listener
         * @return listener as a {@link MulticastListener} instance
         */
        @ApiMarker
        public static <T extends EventObject> MulticastListener<T> of(final TypedListener<T> listener) {
            // Null is returned as null and an existing MulticastListener as itself. Anything else
            // is wrapped, with the listener also used as sender and a null owner.
            return listener instanceof MulticastListener || null == listener ? (MulticastListener<T>) listener :
                    new MulticastListener<>(listener, null, listener);
        }
    }
}
