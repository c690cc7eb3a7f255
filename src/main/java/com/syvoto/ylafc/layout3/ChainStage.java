/*
 * Groups movable degree-two nodes into chains and builds one layouter per chain. Chain members
 * share the same two end nodes, parent, key and orientation. createStages records the graph and
 * its maps, then registers an edge-length lookup that prefers entries in a shared overrides map.
 * It then calls collectChains, which groups nodes by ChainLink, drops small groups and marks links
 * whose end nodes another link also uses. applyDuring relies on the graph stored by createStages,
 * so createStages must run first.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Task stage that creates layouters for chains of movable nodes of degree two.
 *
 * Nodes that connect the same pair of end nodes, have the same parent as both neighbors and are not
 * parents themselves form one chain. Chains smaller than the minimum chain size are dropped.
 */
class ChainStage extends NodeGroupStage {
  /**
   * Graph from the latest createStages call; applyDuring writes to its data registry.
   */
  private Graph layoutContext;
  /**
   * Edge directedness values; createLink treats a nonzero value as an oriented edge, and a null
   * map makes every edge unoriented.
   */
  private ValueMap2<Edge, Double> weights;
  /**
   * Edge-length map found before createStages registers its own lookup; it may be null, in which
   * case applyDuring removes the key instead.
   */
  private ValueMap2<Edge, Double> preferredLength;

  ChainStage(LayoutContext3 config, ValueMap2<Node, ProxyNodeLayouter> input) {
    super(config, input);
    // Minimum chain size; groups with fewer nodes are dropped, and a value below 3 also enables
    // the childNodes check in createLink.
    this.level = config.getMinimumChainSize();
  }

  @Override
  public void applyDuring() {
    if (preferredLength != null) {
      layoutContext.getDataRegistry().putMap(Double.class, LayoutContext3.EDGE_LENGTH_KEY, preferredLength);
      if (LayoutContext2.Flags.ACTIVE) {
        layoutContext.getDataRegistry().remove(LayoutContext3.EDGE_LENGTH_KEY);
      }
    } else {
      layoutContext.getDataRegistry().remove(LayoutContext3.EDGE_LENGTH_KEY);
    }
    super.applyDuring();
  }

  @Override
  protected Object keyOf(Node first) {
    // Without layer awareness every node gets NO_KEY, so chains are split only by end nodes and
    // orientation.
    if (!config.isLayerAware()) return NO_KEY;
    return super.keyOf(first);
  }

  @Override
  ArrayList<ProxyNodeLayouter> createStages(Graph graph) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    layoutContext = graph;
    weights = graph.getDataRegistry().getMap(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    preferredLength = graph.getDataRegistry().getMap(LayoutContext3.EDGE_LENGTH_KEY);
    // Starts empty; the layouters receive this same map, and the lambda below reads it at lookup
    // time.
    ValueMap2<Edge, Double> overrides = ValueMaps.forEdges(Double.class, null);
    // overridden lengths take precedence over the previously registered ones
    graph.getDataRegistry().register(Double.class, LayoutContext3.EDGE_LENGTH_KEY, (Edge e) -> {
      // An override wins; otherwise the earlier map answers, and with neither the length is null.
      Double value = overrides.get2(e);
      if (value != null) return value;
      return preferredLength == null ? null : preferredLength.get2(e);
    }, null);
    ArrayList<ProxyNodeLayouter> groupTasks = new ArrayList<>();
    ValueMap2<Node, ChainLink> map = ValueMaps.forNodes(ChainLink.class, null);
    NodeList<Node>[] groups = collectChains(graph, map);
    LayoutShape mode = config.getChainShape();
    for (int i = 0; i < groups.length; ++i) {
      NodeList<Node> group = groups[i];
      ChainLink link = map.get2(group.first());
      EdgeGroupingBase geometryUtils;
      // A three-node chain with a radial shape still gets an EdgeLabelPlacer because it has fewer
      // than four nodes.
      if (mode != LayoutShape.STRAIGHT_LINE && group.size() >= 4)
        geometryUtils = new LayerSpacingLayouter(link.source, link.target, group, graph, config, overrides, mode == LayoutShape.RADIAL, link.isMarked());
      else
        geometryUtils = new EdgeLabelPlacer(link.source, link.target, group, graph, config, overrides);
      groupTasks.add(geometryUtils);
      if (cancelled) break;
    }
    return groupTasks;
  }

