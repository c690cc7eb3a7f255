package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

/**
 * An object representing a neighbor of a graph item.
 */
public final class Neighbor {
  /**
   * A neighbor with relative position <code>SAME</code>.
   */
  static final Neighbor SAME = new Neighbor(RelativePosition.SAME, 0, 0, 1);
  /**
   * A neighbor with relative position <code>BEFORE</code> and offset one.
   */
  static final Neighbor BEFORE = new Neighbor(RelativePosition.BEFORE, 1, 0, 1);
  /**
   * A neighbor with relative position <code>AT_HEAD</code>.
   */
  static final Neighbor AT_HEAD = new Neighbor(RelativePosition.AT_HEAD, 0, 0, 1);
  /**
   * A neighbor with relative position <code>AT_TAIL</code>.
   */
  static final Neighbor AT_TAIL = new Neighbor(RelativePosition.AT_TAIL, 0, 0, 1);

  /**
   * The item lies before its neighbour, one step apart (ItemGraphEditor: the source of a link comes
   * before its target, the item of a smaller sort key before those of the next larger key).
   */
  static final Neighbor CONNECT = new Neighbor(RelativePosition.BEFORE, 1, 0, 1);
  /** The item goes to the head, before all others; it has no neighbour item. */
  static final Neighbor REMOVE = new Neighbor(RelativePosition.AT_HEAD, 0, 0, 1);
  /** The item goes to the tail, after all others; it has no neighbour item. */
  static final Neighbor HIDE = new Neighbor(RelativePosition.AT_TAIL, 0, 0, 1);
  /** The item comes after its neighbour: the relation {@code SAME} stands for "after" here. */
  static final Neighbor AFTER = new Neighbor(RelativePosition.SAME, 0, 0, 1);
  /** The item comes directly before its neighbour, with no offset. */
  static final Neighbor BETWEEN = new Neighbor(RelativePosition.BEFORE, 0, 0, 1);

  /** Same as {@link #SAME}: the neighbour of priority one. */
  static final Neighbor DEFAULT_SAME = SAME;

  /** Same as {@link #BEFORE}. */
  static final Neighbor DEFAULT_BEFORE = BEFORE;

  /** Same as {@link #AT_HEAD}. */
  static final Neighbor DEFAULT_AT_HEAD = AT_HEAD;

  /** Same as {@link #AT_TAIL}. */
  static final Neighbor DEFAULT_AT_TAIL = AT_TAIL;

  /**
   * Creates a new instance.
   * @param relation the relative position of the neighbor.
   * @param offset the offset of this neighbor; negative values are replaced by zero.
   * @param gap the gap to this neighbor; negative values are replaced by zero.
   * @param span the span of edges to this neighbor; values below one are replaced by one.
   */
  public Neighbor(@Nonnull RelativePosition relation, int offset, int gap, int span) {
    // Out-of-range values are clamped, not rejected. Neighbor(BEFORE, -2, -1, 0) gives offset 0,
    // gap 0, span 1.
    super();
    this.relation = relation;
    this.gap = gap < 0 ? 0 : gap;
    this.span = span < 1 ? 1 : span;
    this.offset = offset < 0 ? 0 : offset;
  }

  /**
   * Gets the gap between this item and its neighbor.
   * @return the gap, at least zero.
   */
  public final int getGap() {
    return gap;
  }

  /** Same as {@link #getGap()}. */
  public final int getSpacing() {
    return getGap();
  }

  /**
   * Gets the span of edges from this item to its neighbor.
   * @return the span, at least one (1).
   */
  public final int getSpan() {
    return span;
  }

  /**
   * @return the relative position of this neighbor.
   */
  @Nonnull
  public final RelativePosition getRelation() {
    return relation;
  }

  /**
   * @return the relative offset of this neighbor, at least zero.
   */
  public final int getOffset() {
    return offset;
  }

  /** Same as {@link #getRelation()}. */
  @Nonnull
  public final RelativePosition getType() {
    return getRelation();
  }

  /** The minimum distance to the neighbour: same as {@link #getOffset()}. */
  public final int getMinLength() {
    return getOffset();
  }

  /**
   * The weight of the distance to the neighbour: same as {@link #getGap()} (EdgeSequencer places
   * its weight there).
   */
  public final int getWeight() {
    return getGap();
  }

  /** Same as {@link #getRelation()}. */
  @Nonnull
  public final RelativePosition getPosition() {
    return getRelation();
  }

  /** Same as {@link #getOffset()}. */
  public final int getShift() {
    return getOffset();
  }

  /** Same as {@link #getSpan()}. */
  public final int getDistance() {
    return getSpan();
  }

  /**
   * All fields are final, so the shared constants such as SAME and BEFORE can be reused anywhere.
   */
  private final RelativePosition relation;

  private final int gap;
  private final int span;
  private final int offset;
}
