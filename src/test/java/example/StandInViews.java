package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;

/** Opens the example host's stand-in views and bends to the plug-in's tests (test helper). */
public final class StandInViews {
  public static final BendFactory BENDS = HostBend::new;
  public static final HandleFactory HANDLES = (view, edgeView, x, y) -> new HostBend.Point(x, y);

  private StandInViews() {
  }

  /**
   * A network view read as the example host reads its file: one node ("a", "a 0 0", "a 0 0 30 30",
   * "a 0 0 30 30 ellipse") or edge ("a b") a line, a leading '*' for selected.
   */
  public static CyNetworkView network(String... lines) throws IOException {
    Path file = Files.createTempFile("network", ".txt");
    try {
      return HostNetworkView.read(Files.write(file, Arrays.asList(lines)));
    } finally {
      Files.delete(file);
    }
  }

  /** The node view of the given name. */
  public static View<CyNode> node(CyNetworkView view, String name) {
    for (View<CyNode> node : view.getNodeViews()) {
      if (node.getModel().toString().equals(name)) {
        return node;
      }
    }
    throw new IllegalArgumentException(name);
  }

  /** The bend points of an edge view as {x, y}; none for a straight edge. */
  public static List<double[]> bends(View<CyEdge> edge) {
    List<double[]> points = new ArrayList<>();
    Bend bend = edge.getVisualProperty(BasicVisualLexicon.EDGE_BEND);
    if (bend != null) {
      for (HostBend.Point p : ((HostBend) bend).handles) {
        points.add(new double[] {p.x, p.y});
      }
    }
    return points;
  }
}
