package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A collection of candidates around a node.
 */
public final class NodeLabelValue {
  /**
   * The key under which the candidates of a node are stored.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final @Nonnull NamedKey<NodeLabelValue> NODE_PORT_CANDIDATES =
      (NamedKey) LayoutDataKeys.nodePortCandidates;

  /** The same key under the other names its callers use. */
  public static final @Nonnull NamedKey<NodeLabelValue> NODE_LABEL_TYPE = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> PROVIDER = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> CANDIDATES_KEY = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> KEY = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> LABEL = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> NODE_LABELS = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> DATA_KEY = NODE_PORT_CANDIDATES;
  public static final @Nonnull NamedKey<NodeLabelValue> VALUE_KEY = NODE_PORT_CANDIDATES;

  /**
   * Public and mutable; getCandidates returns this same list.
   */
  @Nonnull
  @Deprecated
  @ApiMarker
  public ArrayList<LabelSet> candidates = new ArrayList<>();

  /** The candidate list under the name its other callers use: the same list object. */
  @Nonnull
  public ArrayList<LabelSet> labels = candidates;

  public NodeLabelValue() {
  }

  /**
   * Uses the given list itself as the candidate list.
   */
  NodeLabelValue(ArrayList<LabelSet> candidates) {
    this.candidates = candidates;
    this.labels = candidates;
  }

  @Nonnull
  public final Iterable<LabelSet> getCandidates() {
    return candidates;
  }

  /** Same as {@link #getCandidates()}. */
  @Nonnull
  public final Iterable<LabelSet> getLabelSets() {
    return getCandidates();
  }

  /** Adds the given candidate as it is. */
  @Nonnull
  public final NodeLabelValue addItem(@Nonnull LabelSet candidate) {
    this.candidates.add(candidate);
    return this;
  }

  /**
   * Adds a candidate of capacity 1 on the given <code>side</code> with an offset of 0.0.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side) {
    return add(side, 0.0, 1, null);
  }

  /**
   * Adds a candidate of capacity 1 on the given <code>side</code> with the given
   * <code>offset</code>.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, double offset) {
    return add(side, offset, 1, null);
  }

  /**
   * Adds a candidate of the capacity <code>slots</code> on the given
   * <code>side</code> with the given <code>offset</code>.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, double offset, int slots) {
    return add(side, offset, slots, null);
  }

  /**
   * Adds a candidate of the capacity <code>slots</code> on the given
   * <code>side</code> with the given <code>offset</code> and
   * associated object <code>cookie</code>.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, double offset, int slots, @Nullable Object cookie) {
    // Zero or negative slots throw and no candidate is added.
    if (slots <= 0) {
      throw new IllegalArgumentException("Capacity must be > 0: " + slots);
    }

    this.candidates.add(LabelSet.of(side, offset, slots, cookie));

    // Returns this so that calls can be chained.
    return this;
  }

  /**
   * Adds a candidate of capacity 1 at the given <code>position</code> with an offset of 0.0.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, @Nonnull Point position) {
    return add(side, position, 0.0, 1, null);
  }

  /**
   * Adds a candidate of capacity 1 at the given <code>position</code> with the given
   * <code>offset</code>.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, @Nonnull Point position, double offset) {
    return add(side, position, offset, 1, null);
  }

  /**
   * Adds a candidate of capacity <code>slots</code> at the given <code>position</code>
   * with the given <code>offset</code>.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, @Nonnull Point position, double offset,
                                  int slots) {
    return add(side, position, offset, slots, null);
  }

  /**
   * Adds a candidate of capacity <code>slots</code> at the given <code>position</code>
   * with the given <code>offset</code> and associated object <code>cookie</code>.
   */
  @Nonnull
  public final NodeLabelValue add(@Nonnull PortSide side, @Nonnull Point position, double offset,
                                  int slots, @Nullable Object cookie) {
    if (slots <= 0) {
      throw new IllegalArgumentException("Capacity must be > 0: " + slots);
    }

    this.candidates.add(LabelSet.of(side, position, offset, slots, cookie));

    return this;
  }

  /** Same as {@link #add(PortSide, Point, double, int, Object)}. */
  @Nonnull
  public final NodeLabelValue addCandidate(@Nonnull PortSide side, @Nonnull Point position, double offset,
                                           int slots, @Nullable Object cookie) {
    return add(side, position, offset, slots, cookie);
  }

  /**
   * Package-internal add without the slots check.
   */
  final void add(@Nonnull LabelSet r) {
    this.candidates.add(r);
  }

  @Deprecated
  @ApiMarker
  public final int size() {
    return this.candidates.size();
  }

  /** Same as {@link #size()}. */
  public final int count() {
    return size();
  }

  @Deprecated
  @ApiMarker
  public static @Nullable NodeLabelValue fromNode(@Nonnull Node node) {
    ValueMap2<Node,NodeLabelValue> candidates = node.getGraph().getLayoutData().getMapping(NODE_PORT_CANDIDATES);
    return candidates != null ? candidates.get2(node) : null;
  }
}
