/*
 * Runs a layout stage on a copy of the layouter's nodes and the edges between them, then writes
 * the results back to the originals. run calls prepare, creates four fresh maps linking originals
 * and copies, copies the graph, optionally sorts the copy's nodes, lets the subclass build on the
 * copy, writes node positions, sizes and edge paths back, and finally calls finish. The four maps
 * are read through copyOf, originalOf, copyEdgeOf and reverseEdgeOf, which return null until the
 * first run has created them.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import java.util.Comparator;

/**
 * Base class for stages that work on a copy of the graph and copy the resulting
 * node and edge layouts back to the original graph.
 */
abstract class OrderingStage {

  /**
   * nodeCopies maps original to copy and nodeOriginals maps copy to original; copyGraph fills both
   * together, and the edge maps below likewise.
   */
  private ValueMap2<Node, Node> nodeCopies;
  private ValueMap2<Node, Node> nodeOriginals;
  private ValueMap2<Edge, Edge> edgeCopies;
  private ValueMap2<Edge, Edge> edgeOriginals;

  /**
   * When null, the copy keeps its nodes in the iteration order of the layouter's node list.
   */
  private Comparator<Node> comparator;

  public final Comparator<Node> getComparator() {
    return comparator;
  }

  public final void setComparator(Comparator<Node> comparator) {
    this.comparator = comparator;
  }

  /**
   * Creates the chain of comparators used to sort the nodes.
   */
  static Comparator<Node> createComparator(final ProxyNodeLayouter layouter) {
    Graph graph = layouter.graph;
    // The distance comparator is innermost; a type comparator wraps it only when node type data is
    // registered, and an order comparator wraps the result only when the layouter has listeners,
    // so the order comparator is outermost.
    DelegatingComparator<Node> result = new DistanceComparator();
    ValueMap2 typeMap = graph.getDataProviders().get(LayoutDefaults.NODE_TYPE_KEY);
    if (typeMap != null) {
      NodeTypeComparator typeComparator = new NodeTypeComparator(graph, typeMap);
      typeComparator.setComparator(result);
      result = typeComparator;
    }

    if (!layouter.listeners.isEmpty()) {
      NodeOrderComparator orderComparator = new NodeOrderComparator(layouter);
      orderComparator.setComparator(result);
      result = orderComparator;
    }

    return result;
  }

  public final void run(final ProxyNodeLayouter layouter) {
    // Returning here skips prepare and finish, and the maps keep whatever an earlier run left in
    // them.
    if (layouter.nodes.count == 0) {
      return;
    }
    Graph graph = layouter.graph;
    prepare(layouter, graph);

    // New maps on every run, created before copyGraph fills them, so no mapping from an earlier
    // run survives.
    nodeCopies = ValueMaps.withDefault(Node.class, (Node) null);
    nodeOriginals = ValueMaps.withDefault(Node.class, (Node) null);
    edgeCopies = ValueMaps.withDefault(Edge.class, (Edge) null);
    edgeOriginals = ValueMaps.withDefault(Edge.class, (Edge) null);

    Graph copy = copyGraph(layouter.nodes, graph);
    if (getComparator() != null) {
      // The comparator works on original nodes, so each copied node is mapped back with originalOf
      // before comparing.
      copy.sortNodes((a, b) -> {
        Node originalA = originalOf(a);
        Node originalB = originalOf(b);
        return getComparator().compare(originalA, originalB);
      });
    }
    build(copy);

    // Positions are written back before finish so finish sees the updated originals.
    assignPositions(copy);
    finish(layouter, graph, copy);
  }

  /**
   * Assign the node and edge positions from the copy to the original graph.
   */
  private void assignPositions(Graph copy) {
    for (Node n : copy.getNodes()) {
      Node original = originalOf(n);
      // Only position and size are transferred; other layout state of the copy is not.
      original.getLayout().setPosition(n.getLayout().getX(), n.getLayout().getY());
      original.getLayout().setSize(n.getLayout().getSize().x, n.getLayout().getSize().y);
    }
    for (Edge e : copy.getEdges()) {
      // reverseEdgeOf maps a copied edge to its original, so the original receives a new list
      // holding the copy's path.
      EdgePaths.setPath(reverseEdgeOf(e), new NodeList<>(EdgePaths.getPath(e)));
    }
  }

