package com.syvoto.ylafc.layout2.overlap;

import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.routing2.EdgeStyle;
import com.syvoto.ylafc.routing2.GroupingMode;
import com.syvoto.ylafc.routing2.PlacementMode;
import com.syvoto.ylafc.routing4.EdgeLabelMode;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A partial layout: only the nodes marked under {@link #AFFECTED_NODES_KEY} are placed, the other
 * nodes keep their places. The affected nodes are put into components ({@link GroupingMode#SINGLE}:
 * each node alone; otherwise the affected nodes connected by edges move together). Each component
 * starts at its sketch position ({@link PlacementMode#FROM_SKETCH}) or at the barycenter of its
 * fixed neighbors ({@link PlacementMode#BARYCENTER}) and is moved to the nearest place where it
 * keeps the minimum distance to every node placed before it. The search stops when the maximum
 * duration is used up; a component that found no free place then stays at its start. The edges at
 * moved nodes become straight lines when the edge style is {@link EdgeStyle#STRAIGHT_LINE}.
 */
public class Flags extends AbstractLayouter {

  /** Marks the nodes that the partial layout places. */
  public static final NamedKey<Boolean> AFFECTED_NODES_KEY = LayoutDataKeys.partialNodeScope;

  /** Rings searched around the start of a component, each one minimum distance further out. */
  private static final int MAX_RINGS = 1000;

  private Duration maximumDuration = Duration.ofSeconds(30);
  private PlacementMode placementMode = PlacementMode.BARYCENTER;
  private double minimumDistance = 10;
  private GroupingMode groupingMode = GroupingMode.CONNECTED;
  private EdgeStyle edgeStyle = EdgeStyle.STRAIGHT_LINE;
  private boolean optionEnabled = true;
  /** Which edge labels the placed nodes keep clear of; null like IGNORE. */
  private EdgeLabelMode labelMode;

  // The settings of the component that is being placed (see the hooks below).
  private double componentSpacing;
  private Rectangle componentArea;
  private boolean componentHorizontal;

  public Flags(@Nullable LayoutContext core) {
    super(core);
  }

  public final void setMaximumDuration(@Nonnull Duration maximumDuration) {
    this.maximumDuration = maximumDuration;
  }

  public final void setPlacementMode(@Nonnull PlacementMode placementMode) {
    this.placementMode = placementMode;
  }

  public final void setMinimumDistance(double minimumDistance) {
    this.minimumDistance = minimumDistance;
  }

  public final void setGroupingMode(@Nonnull GroupingMode groupingMode) {
    this.groupingMode = groupingMode;
  }

  public final void setEdgeStyle(@Nonnull EdgeStyle edgeStyle) {
    this.edgeStyle = edgeStyle;
  }

  /**
   * Whether affected nodes are placed anew even where they already keep the minimum distance;
   * when off, such a component stays where it is.
   */
  public final void setOptionEnabled(boolean optionEnabled) {
    this.optionEnabled = optionEnabled;
  }

  /** Same as {@link #apply(Graph)}. */
  public final void applyLayout(@Nonnull Graph graph) {
    apply(graph);
  }

  /** Same as {@link #apply(Graph)}. */
  public final void applyTo(@Nonnull Graph graph) {
    apply(graph);
  }

  /** Same as {@link #setMinimumDistance(double)}. */
  public final void setSpacing(double spacing) {
    setMinimumDistance(spacing);
  }

  /**
   * Which edge labels the placed nodes keep the minimum distance to: none for IGNORE (and by
   * default), the labels of edges without an affected end for CONSIDER_UNAFFECTED_EDGE_LABELS, the
   * labels of all edges otherwise.
   */
  public final void setLabelMode(@Nullable EdgeLabelMode labelMode) {
    this.labelMode = labelMode;
  }

  /**
   * The area that the nodes of the component must stay inside, or null (the default) for no
   * limit.
   */
  @Nullable
  protected Rectangle getLabelBounds(NodeList<Node> nodes) {
    return null;
  }

  /**
   * More areas that the nodes of the component keep the minimum distance to, besides the nodes
   * placed before it; null (the default) for none.
   */
  @Nullable
  protected List<Rectangle> getObstacles(NodeList<Node> nodes) {
    return null;
  }

  /**
   * The minimum distance of the component; the minimum distance of this layout by default.
   */
  protected double getSpacing(NodeList<Node> nodes) {
    return minimumDistance;
  }

  /**
   * Whether the component is a label along a horizontal line. For a component with an area (see
   * getLabelBounds) the search prefers moves along its line: along x for a horizontal label, along
   * y otherwise. False by default.
   */
  protected boolean isHorizontalLabel(NodeList<Node> nodes) {
    return false;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    ValueMap2<Node, Boolean> affected = graph.getData().getMap(AFFECTED_NODES_KEY);
    if (affected == null) {
      return;
    }
    Instant deadline = Instant.now().plus(maximumDuration);
    List<Rectangle> placed = new ArrayList<>();
    List<Node> movable = new ArrayList<>();
    for (Node node : graph.getNodes()) {
      if (Boolean.TRUE.equals(affected.get(node))) {
        movable.add(node);
      } else {
        placed.add(node.getLayout().getBounds());
      }
    }
    if (labelMode != null && labelMode != EdgeLabelMode.IGNORE) {
      for (Edge edge : graph.getEdges()) {
        if (labelMode == EdgeLabelMode.CONSIDER_UNAFFECTED_EDGE_LABELS
            && (Boolean.TRUE.equals(affected.get(edge.getSource())) || Boolean.TRUE.equals(affected.get(edge.getTarget())))) {
          continue;
        }
        for (Label label : edge.getLabels()) {
          placed.add(OrientedRectangles.getBounds(label.getLayout()));
        }
      }
    }
    for (List<Node> component : components(movable, affected)) {
      double[] start = start(component, affected);
      NodeList<Node> group = new NodeList<>(component);
      componentSpacing = getSpacing(group);
      componentArea = getLabelBounds(group);
      componentHorizontal = isHorizontalLabel(group);
      List<Rectangle> obstacles = getObstacles(group);
      List<Rectangle> blocked = placed;
      if (obstacles != null && !obstacles.isEmpty()) {
        blocked = new ArrayList<>(placed);
        blocked.addAll(obstacles);
      }
      double[] offset = freeOffset(component, start, blocked, deadline);
      for (Node node : component) {
        node.getLayout().setLocation(node.getLayout().getX() + offset[0], node.getLayout().getY() + offset[1]);
        placed.add(node.getLayout().getBounds());
      }
      if (edgeStyle == EdgeStyle.STRAIGHT_LINE && (offset[0] != 0 || offset[1] != 0)) {
        for (Node node : component) {
          for (Edge edge : node.getEdges()) {
            edge.clearBends();
          }
        }
      }
    }
  }

  /** The affected nodes grouped as the grouping mode says, in graph order. */
  private List<List<Node>> components(List<Node> movable, ValueMap2<Node, Boolean> affected) {
    List<List<Node>> result = new ArrayList<>();
    Map<Node, Boolean> seen = new HashMap<>();
    for (Node node : movable) {
      if (seen.containsKey(node)) {
        continue;
      }
      List<Node> component = new ArrayList<>();
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(node);
      seen.put(node, Boolean.TRUE);
      while (!queue.isEmpty()) {
        Node current = queue.poll();
        component.add(current);
        if (groupingMode == GroupingMode.SINGLE) {
          continue;
        }
        for (Node neighbor : current.neighbors()) {
          if (!seen.containsKey(neighbor) && Boolean.TRUE.equals(affected.get(neighbor))) {
            seen.put(neighbor, Boolean.TRUE);
            queue.add(neighbor);
          }
        }
      }
      result.add(component);
    }
    return result;
  }

  /**
   * The offset from the sketch at which the search starts: zero from the sketch, else the move of
   * the component's center to the barycenter of its fixed neighbors (zero if it has none).
   */
  private double[] start(List<Node> component, ValueMap2<Node, Boolean> affected) {
    if (placementMode == PlacementMode.FROM_SKETCH) {
      return new double[] {0, 0};
    }
    double cx = 0;
    double cy = 0;
    double nx = 0;
    double ny = 0;
    int neighbors = 0;
    for (Node node : component) {
      cx += node.getLayout().getCenterX();
      cy += node.getLayout().getCenterY();
      for (Node neighbor : node.neighbors()) {
        if (!Boolean.TRUE.equals(affected.get(neighbor))) {
          nx += neighbor.getLayout().getCenterX();
          ny += neighbor.getLayout().getCenterY();
          neighbors++;
        }
      }
    }
    if (neighbors == 0) {
      return new double[] {0, 0};
    }
    return new double[] {nx / neighbors - cx / component.size(), ny / neighbors - cy / component.size()};
  }

  /**
   * The offset nearest to the start at which no node of the component comes closer than the
   * minimum distance to a placed node. The rings around the start are searched outwards; the start
   * is kept when the time is up first.
   */
  private double[] freeOffset(List<Node> component, double[] start, List<Rectangle> placed, Instant deadline) {
    if (!optionEnabled && fits(component, 0, 0, placed)) {
      return new double[] {0, 0};
    }
    if (fits(component, start[0], start[1], placed)) {
      return start;
    }
    double step = Math.max(1, componentSpacing);
    for (int ring = 1; ring <= MAX_RINGS && Instant.now().isBefore(deadline); ring++) {
      double radius = ring * step;
      if (componentArea != null && radius > componentArea.width + componentArea.height) {
        break;
      }
      int count = 8 * ring;
      double[] best = null;
      double bestDistance = Double.MAX_VALUE;
      for (int i = 0; i < count; i++) {
        double angle = 2 * Math.PI * i / count;
        double dx = start[0] + radius * Math.cos(angle);
        double dy = start[1] + radius * Math.sin(angle);
        double distance = componentArea == null ? dx * dx + dy * dy : componentHorizontal ? dx * dx + 4 * dy * dy : 4 * dx * dx + dy * dy;
        if (distance < bestDistance && fits(component, dx, dy, placed)) {
          best = new double[] {dx, dy};
          bestDistance = distance;
        }
      }
      if (best != null) {
        return best;
      }
    }
    return start;
  }

  /**
   * Whether the component moved by (dx, dy) keeps the minimum distance to every placed node and
   * stays inside its area, if it has one.
   */
  private boolean fits(List<Node> component, double dx, double dy, List<Rectangle> placed) {
    for (Node node : component) {
      Rectangle b = node.getLayout().getBounds();
      if (componentArea != null && (b.x + dx < componentArea.x || b.y + dy < componentArea.y
          || b.x + dx + b.width > componentArea.x + componentArea.width || b.y + dy + b.height > componentArea.y + componentArea.height)) {
        return false;
      }
      double x = b.x + dx - componentSpacing;
      double y = b.y + dy - componentSpacing;
      double w = b.width + 2 * componentSpacing;
      double h = b.height + 2 * componentSpacing;
      for (Rectangle r : placed) {
        if (x < r.x + r.width && r.x < x + w && y < r.y + r.height && r.y < y + h) {
          return false;
        }
      }
    }
    return true;
  }
}
