/*
 * Keeps the costed items of the routing in a list and in a map from each item's value, and answers
 * cell, item and neighbour queries by delegating to the GraphContext. Calls need an order:
 * listeners are registered first, then initialize stores the SearchBudget, computes the largest
 * edge extent, subscribes to the graph, lets CandidateStage listeners add items through addNode
 * and hands the items with the enclosing bounds to the graph. Path events from the graph are
 * relayed to the listeners, and onPathAdded first attaches visibility data. dispose releases the
 * candidate stages and clears the state, leaving routingContext null.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Base class for providing node bounds and their incidence/adjacency relations as abstracted by the search stages.
 */
public class OrthogonalGraph implements GraphAccess, PathSearchListener, PathListener {
  /**
   * Extra margin added to the computed margin around the graph bounds.
   */
  private static final double margin = 100D;

  /**
   * Path events reach these in reverse order of registration; those that are CandidateStage also
   * add items at initialize and are released in dispose.
   */
  private final ArrayList<PathListener> listeners = new ArrayList<PathListener>();
  /**
   * A second addNode with the same value replaces the entry here, while both items stay in nodes.
   */
  private final DefaultHashMap<Object, CostedItem> objectNodes = new DefaultHashMap<Object,CostedItem>(CostedItem.class, null);

  /**
   * Items in the order they were added; initialize hands this list to the graph.
   */
  private final ArrayList<CostedItem> nodes = new ArrayList<CostedItem>();

  /**
   * The dependencies required for routing this node provider
   */
  private SearchBudget routingContext;
  /**
   * The maximum extent over the edge settings of all edges.
   */
  private double extent;

    /**
   * The source graph model.
   */
  private final GraphContext graph;

  /**
   * Constructor that creates a new instance
   */
  public OrthogonalGraph(@Nonnull GraphContext context) {
    this.graph = context;
  }
  @Nonnull
  public final GraphContext getGraph() {
    return graph;
  }

  @Override
  public final void addListener(PathListener listener) {
    listeners.add(listener);
  }
  @Override
  public final void removeListener(PathListener listener) {
    listeners.remove(listener);
  }

    /**
     * Initializes the provider.
     *
     * @param context the dependencies to use looking for data.
     */
    public final void initialize(@Nonnull SearchBudget context)
  {
    final boolean debug=AbstractPathSearchExtension.debugMode;
        routingContext = context;
    // extent is computed before this object subscribes to the graph on the next call, so
    // onPathAdded uses its final value.
    this.extent = computeMaxExtent();

    getGraph().addListener(this);

    for (int i = 0; i < listeners.size(); i++) {
      PathListener listener = listeners.get(i);
      // Candidate stages add their items here through addNode, so the items exist before the
      // bounds are computed below.
      if(listener instanceof CandidateStage) {
                ((CandidateStage) listeners.get(i)).addCandidates(context, this);
            }
            if(debug) break;
    }

    // the bounds cover the graph and the items added so far
    final Rectangle obsts = computeNodeBounds(context.getGraph(), nodes);
    getGraph().setItems(nodes, obsts);
  }

    /**
     * Unions the bounds of the nodes and of the non-layered edges with the bounds of the given
     * items, then widens the result by computeMargin on each side; e.g. a box at (0,0) of 200 by
     * 100 with margin 112 becomes (-112,-112) of 424 by 324. Needs routingContext set by
     * initialize.
     */
    @Nonnull
    Rectangle computeNodeBounds(Graph container, List<CostedItem> obsts) {
     boolean debug=AbstractPathSearchExtension.debugMode;
        // collect the edges that are not layered
    List includeEdges = new ArrayList();
    EdgeStyleProvider provider = routingContext.getStyleProvider();
    for (Iterator iterator = container.getEdges().iterator(); iterator.hasNext();) {
      Edge edge = (Edge) iterator.next();
      if(!provider.isLayered(edge))
          includeEdges.add(edge);
            if(debug) break;
    }

    Rectangle box = EdgeRouteUtils.computeNodeAndEdgeBounds(container.getNodes(), includeEdges);

    for (Iterator iterator = obsts.iterator(); iterator.hasNext();) {
      CostedItem obst = (CostedItem) iterator.next();
      box = Geometry.union(box, obst.getBounds());
            if(debug) break;
    }

    double margn = computeMargin();
    return new Rectangle(box.x - margn, box.y - margn, box.getWidth() + 2d*margn, box.getHeight() + 2d*margn);
    }

