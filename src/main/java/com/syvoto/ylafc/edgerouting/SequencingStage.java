package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.layout.NodeOrdering;
import com.syvoto.ylafc.layout.TreeEdgeUtils;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.AbstractRouter;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeFlowMode;
import com.syvoto.ylafc.layout2.EdgeLabelPosition;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelRestorer;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.NodeSide;
import com.syvoto.ylafc.layout2.Keys;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.routing4.AxisMode;
import com.syvoto.ylafc.routing4.LayoutConfigBuilder;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

class SequencingStage extends AbstractLayouter {

  private RoutingContext worker;
  private GraphHelper state;
  private LayoutContext core;

  private static final class DefaultPlacement extends AbstractRouter {

    @Override
    @Nonnull
    public Rectangle computePlacement(Graph graph, Node root, Indexable<Node> hierarchy) {
      // The bounds cover every node and edge of the graph, not only the part under root.
      Rectangle bbox = EdgeRouteUtils.computeBoundsFor(graph, graph.nodes(), graph.edges(), false, false, true);
      return BundleRouter.computeNodeBox(graph, root, bbox.x, bbox.y, bbox.width, bbox.height);
    }

  }

  /**
   * A chain of nodes together with the non-sequence edges that connect its rows.
   */
  private static final class Chain {

    private final NodeList<Node> rows = new NodeList<>();
    private final NodeList<Edge> edges = new NodeList<>();
    private final Set<Edge> edgeSet;

    public Chain(Node cell) {
      this.edgeSet = new HashSet<>();
      getRows().add(cell);
    }

    public final void appendRow(Node cell) {
      getRows().append(cell);
    }

    public final void prependRow(Node cell) {
      getRows().prepend(cell);
    }

    public final NodeList<Node> getRows() {
      return rows;
    }

    public final NodeList<Edge> getEdges() {
      return edges;
    }

    public final void addEdge(Edge edge) {
      if (this.edgeSet.add(edge)) {
        getEdges().add(edge);
      }
    }

    public final int indexOfRow(Node cell) {
      return getRows().indexOf(cell);
    }

  }

  public SequencingStage() {
    super((LayoutContext) null);
    // Unless setCore replaces it, the stage runs a LayoutConfigBuilder with AxisMode.BOTH.
    LayoutConfigBuilder builder = new LayoutConfigBuilder((LayoutContext) null);
    builder.getOptions().setAxisMode(AxisMode.BOTH);
    setCore(builder);
  }

  /**
   * Obtains, for each node of the graph, the incoming edge with the lowest score.
   *
   * @param graph the input graph
   * @param initialScores the initial scores
   * @return the best incoming edges
   */
  private static NodeList<Edge> selectMinimalNodes(Graph graph, ValueMap2<Edge, Double> initialScores) {
    final NodeList<Edge> minimalEdges = new NodeList<>();

    for (Node node : graph.nodes()) {
      Edge edge = null;
      for (Edge e : node.inEdges()) {
        // The strict comparison keeps the first of equally scored edges. A node without incoming
        // edges adds null to the list.
        if (edge == null || (initialScores.get2(edge) > initialScores.get2(e))) {
          edge = e;
        }
      }

      minimalEdges.add(edge);
    }

    return minimalEdges;
  }

  // Hides every edge that is not selected
  private static void addNonSelectedNodes(final Graph graph, GraphEditor editor, Set<Edge> selectedEdges) {
    for (Edge edge : graph.edges()) {
      if (!selectedEdges.contains(edge)) {
        editor.addEdge(edge);
      }
    }
  }

  /**
   * Refreshes the helper state and checks whether the graph in its current state is feasible.
   *
   * @param graph the input graph
   * @param order the traversal order
   * @return if the graph is feasible
   */
  private boolean isFeasible(Graph graph, BundleRouter order) {
    // Every feasibility test refreshes the helper state first, because callers edit the graph
    // between tests.
    state.refresh();
    return SeriesParallelDecomposition.decompose(graph, null, order);
  }

