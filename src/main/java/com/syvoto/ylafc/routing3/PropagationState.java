package com.syvoto.ylafc.routing3;

/**
 * An enumeration representing if a segment of an edge is part of the bus structure (being or possibly being part of a bus) or not (or no longer)
 */
enum PropagationState {
  NOT_PROPAGATED(0),
  PROPAGATED(1),
  CANNOT_PROPAGATE(2);

  private final int code;

  PropagationState(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Codes 0 to 2 map back to their constants; any other value throws IllegalArgumentException.
   */
  public static final PropagationState fromCode(final int codeid) {
    for (PropagationState e : values()) {
      if (codeid == e.code) {
        return e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + codeid);
  }
}
