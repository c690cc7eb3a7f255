/*
 * Lets the edges that leave one source node with the same port-state key share one cost and one
 * set of path steps while edges are routed. setConfiguration builds the groups once and wraps each
 * grouped edge's data in a DelegatingCost, so cost reads and writes go to the group; setContext
 * then fixes each group's cost and its first pending steps. For each routed edge, initialize picks
 * the current group and clears the step caches when the group changes, and onApply registers
 * replacement steps with adjusted anchors. onCommit puts the original steps back, copies anchors
 * to them and groups the intervals of paths that start alike. computePathCost and collectRemovable
 * use the group's pending steps to penalize or drop steps during the search.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.routing2.EdgeStyle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A path search extension which groups the edges of a source node by the key of their port state and lets the edges
 * of a group share one cost.
 */
final class GroupCostAdjuster extends AbstractPathSearchExtension {

  //replacement step to its original step
  private final DefaultHashMap<PathStep, PathStep> replacements;
  //replacement steps found in an edge path
  private final DefaultHashMap<EdgePath, List<PathStep>> pendingByEdge;


  /**
   * Group of the edge being routed, set in initialize; it is null when that edge has no group,
   * which turns off onApply, computePathCost and collectRemovable.
   */
  private NodeGroup currentGroup;
  /**
   * Group of the edge routed before; the caches are kept only while consecutive edges share a
   * group.
   */
  private NodeGroup previousGroup;
  /**
   * Read from the edge styles in setConfiguration; when false, the hooks return before touching
   * groupByNode, which is then never built.
   */
  private boolean enabled;

  /**
   * Maps each grouped edge to its group; edges skipped in buildGroups have no entry and read as
   * null.
   */
  private ValueMap2<Edge, NodeGroup> groupByNode;


  public GroupCostAdjuster() {
    replacements = new DefaultHashMap<>(PathStep.class, null);
    pendingByEdge = new DefaultHashMap<>(List.class, null);
  }


  /**
   * Groups are built here, before any context is set, because setContext and every DelegatingCost
   * read groupByNode.
   */
  @Override
  protected void setConfiguration( SearchBudget config ) {
    super.setConfiguration(config);
    this.enabled = config.getEdgeStyles().isGroupingEnabled();
    if (this.enabled) {
      // A new map per configuration, so groups of an earlier run are not carried over.
      this.groupByNode = ValueMaps.withDefault(NodeGroup.class, (NodeGroup) null);
      this.buildGroups();
    }
  }


  @Override
  protected void reset() {
    // Caches, groups and group tracking are dropped only when grouping was on; the next
    // setConfiguration builds fresh groups.
    if (this.enabled) {
      this.clearCaches();

      this.groupByNode = null;
      this.previousGroup = null;
      this.currentGroup = null;
    }
    super.reset();
  }

  /**
   * The groups are built first, and only then are the edge data wrapped, because the
   * DelegatingCost constructor looks its group up in groupByNode.
   */
  private void buildGroups() {
    Graph graph = this.getConfiguration().getGraph();
    DefaultHashMap<NodeGroup, NodeGroup> ngs = new DefaultHashMap<>(NodeGroup.class, null);

    //first build groups ...
    EdgeStyleProvider edgez = this.getConfiguration().getEdgeStyles();
    for (Edge edge : graph.edges()) {
      EdgePortState eps = edgez.getPortState(edge);

      // Edges with no port state or with a pending node stay ungrouped, keep their own data and
      // get no shared cost.
      if (eps == null || eps.hasPendingNode()) {
        continue;
      }

      Object key = eps.getKey();

      // A probe group; equals only compares source node, key and mergeable, so the probe matches a
      // group already made for the same pair.
      NodeGroup group = new NodeGroup(edge.getSource(), key, false);

      // For example, edges e1 and e2 from node n with key k: e1's probe is stored as group G, e2's
      // probe equals G, so e2 is added to G; an edge from n with another key gets a group of its
      // own.
      if (ngs.containsKey(group)) {
        group = ngs.get(group);
      } else {
        ngs.put(group, group);
      }
      group.nodes.add(edge);
      groupByNode.put2(edge, group);
    }

    //then let the grouped edges read and write the cost of their group
    for (Edge edge : graph.edges()) {

      NodeGaps scost = this.getConfiguration().getContext().getEdgeData(edge);

      // Only edges that received a group in the first loop get a DelegatingCost around their data.
      if (groupByNode.get2(edge) != null) {
        edgez.setEdgeData(edge, new DelegatingCost( this, scost, edge ) );
      }
    }
  }