  private void relocateNodes(final Graph graph, NodeList<Edge> incomingEdges, Node leaf,
                                            Set<Edge> selectedEdges, BundleRouter order) {
    GraphEditor editor = new GraphEditor(graph);
    addNonSelectedNodes(graph, editor, selectedEdges);
    boolean modified = true;
    while (modified && !this.state.isCancelled()) {
      modified = false;
      // incomingEdges holds the temporary edges from the level-0 search. A successful edge from
      // leaf joins selectedEdges and its list entry is dropped.
      for (Buffer<Edge> cursor = incomingEdges.cursor(); cursor.ok(); ) {
        final Edge incomingEdge = cursor.current();
        // Skip edges that already start at the leaf
        if (incomingEdge.source() != leaf) {
          // Try to connect the target to the leaf instead
          graph.removeEdge(incomingEdge);
          Edge tempEdge = graph.createEdge(leaf, incomingEdge.target(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          // The original edge is detached only around the test, so feasibility is judged with the
          // new edge standing in for it. On success it is detached again for good.
          boolean feasible = isFeasible(graph, order);
          graph.hideEdge(incomingEdge);

          // If the result is feasible, keep the new edge
          if (feasible) {
            selectedEdges.add(tempEdge);
            incomingEdges.removeAt(cursor);
            graph.removeEdge(incomingEdge);
            modified = true;
          } else {
            graph.removeEdge(tempEdge);
          }
        }
        cursor.next();
      }
    }
    editor.clear();
  }

  private void rebalanceSets(final Graph graph, NodeList<Node> nodes, Set<Edge> selectedEdges,
                                            ValueMap2<Edge, Boolean> hitMapping, BundleRouter order) {
    NodeList<Node> candidates = new NodeList<>();
    ValueMap2<Node, NodeList<Edge>> edgeNodeMap =
        ValueMaps.withDefault(NodeList.class, null);
    ValueMap2<Node, Edge> selectedNodes =
        ValueMaps.withDefault(Edge.class, null);

    for (Node node : nodes) {
      // Store ignored edges of the node
      NodeList<Edge> edges = new NodeList<>();
      // Input out-edges go into the swap list even when already selected. A node becomes a
      // candidate only through a selected temporary out-edge, and selectedNodes keeps the last
      // such edge if there are several.
      for (Edge edge : node.outEdges()) {
        if (hitMapping.get2(edge)) {
          edges.add(edge);
        } else if (selectedEdges.contains(edge)) {
          candidates.add(node);
          selectedNodes.put2(node, edge);
        }
      }
      edgeNodeMap.put2(node, edges);
    }

    GraphEditor editor = new GraphEditor(graph);
    addNonSelectedNodes(graph, editor, selectedEdges);
    // Repeatedly traverse all candidate vertices until nothing changes anymore
    boolean modified = true;
    while (modified && !this.state.isCancelled()) {
      modified = false;
      for (Buffer<Node> cursor = candidates.cursor(); cursor.ok(); ) {
        final Node node = cursor.current();
        Edge edge = selectedNodes.get2(node);
        boolean optimized = false;

        // The first feasible swap deletes the selected temporary edge from the graph and stops the
        // search for this node. A failed swap hides the tried edge again.
        for (Edge ignored : edgeNodeMap.get2(node)) {
          // Try each ignored edge in place of the selected one
          editor.removeEdge(ignored);
          editor.addEdge(edge);
          optimized = isFeasible(graph, order);
          editor.removeEdge(edge);

          // If the edge can be reinserted, update both lists
          if (optimized) {
            selectedEdges.add(ignored);
            candidates.removeAt(cursor);
            graph.removeEdge(edge);
            modified = true;
            break;
          } else {
            editor.addEdge(ignored);
          }
        }
        cursor.next();
      }
    }
    editor.clear();
  }

  private void expandSelection(Graph graph, Set<Edge> selectedEdges, ValueMap2<Edge, Boolean> hitMapping, BundleRouter order) {
    NodeList<Edge> candidates = new NodeList<>();

    // Collect all ignored edges
    for (Edge edge : graph.edges()) {
      if (hitMapping.get2(edge) && !selectedEdges.contains(edge)) {
        candidates.add(edge);
      }
    }

    GraphEditor editor = new GraphEditor(graph);
    addNonSelectedNodes(graph, editor, selectedEdges);
    // The result is greedy and depends on graph.edges() order, because each kept edge stays
    // visible for the later tests.
    for (Edge edge : candidates) {
      editor.removeEdge(edge);
      // Try if adding the edge is still feasible
      boolean run = isFeasible(graph, order);

      if (run) {
        // The edge can be reinserted
        selectedEdges.add(edge);
      } else {
        editor.addEdge(edge);
      }
    }
    editor.clear();
  }

  @Override
  protected void doLayout(Graph graph) {
    // A null graph or one without edges is passed to listeners unchanged.
    if (graph == null || graph.isEmpty() || graph.edges().size() == 0) {
      notifyListener(graph);
      return;
    }

    Config config = configure(new Config(), IgnoreMode.IGNORE, LabelMode.IGNORE);
    // A graph that already satisfies the configuration skips all edits.
    if (config.isSatisfied(graph)) {
      notifyListener(graph);
      return;
    }

    this.state = graph.getDataRegistry().helper();
    ValueMap2<Edge, Boolean> hitMapping = ValueMaps.forEdges(Boolean.class, false);
    for (Edge edge : graph.edges()) {
      // Every edge present at entry is marked true, and edges created later keep the default
      // false. That is how the temporary edges are found and removed at the end, and how
      // rebalanceSets and expandSelection tell input edges apart.
      hitMapping.put2(edge, Boolean.TRUE);
    }

    Set<Edge> selectedEdges = new HashSet<>();
    // Nodes the chain index marks as candidates stay hidden until releaseTemporaryRemoval. Their
    // incident edges are collected in selectedEdges, which only the final mask reads.
    GraphEditor removal = createTemporaryRemoval(graph, selectedEdges);

    // The traversal order is only used for small graphs that are not forests
    boolean optimize = graph.edges().size() < 300;
    BundleRouter ordered = (optimize && !EdgePaths.isForest(graph)) ? new BundleRouter(graph, null) : null;

    // Change edge direction of all wrong tree edges
    NodeList<Edge> reversedEdges = new NodeList<>();
    ValueMap2<Edge, Boolean> reversal = ValueMaps.forEdges(Boolean.class, false);
    TreeEdgeUtils.adjustOffsets(graph, reversal, null);
    for (Edge edge : graph.edges()) {
      if (reversal.get2(edge)) {
        graph.reverseEdge(edge);
        reversedEdges.add(edge);
      }
    }
    ValueMap2<Edge, Boolean> marker = ValueMaps.forEdges(Boolean.class, false);
    for (Edge edge : reversedEdges) {
      marker.put2(edge, true);
    }

    // Provide mirrored label copies for reversed edges
    ValueMap2<Edge, ChildNode[]> bendMapping = graph.getDataRegistry().lookup(EdgeStyleKeys.BENDS);
    LabelRestorer restoreLabels = new LabelRestorer();
    // Bends are replaced only when edges were reversed. Labels are captured first so
    // restoreLabels.restore can bring them back after notifyListener.
    if (bendMapping != null && reversedEdges.count != 0) {
      restoreLabels.capture(graph);
      ValueMap2<Edge, ChildNode[]> newBends = ValueMaps.forEdges(ChildNode[].class, null);
      for (Edge re : reversedEdges) {
        newBends.put2(re, copyLabels(bendMapping.get2(re)));
      }

      graph.getDataRegistry().setEdgeProvider(ChildNode[].class,
          EdgeStyleKeys.BENDS, edge -> {
            boolean reversedEdge = marker.get2(edge);
            return reversedEdge ? newBends.get2(edge) : bendMapping.get2(edge);
          }, null);
    }

    // Detect potential roots if there are no entry vertices
    NodeList<Node> layerNodes = new NodeList<>();
    NodeList<Edge> ignoredEdges = new NodeList<>();
    for (Node node : graph.nodes()) {
      if (node.getLevel() == 0) {
        boolean edgeInserted = false;
        for (Node neigh : node.neighbors()) {
          if (edgeInserted) {
            break;
          }
          for (Node value : neigh.neighbors()) {
            if (edgeInserted) {
              break;
            } else if (value == node) {
              continue;
            }

            // Create a new temporary edge to include disconnected paths
            Edge edge = graph.createEdge(value, node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            // At most one such edge per level-0 node is kept, and only if the graph stays acyclic.
            // Kept edges go to ignoredEdges, which relocateNodes later tries to anchor at the
            // root.
            if (LayoutUtils.hasCycle(graph)) {
              // Remove the edge if it creates a cycle; otherwise, keep it
              graph.removeEdge(edge);
            } else {
              ignoredEdges.add(edge);
              edgeInserted = true;
            }
          }
        }

        // Select each node which still has no incoming edge
        if (!edgeInserted) {
          layerNodes.add(node);
        }
      }
    }

    // Use a temporary root if there are several candidates, otherwise the single candidate
    Node redundant = layerNodes.size() > 1 ? graph.createNode(null, null) : layerNodes.first();
    if (layerNodes.size() > 1) {
      // Connect the temporary root to all candidates
      for (Node node : layerNodes) {
        graph.createEdge(redundant, node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      }
    }

    // Hide all edges except the cheapest incoming edge of each node
    ValueMap2<Edge, Double> scoring = ValueMap2.constant(1.0);
    NodeList<Edge> sequenceEdges = selectMinimalNodes(graph, scoring);
    GraphEditor editor = new GraphEditor(graph);
    Set<Edge> initialSequenceSet = CollectionUtils.toSet(sequenceEdges);
    for (Edge edge : graph.edges()) {
      if (!initialSequenceSet.contains(edge)) {
        editor.addEdge(edge);
      }
    }

    // Put all vertices of the graph in order
    NodeList<Node> vertices = GraphUtil.orderedNodes(graph, true);
    editor.clear();

    Set<Edge> sequenceSet = CollectionUtils.toSet(sequenceEdges);
    Node splitLayerX = findBestLayer(vertices);
    Node splitLayerY = splitLayerX == null ? graph.createNode(null, null) : null;

    // Connect all other vertices with the best layer
    NodeList<Edge> forwardEdges = connectLayerNodes(splitLayerX != null ? splitLayerX : splitLayerY, vertices, graph, sequenceSet);

    // Try to redirect the added edges to a new node while the result stays feasible
    if (splitLayerY == null && optimize && !this.state.isCancelled()) {
      splitLayerY = graph.createNode(null, null);
      boolean run = true;

      // splitLayerY is joined to the best node by a sequence edge before any forward edge is
      // redirected to it.
      Edge forward = graph.createEdge(splitLayerX, splitLayerY, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      sequenceSet.add(forward);
      addNonSelectedNodes(graph, editor, sequenceSet);
      // If an edge could be redirected, start again
      while (run && !this.state.isCancelled()) {
        run = false;
        for (Buffer<Edge> cursor = forwardEdges.cursor(); cursor.ok(); ) {
          // Hide the original edge
          final Edge edge = cursor.current();
          // editor.addEdge hides and editor.removeEdge shows again, as in addNonSelectedNodes. The
          // original stays hidden only during the feasibility test.
          editor.addEdge(edge);

          // Try if creating a new edge starting at a vertex is also feasible
          Edge edgePartNew = graph.createEdge(edge.source(), splitLayerY, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          boolean feasibleY = isFeasible(graph, ordered);

          editor.removeEdge(edge);
          if (feasibleY) {
            // If the new edge was included keep the edge, and remove the original
            graph.removeEdge(edge);
            forwardEdges.removeAt(cursor);
            sequenceSet.add(edgePartNew);
            run = true;
          } else {
            // Remove the new edge and leave the original untouched
            graph.removeEdge(edgePartNew);
          }
          cursor.next();
        }
      }
      editor.clear();
    }

    // Order the non-sequence edges inside chains
    insertChains(graph, reversedEdges, sequenceSet, buildChains(graph, initialSequenceSet));

    if (optimize && !this.state.isCancelled()) {
      // Try to increase the quality of the arrangement by rebalancing edges
      rebalanceSets(graph, vertices, sequenceSet, hitMapping, ordered);

      // Try to increase the quality of the arrangement by relocating edges
      relocateNodes(graph, ignoredEdges, redundant, sequenceSet, ordered);

      // Try to insert all remaining edges one by one
      expandSelection(graph, sequenceSet, hitMapping, ordered);
    }

    // Hide all edges that are not part of the sequence
    addNonSelectedNodes(graph, editor, sequenceSet);

    ValueMap2<Edge, Object> edgeLabels = graph.getDataRegistry().lookup(LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
    ValueMap2<Edge, Object> edgeObjects = graph.getDataRegistry().lookup(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);

    // This is the same test as the provider swap below, so the old mapping is removed exactly when
    // swapped providers are installed, and the originals are put back after notifyListener.
    boolean replaced = reversedEdges.count != 0 && (edgeLabels != null || edgeObjects != null);
    if (replaced) {
      graph.getDataRegistry().remove((ValueMapping) null);
    }

    // Swap both providers for reversed edges
    if ((edgeLabels != null || edgeObjects != null) && reversedEdges.count != 0) {
      // For reversed edges the two providers trade places: the source group id provider answers
      // with the target group id and vice versa.
      graph.getDataRegistry().put(Object.class,
          LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY,
          chooseValues(marker, edgeLabels, edgeObjects));
      graph.getDataRegistry().put(Object.class,
          LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY,
          chooseValues(marker, edgeObjects, edgeLabels));
    }

    notifyListener(graph);
    // Hidden edges are shown again only after listeners have seen the reduced graph.
    editor.clear();
    if (reversedEdges.count != 0) {
      if (replaced) {
        graph.getDataRegistry().put(Object.class, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, edgeLabels);
        graph.getDataRegistry().put(Object.class, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, edgeObjects);
      }
      // Restore the original label data
      if (bendMapping != null) {
        graph.getDataRegistry().put(ChildNode[].class, EdgeStyleKeys.BENDS, bendMapping);
        restoreLabels.restore(graph);
      }
    }

    // The removed chain-index nodes return before routing, so routing and the core layout see
    // them.
    releaseTemporaryRemoval(removal);
    routeEdges(graph);
    // Reversals are undone only after routeEdges, so routing still works on the reversed
    // directions. The list also holds the chain edges reversed in insertChainRows.
    removeNodes(graph, reversedEdges);

    // Remove all temporary edges
    for (Edge edge : graph.edges()) {
      if (!hitMapping.get2(edge)) {
        graph.removeEdge(edge);
      }
    }

    if (layerNodes.size() > 1) {
      graph.removeNode(redundant);
    }

    if (splitLayerY != null) {
      graph.removeNode(splitLayerY);
    }

    ValueMap2<Edge, Boolean> mask = ValueMap2.fromFunction(
        edge -> !sequenceSet.contains(edge) || selectedEdges.contains(edge), null);

    // The mask is registered only for the core run; the mapper is closed when the run ends, also
    // on an exception.
    layoutWithMask(graph, mask);
    // The worker is read without a null check, so setWorker must be called before doLayout.
    this.worker.setEdgeFlags(mask);
    // ordered is null for forests and for graphs with 300 or more edges.
    if (ordered != null) {
      ordered.clearState();
    }
  }

  private static Config configure(Config config, IgnoreMode ignoreMode, LabelMode labelMode) {
    config.setIgnoreMode(ignoreMode);
    config.setLabelMode(labelMode);
    return config;
  }

  /**
   * Creates mirrored copies of the given labels.
   *
   * @param labels the input labels
   * @return the copies of the labels
   */
  private static ChildNode[] copyLabels(ChildNode[] labels) {
    ChildNode[] clone = new ChildNode[labels.length];

    for (int i = 0; i < labels.length; i++) {
      clone[i] = copyLabel(labels[i]);
    }

    return clone;
  }

  private static ChildNode copyLabel(ChildNode label) {
    LabelParameters src = label.getParameters();
    LabelParameters trg = new LabelParameters(src);

    // Source and target placement swap, as do right and left; other positions and sides are copied
    // unchanged.
    if (src.isAtSource()) {
      trg.setPosition(EdgeLabelPosition.AT_TARGET);
    } else if (src.isAtTarget()) {
      trg.setPosition(EdgeLabelPosition.AT_SOURCE);
    }

    if (src.hasSide()) {
      if (src.isRight()) {
        trg.setSide(NodeSide.LEFT_OF_EDGE);
      } else if (src.isLeft()) {
        trg.setSide(NodeSide.RIGHT_OF_EDGE);
      }
    }

    if (src.getFlowMode() == EdgeFlowMode.RELATIVE_TO_EDGE_FLOW) {
      // Reversing the flow turns the angle by half a turn; 0.5 becomes about 3.64. The value is
      // not wrapped, so it can exceed 2π.
      trg.setAngle(src.getAngle() + Math.PI);
    }

    return new ChildNode(new OrientedRectangle(label.getBox()), label.getUserData(), trg);
  }

  private static <K, V> ValueMap2<K, V> chooseValues(final ValueMap2<K, Boolean> marker,
                                                               final ValueMap2<K, V> defaultMapping, final ValueMap2<K, V> alternativeMapping) {
    return ValueMap2.fromFunction(o -> {
      boolean reversed = marker.get2(o);
      return reversed ? (alternativeMapping != null ? alternativeMapping.get2(o) : null) : (defaultMapping != null ? defaultMapping.get2(o) : null);
    }, null);
  }

  /**
   * Finds the node with the most neighbors among the given nodes.
   *
   * @param nodes the graph nodes
   * @return the best node, or null if it is connected to fewer than half of the other nodes
   */
  private Node findBestLayer(final NodeList<Node> nodes) {
    Node splitLayer = null;
    int maxCount = 0;
    Set<Node> set = CollectionUtils.toSet(nodes);
    for (Node node : nodes) {
      int count = 0;
      for (Node neigh : node.neighbors()) {
        if (set.contains(neigh)) {
          ++count;
        }
      }
      // The first node is always taken, and ties on the neighbor count go to the larger getLevel()
      // - getIndex().
      if (splitLayer == null || (count > maxCount) || (count == maxCount && (node.getLevel() - node.getIndex() > splitLayer.getLevel() - splitLayer.getIndex()))) {
        splitLayer = node;
        maxCount = count;
      }
    }
    // With 9 nodes the best node needs at least 4 neighbors inside the list ((9 - 1) * 0.5 = 4);
    // otherwise the result is null and the caller creates a separate hub node. An empty list also
    // yields null.
    return maxCount >= (nodes.size() - 1) * 0.5 ? splitLayer : null;
  }

  private NodeList<Edge> connectLayerNodes(Node splitLayer, NodeList<Node> vertices, Graph graph, Set<Edge> sequenceSet) {
    NodeList<Edge> forwardEdges = new NodeList<>();
    for (Node node : vertices) {
      if (!node.equals(splitLayer)) {
        Node source = node;
        // An existing edge to the hub is reused and kept out of forwardEdges, so only edges
        // created here can be redirected later or removed as temporary at the end.
        Edge edge = source.edgeTo(splitLayer);
        if (edge == null) {
          edge = graph.createEdge(source, splitLayer, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          forwardEdges.add(edge);
        }
        sequenceSet.add(edge);
      }
    }
    return forwardEdges;
  }

  private List<Chain> buildChains(Graph graph, Set<Edge> sequenceSet) {
    List<Chain> chains = new ArrayList<>();

    Set<Node> chainSet = new HashSet<>(); // store which vertices of the graph are already assigned to chains
    for (Node node : graph.nodes()) {
      // check if this node has not been assigned to a chain yet
      if (chainSet.add(node)) {
        if (isChainable(node, sequenceSet)) {
          Chain chain = new Chain(node);
          if (countIncomingIn(node, sequenceSet) > 0) {
            Node predecessor = firstIncoming(node, sequenceSet).source();

            // The walk goes backward while the predecessor is itself chainable. The first node
            // that is not still becomes the first row.
            while (countIncomingIn(predecessor, sequenceSet) > 0 && isChainable(predecessor, sequenceSet)) {
              chainSet.add(predecessor);
              chain.prependRow(predecessor);
              predecessor = firstIncoming(predecessor, sequenceSet).source();
            }

            chain.prependRow(predecessor); // add this vertex to the chain because it represents the start (or end) of the chain
            // That end node is marked assigned only if the chain really ends there, so a branching
            // end node can still head or end another chain.
            if (countIncomingIn(predecessor, sequenceSet) == 0) {
              chainSet.add(predecessor);
            }
          }

          if (countOutgoingIn(node, sequenceSet) > 0) {
            Node successor = firstOutgoing(node, sequenceSet).target();

            while (countOutgoingIn(successor, sequenceSet) > 0 && isChainable(successor, sequenceSet)) {
              chainSet.add(successor);
              chain.appendRow(successor);
              successor = firstOutgoing(successor, sequenceSet).target();
            }

            chain.appendRow(successor); // same as for the ancestor path
            if (countOutgoingIn(successor, sequenceSet) == 0) {
              chainSet.add(successor);
            }
          }

          // Collect all non-sequence edges between rows of the chain
          NodeList<Node> cog = chain.getRows();
          Set<Node> bendSet = CollectionUtils.toSet(cog);
          for (Node row : cog) {

            for (Edge t : row.incidentEdges()) {
              // Each collected edge is met from both of its end rows; Chain.addEdge drops the
              // second.
              if (!sequenceSet.contains(t) && bendSet.contains(t.opposite(row))) {
                chain.addEdge(t);
              }
            }
          }
          chains.add(chain);
        }
      }
    }
    return chains;
  }

  private void insertChains(Graph graph, NodeList<Edge> incomingEdges, Set<Edge> sequenceSet, List<Chain> chains) {
    for (Chain chain2 : chains) {
      insertChainRows(graph, incomingEdges, sequenceSet, chain2);
    }
  }

  private static boolean isChainable(Node cell, Set<Edge> set) {
    return countIncomingIn(cell, set) < 2 && countOutgoingIn(cell, set) < 2;
  }

  private static int countIncomingIn(Node node, Set<Edge> set) {
    int sum = 0;
    for (Edge edge : node.inEdges()) {
      if (set.contains(edge)) {
        ++sum;
      }
    }
    return sum;
  }

  private static int countOutgoingIn(Node node, Set<Edge> set) {
    int sum = 0;
    for (Edge edge : node.outEdges()) {
      if (set.contains(edge)) {
        ++sum;
      }
    }
    return sum;
  }

  private static Edge firstIncoming(Node node, Set<Edge> set) {
    for (Edge edge : node.inEdges()) {
      if (set.contains(edge)) {
        return edge;
      }
    }
    return null;
  }

  private static Edge firstOutgoing(Node node, Set<Edge> set) {
    for (Edge edge : node.outEdges()) {
      if (set.contains(edge)) {
        return edge;
      }
    }
    return null;
  }

  /**
   * Reverses chain edges that point backwards and adds all edges of the chain to the sequence
   * in an order derived from their overlapping row intervals.
   *
   * @param graph         the input graph
   * @param edges         receives the reversed edges
   * @param sequenceEdges receives the edges of the chain
   * @param chain         the chain
   */
  private void insertChainRows(Graph graph, NodeList<Edge> edges, Set<Edge> sequenceEdges, Chain chain) {
    Graph sub = Graph.create();
    @SuppressWarnings("unchecked")
    NodeList<Edge>[] layers = new NodeList[chain.getRows().size()];

    Map<Node, Edge> edgeNodeMap = new DefaultHashMap<>(Edge.class, null);
    Map<Edge, Node> nodeEdgeMap = new DefaultHashMap<>(Node.class, null);
    for (final Edge edge : chain.getEdges()) {
      Node targetNode = sub.createNode(null, null);
      edgeNodeMap.put(targetNode, edge);
      nodeEdgeMap.put(edge, targetNode);
      int e0 = chain.indexOfRow(edge.source());
      int e1 = chain.indexOfRow(edge.target());

      // Backward edges are reversed in the graph and reported to the caller, so every interval
      // runs from the lower to the higher row index.
      if (e0 > e1) {
        graph.reverseEdge(edge);
        edges.add(edge);
        int tmp = e0;
        e0 = e1;
        e1 = tmp;
      }

      Set<Edge> added = new HashSet<>();
      // With rows 0..4, earlier edge A spanning 1..3 and new edge B spanning 0..2, B meets A at
      // rows 1 and 2 but gets one helper edge to A's node. A starts at row 1, not 0, and ends at
      // row 3, not 2.
      for (int i = e0; i <= e1; ++i) {
        NodeList<Edge> targetEdges = layers[i];

        if (targetEdges != null) {
          for (Edge targetEdge : targetEdges) {
            // Each overlapping edge is considered once; edges sharing the first source row or the last target row are skipped
            boolean triggerVisit = added.add(targetEdge);
            if (triggerVisit && chain.indexOfRow(targetEdge.source()) != e0 && chain.indexOfRow(targetEdge.target()) != e1) {
              sub.createEdge(targetNode, nodeEdgeMap.get(targetEdge), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            }
          }
        }

        if (targetEdges == null) {
          targetEdges = new NodeList<>();
          layers[i] = targetEdges;
        }

        targetEdges.add(edge);
      }
    }
    // The traversal order of the helper graph decides when each chain edge enters sequenceEdges.
    for (Node node : NodeOrdering.traverseOrder(sub)) {
      Edge edge = edgeNodeMap.get(node);
      sequenceEdges.add(edge);
    }
  }

  private static void removeNodes(Graph graph, NodeList<Edge> reversedEdges) {
    if (reversedEdges != null && reversedEdges.count != 0) {
      for (Edge edge : reversedEdges) {
        graph.reverseEdge(edge);
      }
    }
  }

  /**
   * Temporarily removes all candidate nodes of the chain index if the graph is not a forest.
   *
   * @param graph        the input graph
   * @param nonSignNodes receives the edges incident to the removed nodes
   * @return the editor holding the removal, or null if nothing was removed
   */
  private static GraphEditor createTemporaryRemoval(Graph graph, Set<Edge> nonSignNodes) {
    GraphEditor removedEdges = null;
    if (!EdgePaths.isForest(graph)) {
      removedEdges = new GraphEditor(graph);
      ChainIndex chainIndex = ChainIndex.build(graph);
      for (Node node : graph.nodes()) {
        if (chainIndex.isCandidate(node)) {
          for (Edge edge : node.incidentEdges()) {
            nonSignNodes.add(edge);
          }
          removedEdges.removeNode(node);
        }
      }
    }
    return removedEdges;
  }

  /**
   * Undoes the temporary removal, if any.
   *
   * @param editor the editor holding the removal
   */
  private static void releaseTemporaryRemoval(GraphEditor editor) {
    if (editor != null) {
      editor.clear();
    }
  }

  /**
   * Routes the edges of the given graph.
   *
   * @param edges the graph
   */
  protected final void routeEdges(Graph edges) {
    Keys orthogonalStage = new Keys(Keys.IDENTITY_STAGE, null);
    orthogonalStage.setFlipped(false);
    orthogonalStage.setRouter(new DefaultPlacement());
    orthogonalStage.run(edges);
  }

  /**
   * Runs the core layout while the given edge mask is registered.
   *
   * @param edges the graph
   * @param mask the edge mask
   */
  protected final void layoutWithMask(Graph edges, ValueMap2<Edge, Boolean> mask) {
    try (ReplacementMapper mapper =
           edges.getDataRegistry().replaceValues(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY, mask)) {
      getCore().run(edges);
    }
  }

  final RoutingContext getWorker() {
    return worker;
  }

  final void setWorker(RoutingContext value) {
    this.worker = value;
  }

  public final LayoutContext getCore() {
    return core;
  }

  public final void setCore(LayoutContext core) {
    this.core = core;
  }
}
