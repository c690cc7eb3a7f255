package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.util.DefaultHashMap;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * One step of a path search: the cell that the path enters, the anchor on the cell's side where
 * it enters, the direction it moves in and the segment that leads here from the previous step.
 * The steps of a path are linked backwards through their previous step.
 */
public final class PathStep {
  private final NodeBounds node;
  private Anchor anchor;
  private Direction3 direction;
  private PathStep previous;
  private PathSegment segment;
  private double cost;
  private boolean bend;
  private boolean unrestricted;
  private boolean active;
  private boolean flagged;
  private boolean marked;

  /**
   * Set when the step joins two route contexts and must be kept as it is.
   */
  boolean forced;
  /**
   * Handle of this step in the search queue; null while the step is not queued.
   */
  IndexedHeap.HeapNode<NodeQueue.Key, PathStep> heapNode;
  /**
   * Step whose route map this step shares (visibility costs).
   */
  PathStep mapOwner;
  /**
   * Anchors passed since the map owner.
   */
  ArrayList<Anchor> route;
  /**
   * Routes of the steps since the map owner, by segment context.
   */
  DefaultHashMap<Object, ArrayList<Anchor>> routeMap;
  /**
   * Cost bindings of segments of other paths stored at this step.
   */
  ArrayList bindings;

  public PathStep(@Nullable NodeBounds node) {
    this.node = node;
  }

  /**
   * A copy of the step, linked to the same previous step; the copy is not queued.
   */
  public PathStep(PathStep other) {
    this.node = other.node;
    this.anchor = other.anchor;
    this.direction = other.direction;
    this.previous = other.previous;
    this.segment = other.segment;
    this.cost = other.cost;
    this.bend = other.bend;
    this.unrestricted = other.unrestricted;
    this.active = other.active;
    this.flagged = other.flagged;
    this.marked = other.marked;
    this.forced = other.forced;
    this.mapOwner = other.mapOwner;
    this.route = other.route;
    this.routeMap = other.routeMap;
    this.bindings = other.bindings;
  }

  public NodeBounds getNode() {
    return node;
  }

  public NodeBounds getNodeBounds() {
    return getNode();
  }

  @Nullable
  public Rectangle getBounds() {
    return node != null ? node.getBounds() : null;
  }

  public Anchor getAnchor() {
    return anchor;
  }

  public void setAnchor(Anchor anchor) {
    this.anchor = anchor;
  }

  public Direction3 getDirection() {
    return direction;
  }

  public void setDirection(Direction3 direction) {
    this.direction = direction;
  }

  public PathStep getPrevious() {
    return previous;
  }

  public void setPrevious(PathStep previous) {
    this.previous = previous;
  }

  public PathStep getParent() {
    return getPrevious();
  }

  /**
   * The next step when walking the path back towards its start.
   */
  public PathStep next() {
    return getPrevious();
  }

  /**
   * The first step of the path that leads here.
   */
  public PathStep getSource() {
    PathStep s = this;
    while (s.previous != null) {
      s = s.previous;
    }
    return s;
  }

  public PathSegment getSegment() {
    return segment;
  }

  public void setSegment(PathSegment segment) {
    this.segment = segment;
  }

  public PathSegment getCurrentSegment() {
    return getSegment();
  }

  /**
   * The anchor where the segment into this step starts; null for a step without segment.
   */
  @Nullable
  public Anchor getStart() {
    return segment != null ? segment.getSourceBounds() : null;
  }

  @Nullable
  public Anchor getEnd() {
    return getAnchor();
  }

  /**
   * The anchor at which the path that leads here begins.
   */
  @Nullable
  public Anchor getEndpoint() {
    return getSource().getAnchor();
  }

  /**
   * The port direction where the segment into this step leaves its cell; null without segment.
   */
  @Nullable
  public Direction3 getEdgePort() {
    return segment != null ? segment.getSourcePort() : null;
  }

  @Nullable
  public ArrayList<Anchor> getRoute() {
    return route;
  }

  /**
   * True for the step where a path starts, which has no previous step.
   */
  public boolean isTerminal() {
    return previous == null;
  }

  /**
   * True if the step has no cell, or its cell has no area.
   */
  public boolean isDegenerate() {
    return node == null || node.getWidth() <= 0 || node.getHeight() <= 0;
  }

  public double getCost() {
    return cost;
  }

  public void setCost(double cost) {
    this.cost = cost;
  }

  public boolean isBend() {
    return bend;
  }

  public void setBend(boolean bend) {
    this.bend = bend;
  }

  public boolean isUnrestricted() {
    return unrestricted;
  }

  public void setUnrestricted(boolean unrestricted) {
    this.unrestricted = unrestricted;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public boolean isMarked() {
    return marked;
  }

  public void setMarked(boolean marked) {
    this.marked = marked;
  }

  @Override
  public String toString() {
    return "PathStep[" + (node != null ? node.getId() : -1) + ", " + anchor + ", " + direction + ", cost " + cost + "]";
  }
}
