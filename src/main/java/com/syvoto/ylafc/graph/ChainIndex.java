package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node hierarchy over the nodes of a graph: each node has at most one parent, and the nodes
 * without a parent are the children of the virtual root, which is {@code null}. Group nodes are
 * the nodes with children.
 * <p>
 * The index built from a graph alone takes the graph's own hierarchy ({@link Graph#getParent(Node)},
 * {@link Graph#isGroupNode(Node)}); a graph without such data gives a flat index without group
 * nodes. A parent that would close a cycle is left out. The index is a snapshot: later changes to
 * the graph do not reach it.
 */
public final class ChainIndex {
  private final HashMap<Node, Node> parents = new HashMap<>();
  private final HashMap<Node, NodeList<Node>> children = new HashMap<>();
  private final HashSet<Node> groups = new HashSet<>();

  private ChainIndex(@Nonnull Graph graph, @Nullable Predicate<Node> isGroup, @Nonnull Function<Node, Node> parentOf) {
    children.put(null, new NodeList<>());
    for (Node node : graph.nodes()) {
      Node parent = parentOf.apply(node);
      if (parent != null && (parent == node || !graph.contains(parent) || isAncestor(node, parent))) {
        parent = null;
      }
      parents.put(node, parent);
      if (isGroup != null && isGroup.test(node)) {
        groups.add(node);
      }
    }
    for (Node node : graph.nodes()) {
      Node parent = parents.get(node);
      children.computeIfAbsent(parent, p -> new NodeList<>()).add(node);
      if (parent != null) {
        groups.add(parent);
      }
    }
  }

  /** Whether {@code ancestor} is reached from {@code node} by following the parents set so far. */
  private boolean isAncestor(Node ancestor, Node node) {
    HashSet<Node> seen = new HashSet<>();
    for (Node current = node; current != null && seen.add(current); current = parents.get(current)) {
      if (current == ancestor) {
        return true;
      }
    }
    return false;
  }

  /** The hierarchy stored in the graph: its group nodes and the parent of each node. */
  @Nonnull
  public static ChainIndex of(@Nonnull Graph graph) {
    return new ChainIndex(graph, graph::isGroupNode, graph::getParent);
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  public static ChainIndex create(@Nonnull Graph graph) {
    return of(graph);
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  public static ChainIndex forGraph(@Nonnull Graph graph) {
    return of(graph);
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  public static ChainIndex forGraphEditable(@Nonnull Graph graph) {
    return of(graph);
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  public static ChainIndex build(@Nonnull Graph graph) {
    return of(graph);
  }

  /** Builds the index of the graph and returns the action that releases it again. */
  @Nonnull
  public static RunnableAction observe(@Nonnull Graph graph) {
    final ChainIndex index = of(graph);
    return RunnableAction.of(index::dispose);
  }

  /**
   * The hierarchy given by a parent function; the nodes the predicate accepts are group nodes even
   * when they have no children. A null parent makes a node a child of the root.
   */
  @Nonnull
  public static ChainIndex withParents(@Nonnull Graph graph, @Nullable Predicate<Node> isGroup,
      @Nonnull Function<Node, Node> parentOf) {
    return new ChainIndex(graph, isGroup, parentOf);
  }

  /** Same as {@link #withParents(Graph, Predicate, Function)}. */
  @Nonnull
  public static ChainIndex createFiltered(@Nonnull Graph graph, @Nullable Predicate<Node> isGroup,
      @Nonnull Function<Node, Node> parentOf) {
    return withParents(graph, isGroup, parentOf);
  }

  /** Whether the graph has no directed cycle (a self-loop counts as a cycle). */
  public static boolean isAcyclicGraph(@Nonnull Graph graph) {
    HashMap<Node, Integer> inDegrees = new HashMap<>();
    ArrayDeque<Node> ready = new ArrayDeque<>();
    for (Node node : graph.nodes()) {
      int inDegree = node.inDegree();
      inDegrees.put(node, inDegree);
      if (inDegree == 0) {
        ready.add(node);
      }
    }
    int removed = 0;
    while (!ready.isEmpty()) {
      Node node = ready.poll();
      removed++;
      for (Edge edge : node.outEdges()) {
        Node target = edge.getTarget();
        int inDegree = inDegrees.get(target) - 1;
        inDegrees.put(target, inDegree);
        if (inDegree == 0) {
          ready.add(target);
        }
      }
    }
    return removed == graph.nodeCount();
  }

  /** Whether the graph is a directed forest: acyclic, and no node has more than one incoming edge. */
  public static boolean isForestGraph(@Nonnull Graph graph) {
    for (Node node : graph.nodes()) {
      if (node.inDegree() > 1) {
        return false;
      }
    }
    return isAcyclicGraph(graph);
  }

  /** The virtual root of the hierarchy, {@code null}. */
  @Nullable
  public Node getRoot() {
    return null;
  }

  /** Same as {@link #getRoot()}. */
  @Nullable
  public Node root() {
    return getRoot();
  }

  /** Same as {@link #getRoot()}. */
  @Nullable
  public Node getRootNode() {
    return getRoot();
  }

  /** Same as {@link #getRoot()}: the end of every chain of parents. */
  @Nullable
  public Node sentinel() {
    return getRoot();
  }

  /** Same as {@link #getRoot()}: the node whose children start a walk over the hierarchy. */
  @Nullable
  public Node getOrder() {
    return getRoot();
  }

  /** The parent of the node; {@code null} (the root) for a top-level node, the root and unknown nodes. */
  @Nullable
  public Node getParent(@Nullable Node node) {
    return node == null ? null : parents.get(node);
  }

  /** Same as {@link #getParent(Node)}. */
  @Nullable
  public Node parentOf(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  @Nullable
  public Node nodeOf(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  @Nullable
  public Node getRootOf(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}: the next node on the way up to the root. */
  @Nullable
  public Node next(@Nullable Object node) {
    return node instanceof Node ? getParent((Node) node) : null;
  }

  /** Same as {@link #getParent(Node)}. */
  @Nullable
  public Node getHead(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}: the group that holds the node. */
  @Nullable
  public Node findChain(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  @Nullable
  public Node getChainHead(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}. */
  @Nullable
  public Node getChainRoot(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #getParent(Node)}: the group the node belongs to. */
  @Nullable
  public Node chainOf(@Nullable Node node) {
    return getParent(node);
  }

  /** Whether the node has a parent other than the root. */
  public boolean hasParent(@Nullable Node node) {
    return getParent(node) != null;
  }

  /** A new list of the children of the node, in graph order; pass the root ({@code null}) for the top-level nodes. */
  @Nonnull
  public NodeList<Node> getChildren(@Nullable Node node) {
    NodeList<Node> list = children.get(node);
    return list == null ? new NodeList<>() : new NodeList<>(list);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> childrenOf(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> getChain(@Nullable Node node) {
    return getChildren(node);
  }

  /**
   * Same as {@link #getChildren(Node)} for the node with the given graph index, the index that
   * {@link #indexOf(Node)} gives; {@link #getRootIndex()} gives the top-level nodes.
   */
  @Nonnull
  public NodeList<Node> getChain(int index) {
    if (index == getRootIndex()) {
      return getChildren(null);
    }
    for (Node node : parents.keySet()) {
      if (node.index() == index) {
        return getChildren(node);
      }
    }
    return new NodeList<>();
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> chainNeighbors(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> chainNodes(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> chainsOf(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> nodesOf(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> rootsOf(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> getMembers(@Nullable Node node) {
    return getChildren(node);
  }

  /** The top-level nodes, the children of the root. */
  @Nonnull
  public NodeList<Node> getRoots() {
    return getChildren(getRoot());
  }

  /** All descendants of the node, parents before their children; for the root all nodes. */
  @Nonnull
  public NodeList<Node> getDescendants(@Nullable Node node) {
    NodeList<Node> result = new NodeList<>();
    addDescendants(node, result);
    return result;
  }

  private void addDescendants(Node node, NodeList<Node> result) {
    NodeList<Node> list = children.get(node);
    if (list != null) {
      for (Node child : list) {
        result.add(child);
        addDescendants(child, result);
      }
    }
  }

  /** The given nodes, each followed by its descendants. */
  @Nonnull
  public NodeList<Node> expand(@Nonnull Iterable<Node> nodes) {
    NodeList<Node> result = new NodeList<>();
    for (Node node : nodes) {
      result.add(node);
      addDescendants(node, result);
    }
    return result;
  }

  /** Whether the node is a group node: it has children, or the index was told it is a group. */
  public boolean isGroupNode(@Nullable Node node) {
    return node != null && groups.contains(node);
  }

  /**
   * Same as {@link #isGroupNode(Node)}: the area of a group node is given by its children, and
   * paths run into it to reach them (routing4's search charges no node-crossing cost for it).
   */
  public boolean isFixed(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Whether the node has children. */
  public boolean hasChildren(@Nullable Node node) {
    NodeList<Node> list = children.get(node);
    return list != null && list.size() > 0;
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean contains(@Nullable Node node) {
    return isGroupNode(node);
  }

  /**
   * Whether the label belongs to a group node (see {@link #isGroupNode(Node)}). Routing4's path
   * search treats such labels apart: paths run into group nodes, so their labels are not covered
   * by node obstacles.
   */
  public boolean contains(@Nullable Label label) {
    return label != null && label.getOwner() instanceof Node && isGroupNode((Node) label.getOwner());
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isInChain(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isChained(@Nullable Object node) {
    return node instanceof Node && isGroupNode((Node) node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isGroup(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isContainer(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isParent(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean hasChain(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}: the node is the root of the chain of its children. */
  public boolean isChainRoot(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isChainNode(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isChainMember(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isCandidate(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isExcluded(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #hasChildren(Node)}: whether the group node holds nodes. */
  public boolean isCycle(@Nullable Node node) {
    return hasChildren(node);
  }

  /** Whether the node takes part in the hierarchy: it has a parent or children. */
  public boolean isLinked(@Nullable Node node) {
    return hasParent(node) || hasChildren(node);
  }

  /** Whether the edge runs from the parent of its target to the target. */
  public boolean isTreeEdge(@Nonnull Edge edge) {
    return edge.getSource() != null && getParent(edge.getTarget()) == edge.getSource();
  }

  /** Whether both ends of the edge have the same parent, so the edge stays within one group. */
  public boolean isSeparated(@Nonnull Edge edge) {
    return getParent(edge.getSource()) == getParent(edge.getTarget());
  }

  /** The top-level ancestor of the node (the node itself when it is a top-level node). */
  @Nullable
  public Node getRepresentative(@Nullable Node node) {
    Node current = node;
    while (current != null && getParent(current) != null) {
      current = getParent(current);
    }
    return current;
  }

  /** Same as {@link #getRepresentative(Node)}: nodes with the same top-level ancestor form one component. */
  @Nullable
  public Node getComponent(@Nullable Node node) {
    return getRepresentative(node);
  }

  /** The graph index of the parent of the node, or {@link #getRootIndex()} for a top-level node. */
  public int indexOf(@Nullable Node node) {
    Node parent = getParent(node);
    return parent == null ? getRootIndex() : parent.index();
  }

  /** The index that stands for the root, -1. */
  public int getRootIndex() {
    return -1;
  }

  /**
   * Same as {@link #getRootIndex()}: the index is a snapshot of the whole hierarchy, so the level it
   * stands for is the root; {@link #indexOf(Node)} gives it for the top-level nodes.
   */
  public int currentIndex() {
    return getRootIndex();
  }

  /** The deepest node that is an ancestor of (or equal to) both nodes; {@code null} for the root. */
  @Nullable
  public Node lowestCommonAncestor(@Nullable Node first, @Nullable Node second) {
    HashSet<Node> ancestors = new HashSet<>();
    for (Node current = first; current != null; current = getParent(current)) {
      ancestors.add(current);
    }
    for (Node current = second; current != null; current = getParent(current)) {
      if (ancestors.contains(current)) {
        return current;
      }
    }
    return null;
  }

  /** Same as {@link #lowestCommonAncestor(Node, Node)}. */
  @Nullable
  public Node getCommonAncestor(@Nullable Node first, @Nullable Node second) {
    return lowestCommonAncestor(first, second);
  }

  /**
   * The node on the way from {@code node} up to {@code ancestor} whose parent is {@code ancestor}
   * (the node itself when its parent is {@code ancestor}); {@code null} when {@code ancestor} is
   * not above the node.
   */
  @Nullable
  public Node between(@Nullable Node node, @Nullable Node ancestor) {
    for (Node current = node; current != null; current = getParent(current)) {
      if (getParent(current) == ancestor) {
        return current;
      }
    }
    return null;
  }

  /** Same as {@link #between(Node, Node)}. */
  @Nullable
  public Node bridgeTo(@Nullable Node node, @Nullable Node ancestor) {
    return between(node, ancestor);
  }

  /** Same as {@link #getChildren(Node)}. */
  @Nonnull
  public NodeList<Node> getSuccessors(@Nullable Node node) {
    return getChildren(node);
  }

  /** Same as {@link #getParent(Node)}: nodes with the same parent lie on the same side of every group border. */
  @Nullable
  public Node getSide(@Nullable Node node) {
    return getParent(node);
  }

  /** Same as {@link #isGroupNode(Node)}: a group node is the root of the part of the hierarchy below it. */
  public boolean isRoot(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isMarked(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}: a path search may enter a group node. */
  public boolean isBlocked(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Whether a path must keep clear of the node: every node that is not a group node. */
  public boolean isObstacle(@Nullable Node node) {
    return !isGroupNode(node);
  }

  /** Same as {@link #getParent(Node)}: the next node up the hierarchy, null at the root. */
  @Nullable
  public Node nextOf(@Nullable Node node) {
    return getParent(node);
  }

  /**
   * Puts the node under the given parent (null: the root) in this index, taking it from its
   * previous parent; the parent becomes a group node. The graph is not changed.
   */
  public void link(@Nonnull Node node, @Nullable Node parent) {
    if (parent == node || (parent != null && isAncestor(node, parent))) {
      return;
    }
    NodeList<Node> previous = children.get(parents.get(node));
    if (previous != null) {
      previous.remove(node);
    }
    parents.put(node, parent);
    children.computeIfAbsent(parent, p -> new NodeList<>()).add(node);
    if (parent != null) {
      groups.add(parent);
    }
  }

  /** Same as {@link #dispose()}. */
  public void clear() {
    dispose();
  }

  /** Drops the stored hierarchy. */
  public void dispose() {
    parents.clear();
    children.clear();
    groups.clear();
  }

  /** Same as {@link #dispose()}. */
  public void release() {
    dispose();
  }
}
