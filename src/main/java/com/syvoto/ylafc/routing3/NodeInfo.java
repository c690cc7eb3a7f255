package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-slot routing data. The axis is fixed at construction; most other fields are set by package
 * code through package-private setters.
 */
public class NodeInfo
{

  private Layer slot;

  /**
   * Returns this slot's slot-position index.
   */
  public final int getSlotIndex()
  {
    // Throws NullPointerException until setSlot has stored a non-null slot.
    return slot.getIndex();
  }

  /**
   * Associates this slot with the given slot.
   */
  final void setSlot(Layer slot)
  {
    this.slot = slot;
  }

  final Layer getSlot()
  {
    return slot;
  }

  private Node node;

  /**
   * Gets the node of this slot.
   */
  @Nullable
  public final Node getNode()
  {
    return node;
  }

  /**
   * Sets the node of this slot.
   */
  final void setNode(@Nullable Node value)
  {
    this.node = value;
  }

  /**
   * Starts as InsetsD.EMPTY, but setStyle accepts null, so callers of getStyle must handle null.
   */
  private InsetsD style = InsetsD.EMPTY;

  /**
   * Gets the style of this port.
   */
  @Nullable
  final InsetsD getStyle()
  {
    return style;
  }

  /**
   * Sets the style of this port.
   */
  final void setStyle(@Nullable InsetsD value)
  {
    this.style = value;
  }

  private Node2<Edge> edgeList;

  /**
   * Gets the edge list entry of this slot.
   */
  @Nullable
  public final Node2<Edge> getEdgeList()
  {
    return edgeList;
  }

  /**
   * Sets the edge list entry of this slot.
   */
  final void setEdgeList(@Nullable Node2<Edge> value)
  {
    this.edgeList = value;
  }

  private int index;

  /**
   * Gets this slot's index.
   */
  public final int getIndex()
  {
    return index;
  }

  /**
   * Sets this slot's index.
   */
  final void setIndex(int value)
  {
    this.index = value;
  }

  /**
   * Starts as REGULAR, so getKind is non-null until a setter is given null.
   */
  private NodeType2 kind = NodeType2.REGULAR;

  /**
   * Gets this port's kind.
   */
  @Nonnull
  public final NodeType2 getKind()
  {
    return kind;
  }

  /**
   * Sets the node kind of this port.
   */
  @Deprecated
  @ApiMarker
  public final void setKind(@Nonnull NodeType2 value)
  {
    this.kind = value;
  }

  private Object userData;

  /**
   * Gets a value associated with this port.
   */
  @Nullable
  public final Object getUserData()
  {
    return userData;
  }

  /**
   * Sets a value associated with this port.
   */
  public final void setUserData(@Nullable Object value)
  {
    this.userData = value;
  }

  /**
   * Has no initial value, so getTarget returns null until setTarget is called.
   */
  private Node target;

  /**
   * Gets the target node of this slot.
   */
  @Nonnull
  public final Node getTarget()
  {
    return target;
  }

  /**
   * Sets the target node of this slot.
   */
  final void setTarget(@Nonnull Node value)
  {
    this.target = value;
  }

  /**
   * Has no initial value, so getAnchorEdge returns null until setAnchorEdge is called.
   */
  private Edge anchorEdge;

  /**
   * Gets the anchor edge for this port.
   */
  @Nonnull
  public final Edge getAnchorEdge()
  {
    return anchorEdge;
  }

  /**
   * Sets the anchor edge for this port.
   */
  @Deprecated
  @ApiMarker
  public final void setAnchorEdge(@Nonnull Edge value)
  {
    this.anchorEdge = value;
  }

  private int position;

  /**
   * Gets this port's relative position.
   */
  public final int getPosition()
  {
    return position;
  }

  /**
   * Sets this port's relative position.
   */
  final void setPosition(int value)
  {
    this.position = value;
  }

  /**
   * Starts as NONE, so getConstraint is non-null until a setter is given null.
   */
  private IncrementalMode constraint = IncrementalMode.NONE;

  /**
   * Gets the constraint for this slot.
   */
  @Nonnull
  public final IncrementalMode getConstraint()
  {
    return constraint;
  }

  /**
   * Sets the constraint for this slot.
   */
  final void setConstraint(@Nonnull IncrementalMode value)
  {
    this.constraint = value;
  }

  private PartitionGrid.Column descriptor;

  /**
   * Gets the descriptor of this slot.
   *
   * @see #setDescriptor(PartitionGrid.Column)
   */
  @Nullable
  public final PartitionGrid.Column getDescriptor()
  {
    return descriptor;
  }

  /**
   * Sets the descriptor of this slot.
   */
  final void setDescriptor(@Nullable PartitionGrid.Column value)
  {
    this.descriptor = value;
  }

  /** Same as {@link #setDescriptor(PartitionGrid.Column)}. */
  final void setColumn(@Nullable PartitionGrid.Column value)
  {
    setDescriptor(value);
  }


  NodeInfo(Axis context, PartitionGrid.Column descriptor)
  {
    this.context = context;
    this.setDescriptor(descriptor);
  }

  /**
   * Set only in the constructor and never changed afterwards.
   */
  private final Axis context;

  /**
   * Gets the axis this slot belongs to.
   */
  @Nullable
  public final Axis getContext()
  {
    return context;
  }

  /** Same as {@link #getSlotIndex()}: the index of the layer of this slot. */
  public final int getLayerIndex()
  {
    return getSlotIndex();
  }

  /** Same as {@link #getDescriptor()}. */
  @Nullable
  public final PartitionGrid.Column getColumn()
  {
    return getDescriptor();
  }

  /** The number of edges in the edge list of this slot, from its entry on. */
  public final int getEdgeCount()
  {
    int count = 0;
    for (Node2<Edge> cell = getEdgeList(); cell != null; cell = cell.getNextLink()) {
      count++;
    }
    return count;
  }

  /** Same as {@link #setAnchorEdge(Edge)}. */
  final void setEdge(@Nonnull Edge value)
  {
    setAnchorEdge(value);
  }

  /** Same as {@link #setStyle(InsetsD)}. */
  public final void setInsets(@Nullable InsetsD value)
  {
    setStyle(value);
  }

  /** Same as {@link #setKind(NodeType2)}. */
  final void setType(@Nonnull NodeType2 value)
  {
    setKind(value);
  }

  /** Same as {@link #setConstraint(IncrementalMode)}. */
  final void setMode(@Nonnull IncrementalMode value)
  {
    setConstraint(value);
  }

  /** Records the node as the target of this slot (the node the slot stands for). */
  final void register(@Nonnull Node value)
  {
    setTarget(value);
  }
}
