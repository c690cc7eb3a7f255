package com.syvoto.ylafc.routing;

/**
 * Cell of a {@link Graph2} corner list: it holds one corner and its neighbours in the list.
 * getCorner() is the corner; detach() takes the cell out of its list and returns it, so that
 * {@code graph.firstCell().detach().getCorner()} removes the first corner and gives it back.
 */
final class Link {
  Link previous;
  Link next;
  final Corner corner;
  Graph2 list;

  Link(Corner corner, Graph2 list) {
    this.corner = corner;
    this.list = list;
  }

  /** Takes this cell out of its list (a cell of no list stays as it is) and returns it. */
  final Link detach() {
    if (list != null) {
      list.unlink(this);
    }
    return this;
  }

  /** The corner of this cell. */
  final Corner getCorner() {
    return corner;
  }

  final Link getNext() {
    return next;
  }

  final Link getPrevious() {
    return previous;
  }
}
