/*
 * Maps service types to instances for getService. putService replaces any earlier instance for the
 * same type, and a type never put yields null.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.HashMap;
import java.util.Map;

class ServiceRegistry implements ServiceLocator {
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    @Override
    public <T> T getService(final Class<T> type) {
        return (T) services.get(type);
    }

    <T> void putService(final Class<T> type, final T instance) {
        services.put(type, instance);
    }
}
