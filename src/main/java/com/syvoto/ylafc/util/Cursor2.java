package com.syvoto.ylafc.util;

/**
 * A cursor-like view for a {@link SortedView}.
 */
@Deprecated
@ApiMarker
public final class Cursor2<T> implements Buffer<T> {

  private final SortedView<T> view;
  private T current;

  /**
   * Creates a cursor over the given view, positioned at its first element.
   * @param view the view to move over
   */
  public Cursor2(final SortedView<T> view){
    this.view=view;
    // current is null when the view is empty, and ok relies on that.
    this.current=view.first2();
  }

  @Override
  public final boolean ok() {
    return current!=null;
  }

  @Override
  public final void next() {
    // next steps to the next higher element and prev to the next lower one. Either yields null
    // past the end.
    this.current=view.higher(current);
  }

  @Override
  public final void prev() {
    this.current=view.lower(current);
  }

  @Override
  public final void toFirst() {
    this.current=view.first2();
  }

  @Override
  public final void toLast() {
    this.current=view.last2();
  }

  @Override
  public final T current() {
    return current;
  }

  @Override
  public final int count() {
    // This is the size of the whole view, not the number of elements left.
    return view.size();
  }
}