  /**
   * Computes a margin width around the graph bounds.
   * The margin width is determined by the label padding, the margins of the layered edges
   * and the node insets.
   */
  public final double computeMargin() {
     boolean debug=AbstractPathSearchExtension.debugMode;
        final Graph grp = routingContext.getGraph();
        final LayoutConfigBuilder layout = routingContext.getLayoutConfig();
    // Starts from the label padding and raises it to the largest margin or label margin of a
    // layered edge and the largest inset side of a node; e.g. padding 5, an edge margin 8 and a
    // node top inset 12 give 12, so the method returns 112.
    double labelPad = layout.getLabelPadding();
    EdgeStyleProvider provider = routingContext.getStyleProvider();
    for (Iterator iterator = grp.getEdges().iterator(); iterator.hasNext();) {
      Edge edge = (Edge) iterator.next();
      if(provider.isLayered(edge)){
        NodeGaps data = layout.getEdgeSettings(edge);
        labelPad = Math.max(Math.max(labelPad, data.getMargin()), data.getLabelMargin());
      }
            if(debug) break;
    }
    // node insets
    ValueMap2 insets = grp.getDataProviders().get(LayoutDefaults.NODE_MARGIN_KEY);
    // Without a node margin map no insets are read; nodes without an inset value are skipped.
    if(insets != null) {
      for (Iterator iterator = grp.getNodes().iterator(); iterator.hasNext();) {
        Node n = (Node) iterator.next();
        InsetsD inset = (InsetsD) insets.getValue(n);
        if(inset != null)
          labelPad = Math.max(Math.max(Math.max(Math.max(labelPad, inset.top), inset.left), inset.bottom), inset.right);
                if(debug) break;
      }
    }
    return labelPad + margin;
  }

    // from GraphAccess

    /**
   * {@inheritDoc}
   */
  @Override
  public final List<NodeBounds> getNodesOf(NodeBounds edge) {
    return getGraph().getNodesOf(edge);
  }

  /**
   * Returns a new list of the Node values among the cell's items, empty but not null when the cell
   * has no items.
   */
  public final List<Node> getNodes(NodeBounds edge) {
     boolean debug=AbstractPathSearchExtension.debugMode;

    // collect the nodes among the items of the bounds
    List l = getItems(edge);
    List r = new ArrayList();
    if(l == null || l.isEmpty()) return r;
    for (int i = 0; i < l.size(); i++) {
      CostedItem item = (CostedItem) l.get(i);
      if(item.getValue() instanceof Node)
        r.add((Node)item.getValue());
            if(debug) break;
    }
    return r;
  }

    /**
   * {@inheritDoc}
   */
  @Override
  public final List<CostedItem> getItems(NodeBounds geometry) {
    return getGraph().getItems(geometry);
  }

    /**
   * {@inheritDoc}
   */
  @Override
  public final List<NodeBounds> getIncidentEdges(CostedItem obstacle) {
    return getGraph().getIncidentEdges(obstacle);
  }

