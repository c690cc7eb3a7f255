/*
 * Reports every pair of objects whose bounding rectangles overlap by sweeping along y while
 * keeping an index of x intervals. buildEndpoints turns each rectangle into an x interval plus a
 * start endpoint at its top y and an end endpoint at its bottom y, sorted so that starts precede
 * ends at equal positions. intersect walks these in order: a start queries the index for active
 * intervals that overlap it and then inserts itself, and an end removes its interval. IntervalTree
 * stores intervals in the buckets of an array-backed binary tree and recycles removed list cells
 * through a pool for later inserts.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.ApiMarker;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public final class Intersections {

  /**
   * accept receives the newly started object first and the already active object second.
   */
  public interface IntersectionHandler {
    /**
     * Called when objects of interest intersect
     *
     * @param first the first object of interest
     * @param second the second object of interest
     */
    void accept(@Nullable Object first, @Nullable Object second);
  }

  /**
   * Bucket count of the tree. With 15 buckets, indices 0 to 6 are inner nodes and 7 to 14 are
   * leaves, a complete binary tree with four levels.
   */
  static final int MAX_DEPTH = 15;

  private Intersections() {
  }

  /**
   * Each method copies this into a local on entry, so a change made during a call is not seen by
   * that call.
   */
  public static boolean abortFlag;

  /**
   * Reports every pair of objects whose bounds intersect to the given handler.
   * <p>
   * Objects with a negative width or height are ignored.
   * </p>
   *
   * @param objects              the objects
   * @param intersectionHandler  receives each pair of intersecting objects
   * @throws IllegalArgumentException if {@code objects} or {@code intersectionHandler} is {@code null}. */
  public static <T extends BoundsProvider> void intersect(@Nonnull final Iterable<T> objects, @Nonnull final IntersectionHandler intersectionHandler) {
    boolean aborted = abortFlag;
    try {
      // Both null checks throw IllegalArgumentException, and the catch blocks rethrow it
      // unchanged.
      if (objects == null) {
        throw new IllegalArgumentException("YList must not be null");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
    try {
      if (intersectionHandler == null) {
        throw new IllegalArgumentException("IntersectionHandler must not be null");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    // objects is iterated here and again below, so it must yield the same objects on each pass.
    Endpoint[] endpoints = buildEndpoints(objects);

    // compute the horizontal extent of all objects
    double lo = Double.MAX_VALUE;
    // -Double.MAX_VALUE is the most negative finite double, whereas Double.MIN_VALUE would be the
    // smallest positive value.
    double hi = -Double.MAX_VALUE;

    for (T object : objects) {
      Rectangle bounds = object.getBounds();
      if (bounds.width >= 0) {
        lo = Math.min(lo, bounds.x);
        hi = Math.max(hi, bounds.x + bounds.width);
      }
      if (aborted) {
        break;
      }
    }

    // build the interval tree
    IntervalIndex index = new IntervalTree(lo, hi, MAX_DEPTH);

    // iterate endpoints sorted in ascending order
    // a start endpoint first reports the active intervals it overlaps and is then inserted,
    // an end endpoint removes its interval, so all active intervals overlap the current one vertically
    for (final Endpoint endpoint : endpoints) {
      try {
        switch (endpoint.kind) {
          case Intersections.EndpointKind.START:
            // Querying before inserting means an object is never paired with itself, and each pair
            // is reported once, when the later of the two starts. Two rectangles starting at the
            // same y are still found, because the first one is inserted before the second one
            // queries.
            index.query(endpoint.interval, intersectionHandler);
            index.insert(endpoint.interval);
            break;
          case Intersections.EndpointKind.END:
            index.remove(endpoint.interval);
            break;
          default:
            break;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
      if (aborted) {
        break;
      }
    }
  }

  @Nonnull
  static <T extends BoundsProvider> Endpoint[] buildEndpoints(@Nonnull final Iterable<T> objects) {
    boolean aborted = abortFlag;

    NodeList<Endpoint> endpoints = new NodeList<>();
    for (T object : objects) {
      Rectangle bounds = object.getBounds();
      // Objects with negative width produce no endpoints, and neither do objects with negative
      // height while aborted is false.
      if (bounds.width < 0 || (bounds.height < 0 && !aborted)) {
        continue;
      }

      // create interval from bounds
      Interval interval = new Interval(bounds.x, bounds.x + bounds.width, object);

      // create start and end endpoints
      Endpoint start = new Endpoint(bounds.y, Intersections.EndpointKind.START, interval);
      Endpoint end = new Endpoint(bounds.y + bounds.height, Intersections.EndpointKind.END, interval);
      endpoints.add(start);
      endpoints.add(end);
      if (aborted) {
        break;
      }
    }
    Endpoint[] sorted = CollectionUtils2.toArray(Endpoint.class, endpoints);
    // After sorting, a rectangle ending at y = 10 and another starting at y = 10 are processed
    // start first, so the two touching rectangles are reported.
    Collections2.sort(sorted, new EndpointOrder());
    return sorted;
  }

  static final class IntervalTree implements IntervalIndex {
    @SuppressWarnings("unchecked")
    IntervalTree(double lo, double hi, int maxDepth) {
      boolean aborted = abortFlag;
      buckets = new NodeList[maxDepth];
      for (int i = 0; i < buckets.length && !aborted; i++) {
        buckets[i] = new NodeList<>();
      }
      this.lo = lo;
      this.hi = hi;
      span = hi - lo + 1;
      // Buckets below firstLeaf are inner nodes whose children sit at 2i+1 and 2i+2, and the rest
      // are leaves.
      firstLeaf = buckets.length / 2;
    }

    @Override
    public final void insert(@Nonnull Interval interval) {
      boolean aborted = abortFlag;
      int i = 0;
      double lo = this.lo, hi = this.hi;

      // The descent goes left when the interval lies wholly below the pivot and right when it lies
      // wholly above, and it stops at a leaf or at the first pivot the interval covers. remove
      // repeats the same descent to find the same bucket, so the two loops must stay identical.
      for (; i < firstLeaf && !aborted; ) {
        double pivot = 0.5 * (hi - lo);
        if (interval.max < pivot) {
          // lies on the left side
          i = (i << 1) + 1;
          hi = pivot;
        } else if (interval.min > pivot) {
          // lies on the right side
          i = (i << 1) + 2;
          lo = pivot;
        } else {
          // intersects the pivot
          break;
        }
      }

      // The pool is a stack of cells linked through their values, so taking its head pops one cell
      // for reuse.
      if (pool != null && !aborted) {
        // reuse a cell from the pool of removed cells
        @SuppressWarnings({"unchecked", "RawTypeCanBeGeneric"}) Node2<Object> node = pool;
        pool = (Node2<Object>) pool.getValue();
        node.setValue(interval);
        buckets[i].relink(node);
        interval.node = node;
        return;
      }
      // Keeping the cell lets remove unlink the interval directly instead of searching the bucket.
      interval.node = buckets[i].addNode(interval);
    }

    @Override
    public final void remove(@Nonnull final Interval interval) {
      boolean aborted = abortFlag;
      int i = 0;
      double lo = this.lo, hi = this.hi;

      for (; i < firstLeaf && !aborted; ) {
        double pivot = 0.5 * (hi - lo);
        if (interval.max < pivot) {
          // lies on the left side
          i = (i << 1) + 1;
          hi = pivot;
        } else if (interval.min > pivot) {
          // lies on the right side
          i = (i << 1) + 2;
          lo = pivot;
        } else {
          // intersects the pivot
          break;
        }
      }

      // The interval must currently be inserted, because its stored cell is unlinked from the
      // bucket found by the descent.
      buckets[i].unlink(interval.node);
      // the removed cell joins the pool
      interval.node.setValue(pool);
      //noinspection unchecked
      pool = interval.node;
    }

    final void queryNode(@Nonnull final Interval interval, @Nonnull final IntersectionHandler intersectionHandler, int index, double lo, double hi) {
      boolean aborted = abortFlag;
      // Query and insert compute the same pivot at each index, which the branches below rely on.
      double pivot = 0.5 * (hi - lo);
      Object payload = interval.payload;

      if (index < firstLeaf) {
        if (interval.max < pivot)
        // query left child node
        {
          // Members here cover this node's pivot but the query lies wholly to one side, so each
          // member needs the overlap test before it is reported.
          Node2<Object> node = buckets[index].head();
          while (node != null && !aborted) {
            @SuppressWarnings("unchecked")
            Interval member = (Interval) node.getValue();
            if (member.max >= interval.min && member.min <= interval.max) {
              intersectionHandler.accept(payload, member.payload);
            }

            node = node.getNextLink();
          }
          if (!aborted) {
            queryNode(interval, intersectionHandler, (index << 1) + 1, lo, pivot);
          }
        } else if (interval.min > pivot)
        // query right child node
        {
          Node2<Object> node = buckets[index].head();
          while (node != null && !aborted) {
            @SuppressWarnings("unchecked")
            Interval member = (Interval) node.getValue();
            if (member.max >= interval.min && member.min <= interval.max) {
              intersectionHandler.accept(payload, member.payload);
            }

            node = node.getNextLink();
          }
          if (!aborted) {
            queryNode(interval, intersectionHandler, (index << 1) + 2, pivot, hi);
          }
        } else
        // query both child nodes
        {
          // Members stored at this index cover the same pivot the query covers, since insert
          // descends through the same pivots. Both contain that pivot and therefore overlap, so no
          // test is needed.
          Node2<Object> node = buckets[index].head();
          while (node != null && !aborted) {
            @SuppressWarnings("unchecked")
            Interval member = (Interval) node.getValue();
            intersectionHandler.accept(payload, member.payload);
            node = node.getNextLink();
          }
          if (!aborted) {
            queryNode(interval, intersectionHandler, (index << 1) + 1, lo, pivot);
            queryNode(interval, intersectionHandler, (index << 1) + 2, pivot, hi);
          }
        }
      } else {
        // Leaves have no children, so each member is checked directly.
        for (Node2<Object> node = buckets[index].head(); node != null && !aborted; node = node.getNextLink()) {
          @SuppressWarnings("unchecked")
          Interval member = (Interval) node.getValue();
          if (member.max >= interval.min && member.min <= interval.max) {
            intersectionHandler.accept(payload, member.payload);
          }
        }
      }
    }

    @Override
    public final void query(@Nonnull Interval interval, @Nonnull IntersectionHandler intersectionHandler) {
      // The search starts at the root with the full horizontal extent.
      queryNode(interval, intersectionHandler, 0, lo, hi);
    }

    @SuppressWarnings("unchecked")
    NodeList<Object>[] buckets;
    @SuppressWarnings("unchecked")
    Node2<Object> pool;
    double lo, hi, span;
    int firstLeaf;
  }

  interface IntervalIndex {
    void insert(@Nonnull Interval interval);

    void remove(@Nonnull Interval interval);

    /** Finds all intervals that overlap the specified bounds
     * */
    void query(@Nonnull Interval bounds, @Nonnull IntersectionHandler handler);
  }

  static final class Interval {
    public Interval(double min, double max, @Nullable Object payload) {
      this(min, max, payload, 0);
    }

    public Interval(double min, double max, @Nullable Object payload, int depth) {
      this.min = min;
      this.max = max;
      level = depth;
      this.payload = payload;
    }

    final double min;
    final double max;
    final int level;
    @SuppressWarnings("unchecked")
    Node2<Object> node;
    Object payload;
  }

  @SuppressWarnings("WeakerAccess")
  static class EndpointKind {
    /**
     * EndpointOrder compares these raw values 0 and 1, so they must not change.
     */
    public static final int START = 0;
    public static final int END = 1;
  }

  static final class Endpoint {
    public Endpoint(double position, int kind, @Nonnull Interval interval) {
      this.interval = interval;
      this.position = position;
      this.kind = kind;
    }

    public final double getPosition() {
      return position;
    }

    public final int getKind() {
      return kind;
    }

    @Nonnull
    public final Interval getInterval() {
      return interval;
    }

    final double position;
    final int kind;
    final Interval interval;
  }

  static class EndpointOrder implements Comparator<Endpoint> {
    @Override
    public final int compare(Endpoint a, Endpoint b) {
      if (a == null || b == null) {
        // Null endpoints are ordered by Comparators.compareNullable.
        return Comparators.compareNullable(a, b);
      }
      if (a.position < b.position) {
        return -1;
      }
      if (a.position > b.position) {
        return +1;
      }
      // At equal positions an end sorts after a start, so intervals touching in y are still active
      // when the start queries.
      if (a.kind == 1 && b.kind == 0) {
        return +1;
      }
      if (a.kind == 0 && b.kind == 1) {
        return -1;
      }

      return 0;
    }
  }
}
