/*
 * Collects per-node points, per-node point views and per-edge bend lists, each held in a Lookup
 * that its accessor creates on first use, and hands them to a Visitor in apply. Each setter
 * overload either replaces the whole Lookup or feeds one source (function, ValueMap2, Map or
 * default value) into the existing one, creating it first if needed. apply passes each Lookup
 * under its LayoutKeys key together with a GeometryCopies copy function for that value type.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.GeometryCopies;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specifies points for nodes and bends for edges.
 */
public final class GeometryMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  private Lookup<TNode, PointLike> nodePoints;

  @Nonnull
  public Lookup<TNode, PointLike> nodePoints() {
    // Creates an empty Lookup with a null default on the first call and stores it, so later
    // setters and reads share one instance.
    return this.nodePoints = this.nodePoints != null ? this.nodePoints : new Lookup<>((PointLike) null);
  }

  /**
   * Replaces the Lookup wholesale; sources fed in earlier through the other overloads stay with
   * the old instance and are no longer reached from here.
   */
  public void setNodePoints(@Nonnull Lookup<TNode, PointLike> nodePoints) {
    this.nodePoints = nodePoints;
  }

  public void setNodePoints(@Nullable Function<TNode, ? extends PointLike> getter) {
    // The unchecked cast lets a getter returning any PointLike subtype fill a Lookup typed on
    // PointLike itself.
    nodePoints().setFunction((Function<TNode, PointLike>) getter);
  }

  public void setNodePoints(@Nonnull ValueMap2<TNode, ? extends PointLike> nodePoints) {
    this.nodePoints().setMapping((ValueMap2<TNode, PointLike>) nodePoints);
  }

  public void setNodePoints(@Nullable Map<TNode, ? extends PointLike> map) {
    nodePoints().setDictionary((Map<TNode, PointLike>) map);
  }

  public void setDefaultNodePoint(@Nullable PointLike point) {
    this.nodePoints().setValue(point);
  }

  private Lookup<TNode, PointView> nodePointViews;

  @Nonnull
  public Lookup<TNode, PointView> nodePointViews() {
    return this.nodePointViews = this.nodePointViews != null ? this.nodePointViews : new Lookup<>((PointView) null);
  }

  public void setNodePointViews(@Nonnull Lookup<TNode, PointView> nodePointViews) {
    this.nodePointViews = nodePointViews;
  }

  public void setNodePointViews(@Nullable Function<TNode, ? extends PointView> getter) {
    nodePointViews().setFunction((Function<TNode, PointView>) getter);
  }

  public void setNodePointViews(@Nonnull ValueMap2<TNode, ? extends PointView> map) {
    this.nodePointViews().setMapping((ValueMap2<TNode, PointView>) map);
  }

  public void setNodePointViews(@Nullable Map<TNode, ? extends PointView> map) {
    nodePointViews().setDictionary((Map<TNode, PointView>) map);
  }

  public void setDefaultNodePointView(@Nullable PointView pointView) {
    this.nodePointViews().setValue(pointView);
  }

  private Lookup<TEdge, Iterable<PointLike>> edgeBends;

  @Nonnull
  public Lookup<TEdge, Iterable<PointLike>> edgeBends() {
    // Same lazy creation as nodePoints, with a raw-typed null default for the bend list.
    return this.edgeBends = this.edgeBends != null ? this.edgeBends : new Lookup<>((Iterable) null);
  }

  public void setEdgeBends(@Nonnull Lookup<TEdge, Iterable<PointLike>> edgeBends) {
    this.edgeBends = edgeBends;
  }

  public void setEdgeBends(@Nullable Function<TEdge, ? extends Iterable<? extends PointLike>> getter) {
    // Raw casts let the nested wildcard types, such as a function returning a List of some
    // PointLike subtype, fit the Lookup of Iterable<PointLike>.
    edgeBends().setFunction((Function)getter);
  }

  public void setEdgeBends(@Nonnull ValueMap2<TEdge, ? extends Iterable<? extends PointLike>> edgeBends) {
    this.edgeBends().setMapping((ValueMap2)edgeBends);
  }

  public void setEdgeBends(@Nullable Map<TEdge, ? extends Iterable<? extends PointLike>> map) {
    edgeBends().setDictionary((Map)map);
  }

  public void setDefaultEdgeBends(@Nullable Iterable<PointLike> bendsEnumerable) {
    this.edgeBends().setValue(bendsEnumerable);
  }

  @ApiMarker
  @Deprecated
  @Override
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> mapper) {
    // Reads the fields rather than the accessors, so a Lookup that no accessor or setter has
    // created is passed as null.
    setNodeValueMapped(PointLike.class, mapper, LayoutKeys.NODE_POINTS, nodePoints, GeometryCopies::copyPoint );
    setNodeValueMapped(PointView.class, mapper, LayoutKeys.NODE_POINT_VIEWS, nodePointViews, GeometryCopies::copyView );
    setEdgeValueMapped(Iterable.class, mapper, LayoutKeys.EDGE_BENDS, edgeBends, GeometryCopies::copyPoints );
  }

}
