package example;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;

import org.cytoscape.application.CyApplicationConfiguration;
import org.cytoscape.property.CyProperty;
import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.undo.UndoSupport;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The example host's registry with the services ExampleHost registers (but no main frame: tests
 * run headless) and a bundle with the given headers, opened to the plug-in's tests (test helper).
 */
public final class StandInHost {
  private final HostContext host = new HostContext();
  /** The addresses the browser stand-in was asked to open, in order. */
  public final List<String> opened = new ArrayList<>();
  /** Configuration folders under FOLDER/CytoscapeConfiguration, as in ExampleHost. */
  public final CyApplicationConfiguration configuration;

  public StandInHost(Path folder, Dictionary<String, String> headers) {
    File configDir = folder.resolve("CytoscapeConfiguration").toFile();
    Properties props = new Properties();
    CyProperty<Properties> cyProps = () -> props;
    host.register(CyProperty.class, cyProps, "cyPropertyName", "cytoscape3.props");
    configuration = new CyApplicationConfiguration() {
      public File getConfigurationDirectoryLocation() {
        return configDir;
      }

      public File getAppConfigurationDirectoryLocation(Class<?> appClass) {
        return new File(new File(configDir, "app-data"), appClass.getName());
      }
    };
    host.register(CyApplicationConfiguration.class, configuration);
    host.register(OpenBrowser.class, opened::add);
    host.register(BendFactory.class, StandInViews.BENDS);
    host.register(HandleFactory.class, StandInViews.HANDLES);
    host.register(UndoSupport.class, edit -> { });
    host.bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(),
        new Class<?>[] {Bundle.class}, (proxy, method, args) -> {
          if (method.getName().equals("getHeaders") && args == null) {
            return headers;
          }
          throw new UnsupportedOperationException("The stand-in bundle does not offer " + method);
        });
  }

  public BundleContext bundleContext() {
    return host.bundleContext;
  }

  /** The services registered under the given type, oldest first. */
  public <S> List<S> services(Class<S> type) {
    return host.services(type);
  }
}
