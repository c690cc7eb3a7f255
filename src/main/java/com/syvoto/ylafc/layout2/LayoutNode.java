package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.ApiMarker;

/**
 * A node with geometry and state, arranged in a hierarchy of parent and child nodes.
 */
@Deprecated
@ApiMarker
public interface LayoutNode {

  int getDepth();

  double getHalfWidth();

  boolean isGroup();

  double getHeight();

  /**
   * Gets the node position.
   * @return node position
   */
  @Nonnull
  Rectangle getPosition();

  /**
   * Gets the user data.
   * @return Object user data
   */
  Object getUserData();

  LayoutNode getParent();

  boolean isVisible();

  @Nonnull
  SizeD getBox();

  /** Same as {@link #getBox()}. */
  @Nonnull
  default SizeD getSize() {
    return getBox();
  }

  boolean isFixed();

  double getY();

  boolean isLeaf();

  /**
   * The position must not be null, matching the non-null contract of getPosition.
   */
  void setPosition(@Nonnull Rectangle position) ;

  boolean isHidden();

  double getX();

  double getWidth();

  @Nonnull
  InsetsD getStyle();

  /**
   * The return type is declared as ArrayList, not List, so implementations must return that
   * concrete type.
   */
  ArrayList<LayoutNode> getChildren();
}
