// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.application;

import java.io.File;

/** Tells where the host keeps its configuration. */
public interface CyApplicationConfiguration {

  /** The host's own configuration directory. */
  File getConfigurationDirectoryLocation();

  /** The configuration directory set aside for the app that owns the given class. */
  File getAppConfigurationDirectoryLocation(Class<?> appClass);
}
