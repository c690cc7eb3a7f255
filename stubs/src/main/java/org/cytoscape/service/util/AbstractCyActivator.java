// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Base of an app's bundle activator. Services go through the bundle context's service registry;
 * the ones registered here are unregistered again on stop.
 */
public abstract class AbstractCyActivator implements BundleActivator {
  private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

  @Override
  public void stop(BundleContext bc) throws Exception {
    synchronized (registrations) {
      for (ServiceRegistration<?> registration : registrations) {
        registration.unregister();
      }
      registrations.clear();
    }
  }

  /** The service registered under the given type, or null when there is none. */
  protected <S> S getService(BundleContext bc, Class<S> serviceClass) {
    return getService(bc, serviceClass, null);
  }

  /**
   * The first service registered under the given type whose properties match the filter (an
   * OSGi filter such as "(cyPropertyName=cytoscape3.props)"; null matches all), or null when
   * there is none.
   */
  protected <S> S getService(BundleContext bc, Class<S> serviceClass, String filter) {
    Collection<ServiceReference<S>> references;
    try {
      references = bc.getServiceReferences(serviceClass, filter);
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException("Bad service filter: " + filter, e);
    }
    for (ServiceReference<S> reference : references) {
      S service = bc.getService(reference);
      if (service != null) {
        return service;
      }
    }
    return null;
  }

  /** Registers the service under the given type with the given properties. */
  protected void registerService(BundleContext bc, Object service, Class<?> serviceClass,
      Properties props) {
    Hashtable<String, Object> dictionary = new Hashtable<>();
    for (String key : props.stringPropertyNames()) {
      dictionary.put(key, props.getProperty(key));
    }
    ServiceRegistration<?> registration =
        bc.registerService(serviceClass.getName(), service, dictionary);
    synchronized (registrations) {
      registrations.add(registration);
    }
  }
}
