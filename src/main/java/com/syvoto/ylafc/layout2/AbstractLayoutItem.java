/*
 * Base for layout tree items that keeps a user object, a parent link, a list of children and three
 * boolean flags, and answers the geometry queries with fixed defaults: x of 1, y, width, height,
 * half width and depth of 0, zero insets and an empty box. Subclasses must supply getPosition,
 * setPosition and isHidden. Parent and child links are kept in step only by setParent; getChildren
 * returns the live list, so changes made through it bypass that bookkeeping.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.util.ApiMarker;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Abstract Layout Item.
 */
@Deprecated
@ApiMarker
public abstract class AbstractLayoutItem implements LayoutNode {

  protected Object userObject;
  protected ArrayList<LayoutNode> children;
  protected AbstractLayoutItem parent;
  /**
   * Each flag starts false; visible is read back by isLeaf, expanded by isGroup and selected by
   * isVisible.
   */
  private boolean visible;
  private boolean expanded;
  private boolean selected;

  protected AbstractLayoutItem(Object userObject) {
    children = new ArrayList<LayoutNode>();
    this.userObject = userObject;
  }

  @Override
  public boolean isFixed() {
    return false;
  }

  @Override
  public final Object getUserData() {
    return userObject;
  }

  @Override
  public double getX() {
    return 1;
  }

  @Override
  @Nonnull
  public abstract Rectangle getPosition();

  @Override
  public abstract void setPosition(@Nonnull Rectangle position);

  @Override
  public double getY() {
    return 0;
  }

  @Override
  public double getWidth() {
    return 0;
  }

  @Override
  public double getHeight() {
    return 0;
  }

  @Override
  public double getHalfWidth() {
    return 0;
  }

  @Nonnull
  @Override
  public InsetsD getStyle() {
    return InsetsD.ofSides(0, 0, 0, 0);
  }

  /** The insets of the item, side by side; they are those of {@link #getStyle()}. */
  public double getInsetLeft() {
    // Each inset getter calls getStyle anew, so a subclass that overrides getStyle changes every
    // inset getter at once.
    return getStyle().left;
  }

  public double getInsetTop() {
    return getStyle().top;
  }

  public double getInsetRight() {
    return getStyle().right;
  }

  public double getInsetBottom() {
    return getStyle().bottom;
  }

  /** The insets under the names of their leading (left, top) and trailing side. */
  public double getLeftInset() {
    return getInsetLeft();
  }

  public double getTopInset() {
    return getInsetTop();
  }

  public double getTrailingInset() {
    return getInsetRight();
  }

  @Nonnull
  @Override
  public SizeD getBox() {
    return SizeD.EMPTY_SIZE;
  }

  public void reset() {
  }

  @Override
  public final ArrayList<LayoutNode> getChildren() {
    return children;
  }

  @Override
  public final LayoutNode getParent() {
    return parent;
  }

  public final AbstractLayoutItem getParentItem() {
    return parent;
  }

  /**
   * @see #getParent()
   */
  @Deprecated
  @ApiMarker
  public final void setParent(AbstractLayoutItem parent) {
    // Dropping the item from its old parent's list keeps it from being listed under two parents;
    // ArrayList.remove removes only the first entry equal to it.
    if (this.parent != null) {
      this.parent.children.remove(this);
    }
    this.parent = parent;
    // The new parent must be non-null, since its child list is dereferenced; setting the same
    // parent again removes and re-appends the item, moving it to the end of its siblings.
    parent.children.add(this);
  }

  @Override
  public boolean isLeaf() {
    return visible;
  }

  /**
   * @see #isLeaf()
   */
  public void setVisible(boolean leaf) {
    this.visible = leaf;
  }

  @Override
  public final boolean isGroup() {
    return expanded;
  }

  /**
   * @see #isGroup()
   */
  public final void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  @Override
  public final boolean isVisible() {
    return selected;
  }

  /**
   * @see #isVisible()
   */
  public final void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public int getDepth() {
    return 0;
  }

  @Override
  public abstract boolean isHidden();
}
