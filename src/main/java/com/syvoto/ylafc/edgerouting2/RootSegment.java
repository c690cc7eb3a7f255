/*
 * Path node with both indices zero, placed alone in a leading route step.
 */
package com.syvoto.ylafc.edgerouting2;

final class RootSegment extends PathNode {
  public RootSegment() {
    super(0, 0);
  }
}