  @Override
  protected void setContext( EdgeLayoutData context ) {
    super.setContext(context);
    if (!this.enabled) {
      return;
    }

    SearchBudget config = this.getConfiguration();
    if (this.groupByNode != null) {
      // The set drops repeats and the list keeps the order in which groups are first met.
      Set<NodeGroup> active = new HashSet<>();
      List<NodeGroup> list = new ArrayList<NodeGroup>(2);
      for (Edge e : this.getContext().getEdges()) {
        NodeGroup g = this.groupByNode.get2(e);
        if (g != null) {
          if (active.add(g)) {
            list.add(g);
          }
        }
      }

      for (NodeGroup nodeGroup : list) {
        // costsReady makes this run once per group for as long as the groups live, even when a
        // group shows up in later contexts.
        if (!nodeGroup.costsReady) {
          //the group cost is the highest cost of its edges
          double cost = 0.0;
          for (int i = 0; i < nodeGroup.nodes.size(); i++) {
            Edge onode = nodeGroup.nodes.get(i);
            DelegatingCost cm = (DelegatingCost) config.getEdgeStyles().getGaps(onode);
            // The delegate's cost is read because getGaps returns the DelegatingCost, whose
            // getCost already gives the group cost; starting at 0.0 keeps the result at or above
            // 0, e.g. edge costs 2.0 and 5.0 give 5.0 for the whole group.
            cost = Math.max(cost, cm.delegate.getCost());
          }
          nodeGroup.cost = cost;
          for (int i = 0; i < nodeGroup.nodes.size(); i++) {
            Edge e = nodeGroup.nodes.get(i);
            // Ignored edges still count toward the cost maximum but add no pending steps.
            if (config.getContext().isIgnored(e)) {
              // we can ignore it
            } else {
              ChainedList b = this.getContext().getRoutingState().getLimits(e);
              if (b != null && b.path != null) {
                List<?> steps = b.path.getSegments();
                for (int k = 0; k < steps.size(); k++) {
                  PathStep p = (PathStep) steps.get(k);
                  // Steps whose node bounds list the edge's target as a record are skipped; the
                  // rest become pending, and addPending drops steps without anchor and repeats.
                  boolean related = containsRelated(p.getNodeBounds(), e.getTarget());
                  if (!related) {
                    nodeGroup.addPending(p);
                  }
                }
              }
            }
          }
          nodeGroup.costsReady = true;
        }
      }
    }
  }

  @Override
  protected void initialize() {
    super.initialize();
    if (!this.enabled) {
      return;
    }

    // groupByNode is only read past the enabled check, since it is not built when grouping is off.
    Edge node = this.getContext().getCurrentEdge();
    this.currentGroup = this.groupByNode.get2(node);


    // Replacements made for one group are not reused for an edge of another group; an edge with no
    // group also clears them.
    if (this.previousGroup == null || !this.previousGroup.equals(this.currentGroup)) {
      this.clearCaches();
    }
    this.previousGroup = this.currentGroup;
  }


  /**
   * Clears the registered replacements and the replacement steps per edge path.
   */
  private void clearCaches() {
    this.replacements.clear();
    this.pendingByEdge.clear();
  }

  @Override
  protected void onApply() {
    if (!this.enabled) {
      return;
    }

    if (this.currentGroup != null) {
      // Without a group there are no pending steps to update, so nothing is registered.
      this.updateReplacements();
    }
  }

