package com.syvoto.ylafc.layout.organic;

import com.syvoto.ylafc.graph.NamedKey;

/**
 * Data keys of the organic substructure stages.
 */
final class OrganicKeys {

  /**
   * Marks the nodes that {@link PolylineRouteGeometry} places in the center of its circles; it is
   * read there in place of the center node key of the radial layout.
   */
  static final NamedKey<Boolean> ROUTING_FLAG =
      new NamedKey<Boolean>("com.syvoto.ylafc.layout.organic.OrganicKeys.ROUTING_FLAG", false);

  private OrganicKeys() {
  }
}
