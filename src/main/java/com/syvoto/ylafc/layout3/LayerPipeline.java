package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a sequence of rules that prepare a graph for the layout and restore it afterwards.
 */
final class LayerPipeline {

  ////region State

  private final ArrayList<NodeGroupStage> rules;
  private final NodeList<Edge> addedEdges;
  private ValueMap2<Node, ProxyNodeLayouter> nodeData;
  private ChainIndex chainIndex;
  ////endregion


  ////region Initialization

  public LayerPipeline(LayoutContext3 context) {
    rules = createRules(context);
    addedEdges = new NodeList<>();
  }

  /**
   * Also creates nodeData, the one map all stages share. List order is the init order; finish,
   * begin and applyFilter walk it backwards.
   */
  private ArrayList<NodeGroupStage> createRules(LayoutContext3 context) {
    ArrayList<NodeGroupStage> list = new ArrayList<>();
    // The default is null, so hasDataFor stays false for a node until some stage stores a value
    // for it.
    nodeData = ValueMaps.withDefault(
        ProxyNodeLayouter.class,
        (ProxyNodeLayouter) null);

    if (context.getGroupingMode() != GroupingMode.NO_GROUPS) {
      list.add(new GroupTaskStage(context, nodeData));
    }

    if (context.getCircularStyle() != CircularStyle.NONE) {
      list.add(new ChainGrouper(context, nodeData));
    }

    if (context.getTreeLayoutStyle() != TreeLayoutStyle.NONE) {
      list.add(new LayoutPlanner(context, nodeData));
    }

    if (context.getLayoutStyle() != LayoutStyle.NONE) {
      // build layers
      list.add(new LayerBuilder(context, nodeData));
    }

    if (context.getEdgeMode() != LayoutShape.NONE) {
      list.add(new EdgeStage(context, nodeData));
    }

    if (context.getLayoutShape() != LayoutShape.NONE) {
      list.add(new ChainStage(context, nodeData));
    }

    return list;
  }
  ////endregion


  ////region Implementation

  final ArrayList<NodeGroupStage> getRules() {
    return rules;
  }

  /**
   * Gets whether the rule list is not empty.
   */
  public final boolean hasRules() {
    return !ListUtils.isEmpty(rules);
  }

  /**
   * Initializes the structures so that they are valid for the specified graph.
   * @param graph The graph to work on.
   */

