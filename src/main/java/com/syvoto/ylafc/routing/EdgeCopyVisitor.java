/*
 * Prepares an embedded graph for edge copying and routing. It replaces nodes that have backward
 * edges with rings of dummy border nodes, builds a LayoutContext copy of the graph, and keeps
 * per-edge padding, margin and owner values in step while edges are split or merged. The
 * constructor publishes the edge maps in the graph's data registry. reset splits the nodes, builds
 * the copy context and attaches the listeners, and finish detaches them, releases the maps,
 * commits the copy and runs EdgeGroupRouter. onBend must be called before reset for its Bend2 to
 * be attached, and reset must run before finish, because getEdge returns null until reset sets it.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import java.util.Iterator;

final class EdgeCopyVisitor implements PathVisitor {
  /**
   * These keys alias LayoutDataKeys entries. The maps registered under them can be read through
   * the graph's data registry until finish removes them.
   */
  public final static DefaultValueProperty<InsetsD> paddingKey =
      LayoutDataKeys.nodeSplitterPadding;
  public final static DefaultValueProperty<InsetsD> marginKey =
      LayoutDataKeys.nodeSplitterMargin;
  public final static DefaultValueProperty<Node> borderInfoKey =
      LayoutDataKeys.nodeSplitterBorderInfo;

  private final EmbeddingModel embedding;
  private final Graph graph;
  private final Bundles bundles;

  private final NodeList<Edge> edges;
  /**
   * These come from the registry and either may be null. When one is null, no matching edge map,
   * listener or ring-edge value is created.
   */
  private final ValueMap2<Node, InsetsD> nodeInsets;
  private final ValueMap2<Node, InsetsD> nodeMargins;

  private ValueMap2<Edge, InsetsD> edgeInsets;
  private ValueMap2<Edge, InsetsD> edgeMargins;
  /**
   * Maps every ring edge and its split half to the node the ring replaced. Unlike the inset maps,
   * this map is always created.
   */
  private final ValueMap2<Edge, Node> edgeOwners;

  private EdgeListener edgeInsetsListener;
  private EdgeListener edgeMarginsListener;
  private EdgeListener edgeOwnersListener;

  /**
   * Set by onBend. reset attaches it to the copy context and finish detaches it.
   */
  private Bend2 edgeCopier;
  private LayoutContext copyResult;

  public EdgeCopyVisitor(EmbeddingModel autlay, NodeList<Edge> special) {
    embedding = autlay;
    edges = special;
    graph = autlay.getGraph();

    nodeInsets = graph.getDataRegistry()
                     .lookup(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    if (nodeInsets != null) {
      // Created only when nodes carry padding, so that ring edges can inherit the padding of the
      // node they replace.
      edgeInsets = graph.createMap(InsetsD.class, null);

      graph.getDataRegistry().register(InsetsD.class, paddingKey, edgeInsets);
    }

    nodeMargins = graph.getDataRegistry()
                      .lookup(LayoutDefaults.NODE_MARGIN_KEY);
    if (nodeMargins != null) {
      edgeMargins = ValueMaps.forEdges(InsetsD.class, (InsetsD) null);

      graph.getDataRegistry().register(InsetsD.class, marginKey, edgeMargins);
    }

    edgeOwners = graph.createMap(Node.class, null);
    graph.getDataRegistry().register(Node.class, borderInfoKey, edgeOwners);

    bundles = autlay.getContext();
  }

  @Override
  public final void onBend(Bend2 bend) {
    edgeCopier = bend;
  }

  @Override
  public final void onNode(LayoutContext self) {
  }

  @Override
  public final void onIndex(int index) {
  }

  @Override
  public final void reset() {
    boolean debug = DebugFlags.enabled;

    boolean start = false;

    // Node edges are rebuilt before the nodes are split and sorted afterwards, so the sort also
    // covers the dummy ring nodes.
    EdgeGroupPreparer.prepare(embedding, edges);

    /*
     * rebuild node edges
     */
    embedding.rebuildAllNodeEdges();

    /*
     * replace nodes by rings of dummy nodes
     */
    GraphTraversal.traversePostOrder(new NodeSplitter(this), bundles);

    /*
     * sort node edges
     */
    embedding.sortAllNodeEdges();

    /*
     * init copy context
     */
    setCopyResult(new LayoutContext(embedding.getGraph()));

    // The embedding's root is the first item added to the new copy context.
    getEdge().add(embedding.getEmbedding().getRoot());

    /*
     * map edges to their twins and mark mirrored edges
     */
    for (Iterator o = embedding.getGraph().getEdges().iterator(); debug
            || o.hasNext();) {
      Edge edge = (Edge) o.next();
      Edge altEdge = embedding.getTwin(edge);

      getEdge().mapEdge(edge, altEdge);

      start = embedding.isMirrored(edge);
      if (debug) {
        break;
      }

      if (start) {
        getEdge().markMirrored(edge);
      }
    }

    /*
     * mark border and crossing nodes
     */
    for (Iterator o = graph.getNodes().iterator(); debug || o.hasNext();) {
      Node node = (Node) o.next();

      if (embedding.isBorder(node) || embedding.isCrossing(node)) {
        getEdge().markSpecial(node);
      }
    }

    // The listeners below are attached only after the twin mappings and the special-node marks
    // have been flushed.
    getEdge().flushRecords();

    if (edgeCopier != null) {
      getEdge().add(edgeCopier);
    }

    if (edgeInsets != null) {
      edgeInsetsListener = new ValueListener<InsetsD>(edgeInsets);
      getEdge().add(edgeInsetsListener);
    }

    if (edgeMargins != null) {
      edgeMarginsListener = new ValueListener<InsetsD>(edgeMargins);
      getEdge().add(edgeMarginsListener);
    }

    edgeOwnersListener = new OwnerListener(edgeOwners);
    getEdge().add(edgeOwnersListener);

    /*
     * add the copy of the first forward edge of the first entry's node
     */
    {
      // The start edge is the first forward edge of the node held by the first bundle member. What
      // gets added is the copy of that edge, not the edge itself.
      DataNode node = CollectionUtils.firstOf(bundles.getMembers());

      Edge edge = embedding.getForwardEdges(node.getData()).first();

      getEdge().add(getEdge().getCopyOf(edge));
    }
  }

  @Override
  public final LayoutContext getEdge() {
    return copyResult;
  }

  private final void setCopyResult(LayoutContext bundle) {
    copyResult = bundle;
  }

  @Override
  public final void finish() {
    // Every listener and map is detached before commit, and EdgeGroupRouter runs only after the
    // copy has been committed and finished.
    if (edgeInsets != null) {
      graph.getDataRegistry().remove(paddingKey);
      graph.releaseMap(edgeInsets);
    }

    if (edgeInsetsListener != null) {
      getEdge().remove(edgeInsetsListener);
    }

    if (edgeCopier != null) {
      getEdge().remove(edgeCopier);
    }

    if (edgeMargins != null) {
      graph.getDataRegistry().remove(marginKey);
      // The margin map is dropped by clearing the field. It is not handed to graph.releaseMap.
      edgeMargins = null;
    }

    if (edgeMarginsListener != null) {
      getEdge().remove(edgeMarginsListener);
    }

    if (edgeOwnersListener != null) {
      getEdge().remove(edgeOwnersListener);
    }

    // The owner map was created unconditionally in the constructor, so it is always unregistered
    // and released here.
    graph.getDataRegistry().remove(borderInfoKey);
    graph.releaseMap(edgeOwners);

    getEdge().commit();
    getEdge().finishCopy();

    EdgeGroupRouter.run(embedding, edges);
  }

  /**
   * Keeps one edge value map consistent as the copy context splits and merges edges. Reroutes
   * leave the values unchanged.
   */
  final static class ValueListener<V> implements EdgeListener {
    ValueMap2<Edge, V> values;

    ValueListener(ValueMap2<Edge, V> values) {
      this.values = values;
    }

    @Override
    public final void onEdgeSplit(Edge split_me, Edge[] into) {
      boolean debug = DebugFlags.enabled;

      int i = 0;

      while (i < into.length) {
        values.put2(into[i], values.get2(split_me));
        i++;

        if (debug) {
          break;
        }
      }
    }

    @Override
    public final void onEdgeMerge(Edge[] merge_me, Edge into) {
      // The merged edge takes the value of the first edge in the array, and the values of the
      // others are ignored. The array needs at least one entry.
      values.put2(into, values.get2(merge_me[0]));
    }

    @Override
    public final void beforeReroute(Edge edge, RouteSegment[] backup,
        RouteSegment[] origin) {
    }

    @Override
    public final void afterReroute(Edge edge, RouteSegment[] backup,
        RouteSegment[] origin) {
    }
  }

  /**
   * Works the same way as ValueListener, but copies the owning node rather than an inset value.
   */
  final static class OwnerListener implements EdgeListener {
    ValueMap2<Edge, Node> owners;

    OwnerListener(ValueMap2<Edge, Node> values) {
      owners = values;
    }

    @Override
    public final void onEdgeSplit(Edge split_me, Edge[] into) {
      boolean debug = DebugFlags.enabled;

      int i = 0;

      while (i < into.length) {
        owners.put2(into[i], owners.get2(split_me));
        i++;

        if (debug) {
          break;
        }
      }
    }

    @Override
    public final void onEdgeMerge(Edge[] merge_me, Edge into) {
      owners.put2(into, owners.get2(merge_me[0]));
    }

    @Override
    public final void beforeReroute(Edge edge, RouteSegment[] backup,
        RouteSegment[] origin) {
    }

    @Override
    public final void afterReroute(Edge edge, RouteSegment[] backup,
        RouteSegment[] origin) {
    }
  }

  /*
   * replaces a node by a ring of dummy nodes, one per backward edge
   */
  private static final class NodeSplitter implements ListenerAction {
    private final EdgeCopyVisitor copier;

    NodeSplitter(EdgeCopyVisitor copier) {
      this.copier = copier;
    }

    /**
     * Root and leaf states are skipped, and so are nodes without backward edges.
     */
    @Override
    public final void visit(Traversable state) {
      boolean debug = DebugFlags.enabled;

      if (state.isRoot()) {
        return;
      }

      if (state.isLeaf()) {
        return;
      }

      Node node = ((DataNode) state).getData();
      // A node with no backward edges is left as it is and keeps no ring.
      NodeList in = copier.embedding.getBackwardEdges(node);

      if (in.size() == 0) {
        return;
      }

      NodeList nodes = new NodeList();

      /*
       * move each backward edge, its alternative edge and their twins onto a
       * new dummy node
       */
      Buffer o = in.cursor();
      // The backward edges are walked from last to first, so the dummies are appended in the
      // reverse order of that list.
      o.toLast();

      while (o.ok()) {
        Edge e1 = (Edge) o.current();
        Edge e4 = copier.embedding.getTwin(e1);
        Edge e2 = copier.embedding.getAltEdge(e1);
        Edge e3;

        // e2 is normalised so that it never has the original node as its source. Whichever
        // orientation had the node as source ends up in e3, and e4 is the twin of e1.
        if (e2.getSource() == node) {
          e3 = e2;
          e2 = copier.embedding.getTwin(e2);

          if (debug) {
            e3 = copier.embedding.getTwin(e2);
          }
        } else {
          e3 = copier.embedding.getTwin(e2);
        }

        // Dummies are marked as border nodes, so reset later marks them special in the copy
        // context.
        Node dummy = copier.graph.createNode(null, null);
        copier.embedding.setBorder(dummy);

        // e1 and e2 are relocated with the dummy as the first node argument, and e4 and e3 with
        // the dummy as the second. This moves all four edges off the original node.
        copier.graph.relocateEdge(e1, dummy, e1.getSource(), null, Side.AFTER,
            null, Side.AFTER);
        copier.graph.relocateEdge(e2, dummy, e2.getSource(), null, Side.AFTER,
            null, Side.AFTER);

        copier.graph.relocateEdge(e4, e4.getTarget(), dummy, null, Side.AFTER,
            null, Side.AFTER);
        copier.graph.relocateEdge(e3, e3.getTarget(), dummy, null, Side.AFTER,
            null, Side.AFTER);

        // The dummy's forward list starts as [e1, e2]. The ring rewiring below replaces both
        // entries.
        NodeList out = copier.embedding.getForwardEdges(dummy);

        out.append(e1);
        out.append(e2);

        nodes.append(dummy);

        o.prev();

        if (debug) {
          break;
        }
      }

      /*
       * obtain style features
       */
      InsetsD insets = null;
      InsetsD margin = null;

      if (copier.nodeInsets != null) {
        insets = copier.nodeInsets.get2(node);
      }

      if (copier.nodeMargins != null) {
        margin = copier.nodeMargins.get2(node);
      }

      /*
       * link the dummy nodes into a ring
       */
      NodeList links = new NodeList();

      // Starting from the last dummy closes the ring. With dummies [a, b, c] the links are c→a,
      // a→b and b→c. With a single dummy, the link runs from it to itself.
      Node lastNode = (Node) nodes.last();

      for (Iterator it = nodes.iterator(); debug || it.hasNext();) {
        Node newNode = (Node) it.next();

        Edge link = copier.graph.createEdge(lastNode, newNode, null, Side.AFTER,
            null, Side.AFTER);

        if (debug) {
          break;
        }

        // Each ring edge inherits the original node's padding and margin, which may be null if the
        // node has no entry.
        if (copier.nodeInsets != null) {
          copier.edgeInsets.put2(link, insets);
        }

        if (copier.nodeMargins != null) {
          copier.edgeMargins.put2(link, margin);
        }

        copier.embedding.markBoundary(link);
        copier.edgeOwners.put2(link, node);

        // Both halves of the split link are boundary edges owned by the original node. Only the
        // split half is marked done in the embedding.
        Edge splitLink = copier.embedding.splitEdge(link);

        copier.embedding.markBoundary(splitLink);
        copier.edgeOwners.put2(splitLink, node);
        copier.embedding.getEmbedding().markDone(splitLink);

        links.append(link);

        /* re-wire */
        NodeList predecessors = copier.embedding.getForwardEdges(lastNode);
        // The last forward entry (e2) of the previous dummy gives way to its outgoing ring edge,
        // and the first entry (e1) of the current dummy to the split half of its incoming ring
        // edge.
        copier.embedding.replaceForwardEdge(lastNode,
            (Edge) predecessors.last(), link);

        NodeList successors = copier.embedding.getForwardEdges(newNode);
        copier.embedding.replaceForwardEdge(newNode,
            (Edge) successors.first(), splitLink);

        lastNode = newNode;
      }

      // The ring links are recorded as the removed node's edge list before the node is deleted
      // from the graph.
      copier.embedding.setNodeEdges(node, links);
      copier.graph.removeNode(node);
    }
  }
}
