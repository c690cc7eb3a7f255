/*
 * Replaces edges that carry a source or target sequence id with helper routes through inserted
 * port nodes, and later turns those routes back into bends on the original edges. buildRoutes
 * walks consecutive layer pairs. Where grouped edges exist, it inserts a source group layer after
 * a layer and a target group layer before the next one. It then connects each original edge
 * through one or more port nodes with helper edges, and finally removes the original edges from
 * the graph. The ChainNode records, the port-to-group maps, startNodes, endNodes and successorMap
 * are kept in fields, so getSuccessors, applyRoutes and the route lookups can use them after
 * buildRoutes. applyRoutes re-adds the original edges, copies the points of the helper edges onto
 * them and removes the port nodes; clear drops the state. routeBendEdges does not use that state:
 * it cuts right-angle corners of grouped polyline or octilinear edges into 45-degree diagonals.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Routes the edges by following the computed layer sequence. Edges of the same source or target group
 * ("node chain") are rerouted through a common node that is placed in an adjacent source/target group.
 */
final class OrthogonalEdgeRouter {

  //region Constants

  private static final double UNIT_DISTANCE = 1.0;
  /**
   * Converts a minimum bend distance d into the leg length h of a 45-degree corner cut. Removing h
   * from each leg gives a diagonal of h·√2, so h = d/√2 makes the diagonal d; for d = 10, h ≈ 7.07
   * before grid rounding.
   */
  private static final double SQRT_TWO = Math.sqrt(2.0);

  /**
   * Tolerance for straight segments: maximum distance on the non-straight coordinate.
   */
  private static final double SEGMENT_TOLERANCE = 0.51;

  //endregion

  //region Grid alignment

  private PartitionGrid gridProvider;

  /**
   * Sets the {@link RowSpanMap} instance to use for implementing the grid placement.
   */
  final void setGridProvider(final PartitionGrid gridProvider) {
    // buildRoutes reads columns from this grid only when the graph's GRID_PLACEMENT property is
    // TRUE; while it is null, no port node gets a column.
    this.gridProvider = gridProvider;
  }

  //endregion

  /**
   * Contains layout information about a sequence of source or target groups of edges
   */
  static final class ChainNode {
    /**
     * The sequence id shared by all edges of the group; groups in different layers with equal keys
     * are linked through prev and next.
     */
    public Object key;
    /**
     * Original edges of the group in collection order. They are gathered node by node, so edges of
     * the same end node sit next to each other, which the shared helper edge logic in buildRoutes
     * depends on.
     */
    public NodeList<Edge> nodeSet = new NodeList<>();
    /**
     * For source groups, the original edges that still have a target sequence id and wait for a
     * target group to connect them; handed to the next source group with the same key, after which
     * this list is set to null.
     */
    public List<Edge> freeNodes = new ArrayList<>();
    /**
     * Keeps freeNodes free of duplicates; nulled together with freeNodes once its entries move on.
     */
    public HashSet<Edge> visited = new HashSet<>();

    /**
     * The port node inserted for this group into the source or target group layer.
     */
    public Node port;
    /**
     * Chain edge leaving this port toward the next group with the same key; getSuccessorOnRoute
     * follows it for edges that have no entry in replacements.
     */
    public Edge anchor;
    /**
     * Chain edge entering this port from the previous group with the same key, or null;
     * getPredecessorOnRoute falls back to it.
     */
    public Edge firstNode;
    /**
     * Neighbouring groups with the same key in earlier and later layers; source groups and target
     * groups form separate chains.
     */
    public ChainNode prev, next;

    /**
     * Maps an original edge to the helper edge that continues its route at this port: the edge
     * leaving the port for source groups, the edge entering it for target groups.
     */
    public HashMap<Edge, Edge> replacements = new HashMap<>();

    public ChainNode(final Object key) {
      this.key = key;
    }
  }

  /**
   * Maps each helper edge to the original edges that are routed through it.
   */
  private ValueMap2<Edge, NodeList<Edge>> successorMap;

  /**
   * Creates the successor list lazily, since the map yields null for a helper edge seen for the
   * first time.
   */
  private void addSuccessor(final Edge edge, final Edge replacement) {
    NodeList<Edge> successor = successorMap.get2(edge);
    if (successor == null) {
      successor = new NodeList<>();
      successorMap.put2(edge, successor);
    }
    successor.add(replacement);
  }

  final NodeList<Edge> getSuccessors(final Edge edge) {
    // Null before buildRoutes, after clear, and for edges that never received a successor.
    return successorMap != null ? successorMap.get2(edge) : null;
  }

  /**
   * Maps the port node of each inserted source group to its chain node.
   */
  private HashMap<Node, ChainNode> sourceNodesByRoute;
  /**
   * Maps the port node of each inserted target group to its chain node.
   */
  private HashMap<Node, ChainNode> targetNodesByRoute;

  /**
   * The chain nodes of all inserted source groups.
   */
  private NodeList<ChainNode> startNodes;
  /**
   * The chain nodes of all inserted target groups.
   */
  private NodeList<ChainNode> endNodes;