  /**
   * Restores the original steps, copies anchors to them and assigns the costs for the groups of the current edges.
   */
  @Override
  protected void onCommit() {
    if (!this.enabled) {
      return;
    }

    // The original steps are put back first and get the anchors of their replacements, so
    // assignCosts compares first steps that hold the originals.
    List<NodeGroup> affectedGroups = this.collectGroups();
    this.applyReplacements(affectedGroups);

    this.propagateCosts(affectedGroups);
    this.assignCosts(affectedGroups);
  }

  /**
   * Collects the groups of the edges of the current context.
   * @return list of groups
   */
  private List<NodeGroup> collectGroups() {
    Set<NodeGroup> visited = new HashSet<>();
    List<NodeGroup> affected = new ArrayList<>(2);

    for (Edge edge : this.getContext().getEdges()) {
      // groupByNode is null after reset, so no group is collected then.
      if (this.groupByNode != null && this.groupByNode.get2(edge) != null) {
        if (visited.add(this.groupByNode.get2(edge))) {
          affected.add(this.groupByNode.get2(edge));
        }
      }
    }
    return affected;
  }


  /**
   * Puts the original steps back in place of their replacements in the edge paths of the given groups.
   * @param affected groups
   */
  private void applyReplacements( final List<NodeGroup> affected ) {
    for (NodeGroup group : affected) {
      for (int i = 0, nl = group.nodes.size(); i < nl; ++i) {
        Edge node = group.nodes.get(i);
        EdgePath path = this.getContext().getPaths().getPath(node);
        // Paths without recorded replacement steps are left as they are.
        if (path == null || !this.pendingByEdge.containsKey(path)) {
          continue;
        }
        List<PathStep> pending = this.pendingByEdge.get(path);
        for (PathStep step : pending) {
          // The map value is the original, so the original is written back at the index where its
          // replacement sits.
          PathStep replacement = this.replacements.get(step);
          int j = path.indexOfSegment(step);
          path.setSegment( j, replacement ) ;
          int z = path.getSegmentCount();
          // The next segment's previous link is pointed at the written step so the chain stays
          // consistent; the last segment has no next one.
          if (z > j + 1) {
            path.getSegment(j + 1).setPrevious(replacement);
          }
        }
      }
    }
  }


  /**
   * Copies the anchors of the pending replacement steps to their originals.
   * @param affected groups
   */
  private void propagateCosts( List<NodeGroup> affected ) {
    for (NodeGroup nodeGroup : affected) {
      List<PathStep> list = nodeGroup.pending;
      // Groups without pending steps have nothing to copy.
      if (list.isEmpty()) {
        continue;
      }
      for (PathStep p : list) {
        // Only pending steps that are registered replacements pass their anchor on; pending
        // originals are skipped.
        if (this.replacements.containsKey(p)) {
          // p is a registered replacement; update its original
          this.replacements.get(p).setAnchor(p.getAnchor());
        }
      }
    }
  }

