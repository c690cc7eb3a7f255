package com.syvoto.cytoscape.contrib.layout.internal;

import static org.junit.jupiter.api.Assertions.*;

import example.StandInHost;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.cytoscape.application.events.CyShutdownEvent;
import org.cytoscape.application.swing.CyAction;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;

/**
 * The start and the help action on the example host's stand-in, with the licence acceptance
 * stored as the plug-in stores it once the user has clicked Accept (so no dialog shows).
 */
@Timeout(60)
class CyActivatorTest {
  private static final String NAME = "Layouts under test"; // the stand-in bundle's headers
  private static final String SYMBOLIC_NAME = "test.layouts";
  private static final String VERSION = "9.8.7.test";

  @TempDir
  Path dir;

  private StandInHost start() throws Exception {
    Hashtable<String, String> headers = new Hashtable<>();
    headers.put(Constants.BUNDLE_NAME, NAME);
    headers.put(Constants.BUNDLE_SYMBOLICNAME, SYMBOLIC_NAME);
    headers.put(Constants.BUNDLE_VERSION, VERSION);
    StandInHost host = new StandInHost(dir, headers);
    // Accept records the acceptance in the settings store's properties, which the store writes at
    // shutdown into the folder CyActivator names after the bundle, beside the app's own folder.
    File settingsDir = new File(host.configuration
        .getAppConfigurationDirectoryLocation(CyActivator.class).getParentFile(), SYMBOLIC_NAME);
    SettingsStore store = SettingsStore.newInstance(settingsDir, new Properties(),
        UsageStatistics.create(new Properties()));
    new LicenseSettings(new ServiceRegistry(), store.getProperties()).setAccepted(true);
    store.handleEvent(new CyShutdownEvent());

    new CyActivator().start(host.bundleContext());
    EventQueue.invokeAndWait(() -> { }); // the rest of the start runs on the event thread
    return host;
  }

  private static List<String> names(List<CyAction> actions) {
    List<String> names = new ArrayList<>();
    actions.forEach(action -> names.add(action.getName()));
    return names;
  }

  @Test
  void startRegistersEachLayoutKindWithItsIdAndNameAndTheHelpAction() throws Exception {
    StandInHost host = start();
    List<String> expected = new ArrayList<>();
    for (LayoutKind kind : LayoutKind.values()) {
      expected.add(kind.getAlgorithmId() + " / " + kind.getDisplayName());
    }
    List<String> registered = new ArrayList<>();
    for (CyLayoutAlgorithm layout : host.services(CyLayoutAlgorithm.class)) {
      registered.add(layout.getName() + " / " + layout);
    }
    assertEquals(expected, registered);
    assertEquals(List.of(NAME), names(host.services(CyAction.class)));
  }

  /** Run as ExampleHost's "action TITLE" runs it: the registered action titled after the bundle. */
  @Test
  void helpActionOpensTheProductPageWithTheBundleVersionAndTheHelpCampaign() throws Exception {
    StandInHost host = start();
    List<CyAction> actions = host.services(CyAction.class);
    CyAction help = actions.get(names(actions).indexOf(NAME));
    help.actionPerformed(new ActionEvent(help, ActionEvent.ACTION_PERFORMED, NAME));
    assertEquals(1, host.opened.size(), "addresses opened");
    URI address = URI.create(host.opened.get(0));
    assertEquals("https", address.getScheme());
    List<String> query = List.of(address.getQuery().split("&"));
    // the campaign id of HelpLink (the bundle's version) in the source, the help campaign's content
    assertTrue(query.stream().anyMatch(p -> p.startsWith("utm_source=") && p.endsWith("-" + VERSION)),
        "no source with campaign id " + VERSION + " in " + address);
    assertTrue(query.contains("utm_content=help"), "no help content in " + address);
  }
}
