package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * Wraps a rectangle (item), a related object (owner) and a non-negative cost.
 */
public final class CostedItem {
  final Rectangle item;
  final Object owner;
  /**
   * Defaults to 0.0 until setCost is called.
   */
  private double cost;


  public CostedItem( @Nonnull final Rectangle item, Object owner ) {
    this.item = item;
    this.owner = owner;
  }

  /**
   * Returns the bounds of the item.
   * @return the item bounds
   */
  @Nonnull
  public final Rectangle getItem() {
    return this.item;
  }

  @Nonnull
  public final Rectangle getBounds() {
    return getItem();
  }

  @Nonnull
  public final Rectangle getBox() {
    return getItem();
  }

  /**
   * Returns the related object.
   * @return the owner
   */
  public final Object getOwner() {
    return this.owner;
  }

  public final Object getValue() {
    return getOwner();
  }

  public final Object getElement() {
    return getOwner();
  }

  /**
   * The node that the item stands for, or null if the owner is no node.
   */
  public final Node getNode() {
    return this.owner instanceof Node ? (Node) this.owner : null;
  }

  /**
   * The label that the item stands for, or null if the owner is no label.
   */
  public final Label getLabel() {
    return this.owner instanceof Label ? (Label) this.owner : null;
  }

  /**
   * Returns the cost of this item.
   * @return the cost
   */
  public final double getCost() {
    return this.cost;
  }

  /**
   * Sets the new cost for this item, the value must be >= 0.
   * @param v value to be set
   * @throws IllegalArgumentException when the specified cost is less than 0
   */
  public final void setCost( double v ) {
    try {
      // NaN is not less than 0.0, so it passes this check.
      if (v < 0.0) {
        throw new IllegalArgumentException("specified cost has to be >= 0");
      }
    }
    catch (final IllegalArgumentException e) {
      throw e;
    }
    this.cost = v;
  }
}
