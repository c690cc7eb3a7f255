package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces each edge that leaves a group by a chain of edges through the group nodes it passes, so
 * that each group node becomes the hub of the edges that cross its border:
 * <ul>
 *   <li>the chain of an edge (u, v) runs from u up through the groups of u below the lowest common
 *   group, over to the corresponding group of v and down to v;</li>
 *   <li>every chain edge inside a group runs from the member to the group node (a backward edge of
 *   the group, see {@link EmbeddingModel#rebuildNodeEdges}); the ones on the way down are marked
 *   inverted. The chain edge that leaves the group is its alternative edge ({@link
 *   EmbeddingModel#setAltEdge});</li>
 *   <li>an edge at a group with members starts at a new stub node inside that group, so that it too
 *   crosses the border;</li>
 *   <li>a group with members that no chain passes gets a tie chain from its first member to a stub
 *   node beside its top-level group, so that its border is formed.</li>
 * </ul>
 * The edge leaves the graph; the chain is stored for it ({@link EmbeddingModel#setChain}). Its labels
 * go to the chain edge between the two sides, its segment lengths to all chain edges (the first and
 * last minimum only at the ends). Stubs and tie chains are fixed: they are no part of a drawn route.
 */
final class ChainAssigner {
  private final EmbeddingModel model;
  private final Graph graph;
  private final Bundles tree;
  private final java.util.Set<DataNode> crossed = new java.util.HashSet<DataNode>();

  private ChainAssigner(EmbeddingModel model) {
    this.model = model;
    this.graph = model.getGraph();
    this.tree = model.getContext();
  }

  static void assign(EmbeddingModel model, ValueMap2<Edge, ArrayList<ChildNode>> childLists,
      ValueMap2<Edge, SegmentLengths> segmentLengths) {
    new ChainAssigner(model).run(childLists, segmentLengths);
  }

  private void run(ValueMap2<Edge, ArrayList<ChildNode>> childLists, ValueMap2<Edge, SegmentLengths> segmentLengths) {
    for (Edge edge : graph.getEdgeArray()) {
      if (model.isDone(edge) || edge.isSelfLoop()) {
        continue;
      }
      DataNode source = tree.getDataNode(edge.source());
      DataNode target = tree.getDataNode(edge.target());
      if (source == null || target == null) {
        continue;
      }
      DefaultTreeNode lca = TreeAlgorithms.lowestCommonAncestor(source, target);
      if (lca == source || lca == target) {
        // a group and its member: HierarchyLayouter split such edges before
        continue;
      }
      NodeList<Edge> chain = buildChain(edge.source(), source, edge.target(), target, lca);
      ArrayList<ChildNode> children = childLists.get2(edge);
      if (children != null) {
        Edge middle = middleOf(chain);
        childLists.put2(middle, children);
      }
      SegmentLengths lengths = segmentLengths.get2(edge);
      if (lengths != null) {
        int i = 0;
        for (Edge part : chain) {
          SegmentLengths copy = lengths.copy();
          if (i > 0) {
            copy.setMinFirstSegment(0.0);
          }
          if (i < chain.size() - 1) {
            copy.setMinLastSegment(0.0);
          }
          segmentLengths.put2(part, copy);
          i++;
        }
      }
      model.setChain(edge, chain);
      graph.removeEdge(edge);
    }
    tieUncrossedGroups();
  }

  /** The chain edge between the two sides: the last one that is not inverted, else the first. */
  private Edge middleOf(NodeList<Edge> chain) {
    Edge middle = chain.first();
    for (Edge part : chain) {
      if (!model.isInverted(part)) {
        middle = part;
      }
    }
    return middle;
  }

  private NodeList<Edge> buildChain(Node u, DataNode tu, Node v, DataNode tv, DefaultTreeNode lca) {
    List<Node> up = sideOf(u, tu, lca);
    List<Node> down = sideOf(v, tv, lca);
    NodeList<Edge> chain = new NodeList<Edge>();
    Edge previous = null;
    for (int i = 0; i + 1 < up.size(); i++) {
      Edge part = graph.createEdge(up.get(i), up.get(i + 1));
      if (i == 0 && EdgeCollector.hasMembers(tu)) {
        model.setFixed(part, true);
      }
      if (previous != null) {
        model.setAltEdge(previous, part);
      }
      crossed.add(tree.getDataNode(up.get(i + 1)));
      chain.add(part);
      previous = part;
    }
    Edge top = graph.createEdge(up.get(up.size() - 1), down.get(down.size() - 1));
    if (previous != null) {
      model.setAltEdge(previous, top);
    }
    chain.add(top);
    previous = top;
    for (int i = down.size() - 1; i > 0; i--) {
      // runs up from the member to its group, against the direction of the chain
      Edge part = graph.createEdge(down.get(i - 1), down.get(i));
      model.setInverted(part, true);
      if (i == 1 && EdgeCollector.hasMembers(tv)) {
        model.setFixed(part, true);
      }
      model.setAltEdge(part, previous);
      crossed.add(tree.getDataNode(down.get(i)));
      chain.add(part);
      previous = part;
    }
    return chain;
  }

  /**
   * The nodes from the end up to its group right below the lowest common group: the end (or a stub
   * inside it when it is a group with members, followed by the end), then its enclosing groups.
   */
  private List<Node> sideOf(Node end, DataNode node, DefaultTreeNode lca) {
    List<Node> side = new ArrayList<Node>();
    if (EdgeCollector.hasMembers(node)) {
      side.add(stubIn(node));
    }
    side.add(end);
    for (DataNode n = node; n.getParent() != lca; n = (DataNode) n.getParent()) {
      side.add(((DataNode) n.getParent()).getData());
    }
    return side;
  }

  /** A new zero-size node inside the group, put into the tree as a member of it. */
  private Node stubIn(DataNode group) {
    Node stub = graph.createNode(0.0, 0.0);
    DataNode child = tree.createChild(group, null, stub);
    group.addChild(child);
    model.setBorder(stub);
    return stub;
  }

  /**
   * A group with members that no chain passes gets a tie chain from its first member up to a stub
   * beside its top-level group; all its edges are fixed.
   */
  private void tieUncrossedGroups() {
    for (DataNode group : tree.getMembers()) {
      if (!EdgeCollector.hasMembers(group) || crossed.contains(group)) {
        continue;
      }
      DataNode member = null;
      for (Traversable child : group.getChildren()) {
        member = (DataNode) child;
        break;
      }
      if (member == null) {
        continue;
      }
      Node beside = graph.createNode(0.0, 0.0);
      DataNode top = group;
      while (!top.getParent().isRoot() && ((DataNode) top.getParent()).getData() != null) {
        top = (DataNode) top.getParent();
      }
      DataNode besideNode = tree.createChild((DataNode) top.getParent(), null, beside);
      ((DataNode) top.getParent()).addChild(besideNode);
      model.setBorder(beside);
      NodeList<Edge> tie = buildChain(member.getData(), member, beside, besideNode,
          TreeAlgorithms.lowestCommonAncestor(member, besideNode));
      for (Edge part : tie) {
        model.setFixed(part, true);
      }
    }
  }
}
