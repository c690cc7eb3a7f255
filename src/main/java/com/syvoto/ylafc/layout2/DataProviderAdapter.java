/*
 * Lets layout code register data providers on a Graph and query its structure through the Visitor
 * interface. Provider setters forward type and key to the graph's data registry and wrap each map
 * through memoize first. Structure queries read from the graph or from the node or edge itself.
 * The untyped Object overrides cast their argument and delegate to the typed methods.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Caches;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * An adapter that forwards data registration and structure queries to a {@link Graph}.
 */
@Deprecated
@ApiMarker
public final class DataProviderAdapter implements Visitor {

  private final Graph graph;

  /**
   * The node and edge collections are fetched once in the constructor; getNodes and getEdges
   * return these same references rather than asking the graph again.
   */
  private final Indexable<Node> nodes;

  private final Indexable<Edge> edges;

  public DataProviderAdapter(Graph graph) {
    this.graph = graph;
    this.nodes = graph.nodes();
    this.edges = graph.edges();
  }

  @Override
  public final void setDefault(Class type, NamedKey key, Object value) {
    // Defaults go straight to the registry with no memoize wrapping, unlike the four provider
    // setters.
    graph.getDataRegistry().setDefault(type, key, value);
  }

  @Override
  public final void setNodeProvider(Class type, NamedKey key, ValueMap2 map) {
    // The four provider setters differ only in the declared key type; each passes type and key
    // through unchanged and registers the memoized map.
    graph.getDataRegistry().setProvider(type, key, memoize(map));
  }

  @Override
  public final void setEdgeProvider(Class type, DefaultValueProperty key, ValueMap2 map) {
    graph.getDataRegistry().setProvider(type, key, memoize(map));
  }

  @Override
  public final void setNodeLabelProvider(Class type, OptionalProperty key, ValueMap2 map) {
    graph.getDataRegistry().setProvider(type, key, memoize(map));
  }

  @Override
  public final void setEdgeLabelProvider(Class type, NamedKey key, ValueMap2 map) {
    graph.getDataRegistry().setProvider(type, key, memoize(map));
  }

  @Override
  public final Indexable<Node> getNodes() {
    return nodes;
  }

  @Override
  public final Indexable<Edge> getEdges() {
    return edges;
  }

  /**
   * Graph elements serve as their own representation, so node and edge lookup is the identity.
   */
  @Override
  public final Node getNode(Node value) {
    return value;
  }

  @Override
  public final Edge getEdge(Edge value) {
    return value;
  }

  public final Node sourceNode(Edge edge) {
    return edge.getSource();
  }

  public final Node targetNode(Edge edge) {
    return edge.getTarget();
  }

  /**
   * Returns the node's labels.
   */
  public final Iterable<NodeLabel> nodeLabels(Node node) {
    return node.labels();
  }

  public final Iterable<Label> edgeLabels(Edge edge) {
    return edge.getLabels();
  }

  public final boolean containsNode(Node node) {
    return graph.containsNode(node);
  }

  public final Iterable<Node> childrenOf(Node node) {
    return graph.getChildren(node);
  }

  /**
   * Neighbors here are the node's children in the graph via childrenOf, not adjacent nodes; a
   * non-Node argument fails the cast with a ClassCastException.
   */
  @Override
  public Iterable getNeighbors(Object o) {
    return childrenOf((Node) o);
  }

  @Override
  public boolean isValidNode(Object o) {
    return containsNode((Node) o);
  }

  @Override
  public Iterable getEdgeLabels(Object o) {
    return edgeLabels((Edge) o);
  }

  @Override
  public Iterable getNodeLabels(Object o) {
    return nodeLabels((Node) o);
  }

  @Override
  public Object getTarget(Object o) {
    return targetNode((Edge) o);
  }

  @Override
  public Object getSource(Object o) {
    return sourceNode((Edge) o);
  }

  /** Memoizes a provider as the graph's registry keeps it; a plain map is first seen as a cache. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Cache memoize(ValueMap2 map) {
    // A map that is already a Cache is memoized as it is; any other map gets its get2 and put2
    // bound as method references into a function-backed cache first.
    if (map instanceof Cache) {
      return Caches.memoize((Cache) map);
    }
    return Caches.memoize(Cache.fromFunction(map::get2, map::put2));
  }

}
