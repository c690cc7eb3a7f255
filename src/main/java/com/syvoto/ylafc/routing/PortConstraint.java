package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;

/**
 * Group of edge ends of the orthogonal layout: edge ends that map to the same group under
 * {@link #SOURCE_SPEC} (at their source) or {@link #TARGET_SPEC} (at their target) share their
 * port and leave the node together. A group is identified by its instance.
 */
public final class PortConstraint {
  /** The source group of each edge; shares its key with LayoutDataKeys.sourceGroup. */
  public static final DefaultValueProperty<PortConstraint> SOURCE_SPEC = LayoutDataKeys.sourceGroup;
  /** The target group of each edge; shares its key with LayoutDataKeys.targetGroup. */
  public static final DefaultValueProperty<PortConstraint> TARGET_SPEC = LayoutDataKeys.targetGroup;
}
