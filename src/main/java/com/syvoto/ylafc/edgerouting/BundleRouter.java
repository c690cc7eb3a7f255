/*
 * Temporarily splits each group node of the hierarchy into a 1×1 left node and a 1×1 right node
 * joined by an edge. It then reroutes every edge touching a split group as a chain of inserted
 * edges: up from the source through right nodes, down to the target through left nodes. Chains
 * that share segments are bundled. Afterwards restoreBends folds each chain back into its original
 * edge as bend points, and applyChanges removes every inserted node and edge. The hierarchy and
 * routing indexes are shared state, rebuilt lazily whenever the ordered flag drops.
 * BundlePathCalculator computes group bounds that leave out a group's own split nodes, and
 * propagateFrom must run before wrapInFunctions reads its groupings.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.layout.BfsLayers;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.GroupBoundsRouter;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.Keys;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.EdgeDirection;
import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.RectangleUtil;
import com.syvoto.ylafc.geometry.SizeD;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Keeps every map from inserted elements back to originals, so all changes made to the working
 * graph can be undone in reverse.
 */
final class BundleRouter {

  private final RoutingContext context;
  private final Graph graph;
  /**
   * Read-only hierarchy returned by getHierarchy; refreshOrdering replaces it whenever ordered is
   * false.
   */
  private ChainIndex ordering;
  /**
   * Editable hierarchy, created on first use by ensureOrdering; link calls go here and then clear
   * ordered so ordering is rebuilt.
   */
  private ChainIndex lazyOrdering;
  /**
   * Built from ordering and replaced together with it, so the two always describe the same
   * hierarchy.
   */
  private EdgeIndex routing;
  /**
   * False after lazyOrdering was edited; the next getHierarchy or getRouting call then rebuilds
   * ordering and routing.
   */
  private boolean ordered;
  /**
   * Maps each graph node to its hierarchy parent at construction, and each pseudo node from
   * copyPosition to the node it was linked under.
   */
  private final ValueMap2<Node, Node> representatives;
  private final GraphEditor groupLayout;
  /**
   * Nested group roots found at construction by collectRootNodes, in breadth-first order.
   */
  private final NodeList<Node> rootNodes;
  /**
   * Maps a decomposition node to the group roots that propagateFrom placed under it;
   * wrapInFunctions reads this.
   */
  private ValueMap2<Node, NodeList<Node>> pathsByNode;
  /**
   * Maps a terminal node to the decomposition node that markReachable assigned it to.
   */
  private ValueMap2<Node, Node> commonAncestors;
  private NodeList<Node> addedNodes;
  private NodeList<Edge> addedEdges;
  /**
   * For each pending original edge, its chain of inserted edges ordered from source to target.
   */
  private ValueMap2<Edge, NodeList<Edge>> edgePaths;
  /**
   * For each inserted edge, the first original edge whose chain created or reused it; later
   * sharers do not overwrite it.
   */
  private ValueMap2<Edge, Edge> edgeOrigins;
  /**
   * Maps a hierarchy parent to the split nodes of its children, as left then right for each child.
   */
  private HashMap<Node, NodeList<Node>> siblings;
  private HashMap<Node, Node> leftNodes;
  private HashMap<Node, Node> rightNodes;
  /**
   * Maps each split node back to the group node it was created for.
   */
  private ValueMap2<Node, Node> nodeOrigins;
  private Set<Node> primaryNodes;
  private Set<Node> secondaryNodes;
  /**
   * Original routing edges incident to any split group node, each listed once, in discovery order.
   */
  private NodeList<Edge> pendingEdges;
  /**
   * Edge slot provider that was registered before insertSplitNodes wrapped it; restoreBends
   * registers it again.
   */
  private ValueMap2<Edge, ChildNode[]> edgeBends;
  /**
   * Comparator provider that was registered before insertSplitNodes wrapped it; restoreBends sets
   * it back.
   */
  private ValueMap2<Node, Comparator<Edge>> edgeComparators;

  /**
   * Builds the initial hierarchy and routing index, gathers the nested group roots, and records
   * each node's parent as its representative.
   */
  BundleRouter(Graph graph, RoutingContext context) {
    int flag = Config.flag;
    this.context = context;
    this.graph = graph;
    this.ordering = ChainIndex.forGraph(graph);
    this.routing = new EdgeIndex(ordering);
    this.groupLayout = new GraphEditor(graph);
    this.rootNodes = collectRootNodes(ordering);
    this.representatives = ValueMaps.forNodes(Node.class, null);

    for (Node node : graph.getNodes()) {
      representatives.put2(node, ordering.getParent(node));

      if (flag != 0) {
        return;
      }

      if (flag != 0) {
        break;
      }
    }

    // Set true because ordering and routing were built from the current graph a few lines above.
    this.ordered = true;
    this.addedNodes = new NodeList<>();
    this.addedEdges = new NodeList<>();
    this.edgePaths = ValueMaps.withDefault(NodeList.class, null);
    this.edgeOrigins = ValueMaps.withDefault(Edge.class, null);
    this.siblings = new HashMap<>();
    this.leftNodes = new HashMap<>();
    this.rightNodes = new HashMap<>();
    this.nodeOrigins = ValueMaps.forNodes(Node.class, null);
    this.primaryNodes = new HashSet<>();
    this.secondaryNodes = new HashSet<>();
    this.pendingEdges = new NodeList<>();
    this.pathsByNode = ValueMaps.withDefault(NodeList.class, null);
    this.commonAncestors = ValueMaps.withDefault(Node.class, null);
  }

  /** Registers an inserted node so that it is removed again in applyChanges. */
  public final void addNode(Node node) {
    this.addedNodes.add(node);
  }

