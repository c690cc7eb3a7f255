/*
 * Presents an edge's path as positions indexed 0 for the start terminal, 1 to n for its n bend
 * points, and n+1 for the end terminal, read live from the edge's bend-point chain. Each lookup
 * builds a fresh PathPosition, so callers compare positions with equals rather than identity.
 * Stepping with nextOf and previousOf follows the bend points' own links and passes to the
 * terminals at the chain ends.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cursor2;
import com.syvoto.ylafc.util.CursorIterator;
import com.syvoto.ylafc.util.ElementIterable;
import com.syvoto.ylafc.util.SortedView;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.Iterator;

import javax.annotation.Nonnull;

/** Sequence of terminal and intermediate positions along an {@link Edge}. */
final class PathPositions
    implements TypedIterable<PathPosition>, SortedView, ElementIterable<PathPosition> {
  /** The {@link Edge} to which this {@link PathPositions} refers. */
  private final Edge owner;

  /**
   * @param owner The edge to address the bend points of
   */
  public PathPositions(Edge owner) {
    this.owner = owner;
  }

  @Override
  public final PathPosition get3(int i) {
    if (i < 0 || i >= size()) return null;
    LinkedChain<BendPoint> l = owner.snapshot.bendPoints;
    // Example: with 2 bends the size is 4, so i = 2 yields the bend at chain index 1, and i = 3
    // yields the end terminal.
    return i == 0
        ? first2()
        : i == l.count + 1
            ? last2()
            : new PathPosition(owner, l.get3(i - 1));
  }

  @Override
  public final Buffer<PathPosition> cursor() {
    return new Cursor2<>(this);
  }

  @Override
  public final Iterator<PathPosition> iterator() {
    return new CursorIterator<>(this);
  }

  @Override
  public final int size() {
    return owner.snapshot.bendPoints.count + 2; // size of bend points plus terminals
  }

  @Nonnull
  @Override
  public final PathPosition first2() {
    return new PathPosition(owner, true);
  }

  @Nonnull
  @Override
  public final PathPosition last2() {
    return new PathPosition(owner, false);
  }

  /**
   * Only the owning edge is compared; a null position gives false.
   */
  public final boolean contains(PathPosition k) {
    return (k != null ? k.getOwner() : null) == owner;
  }

  public final PathPosition nextOf(PathPosition k) {
    // The end terminal has no successor, and the start terminal has no predecessor below.
    if (k.isAtEnd()) {
      return null;
    } else if (k.isAtStart()) {
      // From the start, an edge without bends goes straight to the end terminal.
      return owner.snapshot.bendPoints.head != null
          ? new PathPosition(owner, owner.snapshot.bendPoints.head)
          : last2();
    } else {
      return k.bend.next == null ? last2() : new PathPosition(owner, (BendPoint) k.bend.next);
    }
  }

  public final PathPosition previousOf(PathPosition k) {
    if (k.isAtStart()) {
      return null;
    } else if (k.isAtEnd()) {
      // From the end, an edge without bends goes straight back to the start terminal.
      return owner.snapshot.bendPoints.tail != null
          ? new PathPosition(owner, owner.snapshot.bendPoints.tail)
          : first2();
    } else {
      return k.bend.prev == null ? first2() : new PathPosition(owner, (BendPoint) k.bend.prev);
    }
  }

  @Override
  public Object lower(Object e) {
    return previousOf((PathPosition) e);
  }

  @Override
  public Object higher(Object e) {
    return nextOf((PathPosition) e);
  }
}
