/*
 * Records node move operations in an OperationRegistry keyed by node, with GraphRef references,
 * and replays them into PlacementConstraints. The factories first look for references stored in
 * the graph data under LayoutContext3.NODE_REFS_KEY: without them an empty instance is built, and
 * with them the registry starts from the restored node-to-reference map and item mapper. The move
 * methods add entries to the registry, and createConstraints applies each entry's EdgeAction in
 * the order the registry yields them. Only an instance constructed with a graph gets an update
 * action, which runPending and dispose run to drive a replacement mapper over the graph's
 * reference map.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout2.Direction2;
import com.syvoto.ylafc.layout2.OperationRegistry;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.BiMap;
import com.syvoto.ylafc.util.Disposable;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Collection;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

final class NodeMover implements Disposable {
  /**
   * Every add and move method writes to this registry, and getEntries, hasMoves, containsNode and
   * createConstraints read from it.
   */
  private final OperationRegistry<Node, GraphRef, EdgeAction> nodeMoves;
  /**
   * Set only when the constructor receives a non-null graph; otherwise it stays null and
   * runPending does nothing.
   */
  private Runnable updateAction;

  /**
   * Restores the node references persisted in the graph without binding to the graph.
   * If there are none, an empty instance bound to the graph is created.
   */
  public static NodeMover createOrRestore(@Nonnull Graph graph) {
    Pair<BiMap<Node, GraphRef>, ItemMapper<GraphRef>> maps = loadPersisted(graph);

    if (maps == null) {
      return NodeMover.createEmpty(graph);
    } else {
      // A null graph is passed, so the restored instance has no update action and runPending never
      // touches the graph.
      return new NodeMover(null, maps.getSecond(), maps.getFirst());
    }
  }

  @Nonnull
  public static NodeMover createBound(@Nonnull Graph graph) {
    Pair<BiMap<Node, GraphRef>, ItemMapper<GraphRef>> maps = loadPersisted(graph);

    if (maps == null) {
      return NodeMover.createEmpty(graph);
    } else {
      BiMap<Node, GraphRef> initialMap = maps.getFirst();
      ItemMapper<GraphRef> refImi = maps.getSecond();
      // Starts empty and is filled only through the consumer below, not from the restored map.
      BiMap<Node, GraphRef> persistedMap = new BiMap<>(Node.class, GraphRef.class);
      ItemMapper<GraphRef> proxy = refImi.withConsumer((BiConsumer<GraphRef, GraphRef>)(r, n) -> {
        // Each reference pair the consumer receives is traced back through the restored map to its
        // node; pairs whose first reference has no node there are dropped.
        Node node = initialMap.inverse().get(r);
        if (node != null) {
          persistedMap.putBoth(node, n);
        }
      });
      return new NodeMover(graph, proxy, persistedMap);
    }
  }

  @Nonnull
  public static NodeMover createEmpty(Graph graph) {
    // With no stored references, a fresh mapper and an empty node-to-reference map are used, and
    // the instance is bound to the graph.
    return new NodeMover(graph, new ItemMapper<>(), new BiMap<>(Node.class, GraphRef.class));
  }

  public final Iterable<Triple<Collection<Node>, EdgeAction, Collection<Node>>> getEntries() {
    // Collects the registry entries as raw Triple elements and casts the result back to the typed
    // iterable.
    return Adapters.castIterable(
        CollectionUtils.toList(Triple.class, nodeMoves.entries()));
  }

  public final boolean hasMoves() {
    return nodeMoves.hasEntries();
  }

  public final boolean containsNode(Node node) {
    return nodeMoves.contains(node);
  }

  public final void addMove(@Nonnull Node node, @Nonnull EdgeAction edgeAction) {
    nodeMoves.add(node, edgeAction);
  }

  public final void addOperation(@Nonnull EdgeAction edgeAction) {
    nodeMoves.addGeneral(edgeAction);
  }

  public final void runPending() {
    if (updateAction != null) {
      updateAction.run();
    }

  }

  @Override
  public final void dispose() {
    // Disposing runs the pending update, so a bound instance updates its graph data when it is
    // disposed.
    runPending();
  }

  public final void moveNodes(@Nonnull Iterable<Node> nodes, double value) {
    // Group moves pass null as the third argument, unlike moveNodesScaledTo, which passes its
    // reference nodes.
    nodeMoves.addGroup(nodes, new EdgeAction.OffsetAction(value), null);
  }

  public final void moveNodesFlagged(@Nonnull Iterable<Node> nodes, boolean flag, double arg) {
    nodeMoves.addGroup(nodes, new EdgeAction.FlagSet(flag, arg), null);
  }


  public final void moveNodeAlong(@Nonnull Node dragged, @Nonnull Node fixed, double value, @Nonnull Direction2 dir) {
    // Registers the move relative to the fixed node, not as a group.
    nodeMoves.addRelative(dragged, new EdgeAction.RotateNodes(value, dir), fixed);
  }

  public final void moveNodeBy(@Nonnull Node dragged, @Nonnull Node fixed, double arg) {
    nodeMoves.addRelative(dragged, new EdgeAction.ScaleEdges(arg), fixed);
  }

  public final void moveNodesXY(@Nonnull Iterable<Node> nodes, double x, double y) {
    nodeMoves.addGroup(nodes, new EdgeAction.Translation(x, y), null);
  }

  public final void moveNodesInRect(@Nonnull Iterable<Node> nodes, double x, double y, double width, double height) {
    nodeMoves.addGroup(nodes, new EdgeAction.BoundsSet(x, y, width, height), null);
  }

  public final void moveNodeGroups(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 dir, double arg) {
    nodeMoves.addGroup(nodes, new EdgeAction.StartMove(dir, arg), null);
  }

  public final void moveNodesScaled(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 dir, double arg) {
    nodeMoves.addGroup(nodes, new EdgeAction.ThresholdMove(dir, arg), null);
  }

  public final void moveNodesDefault(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 dir) {
    // The same as moveNodesScaled with an argument of -1.0.
    nodeMoves.addGroup(nodes, new EdgeAction.ThresholdMove(dir, -1.0), null);
  }

  public final void moveNodesSpread(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 dir) {
    nodeMoves.addGroup(nodes, new EdgeAction.NodeMove(dir), null);
  }

  public final void moveNodesWith(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 dir) {
    nodeMoves.addGroup(nodes, new EdgeAction.TargetMove(dir), null);
  }

  public final void moveNodesScaledTo(@Nonnull Iterable<Node> nodes, @Nonnull Iterable<Node> refPoints, @Nonnull Direction2 dir, double arg) {
    nodeMoves.addGroup(nodes, new EdgeAction.EndShift(dir, arg), refPoints);
  }

  final PlacementConstraints createConstraints(Graph graph) {
    PlacementConstraints placementConstraints = new PlacementConstraints();
    for (Triple<Collection<Node>, EdgeAction, Collection<Node>> e : nodeMoves.entries()) {
      Collection<Node> nodes = e.getFirst();
      EdgeAction action = e.getSecond();
      // Each action receives its nodes, the third element of the entry and the shared constraints
      // object, so all entries add to one result.
      action.apply(nodes, e.getThird(), placementConstraints);
    }
    return placementConstraints;
  }

  NodeMover(Graph graph, ItemMapper<GraphRef> imi, BiMap<Node, GraphRef> bim) {
    // The factory ignores its argument and creates a new GraphRef tied to this instance's item
    // mapper.
    nodeMoves = new OperationRegistry<>(Node.class, GraphRef.class, EdgeAction.class, imi, bim, r -> new GraphRef(imi));
    if (graph != null) {
      // The mapper reads references through lookups in the node-to-reference map, so it reflects
      // later changes to that map when it runs.
      ReplacementMapper replacementMapper = graph.getData().createMapper(GraphRef.class, LayoutContext3.NODE_REFS_KEY, ValueMap2.fromFunction(bim::get, null));
      updateAction = () -> replacementMapper.run();
    }
  }

  private static Pair<BiMap<Node, GraphRef>, ItemMapper<GraphRef>> loadPersisted(Graph graph) {
    ValueMap2<Node, GraphRef> map = (ValueMap2)graph.getData().getMap(LayoutContext3.NODE_REFS_KEY);
    // No stored map means nothing to restore; both factories then fall back to createEmpty.
    if (map == null) {
      return null;
    } else {
      BiMap<Node, GraphRef> bim = new BiMap<>(Node.class, GraphRef.class);
      ItemMapper<GraphRef> imi = createOrRestoreItems(graph.getNodes(), map, bim);
      return new Pair<>(bim, imi);
    }
  }

  private static ItemMapper<GraphRef> createOrRestoreItems(Iterable<Node> nodes, ValueMap2<Node, GraphRef> map, BiMap<Node, GraphRef> bim) {
    ItemMapper<GraphRef> imi = OperationRegistry.restoreMapper(nodes, map, bim, d -> d.getRef());
    // When nothing can be restored, an empty mapper is used instead of null.
    return imi != null ? imi : new ItemMapper<>();
  }
}
