/*
 * Key for an ordered pair of segment groups. Two distinct keys are equal only when all four groups
 * are non-null and their first and second groups are equal position by position, so the pair (a,b)
 * differs from (b,a).
 */
package com.syvoto.ylafc.routing4;

import java.util.Objects;

final class NodePairKey {


  private final SegmentGroup first;
  private final SegmentGroup second;

  NodePairKey(SegmentGroup sl, SegmentGroup sr) {
    this.first = sl;
    this.second = sr;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof NodePairKey) {
      NodePairKey k = (NodePairKey) obj;
      final SegmentGroup nl = k.first;
      final SegmentGroup mr = k.second;
      // A key holding a null group equals only its own instance. hashCode still accepts nulls
      // through Objects.hash, and equal keys always hash alike.
      return this.first != null && this.second != null && nl != null && mr != null && this.first.equals(nl) && this.second.equals(mr);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.first, this.second);
  }
}
