/*
 * Removes overlaps among selected nodes within a time budget. The layout runs only when the scope
 * is not ALL, the graph has a selection map under SELECTED_KEY and time is left of the timeout
 * since the start time. Each node's bounds are grown by half the node size. Selected nodes that
 * intersect another node are marked in a temporary affected-nodes map, and an overlap-removal
 * layout then runs from the current sketch for at most the remaining time. Afterwards the grid
 * cell action runs, and the temporary map and the edge editor are cleared.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Owner;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.routing2.EdgeStyle;
import com.syvoto.ylafc.layout2.overlap.Flags;
import com.syvoto.ylafc.routing2.GroupingMode;
import com.syvoto.ylafc.routing2.PlacementMode;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

class TimedLayoutOperation extends AbstractLayouter {
  public static final NamedKey<Boolean> SELECTED_KEY = LayoutDataKeys.enforceOverlapRemovalScope;
  private double nodeSize;
  /**
   * With the defaults, a zero timeout and a start time of now, the remaining time is never
   * positive, so doLayout skips the overlap pass until a timeout is set.
   */
  private Duration timeout = DurationUtils.zero();
  private Instant startTime = Instant.now();
  private SubsetMode scope = SubsetMode.ALL;

  public TimedLayoutOperation(LayoutContext lb) {
    super(lb);
  }

  static TimedLayoutOperation create(LayoutContext lb, double nodeSize, @Nonnull Duration timeout, @Nonnull SubsetMode scope, @Nonnull Instant startTime) {
    TimedLayoutOperation d = new TimedLayoutOperation(lb);
    d.setNodeSize(nodeSize);
    d.setTimeout(timeout);
    d.setScope(scope);
    d.setStartTime(startTime);
    return d;
  }

  public final double getNodeSize() {
    return this.nodeSize;
  }

  public final void setNodeSize(double size) {
    this.nodeSize = size;
  }

  @Nonnull
  public final Duration getTimeout() {
    return this.timeout;
  }

  public final void setTimeout(@Nonnull Duration timeout) {
    this.timeout = timeout;
  }

  @Nonnull
  public final Instant getStartTime() {
    return startTime;
  }

  public final void setStartTime(@Nonnull Instant startTime) {
    this.startTime = startTime;
  }

  @Nonnull
  public final SubsetMode getScope() {
    return this.scope;
  }

  public final void setScope(@Nonnull SubsetMode scope) {
    this.scope = scope;
  }

  private boolean collectSelection(Graph graph, ValueMap2<Node, Boolean> selection) {
    boolean z = LayoutContext2.Flags.altFlow;
    ValueMap2<Node, Boolean> map = graph.getData().getMap(SELECTED_KEY);
    NodeList<BoundedNode> nodes = new NodeList<>();
    for(Node n : graph.getNodes()) {
      // Each node carries its selection flag and its bounds, grown by half the node size.
      nodes.add(new BoundedNode( this, n, map.get(n)));
      if (z) break;
    }

    // marks each selected node that intersects another node
    ChangeTracker handler = new ChangeTracker(selection);
    // The handler marks nodes in the given selection map, so the caller reads the result from that
    // map and from isChanged.
    Intersections.intersect(nodes, handler);

    return handler.isChanged();
  }

  @Override
  @SneakyThrows
  protected void doLayout(Graph mainGraph) {
    notifyListener(mainGraph);

    // Remaining budget: for example, with a 5 s timeout started 2 s ago, 3 s are left; if more
    // than 5 s have passed, the result is zero or negative and the pass is skipped.
    Duration time = DurationUtils.subtract(getTimeout(), TimeUtil.durationSince(getStartTime()));

    if (getScope() != SubsetMode.ALL && mainGraph.getData().getMap(SELECTED_KEY) != null && !DurationUtils.isLessOrEqual(time, Duration.ZERO)) {
      // mark every selected node that overlaps another node
      ValueMap2<Node, Boolean> selection = ValueMaps.forNodes(Boolean.class, false);

      boolean changed = collectSelection(mainGraph, selection);

      // If no selected node overlaps another node, nothing is added to the graph data and no
      // layout runs.
      if (!changed) {
        return;
      }

      mainGraph.getData().addMap(Boolean.class, Flags.AFFECTED_NODES_KEY, selection);

      GraphEditor editor = new GraphEditor(mainGraph);
      editor.addEdges(mainGraph.getEdges());

      // Registered before the layout and executed only after the data scope below has been closed.
      RunnableAction targetCells = mainGraph.getData().register(PartitionGrid.GridCell.class,
                                                            PartitionGrid.GRID_CELLS);

      // The scope is closed by try-with-resources even if the layout throws, but the steps after
      // the block are then skipped.
      try (RunnableAction cleanupAction = mainGraph.getData().open((Owner) null)) {
        Flags config = new Flags((LayoutContext) null);
        config.setMaximumDuration(time);
        config.setPlacementMode(PlacementMode.FROM_SKETCH);
        // Rounded up, so a node size of 7.5 asks for a minimum distance of 8.
        config.setMinimumDistance((int)Math.ceil(getNodeSize()));
        config.setGroupingMode(GroupingMode.SINGLE);
        config.setEdgeStyle(EdgeStyle.STRAIGHT_LINE);
        config.setOptionEnabled(false);
        config.applyLayout(mainGraph);
      }
      targetCells.execute();

      // The affected-nodes map exists only for the duration of the layout run above.
      mainGraph.getData().removeMap(Flags.AFFECTED_NODES_KEY);
      editor.clear();
    }
  }

  /**
   * Collects the results of the intersection pass: it sets the flag and marks a node only when a
   * real overlap involves a selected node.
   */
  private static final class ChangeTracker implements Intersections.IntersectionHandler {
    private final ValueMap2<Node, Boolean> selection;
    private boolean changed;

    ChangeTracker(ValueMap2<Node, Boolean> sel) {
      this.selection = sel;
    }

    public final boolean isChanged() {
      return changed;
    }

    @Override
    public final void accept(Object t, Object u) {
      BoundedNode e = (BoundedNode) t;
      BoundedNode f = (BoundedNode) u;
      // The reported pairs are checked again here, and pairs whose grown bounds do not actually
      // intersect are ignored.
      if (!Geometry.intersects(e.getBounds(), f.getBounds())) {
        return;
      }
      // each selected node of an intersecting pair is marked
      if (e.isSelected()) {
        changed = true;
        selection.put2(e.getNode(), true);
      }
      if (f.isSelected()) {
        changed = true;
        selection.put2(f.getNode(), true);
      }
    }
  }

  private static final class BoundedNode implements BoundsProvider {
    private final com.syvoto.ylafc.geometry.Rectangle bounds;
    private final boolean selected;
    private final Node node;
    private final TimedLayoutOperation owner;

    BoundedNode(TimedLayoutOperation d, Node node, boolean isSelected) {
      this.owner = d;
      this.node = node;
      // Each node grows by half the node size, so two nodes closer than the full node size already
      // count as overlapping.
      this.bounds = expandBounds(node.getLayout().getBounds(), owner.getNodeSize()*0.5);
      this.selected = isSelected;
    }

    @Nonnull
    @Override
    public final com.syvoto.ylafc.geometry.Rectangle getBounds() {
      return bounds;
    }

    public final boolean isSelected() {
      return selected;
    }

    public final Node getNode() {
      return node;
    }

    // grows the rectangle by the border on each side
    @Nonnull
    private com.syvoto.ylafc.geometry.Rectangle expandBounds(@Nonnull com.syvoto.ylafc.geometry.Rectangle bounds, double border) {
      Point loc = bounds.getTopLeft();
      // Example: a rectangle at (10, 20) of size 30 by 40 with a border of 4 becomes (6, 16) of
      // size 38 by 48.
      return new com.syvoto.ylafc.geometry.Rectangle(loc.x - border, loc.y - border,
                                                 bounds.width + 2d * border, bounds.height + 2d * border);
    }

  }
}
