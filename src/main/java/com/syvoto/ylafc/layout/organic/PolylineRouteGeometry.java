/*
 * Polyline bend geometry whose minimum distance is recomputed for each graph before the inherited
 * routing runs. apply measures the largest node, sets the distance, then runs the base routing
 * while the graph's routing flag data is exposed under the base class FLAG_KEY.
 */
package com.syvoto.ylafc.layout.organic;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.edgerouting2.BendGeometry;
import com.syvoto.ylafc.edgerouting2.RouteStyle;

final class PolylineRouteGeometry extends BendGeometry {

  private final double spacingX, spacingY;

  PolylineRouteGeometry( double spacingX, double spacingY ) {
    this.spacingX = spacingX;
    this.spacingY = spacingY;

    // The bend offset is zero, and spacingX serves as both node and edge spacing; spacingY is used
    // only in apply.
    setBendOffset( 0.0);
    setNodeSpacing( spacingX );
    setEdgeSpacing( spacingX );
    setRouteStyle( RouteStyle.POLYLINE );
  }

  @Override
  public void apply( Graph graph ) {
    double maxSize = 0;
    for (final Node node : graph.getNodes()) {
      maxSize = Math.max( maxSize, getHalfExtent( node ));
    }
    // For example, a largest node of 40x20 has a half extent of 20, and spacings of 10 and 15 give
    // 2*20+15 = 55.
    setMinimumDistance( 2 * maxSize + Math.max( spacingY, spacingX ) );
    // Try-with-resources closes the mapper whether super.apply returns or throws.
    try (final ReplacementMapper mapper = graph.getData().replace( Boolean.class, FLAG_KEY, graph.getData().get( OrganicKeys.ROUTING_FLAG ))) {
      super.apply( graph );
    }
  }

  private static double getHalfExtent( Node node ) {
    return Math.max( node.getBox().getWidth(), node.getBox().getHeight()) * 0.5;
  }

  /**
   * For polyline style geometry this value is always 0.0.
   */
  
  @ApiMarker
  @Deprecated
  @Override
  protected double getCornerOffset() {
    return 0.0;
  }
}