  /**
   * Builds routes through inserted source and target group layers.
   */
  public final void buildRoutes(final Graph graph,
                                final GraphItemContext itemContext,
                                final ValueMap2<Edge, ChildNode[]> childNodesByEdge,
                                final ValueMap2<Edge, SequenceMode> edgeSequence,
                                final SequenceConstraint sequenceConstraint) {

    // Port nodes get grid columns only when grid placement is requested and a grid is set; every
    // column computation below is guarded by this flag.
    final boolean useFinalRowHeight = Boolean.TRUE.equals(graph.getProperties().getValue(DataKeys.GRID_PLACEMENT))
        && gridProvider != null;

    final BoundaryCost boundaryCostCalculator = BoundaryCost.forGraph(graph);
    // Boundary edges are left out of the grouping only when a boundary cost calculator exists and
    // is enabled.
    final boolean allowBoundaryCost = boundaryCostCalculator != null && boundaryCostCalculator.isEnabled();

    sourceNodesByRoute = new HashMap<>();
    targetNodesByRoute = new HashMap<>();
    // The default value is null, so addSuccessor can tell a missing list from an existing one.
    successorMap = ValueMaps.withDefault(NodeList.class, (NodeList<Edge>) null);

    // Every rerouted original edge, listed once. knownNodes filters repeats, because an edge can
    // belong to both a source group and a target group. The list is removed from the graph after
    // all layers are done.
    final ArrayList<Edge> nodes = new ArrayList<>(255);
    final HashSet<Edge> knownNodes = new HashSet<>();

    startNodes = new NodeList<>();
    endNodes = new NodeList<>();
    // Per source sequence id, the source group whose free edges are not yet connected. An entry is
    // replaced when a later source group with the same key takes over the free edges, and removed
    // once the target pass has connected the last one, so each entry has a non-empty freeNodes
    // list.
    final Map<Object, ChainNode> toRemoveMap = new DefaultHashMap<>(ChainNode.class, (ChainNode) null);
    // Latest target group per target sequence id, used to link target groups with the same key
    // across layers.
    final Map<Object, ChainNode> endNodeToNode = new DefaultHashMap<>(ChainNode.class, (ChainNode) null);
    // Group per sequence id within the current pass; cleared before each of the two passes of a
    // layer pair.
    final Map<Object, ChainNode> edgeGroupToNode = new DefaultHashMap<>(ChainNode.class, (ChainNode) null);
    // Groups in creation order, which the map does not keep; they are processed from last to
    // first.
    final ArrayList<ChainNode> edgegroupEdges = new ArrayList<>(255);
    final List<ChildNode> usedLabeledKnots = new ArrayList<>();
    final List<ChildNode> freeLabeledKnots = new ArrayList<>();
    final List<ChildNode> allOtherLabeledKnots = new ArrayList<>();

    final Indexable layers = itemContext.getItems();
    final PortUpdater factory = itemContext.getItemFactory();

    ChainNode e, e2;
    Node port;
    Layer currentSource, sourceGroupRow, targetGroupRow, currentTarget;

    boolean flag;
    int i;
    // layers.size() is read on each test because the inserted group layers make the list grow.
    for (i = 0; i < layers.size() - 1; i++) { // iterate over all layers
      currentSource = (Layer) layers.get3(i);
      currentTarget = (Layer) layers.get3(i + 1);

      // group the outgoing edges of the current layer by their source group
      edgeGroupToNode.clear();
      edgegroupEdges.clear();
      // Walking the layer node by node keeps the edges of one source node consecutive within each
      // group.
      Node2 node = currentSource.getNodes().firstCell();

      Edge edge;
      while (node != null) {
        edge = ((Node) node.getValue()).getFirstEdge(); // iterate over all outgoing edges of the node
        while (edge != null) {
          // only edges that end in a later layer and are not boundary edges
          if (itemContext.getNodeContext(edge.getTarget()).getLayerIndex() > currentSource.getIndex()
              && !(allowBoundaryCost && boundaryCostCalculator.isBoundaryEdge(edge))
              ) {
            // Edges without a source sequence id are not grouped in this pass.
            final Object layerSequenceId = itemContext.getEdgeContext(edge).getSourceSequenceId();
            if (layerSequenceId != null) {

              // map the edge to its edge group according to the sequence id
              e = edgeGroupToNode.get(layerSequenceId);
              // if no edge group exist for the sequence id
              if (e == null) {
                // create a new one
                e = new ChainNode(layerSequenceId);
                edgeGroupToNode.put(layerSequenceId, e);
                // and add it to the edge groups
                edgegroupEdges.add(e);
              }

              e.nodeSet.add(edge);
            }
          }
          edge = edge.getNextOutEdge(); // move to next outgoing edge
        }
        node = node.getNextLink(); // next node in the same layer
      }

      if (edgeGroupToNode.size() > 0) {

        // insert a new source group layer after the current layer
        sourceGroupRow = itemContext.insertItem(NodeType.SOURCE_GROUP_NODES, ++i);
        // ++i moved the loop index to the inserted layer. The target group layer below therefore
        // goes after it, and the loop's own i++ moves on to currentTarget rather than to a group
        // layer.
        sourceGroupRow.setNodeOrder(currentSource.getNodeOrder());

        // for each edge group in this layer
        for (int k = edgegroupEdges.size() - 1; k >= 0; k--) {
          // Groups are taken from the last created to the first.
          e = edgegroupEdges.get(k);
          // Helper edges of the group are marked incremental only when every original edge in it
          // is.
          flag = isSequenceIncremental(e, edgeSequence);
          startNodes.add(e);

          // create a new port node for every edge group
          port = factory.createNode(sourceGroupRow, e.key);
          // Registered in sourceNodesByRoute so that getSuccessorOnRoute can map the port back to
          // this group.
          e.port = port;
          sourceNodesByRoute.put(port, e);

          // an earlier group with the same key still has free edges: connect it to the new port node
          e2 = toRemoveMap.get(e.key);
          // A group found here still has free edges, because entries leave toRemoveMap once their
          // list empties; the new port continues their route.
          if (e2 != null) {
            Edge toIncremental;
            if (e2.freeNodes.isEmpty()) {
              toIncremental = null;
            } else {
              toIncremental = e2.freeNodes.iterator().next();
            }
            // One chain edge between the two ports carries all free edges; it is given the first
            // free edge, or null when there is none.
            edge = factory.createChainEdge(e2.port, port, toIncremental);

            // The chain edge takes the largest spacing, gap and level of the edges it carries and
            // lists them as its successors.
            for (final Edge existingEdge : e2.freeNodes) {
              propagateMaxSpacing(edge, existingEdge, itemContext);
              propagateMaxGap(edge, existingEdge, itemContext);
              propagateMaxLevel(edge, existingEdge, itemContext);
              addSuccessor(edge, existingEdge);
            }

            if (flag) {
              edgeSequence.put2(edge, SequenceMode.SEQUENCE_INCREMENTALLY);
            }
            // e.firstNode and e2.anchor name the same chain edge. getSuccessorOnRoute follows it
            // from e2's port for edges that have no replacement there.
            e.firstNode = edge;
            e2.anchor = edge;
            e.prev = e2;
            e2.next = e;

            // The free edges move to the new group, with visited filtering repeats, so only the
            // latest group of a key owns them.
            for (final Edge e3 : e2.freeNodes) {
              if (!e.visited.contains(e3)) {
                e.visited.add(e3);
                e.freeNodes.add(e3);
              }
            }

            // The old group's lists are dropped. It cannot be reached through toRemoveMap again,
            // because e, now holding a non-empty free list, replaces it there below.
            e2.freeNodes.clear();
            e2.freeNodes = null;
            e2.visited.clear();
            e2.visited = null;
          }

          // Helper edge from the current source node to the port. Edges of one source node share
          // it, and the labels in usedLabeledKnots are attached to it when the source node changes
          // or the group ends.
          Edge last = null;
          Node nodeQ;
          NodeInfo ni;

          PartitionGrid.Column minStartPos = null, maxStartPos = null;
          PartitionGrid.Column minEndPos = null, maxEndPos = null;

          usedLabeledKnots.clear();
          // for each edge in the current group
          Node2 nd = e.nodeSet.firstCell();
          while (nd != null) {
            edge = (Edge) nd.getValue();

            allOtherLabeledKnots.clear();
            nodeQ = edge.getSource();
            // A new source node starts here; labels collected so far belong to the previous node's
            // helper edge and are flushed first.
            if (last == null || nodeQ != last.getSource()) {
              if (usedLabeledKnots.size() > 0 && last != null) {
                childNodesByEdge.put2(last, CollectionUtils.toArray(ChildNode.class, usedLabeledKnots));
                usedLabeledKnots.clear();

              }
              // One helper edge per distinct source node connects it to the port.
              last = factory.createEdge(nodeQ, port, edge, true, false, false, false);
              propagateMaxSpacing(last, edge, itemContext);
              propagateMaxGap(last, edge, itemContext);
              propagateMaxLevel(last, edge, itemContext);
              addSuccessor(last, edge);

              if (flag) {
                edgeSequence.put2(last, SequenceMode.SEQUENCE_INCREMENTALLY);
              }

              // Column range of the source nodes, updated once per distinct source node.
              if (useFinalRowHeight) {
                ni = itemContext.getNodeContext(nodeQ);
                if (ni != null) {
                  final PartitionGrid.Column col = ni.getColumn();
                  if (col != null) {
                    final int colNr = col.getIndex();
                    if (minStartPos == null
                        || minStartPos.getIndex() > colNr) {
                      minStartPos = col;
                    }
                    if (maxStartPos == null
                        || maxStartPos.getIndex() < colNr) {
                      maxStartPos = col;
                    }
                  }
                }
              }
            } else {
              // Same source node as the previous edge: the existing helper edge also carries this
              // edge.
              propagateMaxSpacing(last, edge, itemContext);
              propagateMaxGap(last, edge, itemContext);
              propagateMaxLevel(last, edge, itemContext);
              addSuccessor(last, edge);
            }

            // split the labels of the edge by their side
            if (childNodesByEdge != null) {
              ChildNode[] childNodes = childNodesByEdge.get2(edge);
              if (childNodes != null && childNodes.length > 0) {
                for (int j = childNodes.length - 1; j >= 0; j--) {
                  final boolean sameClosestSegment = SequenceConstraint.isOnSameSide(itemContext, sequenceConstraint, edge, childNodes[j]);
                  LabelParameters labelParams = childNodes[j].getLabelParameters();
                  // Labels on the side the rule selects (left or above when the side test is
                  // false, right or below when it is true) go with the source-to-port edge; the
                  // rest are held for the port-to-target edge.
                  if (!sameClosestSegment && (labelParams.isPlacedLeft() || labelParams.isPlacedAbove())
                      || sameClosestSegment && (labelParams.isPlacedRight() || labelParams.isPlacedBelow())) {
                    usedLabeledKnots.add(childNodes[j]);
                  } else {
                    allOtherLabeledKnots.add(childNodes[j]);
                  }
                }
              }
            }

            // edges without a target group are connected from the port node to their target directly
            final boolean skipFreeNode;
            // The direct port-to-target edge is also stored in replacements, so the forward walk
            // in applyRoutes continues along it from the port to the target.
            if (itemContext.getEdgeContext(edge).getTargetSequenceId() == null) {
              Edge meEdge2h = factory.createEdge(port, edge.getTarget(), edge, false, true, false, false);
              propagateMaxSpacing(meEdge2h, edge, itemContext);
              propagateMaxGap(meEdge2h, edge, itemContext);
              propagateMaxLevel(meEdge2h, edge, itemContext);
              addSuccessor(meEdge2h, edge);
              e.replacements.put(edge, meEdge2h);

              // The new edge inherits the original edge's sequence mode, whatever it is.
              if (edgeSequence != null) {
                edgeSequence.put2(meEdge2h, edgeSequence.get2(edge));
              }

              // Labels not placed on the source side go on this edge; for edges that keep a target
              // sequence id they are not attached in this pass.
              if (allOtherLabeledKnots.size() > 0) {
                childNodesByEdge.put2(meEdge2h, CollectionUtils.toArray(ChildNode.class, allOtherLabeledKnots));
              }

              skipFreeNode = true;
            } else {
              // Edges with a target sequence id become free edges unless this group has already
              // recorded them.
              skipFreeNode = e.visited.contains(edge);
            }

            if (!skipFreeNode) {
              e.visited.add(edge);
              e.freeNodes.add(edge);
            }

            // Column range of the target nodes, over all edges of the group.
            if (useFinalRowHeight) {
              ni = itemContext.getNodeContext(edge.getTarget());
              if (ni != null) {
                final PartitionGrid.Column col = ni.getColumn();
                if (col != null) {
                  final int colNr = col.getIndex();
                  if (minEndPos == null
                      || minEndPos.getIndex() > colNr) {
                    minEndPos = col;
                  }
                  if (maxEndPos == null
                      || maxEndPos.getIndex() < colNr) {
                    maxEndPos = col;
                  }
                }
              }
            }

            // An edge already listed by an earlier group is not listed again.
            if (!knownNodes.contains(edge)) {
              knownNodes.add(edge);
              nodes.add(edge);
            }
            nd = nd.getNextLink();
          }

          // finish last edge, if any
          if (usedLabeledKnots.size() > 0 && last != null) {
            // Labels of the last source node are attached here, since no further node change
            // triggers the flush.
            childNodesByEdge.put2(last, CollectionUtils.toArray(ChildNode.class, usedLabeledKnots));
            usedLabeledKnots.clear();
          }

          // Overwrites any earlier entry for the key; that group has already passed its free edges
          // to e.
          if (!e.freeNodes.isEmpty()) {
            // remaining free edges are connected by a later group with the same key
            toRemoveMap.put(e.key, e);
          }

          if (useFinalRowHeight) {
            int newIndex = -1;
            if (minEndPos != null) {
              // Midpoint of the target columns, clamped into the source column range: for targets
              // in columns 2 and 8 and sources in 6 to 7, 5 becomes 6. Without targets that have
              // columns, the lowest source column index is used.
              newIndex = (minEndPos.getIndex() + maxEndPos.getIndex()) / 2;
              if (minStartPos != null) {
                if (newIndex < minStartPos.getIndex()) {
                  newIndex = minStartPos.getIndex();
                } else if (newIndex > maxStartPos.getIndex()) {
                  newIndex = maxStartPos.getIndex();
                }
              }
            } else if (minStartPos != null) {
              newIndex = minStartPos.getIndex();
            }
            if (newIndex > -1) {
              // The port keeps its current column when the grid returns no column for the index.
              final PartitionGrid.Column col = gridProvider.getColumn(newIndex);
              if (col != null) {
                itemContext.getNodeContext(port).setColumn(col);
              }
            }
          }
        }
      }

      // group the incoming edges of the next layer by their target group
      edgeGroupToNode.clear();
      edgegroupEdges.clear();
      // Second pass: the incoming edges of the next layer, grouped by target sequence id.
      node = currentTarget.getNodes().firstCell();
      while (node != null) {
        edge = ((Node) node.getValue()).getLastEdge();
        while (edge != null) {
          // Only edges coming from an earlier layer are grouped, mirroring the source pass.
          if (itemContext.getNodeContext(edge.getSource()).getLayerIndex() < currentTarget.getIndex()
              && !(allowBoundaryCost && boundaryCostCalculator.isBoundaryEdge(edge))) {
            final Object layerSequenceId = itemContext.getEdgeContext(edge).getTargetSequenceId();
            if (layerSequenceId != null) {
              // build up the edgegroups
              e = edgeGroupToNode.get(layerSequenceId);
              if (e == null) {
                // a new edge group
                e = new ChainNode(layerSequenceId);
                edgeGroupToNode.put(layerSequenceId, e);
                edgegroupEdges.add(e);
              }

              e.nodeSet.add(edge);
            }
          }
          edge = edge.getNextInEdge(); // move to next incoming edge
        }
        node = node.getNextLink(); // move to next node
      }

      if (edgeGroupToNode.size() > 0) {
        // create new target group
        targetGroupRow = itemContext.insertItem(NodeType.TARGET_GROUP_NODES, ++i);
        // The target group layer sits directly before currentTarget, after any source group layer
        // inserted above.
        targetGroupRow.setNodeOrder(currentTarget.getNodeOrder());

        for (int k = edgegroupEdges.size() - 1; k >= 0; k--) {
          e = edgegroupEdges.get(k);
          final boolean incremental = isSequenceIncremental(e, edgeSequence);
          endNodes.add(e);
          port = factory.createNode(targetGroupRow, e.key);
          e.port = port;
          targetNodesByRoute.put(port, e);

          // Links the group to the previous target group with the same key, if any, before
          // registering it as the latest.
          e2 = endNodeToNode.get(e.key);
          if (e2 != null) {
            e2.next = e;
            e.prev = e2;
          }

          endNodeToNode.put(e.key, e);

          ChainNode startGroupRow;
          PartitionGrid.Column minEndPos = null, maxEndPos = null;
          PartitionGrid.Column minStartPos = null, maxStartPos = null;

          Edge last = null;
          Node nodeQ;
          NodeInfo ni;
          usedLabeledKnots.clear();
          // Alias of usedLabeledKnots; both names refer to one list.
          final List<ChildNode> workOnLabeledKnots = usedLabeledKnots;
          Node2 nd = e.nodeSet.firstCell();
          while (nd != null) {
            allOtherLabeledKnots.clear();
            freeLabeledKnots.clear();
            edge = (Edge) nd.getValue();
            nodeQ = edge.getTarget();

            // Edges into one target node are consecutive, so they share one port-to-target helper
            // edge.
            if (last == null || nodeQ != last.getTarget()) {
              if (usedLabeledKnots.size() > 0 && last != null) {
                childNodesByEdge.put2(last, CollectionUtils.toArray(ChildNode.class, usedLabeledKnots));
                workOnLabeledKnots.clear();
              }
              last = factory.createEdge(port, nodeQ, edge, false, true, false, false);
              propagateMaxSpacing(last, edge, itemContext);
              propagateMaxGap(last, edge, itemContext);
              propagateMaxLevel(last, edge, itemContext);
              addSuccessor(last, edge);
              if (incremental) {
                edgeSequence.put2(last, SequenceMode.SEQUENCE_INCREMENTALLY);
              }

              if (useFinalRowHeight) {
                ni = itemContext.getNodeContext(nodeQ);
                if (ni != null) {
                  final PartitionGrid.Column col = ni.getColumn();
                  if (col != null) {
                    final int colNr = col.getIndex();
                    if (minEndPos == null
                        || minEndPos.getIndex() > colNr) {
                      minEndPos = col;
                    }
                    if (maxEndPos == null
                        || maxEndPos.getIndex() < colNr) {
                      maxEndPos = col;
                    }
                  }
                }
              }
            } else {
              propagateMaxSpacing(last, edge, itemContext);
              propagateMaxGap(last, edge, itemContext);
              propagateMaxLevel(last, edge, itemContext);
              addSuccessor(last, edge);
            }

            // the label sides are evaluated the other way round than for source groups
            if (childNodesByEdge != null) {
              ChildNode[] childNodes = childNodesByEdge.get2(edge);
              if (childNodes != null && childNodes.length > 0) {
                for (int j = childNodes.length - 1; j >= 0; j--) {
                  final boolean areOnSameSide =
                      SequenceConstraint.isOnSameSide(itemContext, sequenceConstraint, edge, childNodes[j]);

                  LabelParameters labelParams = childNodes[j].getLabelParameters();
                  // Three-way split, mirrored from the source pass. Labels matching the first rule
                  // go on the port-to-target edge and those matching the opposite rule on the
                  // source side. Labels with no left, right, above or below flag become free
                  // labels.
                  if (!areOnSameSide && (labelParams.isPlacedRight() || labelParams.isPlacedBelow())
                      || areOnSameSide && (labelParams.isPlacedLeft() || labelParams.isPlacedAbove())) {
                    workOnLabeledKnots.add(childNodes[j]);
                  } else if (!areOnSameSide && (labelParams.isPlacedLeft() || labelParams.isPlacedAbove())
                      || areOnSameSide && (labelParams.isPlacedRight() || labelParams.isPlacedBelow())) {
                    allOtherLabeledKnots.add(childNodes[j]);
                  } else {
                    freeLabeledKnots.add(childNodes[j]);
                  }
                }
              }
            }

            // The source sequence id decides whether the edge reaches this port directly from its
            // source or from its source group port.
            Object key = itemContext.getEdgeContext(edge).getSourceSequenceId();

            if (key == null) {
              // no source group: connect the source directly to the port node
              Edge newEdge = factory.createEdge(edge.getSource(), e.port, edge, true, false, false, false);
              propagateMaxSpacing(newEdge, edge, itemContext);
              propagateMaxGap(newEdge, edge, itemContext);
              propagateMaxLevel(newEdge, edge, itemContext);
              addSuccessor(newEdge, edge);

              if (edgeSequence != null) {
                edgeSequence.put2(newEdge, edgeSequence.get2(edge));
              }

              // Stored so that getPredecessorOnRoute can step back from the port to the source.
              e.replacements.put(edge, newEdge);

              // Free labels join the source-side labels on this edge; when only one of the two
              // lists is filled, that list is used.
              if (freeLabeledKnots.size() > 0) {
                if (allOtherLabeledKnots.size() > 0) {
                  AddAllHelper.addAll(allOtherLabeledKnots, freeLabeledKnots);
                  childNodesByEdge.put2(newEdge, CollectionUtils.toArray(ChildNode.class, allOtherLabeledKnots));
                } else {
                  childNodesByEdge.put2(newEdge, CollectionUtils.toArray(ChildNode.class, freeLabeledKnots));
                }
              } else if (allOtherLabeledKnots.size() > 0) {
                childNodesByEdge.put2(newEdge, CollectionUtils.toArray(ChildNode.class, allOtherLabeledKnots));
              }
            } else {
              // The latest source group for the key, which holds this edge among its free edges.
              startGroupRow = toRemoveMap.get(key);
              // Only target groups in layers after this source port may join the route.
              final int sourcePosition = itemContext.getNodeContext(startGroupRow.port).getLayerIndex();
              // walk back along the target groups that lie behind the source group
              ChainNode current = e;
              // Example: target groups of one key at layers 4, 6 and 8, and the source port at
              // layer 5. An edge into the group at 8 gets the chain edge 6→8, then the walk stops
              // at layer 4, so current is the group at layer 6.
              while (current.prev != null) {
                if (itemContext.getNodeContext(current.prev.port).getLayerIndex() > sourcePosition) {
                  final Edge newMeEdge;
                  // The chain edge into current is created once and reused by later edges that
                  // pass through it.
                  if (current.firstNode == null) {
                    // no previous connection to this target group: create one
                    newMeEdge = factory.createChainEdge(current.prev.port, current.port, edge);
                    current.firstNode = newMeEdge;
                    current.prev.anchor = current.firstNode;
                    propagateMaxSpacing(newMeEdge, edge, itemContext);
                    propagateMaxGap(newMeEdge, edge, itemContext);
                    propagateMaxLevel(newMeEdge, edge, itemContext);
                    addSuccessor(newMeEdge, edge);
                    if (incremental) {
                      edgeSequence.put2(current.firstNode, SequenceMode.SEQUENCE_INCREMENTALLY);
                    }
                  } else {
                    newMeEdge = current.firstNode;
                    propagateMaxSpacing(newMeEdge, edge, itemContext);
                    propagateMaxGap(newMeEdge, edge, itemContext);
                    propagateMaxLevel(newMeEdge, edge, itemContext);
                    addSuccessor(newMeEdge, edge);
                  }
                } else {
                  break;
                }
                current = current.prev;
              }

              // An earlier edge of the same groups may already connect the source port to the
              // first reached target port; that edge is then reused.
              Edge newEdge = startGroupRow.port.getEdgeTo(current.port);
              if (newEdge == null) {
                newEdge = factory.createChainEdge(startGroupRow.port, current.port, edge);
                propagateMaxSpacing(newEdge, edge, itemContext);
                propagateMaxGap(newEdge, edge, itemContext);
                propagateMaxLevel(newEdge, edge, itemContext);
                addSuccessor(newEdge, edge);
                if (incremental) {
                  edgeSequence.put2(newEdge, SequenceMode.SEQUENCE_INCREMENTALLY);
                }
                // Free labels go on the new edge from the source port to the target port.
                if (freeLabeledKnots.size() > 0) {
                  childNodesByEdge.put2(newEdge, CollectionUtils.toArray(ChildNode.class, freeLabeledKnots));
                }
              } else {
                propagateMaxSpacing(newEdge, edge, itemContext);
                propagateMaxGap(newEdge, edge, itemContext);
                propagateMaxLevel(newEdge, edge, itemContext);
                addSuccessor(newEdge, edge);
                // Free labels are merged with those already on the reused edge before it is stored
                // again.
                if (freeLabeledKnots.size() > 0) {
                  final ChildNode[] childNodes = childNodesByEdge.get2(newEdge);
                  if (childNodes != null) {
                    for (int n = childNodes.length - 1; n >= 0; n--) {
                      freeLabeledKnots.add(childNodes[n]);
                    }
                  }
                  childNodesByEdge.put2(newEdge, CollectionUtils.toArray(ChildNode.class, freeLabeledKnots));
                }
              }
              // Both ends record the edge, so applyRoutes can walk forward from the source port
              // and backward from the target port.
              startGroupRow.replacements.put(edge, newEdge);
              current.replacements.put(edge, newEdge);
              // The edge is connected now, so it is no longer free in its source group.
              startGroupRow.freeNodes.remove(edge);
              startGroupRow.visited.remove(edge);

              // With no free edges left, later target groups no longer find this group for the
              // key.
              if (startGroupRow.freeNodes.isEmpty()) {
                toRemoveMap.remove(key);
              }
            }

            if (useFinalRowHeight) {
              ni = itemContext.getNodeContext(edge.getSource());
              if (ni != null) {
                final PartitionGrid.Column col = ni.getColumn();
                if (col != null) {
                  final int colNr = col.getIndex();
                  if (minStartPos == null
                      || minStartPos.getIndex() > colNr) {
                    minStartPos = col;
                  }
                  if (maxStartPos == null
                      || maxStartPos.getIndex() < colNr) {
                    maxStartPos = col;
                  }
                }
              }
            }

            if (!knownNodes.contains(edge)) {
              knownNodes.add(edge);
              nodes.add(edge);
            }
            nd = nd.getNextLink();
          }

          if (workOnLabeledKnots.size() > 0 && last != null) {
            childNodesByEdge.put2(last, CollectionUtils.toArray(ChildNode.class, workOnLabeledKnots));
            workOnLabeledKnots.clear();
          }

          if (useFinalRowHeight) {
            int newIndex = -1;
            if (minStartPos != null) {
              // Mirror of the source pass: the midpoint of the source columns clamped into the
              // target column range, otherwise the lowest target column.
              newIndex = (minStartPos.getIndex() + maxStartPos.getIndex()) / 2;
              if (minEndPos != null) {
                if (newIndex < minEndPos.getIndex()) {
                  newIndex = minEndPos.getIndex();
                } else if (newIndex > maxEndPos.getIndex()) {
                  newIndex = maxEndPos.getIndex();
                }
              }
            } else if (minEndPos != null) {
              newIndex = minEndPos.getIndex();
            }
            if (newIndex > -1) {
              final PartitionGrid.Column col = gridProvider.getColumn(newIndex);
              if (col != null) {
                itemContext.getNodeContext(port).setColumn(col);
              }
            }
          }
        }
      }
    } // while processing layers

    // the original edges are replaced by the routed helper edges
    for (i = nodes.size() - 1; i >= 0; i--) {
      // Removed only after all layers are processed, because an edge routed by a source group can
      // still be needed by a later target group pass.
      graph.removeEdge(nodes.get(i));
    }
  }

