// Part of the example host for the stand-in Cytoscape API (not the real host).
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;

/** A network and its view, as the host builds them from a small text file. */
final class HostNetworkView implements CyNetworkView {
  private final Map<String, View<CyNode>> nodeViews = new LinkedHashMap<>();
  private final List<View<CyEdge>> edgeViews = new ArrayList<>();

  /**
   * Reads one edge a line ("source target"); a line with one name is a lone node. Blank lines and
   * lines starting with '#' are skipped. Nodes start 30 x 30 on a grid, in the order read.
   */
  static HostNetworkView read(Path file) throws IOException {
    HostNetworkView view = new HostNetworkView();
    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        String[] names = line.trim().split("\\s+");
        if (names[0].isEmpty() || names[0].startsWith("#")) {
          continue;
        }
        if (names.length > 2) {
          throw new IOException("Not one or two node names: " + line);
        }
        View<CyNode> source = view.node(names[0]);
        if (names.length == 2) {
          Edge edge = new Edge(source.getModel(), view.node(names[1]).getModel());
          view.edgeViews.add(new ElementView<>(edge));
        }
      }
    }
    return view;
  }

  private View<CyNode> node(String name) {
    View<CyNode> view = nodeViews.get(name);
    if (view == null) {
      int i = nodeViews.size();
      view = new ElementView<>(new Node(name));
      view.setVisualProperty(BasicVisualLexicon.NODE_X_LOCATION, 60.0 * (i % 5));
      view.setVisualProperty(BasicVisualLexicon.NODE_Y_LOCATION, 60.0 * (i / 5));
      view.setVisualProperty(BasicVisualLexicon.NODE_WIDTH, 30.0);
      view.setVisualProperty(BasicVisualLexicon.NODE_HEIGHT, 30.0);
      nodeViews.put(name, view);
    }
    return view;
  }

  @Override
  public Collection<View<CyNode>> getNodeViews() {
    return new ArrayList<>(nodeViews.values());
  }

  @Override
  public Collection<View<CyEdge>> getEdgeViews() {
    return new ArrayList<>(edgeViews);
  }

  static final class Node implements CyNode {
    final String name;

    Node(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  static final class Edge implements CyEdge {
    final CyNode source;
    final CyNode target;

    Edge(CyNode source, CyNode target) {
      this.source = source;
      this.target = target;
    }

    @Override
    public CyNode getSource() {
      return source;
    }

    @Override
    public CyNode getTarget() {
      return target;
    }

    @Override
    public String toString() {
      return source + " -> " + target;
    }
  }

  /** Holds the values set on it and the locked values; a locked value wins. */
  static final class ElementView<S extends CyIdentifiable> implements View<S> {
    private final S model;
    private final Map<VisualProperty<?>, Object> values = new HashMap<>();
    private final Map<VisualProperty<?>, Object> locked = new HashMap<>();

    ElementView(S model) {
      this.model = model;
    }

    @Override
    public S getModel() {
      return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T getVisualProperty(VisualProperty<T> vp) {
      if (locked.containsKey(vp)) {
        return (T) locked.get(vp);
      }
      return values.containsKey(vp) ? (T) values.get(vp) : vp.getDefault();
    }

    @Override
    public synchronized <T> void setVisualProperty(VisualProperty<T> vp, T value) {
      if (value == null) {
        values.remove(vp);
      } else {
        values.put(vp, value);
      }
    }

    /** Locks a value, as a user's bypass value in the host does. */
    synchronized <T> void setLockedValue(VisualProperty<T> vp, T value) {
      locked.put(vp, value);
    }

    @Override
    public synchronized boolean isDirectlyLocked(VisualProperty<?> vp) {
      return locked.containsKey(vp);
    }

    @Override
    public synchronized boolean isValueLocked(VisualProperty<?> vp) {
      // no parent views here, so a value is locked only when locked on this view
      return isDirectlyLocked(vp);
    }

    @Override
    public synchronized void clearValueLock(VisualProperty<?> vp) {
      locked.remove(vp);
    }
  }
}
