package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.ChildNode;

/**
 * The gap kept between the attachment coordinate of an edge and a label box placed beside it.
 */
final class LabelMargins {
  private LabelMargins() {
  }

  // The label's distance to its edge; a negative distance leaves it free, so no gap is kept.
  static double getMargin(ChildNode box) {
    return Math.max(0.0, box.getParameters().getDistance());
  }
}
