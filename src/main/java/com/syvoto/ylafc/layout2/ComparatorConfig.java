/*
 * Holds four independently configurable lookups (a per-node edge comparator, a per-edge comparable
 * value, a per-node node comparator and a per-node comparable value) and turns whichever one is
 * set into a single per-node edge comparator. Each getter creates its lookup on first use, seeded
 * with a null constant. The Function, Provider, Map and Constant setters then configure that
 * lookup in place and leave the other three untouched. Passing a whole lookup instead clears all
 * four first, so it replaces every earlier setting. resolveNodeEdgeComparator picks one source in
 * a fixed priority and adapts value-based and node-based sources into edge comparators through the
 * visitor's opposite-node mapping.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for configuring comparators.
 *
 */
public final class ComparatorConfig<TNode, TEdge> {
  /**
   * Null until its getter or whole-lookup setter first touches it; resolveNodeEdgeComparator
   * treats a null field as not configured.
   */
  private Lookup<TNode, Comparator<TEdge>> edgeComparator;
  private Lookup<TNode, Comparator<TNode>> nodeComparator;
  private Lookup<TEdge, Comparable> edgeValue;
  private Lookup<TNode, Comparable> nodeValue;

  /**
   * A delegate that is lazily created and returns the constant null if no edge comparator is
   * configured.
   */
  @Nonnull
  public final Lookup<TNode, Comparator<TEdge>> getNodeEdgeComparator() {
    // Lazy creation means the partial setters below need no prior call, and the lookup starts out
    // seeded with a null constant.
    if (edgeComparator == null) {
      edgeComparator = new Lookup<>((Comparator<TEdge>) null);
    }
    return edgeComparator;
  }

  public final void setNodeEdgeComparator(@Nonnull Lookup<TNode, Comparator<TEdge>> value) {
    // Clearing before the assignment discards the other three lookups, so a whole-lookup setter
    // replaces any value, node or comparator source set earlier.
    clear();
    edgeComparator = value;
  }

  public final void setNodeEdgeComparatorFunction(@Nullable Function<TNode, ? extends Comparator<? extends TEdge>> value) {
    // The cast through the raw Function type drops the wildcard bounds unchecked, so a comparator
    // for a narrower edge type is not verified here.
    getNodeEdgeComparator().setFunction((Function<TNode, Comparator<TEdge>>) (Function) value);
  }

  public final void setNodeEdgeComparatorProvider(@Nonnull ValueMap2<TNode, ? extends Comparator<? extends TEdge>> value) {
    getNodeEdgeComparator().setMapping((ValueMap2<TNode, Comparator<TEdge>>) (ValueMap2) value);
  }

  public final void setNodeEdgeComparatorMap(@Nullable Map<TNode, ? extends Comparator<? extends TEdge>> value) {
    getNodeEdgeComparator().setDictionary((Map<TNode, Comparator<TEdge>>) (Map) value);
  }

  public final void setNodeEdgeComparatorConstant(@Nullable Comparator<TEdge> value) {
    getNodeEdgeComparator().setValue(value);
  }

  @Nonnull
  public final Lookup<TEdge, Comparable> getEdgeValue() {
    if (edgeValue == null) {
      edgeValue = new Lookup<>((Comparable) null);
    }
    return edgeValue;
  }

  public final void setEdgeValue(@Nonnull Lookup<TEdge, Comparable> value) {
    clear();
    edgeValue = value;
  }

  public final void setEdgeValueFunction(@Nullable Function<TEdge, ? extends Comparable> value) {
    getEdgeValue().setFunction((Function<TEdge, Comparable>) value);
  }

  public final void setEdgeValueProvider(@Nonnull ValueMap2<TEdge, ? extends Comparable> value) {
    getEdgeValue().setMapping((ValueMap2<TEdge, Comparable>) value);
  }

  public final void setEdgeValueMap(@Nullable Map<TEdge, ? extends Comparable> value) {
    getEdgeValue().setDictionary((Map<TEdge, Comparable>) value);
  }

  public final void setEdgeValueConstant(@Nullable Comparable value) {
    getEdgeValue().setValue(value);
  }

  @Nonnull
  public final Lookup<TNode, Comparable> getNodeValue() {
    if (nodeValue == null) {
      nodeValue = new Lookup<>((Comparable) null);
    }
    return nodeValue;
  }

  public final void setNodeValue(@Nonnull Lookup<TNode, Comparable> value) {
    clear();
    nodeValue = value;
  }

  public final void setNodeValueFunction(@Nullable Function<TNode, ? extends Comparable> value) {
    getNodeValue().setFunction((Function<TNode, Comparable>) value);
  }

  public final void setNodeValueProvider(@Nonnull ValueMap2<TNode, ? extends Comparable> value) {
    getNodeValue().setMapping((ValueMap2<TNode, Comparable>) value);
  }

  public final void setNodeValueMap(@Nullable Map<TNode, ? extends Comparable> value) {
    getNodeValue().setDictionary((Map<TNode, Comparable>) value);
  }

