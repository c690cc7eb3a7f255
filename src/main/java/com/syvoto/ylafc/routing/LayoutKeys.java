package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Data keys that the orthogonal stages register on the graph or read from it.
 */
public final class LayoutKeys {
  /** The labels of each edge (edge to ChildNode[]). */
  public static final DefaultValueProperty<ChildNode[]> CHILD_NODES = LayoutDataKeys.edgeLabelLayout;
  /** Present when the order of the edge labels is given and must be kept. */
  public static final NamedKey<Object> FIXED_ORDER =
      new NamedKey<Object>("com.syvoto.ylafc.routing.LayoutKeys.FIXED_ORDER");
  /** Per node: non-null for the nodes whose bends the bend planner may move. */
  public static final NamedKey<Object> NODE_INFO =
      new NamedKey<Object>("com.syvoto.ylafc.routing.LayoutKeys.NODE_INFO");
  /** The size (in grid cells) of each face that stands for a fixed-size node. */
  public static final NamedKey<ValueMap2<EdgeList, int[]>> COMPONENT_SIZE_KEY = LayoutDataKeys.fixedSizeFaceSize;
  /** The size of each node that keeps its size while it is split into a face. */
  public static final NamedKey<SizeD> NODE_SIZE_KEY = LayoutDataKeys.fixedSizeNodeSize;
  /** Marks the faces that stand for a node (true) among all faces of the embedding. */
  public static final NamedKey<ValueMap2<EdgeList, Boolean>> NODE_FACES_KEY = LayoutDataKeys.nodeSplitterNodeFaces;

  /** The segment lengths of each edge (edge to SegmentLengths), the orthogonal edge descriptor. */
  public static final DefaultValueProperty<SegmentLengths> SEGMENT_LENGTHS = LayoutDataKeys.orthogonalEdgeDescriptor;
  /**
   * Per edge of the orthogonal representation: true for the edges whose shape the placer fixed.
   * Registered only while the placer finishes.
   */
  public static final NamedKey<Boolean> LABEL_FLAG =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing.LayoutKeys.LABEL_FLAG", false);

  private LayoutKeys() {
  }

  /**
   * Marks a dummy node that the grouping manager inserted for a group node; registered under
   * {@code LayoutDataKeys.dummyNodeGroup}.
   */
  public static final class GroupingManagerNode {
    private final Node group;

    public GroupingManagerNode(Node group) {
      this.group = group;
    }

    /** The group node the dummy stands for. */
    public Node getGroup() {
      return group;
    }
  }
}
