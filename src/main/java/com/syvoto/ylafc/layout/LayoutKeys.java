package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout2.LayoutDefaults;

/**
 * Data keys shared by the layout stages of this package and its subpackages.
 */
public final class LayoutKeys {

  /**
   * The free space kept around each node (its margin, the key of
   * {@link LayoutDefaults#NODE_MARGIN_KEY}).
   */
  public static final NamedKey<InsetsD> NODE_SPACING = LayoutDefaults.NODE_MARGIN_KEY;

  private LayoutKeys() {
  }
}
