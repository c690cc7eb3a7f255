package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adapts the preferred placement of edge labels to the direction in which a layout stage draws
 * the edge, and puts the original placements back when the stage is done.
 * <p>
 * Label sides are given relative to the edge (left or right of it in edge direction), while the
 * stages think of them as above (smaller cross coordinate) or below. For an edge running right or
 * up, left of the edge is above; for an edge running left or down it is below, so the two sides
 * are swapped. Each visit starts from the original placement, so a label may be visited again with
 * another direction.
 */
public class LabelVisitor {

  private Graph graph;
  private final Map<ChildNode, LabelParameters> originals = new IdentityHashMap<>();
  private final Map<ChildNode, Direction3> directions = new IdentityHashMap<>();

  /**
   * Binds the visitor to the graph and visits every edge label the graph carries, so that
   * {@link #visit(LabelParameters)} applies to all of them until {@link #restore(Graph)}.
   */
  public void setGraph(@Nullable Graph graph) {
    this.graph = graph;
    if (graph == null) {
      return;
    }
    Cache<Edge, ChildNode[]> labels = graph.getDataRegistry().get(LayoutDataKeys.edgeLabelLayout);
    if (labels == null) {
      return;
    }
    for (Edge edge : graph.getEdges()) {
      ChildNode[] edgeLabels = labels.get2(edge);
      if (edgeLabels != null) {
        for (ChildNode label : edgeLabels) {
          visit(graph, label, Direction3.RIGHT);
        }
      }
    }
  }

  /** Starts a pass over the labels of the graph; placements left from an earlier pass are put back. */
  public void start(@Nonnull Graph graph) {
    restoreAll();
    this.graph = graph;
  }

  /** Sets the placement of the label for an edge drawn in the given direction. */
  public void visit(@Nullable Graph graph, @Nonnull ChildNode label, @Nonnull Direction3 direction) {
    if (graph != null) {
      this.graph = graph;
    }
    LabelParameters original = originals.get(label);
    if (original == null) {
      original = label.getPreferredPlacement();
      originals.put(label, original);
    }
    directions.put(label, direction);
    LabelParameters placement = visit(new LabelParameters(original));
    if (direction == Direction3.LEFT || direction == Direction3.DOWN) {
      placement = swapSides(placement);
    }
    label.setPreferredPlacement(placement);
  }

  /** Visits the label again with the direction of its last visit (right for a label not visited yet). */
  public void visit(@Nullable Graph graph, @Nonnull ChildNode label) {
    Direction3 direction = directions.get(label);
    visit(graph, label, direction != null ? direction : Direction3.RIGHT);
  }

  /**
   * Returns the placement to use for a label with the given (copied) original placement.
   * Subclasses change it; this one keeps it.
   */
  protected LabelParameters visit(LabelParameters param) {
    return param;
  }

  /** Same as {@link #visit(Graph, ChildNode, Direction3)}. */
  public void apply(@Nullable Graph graph, @Nonnull ChildNode label, @Nonnull Direction3 direction) {
    visit(graph, label, direction);
  }

  public void update(@Nullable Graph graph, @Nonnull ChildNode label, @Nonnull Direction3 direction) {
    visit(graph, label, direction);
  }

  /** Puts the original placement of the label back. */
  public void update(@Nullable Graph graph, @Nonnull ChildNode label) {
    reset(graph, label);
  }

  /** Puts the original placement of the label back. */
  public void update(@Nonnull ChildNode label) {
    reset(graph, label);
  }

  /** Puts the original placement of the label back and forgets it. */
  public void reset(@Nullable Graph graph, @Nonnull ChildNode label) {
    LabelParameters original = originals.remove(label);
    directions.remove(label);
    if (original != null) {
      label.setPreferredPlacement(original);
    }
  }

  /** Ends the pass: every visited label gets its original placement back. */
  public void finish(@Nullable Graph graph) {
    restoreAll();
  }

  public void restore(@Nullable Graph graph) {
    finish(graph);
  }

  private void restoreAll() {
    List<ChildNode> visited = new ArrayList<>(originals.keySet());
    for (ChildNode label : visited) {
      reset(graph, label);
    }
  }

  private static LabelParameters swapSides(LabelParameters placement) {
    NodeSide side = placement.getNodeSide();
    int bits = side.getBits();
    int left = NodeSide.LEFT_OF_EDGE.getBits();
    int right = NodeSide.RIGHT_OF_EDGE.getBits();
    boolean hasLeft = (bits & left) != 0;
    boolean hasRight = (bits & right) != 0;
    if (hasLeft == hasRight) {
      return placement;
    }
    int swapped = (bits & ~(left | right)) | (hasLeft ? right : left);
    placement.setNodeSide(NodeSide.fromValue(swapped));
    return placement;
  }

  /**
   * Whether the orientation can be applied as a plain rotation for the flow direction; otherwise
   * the mirrored mapping is used. No flow direction allows every orientation.
   */
  public static boolean isOrientationSupported(@Nonnull Orientation orientation, @Nonnull FlowDirection flowDirection) {
    if (flowDirection.getBits() == 0) {
      return true;
    }
    FlowDirection flow;
    switch (orientation) {
      case TOP_TO_BOTTOM:
        flow = FlowDirection.TOP_TO_BOTTOM;
        break;
      case LEFT_TO_RIGHT:
        flow = FlowDirection.LEFT_TO_RIGHT;
        break;
      case RIGHT_TO_LEFT:
        flow = FlowDirection.RIGHT_TO_LEFT;
        break;
      case BOTTOM_TO_TOP:
        flow = FlowDirection.BOTTOM_TO_TOP;
        break;
      default:
        throw new IllegalStateException("Illegal orientation");
    }
    return flowDirection.includes(flow);
  }
}
