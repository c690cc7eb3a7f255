/*
 * Orders nodes by the size of their layout box, larger first, and passes ties to a delegate
 * comparator.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;

class DistanceComparator extends DelegatingComparator<Node> {
  @Override
  public int compare(Node first, Node second) {
    // Nulls are left entirely to Comparators.compareNullable, before any layout is read.
    if (first == null || second == null) {
      return Comparators.compareNullable(first, second);
    }
    SizeD firstSize = new SizeD(first.getLayout().getWidth(), first.getLayout().getHeight());
    SizeD secondSize = new SizeD(second.getLayout().getWidth(), second.getLayout().getHeight());

    // Squared diagonal of the box, which keeps the same order without a square root. A 3x4 node
    // scores 25 and a 2x2 node scores 8, so the 3x4 node sorts first.
    double per1 = firstSize.height * firstSize.height + firstSize.width * firstSize.width;
    double per2 = secondSize.height * secondSize.height + secondSize.width * secondSize.width;
    double diff = per1 - per2;
    // prefer larger nodes first
    if (diff > 0) {
      return -1;
    }

    if (diff < 0) {
      return 1;
    }
    // Equal diagonals with no delegate compare as 0.
    return getComparator() != null
        ? getComparator().compare(first, second)
        : 0;
  }
}
