package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.OptionalProperty;

import javax.annotation.Nonnull;

/**
 * Shortcuts to commonly used data provider keys.
 */
public final class LayoutDefaults {
  /**
   * Every field here is an alias that holds the same key instance as its LayoutDataKeys
   * counterpart. Registering data under either name reaches the same key. The fields up to the
   * constructor are named after their LayoutDataKeys counterparts.
   */
  @Nonnull
  public static final NamedKey<Object> NODE_TYPE_KEY = LayoutDataKeys.layoutKeysNodeType;

  @Nonnull
  public static final DefaultValueProperty<Boolean> ROUTE_EDGES_KEY = LayoutDataKeys.routeEdges;

  @Nonnull
  public static final DefaultValueProperty<Double> EDGE_DIRECTEDNESS_KEY = LayoutDataKeys.layoutKeysEdgeDirectedness;

  @Nonnull
  public static final NamedKey<Boolean> PLACE_EDGE_LABELS_KEY = LayoutDataKeys.placeEdgeLabels;

  @Nonnull
  public static final OptionalProperty<Boolean> PLACE_NODE_LABELS_KEY = LayoutDataKeys.placeNodeLabels;

  @Nonnull
  public static final DefaultValueProperty<Object> SOURCE_EDGE_GROUP_ID_KEY = LayoutDataKeys.sourceEdgeGroupId;

  @Nonnull
  public static final DefaultValueProperty<Object> TARGET_EDGE_GROUP_ID_KEY = LayoutDataKeys.targetEdgeGroupId;

  @Nonnull
  public static final DefaultValueProperty<Object> SOURCE_PORT_ALIGNMENT_ID_KEY = LayoutDataKeys.sourcePortAlignmentId;

  @Nonnull
  public static final DefaultValueProperty<Object> TARGET_PORT_ALIGNMENT_ID_KEY = LayoutDataKeys.targetPortAlignmentId;

  @Nonnull
  public static final DefaultValueProperty<Object> SOURCE_PORT_GROUP_ID_KEY = LayoutDataKeys.sourcePortGroupId;

  @Nonnull
  public static final DefaultValueProperty<Object> TARGET_PORT_GROUP_ID_KEY = LayoutDataKeys.targetPortGroupId;

  /**
   * A provider for node margins.
   */
  @Nonnull
  public static final NamedKey<InsetsD> NODE_MARGIN_KEY = LayoutDataKeys.nodeMargin;

  /**
   * A provider for group node paddings.
   */
  @Nonnull
  public static final NamedKey<InsetsD> GROUP_NODE_PADDING_KEY = LayoutDataKeys.groupNodePadding;

  /**
   * A provider for minimum group node sizes.
   */
  @Nonnull
  public static final NamedKey<SizeD> MINIMUM_GROUP_NODE_SIZE_KEY = LayoutDataKeys.minimumGroupNodeSize;

  /**
   * Only static shortcuts are held here, so no instances are created.
   */
  private LayoutDefaults() {
  }

  /** The node margins under the names their other callers use (same key as {@link #NODE_MARGIN_KEY}). */
  @Nonnull
  public static final NamedKey<InsetsD> NODE_INSETS_KEY = NODE_MARGIN_KEY;
  @Nonnull
  public static final NamedKey<InsetsD> NODE_INSETS_PROVIDER = NODE_MARGIN_KEY;
  @Nonnull
  public static final NamedKey<InsetsD> NODE_INSETS = NODE_MARGIN_KEY;

  /** The node types (same key as {@link #NODE_TYPE_KEY}). */
  @Nonnull
  public static final NamedKey<Object> NODE_DATA_KEY = NODE_TYPE_KEY;

  /** The edges a layout stage hands to an edge router to be routed (same key as {@link #ROUTE_EDGES_KEY}). */
  @Nonnull
  public static final DefaultValueProperty<Boolean> SELECTED_EDGES_KEY = ROUTE_EDGES_KEY;

  /** The edges whose labels are to be placed (same key as {@link #PLACE_EDGE_LABELS_KEY}). */
  @Nonnull
  public static final NamedKey<Boolean> SELECTED_LABELS_KEY = PLACE_EDGE_LABELS_KEY;
}
