package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides {@link Cursor3} and {@link Iterator} functionality over the elements of a {@link SortedView}, in the view's order.
 * Internally, this class keeps storage for one object that was retrieved from the view.
 */
@Deprecated
@ApiMarker
public final class CursorIterator<TItem> implements Cursor3<TItem>, Iterator<TItem> {

	private final SortedView<TItem> source;
	private TItem current;
	private boolean hasCurrent;
	private boolean fetched;
	private boolean started;

	public CursorIterator(SortedView<TItem> source) {
		this.source = source;
	}

	@Override
	public final void dispose() {}

	@Override
	public final boolean advance() {
		// After the first step, each step asks the view for the item strictly above the current
		// one.
		if (started) {
			setCurrent(source.higher(current()));
		} else {
			setCurrent(source.first2());
			started = true;
		}
		// A null from the view marks the end, so null cannot be a yielded item.
		return current() != null;
	}

	@Override
	public final void reset() {
		setCurrent(null);
		started = false;
		fetched = false;
	}

	@Override
	public final TItem current() {
		return current;
	}

	private final void setCurrent(TItem aCurrent) {
		current = aCurrent;
	}

	@Override
	public TItem next() {
		// hasNext may already have advanced; the fetched flag stops next from advancing again and
		// skipping an item.
		if (!fetched) {
			fetched = true;
			hasCurrent = advance();
		}
		if (hasCurrent) {
			fetched = false;
			return current();
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public boolean hasNext() {
		if (!fetched) {
			fetched = true;
			hasCurrent = advance();
		}
		return hasCurrent;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
