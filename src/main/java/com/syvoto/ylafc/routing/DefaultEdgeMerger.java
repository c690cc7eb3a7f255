package com.syvoto.ylafc.routing;

import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * The default constraint step of the compaction: the face refinement of {@link ConstraintApplier},
 * which keeps the nodes of a face apart where the face is no rectangle. It is skipped when the
 * session reports no bend nodes (see setNodes): the refinement then finds no bend corners to work
 * on.
 */
final class DefaultEdgeMerger implements EdgeMerger {
  @Nullable
  private NodeList<Node> nodes;

  /** The bend nodes of the representation. */
  public final void setNodes(@Nullable NodeList<Node> nodes) {
    this.nodes = nodes;
  }

  @Override
  public final void merge(LayoutModel model, SegmentMap vertical, SegmentMap horizontal) {
    if (nodes != null && nodes.size() == 0) {
      return;
    }
    new ConstraintApplier().merge(model, vertical, horizontal);
  }
}