  /**
   * False for a null map; otherwise true only if every edge of the group is marked
   * SEQUENCE_INCREMENTALLY.
   */
  private static boolean isSequenceIncremental(final ChainNode e,
                                               final ValueMap2<Edge, SequenceMode> edgeSequence) {
    if (edgeSequence == null) {
      return false;
    }

    // check if the sequence mode for the edges are always "incremental"
    for (final Edge edge : e.nodeSet) {
      if (edgeSequence.get2(edge) != SequenceMode.SEQUENCE_INCREMENTALLY) {
        return false;
      }
    }

    return true;
  }

  /**
   * Raises the helper edge's spacing to the original's when that is larger, so a helper edge ends
   * with the maximum over all edges routed through it; gap and level follow the same rule.
   */
  private static void propagateMaxSpacing(final Edge outputEdge, final Edge inputEdge,
                                          final GraphItemContext itemContext) {
    final double spacing = itemContext.getEdgeContext(inputEdge).getSpacing();
    if (spacing > itemContext.getEdgeContext(outputEdge).getSpacing()) {
      itemContext.getEdgeContext(outputEdge).setSpacing(spacing);
    }
  }

  private static void propagateMaxGap(final Edge outputEdge, final Edge inputEdge,
                                      final GraphItemContext itemContext) {
    final double gap = itemContext.getEdgeContext(inputEdge).getGap();
    if (gap > itemContext.getEdgeContext(outputEdge).getGap()) {
      itemContext.getEdgeContext(outputEdge).setGap(gap);
    }
  }

