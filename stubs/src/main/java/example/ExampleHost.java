// Part of the example host for the stand-in Cytoscape API (not the real host).
package example;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;

import com.syvoto.cytoscape.contrib.layout.internal.CyActivator;

import org.cytoscape.application.CyApplicationConfiguration;
import org.cytoscape.application.events.CyShutdownEvent;
import org.cytoscape.application.events.CyShutdownListener;
import org.cytoscape.application.swing.CyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.property.CyProperty;
import org.cytoscape.util.swing.OpenBrowser;
import org.cytoscape.view.layout.CyLayoutAlgorithm;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.AbstractCyEdit;
import org.cytoscape.work.undo.UndoSupport;

/**
 * Does the host's part for the plug-in: starts its activator (which asks for the licence in a
 * Swing dialog), then runs the commands given, in order:
 * <pre>
 *   java example.ExampleHost FOLDER NETWORK-FILE [list] [layout ID] [undo] [action TITLE] [shutdown]
 * </pre>
 * FOLDER holds cytoscape3.props and the configuration folders; NETWORK-FILE has one node or edge
 * a line (see {@link HostNetworkView#read}). ID is a layout's id as {@code list} prints it, or
 * its part after the first dot; {@code undo} undoes the last layout through the edit it posted.
 */
public final class ExampleHost {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: ExampleHost FOLDER NETWORK-FILE [list] [layout ID] [undo] "
          + "[action TITLE] [shutdown]");
      System.exit(2);
    }
    Path folder = Paths.get(args[0]);
    Path propsFile = folder.resolve("cytoscape3.props");
    File configDir = folder.resolve("CytoscapeConfiguration").toFile();
    Properties props = new Properties();
    if (Files.isRegularFile(propsFile)) {
      try (Reader reader = Files.newBufferedReader(propsFile, StandardCharsets.UTF_8)) {
        props.load(reader);
      }
    }
    HostNetworkView network = HostNetworkView.read(Paths.get(args[1]));

    HostContext host = new HostContext();
    CyProperty<Properties> cyProps = () -> props;
    host.register(CyProperty.class, cyProps, "cyPropertyName", "cytoscape3.props");
    host.register(CyApplicationConfiguration.class, new CyApplicationConfiguration() {
      public File getConfigurationDirectoryLocation() {
        return configDir;
      }

      public File getAppConfigurationDirectoryLocation(Class<?> appClass) {
        return new File(new File(configDir, "app-data"), appClass.getName());
      }
    });
    JFrame frame = new JFrame("Example host");
    host.register(CySwingApplication.class, () -> frame);
    host.register(OpenBrowser.class, url -> System.out.println("open browser at " + url));
    host.register(BendFactory.class, HostBend::new);
    host.register(HandleFactory.class, (view, edgeView, x, y) -> new HostBend.Point(x, y));
    Deque<AbstractCyEdit> undoStack = new ArrayDeque<>();
    host.register(UndoSupport.class, edit -> {
      undoStack.push(edit);
      System.out.println("undoable edit: " + edit.getPresentationName());
    });

    CyActivator activator = new CyActivator();
    activator.start(host.bundleContext);
    awaitDialogs();

    for (int i = 2; i < args.length; i++) {
      switch (args[i]) {
        case "list":
          for (CyLayoutAlgorithm layout : host.services(CyLayoutAlgorithm.class)) {
            System.out.println(layout.getName() + "\t" + layout);
          }
          break;
        case "layout":
          runLayout(host, network, args[++i]);
          // the statistics report, when due, shows in a dialog after the run
          awaitDialogs();
          break;
        case "undo":
          if (undoStack.isEmpty()) {
            System.out.println("nothing to undo");
          } else {
            AbstractCyEdit edit = undoStack.pop();
            edit.undo();
            System.out.println("undone: " + edit.getPresentationName());
            print(network);
          }
          break;
        case "action":
          runAction(host, args[++i]);
          break;
        case "shutdown":
          for (CyShutdownListener listener : host.services(CyShutdownListener.class)) {
            listener.handleEvent(new CyShutdownEvent());
          }
          Files.createDirectories(folder);
          try (Writer writer = Files.newBufferedWriter(propsFile, StandardCharsets.UTF_8)) {
            props.store(writer, null);
          }
          activator.stop(host.bundleContext);
          System.out.println("shut down");
          break;
        default:
          System.err.println("unknown command: " + args[i]);
          System.exit(2);
      }
    }
    System.exit(0);
  }

  /**
   * CyActivator.start leaves the rest of the start to the event thread, where the licence dialog
   * is modal: events (this wait's too) keep running while it shows; a statistics report after a
   * layout run shows in a dialog too. So wait until no dialog shows and the event thread has run
   * past what was queued.
   */
  private static void awaitDialogs() throws Exception {
    boolean[] dialogShowing = {true};
    while (dialogShowing[0]) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(() -> {
        dialogShowing[0] = false;
        for (Window window : Window.getWindows()) {
          if (window instanceof Dialog && window.isShowing()) {
            dialogShowing[0] = true;
          }
        }
      });
    }
  }

  private static void runLayout(HostContext host, HostNetworkView network, String id)
      throws Exception {
    for (CyLayoutAlgorithm layout : host.services(CyLayoutAlgorithm.class)) {
      String name = layout.getName();
      if (name.equals(id) || name.substring(name.indexOf('.') + 1).equals(id)) {
        TaskIterator tasks = layout.createTaskIterator(network, null,
            CyLayoutAlgorithm.ALL_NODE_VIEWS, "");
        TaskMonitor monitor = new TaskMonitor() { };
        while (tasks.hasNext()) {
          tasks.next().run(monitor);
        }
        EventQueue.invokeAndWait(() -> { }); // waits for what the tasks left to the event thread
        print(network);
        return;
      }
    }
    System.out.println("no layout with id " + id);
  }

  /** Prints each node's center and size and each edge's bends. */
  private static void print(HostNetworkView network) {
    for (View<CyNode> node : network.getNodeViews()) {
      System.out.println(String.format(Locale.ROOT, "node %s center (%.1f, %.1f) size %.1f x %.1f",
          node.getModel(),
          node.getVisualProperty(BasicVisualLexicon.NODE_X_LOCATION),
          node.getVisualProperty(BasicVisualLexicon.NODE_Y_LOCATION),
          node.getVisualProperty(BasicVisualLexicon.NODE_WIDTH),
          node.getVisualProperty(BasicVisualLexicon.NODE_HEIGHT)));
    }
    for (View<CyEdge> edge : network.getEdgeViews()) {
      Object bend = edge.getVisualProperty(BasicVisualLexicon.EDGE_BEND);
      System.out.println("edge " + edge.getModel().getSource() + " -> "
          + edge.getModel().getTarget() + " bends " + (bend == null ? "[]" : bend));
    }
  }

  private static void runAction(HostContext host, String title) {
    for (CyAction action : host.services(CyAction.class)) {
      if (action.getName().equals(title)) {
        System.out.println("menu " + action.getPreferredMenu() + " > " + title);
        action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, title));
        return;
      }
    }
    System.out.println("no menu action titled " + title);
  }
}