  /**
   * Assigns costs for steps.
   * @param affected groups
   */
  private void assignCosts(List<NodeGroup> affected) {
    // Spacing policy handed to every IntervalGrouper built below.
    SpacingPolicy config = getConfiguration().getContext().getSpacingPolicy();

    for (NodeGroup nodeGroup1 : affected) {
      List<PortPair> ports = new ArrayList<>(nodeGroup1.nodes.size());
      for (int j = 0; j < nodeGroup1.nodes.size(); ++j) {
        Edge egde = nodeGroup1.nodes.get(j);

        EdgePath path = this.getContext().getPaths().getPath(egde);
        // An edge whose path is no longer among the current paths falls back to its final path in
        // the routing state; edges with neither are left out.
        if (path == null) {
          path = this.getContext().getRoutingState().getFinalPath( egde );
        }

        if (path != null) {
          ports.add(new PortPair(egde, path));
        }
      }

      //handle the paths batch by batch, each batch starting with a matching first step
      while (!ListUtils.isEmpty(ports)) {
        // The first remaining pair sets the key and is always added to done, so every pass removes
        // at least one pair and the loop ends.
        PathStep key = null;
        List<ChainedList> values = new ArrayList<>(ports.size());
        List<PortPair> done = new ArrayList<>(ports.size());

        for (int k = 0; k < ports.size(); ++k) {
          PortPair toCkeck = ports.get(k);
          PathStep next = toCkeck.path.getSegment(0);
          if (key == null) {
            key = next;
            done.add(toCkeck);
            values.add(this.getContext().getRoutingState().getLimits(toCkeck.edge));
            continue;
          }
          // && binds tighter than ||: a path matches when its first step equals the key, or has
          // the same node bounds and direction and, unless the direction is null, an equivalent
          // anchor.
          if (key.equals(next) || key.getNodeBounds().equals(next.getNodeBounds())
              && key.getDirection() == next.getDirection()
              && (key.getDirection() == null || key.getAnchor().isEquivalent(next.getAnchor()))) {
            values.add(this.getContext().getRoutingState().getLimits(toCkeck.edge));
            done.add(toCkeck);
          }
        }

        // A batch of one path has nothing to share, so intervals are only grouped for two or more.
        if (values.size() > 1) {
          NodeList<IntervalGrouper> nextArrivals = new NodeList<>();
          IntervalGrouper toRedirect = new IntervalGrouper(values, 0, config);
          nextArrivals.add(toRedirect);

          // Work queue: each grouper may return further groupers, which are appended and handled
          // in turn until none remain.
          while (nextArrivals.count != 0) {
            NodeList<IntervalGrouper> next = nextArrivals.remove(0).buildIntervalGroups();
            if (next.size() > 0) {
              nextArrivals.appendAll(next);
            }
          }
        }

        // For example, ports A, B, C where A and C start alike: the first pass groups A and C and
        // leaves B; the second pass takes B alone and empties the list.
        if (ports.size() == done.size()) {
          ports.clear();
        } else {
          ListUtils.removeAll(ports, done);
        }
      }
    }
  }

  @Override
  protected double computePathCost( PathStep origStep ) {
    // During the start phase, any step outside a non-empty set of pending group steps costs the
    // group penalty, which steers the edge onto the steps its group already uses.
    if (this.currentGroup != null && this.getContext().getRouteContext().isStartPhase()
        && !this.currentGroup.pending.isEmpty() && !this.currentGroup.pendingSet.contains(origStep)) {
      return this.getContext().getSettings().getCosts().getGroupPenalty();
    }
    return 0.0;
  }

  @Override
  protected void collectRemovable( List<PathStep> removable ) {
    // Only applies while the search starts at the current edge's source node.
    if (this.enabled && this.currentGroup != null
        && this.getContext().getRouteContext().getStart().getNode() == this.getContext().getCurrentEdge().getSource()) {
      for (PathStep p : this.currentGroup.pending) {
        // Pending steps outside the source area, or inside the target area, are deactivated and
        // offered for removal.
        if (!this.getContext().isSourceArea(p.getNodeBounds()) || this.getContext().isTargetArea(p.getNodeBounds())) {
          p.setActive( false );
          removable.add(p);
        }
      }
    }
  }