  private static void propagateMaxLevel(final Edge outputEdge, final Edge inputEdge,
                                        final GraphItemContext itemContext) {
    final double level = itemContext.getEdgeContext(inputEdge).getLevel();
    if (level > itemContext.getEdgeContext(outputEdge).getLevel()) {
      // The level is written through the item factory rather than the edge context.
      itemContext.getItemFactory().setLevel(outputEdge, level);
    }
  }

  /**
   * Applies the computed routes to the original edges and removes the inserted port nodes.
   */
  final void applyRoutes(Graph g) {
    // Needs the state built by buildRoutes. The source group pass must come before the target
    // group pass, because the latter appends to the bends the former wrote.
    boolean updateMe;

    int i, v;
    Point pp0;

    ChainNode e;
    Edge prevConnection, nextConnection;
    Node2 cell;

    // source groups: follow the route from the source of each original edge
    Node2 chain = startNodes.firstCell();
    Point p;
    Edge meEdge;
    boolean removeEdgeFlag = false;
    ArrayList<Point> helper = new ArrayList<>(50);
    while (chain != null) {
      e = (ChainNode) chain.getValue();
      cell = e.nodeSet.firstCell();
      while (cell != null) {
        meEdge = (Edge) cell.getValue();
        // An edge missing from the graph was removed by buildRoutes and is re-added with no bends.
        // An edge already present was re-added by the source group pass and keeps the bends
        // collected there.
        removeEdgeFlag = g.containsEdge(meEdge);

        // reinsert the original edge without bends
        if (!removeEdgeFlag) {
          g.addEdge(meEdge);
          meEdge.clearBends();
        }

        // collect the points of all helper edges along the route
        prevConnection = meEdge.getSource().getEdgeTo(e.port);
        helper.clear();
        // Walks forward from the helper edge leaving the source node. Each step adds the helper
        // edge's start point unless it is the original source, then its bends, then its end point
        // unless it is the original target.
        while (prevConnection != null) {
          // At the original source, the helper edge's source port is copied instead of a point.
          if (prevConnection.getSource() == meEdge.getSource()) {
            meEdge.setSourcePort(prevConnection.getSourcePort());
          } else {
            helper.add(prevConnection.getSourcePoint());
          }
          Iterator<BendPoint> it = prevConnection.getBends().iterator();
          while (it.hasNext()) {
            helper.add(it.next().getPoint());
          }
          // Reaching the original target ends the walk and copies the target port.
          if (prevConnection.getTarget() == meEdge.getTarget()) {
            meEdge.setTargetPort(prevConnection.getTargetPort());
            break;
          } else {
            helper.add(prevConnection.getTargetPoint());
          }

          // Null when the helper edge ends at a node that is not a source group port, such as a
          // target group port; the rest of the route is collected by the target group pass.
          prevConnection = getSuccessorOnRoute(prevConnection.getTarget(), meEdge);
        }

        // Consecutive equal points are skipped, so a port position reached by two helper edges
        // yields one bend.
        pp0 = meEdge.getSourcePoint();
        for (i = 0; i < helper.size(); i++) {
          p = helper.get(i);
          updateMe = pp0.equals(p);
          if (!updateMe) {
            meEdge.insertBend(p.x, p.y, (BendPoint) null, Side.AFTER);
          }
          pp0 = p;
        }
        cell = cell.getNextLink();
      }
      chain = chain.getNextLink();
    }

    // target groups: follow the route backwards from the target of each original edge
    chain = endNodes.firstCell();
    while (chain != null) {
      e = (ChainNode) chain.getValue();
      cell = e.nodeSet.firstCell();
      while (cell != null) {
        meEdge = (Edge) cell.getValue();
        removeEdgeFlag = g.containsEdge(meEdge);

        // reinsert the original edge without bends
        if (!removeEdgeFlag) {
          g.addEdge(meEdge);
          meEdge.clearBends();
        }

        // Walks backward from the helper edge entering the target node, collecting points from end
        // to start.
        nextConnection = e.port.getEdgeTo(meEdge.getTarget());
        helper.clear();
        while (nextConnection != null) {
          if (nextConnection.getTarget() == meEdge.getTarget()) {
            meEdge.setTargetPort(nextConnection.getTargetPort());
          } else {
            helper.add(nextConnection.getTargetPoint());
          }

          // the points are collected in reverse order
          final BendPoint[] lps = CollectionUtils2.toArray(BendPoint.class, nextConnection.getBends());
          // Bends are added last to first, so the whole helper list is reversed; reading it from
          // the end below yields source-to-target order.
          for (v = lps.length - 1; v >= 0; v--) {
            helper.add(lps[v].getPoint());
          }

          if (nextConnection.getSource() == meEdge.getSource()) {
            meEdge.setSourcePort(nextConnection.getSourcePort());
            break;
          } else {
            helper.add(nextConnection.getSourcePoint());
          }

          // Stops at a chain edge coming from a source group port, since the forward walk already
          // collected from there.
          nextConnection = getPredecessorOnRoute(nextConnection.getSource(), meEdge);
        }

        // Continues after the bends the source pass wrote, so a port point reached by both passes
        // is not added twice.
        pp0 = meEdge.getBends().size() > 0 ? meEdge.getBends().last().getPoint() : meEdge.getSourcePoint();
        for (i = helper.size() - 1; i >= 0; i--) {
          p = helper.get(i);
          updateMe = pp0.equals(p);
          if (!updateMe) {
            meEdge.insertBend(p.x, p.y, (BendPoint) null, Side.AFTER);
          }
          pp0 = p;
        }
        cell = cell.getNextLink();
      }
      chain = chain.getNextLink();
    }

    // Now remove the inserted port nodes
    chain = startNodes.firstCell();
    // Ports are removed only after both passes, because both walks read the helper edges attached
    // to them.
    while (chain != null) {
      e = (ChainNode) chain.getValue();
      final Node portNode = e.port;
      if (g.containsNode(portNode)) {
        g.removeNode(portNode);
      }
      chain = chain.getNextLink();
    }

    chain = endNodes.firstCell();
    while (chain != null) {
      e = (ChainNode) chain.getValue();
      final Node portNode = e.port;
      if (g.containsNode(portNode)) {
        g.removeNode(portNode);
      }
      chain = chain.getNextLink();
    }
  }