  /** Registers an inserted edge so that it is removed again in applyChanges. */
  public final void addEdge(Edge edge) {
    this.addedEdges.add(edge);
  }

  /**
   * Gets the hierarchy, rebuilding it first if it is outdated.
   */
  final ChainIndex getHierarchy() {
    // Passing false rebuilds ordering and routing but leaves lazyOrdering untouched.
    refreshOrdering(false);
    return this.ordering;
  }

  /**
   * Gets the routing information, rebuilding it first if it is outdated.
   */
  final EdgeIndex getRouting() {
    refreshOrdering(false);
    return this.routing;
  }

  /** Gets the split nodes introduced for the specified original node. */
  public final NodeList<Node> getSplitNodes(Node originalNode) {
    Node left = this.leftNodes.get(originalNode);
    Node right = this.rightNodes.get(originalNode);

    // Returns null, not an empty list, for a node that was never split, so callers must test for
    // null; otherwise the left node comes before the right.
    if (left == null && right == null) {
      return null;
    }

    NodeList<Node> result = new NodeList<>();

    if (left != null) {
      result.add(left);
    }

    if (right != null) {
      result.add(right);
    }

    return result;
  }

  /**
   * Gets the successors of a node in the hierarchy that are not roots themselves,
   * together with the split nodes inserted below the node.
   */
  final NodeList<Node> collectSuccessors(Node node, ChainIndex graph) {
    int flag = Config.flag;

    NodeList<Node> result = new NodeList<>();

    for (Node successor : graph.getSuccessors(node)) {
      if (!graph.isRoot(successor)) {
        result.add(successor);
      }

      if (flag != 0) {
        break;
      }
    }

    // After insertSplitNodes has run, this adds the left and right nodes of child groups, so they
    // count as successors too.
    NodeList<Node> additional = getSiblings(node);

    if (additional != null) {
      result.addAll(additional);
    }

    return result;
  }

  /** Checks whether this node is a left split node. */
  public final boolean isPrimary(Node node) {
    return this.primaryNodes.contains(node);
  }

  /** Checks whether this node is a right split node. */
  public final boolean isSecondary(Node node) {
    return this.secondaryNodes.contains(node);
  }

  /** Gets the split nodes inserted below the given parent node. */
  public final NodeList<Node> getSiblings(Node node) {
    return this.siblings.get(node);
  }

  /** Restores the original edges and removes all inserted nodes and edges from the working graph. */
  public final void applyChanges(Graph working) {
    // Bends are restored first because they are read from the inserted edges; edges are removed
    // before nodes so no removed node still has edges attached.
    restoreBends(working);
    applyEdges(working);
    applyNodes(working);
  }

  private void applyNodes(Graph working) {
    int flag = Config.flag;
    for (Node node : this.addedNodes) {
      working.remove(node);

      if (flag != 0) {
        break;
      }
    }
  }