  /**
   * Registers pending steps and replacements with adjusted anchors for the steps of the current edge path.
   */
  private void updateReplacements() {
    // Without a current path there are no steps to register.
    EdgePath path = this.getContext().getPaths().getPath(this.getContext().getCurrentEdge());

    if (path == null) {
      return;
    }

    List<PathStep> newStepz = new ArrayList<>(path.getSegmentCount());
    // collected step to the step that is in the path
    DefaultHashMap<PathStep, PathStep> patchedToOriginalSteps = new DefaultHashMap<>(PathStep.class,null);


    // newStepz gets the originals of the path's steps and the map gives, for each, the step that
    // actually sits in the path.
    this.collectNodes(newStepz, patchedToOriginalSteps);

    for (int s = 0; s < newStepz.size(); s++) {
      PathStep updNestedNewSourceStep = newStepz.get(s);

      PathStep nextFlameWing;
      nextFlameWing = patchedToOriginalSteps.get(updNestedNewSourceStep);


      // The anchor is read from the segment that the edge's limits hold for the step in the path.
      PathSegment pathSegment1 = this.findReplacement(this.getContext().getCurrentEdge(), path, nextFlameWing);

      Anchor xp0 = pathSegment1.getSourceBounds();

      // When the segment gives no anchor or an equivalent one, the step in the path is itself
      // pending.
      if (xp0 == null || xp0.isEquivalent(nextFlameWing.getAnchor())) {
        this.currentGroup.addPending(nextFlameWing);
      } else {

        // Otherwise a copy of the original with the segment's anchor is registered as replacement
        // and takes the path step's place among the pending steps.
        PathStep replacement = new PathStep(updNestedNewSourceStep);
        replacement.setAnchor(xp0);
        this.replacements.put(replacement, updNestedNewSourceStep);

        //the replacement takes the place of the step
        this.currentGroup.removePending(nextFlameWing);
        this.currentGroup.addPending(replacement);

      }
    }
  }

  //finds the segment of the given step, or of a replacement registered for it in the given path
  private PathSegment findReplacement( Edge tail, EdgePath path, PathStep newStep ) {
    ChainedList limits = this.getContext().getRoutingState().getLimits(tail);
    PathSegment segment;
    // A direct lookup in the edge's limits is tried first.
    segment = limits.findSegment(newStep);

    if (segment != null) {
      return segment;
    }


    // Fallback: the path's replacement steps are scanned for one whose original equals the given
    // step, and that replacement's segment is returned; null when none matches.
    for (PathStep  v : this.pendingByEdge.get(path)) {
      PathStep origin;
      origin = this.replacements.get(v);
      if (origin.equals(newStep)) {
        return limits.findSegment(v);
      }

    }
    return null;
  }

  /**
   * Collects the steps of the current edge path; a replacement is collected as its original and registered as
   * replacement step of the path.
   * @param s collected steps
   * @param o collected step to the step that is in the path
   */
  private void collectNodes( List<PathStep> s, DefaultHashMap<PathStep, PathStep> o ) {
    EdgePath path = this.getContext().getPaths().getPath(this.getContext().getCurrentEdge());

    if (path == null) {
      return;
    }

    for (int i = 0, sz = path.getSegmentCount(); i < sz; ++i) {
      PathStep repl;
      PathStep currStep = path.getSegment(i);
      // The cost is reset for every segment, also for those skipped just below.
      currStep.setCost(0.0);
      NodeBounds anc = currStep.getNodeBounds();
      // Steps in the source or target area are neither collected nor recorded.
      if (this.getContext().isTargetArea( anc ) || this.getContext().isSourceArea( anc )) {
        continue;
      }
      if (this.replacements.containsKey(currStep)) {
        repl = this.replacements.get(currStep);
      } else {
        repl = currStep;
      }

      // A registered replacement in the path is collected as its original and recorded under the
      // path, so applyReplacements can later put the original back.
      if (currStep != repl) {
        List<PathStep> pending = this.pendingByEdge.get(path);
        if (pending == null) {
          pending = new ArrayList<PathStep>(3);
          this.pendingByEdge.put(path, pending);
        }
        pending.add(currStep);
      }

      o.put(repl, currStep);

      s.add(repl);
    }
  }

  /**
   * Returns if the specified node is among the incoming or outgoing records of the given bounds.
   * @param bounds the bounds to check
   * @param record the node to look for
   * @return whether the node is contained
   */
  private boolean containsRelated( NodeBounds bounds, Node record ) {
    // A null record list counts as not containing the node.
    List<?> incomingRecords = bounds.getIncomingRecords();
    if (incomingRecords != null) {

      if (incomingRecords.contains(record)) {
        return true;
      }
    }
    List<?> outgoingRecords = bounds.getOutgoingRecords();

    return outgoingRecords != null && outgoingRecords.contains(record);
  }