  /**
   * True when q to p is near-vertical and p has the larger y; createBends uses this pair of tests
   * to tell the direction of a vertical run.
   */
  private static boolean isStrictlyAbove(@Nonnull final Point p, @Nonnull final Point q) {
    return Math.abs(p.x - q.x) < Math.abs(p.y - q.y)
        && Math.abs(p.x - q.x) < SEGMENT_TOLERANCE
        && p.y > q.y;
  }

  /**
   * Same test with p having the smaller y, so isStrictlyBelow(a, b) means the path from a to b
   * moves toward larger y.
   */
  private static boolean isStrictlyBelow(@Nonnull final Point p, @Nonnull final Point q) {
    return Math.abs(p.x - q.x) < Math.abs(p.y - q.y)
        && Math.abs(p.x - q.x) < SEGMENT_TOLERANCE
        && p.y < q.y;
  }

  /**
   * x differs by less than SEGMENT_TOLERANCE and by less than y does: (10, 0) and (10.5, 20) pass,
   * (10, 0) and (11, 20) do not.
   */
  private static boolean isNearVertical(@Nonnull final Point p, @Nonnull final Point q) {
    return Math.abs(p.x - q.x) < Math.abs(p.y - q.y)
        && Math.abs(p.x - q.x) < SEGMENT_TOLERANCE;
  }

