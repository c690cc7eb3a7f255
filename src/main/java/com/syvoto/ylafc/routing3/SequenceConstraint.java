package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for grid components: the children of a root that are placed in a
 * grid below it. An edge from the root to a child that carries a {@link GridComponentDescriptor}
 * (under {@link LayoutDataKeys#hierarchicalGridComponentDescriptor}) makes the child a member of the
 * root's component; the members of a component stay next to each other in their layers.
 * The instance of a layout run is registered on the graph under {@link LayoutDataKeys#gridComponentSupportInstance}.
 */
public final class SequenceConstraint {

  /** The root of each member. */
  private final Map<Node, Node> rootOf = new HashMap<Node, Node>();
  private final Set<Node> roots = new HashSet<Node>();

  public SequenceConstraint(@Nonnull Graph graph) {
    ValueMap2<Edge, GridComponentDescriptor> descriptors =
        graph.getDataProvider().get(LayoutDataKeys.hierarchicalGridComponentDescriptor);
    if (descriptors == null) {
      return;
    }
    for (Edge edge : graph.getEdges()) {
      if (descriptors.get2(edge) != null && edge.getSource() != edge.getTarget()
          && !rootOf.containsKey(edge.getTarget())) {
        rootOf.put(edge.getTarget(), edge.getSource());
        roots.add(edge.getSource());
      }
    }
  }

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static SequenceConstraint fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, SequenceConstraint> registered = graph.getDataProvider().get(LayoutDataKeys.gridComponentSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }

  /** Same as {@link #fromGraph(Graph)}. */
  @Nullable
  public static SequenceConstraint forGraph(@Nonnull Graph graph) {
    return fromGraph(graph);
  }

  /** Whether the node is the root or a member of a grid component. */
  public boolean matches(@Nullable Node node) {
    return node != null && (roots.contains(node) || rootOf.containsKey(node));
  }

  /** Whether the node is a member of a grid component, so that the component decides its place. */
  public boolean isSequenced(@Nullable Node node) {
    return node != null && rootOf.containsKey(node);
  }

  /** The root of the component that the node is a member of, or null. */
  @Nullable
  public Node getRoot(@Nullable Node node) {
    return node != null ? rootOf.get(node) : null;
  }

  /**
   * Whether the sides of the edge's label (left and right, above and below) still refer to the
   * direction of the input edge in the layered graph: true unless the layering turned the edge.
   * The grid components and the label itself do not change the answer.
   */
  static boolean isOnSameSide(@Nonnull GraphItemContext context, @Nullable SequenceConstraint constraint,
      @Nonnull Edge edge, @Nonnull ChildNode label) {
    EdgeLayoutData data = context.getEdgeContext(edge);
    return data == null || !data.isReversed();
  }

  /**
   * Makes the helper nodes in the layers of the context that stand for an edge from a root to one
   * of its members (bend nodes through their anchor edge, the port nodes of edge groups through the
   * edge they were made for) members of that root's component, so that they stay beside it too.
   */
  public void prepare(@Nonnull GraphItemContext context) {
    if (rootOf.isEmpty()) {
      return;
    }
    for (int i = 0; i < context.getItems().size(); i++) {
      for (Node node : context.getItems().get3(i).getNodes()) {
        NodeInfo info = context.getNodeContext(node);
        if (info == null || matches(node)) {
          continue;
        }
        Edge edge = info.getAnchorEdge();
        if (edge == null && info.getUserData() instanceof Edge) {
          edge = (Edge) info.getUserData();
        }
        if (edge == null) {
          continue;
        }
        EdgeLayoutData data = context.getEdgeContext(edge);
        Edge input = data != null && data.getEdge() != null ? data.getEdge() : edge;
        Node root = rootOf.get(input.getTarget());
        if (root != null && root == input.getSource()) {
          rootOf.put(node, root);
        }
      }
    }
  }

  /** Applies {@link #applyAt(NodeList, int[], int)} to every layer. */
  public void apply(@Nonnull NodeList<Node>[] layers, @Nonnull int[] positions) {
    for (int i = 0; i < layers.length; i++) {
      if (layers[i] != null) {
        applyAt(layers[i], positions, i);
      }
    }
  }

  /**
   * Moves the members of each component in the layer next to each other, where the first of them
   * stands, keeping their order; renumbers the positions (indexed by node index) of the layer.
   */
  public void applyAt(@Nonnull NodeList<Node> layer, @Nonnull int[] positions, int layerIndex) {
    if (rootOf.isEmpty() || layer.size() < 2) {
      return;
    }
    // Each slot is a single node or the members of one component, in the order of their first node.
    Map<Object, List<Node>> slots = new LinkedHashMap<Object, List<Node>>();
    for (Node node : layer) {
      Node root = rootOf.get(node);
      Object slot = root != null ? root : node;
      List<Node> members = slots.get(slot);
      if (members == null) {
        members = new ArrayList<Node>();
        slots.put(slot, members);
      }
      members.add(node);
    }
    layer.clear();
    int position = 0;
    for (List<Node> members : slots.values()) {
      for (Node node : members) {
        layer.add(node);
        positions[node.getIndex()] = position++;
      }
    }
  }
}