  /**
   * Edge data that delegates to the original data, but reads and writes the cost of the edge's group.
   */
  private static class DelegatingCost extends NodeGaps {
    /**
     * The edge's own data; setContext reads its cost, since getCost on this wrapper gives the
     * group value.
     */
    final NodeGaps delegate;
    private final NodeGroup group;
    private final GroupCostAdjuster outer;


    DelegatingCost( GroupCostAdjuster outer, NodeGaps delegate, Edge node ) {
      this.outer = outer;
      this.delegate = delegate;
      // The group is fixed at construction, so the edge must already be in groupByNode.
      this.group = this.outer.groupByNode.get2(node);
    }


    /**
     * Every edge of the group reads and writes this one value, so a setCost through one edge is
     * seen by all the others; all other accessors pass through to the delegate.
     */
    @Override
    public double getCost() {
      return this.group.cost;
    }


    @Override
    public void setCost( double v ) {
      this.group.cost = v;
    }


    @Override
    public double getBendCost() {
      return this.delegate.getBendCost();
    }


    @Override
    public void setBendCost( double v ) {
      this.delegate.setBendCost(v);
    }


    @Override
    public double getDefaultCost() {
      return this.delegate.getDefaultCost();
    }


    @Override
    public void setDefaultCost( double defaultCost ) {
      this.delegate.setDefaultCost(defaultCost);
    }


    @Override
    public double getWeight() {
      return this.delegate.getWeight();
    }


    @Override
    public void setWeight( double v ) {
      this.delegate.setWeight(v);
    }


    @Override
    @Nonnull
    public AxisMode getAxisMode() {
      return this.delegate.getAxisMode();
    }


    @Override
    public void setAxisMode( @Nonnull AxisMode mode ) {
      this.delegate.setAxisMode(mode);
    }


    @Override
    @Nonnull
    public RoutingStyle2 getRoutingStyle() {
      return this.delegate.getRoutingStyle();
    }


    @Override
    public void setRoutingStyle( @Nonnull RoutingStyle2 routingStyle ) {
      this.delegate.setRoutingStyle(routingStyle);
    }


    @Override
    public boolean isUndirected() {
      return this.delegate.isUndirected();
    }


    @Override
    public void setUndirected( boolean undirected ) {
      this.delegate.setUndirected(undirected);
    }


    @Override
    public boolean isPreferSplit() {
      return this.delegate.isPreferSplit();
    }


    @Override
    public void setPreferSplit( boolean preferSplit ) {
      this.delegate.setPreferSplit(preferSplit);
    }


    @Override
    public boolean isStrict() {
      return this.delegate.isStrict();
    }


    @Override
    public void setStrict( boolean strict ) {
      this.delegate.setStrict(strict);
    }


    @Override
    public double getMinDistance() {
      return this.delegate.getMinDistance();
    }


    @Override
    public void setMinDistance( double minDist ) {
      this.delegate.setMinDistance(minDist);
    }


    @Override
    @Nonnull
    public EdgeStyle getEdgeStyle() {
      return this.delegate.getEdgeStyle();
    }


    @Override
    public void setEdgeStyle( @Nonnull EdgeStyle edgeStyle ) {
      this.delegate.setEdgeStyle(edgeStyle);
    }


    @Override
    @Nonnull
    public EdgeStyle getFallbackEdgeStyle() {
      return this.delegate.getFallbackEdgeStyle();
    }


    @Override
    public void setFallbackEdgeStyle( @Nonnull EdgeStyle theEdgeStyle ) {
      this.delegate.setFallbackEdgeStyle(theEdgeStyle);
    }


    @Override
    public double getThickness() {
      return this.delegate.getThickness();
    }


