package com.syvoto.ylafc.routing;

/**
 * The corners at one node of the planarity test (a {@link NodeChain} or a {@link RoutedPath}), in
 * order along the node: end 0 is the first corner (firstCorner(), cell firstCell()), end 1 the last
 * one (lastCorner(), cell lastCell()). The two ends are the corners by which the node lies on the
 * outer side of its part; a walk that enters the node by one end leaves it by the other (otherEnd).
 */
final class Graph2 {
  private Link first;
  private Link last;
  private int count;
  /**
   * For the list of a root copy: the corner whose orientation tells that the list is to be read
   * turned round (see {@link RoutedPath#turnRound()}); a merge turns the list before it moves it.
   */
  Corner orientation;

  Graph2() {
  }

  /** The corner at the other end from the given one: the last for the first, else the first. */
  final Corner otherEnd(Corner corner) {
    return firstCorner() == corner ? lastCorner() : firstCorner();
  }

  /** Whether the two ends are different corners (at least two corners). */
  final boolean hasTwoEnds() {
    return count > 1;
  }

  /** Adds the corner at end 1 (the back) and returns its cell. */
  final Link addLast(Corner corner) {
    Link cell = new Link(corner, this);
    cell.previous = last;
    if (last != null) {
      last.next = cell;
    } else {
      first = cell;
    }
    last = cell;
    count++;
    return cell;
  }

  /** Takes the corner out of the list, wherever it is; a corner that is not in it is ignored. */
  final void remove(Corner corner) {
    for (Link cell = first; cell != null; cell = cell.next) {
      if (cell.corner == corner) {
        unlink(cell);
        return;
      }
    }
  }

  /** Adds the corner at end 0 (the front) and returns its cell. */
  final Link addFirst(Corner corner) {
    Link cell = new Link(corner, this);
    cell.next = first;
    if (first != null) {
      first.previous = cell;
    } else {
      last = cell;
    }
    first = cell;
    count++;
    return cell;
  }

  /** The corner at end 1, or null for an empty list. */
  final Corner lastCorner() {
    return last != null ? last.corner : null;
  }

  /** The corner at end 0, or null for an empty list. */
  final Corner firstCorner() {
    return first != null ? first.corner : null;
  }

  /** The cell at end 0, or null. */
  final Link firstCell() {
    return first;
  }

  /** The cell at end 1, or null. */
  final Link lastCell() {
    return last;
  }

  /** Moves all corners of the other list, in their order, before the first corner of this one. */
  final void prepend(Graph2 other) {
    if (other == this || other.first == null) {
      return;
    }
    other.settleOrientation();
    for (Link cell = other.first; cell != null; cell = cell.next) {
      cell.list = this;
    }
    other.last.next = first;
    if (first != null) {
      first.previous = other.last;
    } else {
      last = other.last;
    }
    first = other.first;
    count += other.count;
    other.first = null;
    other.last = null;
    other.count = 0;
  }

  /** Moves all corners of the other list, in their order, after the last corner of this one. */
  final void append(Graph2 other) {
    if (other == this || other.first == null) {
      return;
    }
    other.settleOrientation();
    for (Link cell = other.first; cell != null; cell = cell.next) {
      cell.list = this;
    }
    other.first.previous = last;
    if (last != null) {
      last.next = other.first;
    } else {
      first = other.first;
    }
    last = other.last;
    count += other.count;
    other.first = null;
    other.last = null;
    other.count = 0;
  }

  /** Puts the corners at end 0 one after the other, so that the last one ends up first. */
  final void addFirst(CornerList corners) {
    for (CornerList.Cursor cursor = corners.cursor(); cursor.hasNext();) {
      addFirst((Corner) cursor.next());
    }
  }

  /** Puts the corners at end 1 one after the other, in their order. */
  final void addLast(CornerList corners) {
    for (CornerList.Cursor cursor = corners.cursor(); cursor.hasNext();) {
      addLast((Corner) cursor.next());
    }
  }

  /** Turns the list round when its orientation corner says so, and clears that mark. */
  private void settleOrientation() {
    if (orientation == null || !orientation.isInverted()) {
      return;
    }
    orientation.invert();
    Link cell = first;
    while (cell != null) {
      Link next = cell.next;
      cell.next = cell.previous;
      cell.previous = next;
      cell = next;
    }
    Link end = first;
    first = last;
    last = end;
  }

  final void unlink(Link cell) {
    if (cell.previous != null) {
      cell.previous.next = cell.next;
    } else {
      first = cell.next;
    }
    if (cell.next != null) {
      cell.next.previous = cell.previous;
    } else {
      last = cell.previous;
    }
    cell.previous = null;
    cell.next = null;
    cell.list = null;
    count--;
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("[");
    for (Link cell = first; cell != null; cell = cell.next) {
      if (cell != first) {
        text.append(", ");
      }
      text.append(cell.corner);
    }
    return text.append(']').toString();
  }
}
