package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.OptionalProperty;

/**
 * Keys of the maps that tie the elements of a copied graph to the objects they stand for, and the
 * guard flag of this package.
 */
public final class GraphKeys {
  /**
   * Guard flag of the grouping classes. It stays false: the guarded early exits never run in a
   * normal layout.
   */
  static boolean FLAG;

  /** The original object of each node. */
  public static final NamedKey<Object> NODE_OBJECT =
      new NamedKey<Object>("com.syvoto.ylafc.grouping.GraphKeys.NODE_OBJECT");

  /** The original object of each edge. */
  public static final DefaultValueProperty<Object> EDGE_OBJECT =
      new DefaultValueProperty<Object>("com.syvoto.ylafc.grouping.GraphKeys.EDGE_OBJECT");

  /** The original object of each node label. */
  public static final OptionalProperty<Object> NODE_LABEL =
      new OptionalProperty<Object>("com.syvoto.ylafc.grouping.GraphKeys.NODE_LABEL");

  /** The original object of each edge label. */
  public static final NamedKey<Object> EDGE_LABEL =
      new NamedKey<Object>("com.syvoto.ylafc.grouping.GraphKeys.EDGE_LABEL");

  /** The key of the parent (group node) of each node; nodes without one map to null. */
  public static final NamedKey<Object> NODE_PARENT_KEY =
      new NamedKey<Object>("com.syvoto.ylafc.grouping.GraphKeys.NODE_PARENT_KEY");

  /** A value per edge that the copy carries over. */
  public static final DefaultValueProperty<Object> EDGE_VALUE =
      new DefaultValueProperty<Object>("com.syvoto.ylafc.grouping.GraphKeys.EDGE_VALUE");

  /**
   * Gives access to the registry that maps the elements of a copied graph to their original
   * objects.
   */
  public interface RegistryHolder {
    @javax.annotation.Nonnull
    ElementRegistry getRegistry();
  }

  private GraphKeys() {
  }
}
