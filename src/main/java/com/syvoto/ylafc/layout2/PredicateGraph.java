package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.EmptyList;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A graph that connects items to the groups described by predicates: each predicate has a node,
 * source items have edges to it and it has edges to its target items.
 *
 * @param <TItem> the item type
 * @param <TPredicate> the predicate type
 */
@Deprecated
@ApiMarker
public class PredicateGraph<TItem, TPredicate> {
  private final Class<TPredicate> predicateType;
  /**
   * Unknown keys map to null, so every lookup below returns null for items or predicates that were
   * never linked.
   */
  private final DefaultHashMap<TItem, Node> itemNodes = new DefaultHashMap<>(Node.class, null);
  private final DefaultHashMap<TPredicate, Node> predicateNodes = new DefaultHashMap<>(Node.class, null);

  private final ArrayList<Node> predicateNodeList = new ArrayList<>();
  private final ArrayList<Node> itemNodeList = new ArrayList<>();

  private final Graph graph;

  /**
   * Node that link connects a predicate to when a link has no output items.
   */
  private final Node anchor;

  public PredicateGraph(Class<TPredicate> predicateType) {
    this.predicateType = predicateType;

    this.graph = Graph.create();
    anchor = graph.createNode((Node) null, (Rectangle) null);
  }


  /**
   * True when some predicate node has at least one incoming and one outgoing edge.
   */
  final boolean hasPredicatesWithEdges() {
    return CollectionUtils.anyMatch(predicateNodeList, n -> n.getOutDegree() >= 1 && n.getInDegree() >= 1);
  }

  /**
   * The source must have been linked before, because a missing node is dereferenced.
   */
  public final Iterable<TPredicate> commonPredicates(TItem source, TItem target) {
    Node nsource = itemNodes.get(source);
    Node ntarget = itemNodes.get(target);
    return CollectionUtils.map(CollectionUtils.filter(nsource.getOutEdges(), e -> (predicateType.isInstance(e.getData()) && isEdgeTo(e, ntarget))), e -> (TPredicate) e.getData());
  }

  /**
   * Call this method to get every group the specified item is a member of, leaving out groups without target items.
   */
  @Nonnull
  public final Iterable<Pair<TPredicate, Collection<TItem>>> groupsOf(TItem item) {
    Node source = itemNodes.get(item);
    if (source != null) {
      return CollectionUtils.filter(CollectionUtils.map(source.getOutEdges(), e -> Pair.of((TPredicate) e.getTarget().getData(), targetsOf(e.getTarget()))), a -> (a.getSecond() != null));
    } else return EmptyList.empty();
  }

  /**
   * Call this method to get every group the specified item is a member of.
   */
  @Nonnull
  public final Iterable<Pair<TPredicate, Collection<TItem>>> allGroupsOf(TItem item) {
    Node source = itemNodes.get(item);
    if (source != null) {
      return CollectionUtils.map(source.getOutEdges(), e -> Pair.of((TPredicate) e.getTarget().getData(), targetsOf(e.getTarget())));
    } else return EmptyList.empty();
  }

  /**
   * Like commonPredicates, but checks for edges to the anchor, so the source must already have a
   * node.
   */
  public final Iterable<TPredicate> successorPredicates(TItem source) {
    Node nsource = itemNodes.get(source);
    Node ntarget = anchor;
    return CollectionUtils.map(CollectionUtils.filter(nsource.getOutEdges(), e -> (predicateType.isInstance(e.getData()) && isEdgeTo(e, ntarget))), e -> (TPredicate) e.getData());
  }

  public final boolean hasEdges(TItem port) {
    Node nsource = itemNodes.get(port);
    // False for items that were never linked.
    return nsource != null && (nsource.getInDegree() > 0 || nsource.getOutDegree() > 0);
  }

  private boolean isEdgeTo(Edge e, Node target) {
    return CollectionUtils.anyMatch(e.getTarget().getOutEdges(), outEdge -> outEdge.getTarget() == target);
  }


  public final Pair<Collection<TItem>, Collection<TItem>> membersOf(TPredicate p) {
    return toGroup(predicateNodes.get(p));
  }

  private Pair<Collection<TItem>, Collection<TItem>> toGroup(Node n) {
    return new Pair<>(sourcesOf(n), targetsOf(n));
  }

  private Collection<TItem> sourcesOf(Node n) {
    return CollectionUtils.toList(CollectionUtils.map(n.getInEdges(), e -> (TItem) (e.getSource().getData())));
  }