  /**
   * The y difference is below the tolerance and smaller than the x difference.
   */
  private static boolean isNearHorizontal(@Nonnull final Point p, @Nonnull final Point q) {
    return Math.abs(p.x - q.x) > Math.abs(p.y - q.y)
        && Math.abs(p.y - q.y) < SEGMENT_TOLERANCE;
  }

  /**
   * Edges are left alone when they are self-loops, connect nodes of the same layer, belong to no
   * source or target group, or use neither polyline nor octilinear routing.
   */
  final void routeBendEdges(Graph g, GraphItemContext ic, GridAligner gridCellSpacing) {
    for (Edge edge : g.getEdges()) {
      if (!edge.isSelfLoop()
          && !isSameLevel(edge, ic)
          && (ic.getEdgeContext(edge).getSourceSequenceId() != null || ic.getEdgeContext(edge).getTargetSequenceId() != null)
          && isPolylineEdge(ic, edge)
          ) {
        createBends(edge, ic, gridCellSpacing);
      }
    }
  }

  private static boolean isSameLevel(Edge edge, GraphItemContext ic) {
    // Compares the layer indices of the two end nodes.
    return ic.getNodeContext(edge.getSource()).getLayerIndex() == ic.getNodeContext(edge.getTarget()).getLayerIndex();
  }


