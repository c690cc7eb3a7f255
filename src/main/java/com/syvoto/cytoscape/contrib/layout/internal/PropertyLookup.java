/*
 * Loads the properties resource tied to the owner class on the first getProperty call, then
 * answers later lookups from that cached set under a lock.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.Properties;

class PropertyLookup {
    final Class<?> owner;
    private Properties properties;

    PropertyLookup(final Class<?> owner) {
        this.owner = owner;
    }
    
    synchronized String getProperty(final String key) {
        if (properties == null) {
            properties = ResourceIo.loadProperties(owner);
        }
        return properties.getProperty(key);
    }
}
