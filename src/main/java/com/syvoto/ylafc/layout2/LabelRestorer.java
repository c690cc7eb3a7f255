package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

/**
 * Sets the edge label position to source or target according to the visited parameters.
 */
@ApiMarker
@Deprecated
public class LabelRestorer extends LabelVisitor {

  @Override
  protected LabelParameters visit(LabelParameters param ) {
    LabelParameters lst = super.visit(param);
    // The source flag is checked first, so when both flags are set the position becomes AT_SOURCE.
    if (lst.isAtSource()) {
      lst.setPosition(EdgeLabelPosition.AT_SOURCE);
      return lst;
    }
    if (lst.isAtTarget()) {
      lst.setPosition(EdgeLabelPosition.AT_TARGET);
    }
    return lst;
  }
}
