package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ApiMarker;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ordered list of {@link LabelSet} entries.
 */
public final class ElementList {
  /**
   * Same objects as the LayoutDataKeys constants, so data stored through either name is shared.
   */
  @Nonnull
  public static final DefaultValueProperty<ElementList> NODE_TYPE = LayoutDataKeys.sourcePortCandidates;
  @Nonnull
  public static final DefaultValueProperty<ElementList> EDGE_TYPE = LayoutDataKeys.targetPortCandidates;

  /** The same keys under the names the recursive group layout uses. */
  @Nonnull
  public static final DefaultValueProperty<ElementList> SOURCE_KEY = NODE_TYPE;
  @Nonnull
  public static final DefaultValueProperty<ElementList> TARGET_KEY = EDGE_TYPE;

  /**
   * All entries in sequence.
   */
  @Deprecated
  @ApiMarker
  public ArrayList<LabelSet> entries = new ArrayList<>();

  /**
   * Empty list constructor for incremental additions.
   */
  public ElementList() {
  }

  /**
   * Custom entry constructor.
   *
   * @param entries the list to use.
   */
  @Deprecated
  @ApiMarker
  public ElementList(final ArrayList<LabelSet> entries) {
    // The given list is stored, not copied. Later changes by the caller show up here, and the
    // reverse.
    this.entries = entries;
  }

  /**
   * Creates a list that contains a single entry.
   */
  @Deprecated
  @ApiMarker
  public ElementList(final LabelSet label) {
    final ArrayList<LabelSet> list = new ArrayList<>();
    list.add(label);
    this.entries = list;
  }

  /**
   * Iterable view of all contained items.
   *
   * @return an {@link Iterable} over the entries.
   */
  @Nonnull
  public final Iterable<LabelSet> getEntries() {
    // Returns the live list, not a copy.
    return entries;
  }

  /**
   * Adds an entry for a key with a value.
   *
   * @param key   the key of the entry.
   * @param value the value of the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addValue(@Nonnull final PortSide key, final double value) {
    return addValueWithData(key, value, null);
  }

  /**
   * Adds an entry for a key with value zero.
   *
   * @param key the key of the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addKey(@Nonnull final PortSide key) {
    return addValueWithData(key, 0, null);
  }

  /**
   * Adds an entry for a key with a value and data.
   *
   * @param key   the key of the entry.
   * @param value the value of the entry.
   * @param data  the data attached to the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addValueWithData(@Nonnull final PortSide key, final double value, @Nullable final Object data) {
    // All value and key variants end here or in addStyledValueWithData. Entries are appended, so
    // insertion order is kept.
    entries.add(LabelSet.create(key, value, 1, data));
    return this;
  }

  /**
   * Adds an entry for a key with a point and a value.
   *
   * @param key   the key of the entry.
   * @param type  the point of the entry.
   * @param value the value of the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addStyledValue(@Nonnull final PortSide key, @Nonnull final Point type, final double value) {
    return addStyledValueWithData(key, type, value, null);
  }

  /**
   * Adds an entry for a key with a point and value zero.
   *
   * @param key  the key of the entry.
   * @param type the point of the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addStyledKey(@Nonnull final PortSide key, @Nonnull final Point type) {
    return addStyledValueWithData(key, type, 0, null);
  }

  /**
   * Adds an entry for a key without a point and with value zero.
   *
   * @param key the key of the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addPlainKey(@Nonnull final PortSide key) {
    return addStyledValueWithData(key, null, 0, null);
  }

  /**
   * Adds an entry for a key with a point, a value and data.
   *
   * @param key   the key of the entry.
   * @param type  the point of the entry.
   * @param value the value of the entry.
   * @param data  the data attached to the entry.
   * @return this list.
   */
  @Nonnull
  public final ElementList addStyledValueWithData(@Nonnull final PortSide key, @Nonnull final Point type, final double value, @Nullable final Object data) {
    entries.add(LabelSet.create(key, type, value, 1, data));
    return this;
  }

  /**
   * Adds an entry.
   *
   * @param pn the entry object.
   * @return this list.
   */
  @Deprecated
  @ApiMarker
  public final ElementList addItem(final LabelSet pn) {
    entries.add(pn);
    return this;
  }

  /**
   * Counts all entries.
   *
   * @return the count.
   */
  @Deprecated
  @ApiMarker
  public final int size() {
    return this.entries.size();
  }
}