  public final void setNodeValueConstant(@Nullable Comparable value) {
    getNodeValue().setValue(value);
  }

  @Nonnull
  public final Lookup<TNode, Comparator<TNode>> getNodeComparator() {
    if (nodeComparator == null) {
      nodeComparator = new Lookup<>((Comparator<TNode>) null);
    }
    return nodeComparator;
  }

  public final void setNodeComparator(@Nonnull Lookup<TNode, Comparator<TNode>> value) {
    clear();
    nodeComparator = value;
  }

  public final void setNodeComparatorFunction(@Nullable Function<TNode, ? extends Comparator<? extends TNode>> value) {
    getNodeComparator().setFunction((Function<TNode, Comparator<TNode>>) (Function) value);
  }

  public final void setNodeComparatorProvider(@Nonnull ValueMap2<TNode, ? extends Comparator<? extends TNode>> value) {
    getNodeComparator().setMapping((ValueMap2<TNode, Comparator<TNode>>) (ValueMap2) value);
  }

  public final void setNodeComparatorMap(@Nullable Map<TNode, ? extends Comparator<? extends TNode>> value) {
    getNodeComparator().setDictionary((Map<TNode, Comparator<TNode>>) (Map) value);
  }

  public final void setNodeComparatorConstant(@Nullable Comparator<TNode> value) {
    getNodeComparator().setValue(value);
  }

  /**
   * @return A Lookup of edge comparators, or {@code null} if nothing is configured.
   */
  @Deprecated
  @ApiMarker
  public final <TNodeLabel, TEdgeLabel>
  Lookup<TNode, Comparator<TEdge>> resolveNodeEdgeComparator(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitorAdapter)
  {

    // Priority order is an explicit edge comparator, then edge values, then a node comparator,
    // then node values; the first source found is used alone.
    if (edgeComparator != null && edgeComparator.isDefined()) {
      //if a custom edge comparator is defined we use that
      return edgeComparator;
    } else {
      // A null mapping is treated like an absent lookup and falls through to the next source.
      final ValueMap2<TEdge, Comparable> edgeValue = this.edgeValue != null ? this.edgeValue.toMapping() : null;
      if (edgeValue != null) {
        //if a custom edge value map is defined we create a comparator that
        //compares edges according to this value map
        return comparatorOf(e -> edgeValue.get2(e));
      } else {
        final ValueMap2<TNode, Comparator<TNode>> nodeComparator = this.nodeComparator != null ? this.nodeComparator.toMapping() : null;
        if (nodeComparator != null) {
          //if a custom node comparator is defined we create a comparator that compares
          //the opposite nodes
          final Lookup<TNode, Comparator<TEdge>> result = new Lookup<>((Comparator<TEdge>) null);
          // The function runs per node n, so each node's edges are ordered by the comparator
          // configured for n itself, applied to the nodes at the far ends of the two edges.
          result.setFunction(n -> {
            return (e1, e2) -> {
              final Comparator<TNode> nodeComp = nodeComparator.get2(n);
              final Integer res = nodeComp != null
                  ? nodeComp.compare(
                  visitorAdapter.getOppositeNode(e1),
                  visitorAdapter.getOppositeNode(e2)) : null;
              // A node without a comparator makes every pair of its edges compare equal (0), which
              // a stable sort leaves in their input order.
              return res != null ? res : 0;
            };
          });
          return result;
        } else {
          final ValueMap2<TNode, Comparable> nodeValue = this.nodeValue != null ? this.nodeValue.toMapping() : null;
          if (nodeValue != null) {
            //if a custom node value map is defined we create a comparator that compares the
            //opposite node values
            return comparatorOf(e -> {
              // Edges are ranked by the value of their opposite node as seen through the visitor,
              // not by anything stored on the edge itself.
              final TNode oppositeNode = visitorAdapter.getOppositeNode(e);
              return nodeValue.get2(oppositeNode);
            });
          } else {
            // Null, not an empty lookup, signals that no comparator source is configured.
            return null;
          }
        }
      }
    }
  }

  /**
   * Wraps one value extractor into a constant comparator that is the same for every node and ranks
   * edges by their extracted values.
   */
  private static <TNode, TEdge> Lookup<TNode, Comparator<TEdge>> comparatorOf(Function<TEdge, Comparable> edgeValue) {
    final Lookup<TNode, Comparator<TEdge>> c = new Lookup<>((Comparator<TEdge>) null);
    c.setValue((e1, e2) -> {
      final Comparable v1 = edgeValue.apply(e1);
      final Comparable v2 = edgeValue.apply(e2);
      // Null values sort after all non-null ones, and two nulls tie: values 3 and null give -1, so
      // the edge valued 3 comes first.
      return v1 == null && v2 == null ? 0 : v1 == null ? 1 : v2 == null ? -1 : v1.compareTo(v2);
    });
    return c;
  }

  /**
   * Nulls all four fields rather than one, which is what makes the whole-lookup setters mutually
   * exclusive.
   */
  private void clear() {
    edgeComparator = null;
    nodeComparator = null;
    edgeValue = null;
    nodeValue = null;
  }
}
