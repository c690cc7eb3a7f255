/*
 * Abstract Comparator base that stores a replaceable inner comparator, reachable through
 * getComparator, while subclasses supply compare themselves.
 */
package com.syvoto.ylafc.layout3;

import java.util.Comparator;

abstract class DelegatingComparator<T> implements Comparator<T> {

	final Comparator<T> getComparator() {
		return comparator;
	}

	final void setComparator(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	private Comparator<T> comparator;

	@Override
	public abstract int compare(T t, T t1);
}
