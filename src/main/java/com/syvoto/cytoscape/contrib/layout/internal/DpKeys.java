/*
 * Holds three shared, named key constants typed for graph data: a Boolean DefaultValueProperty, a
 * Boolean NamedKey and a NamedKey for IntersectionCalculator. The private constructor keeps the
 * class from being instantiated.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.NamedKey;

class DpKeys {

  static final DefaultValueProperty<Boolean> edgeSelectedKey = new DefaultValueProperty<Boolean>("EdgeSelectedDpKey");

  static final NamedKey<Boolean> nodeSelectedKey = new NamedKey<Boolean>("NodeSelectedDpKey");

  static final NamedKey<IntersectionCalculator> nodeShapeCalculatorKey = new NamedKey<IntersectionCalculator>(
      "NodeShapeIntersectionCalculatorDpKey");

  private DpKeys() {
  }

}
