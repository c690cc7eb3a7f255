/*
 * Drives a full routing run over an EmbeddingModel. run attaches the config to the renderer and
 * collects the edge lists of biconnected components with more than one entry. It then computes
 * subgraph edges with the stage chosen by the mode, optionally reruns on the rebuilt graph, plans
 * and routes segments, and does channel routing inside a pushed level. Group rerouting follows
 * only while time allows. Afterwards it restores locked edges, copies segment lengths onto each
 * edge's segments and updates the observer. setConfig and setRenderer must be called before run or
 * cancel.
 */
package com.syvoto.ylafc.routing;

import java.time.Instant;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Runs the routing steps on a configuration, using one of two subgraph algorithms:
 * <ul>
 *   <li>{@link #MODE_SIMPLE} = {@link EdgeCollectorStage}</li>
 *   <li>{@link #MODE_SUBGRAPH} = {@link CycleRemovalStage}</li>
 * </ul>
 */
final class SubgraphLayouter implements LayoutPhaseListener, LabelMetrics
{

  private EmbeddingModel config;

  private com.syvoto.ylafc.graph.Graph graph;

  private LayoutContext renderer;

  private Bend2 observer;

  private final NodeList<Edge> lockedNodes;

  private NodeList<Edge> subgraphNodes;

  private boolean bendsEnabled = true, edgeReroute;

  private Bundles labeler;

  private GraphHelper monitor;

  /**
   * Long.MAX_VALUE means no limit; otherwise shouldUseSubgraph compares it with the milliseconds
   * elapsed since startTime.
   */
  private long deadline = Long.MAX_VALUE;

  private Instant startTime = Instant.now();

  //
  // Constructor

  public SubgraphLayouter(EmbeddingModel config, NodeList<Edge> lockedNodes)
  {
    setConfig(config);
    this.lockedNodes = lockedNodes;
  }


  @Override
  public final void cancel()
  {
    renderer.abort();
  }

  public final long getDeadline()
  {
    return deadline;
  }

  @Override
  public final void setDeadline(long deadline)
  {
    this.deadline = deadline;
  }

  public final EmbeddingModel getConfig()
  {
    return config;
  }

  public final void setConfig(EmbeddingModel config)
  {
    // graph and labeler are taken from the config, so replacing the config replaces both.
    this.config = config;
    this.graph = config.getGraph();
    this.labeler = config.getBundles();
  }

  //
  // Configuration

  @Override
  public final void setRenderer(LayoutContext renderer)
  {

    this.renderer = renderer;
  }

  public final int getAlgorithm()
  {
    return algorithm;
  }

  public final void setAlgorithm(int algorithm)
  {
    this.algorithm = algorithm;
  }

  public final boolean isBendsEnabled()
  {
    return bendsEnabled;
  }

  public final void setBendsEnabled(boolean bendsEnabled)
  {
    this.bendsEnabled = bendsEnabled;
  }

  public final boolean isEdgeReroute()
  {
    return edgeReroute;
  }

  public final void setEdgeReroute(boolean reduceBendsForLongEdge)
  {
    this.edgeReroute = reduceBendsForLongEdge;
  }

  public static final int MODE_SIMPLE = 0, MODE_SUBGRAPH = 1;

  private int algorithm = MODE_SIMPLE;

  //
  // Implementation

  @SuppressWarnings("ConstantConditions")
  private NodeList<Edge> collectMultiNodeGroups()
  {
    NodeList<Edge> result = new NodeList<>();
    // Keeps only component lists with more than one entry; single-entry components are dropped.
    NodeList<Edge>[] BCs = BiconnectedComponents.splitEdgesByComponent(graph, (ValueMap2) null, (ValueMap2) null);
    for (NodeList<Edge> nodes : BCs) {
      if (nodes.size() > 1) {
        result.appendAll(nodes);
      }
    }
    return result;
  }

  @Override
  public final void run()
  {
    startTime = Instant.now();
    monitor = renderer.getGraph().getDataRegistry().getMonitor();
    Edge[] edges = renderer.getGraph().getEdgeArray();
    config.attach(renderer);

    monitor.step();
    NodeList<Edge> multiNodeGroups = collectMultiNodeGroups();

    monitor.step();

    SequenceSource source = createAlgorithm();
    source.compute(config);

    subgraphNodes = source.getSubgraphEdges();

    // runSubgraphs switches the algorithm to MODE_SIMPLE, so later runs use the simple stage
    // unless the mode is set again.
    if (getAlgorithm() == MODE_SUBGRAPH) {
      runSubgraphs();
    }

    monitor.step();

    SegmentPlanner.plan(config);

    monitor.step();

    SegmentRouter.run(config);

    monitor.step();

    config.pushLevel();

    monitor.step();
    ChannelRouter router = new ChannelRouter(config);
    router.setBendsEnabled(isBendsEnabled());
    router.setSubgraphEdges(subgraphNodes);
    router.route();

    // Rerouting happens only when the run is not cancelled and time or size allows, and edge
    // rerouting is enabled.
    if (shouldUseSubgraph(graph) && isEdgeReroute()) {
      GroupRerouter helper = new GroupRerouter(config);
      helper.reroute(multiNodeGroups);
    }
    config.popLevel();

    LockedEdgeRestorer.restore(config, lockedNodes);

    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];

      NodeList<Edge> nodes = config.getSegments(edge);
      assignMargins(edge, nodes);

      // The observer is updated only for edges it already counts, and fixed segments are removed
      // before the replacement.
      if (getObserver() != null && nodes != null) {
        if (getObserver().getCount(edge) > 0) {
          getObserver().replace(edge, CollectionUtils2.toArray(Edge.class, excludeFixed(nodes)));
        }
      }
    }
  }


  private boolean shouldUseSubgraph(com.syvoto.ylafc.graph.Graph g)
  {
    if (monitor.isCancelled()) {
      return false;
    }
    // Example: with a 500 ms deadline, 300 ms elapsed gives true; 600 ms elapsed with 25 edges
    // gives false.
    return (g.getEdges().size() < 20 || getDeadline() == Long.MAX_VALUE
            || getDeadline() > TimeUtil.millisSince(startTime));
  }

  private NodeList<Edge> excludeFixed(NodeList<Edge> nodes)
  {
    if (nodes == null) {
      return null;
    }
    NodeList<Edge> result = new NodeList<>();
    for (Edge e : nodes) {
      if (!config.isFixed(e)) {
        result.add(e);
      }
    }
    return result;
  }

  private void assignMargins(Edge original, NodeList<Edge> edges)
  {
    ValueMap2 maps = graph.getDataRegistry().getMap(LayoutKeys.SEGMENT_LENGTHS);
    SegmentLengths lengths = (SegmentLengths) maps.getValue(original);
    edges = excludeFixed(edges);
    if (lengths == null || edges == null) {
      return;
    }

    // Each segment gets its own copy: only the first keeps the minimum first length and only the
    // last keeps the minimum last length. Of three segments, the middle one has both set to zero;
    // a single segment keeps both.
    int i = 0;
    for (Edge e : edges) {
      SegmentLengths l = lengths.copy();
      if (i > 0) {
        l.setMinFirstSegment(0);
      }
      if (i < edges.size() - 1) {
        l.setMinLastSegment(0);
      }
      maps.setValue(e, l);
      i++;
    }
  }

  /**
   * Creates the subgraph algorithm selected by {@link #getAlgorithm()}.
   */
  private SequenceSource createAlgorithm()
  {
    switch (getAlgorithm()) {
      case MODE_SIMPLE:
        return new EdgeCollectorStage();
      case MODE_SUBGRAPH:
        return new CycleRemovalStage();
      default:
        // Any algorithm value other than the two modes fails here.
        throw new RuntimeException("Bad subgraph algorithm!");
    }
  }

  /**
   * Removes the marked edges, adds the subgraph edges and reruns the simple algorithm.
   */
  private void runSubgraphs()
  {
    config.pushLevel();
    // For a trivial graph, the level is popped again at once and the graph is left unchanged.
    if (SubgraphCheck.isTrivial(graph, labeler)) {
      config.popLevel();
      return;
    }
    Edge[] edges = graph.getEdgeArray();
    // Marked edges are removed and the subgraph edges added before the simple stage recomputes,
    // and its result replaces subgraphNodes.
    for (Edge ce : edges) {
      if (config.isMarked(ce)) {
        graph.removeEdge(ce);
      }
    }
    for (Edge e : subgraphNodes) {
      graph.addEdge(e);
    }
    subgraphNodes = null;
    setAlgorithm(MODE_SIMPLE);
    SequenceSource source = createAlgorithm();
    source.compute(config);
    subgraphNodes = source.getSubgraphEdges();
  }

  public final Bend2 getObserver()
  {
    return observer;
  }

  public final void setObserver(Bend2 O)
  {
    this.observer = O;
  }
}
