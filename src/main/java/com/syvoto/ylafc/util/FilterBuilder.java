package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A filter that matches either a single item, the items of a matcher, the items of a predicate,
 * the items of a collection or the items of an iterable.
 * Items that are matched by the {@link #getNext() next} filter are excluded.
 */
public final class FilterBuilder<TItem> {

	@Deprecated
	@ApiMarker
	public FilterBuilder () {
	}

  /**
	 * Gets the single item of this filter.  If defined, this filter matches this item by identity.
   */
	@Nullable
	public final TItem getItem() {
		return item;
	}

	/**
	 * Sets the single item of this filter and clears the other criteria.
	 */
	public final void setItem( @Nullable TItem item ) {
		// Each setter clears the other criteria first, so at most one own criterion is set at a
		// time; the next filter is kept.
		clear();
		this.item = item;
	}

	/**
	 * Gets the predicate that matches the items of this filter.
	 */
	@Nullable
	public final Predicate<TItem> getPredicate() {
		return predicate;
	}

	/**
	 * Sets the predicate that matches the items of this filter and clears the other criteria.
	 */
	public final void setPredicate( @Nullable Predicate<TItem> predicate ) {
		clear();
		this.predicate = predicate;
	}

	/**
	 * Gets the matcher that matches the items of this filter.
	 */
	@Nullable
	public final ValueMap2<TItem, Boolean> getMatcher() {
		return matcher;
	}

	/**
	 * Sets the matcher that matches the items of this filter and clears the other criteria.
	 */
	public final void setMatcher( @Nullable ValueMap2<TItem, Boolean> matcher ) {
		clear();
		this.matcher = matcher;
	}

  /**
	 * Gets the collection of items matched by this filter, creating an empty one if none is set.
   */
	@Nonnull
	public final Collection<TItem> getItems() {
		// The list is created and stored lazily, so calling this getter alone makes items non-null
		// and isSet true, and an empty list then matches nothing.
		return items = items != null ? items : new ArrayList<>();
	}

	/**
	 * Sets the collection of items matched by this filter and clears the other criteria.
	 */
	public final void setItems( @Nonnull Collection<TItem> items ) {
		clear();
		this.items = items;
	}

  /**
	 * Gets the Iterable for the items for this filter.
   */
	@Nullable
	public final Iterable<TItem> getIterable() {
		return iterable;
	}

	/**
	 * Sets the Iterable for the items for this filter and clears the other criteria.
	 */
	public final void setIterable( @Nullable Iterable<TItem> iterable ) {
		clear();
		this.iterable = iterable;
	}

	/**
	 * Gets the next filter, creating it if none is set.
	 */
	@Nonnull
	public final FilterBuilder<TItem> getNext() {
		// Creating the next filter does not make it set; isSet checks its criteria, so an empty
		// next filter excludes nothing.
		next = next != null ? next : new FilterBuilder<>();
		return next;
	}

	/**
	 * Sets the next filter.
	 */
	public final void setNext( @Nonnull FilterBuilder<TItem> next ) {
		this.next = next;
	}

  /** Sets the matcher of the next filter, whose matches are excluded. */
  public final void matchBy( @Nullable ValueMap2<TItem, Boolean> matcher ) {
		getNext().setMatcher(matcher);
  }

  /** Sets the predicate of the next filter, whose matches are excluded. */
  public final void matchPredicate( @Nullable Predicate<TItem> predicate ) {
		getNext().setPredicate(predicate);
  }

  /** Sets the iterable of the next filter, whose matches are excluded. */
  public final void matchIterable( @Nullable Iterable<TItem> items ) {
		getNext().setIterable(items);
  }

  /** Sets the item of the next filter, which is then excluded. */
  public final void matchItem( @Nullable TItem item ) {
		getNext().setItem(item);
  }

  /** Builds a matcher for this filter, or {@code null} if this filter has no criteria. */
  @Deprecated
  @ApiMarker
  @Nullable
  public final ValueMap2<TItem, Boolean> buildMatcher() {
    // A next filter without criteria is treated as absent.
    final boolean hasNext = next != null && next.isSet();
    if (item != null) {
      // If the next filter excludes the single item, nothing can match, so a constant false
      // matcher is returned; otherwise items match by identity.
      return hasNext && next.matches(item)
			             ? ValueMap2.constant(false)
			             : ValueMap2.fromFunction(e -> e == item, null);
		} else if (matcher != null) {
			if (hasNext) {
				final ValueMap2<TItem, Boolean> nextMatcher = next.buildMatcher();
				// The next matcher is built once, outside the lambda. next.isSet() guarantees it
				// is non-null, because buildMatcher returns null only for a filter without
				// criteria.
				return ValueMap2.fromFunction(e -> matcher.get2(e) && !nextMatcher.get2(e), null);
			} else {
        return matcher;
      }
		} else if (predicate != null) {
			if (hasNext) {
				final ValueMap2<TItem, Boolean> nextMatcher = next.buildMatcher();
				return ValueMap2.fromFunction(e -> predicate.test(e) && !nextMatcher.get2(e), null);
			} else {
        return ValueMap2.fromFunction(predicate::test, null);
      }
		} else if (items != null || iterable != null) {
      // collect the accepted items into a map
      final DefaultValueMap<TItem, Boolean> map = new DefaultValueMap<>(false);
			// The map is filled now, so later changes to items or iterable are not reflected.
			// items takes precedence over iterable, and excluded items are never put.
			final ValueMap2<TItem, Boolean> nextMatcher = hasNext ? next.buildMatcher() : null;
      for (final TItem item : items != null ? items : iterable) {
				if (!hasNext || !nextMatcher.get2(item)) {
					map.put2(item, true);
				}
      }
      return map;
    } else {
			if (hasNext) {
				// matches everything the next filter does not match
				final ValueMap2<TItem, Boolean> nextMatcher = next.buildMatcher();
				return ValueMap2.fromFunction(e -> !nextMatcher.get2(e), null);
			} else {
				// Null means no criteria anywhere in the chain; callers must handle it.
				return null;
			}
		}
  }

  /** Same as {@link #buildMatcher()}. */
  @Nullable
  public final ValueMap2<TItem, Boolean> toMapping() {
    return buildMatcher();
  }

  /**
   * Applies the filter to the <code>input</code> collection and returns the intersection.
	 * It is recommended that the returned result is not modified because it may change with the input or internal state of the filter / collection.
   */
  @Deprecated
  @ApiMarker
  @Nullable
  public final Iterable<TItem> filter( @Nonnull Iterable<TItem> input ) {
		// Without a set next filter only the own criteria apply, and the result is null when there
		// are none.
		return next != null && next.isSet()
				? filterChain(input)
				: applyOwn(input);
  }

  /**
   * Applies the own criteria of this filter to the <code>input</code> collection and returns the intersection,
   * or {@code null} if this filter has no own criteria.
	 * It is recommended that the returned result is not modified because it may change with the input or internal state of the filter / collection.
   */
  @Nullable
  private Iterable<TItem> applyOwn( @Nonnull Iterable<TItem> input ) {
		if (item != null) {
			// The result is a one-element list or an empty list, never null.
			return CollectionUtils.contains(input, item)
					? new SingletonList<>(item)
					: EmptyList.empty();
		} else if (matcher != null) {
			return CollectionUtils.filter(input, e -> matcher.get2(e));
			} else if (predicate != null) {
			return CollectionUtils.filter(input, e -> predicate.test(e));
		} else if (items != null) {
			// the same collection needs no intersection
			return input != items ? CollectionUtils.intersect(items, input) : items;
		} else if (iterable != null) {
			// the same iterable needs no intersection
			return input != iterable ? CollectionUtils.intersect(iterable, input) : iterable;
		} else {
			return null;
		}
  }

	/**
	 * Applies the filter to the <code>input</code> collection and returns the first element found.
	 */
	@Nullable
	final TItem findFirst( @Nonnull Iterable<TItem> elementIterable ) {
		if (item != null) {
			// A single item needs no filtering, only the exclusion by the next filter and a
			// containment check in the input.
			return next == null || !next.isSet() || !next.matches(item)
					? (CollectionUtils.contains(elementIterable, item) ? item : null)
					: null;
		} else {
			Iterable<TItem> filtered = filter(elementIterable);
			// filter yields null when there are no criteria, so the result is then null rather
			// than the first input element.
			return filtered != null ? CollectionUtils.first(filtered) : null;
		}
	}

	private boolean matches(TItem element) {
		// The exclusion by the next filter is checked first, recursively down the chain. clear
		// keeps the own criteria mutually exclusive, so the order of the following checks does not
		// matter.
		if (next != null && next.isSet() && next.matches(element)) return false;
		if (item != null) return item == element;
		if (iterable != null) return CollectionUtils.contains(iterable, element);
		if (items != null) return items.contains(element);
		if (matcher != null) return matcher.get2(element);
		if (predicate != null) return predicate.test(element);
		return false;
	}

  /** Clears the filter criteria.
   * The {@link #getNext() next filter} remains unchanged.
	 */
  private void clear() {
    matcher = null;
    predicate = null;
    iterable = null;
    items = null;
    item = null;
  }

  /**
   * Determines whether any of the properties has been set, i.e. whether the filter has criteria.
   */
  @Deprecated
  @ApiMarker
  public final boolean isSet() {
    // A chain counts as set if any filter down it has criteria.
    return item != null ||
           matcher != null ||
           predicate != null ||
           items != null ||
           iterable != null ||
		       next != null && next.isSet();
  }

	/**
	 * Filters according to this filter and excludes the matches of the next filter.
	 * @param input a collection of items to be combined with this and further filters.
	 * @return an {@link Iterable} that provides elements from the <code>input</code> which match this filter but not the next one.
	 */
	@Nonnull
	private Iterable<TItem> filterChain( @Nonnull Iterable<TItem> input ) {
		// fast filtering for input vs. current filter
		Iterable<TItem> inputFilteredWithCurrent = applyOwn(input);
		// Without own criteria, the whole input passes on to the exclusion step.
		Iterable<TItem> chainResult = inputFilteredWithCurrent != null ? inputFilteredWithCurrent : input;

		// remove the matches of the next filter
		if (next != null && next.isSet()) {
			if (next.predicate != null) {
				final Predicate<TItem> predicate = next.predicate;
				chainResult = CollectionUtils.filter(chainResult, e -> !predicate.test(e));
			} else if (next.item != null) {
				final TItem item = next.item;
				chainResult = CollectionUtils.filter(chainResult, e -> e != item);
			} else if (next.matcher != null) {
        final ValueMap2<TItem, Boolean> matcher = next.matcher;
				chainResult = CollectionUtils.filter(chainResult, e -> !matcher.get2(e));
			} else {
				// For item collections, iterables or a further chain, the input is copied into a
				// list, filtered by the next filter recursively, and the matches are subtracted.
				ArrayList<TItem> newInput = CollectionUtils.toArrayList(chainResult);
				final Iterable<TItem> filtered = next.filter(newInput);
				chainResult = filtered != null ? CollectionUtils.subtract(newInput, filtered) : newInput;
			}
		}
		return chainResult;
	}

  private Collection<TItem> items;
  private Iterable<TItem> iterable;
	private FilterBuilder<TItem> next;
  @Nullable
	private ValueMap2<TItem, Boolean> matcher;
	@Nullable
	private Predicate<TItem> predicate;
	@Nullable
	private TItem item;
}