  public final void apply(Graph graph) {
    // With no rules, apply leaves the graph untouched, so release has nothing to undo.
    if (!hasRules()) {
      return;
    }
    graph.getValues().and(null);
    graph.getValues().setDefault(Object.class, LayoutDefaults.NODE_TYPE_KEY, false);

    Restriction restriction = Restriction.lookup(graph);
    boolean reversed = false;

    // An active restriction reverses every edge. Otherwise an edge is reversed only if its source
    // or target is reversible.
    if (restriction.isActive()) {
      for (Edge c : graph.getEdgeList()) {
        c.setReversed(true);
        // Like every loop here, this one stops early once LayoutContext2.Flags.flag is set.
        if (LayoutContext2.Flags.flag) {
          break;
        }
      }
    } else {
      for (Edge c : graph.getEdgeList()) {
        if (isReversible(restriction, c.getSource()) || isReversible(restriction, c.getTarget())) {
          // reverse edges that have a reversible end
          c.setReversed(true);
        }
        if (LayoutContext2.Flags.flag) {
          break;
        }
      }
    }
    // Despite its name, reversed holds whether the graph is acyclic after the reversals above.
    // chainIndex stays null otherwise, and release skips dispose.
    reversed = EdgePaths.isAcyclic(graph);

    if (reversed) {
      // the chain index is only built for acyclic graphs
      chainIndex = ChainIndex.create(graph);
    }

    ValueMap2<Edge, Double> map = graph.getValues().get(
        LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    if (map != null) {
      ValueMap2<Edge, Boolean> flipped = ValueMaps.withDefault(
          Boolean.class,
          false);

      // reverse every edge with a negative value and remember it
      for (Edge c : graph.getEdgeList()) {
        Double d = map.get(c);
        // A missing value counts as 0, so only edges with an explicitly negative value are taken
        // out.
        double w = d != null ? d : 0;
        if (w < 0) {
          // Each negative edge is recorded in addedEdges and marked in flipped. Both are read
          // further down.
          graph.reverseEdge(c);
          addedEdges.add(c);
          flipped.put(c, true);
        }
        if (LayoutContext2.Flags.flag) {
          break;
        }
      }
      // Each value becomes 0 or 1. For example -3 gives 1, 2.5 gives 1, and 0 or missing gives 0.
      // The lambda reads the captured original map, not this replacement.
      graph.getValues().set(
          Double.class,
          LayoutDefaults.EDGE_DIRECTEDNESS_KEY,
          (Edge c1) -> {
            Double d1 = map.get(c1);
            double w = d1 != null ? d1 : 0;
            return w == 0 ? 0d : 1d;
          });

      // The side swap is needed only when at least one edge was flipped.
      if (addedEdges.size != 0) {
        // swap edge labels so that each label still gets added at the correct side of the
        // reversed edge
        ValueMap2<Edge, Object> edgePlacingMap = graph.getValues().<Edge, Object>get(
            LayoutContext3.SOURCE_SIDE_KEY);
        ValueMap2<Edge, Object> angleMap = graph.getValues().<Edge, Object>get(
            LayoutContext3.TARGET_SIDE_KEY);
        // With neither side map present there is nothing to swap. A flipped edge reads the
        // opposite map, other edges keep their own, and an absent map yields null.
        if (edgePlacingMap != null || angleMap != null) {
          ValueMap2<Edge, Object> finalEdgePlacingMap = edgePlacingMap;
          ValueMap2<Edge, Object> finalAngleMap = angleMap;
          graph.getValues().set(
              Object.class,
              LayoutContext3.SOURCE_SIDE_KEY,
              (Edge c) -> flipped.get(c) ? (
                  finalAngleMap != null ? finalAngleMap.get(c) : null
              ) : (
                  finalEdgePlacingMap != null ? finalEdgePlacingMap.get(c) : null
              ));
          graph.getValues().set(
              Object.class,
              LayoutContext3.TARGET_SIDE_KEY,
              (Edge c) -> flipped.get(c) ? (
                  finalEdgePlacingMap != null ? finalEdgePlacingMap.get(c) : null
              ) : (
                  finalAngleMap != null ? finalAngleMap.get(c) : null
              ));
        }
      }
    }

    // apply rules
    for (NodeGroupStage rule : rules) {
      // Rules are initialized in creation order: grouping, circular, tree, layers, edges, then
      // shape.
      rule.init(graph);
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
  }

  /**
   * A node is reversible only if the restriction both matches and allows it.
   */
  private static boolean isReversible(Restriction restriction, Node node) {
    return restriction.matches(node) && restriction.allows(node);
  }

  /**
   * Gets whether any rule contains an edge label placer stage.
   */
  public final boolean containsEdgeRule() {
    // Returns true at the first EdgeLabelPlacer found in any rule's stages.
    for (int i = 0; i < rules.size(); i++) {
      List list = rules.get(i).stages;
      for (int j = 0; j < list.size(); j++) {
        if (list.get(j) instanceof EdgeLabelPlacer) {
          return true;
        }
        if (LayoutContext2.Flags.flag) {
          break;
        }
      }
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
    return false;
  }

  /**
   * Notifies all rules in reverse order.
   */

  public final void finish() {
    if (!hasRules()) {
      return;
    }
    // Reverse order, so the rule initialized last is notified first.
    for (int i = rules.size() - 1; i >= 0; i--) {
      rules.get(i).applyBefore();
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
  }

  /**
   * Notifies all rules in reverse order.
   */
  public final void begin() {
    if (!hasRules()) {
      return;
    }
    for (int i = rules.size() - 1; i >= 0; i--) {
      rules.get(i).applyAfter();
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
  }

  /**
   * Passes the filter to all rules in reverse order.
   * @param filter The filter.
   */
  public final void applyFilter(ValueMap2<Node, Boolean> filter) {
    if (!hasRules()) {
      return;
    }
    for (int i = rules.size() - 1; i >= 0; i--) {
      rules.get(i).collectResults(filter);
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
  }

  /**
   * Gets whether there is data available for this node that has been inferred by the rules.
   * @param node The node for which to check.
   * @return True if there is data for this node.
   */
  public final boolean hasDataFor(Node node) {
    // After release, nodeData is null, so this returns false for every node.
    return nodeData != null && nodeData.get(node) != null;
  }

  /**
   * Restores the previous state of the graph.
   * @param graph The graph in question.
   */
  public final void release(Graph graph) {
    if (!hasRules()) {
      return;
    }
    // applyFinal runs in creation order, then applyDuring in reverse order. The rule applied last
    // is unwound first.
    for (int i = 0; i < rules.size(); i++) {
      rules.get(i).applyFinal();
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
    for (int i = rules.size() - 1; i >= 0; i--) {
      rules.get(i).applyDuring();
      if (LayoutContext2.Flags.flag) {
        break;
      }
    }

    if (chainIndex != null) {
      chainIndex.dispose();
    }
    // Resetting chainIndex means a later apply on a cyclic graph cannot keep an index from an
    // earlier run.
    chainIndex = null;
    // The graph values are cleared before the remembered edges are processed.
    graph.getValues().clear();
    for (Edge c : addedEdges) {
      graph.reverseEdge(c);
      if (LayoutContext2.Flags.flag) {
        return;
      }
    }
    addedEdges.clear();
    nodeData = null;
  }
  ////endregion

}
