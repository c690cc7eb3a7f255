package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/**
 * Keys of the given-coordinates mapping, the temporary group descriptors and the radial group
 * layout, under the names their users in this package call them. Each holds the same key instance
 * as its {@link LayoutDataKeys} counterpart.
 */
final class LayoutKeys {

  /** The location each node is placed at. */
  static final NamedKey<PointLike> NODE_POINTS = LayoutDataKeys.givenCoordinatesNodeLocation;

  /** The size each node is given. */
  static final NamedKey<PointView> NODE_POINT_VIEWS = LayoutDataKeys.givenCoordinatesNodeSize;

  /** The bend points each edge is given (raw, as its mapping hands out plain iterables). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static final DefaultValueProperty<Iterable> EDGE_BENDS = (DefaultValueProperty) LayoutDataKeys.givenCoordinatesEdgePath;

  /** The layout state of the nodes of a temporary group. */
  static final NamedKey<LayoutState> NODE_STATE = LayoutDataKeys.temporaryGroupDescriptor;

  /** The margin around each node. */
  static final NamedKey<InsetsD> NODE_MARGIN_KEY = LayoutDataKeys.nodeMargin;

  /** The smallest size of each group node. */
  static final NamedKey<SizeD> MINIMUM_GROUP_NODE_SIZE_KEY = LayoutDataKeys.minimumGroupNodeSize;

  private LayoutKeys() {
  }
}
