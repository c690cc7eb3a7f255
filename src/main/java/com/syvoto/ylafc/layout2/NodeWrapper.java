package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * One node of a chain as an item of the snap model ({@link SnapBase}): it starts at the node's box
 * and keeps the position the model gives it; {@link SnapBase#applyResults} moves the node there.
 */
class NodeWrapper extends GroupNode {
  private Rectangle position;
  private final Layer layer;

  NodeWrapper(@Nonnull Graph graph, @Nonnull Node node, @Nonnull Layer layer) {
    super(graph, node, false);
    this.layer = layer;
    this.position = node.getItem().getBox();
  }

  /** The layer of the chain that holds the node; nodes of different layers share no snap line. */
  @Nonnull
  Layer getSnapLayer() {
    return layer;
  }

  /** Makes the item a child of the given item, the box of the chain's group. */
  void linkTo(@Nonnull AbstractLayoutItem box) {
    setParent(box);
  }

  @Nonnull
  @Override
  public Rectangle getPosition() {
    return position;
  }

  @Override
  public void setPosition(@Nonnull Rectangle position) {
    this.position = position;
  }

  @Override
  public double getX() {
    return position.x;
  }

  @Override
  public double getY() {
    return position.y;
  }

  @Override
  public double getWidth() {
    return position.width;
  }

  @Override
  public double getHeight() {
    return position.height;
  }

  /** A node keeps its size. */
  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public boolean isCollapsible() {
    return false;
  }
}
