package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.C.L.r;

/**
 * Static holder for keys shared across the package; the private constructor prevents instances.
 */
class DpKeys {

  static final com.syvoto.ylafc.C.L.B<Boolean> edgeSelectedKey = new com.syvoto.ylafc.C.L.B<Boolean>("EdgeSelectedDpKey");

  static final r<Boolean> nodeSelectedKey = new r<Boolean>("NodeSelectedDpKey");

  static final r<NodeShapeIntersectionCalculator> nodeShapeCalculatorKey = new r<NodeShapeIntersectionCalculator>(
      "NodeShapeIntersectionCalculatorDpKey");

  private DpKeys() {
  }

}