  /**
   * Returns null rather than an empty list when the node's single out-edge ends at the anchor.
   * Callers read null as "no target items": groupsOf drops such groups and mapTo uses connectAll
   * for them.
   */
  private Collection<TItem> targetsOf(Node n) {
    if (n.getOutDegree() == 1 && CollectionUtils.anyMatch(n.getOutEdges(), e -> e.getTarget() == anchor)) {
      return null;
    }
    return CollectionUtils.toList(CollectionUtils.map(n.getOutEdges(), e -> (TItem) (e.getTarget().getData())));
  }

  public final <T extends TPredicate> Iterable<Pair<Collection<TItem>, Collection<TItem>>> groupsByType(Class<T> predicate) {
    return CollectionUtils.map(CollectionUtils.filter(predicateNodeList, r -> predicate.isInstance(r.getData())), this::toGroup);
  }


  /**
   * A shorthand method for {@link #linkAll} with one item connecting to another.
   */
  public final void connect(@Nonnull TItem from, @Nonnull TPredicate predicate, @Nonnull TItem to) {
    linkAll(Collections.singletonList(from), predicate, Collections.singletonList(to));
  }

  /**
   * A shorthand method for {@link #linkAll} with multiple items connect to another via the predicate.
   */
  public final void connectMany(@Nonnull Iterable<TItem> from, @Nonnull TPredicate predicate, @Nonnull TItem to) {
    linkAll(from, predicate, Collections.singletonList(to));
  }

  /**
   * A shorthand method for {@link #linkAll} with one item connecting to multiple others
   * via the predicate.
   */
  public final void connectTo(@Nonnull TItem from, @Nonnull TPredicate predicate, @Nonnull Iterable<TItem> to) {
    linkAll(Collections.singletonList(from), predicate, to);
  }

  /**
   * Creates an edge from all source items to the group described by the predicate.
   */
  public final void connectAll(@Nonnull Iterable<TItem> sources, @Nonnull TPredicate predicate) {
    link(sources, predicate, null);
  }

  /**
   * A shorthand method for {@link #connectAll} with one item from which an edge
   * to the group described by the predicate is added.
   */
  public final void attach(@Nonnull TItem from, @Nonnull TPredicate predicate) {
    link(Collections.singletonList(from), predicate, null);
  }

  /**
   * Adds an edge from each item in the input collection to the node represented by the predicate and from
   * the node represented by the predicate to each item in the output collection.
   *
   * @param input     Collection of source items.
   * @param predicate The predicate representing a group, to which the inputs connect.
   * @param output    Collection of target items.
   */
  public final void linkAll(@Nonnull Iterable<TItem> input, @Nonnull TPredicate predicate, @Nonnull Iterable<TItem> output) {
    link(input, predicate, output);
  }