  final Node copyOf(Node n) {
    return nodeCopies != null ? nodeCopies.get2(n) : null;
  }

  final Node originalOf(Node n) {
    return nodeOriginals != null ? nodeOriginals.get2(n) : null;
  }

  final Edge copyEdgeOf(Edge e) {
    return edgeCopies != null ? edgeCopies.get2(e) : null;
  }

  final Edge reverseEdgeOf(Edge e) {
    return edgeOriginals != null ? edgeOriginals.get2(e) : null;
  }

  protected abstract void build(Graph graph);

  void prepare(final ProxyNodeLayouter layouter, final Graph graph) {
    prepareGroupPlacement(layouter, graph);
  }

  void finish(final ProxyNodeLayouter layouter, final Graph graph, final Graph copy) {
    applyGroupPlacement(layouter, graph, copy);
  }

  /** Hook run before the nodes are copied; by default nothing is prepared. */
  void prepareGroupPlacement(final ProxyNodeLayouter layouter, final Graph graph) {
  }

  /** Hook run after the positions are written back; by default nothing is placed. */
  void applyGroupPlacement(final ProxyNodeLayouter layouter, final Graph graph, final Graph copy) {
  }

  /** Sets the comparator that orders the nodes of the copy. */
  final void build(final Comparator<Node> comparator) {
    setComparator(comparator);
  }

  /** Same as {@link #run(ProxyNodeLayouter)}. */
  final void applyTo(final ProxyNodeLayouter layouter) {
    run(layouter);
  }

  /** Same as {@link #run(ProxyNodeLayouter)}. */
  final void attachTo(final ProxyNodeLayouter layouter) {
    run(layouter);
  }

  /** Same as {@link #run(ProxyNodeLayouter)}. */
  final void setOwner(final ProxyNodeLayouter layouter) {
    run(layouter);
  }

  private Graph copyGraph(NodeList<Node> nodes, Graph graph) {
    Graph copy = new Graph();
    // Padding and minimum group sizes are carried over only when the original graph registers
    // them, under the same keys on the copy.
    ValueMap2<Node, InsetsD> insets = graph.getDataProviders().get(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    ValueMap2<Node, InsetsD> copiedInsets = null;
    if (insets != null) {
      copiedInsets = ValueMaps.forNodes(InsetsD.class, (InsetsD) null);
      copy.getDataProviders().put(InsetsD.class, LayoutDefaults.GROUP_NODE_PADDING_KEY, copiedInsets);
    }
    ValueMap2<Node, SizeD> sizes = graph.getDataProviders().get(LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY);
    ValueMap2<Node, SizeD> copiedSizes = null;
    if (sizes != null) {
      copiedSizes = ValueMaps.forNodes(SizeD.class, (SizeD) null);
      copy.getDataProviders().put(SizeD.class, LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY, copiedSizes);
    }

    Node source = null;
    Node target = null;
    for (Node n : nodes) {
      source = n;
      // SizeD is used here only to carry the x and y location.
      SizeD loc = new SizeD(source.getLayout().getX(), source.getLayout().getY());
      target = copy.createNode((Node) null, (Rectangle) null);
      target.getLayout().setPosition(loc.width, loc.height);
      target.getLayout().setSize(source.getLayout().getWidth(), source.getLayout().getHeight());
      nodeCopies.put2(source, target);
      nodeOriginals.put2(target, source);
      if (sizes != null) {
        copiedSizes.put2(target, sizes.get2(source));
      }
      if (insets != null) {
        copiedInsets.put2(target, insets.get2(source));
      }
    }

    // Edges are copied in a second pass so every node already has its copy; an edge whose target
    // is not in the node list maps to null and is skipped, so only edges inside the copied node
    // set exist on the copy.
    for (Node n : nodes) {
      source = nodeCopies.get2(n);
      for (Edge path : n.getOutEdges()) {
        target = nodeCopies.get2(path.getTarget());
        if (target != null) {
          Edge newEdge = copy.createEdge(source, target, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          edgeCopies.put2(path, newEdge);
          edgeOriginals.put2(newEdge, path);
        }
      }
    }
    return copy;
  }

}
