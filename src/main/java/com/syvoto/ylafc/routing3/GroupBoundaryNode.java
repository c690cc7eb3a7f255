/*
 * Wraps a group-boundary proxy node as an edge proxy for one group column, giving it the group's
 * inset on the side its role names, its role and its layer slot.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class GroupBoundaryNode extends AbstractEdgeProxy {

  /**
   * Lets the constructor register the proxy with this node inside the setNode argument, so
   * registration happens before the node is set.
   */
  private static Node markAndReturn(GroupBoundaryNode groupNode, Node groupProxy) {
    groupNode.register(groupProxy);
    return groupProxy;
  }

  GroupBoundaryNode(PartitionGrid.Column group, Node groupProxy, Layer layer, @Nonnull NodeType2 role, @Nonnull InsetsD insets) {
    super(null, group);
    // use the group's inset on the side of the group proxy node
    setInsets(groupInsets(insets, role));
    setNode(markAndReturn(this, groupProxy));
    setType(role);
    setSlot(layer);
  }

  @Nullable
  private static InsetsD groupInsets(@Nonnull InsetsD insets, @Nonnull NodeType2 role) {
    final InsetsD bounds;
    // With insets left 5 and right 3, GROUP_BEGIN keeps only left 5 and GROUP_END only right 3.
    // Any other role gets null insets.
    if (role == NodeType2.GROUP_BEGIN) {
      bounds = InsetsD.ofSides(insets.left, 0, 0, 0);
    } else if (role == NodeType2.GROUP_END) {
      bounds = InsetsD.ofSides(0, 0, insets.right, 0);
    } else {
      bounds = null;
    }
    return bounds;
  }
}