  @SuppressWarnings("unchecked")
  private NodeList<Node>[] collectChains(Graph graph, ValueMap2<Node, ChainStage.ChainLink> chainSource) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    ChainIndex chains = ChainIndex.of(graph);
    NodeList<ChainStage.ChainLink> groupKeys = new NodeList<>();
    // Equal ChainLinks collect their nodes into one list, so nodes with the same ends, key and
    // orientation form one chain.
    DefaultHashMap<ChainStage.ChainLink, NodeList<Node>> roots = new DefaultHashMap<>((Class) NodeList.class, null);
    HashSet<Node> childNodes = level < 3 ? new HashSet<>() : null;
    for (Node node : graph.nodes()) {
      // Only degree-two nodes that are neither group nodes nor parents can be chain members.
      if (isMovable(node) && node.degree() == 2 && !graph.isGroupNode(node) && !chains.isParent(node)) {
        NodeList<Node> neighbors = new NodeList<>(node.neighbors());
        // With degree two the list holds the two neighbors; when both edges reach the same node,
        // first and last are equal and createLink rejects it.
        Node left = neighbors.first();
        Node right = neighbors.last();
        Node parent = chains.getParent(node);
        ChainLink groupKey = createLink(node, left, right, childNodes);
        // The node and both neighbors must share one parent and one equivalence.
        if (groupKey != null && parent == chains.getParent(left) && parent == chains.getParent(right)
          && sameEquivalence(node, left) && sameEquivalence(node, right)
        ) {
          if (roots.containsKey(groupKey))
            roots.get(groupKey).add(node);
          else {
            roots.put(groupKey, new NodeList<>(node));
            // groupKeys keeps first-seen order, so the groups array follows node iteration order.
            groupKeys.add(groupKey);
          }
          chainSource.put2(node, groupKey);
          if (childNodes != null) childNodes.add(node);
        }
      }
      if (cancelled) break;
    }
    Node2 item = groupKeys.firstCell();
    while (item != null) {
      NodeList<Node> group = roots.get(item.getValue());
      if (cancelled) break;
      // The successor is read before removeCell unlinks the current cell.
      Node2 next = item.getNext();
      // With a minimum of 3, a two-node group is dropped here.
      if (group.size() < level) groupKeys.removeCell(item);
      item = next;
      if (cancelled) break;
    }
    NodeList<Node>[] groups = new NodeList[groupKeys.size()];
    int groupCounter = 0;
    boolean containsMarked = false;
    {
      // group the links by their end nodes alone, ignoring the key
      DefaultHashMap<ChainLink, ArrayList<ChainLink>> grandchildren = new DefaultHashMap<>((Class) ArrayList.class, null);
      for (ChainLink parent : groupKeys) {
        // Replacing the key with NO_KEY lets links that differ only in key meet under one entry.
        ChainLink grandchild = new ChainLink(parent.source, parent.target, NO_KEY, parent.reversed);
        if (grandchildren.containsKey(grandchild)) {
          grandchildren.get(grandchild).add(parent);
          // Set only when a second link with the same ends and orientation appears.
          containsMarked = true;
        } else {
          ArrayList<ChainLink> neighbors = new ArrayList<>();
          neighbors.add(parent);
          grandchildren.put(grandchild, neighbors);
        }
        // Each group's first node maps back to its link, which createStages uses to read the ends.
        groups[groupCounter++] = roots.get(parent);
        if (cancelled) break;
      }
      // mark links that share their end nodes with other links
      if (containsMarked) {
        keys:
        for (ChainLink grandparent : grandchildren.keySet()) {
          ArrayList<ChainLink> neighbors = grandchildren.get(grandparent);
          if (neighbors.size() > 1) {
            for (ChainLink parent : neighbors) {
              // Every link sharing its ends with another is marked; LayerSpacingLayouter receives
              // this flag.
              parent.setMarked(true);
              if (cancelled) continue keys;
            }
          }
          if (cancelled) break;
        }
      }
    }
    return groups;
  }

  private ChainLink createLink(Node group, Node left, Node right, HashSet<Node> childNodes) {
    if (left == right) return null;
    // For small minimum sizes, a node whose degree-two neighbor is already in a chain is skipped.
    if (level < 3 && childNodes != null && ((left.degree() == 2 && childNodes.contains(left)) || (right.degree() == 2 && childNodes.contains(right)))) return null;
    Edge leftEdge = group.edgeTo(left);
    Double leftWeight;
    // A missing weight counts as 0, meaning unoriented.
    boolean leftIsOriented = weights != null && ((leftWeight = weights.get2(leftEdge)) != null ? leftWeight : 0D) != 0;
    Edge rightEdge = group.edgeTo(right);
    Double rightWeight;
    boolean rightIsOriented = weights != null && ((rightWeight = weights.get2(rightEdge)) != null ? rightWeight : 0D) != 0;
    Object layerKey = keyOf(group);
    if (!leftIsOriented && !rightIsOriented) {
      // simple
      return new ChainLink(left, right, layerKey, false);
    } else if (leftIsOriented && rightIsOriented){
      // Regular case: the left edge enters the node and the right edge leaves it, so the link runs
      // from the left source to the right target.
      if (leftEdge.target() == group && rightEdge.source() == group) {
        // regular
        return new ChainLink(leftEdge.source(), rightEdge.target(), layerKey, true);
      } else if (leftEdge.source() == group && rightEdge.target() == group) {
        // reversed
        return new ChainLink(rightEdge.source(), leftEdge.target(), layerKey, true);
      }
    }
    // ignore mixed group reference
    return null;
  }

  /**
   * Hash key for a chain; equality covers ends, key and orientation but not marked, so marking
   * never changes the hash.
   */
  private static final class ChainLink {
    final Node source, target;
    final boolean reversed;
    private final Object key;
    private boolean marked;

    ChainLink(Node source, Node target, Object key, boolean reversed) {
      // Unoriented ends are sorted by index, so indices 7 and 3 give source 3 and target 7 either
      // way; oriented links keep their direction.
      boolean sorted = reversed || source.getIndex() < target.getIndex();
      this.source = sorted ? source : target;
      this.target = sorted ? target : source;
      this.key = key;
      this.reversed = reversed;
    }

    final boolean isMarked() {
      return marked;
    }

    final void setMarked(boolean value) {
      this.marked = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ChainLink link = (ChainLink) o;
      if (reversed != link.reversed) return false;
      if (!source.equals(link.source)) return false;
      if (!target.equals(link.target)) return false;
      return key.equals(link.key);
    }

    @Override
    public int hashCode() {
      return Objects.hash(source, target, key, reversed);
    }
  }
}
