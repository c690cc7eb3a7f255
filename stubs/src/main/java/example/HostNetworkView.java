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
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;
import org.cytoscape.view.presentation.property.values.NodeShape;

/** A network and its view, as the host builds them from a small text file. */
final class HostNetworkView implements CyNetworkView {
  private final Map<String, View<CyNode>> nodeViews = new LinkedHashMap<>();
  private final List<View<CyEdge>> edgeViews = new ArrayList<>();

  /** The shapes a node line can name (in any case). */
  private static final NodeShape[] SHAPES = {NodeShapeVisualProperty.RECTANGLE,
      NodeShapeVisualProperty.ELLIPSE, NodeShapeVisualProperty.DIAMOND,
      NodeShapeVisualProperty.HEXAGON, NodeShapeVisualProperty.OCTAGON,
      NodeShapeVisualProperty.PARALLELOGRAM, NodeShapeVisualProperty.TRIANGLE};

  /**
   * Reads one node or edge a line; the number of fields tells them apart:
   * <pre>
   *   NAME                 a node (30 x 30, on a 60-unit grid in the order the nodes come)
   *   NAME X Y [W H [SHAPE]]  a node with its center, and size and shape (Rectangle, Ellipse,
   *                        Diamond, Hexagon, Octagon, Parallelogram, Triangle; any case)
   *   A B                  an edge from node A to node B
   * </pre>
   * A leading '*' marks a selected node or edge ("*s 0 100", "*a b"). A node line may come after
   * an edge line that names the node. Blank lines and lines starting with '#' are skipped.
   */
  static HostNetworkView read(Path file) throws IOException {
    HostNetworkView view = new HostNetworkView();
    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        String[] fields = line.trim().split("\\s+");
        if (fields[0].isEmpty() || fields[0].startsWith("#")) {
          continue;
        }
        boolean selected = fields[0].startsWith("*");
        if (selected) {
          fields[0] = fields[0].substring(1);
        }
        if (fields.length == 2) {
          Edge edge = new Edge(view.node(fields[0]).getModel(), view.node(fields[1]).getModel());
          View<CyEdge> edgeView = new ElementView<>(edge);
          edgeView.setVisualProperty(BasicVisualLexicon.EDGE_SELECTED, selected);
          view.edgeViews.add(edgeView);
        } else if (fields.length == 1 || fields.length == 3 || fields.length == 5
            || fields.length == 6) {
          View<CyNode> node = view.node(fields[0]);
          node.setVisualProperty(BasicVisualLexicon.NODE_SELECTED, selected);
          try {
            if (fields.length >= 3) {
              node.setVisualProperty(BasicVisualLexicon.NODE_X_LOCATION, Double.parseDouble(fields[1]));
              node.setVisualProperty(BasicVisualLexicon.NODE_Y_LOCATION, Double.parseDouble(fields[2]));
            }
            if (fields.length >= 5) {
              node.setVisualProperty(BasicVisualLexicon.NODE_WIDTH, Double.parseDouble(fields[3]));
              node.setVisualProperty(BasicVisualLexicon.NODE_HEIGHT, Double.parseDouble(fields[4]));
            }
          } catch (NumberFormatException e) {
            throw new IOException("Not a number in: " + line);
          }
          if (fields.length == 6) {
            node.setVisualProperty(BasicVisualLexicon.NODE_SHAPE, shape(fields[5], line));
          }
        } else {
          throw new IOException("Not a node (1, 3, 5 or 6 fields) or an edge (2): " + line);
        }
      }
    }
    return view;
  }

  private static NodeShape shape(String name, String line) throws IOException {
    for (NodeShape shape : SHAPES) {
      if (shape.toString().equalsIgnoreCase(name)) {
        return shape;
      }
    }
    throw new IOException("Unknown shape in: " + line);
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