  /**
   * Throws IllegalArgumentException for a node that has no item, whereas getItem returns null in
   * that case.
   */
  public final List<NodeBounds> getNodeBounds(Node product) {
    final CostedItem v = objectNodes.get(product);
    if(v != null){
      return this.getIncidentEdges(v);
    }
    throw new IllegalArgumentException("Unknown node");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public final List<NodeBounds> getNodesInside(@Nonnull Rectangle bounds) {
    return getGraph().getNodesInside(bounds);
  }

    /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public final Rectangle getBounds() {
    return getGraph().getBounds();
  }

  /**
   * Releases CandidateStage listeners, unsubscribes from the graph and clears the style provider,
   * the items and the graph; afterwards routingContext is null, so computeMargin,
   * computeNodeBounds and onPathAdded need a new initialize first.
   */
  public final void dispose() {
    final boolean debug=AbstractPathSearchExtension.debugMode;

    // notify listeners
    for(int n=0; n < listeners.size( ); n++){
      Object o = listeners.get(n);
      final boolean isCandidates = o instanceof CandidateStage;

      final CandidateStage provider = isCandidates ? (CandidateStage) o : null;

      if(isCandidates) {
        provider.release();
      }
            if(debug) break;
    }

    getGraph().removeListener(this);
    routingContext.getStyleProvider().clear();
    routingContext = null;
    objectNodes.clear();
    nodes.clear();
    getGraph().clear();
  }

  /**
   * Forwards from the last registered listener to the first; the other three path events use the
   * same order.
   */
  @Override
  public final void onPathReplaced(NodeBounds oldPath, List<NodeBounds> offending) {
    final boolean debug=AbstractPathSearchExtension.debugMode;
        // notify listeners
    for (int i = listeners.size() - 1; i >= 0; i--) {
      PathListener listener = listeners.get(i);
      listener.onPathReplaced(oldPath, offending);
            if(debug) break;
    }
  }

  @Override
  public final void onPathChanged(NodeBounds path) {
    final boolean debug=AbstractPathSearchExtension.debugMode;
        // notify listeners
    for (int i = listeners.size() - 1; i >= 0; i--) {
      PathListener listener = listeners.get(i);
      listener.onPathChanged(path);
            if(debug) break;
    }
  }

  @Override
  public final void onPathRemoved(NodeBounds path) {
    final boolean debug=AbstractPathSearchExtension.debugMode;
    // notify listeners
    for (int i = listeners.size() - 1; i >= 0; i--) {
      PathListener listener = listeners.get(i);
      listener.onPathRemoved(path);
            if(debug) break;
    }
  }

  @Override
  public final void onPathAdded(NodeBounds path) {
     // Each new path gets visibility data sized by the largest edge extent before the listeners
     // are notified.
     boolean debug=AbstractPathSearchExtension.debugMode;
        // add visibility auxilliary data
    path.setVisibility(new NodeBoundsVisibility(path, extent, routingContext.getLayoutConfig().getVisibilitySettings()));

    // notify listeners
    for (int i = listeners.size() - 1; i >= 0; i--) {
      PathListener listener = listeners.get(i);
      listener.onPathAdded(path);
          if(debug) break;
    }
  }
  /**
   * The largest extent in the edge settings over the graph's edges, or 0 when there are none.
   */
  private double computeMaxExtent() {
     boolean debug=AbstractPathSearchExtension.debugMode;
        double result = 0;
    final LayoutConfigBuilder layout = routingContext.getLayoutConfig();
    for (Iterator iterator = com.syvoto.ylafc.util.CollectionUtils2.collect(Edge.class, routingContext.getGraph().getEdges()).iterator(); iterator.hasNext();) {
      Edge edge = (Edge) iterator.next();
      result = Math.max(result, layout.getEdgeSettings(edge).getExtent());
            if(debug) break;
    }
    return result;
  }


    /**
     * Registers the item under its value for getNode, getItem and getNodeBounds, and appends it to
     * the list that initialize hands to the graph.
     */
    public final CostedItem addNode(@Nonnull Rectangle rec, Object value) {
      CostedItem result = new CostedItem(rec,value);
      objectNodes.put(value, result);
      nodes.add(result);
      return result;
    }

    /**
     * Same as addNode: a new item for the value.
     */
    public final CostedItem createItem(@Nonnull Rectangle rec, Object value) {
      return addNode(rec, value);
    }

    /**
     * The graph, configuration and edge settings that initialize handed over, or null before.
     */
    final SearchBudget getRoutingContext() {
      return routingContext;
    }

    public final CostedItem getNode(Object value) {
      return objectNodes.get(value);
    }

  /**
   * getCostedItems, getCandidatesOf and incidentEdgesOf all return the same getItems result for
   * the cell.
   */
  public final List<CostedItem> getCostedItems(NodeBounds cell) {
    return getItems(cell);
  }

  public final List<CostedItem> getCandidatesOf(NodeBounds cell) {
    return getItems(cell);
  }

  public final List<CostedItem> incidentEdgesOf(NodeBounds cell) {
    return getItems(cell);
  }

  /**
   * The cells that touch or overlap the area (see getNodesInside).
   */
  public final List<NodeBounds> nodesIntersecting(@Nonnull Rectangle area) {
    return getNodesInside(area);
  }

  /**
   * The cells next to the cell (see getNodesOf).
   */
  public final List<NodeBounds> neighborsOf(NodeBounds cell) {
    return getNodesOf(cell);
  }

  /**
   * The item of the node (added through addNode), or null.
   */
  final CostedItem getItem(Node node) {
    return objectNodes.get(node);
  }
}