  /**
   * Appends p unless it equals the last point, keeping the path free of consecutive duplicates.
   */
  private static void addPointIfNew(NodeList<Point> path, @Nonnull Point p) {
    if (path.count != 0) {
      Point q = path.last();
      if (!q.equals(p)) {
        path.add(p);
      }
    } else {
      path.add(p);
    }
  }

  /**
   * Coordinate form of addPointIfNew; a null last point is treated like an empty path.
   */
  private static void addPoint(NodeList<Point> path, double x, double y) {
    Point p = path.last();
    if (p == null || p.x != x || p.y != y) {
      path.add(new Point(x, y));
    }
  }

  /**
   * Rebuilds the polyline, replacing each corner that has enough room with a diagonal cut of size
   * holeAtBendPort. start holds the pending point, possibly the end of an earlier cut, and a point
   * is written to path only once the following corner has been decided.
   */
  private static void createBends(Edge e, GraphItemContext itemContext, GridAligner gridCellSpacing) {
    // edges with fewer than two bends are left unchanged
    if (e.getBends().size() < 2) {
      return;
    }
    Point start, p1, p2, p0;
    Point reusedPoint = null;
    int i;
    Point[] points = EdgePaths.toPointArray(e);
    boolean handled;
    // Leg length of each cut: the edge's minimum bend distance divided by √2, rounded up to the
    // grid.
    double holeAtBendPort = gridCellSpacing.ceilToGrid(DataKeys.getMinimumBendDistance(itemContext.getEdgeContext(e)) / SQRT_TWO);

    // Built from scratch; it replaces all points of the edge at the end.
    NodeList path = new NodeList();

    start = points[0];
    boolean reusePreviousPoint = false;
    // start is the pending point, possibly a shortened point left by a previous cut. p0 is the bend
    // under test, and p1 and p2 are the two points after it; i + 2 < length keeps p2 inside the
    // array.
    for (i = 1; i + 2 < points.length; i++) {
      if (GraphItemContext.debugFlags != 0) return;
      // After two horizontal segments in a row, the held bend is compared again with the following
      // points, which drops the middle point of a straight horizontal run.
      p0 = reusePreviousPoint ? reusedPoint : points[i];
      p1 = points[i + 1];
      p2 = points[i + 2];
      // set as soon as the current bend has been handled
      handled = false;
      reusePreviousPoint = false;
      // two vertical segments in a row
      if (!handled && isNearVertical(start, p0) && isNearVertical(p0, p1)) {
        // Both segments move toward larger y: start is written and p0 becomes the pending point.
        if (isStrictlyBelow(start, p0) && isStrictlyBelow(p0, p1)) {
          addPointIfNew(path, start);
          start = p0;
        } else if (isStrictlyBelow(start, p0) && isStrictlyAbove(p0, p1)) {
          // A reversal writes start but keeps it pending, so p0 is dropped.
          addPointIfNew(path, start);
        }
        handled = true;
      }
      // two horizontal segments in a row: keep the bend for the next step
      if (!handled && isNearHorizontal(p0, p1) && isNearHorizontal(p1, p2)) {
        reusedPoint = p0;
        reusePreviousPoint = true;
        handled = true;
      }
      // vertical segment followed by a horizontal one
      if (!handled && isNearVertical(start, p0) && isNearHorizontal(p0, p1)) {
        // Cuts in this branch are tried only when the vertical run moves toward larger y.
        if (isStrictlyBelow(start, p0)) {
          // is there a successor point
          Point p3;
          if (i + 3 < points.length) {
            p3 = points[i + 3];
          } else {
            p3 = null;
          }
          // A short step from p1 to p2 followed by a step the other way to p3 is skipped, and
          // p3 takes p2's place.
          if (isStrictlyAbove(p1, p2) && p3 != null) {
            // A short step toward smaller y followed by a step back toward larger y is skipped: p3
            // replaces p2 and i moves past it.
            if (isStrictlyBelow(p2, p3)) {
              p2 = p3;
              i++;
            }
          }
          // holeNorth limits the cut by the shorter of the two vertical legs, holeWest by the
          // horizontal leg between p0 and p1.
          double holeNorth = Math.min(Math.abs(start.y - p0.y), Math.abs(p1.y - p2.y));
          double holeWest = Math.abs(p0.x - p1.x);
          // Down, across and down again: a step where both corners may be cut.
          if (isStrictlyBelow(p1, p2)) {
            // With room for two full cuts plus one unit of clearance, both corners are cut by
            // holeAtBendPort. i++ skips p1, since both of its bends are handled.
            if (holeWest >= 2 * holeAtBendPort + UNIT_DISTANCE && holeNorth >= holeAtBendPort + UNIT_DISTANCE) {
              // With holeAtBendPort 5, a horizontal leg of 11 or more and vertical legs of 6 or
              // more allow two full cuts of 5.
              addPointIfNew(path, start);
              start = addCorner(path, p0, p1, holeAtBendPort);
              handled = true;
              i++;
            } else if (holeWest / 2.0 <= holeNorth) {
              addPointIfNew(path, start);
              // Too narrow for two cuts but tall enough: one diagonal spans the horizontal leg,
              // starting holeWest/2 before p0 and ending holeWest/2 after p1 along the vertical
              // legs. With holeWest 6 and holeNorth 4, that is 3 on each side.
              addPoint(path, p0.x, p0.y - holeWest / 2.0);
              start = new Point(p1.x, p1.y + holeWest / 2.0);
              handled = true;
              i++;
            } else if (holeNorth > UNIT_DISTANCE + UNIT_DISTANCE
                && holeWest > UNIT_DISTANCE + UNIT_DISTANCE) {
              // Reduced cut that leaves one unit of clearance on each leg. With holeWest 10,
              // holeNorth 4 and holeAtBendPort 5, newHoleS = min(4, 3) = 3, and each corner is cut
              // by 1.5.
              double newHoleS = Math.min(holeWest / 2.0 - UNIT_DISTANCE, holeNorth - UNIT_DISTANCE);
              addPointIfNew(path, start);
              start = addCorner(path, p0, p1, newHoleS / 2.0);
              handled = true;
              i++;
            }
          }
        }
        // A single corner is cut only if the vertical leg is at least 2h and the horizontal one at
        // least 3h long. start becomes the point where the cut ends.
        if (!handled && Math.abs(start.y - p0.y) >= 2 * holeAtBendPort && Math.abs(p0.x - p1.x) >= 3 * holeAtBendPort) {
          addPointIfNew(path, start);
          // The cut begins holeAtBendPort before p0, on the side where start lies.
          if (start.y < p0.y) {
            addPoint(path, p0.x, p0.y - holeAtBendPort);
            if (GraphItemContext.debugFlags != 0) {
            addPoint(path, p0.x, p0.y + holeAtBendPort);
            }
          } else {
            addPoint(path, p0.x, p0.y + holeAtBendPort);
          }
          // The cut ends holeAtBendPort past p0 toward p1, and that point becomes start.
          if (p0.x < p1.x) {
            start = new Point(p0.x + holeAtBendPort, p0.y);
          } else {
            start = new Point(p0.x - holeAtBendPort, p0.y);
          }
          addPointIfNew(path, start);
          handled = true;
        }
      }
      // horizontal segment followed by a vertical one
      if (!handled && isNearHorizontal(start, p0) && isNearVertical(p0, p1)
          && Math.abs(start.x - p0.x) > 2 * holeAtBendPort && Math.abs(p0.y - p1.y) > 3 * holeAtBendPort) {
        // Mirror for a horizontal leg followed by a vertical one: it needs a horizontal leg longer
        // than 2h and a vertical leg longer than 3h, with strict bounds unlike the branch above.
        addPointIfNew(path, start);
        if (start.x < p0.x) {
          addPoint(path, p0.x - holeAtBendPort, p0.y);
          if (GraphItemContext.debugFlags != 0) {
          addPoint(path, p0.x + holeAtBendPort, p0.y);
          }
        } else {
          addPoint(path, p0.x + holeAtBendPort, p0.y);
        }
        if (p0.y < p1.y) {
          start = new Point(p0.x, p0.y + holeAtBendPort);
        } else {
          start = new Point(p0.x, p0.y - holeAtBendPort);
        }
        addPointIfNew(path, start);
        handled = true;
      }

      if (!handled) {
        // No rule applied: start is written and p0 becomes the pending point unchanged.
        addPointIfNew(path, start);
        start = p0;
      }

      // add the remaining points at the end of the path
      if (i + 3 >= points.length) {
        // On the last iteration the pending point and the remaining array points are written; i
        // may have been advanced inside the loop, hence the bound check for i + 2.
        addPointIfNew(path, start);
        addPointIfNew(path, points[i + 1]);
        if (i + 2 < points.length) {
          addPointIfNew(path, points[i + 2]);
        }
      }
    }

    // Writes the rebuilt path back onto the edge.
    EdgePaths.setAllPoints(e, path);
  }

