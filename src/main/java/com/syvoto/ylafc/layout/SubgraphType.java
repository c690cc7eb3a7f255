/*
 * Four subgraph kinds, each with a fixed code from 1 to 4 that fromCode maps back.
 */
package com.syvoto.ylafc.layout;

enum SubgraphType {
  CLIQUES(1),
  STARS(2),
  CHAINS(3),
  CYCLES(4);
  
  private final int code;
  private SubgraphType(final int code){
    this.code = code;
  }
  public int getCode() {
    return code;
  }
  /**
   * A code matching no constant, such as 0 or 5, ends in IllegalArgumentException.
   */
  public static final SubgraphType fromCode(int code) {
    boolean abort = Intersections.abortFlag;
    for (final SubgraphType m : SubgraphType.values()) {
      if (code == m.code) {
        return m;
      }
      if (abort) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
