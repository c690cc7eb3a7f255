package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Task stage that creates layouters for groups made of a parent node and its children.
 *
 * A parent must be movable, not fixed, have at least the minimum group size of children,
 * and all its children must be movable nodes without children of their own.
 */
class GroupTaskStage extends NodeGroupStage {

  GroupTaskStage(LayoutContext3 config, ValueMap2<Node,ProxyNodeLayouter> input) {
    super(config, input);
    // A root needs at least this many children.
    this.level = config.getMinimumGroupSize();
  }

  @Override
  ArrayList<ProxyNodeLayouter> createStages(Graph graph) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    ArrayList<NodeList<Node>> groups = findGroups(graph);
    ArrayList<ProxyNodeLayouter> groupTasks = new ArrayList<>();
    for (NodeList<Node> group : groups) {
      if(cancelled) break;
      // One layouter is created per group, in the order that graph.nodes() returns the roots.
      GeometryUtils comparer = new GeometryUtils(group,graph,config);
      groupTasks.add(comparer);
      if(cancelled) break;
    }
    return groupTasks;
  }


  /**
   * Determines if the given node is eligible as group root.
   *
   * @param filter an object that can test if any node is fixed.
   * @param chain chain structure for the graph.
   * @param edges edge structure for the graph.
   * @param candidate Node to test for eligibility.
   */
  protected final boolean isGroupCandidate(NodeFilter filter, ChainIndex chain, EdgeIndex edges, Node candidate) {
    // The two edge checks apply only in their own grouping mode. In any other mode they are
    // skipped.
    return chain.isParent(candidate) && isMovable(candidate) && chain.getChildren(candidate).size() >= this.level
        && !filter.isFixed(candidate)
        && (!requiresNoInterEdges() || hasNoEdgeConstraints(edges, candidate))
        && (!requiresNoEdges() || allChildrenUnranked(chain, candidate))
        && allChildrenEligible(chain, candidate);
  }

  protected final boolean allChildrenEligible(ChainIndex chain, Node node) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    for(Node n : chain.getChildren(node)) {
      boolean chainNode = chain.isParent(n);
      if(cancelled) return chainNode;
      if (chainNode || !isMovable(n)) return false;
      if(cancelled) break;
    }
    return true;
  }

  private boolean allChildrenUnranked(ChainIndex chain, Node node) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    for(Node childNode : chain.getChildren(node)) {
      int r = childNode.degree();
      if(cancelled) return (r & 1) != 0;
      // A single child with any edge makes the root ineligible.
      if(r > 0)
        return false;
      if(cancelled) break;
    }
    return true;
  }

  private boolean hasNoEdgeConstraints(EdgeIndex edges, Node node) {
    // The root must have neither predecessors nor successors.
    return edges.getPredecessors(node).count==0 && edges.getSuccessors(node).count==0;
  }

  /**
   * Collects a group that contains a root and all its children.
   *
   * @param chain chain structure for the graph.
   * @param root Existing node to use as new group root.
   * @return A node list with the root as first member.
   */
  protected final NodeList<Node> collectGroup(ChainIndex chain, Node root) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    NodeList<Node> group = new NodeList<>();
    group.add(root);
    for(Node child : chain.getChildren(root)) {
      if(cancelled) break;
      group.add(child);
      if(cancelled) break;
    }
    return group;
  }

  protected final ArrayList<NodeList<Node>> findGroups(Graph graph) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    ChainIndex chains = ChainIndex.of(graph);
    EdgeIndex edges = new EdgeIndex(chains);
    ArrayList<NodeList<Node>> groups = new ArrayList<>();
    NodeFilter predicate = NodeFilter.lookup(graph);

    // Children of a group can never be parents, and every root is one. So no node is a root and a
    // child at once, and groups never share nodes.
    for(Node node : graph.nodes()) {
      if(isGroupCandidate(predicate,chains,edges,node)) {
        NodeList<Node> group = collectGroup(chains,node);
        groups.add(group);
      }
      if(cancelled) break;
    }
    return groups;
  }

  private boolean requiresNoInterEdges() {
    return this.config.getGroupingMode()  == GroupingMode.GROUPS_WITHOUT_INTER_EDGES;
  }

  private boolean requiresNoEdges() {
    return this.config.getGroupingMode()  == GroupingMode.GROUPS_WITHOUT_EDGES;
  }
}