  /**
   * The predicate node is reused when it exists. A null output resolves to the anchor. Nothing
   * checks for existing edges, so linking the same pair twice creates parallel edges.
   */
  private void link(@Nonnull Iterable<TItem> input, @Nonnull TPredicate predicate, @Nullable Iterable<TItem> output) {
    boolean debug = AbstractLayouter.debug;
    Node n = predicateNode(predicate);
    n.setData(predicate);
    ArrayList<Node> inputNodes = resolveNodes(input);
    ArrayList<Node> outputNodes = resolveNodes(output);

    for (Node node : inputNodes) {
      Edge e = graph.createEdge(node, n, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      e.setData(predicate);
      if (debug) {
        break;
      }
      if (debug) {
        break;
      }
    }

    for (Node node : outputNodes) {
      Edge e = graph.createEdge(n, node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      e.setData(predicate);
      if (debug) {
        break;
      }
    }
  }

  /**
   * Removes all edges at the node of the given item.
   */
  public final void clearEdges(@Nonnull TItem item) {
    boolean debug = AbstractLayouter.debug;
    Node node = itemNodes.get(item);
    if (node != null) {
      Buffer itor = node.getAllEdges().cursor();
      while (itor.ok()) {
        // The cursor steps to the next edge after each removal, so the loop removes the edges in
        // turn until none are left.
        graph.removeEdge((Edge) itor.current());
        itor.next();
        if (debug) {
          break;
        }
      }
    }
  }

  /**
   * The item must have a node. An edge is removed when either of its end nodes holds data of the
   * given type.
   */
  final <T extends TPredicate> void removeEdgesOfType(Class<T> predicateType, @Nonnull TItem item) {
    boolean debug = AbstractLayouter.debug;
    Node node = itemNodes.get(item);
    Buffer itor = node.getAllEdges().cursor();
    while (itor.ok()) {
      if (predicateType.isInstance(((Edge) itor.current()).getSource().getData())) {
        graph.removeEdge((Edge) itor.current());
      }
      if (predicateType.isInstance(((Edge) itor.current()).getTarget().getData())) {
        graph.removeEdge((Edge) itor.current());
      }
      itor.next();
      if (debug) {
        break;
      }
    }
  }

  /**
   * Removes the edge from an item node to the node representing the group described by the predicate.
   * If the second item is non-null, the edge from the predicate node back to the first item node is removed as well.
   *
   * @param from      An item one end of the edge.
   * @param predicate The predicate.
   * @param to        (Optional) The other end of the edge.
   */
  public final void disconnect(@Nonnull TItem from, TPredicate predicate, @Nullable TItem to) {
    // An unknown predicate is ignored, but from must have a node.
    Node pn = predicateNodes.get(predicate);
    if (pn == null) {
      return;
    }
    Node fin = itemNodes.get(from);
    Node tin = to != null ? itemNodes.get(to) : null;
    Edge e = fin.findEdgeTo(pn);
    if (e != null) {
      graph.removeEdge(e);
    }
    // This second removal happens only when to resolves to a node.
    if (tin != null) {
      e = pn.findEdgeTo(fin);
      if (e != null) {
        graph.removeEdge(e);
      }
    }
  }

  /**
   * Removes the node representing the group described by the predicate from the graph.
   *
   * @param predicate The predicate identifying the group.
   */
  public final void removePredicate(@Nonnull TPredicate predicate) {
    // The predicate is removed from the lookup map, the ordered list and the graph together, so
    // all three stay in step.
    Node n = predicateNodes.get(predicate);
    if (n != null) {
      predicateNodes.remove(predicate);
      predicateNodeList.remove(n);
      graph.removeNode(n);
    }
  }

  /**
   * Returns, for each predicate, a triple of its source items, the predicate and its target items.
   */
  public final Iterable<Triple<Collection<TItem>, TPredicate, Collection<TItem>>> allGroups() {
    boolean debug = AbstractLayouter.debug;
    ArrayList<Triple<Collection<TItem>, TPredicate, Collection<TItem>>> predicates = new ArrayList<>();

    // Groups come out in the order their predicate nodes were created. A null target collection
    // means the group has no targets.
    for (Node n : predicateNodeList) {
      Pair<Collection<TItem>, Collection<TItem>> group = toGroup(n);
      if (debug) {
        return predicates;
      }
      predicates.add(new Triple(group.getFirst(), n.getData(), group.getSecond()));
      if (debug) {
        break;
      }
    }
    return predicates;
  }


  @Deprecated
  @ApiMarker
  public final <TElement> ValueMap2<TItem, TElement> mapTo(Class<TElement> resMappedType, @Nullable Iterable<TItem> filteredItems, Supplier<TElement> factory, PredicateGraph<TElement, TPredicate> targetGraph) {
    boolean debug = AbstractLayouter.debug;
    ArrayList<Triple<Collection<TItem>, TPredicate, Collection<TItem>>> filtered = filterGroups(filteredItems);

    DefaultHashMap<TItem, TElement> mapping = new DefaultHashMap<>(resMappedType, null);

    for (Triple<Collection<TItem>, TPredicate, Collection<TItem>> group : filtered) {
      Collection<TItem> sources = group.getFirst();
      TPredicate predicate = group.getSecond();

      ArrayList<TElement> targetSources = new ArrayList<>();
      for (TItem source : sources) {
        targetSources.add(mapItem(source, factory, mapping));
        if (debug) {
          break;
        }
      }
      Collection<TItem> targets = group.getThird();

      if (targets == null) {
        targetGraph.connectAll(targetSources, predicate);
        if (debug) {
          return mapping;
        }
      } else {
        ArrayList<TElement> targetTargets = new ArrayList<>();
        for (TItem target : targets) {
          targetTargets.add(mapItem(target, factory, mapping));
          if (debug) {
            break;
          }
        }
        targetGraph.linkAll(targetSources, predicate, targetTargets);
        if (debug) {
          return mapping;
        }
      }
      if (debug) {
        return mapping;
      }
    }

    return mapping;
  }

  private <TElement> TElement mapItem(TItem item, Supplier<TElement> factory, DefaultHashMap<TItem, TElement> mapping) {
    // An item mapped to null counts as unmapped, so a factory that returns null is asked again on
    // the next lookup.
    if (mapping.get(item) == null) {
      mapping.put(item, factory.get());
    }
    return mapping.get(item);
  }

  /**
   * A null filter selects every item in this graph. A group is dropped when none of its sources is
   * selected, or when it has targets and none of them is selected. Groups with null targets are
   * kept. For example, with sources {a, b}, targets {c} and selection {a}, the group is dropped.
   * With selection {a, c}, it becomes ({a}, p, {c}).
   */
  private ArrayList<Triple<Collection<TItem>, TPredicate, Collection<TItem>>> filterGroups(Iterable<TItem> filteredItems) {
    boolean debug = AbstractLayouter.debug;
    HashSet<?> selectedItems = filteredItems != null ? CollectionUtils.toSet(filteredItems) : CollectionUtils.toSet(CollectionUtils.map(itemNodeList, Node::getData));

    ArrayList<Triple<Collection<TItem>, TPredicate, Collection<TItem>>> filtered = new ArrayList<>();
    for (Triple<Collection<TItem>, TPredicate, Collection<TItem>> group : allGroups()) {
      Collection<TItem> sources = group.getFirst();
      Collection<TItem> targets = group.getThird();
      TPredicate predicate = group.getSecond();
      ArrayList<TItem> filteredSources = CollectionUtils.toList(CollectionUtils.filter(sources, selectedItems::contains));
      if (debug) {
        return (ArrayList) filteredSources;
      }
      ArrayList<TItem> filteredTargets = targets != null ? CollectionUtils.toList(CollectionUtils.filter(targets, selectedItems::contains)) : null;
      if (!((filteredSources.size() == 0) || (isEmptyList(filteredTargets) && !debug))) {
        filtered.add(new Triple(filteredSources, predicate, filteredTargets));
        if (debug) {
          break;
        }
      }
    }
    return filtered;
  }

  /**
   * Null is not empty, so groups without targets pass the filter.
   */
  private static <TItem, TPredicate> boolean isEmptyList(ArrayList<TItem> filteredTargets) {
    return (filteredTargets != null && Objects.equals(filteredTargets.size(), 0));
  }

  @Deprecated
  @ApiMarker
  public final <TOtherItem> void copyInto(PredicateGraph<TOtherItem, TPredicate> targetGraph, Function<TItem, TOtherItem> toTargetItem) {
    boolean debug = AbstractLayouter.debug;
    ValueMap2<Node, Node> map = graph.createMap(Node.class, null);
    // The anchor maps to the target graph's anchor, so groups without targets stay without
    // targets. Items that toTargetItem maps to the same value share one node.
    map.put(anchor, targetGraph.anchor);
    for (Node n : itemNodeList) {
      map.put(n, targetGraph.itemNode(toTargetItem.apply((TItem) n.getData())));
      if (debug) {
        break;
      }
    }
    for (Node n : predicateNodeList) {
      map.put(n, targetGraph.predicateNode((TPredicate) n.getData()));
      if (debug) {
        break;
      }
    }
    for (Edge e : graph.getEdges()) {
      Node tgt = map.get(e.getTarget());
      Node src = map.get(e.getSource());
      Edge edge = targetGraph.graph.createEdge(src, tgt, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      edge.setData(e.getData());
      if (debug) {
        return;
      }
    }
    graph.addMapping(map);
  }

  private ArrayList<Node> resolveNodes(@Nullable Iterable<TItem> input) {
    ArrayList<Node> inputNodes = new ArrayList<>();
    if (input == null) {
      // A null input stands for the anchor alone.
      return ArrayLists.copyOfIterable(Collections.singletonList(anchor));
    }
    AddAllHelper.addAll(inputNodes, CollectionUtils.map(input, this::itemNode));
    return inputNodes;
  }

  /**
   * Creates the node on first use and keeps the map and list in step.
   */
  private Node itemNode(TItem item) {
    Node n = itemNodes.get(item);
    if (n == null) {
      n = graph.createNode((Node) null, (Rectangle) null);
      n.setData(item);
      itemNodes.put(item, n);
      itemNodeList.add(n);
    }
    return n;
  }

  private Node predicateNode(TPredicate predicate) {
    Node n = predicateNodes.get(predicate);
    if (n == null) {
      n = graph.createNode((Node) null, (Rectangle) null);
      n.setData(predicate);
      predicateNodes.put(predicate, n);
      predicateNodeList.add(n);
    }
    return n;
  }

  /**
   * Loops because repeated link calls can leave several parallel edges. Both the source and the
   * predicate must already have nodes.
   */
  public final void removeEdgesBetween(TItem source, TPredicate predicate) {
    boolean debug = AbstractLayouter.debug;
    Node n = predicateNodes.get(predicate);
    Node item = itemNodes.get(source);
    Edge edge = item.findEdge(n);
    while (edge != null) {
      edge.getGraph().removeEdge(edge);
      edge = item.findEdge(n);
      if (debug) {
        break;
      }
    }
  }
}
