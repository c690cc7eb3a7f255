/*
 * Starts the bundle in two stages: start passes the license text on and queues startImpl on the
 * AWT event thread. There, services are gathered into a ServiceRegistry, a SettingsStore is loaded
 * and registered for shutdown, and a help action is registered. Layout task factories are
 * registered only once the acceptance flag read from the store's properties is true, possibly
 * after asking the user. The same registry goes to the help action and to every layout factory, so
 * they all see the services collected here.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.util.ResourceContext;

import java.awt.EventQueue;
import java.io.File;
import java.util.Dictionary;
import java.util.Properties;

import org.cytoscape.application.CyApplicationConfiguration;
import org.cytoscape.application.events.CyShutdownListener;
import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.property.CyProperty;
import org.cytoscape.service.util.AbstractCyActivator;
import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.undo.UndoSupport;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class CyActivator extends AbstractCyActivator {

  /**
   * These are the fallbacks getBundleHeader uses when the bundle manifest lacks the matching
   * header.
   */
  private static final String defaultBundleName = "yFiles Layout Algorithms";
  private static final String defaultSymbolicName = "com.syvoto.cytoscape.contrib.yfiles-layout-algorithms";

  /**
   * registerLayoutActions checks this after each registration, and any non-zero value ends that
   * loop early.
   */
  public static int guard;

  public void start(BundleContext bundleContext) throws Exception {
    // hands the license text to the layout library before anything else runs
    ResourceContext.INSTANCE.setName(ResourceIo.readLicense(this.getClass()));
    // startImpl runs later on the AWT event dispatch thread, so start returns before any service
    // here is registered.
    Runnable runnable = new StartupRunnable(this, bundleContext);
    EventQueue.invokeLater(runnable);
  }

  void startImpl(BundleContext bundleContext) {
    HelpLink helpLink = new HelpLink(
        getBundleHeader(bundleContext.getBundle(), "Bundle-Name", defaultBundleName),
        getBundleHeader(bundleContext.getBundle(), "Bundle-SymbolicName", defaultSymbolicName),
        getBundleHeader(bundleContext.getBundle(), "Bundle-Version", "0.0.0"));
    // These are Cytoscape's main properties. extractProperties turns a missing service or null
    // content into an empty Properties, so later code never gets null.
    Properties appProps = extractProperties(
        (CyProperty<Properties>) getService(bundleContext, CyProperty.class,
            "(cyPropertyName=cytoscape3.props)"));
    ServiceRegistry serviceRegistry = new ServiceRegistry();
    serviceRegistry.putService(CySwingApplication.class,
        getService(bundleContext, CySwingApplication.class));
    serviceRegistry.putService(BendFactory.class, getService(bundleContext, BendFactory.class));
    serviceRegistry.putService(HelpLink.class, helpLink);
    serviceRegistry.putService(HandleFactory.class, getService(bundleContext, HandleFactory.class));
    serviceRegistry.putService(PropertyLookup.class, new PropertyLookup(this.getClass()));
    serviceRegistry.putService(OpenBrowser.class, getService(bundleContext, OpenBrowser.class));
    serviceRegistry.putService(UsageStatistics.class, UsageStatistics.create(appProps));
    serviceRegistry.putService(UndoSupport.class, getService(bundleContext, UndoSupport.class));

    // The directory comes from resolveSettingsFile. newInstance reads the properties file at once
    // and may move the acceptance flag out of appProps, so it has to run before LicenseSettings
    // reads store.getProperties().
    SettingsStore store = SettingsStore.newInstance(
        resolveSettingsFile(
            getService(bundleContext, CyApplicationConfiguration.class),
            helpLink), appProps,
        serviceRegistry.getService(UsageStatistics.class));
    store.readStatisticsInBackground(); // reads and prepares its UsageStatistics *asynchronously*
    // As a shutdown listener the store writes its properties and statistics back when Cytoscape
    // exits.
    registerServiceWithoutProperties(bundleContext, store, CyShutdownListener.class);
    registerServiceWithoutProperties(bundleContext, new HelpAction(serviceRegistry), CyAction.class);

    // LicenseSettings gets the store's own Properties object, so whatever it changes there is what
    // the store writes at shutdown.
    LicenseSettings settings = new LicenseSettings(serviceRegistry, store.getProperties());
    try {
      // Acceptance is checked twice: first to decide whether to ask, then again because the
      // request may leave it unaccepted.
      if (!settings.isAccepted()) {
        LicenseHandling.requestAcceptance(settings);
      }
    } catch (Exception x) {
      throw x;
    }
    try {
      if (!settings.isAccepted()) {
        // returning here if the license is not accepted and thus do not register the layout algorithms
        return;
      }
    } catch (Exception x) {
      throw x;
    }

    registerLayoutActions(bundleContext, serviceRegistry);

    // This runs only after the layouts are registered, and an exception from handleAccepted is
    // dropped, so the registration stands either way.
    try {
      LicenseHandling.handleAccepted(settings);
    } catch (Exception e) {
    }
  }

  /**
   * Registers one LayoutTaskFactory per LayoutKind as a CyLayoutAlgorithm service, each with a
   * menuGravity string that sets its menu position.
   */
  private void registerLayoutActions(BundleContext bundleContext, ServiceLocator serviceLocator) {
    Class layoutAlgorithmClass = CyLayoutAlgorithm.class;
    LayoutKind[] layoutKindValues = LayoutKind.values();
    int i = 0;
    while (i < layoutKindValues.length) {
      LayoutKind layoutKind = layoutKindValues[i];
      // Each kind gets its 1-based index, except REMOVE_OVERLAPS, which gets length+1 so it sorts
      // after all others. Single digits are zero-padded: index 1 gives "666.01" rather than
      // "666.1", which read as a number would equal index 10's "666.10".
      String ti = Integer.toString(LayoutKind.REMOVE_OVERLAPS == layoutKind ? layoutKindValues.length + 1 : i + 1);
      String gravity = "666." + (ti.length() > 1 ? ti : "0" + ti);
      Properties props = new Properties();
      props.setProperty("menuGravity", gravity);
      registerService(bundleContext, new LayoutTaskFactory(layoutKind, serviceLocator),
          layoutAlgorithmClass, props);
      if (guard == 0) {
        i++;
      } else {
        return;
      }
    }
  }

  private void registerServiceWithoutProperties(BundleContext bundleContext, Object svc, Class<?> ifaceClass) {
    registerService(bundleContext, svc, ifaceClass, new Properties());
  }

  /**
   * Prefers the parent of this app's own configuration directory and falls back to Cytoscape's
   * configuration directory; in both cases the child is named by helpLink.description.
   * SettingsStore.newInstance receives the result as the directory that holds its files.
   */
  private java.io.File resolveSettingsFile(CyApplicationConfiguration appConfig,
      HelpLink helpLink) {
    java.io.File bundledir = appConfig.getAppConfigurationDirectoryLocation(this.getClass());
    if (bundledir != null) {
      java.io.File appsdir = bundledir.getParentFile();
      if (appsdir != null) {
        return new java.io.File(appsdir, helpLink.description);
      }
    }
    java.io.File cydir = appConfig.getConfigurationDirectoryLocation();
    return new java.io.File(cydir, helpLink.description);
  }

  /**
   * Returns defaultValue when the bundle or its headers are null, or when the header is absent or
   * not a String.
   */
  private static String getBundleHeader(Bundle bundle, String headerKey, String defaultValue) {
    if (bundle != null) {
      Dictionary headers = bundle.getHeaders();
      if (headers != null) {
        Object value = headers.get(headerKey);
        if (value instanceof String) {
          return (String) value;
        }
      }
    }
    return defaultValue;
  }

  private static Properties extractProperties(CyProperty<Properties> propsService) {
    if (propsService == null) {
      return new Properties();
    } else {
      Properties props = propsService.getProperties();
      return props == null ? new Properties() : props;
    }
  }

  /**
   * Carries the activator and context onto the event thread for startImpl.
   */
  private static final class StartupRunnable implements Runnable {
    final CyActivator activator;
    final BundleContext bundleContext;

    StartupRunnable(CyActivator activator, BundleContext bundleContext) {
      this.activator = activator;
      this.bundleContext = bundleContext;
    }

    public void run() {
      activator.startImpl(bundleContext);
    }
  }
}
