// Part of the example host for the stand-in Cytoscape API (not the real host).
package example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The host's service registry, seen by the plug-in as its OSGi bundle context. It has no bundle
 * (so no bundle headers) unless one is set, and serves the service calls only: register, look up
 * with a filter, get.
 */
final class HostContext implements InvocationHandler {
  private final List<Registration> registrations = new ArrayList<>();
  private long nextId = 1;

  /** The plug-in's bundle, as getBundle() gives it; null unless set. */
  Bundle bundle;

  final BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(
      BundleContext.class.getClassLoader(), new Class<?>[] {BundleContext.class}, this);

  /** Registers a host service under the given type, with key-value pairs as its properties. */
  <S> void register(Class<S> type, S service, String... keyValues) {
    Hashtable<String, Object> props = new Hashtable<>();
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      props.put(keyValues[i], keyValues[i + 1]);
    }
    register(new String[] {type.getName()}, service, props);
  }

  /** The services registered under the given type, oldest first. */
  synchronized <S> List<S> services(Class<S> type) {
    List<S> result = new ArrayList<>();
    for (Registration r : registrations) {
      if (r.offers(type.getName())) {
        result.add(type.cast(r.service));
      }
    }
    return result;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws InvalidSyntaxException {
    switch (method.getName()) {
      case "getBundle":
        if (args == null) {
          return bundle; // unless set, the plug-in runs outside any bundle here
        }
        break;
      case "getProperty":
        return System.getProperty((String) args[0]);
      case "registerService":
        String[] names = args[0] instanceof String[] ? (String[]) args[0]
            : new String[] {args[0] instanceof Class ? ((Class<?>) args[0]).getName() : (String) args[0]};
        return register(names, args[1], (Dictionary<?, ?>) args[2]);
      case "getServiceReferences":
      case "getServiceReference":
        String name = args[0] instanceof Class ? ((Class<?>) args[0]).getName() : (String) args[0];
        List<Registration> found = find(name, args.length > 1 ? (String) args[1] : null);
        if (method.getName().equals("getServiceReference")) {
          return found.isEmpty() ? null : found.get(0);
        }
        if (method.getReturnType().isArray()) {
          return found.isEmpty() ? null : found.toArray(new ServiceReference<?>[0]);
        }
        return found;
      case "getService":
        return ((Registration) args[0]).service;
      case "ungetService":
        return Boolean.TRUE;
      case "equals":
        return proxy == args[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      case "toString":
        return "example host context";
      default:
        break;
    }
    throw new UnsupportedOperationException("The example host does not offer " + method);
  }

  private synchronized Registration register(String[] names, Object service,
      Dictionary<?, ?> props) {
    Hashtable<String, Object> copy = new Hashtable<>();
    if (props != null) {
      for (Object key : java.util.Collections.list(props.keys())) {
        copy.put((String) key, props.get(key));
      }
    }
    copy.put(Constants.OBJECTCLASS, names);
    copy.put(Constants.SERVICE_ID, nextId++);
    Registration registration = new Registration(service, copy);
    registrations.add(registration);
    return registration;
  }

  private synchronized List<Registration> find(String name, String filter)
      throws InvalidSyntaxException {
    Filter f = filter == null ? null : FrameworkUtil.createFilter(filter);
    List<Registration> result = new ArrayList<>();
    for (Registration r : registrations) {
      if (r.offers(name) && (f == null || f.match(r.props))) {
        result.add(r);
      }
    }
    return result;
  }

  /** One registered service: its own reference and registration. */
  private final class Registration implements ServiceReference<Object>,
      ServiceRegistration<Object> {
    final Object service;
    Hashtable<String, Object> props;

    Registration(Object service, Hashtable<String, Object> props) {
      this.service = service;
      this.props = props;
    }

    boolean offers(String name) {
      for (String n : (String[]) props.get(Constants.OBJECTCLASS)) {
        if (n.equals(name)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Object getProperty(String key) {
      return props.get(key);
    }

    @Override
    public String[] getPropertyKeys() {
      return props.keySet().toArray(new String[0]);
    }

    @Override
    public Dictionary<String, Object> getProperties() {
      return new Hashtable<>(props);
    }

    @Override
    public Bundle getBundle() {
      return null; // registered by the host or by the bundle-less plug-in
    }

    @Override
    public Bundle[] getUsingBundles() {
      return null; // no bundles here
    }

    @Override
    public boolean isAssignableTo(Bundle bundle, String className) {
      return true; // one class loader for all
    }

    @Override
    public int compareTo(Object other) {
      // the older service (lower id) ranks higher
      return Long.compare((Long) ((Registration) other).props.get(Constants.SERVICE_ID),
          (Long) props.get(Constants.SERVICE_ID));
    }

    @Override
    public <A> A adapt(Class<A> type) {
      return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public ServiceReference<Object> getReference() {
      return this;
    }

    @Override
    public void setProperties(Dictionary<String, ?> properties) {
      synchronized (HostContext.this) {
        Hashtable<String, Object> copy = new Hashtable<>();
        for (String key : java.util.Collections.list(properties.keys())) {
          copy.put(key, properties.get(key));
        }
        copy.put(Constants.OBJECTCLASS, props.get(Constants.OBJECTCLASS));
        copy.put(Constants.SERVICE_ID, props.get(Constants.SERVICE_ID));
        props = copy;
      }
    }

    @Override
    public void unregister() {
      synchronized (HostContext.this) {
        registrations.remove(this);
      }
    }
  }
}
