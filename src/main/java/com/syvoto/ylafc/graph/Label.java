package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A label of a graph item. This class is the label of an {@link Edge}, with a box of its own;
 * {@link NodeLabel} is the label of a node, placed relative to it.
 */
public class Label extends ChainNode {
  private Bounds box;
  private Edge edge;
  private Object userData;
  /** The placement of the box, made when first asked for and dropped when the box changes. */
  private LabelPlacement labelData;
  /** The label's own placer, used where the graph registers none for it. */
  private com.syvoto.ylafc.labeling.SegmentChain placer;
  /** The copy of this label that a layout of a stand-in graph placed (see {@link #setProxy}). */
  private Label proxy;

  /** For subclasses that keep their box themselves. */
  Label() {
  }

  /** An edge label with the given box. */
  Label(@Nullable Edge edge, @Nonnull Bounds box) {
    this.edge = edge;
    this.box = box;
  }

  /** The box of this label. */
  @Nonnull
  public Bounds getLayoutBox() {
    return box;
  }

  /** Sets the box of this label. */
  public void setLayoutBox(@Nonnull Bounds value) {
    box = value;
    labelData = null;
  }

  /** Same as {@link #getLayoutBox()}. */
  @Nonnull
  public Bounds getBounds() {
    return getLayoutBox();
  }

  /** Same as {@link #setLayoutBox(Bounds)}. */
  public void setBounds(@Nonnull Bounds value) {
    setLayoutBox(value);
  }

  /** Same as {@link #getLayoutBox()}. */
  @Nonnull
  public Bounds getBox() {
    return getLayoutBox();
  }

  /** Same as {@link #setLayoutBox(Bounds)}. */
  public void setBox(@Nonnull OrientedRectangle value) {
    setLayoutBox(value);
  }

  /** Same as {@link #setLayoutBox(Bounds)}. */
  public void setLayout(@Nonnull Bounds value) {
    setLayoutBox(value);
  }

  /** Same as {@link #getLayoutBox()}: the content of the label that copies take over. */
  @Nonnull
  public Bounds getText() {
    return getLayoutBox();
  }

  /** The box of this label as an oriented rectangle. */
  @Nonnull
  public OrientedRectangle getShape() {
    Bounds b = getLayoutBox();
    return b instanceof OrientedRectangle ? (OrientedRectangle) b : new OrientedRectangle(b);
  }

  /** The size of the box of this label. */
  @Nonnull
  public SizeD getSize() {
    return OrientedRectangles.size(getLayoutBox());
  }

  /** The edge this label belongs to, or null for a node label or a label without owner. */
  @Nullable
  public Edge getEdge() {
    return edge;
  }

  /** The item this label belongs to. */
  @Nullable
  public GraphElement getOwner() {
    return edge;
  }

  /** Only the owner reference changes; use {@link Edge#addLabel(Label)} to move a label. */
  public void setOwner(@Nullable Edge owner) {
    this.edge = owner;
  }
  /** Same as {@link #getLayoutBox()}. */
  @Nonnull
  public Bounds getLayout() {
    return getLayoutBox();
  }

  /** Same as {@link #getLayoutBox()}. */
  @Nonnull
  public Bounds getLayoutBounds() {
    return getLayoutBox();
  }

  /** Same as {@link #setLayoutBox(Bounds)}: takes over the content of another label. */
  public void setText(@Nonnull Bounds value) {
    setLayoutBox(value);
  }

  /** The object attached to this label with {@link #setData(Object)}, or null. */
  @Nullable
  public Object getData() {
    return userData;
  }

  /** Attaches an object to this label. */
  public void setData(@Nullable Object data) {
    userData = data;
  }

  /**
   * The placement of this label's box. The same object is returned until the box changes, so that
   * callers can tell a changed label by comparing the placements by identity.
   */
  @Nonnull
  public LabelPlacement getLabelData() {
    if (labelData == null) {
      labelData = LabelPlacement.createFloating(getLayoutBox(), null, null);
    }
    return labelData;
  }

  /** Moves the box of this label to the given placement, keeping its size. */
  public void setLabelData(@Nonnull LabelPlacement placement) {
    setLayoutBox(placement.getFloatingBox(getSize()));
    labelData = placement;
  }

  /** The label's own placer (candidate model), or null; a placer registered on the graph wins. */
  @Nullable
  public com.syvoto.ylafc.labeling.SegmentChain getPlacer() {
    return placer;
  }

  public void setPlacer(@Nullable com.syvoto.ylafc.labeling.SegmentChain value) {
    placer = value;
  }

  /** Links this label to the copy that stands in for it in another graph (null: no copy). */
  public void setProxy(@Nullable Label copy) {
    proxy = copy;
  }

  /** Same as {@link #getLayoutBox()}: copies of a label share the box object until one changes. */
  @Nonnull
  public Bounds getPosition() {
    return getLayoutBox();
  }

  /**
   * The value registered for this label under the key in the data registry of its graph, or the
   * default of the key when the label has no graph or nothing is registered.
   */
  @Nullable
  public <V> V getValue(@Nonnull TypedKey<V> key) {
    GraphElement owner = getOwner();
    Graph graph = owner != null ? owner.graph : null;
    ValueMap2<Label, V> map = graph != null ? graph.getDataRegistry().lookup(key) : null;
    return map != null ? map.get2(this) : key.getValue();
  }

  /** The placement parameters of this label, registered under {@link LabelParameters#DEFAULT}. */
  @Nullable
  public LabelParameters getParameters() {
    return getValue(LabelParameters.DEFAULT);
  }
}