    @Override
    public void setThickness( double theThickness ) {
      this.delegate.setThickness(theThickness);
    }


    @Override
    public double getMaxThickness() {
      return this.delegate.getMaxThickness();
    }


    @Override
    public void setMaxThickness( double theThickness ) {
      this.delegate.setMaxThickness(theThickness);
    }


    @Override
    public EdgeMetrics getArrow() {
      return this.delegate.getArrow();
    }


    @Override
    public void setArrow( EdgeMetrics theArrow ) {
      this.delegate.setArrow(theArrow);
    }


    @Override
    public boolean isAutomatic() {
      return this.delegate.isAutomatic();
    }


    @Override
    public void setAutomatic( boolean theAutomatic ) {
      this.delegate.setAutomatic(theAutomatic);
    }


    @Override
    public Iterable<PointLike> getPoints() {
      return this.delegate.getPoints();
    }


    @Override
    public void setPoints( Iterable<PointLike> pls ) {
      this.delegate.setPoints(pls);
    }
  }

  /**
   * Defines a node group; combines the edges of the same source node with the same port state key.
   */
  static final class NodeGroup {
    /**
     * Kept in step by addPending and removePending: the set answers membership in computePathCost
     * and the list keeps insertion order for iteration.
     */
    final HashSet<PathStep> pendingSet;
    final List<PathStep> pending;
    /**
     * Set once setContext has computed the cost and first pending steps, so that work is not
     * repeated.
     */
    boolean costsReady;
    double cost;
    /**
     * Source node shared by the group's edges; part of the group's identity together with key and
     * mergeable.
     */
    private final Node layer;
    private final Object key;
    /**
     * Part of equals and hashCode; buildGroups always passes false.
     */
    private final boolean mergeable;
    final ArrayList<Edge> nodes;


    NodeGroup( Node layer, Object key, boolean mergeable ) {
      this.layer = layer;
      this.key = key;
      this.mergeable = mergeable;
      this.nodes = new ArrayList<>(5);
      this.pendingSet = new HashSet<>();
      this.pending = new ArrayList<>();
    }

    /**
     * Returns false and registers nothing for a step without anchor or one already pending.
     */
    public final boolean addPending( PathStep p ) {
      //steps without anchor are not registered
      if (p.getAnchor() == null) {
        return false;
      }
      boolean action = this.pendingSet.add(p);
      if (action) {
        this.pending.add(p);
      }
      return action;
    }


    public final boolean removePending( PathStep p ) {
      boolean result = this.pendingSet.remove(p);
      if (result) {
        // List removal by equals removes the first matching step, matching the single entry the
        // set allowed.
        this.pending.remove(p);
      }
      return result;
    }


    public final ArrayList<Edge> getNodes() {
      return this.nodes;
    }


    /**
     * Only source node, key and mergeable are compared, while edges, cost and pending steps are
     * left out, so a fresh probe in buildGroups finds the stored group; hashCode uses the same
     * fields.
     */
    @Override
    public boolean equals( Object o ) {
      if (this == o) {
        return true;
      }
      if (o == null || this.getClass() != o.getClass()) {
        return false;
      }

      NodeGroup nodeGroup = (NodeGroup)o;
      if (this.mergeable != nodeGroup.mergeable) {
        return false;
      }

      if (this.key != null ? !this.key.equals(nodeGroup.key) : nodeGroup.key != null) {
        return false;
      }

      if (this.layer != null ? !this.layer.equals(nodeGroup.layer) : nodeGroup.layer != null) {
        return false;
      }

      return true;
    }


    @Override
    public int hashCode() {
      return Objects.hash(this.layer, this.key, this.mergeable);
    }
  }

  /**
   * An edge paired with the path used for it in assignCosts, either the current path or the
   * routing state's final path.
   */
  private static final class PortPair {
    final Edge edge;
    final EdgePath path;


    public PortPair( Edge edge, EdgePath path ) {
      this.edge = edge;

      this.path = path;

    }
  }
}
