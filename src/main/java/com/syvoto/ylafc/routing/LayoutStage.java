/*
 * Configures and runs one routing and labeling pass over a graph. layout() puts this stage's
 * layouter into the graph's data registry and can grow nodes over their labels. A Visitor then
 * preprocesses the edges, and a LabelingLayouter runs with a path layouter and placer from one of
 * two setups picked by the precomputed flag. The setters only store values that layout() reads, so
 * they must be called before it. Afterwards the temporary maps and registry entries are released,
 * the earlier layouter is restored, the post-processor runs, and grown nodes return to their
 * former size.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

class LayoutStage implements LayoutContext {
  /**
   * Same key object as OrientedLayouter.layoutKey, so what layout() puts under it lands in the
   * slot that class defines.
   */
  private static final NamedKey<OrientedLayouter> layoutKey = OrientedLayouter.layoutKey;
  /**
   * Refetched from the registry on each layout() call and handed to the Visitor together with the
   * target-side map.
   */
  private ValueMap2<com.syvoto.ylafc.graph.Edge, PortConstraint> sourceConstraints;
  private ValueMap2<com.syvoto.ylafc.graph.Edge, PortConstraint> targetConstraints;
  /**
   * Protected so subclasses can read these. A nonzero horizontalMode makes layout() grow nodes
   * over their labels, and verticalMode becomes the runner's mode. A nonzero labelMode, with a
   * CHILD_NODES map present, turns on incremental labeling, and spacing becomes the runner's
   * strategy type.
   */
  protected short horizontalMode;
  protected short verticalMode;
  protected short labelMode;
  protected short spacing;
  /**
   * Reaches only LabelStage, so it matters only when precomputed is false; it defaults to an
   * OrthogonalRouter.
   */
  protected Resolver strategy;
  private boolean reversed;
  private boolean routeEdges;
  private boolean selfLoops;
  /**
   * Installed under layoutKey for the length of each layout() call; fixed at construction.
   */
  private final OrientedLayouter graph;
  private Duration timeout;
  private SegmentLengths result;
  private boolean enabled;
  private boolean directed;
  private boolean compact;
  private boolean dense;
  /**
   * Used twice: as the LabelingLayouter spacing and as the LayoutRunner step; defaults to 25.
   */
  private int limit;
  /**
   * Chooses the branch in layout(). True uses ForceConfig and ChainedList over one flag map; false
   * builds the EdgeSequencer, PlanarLayoutStage and LabelStage setup.
   */
  private boolean precomputed;
  /**
   * Cast to int and used as the runner depth; defaults to 2.
   */
  private short routing;
  private boolean smoothing;
  /**
   * Given to PlanarLayoutStage as its threshold, so it is used only when precomputed is false;
   * defaults to 50.
   */
  private int iterations;
  private NodeLabeler nodeOrder;
  private PortPlacer edgeOrder;
  private EdgeGroupRouter2 labelPlacer;
  private Bend2 postProcessor;

  /**
   * Flags set nowhere here start false, and result and the four helper objects start null.
   */
  public LayoutStage(OrientedLayouter layouter) {
    this.timeout = Durations.MAX_DURATION;
    this.horizontalMode = 1;
    this.verticalMode = 0;
    this.labelMode = 1;
    this.spacing = 0;
    this.routing = 2;
    this.smoothing = true;
    this.iterations = 50;
    this.routeEdges = true;
    this.limit = 25;
    this.strategy = new OrthogonalRouter();
    this.graph = layouter;
  }

  @Nonnull
  public final Duration getTimeout() {
    return this.timeout;
  }

  public final void setTimeout(@Nonnull Duration timeout) {
    this.timeout = timeout;
  }

  public final SegmentLengths getResult() {
    return this.result;
  }

  public final void setResult(SegmentLengths result) {
    this.result = result;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void setEnabled(boolean value) {
    this.enabled = value;
  }

  public final boolean isDirected() {
    return this.directed;
  }

  public final void setDirected(boolean value) {
    this.directed = value;
  }

  public final boolean isCompact() {
    return this.compact;
  }

  public final void setCompact(boolean compact) {
    this.compact = compact;
  }

  public final boolean isDense() {
    return this.dense;
  }

  public final void setDense(boolean value) {
    this.dense = value;
  }

  public final int getLimit() {
    return this.limit;
  }

  public final void setLimit(int limit) {
    this.limit = limit;
  }

  public final boolean isPrecomputed() {
    return this.precomputed;
  }

  public final void setPrecomputed(boolean value) {
    this.precomputed = value;
  }

  public final short getHorizontalMode() {
    return this.horizontalMode;
  }

  public final void setHorizontalMode(short s) {
    this.horizontalMode = s;
  }

  public final short getVerticalMode() {
    return this.verticalMode;
  }

  public final void setVerticalMode(short verticalMode) {
    this.verticalMode = verticalMode;
  }

  public final short getLabelMode() {
    return this.labelMode;
  }

  public final void setLabelMode(short s) {
    this.labelMode = s;
  }

  public final short getSpacing() {
    return this.spacing;
  }

  public final void setSpacing(short spacing) {
    this.spacing = spacing;
  }

  public final short getRouting() {
    return this.routing;
  }

  public final void setRouting(short routing) {
    this.routing = routing;
  }

  public final boolean isSmoothing() {
    return this.smoothing;
  }

  public final void setSmoothing(boolean value) {
    this.smoothing = value;
  }

  public final int getIterations() {
    return this.iterations;
  }

  public final void setIterations(int iterations) {
    this.iterations = iterations;
  }

  public final Resolver getStrategy() {
    return this.strategy;
  }

  public final void setStrategy(Resolver strategy) {
    this.strategy = strategy;
  }

  public final void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  /**
   * When false, layout() skips the final visitFiltered pass over edgeFilter.
   */
  public final void setRouteEdges(boolean value) {
    this.routeEdges = value;
  }

  /**
   * Reaches only LabelStage, so it has no effect when precomputed is true.
   */
  public final void setSelfLoops(boolean selfLoops) {
    this.selfLoops = selfLoops;
  }

  public final NodeLabeler getNodeOrder() {
    return this.nodeOrder;
  }

  /**
   * The labeler is prepared at the start of layout() and passed to LabelingLayouter; when it is
   * null, the prepare step is skipped.
   */
  public final void setNodeOrder(NodeLabeler nodeOrder) {
    this.nodeOrder = nodeOrder;
  }

  public final PortPlacer getEdgeOrder() {
    return this.edgeOrder;
  }

  public final void setEdgeOrder(PortPlacer edgeOrder) {
    this.edgeOrder = edgeOrder;
  }

  public final EdgeGroupRouter2 getLabelPlacer() {
    return this.labelPlacer;
  }

  public final void setLabelPlacer(EdgeGroupRouter2 labelPlacer) {
    this.labelPlacer = labelPlacer;
  }

  public final Bend2 getPostProcessor() {
    return this.postProcessor;
  }

  /**
   * Used four times in layout(): as the runner listener, as the labeling post-processor, as the
   * source of the BendMerger's bends, and through postProcess at the end. Null is allowed.
   */
  public final void setPostProcessor(Bend2 postProcessor) {
    this.postProcessor = postProcessor;
  }

  @Override
  public final void apply(Graph target) {
    layout(target);
  }

  @Override
  public final void layout(Graph target) {
    boolean debug = DebugFlags.active;
    // Saved so the layouter registered before this run can be put back at the end.
    OrientedLayouter previous = target.getDataRegistry().getValue(layoutKey);
    target.getDataRegistry().put(OrientedLayouter.class, layoutKey, this.graph);
    // Optional helpers are prepared or reset before the pass; a null helper is skipped.
    if (this.getNodeOrder() != null) {
      this.getNodeOrder().prepare(target);
    }

    if (this.getEdgeOrder() != null) {
      this.getEdgeOrder().reset();
    }

    if (this.getLabelPlacer() != null) {
      this.getLabelPlacer().pruneGroups();
    }

    // Per-node map with default 0, published under DEFAULT_PRIORITY for the stages below; it is
    // removed from the registry and disposed near the end.
    ValueMap2<Node, Integer> counts = target.createMap(Integer.class, 0);
    target.getDataRegistry().setValues(Integer.class, LayoutRunner.DEFAULT_PRIORITY, counts);

    for(Node node : target.nodes()) {
      // Seeds nodes with 5, replacing the map's default of 0.
      counts.put2(node, 5);
      if (debug) {
        break;
      }
    }

    // Node label mode (horizontalMode, an IgnoreMode code): unless 0 (IGNORE), each node covers
    // its labels while the run lasts.
    Map<Node, Rectangle> nodeBoxes = this.horizontalMode != 0 ? coverLabels(target) : null;
    // The SpacingPropagator keeps the segment-length minimums attached when edges are replaced
    // during the visitor's passes.
    Visitor visitor = new Visitor();
    ValueMap2<com.syvoto.ylafc.graph.Edge, SegmentLengths> segmentLengths = target.getDataRegistry().get(LayoutKeys.SEGMENT_LENGTHS);
    visitor.addListener(new SpacingPropagator(segmentLengths));
    visitor.setPrecomputed(this.isPrecomputed());
    this.sourceConstraints = target.getDataRegistry().get(PortConstraint.SOURCE_SPEC);
    this.targetConstraints = target.getDataRegistry().get(PortConstraint.TARGET_SPEC);
    // Starts all false and is shared by the visitor calls, PlanarLayoutStage, LabelStage and the
    // final visitFiltered pass, then disposed.
    ValueMap2<com.syvoto.ylafc.graph.Edge, Boolean> edgeFilter = target.createMap(Boolean.class, false);
    visitor.visit(target, edgeFilter, this.sourceConstraints, this.targetConstraints, counts);
    // LabelingLayouter does the run itself. limit becomes its spacing, compact its scaled flag,
    // and result its default label data.
    LabelingLayouter labeling = new LabelingLayouter();
    labeling.setSpacing(this.getLimit());
    labeling.setScaled(this.isCompact());
    labeling.setDefaultLabelData(this.getResult());
    labeling.setPostProcessor(this.getPostProcessor());
    labeling.setNodeLabeler(this.getNodeOrder());
    labeling.setPortPlacer(this.getEdgeOrder());
    labeling.setGroupPlacer(this.getLabelPlacer());
    labeling.setTimeLimit(this.getTimeout());
    // Declared null here because only one branch fills them, and the cleanup below releases only
    // that branch's maps.
    ValueMap2<Node, Boolean> nodeMarks = null;
    ValueMap2<com.syvoto.ylafc.graph.Edge, Boolean> labelFlags = null;
    EdgeSequencer sequencer = null;
    ValueMap2<Node, Boolean> keepNodes = null;
    ValueMap2<com.syvoto.ylafc.graph.Edge, Boolean> edgeMarks = null;
    LayoutPhaseListener lay;
    LabelPlacer plac;
    if (this.isPrecomputed()) {
      // One temporary flag map is shared: ForceConfig marks into it, and ChainedList is given it
      // with a minimum of 20 and a maximum of 100.
      labelFlags = target.createTempMap(Boolean.class, false);
      ForceConfig config = new ForceConfig();
      config.setMarking(true);
      config.setMarkMap(labelFlags);
      lay = config;
      ChainedList chained = new ChainedList();
      chained.setMarkMap(labelFlags);
      chained.setMaximum(100);
      chained.setMinimum(20);
      plac = chained;
    } else {
      // The sequencer and the three temporary maps are made once, used by visitSequenced first,
      // and then handed to both PlanarLayoutStage and LabelStage, so all three work on the same
      // objects.
      sequencer = new EdgeSequencer(target);
      nodeMarks = target.createTempMap(Boolean.class, false);
      keepNodes = target.createTempMap(Boolean.class, false);
      edgeMarks = target.createTempMap(Boolean.class, false);
      visitor.visitSequenced(target, sequencer, keepNodes, edgeFilter, edgeMarks);
      PlanarLayoutStage planar = new PlanarLayoutStage();
      planar.setSequencer(sequencer);
      planar.setKeepNodes(keepNodes);
      planar.setCompact(true);
      planar.setEdgeFilter(edgeFilter);
      planar.setNodeMarks(nodeMarks);
      planar.setEdgeMarks(edgeMarks);
      planar.setIncremental(this.isSmoothing());
      // visitor.getResult() is read after both visitor passes have run.
      planar.setNodeFlags(visitor.getResult());
      planar.setThreshold(this.getIterations());
      lay = planar;
      LabelStage labelStage = new LabelStage();
      labelStage.setSelfLoops(this.selfLoops);
      labelStage.setSequencer(sequencer);
      labelStage.setKeepNodes(keepNodes);
      labelStage.setDense(this.isDense());
      labelStage.setNodeMarks(nodeMarks);
      labelStage.setEdgeFilter(edgeFilter);
      labelStage.setEdgeMarks(edgeMarks);
      labelStage.setNodeFlags(visitor.getResult());
      labelStage.setStrategy(this.strategy);
      plac = labelStage;
    }

    LayoutRunner runner = new LayoutRunner();
    // limit becomes the step, verticalMode the mode, spacing the strategy type and routing the
    // depth; debug and enabled are always switched on.
    runner.step(this.getLimit());
    runner.setMode(this.verticalMode);
    runner.setStrategyType(this.spacing);
    runner.setDepth((int) this.getRouting());
    runner.setDebug(true);
    runner.setEnabled(true);
    runner.setListener(this.getPostProcessor());
    labeling.setPathLayouter(lay);
    labeling.setPlacer(plac);
    labeling.setRunner(runner);
    BendMerger merger = new BendMerger();
    labeling.setBendMerger(merger);
    // The merger is given the post-processor's bends only when a post-processor is set.
    if (this.getPostProcessor() != null) {
      merger.setBends(this.getPostProcessor().getBends());
    }

    // Needs both a nonzero labelMode and a CHILD_NODES map in the registry; for example, labelMode
    // 1 with no such map gives false.
    labeling.setIncremental(this.labelMode != 0 && (ValueMap2) target.getDataRegistry().get(LayoutKeys.CHILD_NODES) != null);
    labeling.setFixedOrder(this.isDirected());
    labeling.disableFeatures();
    labeling.layout(target);
    if (this.routeEdges) {
      visitor.visitFiltered(target, edgeFilter);
    }

    // Release the temporary maps created by whichever branch was taken above.
    do {
      // In the precomputed case only labelFlags exists, and the break normally ends the block
      // there. Otherwise labelFlags is null and the sequencer and its three maps are released.
      if (this.isPrecomputed()) {
        target.release(labelFlags);
        if (!debug) {
          break;
        }
      }

      sequencer.dispose();
      target.release(nodeMarks);
      target.release(keepNodes);
      target.release(edgeMarks);
    } while(false);

    // Teardown mirrors setup in reverse: filter, visitor, the counter's registry entry and its
    // map, then the saved layouter goes back under layoutKey.
    target.disposeMap(edgeFilter);
    visitor.finish(target);
    target.getDataRegistry().remove((TypedKey) LayoutRunner.DEFAULT_PRIORITY);
    target.disposeMap(counts);
    target.getDataRegistry().put(OrientedLayouter.class, layoutKey, previous);
    // Runs after the earlier layouter is restored but while grown nodes still have their
    // label-covering size.
    if (this.getPostProcessor() != null) {
      this.getPostProcessor().postProcess(target);
    }

    // Shrinking comes last, so every step before it saw the enlarged boxes.
    if (nodeBoxes != null) {
      uncoverLabels(nodeBoxes);
    }

    if (GraphElement.enabled) {
      DebugFlags.active = !debug;
    }
  }

  /**
   * Grows each node with labels, around its center, so that it covers them; returns the former
   * boxes.
   */
  private static Map<Node, Rectangle> coverLabels(Graph target) {
    Map<Node, Rectangle> boxes = new HashMap<Node, Rectangle>();
    for (Node node : target.getNodes()) {
      Rectangle box = node.getLayout().getBounds();
      double cx = box.getCenterX();
      double cy = box.getCenterY();
      double halfWidth = box.width / 2;
      double halfHeight = box.height / 2;
      for (NodeLabel label : node.getLabels()) {
        Rectangle labelBox = label.getLayoutBox().getBoundingBox();
        // Each half extent takes the farthest label edge on either side of the center, so growth
        // is symmetric. For example, a 40-wide node centered at x=100 with a label spanning 70 to
        // 150 gets halfWidth max(20, 30, 50) = 50, so width 100.
        halfWidth = Math.max(halfWidth, Math.max(cx - labelBox.x, labelBox.getMaxX() - cx));
        halfHeight = Math.max(halfHeight, Math.max(cy - labelBox.y, labelBox.getMaxY() - cy));
      }
      // Only nodes that actually grew are recorded, so uncoverLabels leaves all others alone; a
      // node whose labels lie inside it keeps its box.
      if (halfWidth > box.width / 2 || halfHeight > box.height / 2) {
        boxes.put(node, box);
        node.getLayout().setFrame(new Rectangle(cx - halfWidth, cy - halfHeight, 2 * halfWidth, 2 * halfHeight));
      }
    }
    return boxes;
  }

  /** Gives the grown nodes their former size back, around the center the layout gave them. */
  private static void uncoverLabels(Map<Node, Rectangle> boxes) {
    for (Map.Entry<Node, Rectangle> entry : boxes.entrySet()) {
      Rectangle grown = entry.getKey().getLayout().getBounds();
      Rectangle box = entry.getValue();
      // Keeps the center the layout gave the grown node. For example, a grown box centered at
      // (200, 50) with a former size of 40x20 gets a frame at (180, 40).
      entry.getKey().getLayout().setFrame(new Rectangle(grown.getCenterX() - box.width / 2, grown.getCenterY() - box.height / 2, box.width, box.height));
    }
  }

  /**
   * Carries the segment lengths of a replaced edge over to the edges that replace it.
   */
  private static final class SpacingPropagator implements EdgeListener {
    /**
     * The SEGMENT_LENGTHS map from the registry; replaceEdge both changes existing entries in it
     * and adds new ones.
     */
    private final ValueMap2<com.syvoto.ylafc.graph.Edge, SegmentLengths> nodeSizes;

    SpacingPropagator(ValueMap2<com.syvoto.ylafc.graph.Edge, SegmentLengths> nodeSizes) {
      this.nodeSizes = nodeSizes;
    }

    /**
     * Only replacement is handled; removals and merges leave the map unchanged.
     */
    @Override
    public final void afterEdgeRemove(com.syvoto.ylafc.graph.Edge edge, EdgeList[] before, EdgeList[] after) {
    }

    @Override
    public final void beforeEdgeRemove(com.syvoto.ylafc.graph.Edge edge, EdgeList[] before, EdgeList[] after) {
    }

    @Override
    public final void mergeEdges(com.syvoto.ylafc.graph.Edge[] merged, com.syvoto.ylafc.graph.Edge edge) {
    }

    @Override
    public final void replaceEdge(com.syvoto.ylafc.graph.Edge source, com.syvoto.ylafc.graph.Edge[] targets) {
      boolean debug = DebugFlags.active;
      // If the replaced edge has no recorded lengths, nothing is passed on.
      SegmentLengths size = this.nodeSizes.get2(source);
      if (size != null) {
        for(int i = 0; i < targets.length; ++i) {
          com.syvoto.ylafc.graph.Edge neighbor = targets[i];
          SegmentLengths neighborSize = this.nodeSizes.get2(neighbor);
          if (neighborSize != null) {
            // Minimums only grow. For example, a source minimum of 10 and a replacement minimum of
            // 6 give 10. The first-segment minimum goes only to the first replacement and the
            // last-segment minimum only to the last.
            neighborSize.setMinSegment(Math.max(neighborSize.getMinSegment(), size.getMinSegment()));
            if (i == 0) {
              neighborSize.setMinFirstSegment(Math.max(neighborSize.getMinFirstSegment(), size.getMinFirstSegment()));
            }

            if (i == targets.length - 1) {
              neighborSize.setMinLastSegment(Math.max(neighborSize.getMinLastSegment(), size.getMinLastSegment()));
            }

            if (debug) {
              this.nodeSizes.put2(neighbor, size.copy());
            }
          } else {
            // A replacement with no entry gets copy() of the source's lengths instead of sharing
            // the source's object.
            this.nodeSizes.put2(neighbor, size.copy());
          }

          if (debug) {
            break;
          }
        }
      }
    }
  }
}
