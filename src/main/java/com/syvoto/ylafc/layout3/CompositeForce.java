package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;

// Groups the edges between the nodes and the source or target node by their keys
abstract class CompositeForce extends ProxyNodeLayouter {
  static final double GROUP_RATIO = 0.33;
  protected final LayoutContext3 context;
  protected final Node targetNode;
  protected final Node sourceNode;
  ArrayList<EdgeGroup> sourceGroups;
  ArrayList<EdgeGroup> targetGroups;

  CompositeForce(Node sourceNode, Node targetNode, NodeList<Node> nodes, Graph graph, LayoutContext3 context) {
    super(nodes, graph);
    this.sourceNode = sourceNode;
    this.targetNode = targetNode;
    this.context = context;
    groupEdges();
    // Both lists are null, and active is false, unless groupEdges found a key shared by two nodes.
    active = targetGroups != null || sourceGroups != null;
  }

  // analyzes the edges and collects edges with the same key into groups
  private void groupEdges() {
    boolean z = LayoutContext2.Flags.altFlow;
    if (!hasEdgeData()) return;
    // a group holds the edges towards the source/target node that share the same key
    boolean hasValues = collectGroups(true) | collectGroups(false);
    if (!hasValues) {
      targetGroups = sourceGroups = null;
      if (!z) return;
    }
    // add a bucket with the opposite nodes for each group of the chosen side
    ArrayList<EdgeGroup> groups = pickBestGroups();
    if (groups != null) {
      for (int i = 0; i < groups.size(); i++) {
        EdgeGroup group = groups.get(i);
        ItemBucket bucket = new ItemBucket(group.getKey());
        listeners.add(bucket);
        for (Edge edge : group.getEdges()) {
          // Each bucket is named by the group key and holds the nodes at the far end of the
          // group's edges from its ref node.
          bucket.addEntry(edge.getOpposite(group.getRefNode()));
          if (z) break;
        }
        if (z) return;
      }
    }
  }

  // chooses the side with more than one group, preferring the one with more keyed groups
  private ArrayList<EdgeGroup> pickBestGroups() {
    // When both sides have several groups, the side with more keyed groups wins. Ties go to the
    // source side.
    if (targetGroups.size() > 1 && sourceGroups.size() > 1) {
      int targetMisses = countMismatches(targetGroups);
      int sourceMisses = countMismatches(sourceGroups);
      return targetMisses > sourceMisses ? targetGroups : sourceGroups;
    }
    if (targetGroups.size() > 1) {
      return targetGroups;
    }
    if (sourceGroups.size() > 1) {
      return sourceGroups;
    }
    return null;
  }

  // counts the groups that have a key
  private int countMismatches(ArrayList<EdgeGroup> groups) {
    boolean z = LayoutContext2.Flags.altFlow;
    int keyedCount = 0;
    for (EdgeGroup group : groups) {
      int equals = NO_VALUE.equals(group.getKey()) ? 1 : 0;
      if (z) {
        return equals;
      }
      if (equals == 0) {
        keyedCount++;
      }
      if (z) break;
    }
    return keyedCount;
  }

  /**
   * Groups the nodes by their edge key toward one side. Returns true only if a key other than
   * NO_VALUE occurs twice. For example, keys A, A, B give true, and A, B, C give false.
   */
  private boolean collectGroups(boolean toTarget) {
    boolean z = LayoutContext2.Flags.altFlow;
    boolean hasKeys = false;
    DefaultHashMap<Object, EdgeGroup> groups = new DefaultHashMap<Object, EdgeGroup>(EdgeGroup.class, null);
    ArrayList<EdgeGroup> leadingGroups = toTarget ? (targetGroups = new ArrayList<>()) : (sourceGroups = new ArrayList<>());
    for (Node n : nodes) {
      // Every node must have an edge to the reference node; groupKeyFor dereferences it.
      Edge edge = n.getEdgeTo(toTarget ? targetNode : sourceNode);
      Object key = groupKeyFor(n, toTarget);

      if (!groups.containsKey(key)) {
        // no group has been registered yet for this key
        EdgeGroup group = new EdgeGroup(key, toTarget ? targetNode : sourceNode);
        group.addEdge(edge);
        groups.put(key, group);
        leadingGroups.add(group);
        if (z) break;
      } else {
        EdgeGroup group = groups.get(key);
        group.addEdge(edge);
        if (key != NO_VALUE) {
          hasKeys = true;
        }
        if (z) break;
      }
    }
    return hasKeys;
  }

  private Object groupKeyFor(Node n, boolean useTarget) {
    Node ref = (useTarget ? targetNode : sourceNode);
    Edge edge = n.getEdgeTo(ref);
    // The second argument tells whether the edge points into the reference node.
    return countMismatchesKey(edge, edge.getTarget() == ref);
  }

  /** The group key of the edge at the reference node's side: its target key when it points into it. */
  private Object countMismatchesKey(Edge edge, boolean intoReference) {
    return getEdgeData(edge, !intoReference);
  }
}