  private void applyEdges(Graph working) {
    int flag = Config.flag;
    for (Edge edge : this.addedEdges) {
      working.remove(edge);

      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Splits the given nodes into left and right nodes and reroutes the affected edges through them.
   */
  public final void insertSplitNodes(
      Graph working, ChainIndex hierarchy, EdgeIndex routing, NodeList<Node> order) {
    int flag = Config.flag;
    // Wrap the existing edge port provider so that ports can also be assigned to the inserted edges
    this.edgeBends = working.getProviders().getProvider(EdgeStyleKeys.EDGE_SLOTS_KEY);
    final var snappedEdges = new ValueHolder2<ValueMap2<Edge, ChildNode[]>>();

    // In snap-to-grid mode the wrapper answers original edges from the saved provider and inserted
    // edges from snappedEdges, which the path loop fills further down.
    if (context != null && context.isSnapToGrid() && edgeBends != null) {
      snappedEdges.value = ValueMaps.forEdges(ChildNode[].class, null);
      working.getProviders().registerProvider(ChildNode[].class, EdgeStyleKeys.EDGE_SLOTS_KEY, (Edge dp) -> {
        ChildNode[] bend = edgeBends.get2(dp);
        return bend != null ? bend : snappedEdges.value.get2(dp);
      }, (KeyValueSink) null);

      if (flag != 0) {
        snappedEdges.value = null;
      }
    } else {
      snappedEdges.value = null;
    }

    // Store existing comparators
    this.edgeComparators = working.getProviders()
        .getProvider(Config.COMPARATOR_KEY);

    // Holds the comparators of new left nodes; the wrapper registered below consults the saved
    // provider first and falls back to this map.
    final DefaultHashMap<Node, Comparator> comparators
        = new DefaultHashMap<>(Comparator.class, null);

    if (this.edgeComparators != null) {
      working.getProviders().registerProvider(Comparator.class, Config.COMPARATOR_KEY, (Node node) -> {
        Comparator comparator = edgeComparators.get2(node);

        if (comparator != null) {
          return comparator;
        }

        return comparators.get(node);
      }, (KeyValueSink) null);
    }

    // Apply the comparators of the routing context to the nodes
    if (this.context != null) {
      // Copies each node's context comparator onto the node itself before any split nodes exist.
      for (Node n : working.getNodes()) {
        Comparator c = this.context.getComparator(n);
        if (c != null) {
          n.setComparator(c);
        }

        if (flag != 0) {
          break;
        }
      }
    }

    // An edge between two split groups shows up for both of them; the set keeps it from entering
    // pendingEdges twice.
    HashSet<Edge> processed = new HashSet<>();

    for (Node node : order) {
      // The hierarchy root is never split, so edges at top level keep their direct routing.
      if (node == hierarchy.getRootNode()) {
        continue;
      }

      for (Edge edge : routing.getPredecessors(node)) {
        boolean added = processed.add(edge);

        if (flag != 0) {
          break;
        }

        if (added) {
          this.pendingEdges.add(edge);
        }
      }

      for (Edge edge : routing.getSuccessors(node)) {
        boolean added = processed.add(edge);

        if (flag != 0) {
          break;
        }

        if (added) {
          this.pendingEdges.add(edge);
        }
      }

      // The left node stands for the group's entry side; incoming chains end at it.
      Node left = working.createNode(null, null);
      left.getBounds().setSize(1.0, 1.0);
      this.leftNodes.put(node, left);
      this.nodeOrigins.put2(left, node);
      this.primaryNodes.add(left);
      addNode(left);

      // With no incoming routing edge, the left node is tied to the first child that has no
      // incoming edge yet, so the group's content stays reachable from its entry.
      if (routing.getPredecessors(node).count == 0) {
        // Connect the left node to the first successor with priority 0
        for (Node cp : collectSuccessors(node, hierarchy)) {
          if (cp.inDegree() == 0) {
            addEdge(working.createEdge(left, cp, null, Side.AFTER, null, Side.AFTER));
            break;
          }
          if (flag != 0) {
            break;
          }
        }
      } else if (context != null) {
        // Left nodes with incoming edges get a comparator that orders edges by the index of their
        // original source node. Ties go to that source's context comparator. For example, an edge
        // from source index 3 sorts before one from index 7.
        DefaultHashMap<Node, Comparator> sourceComparators = new DefaultHashMap<>(Comparator.class, null);

        for (Edge input : routing.getPredecessors(node)) {
          Node source = input.getSource();
          sourceComparators.put(source, this.context.getComparator(source));

          if (flag != 0) {
            break;
          }
        }

        // Use specialized comparator to sort edges by their source partners.
        comparators.put(left, (Comparator<Edge>) (e1, e2) -> {
          // Inserted edges are mapped back to original edges, so sources and per-source
          // comparators refer to real nodes.
          e1 = resolveEdge(e1);
          e2 = resolveEdge(e2);

          Node s1 = e1.getSource(), s2 = e2.getSource();
          if (s1 != s2) {
            return Comparators.compareInts(s1.index(), s2.index());
          }
          Comparator sourceComparator = sourceComparators.get(s1);
          return sourceComparator != null ? sourceComparator.compare(e1, e2) : 0;
        });
      }

      // The right node mirrors the left one on the exit side; outgoing chains leave from it.
      Node right = working.createNode(null, null);
      right.getBounds().setSize(1.0, 1.0);
      this.rightNodes.put(node, right);
      this.nodeOrigins.put2(right, node);
      this.secondaryNodes.add(right);
      addNode(right);

      // With no outgoing routing edge, the first child that has no outgoing edge yet is tied to
      // the right node.
      if (routing.getSuccessors(node).count == 0) {
        // Connect the first successor with level 0 to the right node
        for (Node cp : collectSuccessors(node, hierarchy)) {
          if (cp.outDegree() == 0) {
            addEdge(working.createEdge(cp, right, null, Side.AFTER, null, Side.AFTER));
            break;
          }

          if (flag != 0) {
            break;
          }
        }
      }

      // Joins the pair so the split group stays one connected unit in the working graph.
      addEdge(working.createEdge(left, right, null, Side.AFTER, null, Side.AFTER));

      // Registers both split nodes under the group's parent, so collectSuccessors on that parent
      // returns them.
      Node parent = hierarchy.getParent(node);
      NodeList<Node> additional = this.siblings.get(parent);

      if (additional == null) {
        additional = new NodeList<>();
        this.siblings.put(parent, additional);
      }

      additional.add(left);
      additional.add(right);
    }

    // An inserted edge can be the first or last edge of several chains, so slots from every
    // original edge are gathered per inserted edge here.
    ValueMap2<Edge, List> snappedEdgeBends = ValueMaps.withDefault(List.class, null);

    // Each chain climbs from the source through the right nodes of its enclosing groups up to, but
    // not including, the common ancestor. It climbs from the target through left nodes in the same
    // way, and then joins the two ends.
    for (Edge edge : this.pendingEdges) {
      Node source = edge.getSource(), target = edge.getTarget();
      Node common = hierarchy.getCommonAncestor(source, target);

      NodeList<Edge> path = new NodeList<>();

      // upward edges
      Node tail = source;

      // Example: source s sits in group A inside group B, and target t sits at top level under
      // common root R. The loop visits A and then B, giving s→right(A) and right(A)→right(B).
      for (Node current = hierarchy.getParent(source); current != common; current = hierarchy.getParent(current)) {
        Node head = this.rightNodes.get(current);
        // Reusing an edge that already exists makes parallel original edges share chain segments;
        // this sharing is the bundling.
        Edge inserted = tail.findEdgeTo(head);

        if (inserted == null) {
          inserted = working.createEdge(tail, head, null, Side.AFTER, null, Side.AFTER);
          addEdge(inserted);
        }

        path.add(inserted);

        if (this.edgeOrigins.get2(inserted) == null) {
          this.edgeOrigins.put2(inserted, edge);
        }

        // advance to the next node
        tail = inserted.getTarget();
        if (flag != 0) {
          break;
        }
      }

      // Marks where the upward part ends; downward edges are inserted at this index so they end up
      // in order from source to target.
      int turn = path.size();

      // downward edges
      Node head = target;

      for (Node current = hierarchy.getParent(target); current != common; current = hierarchy.getParent(current)) {
        Node leftNode = this.leftNodes.get(current);
        Edge inserted = leftNode.findEdgeTo(head);

        if (flag != 0) {
          break;
        }

        if (inserted == null) {
          inserted = working.createEdge(leftNode, head, null, Side.AFTER, null, Side.AFTER);
          addEdge(inserted);
        }

        // Each new edge lies nearer the common ancestor, so inserting at turn pushes earlier ones
        // right. Collected d1 (left(A)→t) then d2 (left(B)→left(A)) give [..., d2, d1].
        path.add(turn, inserted);

        if (this.edgeOrigins.get2(inserted) == null) {
          this.edgeOrigins.put2(inserted, edge);
        }

        // advance to the next node
        head = inserted.getSource();
      }

      // connect the end of the upward chain with the start of the downward chain
      Edge inserted = tail.findEdgeTo(head);
      if (inserted == null) {
        inserted = working.createEdge(tail, head, null, Side.AFTER, null, Side.AFTER);
        addEdge(inserted);
      }

      // Inserted at turn, so the joining edge lies between the upward and downward parts. When
      // neither loop runs, it is the single edge from source to target.
      path.add(turn, inserted);

      if (this.edgeOrigins.get2(inserted) == null) {
        this.edgeOrigins.put2(inserted, edge);
      }

      // Slots of the original edge are split across the chain: flipped ports go to the last path
      // edge and all others to the first.
      if (context != null && context.isSnapToGrid() && snappedEdges.value != null
          && edgeBends.get2(edge) != null) {
        ChildNode[] bends = edgeBends.get2(edge);

        List<ChildNode> left = new ArrayList<>();
        List<ChildNode> right = new ArrayList<>();

        // Ports that are flipped go to the last path edge, all others to the first one
        LabelVisitor labelVisitor = context.getLabelVisitor();
        for (ChildNode child : bends) {
          // Each slot is passed to the context's label visitor before its port's flip state is
          // read.
          labelVisitor.visit(working, child, Direction3.DOWN);
          if (child.getPortImpl().isFlipped()) {
            right.add(child);

            if (flag != 0) {
              left.add(child);
            }
          } else {
            left.add(child);
          }

          if (flag != 0) {
            break;
          }
        }

        // Merges into the list already held for this inserted edge, then rewrites the array the
        // wrapper provider returns, so earlier sharers' slots are kept.
        if (!left.isEmpty()) {
          Edge start = path.first2();

          List<ChildNode> data = snappedEdgeBends.get2(start);
          if (data == null) {
            data = new ArrayList<>();
            snappedEdgeBends.put2(start, data);
          }

          AddAllHelper.addAll(data, left);
          snappedEdges.value.put2(start, CollectionUtils.toArray(ChildNode.class, data));
        }

        if (!right.isEmpty()) {
          Edge endEdge = path.last2();

          List<ChildNode> data = snappedEdgeBends.get2(endEdge);
          if (data == null) {
            data = new ArrayList<>();
            snappedEdgeBends.put2(endEdge, data);
          }

          AddAllHelper.addAll(data, right);
          snappedEdges.value.put2(endEdge, CollectionUtils.toArray(ChildNode.class, data));
        }
      }

      // Stored so that routing and restoreBends can find this edge's chain.
      this.edgePaths.put2(edge, path);

      if (flag != 0) {
        break;
      }
    }

    // The context routes each original edge along its chain of inserted edges.
    if (context != null) {
      // Route pending edges
      for (Edge edge : this.pendingEdges) {
        NodeList<Edge> path = this.edgePaths.get2(edge);
        this.context.routeEdgesFrom(edge, path);
        if (flag != 0) {
          return;
        }
      }
    }

    // Hands the pending edges to the group editor; restoreBends and prepareBends purge them again.
    this.groupLayout.addEdges(this.pendingEdges);
  }

  /** Restores the bend points of the original edges. */
  public final void restoreBends(Graph working) {
    int flag = Config.flag;
    // With no pending edge, only the two providers are restored.
    if (this.pendingEdges.count == 0) {
      if (this.edgeBends != null) {
        working.getProviders().restoreProvider(ChildNode[].class, EdgeStyleKeys.EDGE_SLOTS_KEY, this.edgeBends);
      }

      if (this.edgeComparators != null) {
        working.getProviders().setProvider(Comparator.class, Config.COMPARATOR_KEY, this.edgeComparators);
      }
      return;
    }

    // Takes the original edges back from the group editor before their geometry is rewritten.
    this.groupLayout.purgeEdges(this.pendingEdges);

    // Each original edge takes the first chain edge's start point and the last one's end point.
    // Its bends become every later chain edge's source anchor, which is where the chain passes a
    // split node, plus each chain edge's own bends. Three straight chain edges therefore give two
    // bends.
    for (Edge edge : this.pendingEdges) {
      NodeList<Edge> path = this.edgePaths.get2(edge);
      edge.setStartPoint(path.first2().getStartPoint());
      edge.setEndPoint(path.last2().getEndPoint());
      edge.clearBends();

      if (flag != 0) {
        break;
      }

      for (var current : path) {
        if (current != path.first2()) {
          Point bend = current.getSourceAnchor();
          edge.addBend(bend.x, bend.y, null, Side.AFTER);
        }

        for (BendPoint entry : current.getBends()) {
          edge.addBend(entry.getX(), entry.getY(), null, Side.AFTER);
          if (flag != 0) {
            break;
          }
        }

        if (flag != 0) {
          break;
        }
      }

      if (flag != 0) {
        break;
      }
    }

    // Registers the saved providers again, removing the wrappers installed by insertSplitNodes.
    if (this.edgeBends != null) {
      working.getProviders().restoreProvider(ChildNode[].class, EdgeStyleKeys.EDGE_SLOTS_KEY, this.edgeBends);
    }

    if (this.edgeComparators != null) {
      working.getProviders().setProvider(Comparator.class, Config.COMPARATOR_KEY, this.edgeComparators);
    }
  }

  /** Resolves the original edge for inserted edges. */
  public final Edge resolveEdge(Edge edge) {
    // Looks up one level only; an edge that was never inserted maps to itself.
    return (this.edgeOrigins.get2(edge) != null) ? this.edgeOrigins.get2(edge) : edge;
  }

  /**
   * Returns all movable nodes when the graph is not a forest, and an empty list when it is one.
   */
  public static NodeList<Node> getUnfixedNodes(Graph graph) {
    int flag = Config.flag;
    NodeList<Node> result = new NodeList<>();

    if (!EdgePaths.isForest(graph)) {
      for (Node node : graph.getNodes()) {
        if (graph.isMovable(node)) {
          result.add(node);
        }

        if (flag != 0) {
          break;
        }
      }
    }

    return result;
  }

  /**
   * Groups the root nodes by the common ancestor of their children relative to the given node.
   */
  public final void propagateFrom(Graph working, Node node) {
    int flag = Config.flag;
    // With no nested group roots there is nothing to group.
    if (this.rootNodes.count == 0) {
      return;
    }

    // Breadth-first layers from node, ignoring edge direction; lowestCommonAncestor uses them as
    // depth.
    var distance = computeDistances(working, node);
    // Fills commonAncestors, which findCommonAncestor needs for each child below.
    markReachable(working, node);

    // Each group root with at least one non-root child is appended to the list of the lowest
    // decomposition node covering all those children.
    for (Node root : this.rootNodes) {
      NodeList<Node> roots = collectChildren(root, getHierarchy());

      if (roots.count != 0) {
        Node common = findCommonAncestor(node, roots, distance);

        // The first root for a common node creates the list already holding that root, and
        // continue skips the add below so it is not added twice.
        if (this.pathsByNode.get2(common) == null) {
          NodeList<Node> additional = new NodeList<>(root);
          this.pathsByNode.put2(common, additional);

          if (flag == 0) {
            continue;
          }
        }

        this.pathsByNode.get2(common).add(root);
      }

      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Collects the nested root nodes below the root node of the given hierarchy.
   */
  public static NodeList<Node> collectRootNodes(ChainIndex graph) {
    // Walks breadth first from the hierarchy root's successors, keeping and expanding only root
    // nodes. Example: R has successors [G1 (root), n1] and G1 has [G2 (root)]; the result is [G1,
    // G2]. A root reached only through a non-root node is not found.
    int flag = Config.flag;
    NodeList<Node> result = new NodeList<>();
    NodeList<Node> candidates = new NodeList<>(graph.getSuccessors(graph.getRootNode()));

    while (candidates.count != 0) {
      Node node = candidates.removeFirst();

      if (flag != 0) {
        return result;
      }

      if (graph.isRoot(node)) {
        result.add(node);
        candidates.addAll(graph.getSuccessors(node));
      }

      if (flag != 0) {
        break;
      }
    }

    result.compact();

    return result;
  }

  /**
   * Gets the distance from the given source for all nodes of a given graph.
   */
  private static ValueMap2<Node, Integer> computeDistances(Graph graph, Node source) {
    // One zero-filled slot per graph node, which BfsLayers then fills with the layer number
    // counted from source.
    ValueMap2<Node, Integer> result
        = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0));
    BfsLayers.computeLayers(graph, new NodeList<>(source), result, EdgeDirection.UNDIRECTED, 0);
    return result;
  }

  /** Gets all children of the specified node that are not roots themselves. */
  public static NodeList<Node> collectChildren(Node node, ChainIndex hierarchy) {
    int flag = Config.flag;
    TypedIterable<Node> children = hierarchy.getChildren(node);
    NodeList<Node> result = new NodeList<>();

    for (Node child : children) {
      if (!hierarchy.isRoot(child)) {
        result.add(child);
      }

      if (flag != 0) {
        break;
      }
    }

    return result;
  }

  /**
   * Assigns the terminals of the decomposition subtree below the given node to their tree nodes.
   */
  private void markReachable(Graph working, Node node) {
    // Collects the subtree below node in breadth-first order, then assigns terminals using the
    // series-parallel decomposition data. Every node of that subtree is expected to have a
    // decomposition entry.
    int flag = Config.flag;
    NodeList<Node> search = new NodeList<>();
    NodeList<Node> reachable = new NodeList<>();

    search.addLast(node);

    while (search.count != 0) {
      Node current = search.removeFirst();

      reachable.addLast(current);

      for (Node child : current.getChildren()) {
        search.addLast(child);

        if (flag != 0) {
          break;
        }
      }

      if (flag != 0) {
        break;
      }
    }

    ValueMap2<Node, RouteContext> decomposition
        = working.getProviders().getProvider(SeriesParallelDecomposition.dataKey);

    for (Node entry : reachable) {
      RouteContext context = decomposition.get2(entry);

      // The start node claims both of its terminals.
      if (entry.equals(node)) {
        this.commonAncestors.put2(context.getSource(), entry);
        this.commonAncestors.put2(context.getTarget(), entry);
      }

      // For a series node, the terminal shared by its first and last child is mapped to it. In
      // breadth-first order deeper series nodes come later, so their assignment overwrites a
      // shallower one.
      if (context.getContext() == NodeType.SERIES) {
        RouteContext firstContext = decomposition.get2(entry.getFirstEdge().getTarget());
        RouteContext lastContext = decomposition.get2(entry.getLastEdge().getTarget());
        Node firstNode = firstContext.getSource();
        Node lastNode = lastContext.getSource();

        if (firstNode.equals(lastContext.getTarget())) {
          this.commonAncestors.put2(firstNode, entry);

          if (flag == 0) {
            continue;
          }
        }

        if (lastNode.equals(firstContext.getTarget())) {
          this.commonAncestors.put2(lastNode, entry);
        }
      }

      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Folds lowestCommonAncestor over the assigned ancestors of all nodes in from, starting with the
   * first node's own ancestor.
   */
  public final Node findCommonAncestor(Node to, NodeList<Node> from, ValueMap2<Node, Integer> distance) {
    int flag = Config.flag;
    Node result = this.commonAncestors.get2(from.first2());

    for (Node node : from) {
      result = lowestCommonAncestor(result, this.commonAncestors.get2(node), distance);

      if (flag != 0) {
        return result;
      }

      // Returns early once the fold reaches to, which is the breadth-first source at distance 0.
      if (result == to) {
        return to;
      }

      if (flag != 0) {
        break;
      }
    }

    return result;
  }

  /** Determines the common ancestor for the first and second specified nodes. */
  private Node lowestCommonAncestor(Node first, Node second, ValueMap2<Node, Integer> distance) {
    // Uses distance as depth and the source of a node's parent edge as its parent. Example: left
    // at depth 1 and right at depth 3: right climbs twice, then both climb together until they
    // meet.
    int flag = Config.flag;
    if (first == second) {
      return first;
    }

    Node left = first, right = second;

    while (true) { // first, move the deeper node up until both are on the same level
      Node target;

      // Raises right one step at a time while it is deeper than left.
      if (distance.get2(left) < distance.get2(right)) {
        target = right.getParentEdge().getSource();
        right = target;
        if (flag != 0) {
          break;
        }

        continue;
      }

      // Raises left while it is deeper; both are then at the same depth.
      while (distance.get2(left) > distance.get2(right)) {
        target = left.getParentEdge().getSource();
        left = target;
        if (flag != 0) {
          return left;
        }
      }

      break;
    }

    while (left != right) {
      left = left.getParentEdge().getSource();
      Node newTarget = right.getParentEdge().getSource();
      if (flag != 0) {
        return newTarget;
      }
      right = newTarget;
    }

    return left;
  }

  /** Removes the root nodes through the group editor. */
  public final void layoutGroups() {
    if (this.rootNodes.count != 0) {
      this.groupLayout.removeNodes(this.rootNodes);
    }
  }

  /** Hands the root nodes back through the group editor. */
  public final void restoreGroups() {
    if (this.rootNodes.count != 0) {
      this.groupLayout.purgeNodes(this.rootNodes, true);
    }
  }

  /**
   * Without an entry from propagateFrom, base is returned as is. Otherwise base is wrapped once
   * per recorded root, each wrapper around the last, and the outermost one is returned. Roots [A,
   * B] give PaddedLabelPlacer(PaddedLabelPlacer(base, A), B).
   */
  public final LabelPlacer wrapInFunctions(LabelPlacer base, Node root) {
    int flag = Config.flag;
    if (this.pathsByNode.get2(root) != null) {
      NodeList<Node> roots = this.pathsByNode.get2(root);
      PaddedLabelPlacer padded = null;
      for (Node node : roots) {
        if (flag != 0) {
          return padded;
        }

        padded = padded == null ? new PaddedLabelPlacer(base, node)
            : new PaddedLabelPlacer(padded, node);
        if (flag != 0) {
          break;
        }
      }

      return padded;
    }

    return base;
  }

  /** Purges the pending edges through the group editor. */
  public final void prepareBends() {
    this.groupLayout.purgeEdges(this.pendingEdges);
  }

  /** Adds the pending edges through the group editor. */
  public final void finishBends() {
    this.groupLayout.addEdges(this.pendingEdges);
  }

  /**
   * Runs a routing stage that sizes group nodes with BundlePathCalculator. Split nodes are first
   * linked under their groups in the editable hierarchy.
   */
  public final void runRouting(Graph graph, RoutingContext context) {
    Keys router = new Keys(Keys.IDENTITY_STAGE, null);
    router.setFlipped(false);
    collectGroupMembers();

    // Roots in this set are skipped when the calculator adds node port label boxes in compact
    // mode.
    HashSet<Node> accepted = CollectionUtils.newHashSet(this.rootNodes);

    router.setRouter(new BundlePathCalculator(this, context, accepted));
    router.run(graph);
  }


  /**
   * Computes a group's bounds from all content except the group's own split nodes and their edges.
   * It can add port label boxes, then applies padding and minimum size.
   */
  private static final class BundlePathCalculator extends GroupBoundsRouter {

    private final RoutingContext context;
    private final HashSet<Node> roots;
    private final BundleRouter self;

    public BundlePathCalculator(BundleRouter enclosing, RoutingContext context, HashSet<Node> roots) {
      this.self = enclosing;
      this.context = context;
      this.roots = roots;
    }

    @Override
    @Nonnull
    public Rectangle route(Graph graph, Node n, Indexable<Node> nodes) {
      int flag = Config.flag;
      Rectangle box = getExcludedBox(graph, n);
      MutableRectangle mutableBox = new MutableRectangle(box);

      // In compact mode, node slot label boxes of non-root nodes are added, but only those with
      // both x and y above zero.
      if (context.isCompact()) {
        // Include the port label boxes of all nodes that are not roots
        ValueMap2<Node, ChildNode[]> ports = graph.getProviders().getProvider(EdgeStyleKeys.NODE_SLOTS_KEY);
        if (ports != null) {
          for (Node sn : graph.getNodes()) {
            if (!this.roots.contains(sn)) {
              ChildNode[] psn = ports.get2(sn);
              if (psn != null) {
                for (ChildNode node : psn) {
                  if (node.getLabelBox().getX() > 0) {
                    if (node.getLabelBox().getY() <= 0 && flag == 0) {
                      continue;
                    }
                    Rectangle b = node.getLabelBox().getBounds();
                    RectangleUtil.addPoint(mutableBox, b.x, b.y);
                    RectangleUtil.addPoint(mutableBox, b.x + b.width, b.y + b.height);
                  }

                  if (flag != 0) {
                    break;
                  }
                }
              }
            }

            if (flag != 0) {
              break;
            }
          }
        }
      }

      // In snap-to-grid mode, edge slot label boxes are added after mapping their centre for the
      // layout orientation. Example: box (2,4,2,2) has centre (3,5) and half-size 1. Non-vertical
      // TOP_TO_BOTTOM adds (2,4) and (4,6); non-vertical LEFT_TO_RIGHT adds (-6,2) and (-4,4).
      if (context.isSnapToGrid()) {
        // Include the port label boxes of all edges, transformed by the layout orientation
        ValueMap2<Edge, ChildNode[]> ports = graph.getProviders().getProvider(EdgeStyleKeys.EDGE_SLOTS_KEY);
        if (ports != null) {
          for (Edge sn : graph.getEdges()) {
            ChildNode[] psn = ports.get2(sn);
            if (psn != null) {
              for (ChildNode node : psn) {
                if (node.getLabelBox().getX() > 0) {
                  if (node.getLabelBox().getY() <= 0 && flag == 0) {
                    continue;
                  }

                  Rectangle b = node.getLabelBox().getBounds();
                  double bw2 = b.width * 0.5;
                  double bh2 = b.height * 0.5;
                  double bcx = b.x + bw2;
                  double bcy = b.y + bh2;

                  if (isVertical(graph)) {
                    switch (this.getRoutingStyle(graph)) {
                      case TOP_TO_BOTTOM -> {
                        RectangleUtil.addPoint(mutableBox, -bcx - bw2, bcy - bh2);
                        RectangleUtil.addPoint(mutableBox, -bcx + bw2, bcy + bh2);
                      }
                      case BOTTOM_TO_TOP -> {
                        RectangleUtil.addPoint(mutableBox, bcx - bw2, -bcy - bh2);
                        RectangleUtil.addPoint(mutableBox, bcx + bw2, -bcy + bh2);
                      }
                      case LEFT_TO_RIGHT -> {
                        RectangleUtil.addPoint(mutableBox, bcy - bh2, bcx - bw2);
                        RectangleUtil.addPoint(mutableBox, bcy + bh2, bcx + bw2);
                      }
                      case RIGHT_TO_LEFT -> {
                        RectangleUtil.addPoint(mutableBox, -bcy - bh2, -bcx - bw2);
                        RectangleUtil.addPoint(mutableBox, -bcy + bh2, -bcx + bw2);
                      }
                      default -> {
                      }
                    }
                  } else {
                    switch (this.getRoutingStyle(graph)) {
                      case TOP_TO_BOTTOM -> {
                        RectangleUtil.addPoint(mutableBox, bcx - bw2, bcy - bh2);
                        RectangleUtil.addPoint(mutableBox, bcx + bw2, bcy + bh2);
                      }
                      case BOTTOM_TO_TOP -> {
                        RectangleUtil.addPoint(mutableBox, -bcx - bw2, -bcy - bh2);
                        RectangleUtil.addPoint(mutableBox, -bcx + bw2, -bcy + bh2);
                      }
                      case LEFT_TO_RIGHT -> {
                        RectangleUtil.addPoint(mutableBox, -bcy - bh2, bcx - bw2);
                        RectangleUtil.addPoint(mutableBox, -bcy + bh2, bcx + bw2);
                      }
                      case RIGHT_TO_LEFT -> {
                        RectangleUtil.addPoint(mutableBox, bcy - bh2, -bcx - bw2);
                        RectangleUtil.addPoint(mutableBox, bcy + bh2, -bcx + bw2);
                      }
                      default -> {
                      }
                    }
                  }
                }

                if (flag != 0) {
                  break;
                }
              }
            }

            if (flag != 0) {
              break;
            }
          }
        }
      }

      // Padding is applied before the minimum size, so the minimum applies to the padded box.
      box = adjustBounds(graph, n, mutableBox.toRectangle());

      return BundleRouter.computeNodeBox(graph, n, box.x, box.y, box.width, box.height);
    }


    /** Grows the box by the padding registered for the group node (LayoutDefaults.GROUP_NODE_PADDING_KEY). */
    @Nonnull
    private static Rectangle adjustBounds(Graph graph, Node n, Rectangle box) {
      ValueMap2<Node, com.syvoto.ylafc.geometry.InsetsD> paddings = graph.getDataProviders().get(LayoutDefaults.GROUP_NODE_PADDING_KEY);
      com.syvoto.ylafc.geometry.InsetsD padding = paddings != null ? paddings.get2(n) : null;
      if (padding == null) {
        return box;
      }
      // Example: box (0,0,10,10) with left 2, top 1, right 4 and bottom 3 becomes (-2,-1,16,14).
      return new Rectangle(box.x - padding.left, box.y - padding.top,
          box.width + padding.left + padding.right, box.height + padding.top + padding.bottom);
    }

    @Nonnull
    private Rectangle getExcludedBox(Graph graph, Node n) {
      int flag = Config.flag;
      // The group's own left and right nodes are left out, along with every edge that touches one
      // of them.
      HashSet<Node> deleted = CollectionUtils.newHashSet(self.getSplitNodes(n));
      // Take non-deleted nodes and edges
      ArrayList<Node> nodes = new ArrayList<>();
      for (Node candidate : graph.getNodes()) {
        if (!deleted.contains(candidate)) {
          nodes.add(candidate);
        }

        if (flag != 0) {
          break;
        }
      }

      ArrayList<Edge> edges = new ArrayList<>();
      for (Edge e : graph.getEdges()) {
        if (!deleted.contains(e.getSource()) && !deleted.contains(e.getTarget())) {
          edges.add(e);
        }

        if (flag != 0) {
          break;
        }
      }

      return EdgeRouteUtils.computeBoundsFor(graph, nodes, edges, false, false, true);
    }

    private boolean isVertical(Graph graph) {
      OrientedLayouter layouter = graph.getProviders()
          .getValue(LAYOUT_KEY);
      // True only when a layouter is registered and it reports the port flag for its own
      // orientation.
      return layouter != null && layouter.hasPortFlag(layouter.getOrientation());
    }

    @Nonnull
    private Orientation getRoutingStyle(Graph graph) {
      OrientedLayouter layouter = graph.getProviders()
          .getValue(LAYOUT_KEY);
      Orientation result = layouter != null ? layouter.getOrientation() : null;

      if (result != null) {
        return result;
      }

      // Falls back to TOP_TO_BOTTOM when no layouter or orientation is available.
      return Orientation.TOP_TO_BOTTOM;
    }
  }

  /**
   * Links each group root's split nodes as children of that root in the editable hierarchy. It
   * then clears ordered, so the next getHierarchy rebuilds the read-only index.
   */
  private void collectGroupMembers() {
    int flag = Config.flag;
    if (this.rootNodes == null || this.rootNodes.count == 0) {
      return;
    }

    for (Node node : this.rootNodes) {
      NodeList<Node> inserted = getSplitNodes(node);

      if (flag != 0) {
        return;
      }

      if (inserted != null) {
        for (Node split : inserted) {
          ensureOrdering().link(split, node);

          if (flag != 0) {
            break;
          }
        }
      }

      if (flag != 0) {
        break;
      }
    }

    this.ordered = false;
  }

  /** Disposes all routing structures. */
  public final void clearState() {
    // Drops both indexes and empties the lists in place; the maps keep their contents.
    this.groupLayout.clear();
    this.ordering = null;

    if (lazyOrdering != null) {
      this.lazyOrdering.clear();
    }

    this.routing = null;
    this.rootNodes.clear();
    this.addedNodes.clear();
    this.addedEdges.clear();
    this.pendingEdges.clear();
  }

  /** Links the given node in the hierarchy to the representative of the edge's source. */
  public final void copyPosition(Node pseudo, Edge incoming) {
    // Acts only when the context graph is acyclic. A pseudo node fed from a left split node goes
    // under that group; one fed from a right split node goes under the group's representative; any
    // other goes under its source's representative. ordered is cleared even when no representative
    // was found.
    int flag = Config.flag;
    if (!EdgePaths.isAcyclic(context.getGraph())) {
      return;
    }

    Node source = incoming.getSource(), real;

    if (isPrimary(source)) {
      real = this.nodeOrigins.get2(source);
    } else if (isSecondary(source)) {
      real = representatives.get2(this.nodeOrigins.get2(source));

      if (flag != 0) {
        real = representatives.get2(source);
      }
    } else {
      real = representatives.get2(source);
    }

    if (real != null) {
      ChainIndex hierarchy = this.ensureOrdering();
      hierarchy.link(pseudo, real);
      representatives.put2(pseudo, real);
    }

    this.ordered = false;
  }

  /**
   * The first call forces a rebuild with lazy set, which creates lazyOrdering; later calls return
   * that same object.
   */
  private ChainIndex ensureOrdering() {
    if (lazyOrdering == null) {
      this.ordered = false;
      refreshOrdering(true);
    }

    return lazyOrdering;
  }

  private void refreshOrdering(boolean lazy) {
    if (!this.ordered) {
      // Purge the nodes held by the group editor while the hierarchy is rebuilt
      NodeList<Node> intermediate = new NodeList<>(groupLayout.getNodes());
      groupLayout.purgeNodes(groupLayout.getNodes(), false);

      if (lazy) {
        this.lazyOrdering = ChainIndex.forGraphEditable(graph);
      }
      // Built after lazyOrdering, while the group editor's nodes are back in the graph, so both
      // indexes include them.
      this.ordering = ChainIndex.forGraph(graph);
      this.routing = new EdgeIndex(ordering);

      // Hand the saved nodes back to the group editor
      groupLayout.removeNodes(intermediate);

      this.ordered = true;
    }

  }


  private static final NamedKey<OrientedLayouter> LAYOUT_KEY = OrientedLayouter.layoutKey;

  /**
   * Enlarges the box to the registered minimum group size around the same centre. Example:
   * (0,0,10,4) with minimum 20×4 becomes (-5,0,20,4).
   */
  @Nonnull
  static Rectangle computeNodeBox(Graph graph, Node node, double x, double y, double w, double h) {
    Rectangle bounds = new Rectangle(x, y, w, h);
    ValueMap2<Node, SizeD> minSizes = graph.getProviders().getProvider(LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY);
    if (minSizes != null) {
      SizeD minSize = minSizes.get2(node);
      if (minSize != null) {
        double nw = (bounds.width < minSize.width) ? minSize.width : bounds.width;
        double nh = (bounds.height < minSize.height) ? minSize.height : bounds.height;
        if (nw != bounds.width || nh != bounds.height) {
          double nx = bounds.x - (nw - bounds.width) * 0.5;
          double ny = bounds.y - (nh - bounds.height) * 0.5;
          bounds = new Rectangle(nx, ny, nw, nh);
        }
      }
    }
    return bounds;
  }

}