  @Nonnull
  private static Point addCorner(NodeList<Point> path, @Nonnull Point p0, @Nonnull Point p1, double holeAtBendPort) {
    // Cuts both corners of a down-across-down step by holeAtBendPort. The cut runs from h before
    // p0 on the first vertical leg, across to h inside each end of the horizontal leg, and on to h
    // after p1 on the second; that last point is returned as the new start.
    Point start;
    addPoint(path, p0.x, p0.y - holeAtBendPort);
    if (p0.x < p1.x) {
      addPoint(path, p0.x + holeAtBendPort, p0.y);
      addPoint(path, p1.x - holeAtBendPort, p1.y);
      if (GraphItemContext.debugFlags != 0) {
      addPoint(path, p0.x - holeAtBendPort, p0.y);
      addPoint(path, p1.x + holeAtBendPort, p1.y);
      }
    } else {
      addPoint(path, p0.x - holeAtBendPort, p0.y);
      addPoint(path, p1.x + holeAtBendPort, p1.y);
    }
    start = new Point(p1.x, p1.y + holeAtBendPort);
    addPointIfNew(path, start);
    return start;
  }

  private Edge getSuccessorOnRoute(final Node key, final Edge edge) {
    // Null at the edge's own target or at a node that is not a source group port, which ends the
    // forward walk in applyRoutes.
    if (key == edge.getTarget()) {
      return null;
    }

    final ChainNode endNode = sourceNodesByRoute.get(key);
    if (endNode == null) {
      return null;
    }

    // Without its own replacement, the edge is among the free edges passed on, so it continues
    // along the anchor to the next source group with the same key.
    Edge successor = endNode.replacements.get(edge);
    if (successor == null) {
      successor = endNode.anchor;
    }
    return successor;
  }

  private Edge getPredecessorOnRoute(final Node key, final Edge edge) {
    // Mirror of getSuccessorOnRoute for the backward walk through target group ports.
    if (key == edge.getSource()) {
      return null;
    }

    final ChainNode sourceNode = targetNodesByRoute.get(key);
    if (sourceNode == null) {
      return null;
    }

    // Without its own replacement, the edge reached this group through the chain edge from the
    // previous target group.
    Edge predecessor = sourceNode.replacements.get(edge);
    if (predecessor == null) {
      predecessor = sourceNode.firstNode;
    }
    // The segment from a source group port onward was already collected by the forward walk, so
    // the backward walk stops there.
    if (predecessor != null && sourceNodesByRoute.containsKey(predecessor.getSource())) {
      return null;
    }
    return predecessor;
  }

  /**
   * Releases the routing state; getSuccessors returns null afterwards, and applyRoutes needs a new
   * buildRoutes first.
   */
  public final void clear() {
    sourceNodesByRoute = null;
    targetNodesByRoute = null;
    startNodes = null;
    endNodes = null;
    successorMap = null;
  }

  private static boolean isPolylineEdge(final GraphItemContext ic, final Edge edge) {
    // Edges without an item context, edge context or layout data count as not polyline.
    if (ic != null && ic.getEdgeContext(edge) != null && ic.getEdgeContext(edge).getLayoutData() != null) {
      final EdgeRoutingStyle style = ic.getEdgeContext(edge).getLayoutData().getRoutingSettings().getRoutingStyle();
      return style == EdgeRoutingStyle.OCTILINEAR || style == EdgeRoutingStyle.POLYLINE;
    }
    return false;
  }
}
