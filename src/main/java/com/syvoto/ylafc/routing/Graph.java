package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

/**
 * The orthogonal representation over a planar embedding: one row per dart with the multiplicity
 * (the angle to the next dart around the source, in units of 90 degrees), the length in grid
 * cells, the direction the dart leaves its source in, its label text (the directions of its
 * segments as characters, see {@link Direction#fromChar}), its weight and its minimum position,
 * plus the constraints that hold pairs of nodes apart.
 */
public final class Graph implements LayoutModel {
  @Nonnull
  private final LayoutContext context;
  private final Map<Edge, Row> rows = new HashMap<Edge, Row>();
  private final List<ConstraintPair> constraints = new ArrayList<ConstraintPair>();
  private boolean valid = true;
  private final java.util.Set<Edge> marked = new java.util.HashSet<Edge>();
  @Nullable
  private IncrementalHelper incrementalHelper;

  public Graph(@Nonnull LayoutContext context) {
    this.context = context;
  }

  @Nonnull
  public LayoutContext getContext() {
    return context;
  }

  @Override
  @Nonnull
  public com.syvoto.ylafc.graph.Graph getGraph() {
    return context.getGraph();
  }

  /** Whether the dart has a row in this table. */
  public boolean containsEdge(Edge edge) {
    return rows.containsKey(edge);
  }

  /** Adds a row for the dart: multiplicity 1, length 1, weight 1, no direction and no text. */
  public void addEdge(@Nonnull Edge edge) {
    if (!rows.containsKey(edge)) {
      rows.put(edge, new Row());
    }
  }

  private Row row(Edge edge) {
    Row row = rows.get(edge);
    if (row == null) {
      row = new Row();
      rows.put(edge, row);
    }
    return row;
  }

  public int getMultiplicity(Edge edge) {
    Row row = rows.get(edge);
    return row != null ? row.multiplicity : 1;
  }

  public void setMultiplicity(Edge edge, int multiplicity) {
    row(edge).multiplicity = multiplicity;
  }

  /** Same as {@link #getMultiplicity}: the angle kind of the dart. */
  @Override
  public int kind(Edge edge) {
    return getMultiplicity(edge);
  }

  /** How many quarter turns follow the dart around its source (its multiplicity). */
  public int getLabelCount(Edge edge) {
    return getMultiplicity(edge);
  }

  public int getLength(Edge edge) {
    Row row = rows.get(edge);
    return row != null ? row.length : 1;
  }

  public void setLength(Edge edge, int length) {
    row(edge).length = length;
  }

  public double getWeight(Edge edge) {
    Row row = rows.get(edge);
    return row != null ? row.weight : 1.0;
  }

  public void setWeight(Edge edge, double weight) {
    row(edge).weight = weight;
  }

  public int getMinPosition(Edge edge) {
    Row row = rows.get(edge);
    return row != null ? row.minPosition : 0;
  }

  public void setMinPosition(Edge edge, int position) {
    row(edge).minPosition = position;
  }

  /**
   * The direction the dart leaves its source in: the one set last, or the one of the first
   * character of its text.
   */
  @Nullable
  public Direction getDirection(Edge edge) {
    Row row = rows.get(edge);
    return row != null ? row.direction : null;
  }

  /** Same as {@link #getDirection(Edge)}. */
  @Nullable
  public Direction getDirections(Edge edge) {
    return getDirection(edge);
  }

  @Override
  @Nullable
  public Direction direction(Edge edge) {
    return getDirection(edge);
  }

  /** The side of its source that the dart leaves from. */
  @Nullable
  public Direction getSide(Edge edge) {
    return getDirection(edge);
  }

  /** Sets the direction; a dart without bends (a text of at most one character) gets it as text. */
  public void setDirection(Edge edge, @Nonnull Direction direction) {
    Row row = row(edge);
    row.direction = direction;
    if (row.label.length() <= 1) {
      row.label = direction.toString();
    }
  }

  /** The text of the dart: one direction character for each of its segments. */
  @Nonnull
  public String getLabel(Edge edge) {
    Row row = rows.get(edge);
    return row != null ? row.label : "";
  }

  @Nonnull
  public String getText(Edge edge) {
    return getLabel(edge);
  }

  /** Sets the text; a non-empty text also sets the direction to its first character's. */
  public void setLabel(Edge edge, @Nonnull String label) {
    Row row = row(edge);
    row.label = label;
    if (label.length() > 0) {
      row.direction = Direction.fromChar(label.charAt(0));
    }
  }

  public void setText(Edge edge, @Nonnull String text) {
    setLabel(edge, text);
  }

  /** Same as {@link #getLabel(Edge)}: the sides that the segments of the dart run to. */
  @Nonnull
  public String getSides(Edge edge) {
    return getLabel(edge);
  }

  /** Same as {@link #setLabel(Edge, String)}. */
  public void setSides(Edge edge, @Nonnull String sides) {
    setLabel(edge, sides);
  }

  /** Gives the dart a single segment running to the side. */
  public void setSide(Edge edge, @Nonnull Direction side) {
    setLabel(edge, side.toString());
  }

  /** Same as {@link #getContext()}: the embedding, which knows the face and twin of each dart. */
  @Nonnull
  public LayoutContext getFlags() {
    return context;
  }

  /** Same as {@link #getComponents()}: the faces. */
  @Nonnull
  public Iterable<EdgeList> getLevels() {
    return getComponents();
  }

  /** The outer face of the embedding. */
  @Nullable
  public EdgeList getPivotList() {
    return (EdgeList) context.getResult().getList();
  }

  /** The face of the dart. */
  @Nullable
  public EdgeList listOf(Edge edge) {
    return context.listOf(edge);
  }

  /** Same as {@link #getPartner(Edge)}: the twin of the dart. */
  @Nullable
  public Edge getMirrorEdge(Edge edge) {
    return context.mirrorOf(edge);
  }

  /** A map from the faces to values (see {@link LayoutContext#createFaceMap}). */
  @Nonnull
  public <V> com.syvoto.ylafc.util.Cache<EdgeList, V> createNodeMap(@Nullable Class<? super V> type, @Nullable V defaultValue) {
    return context.createFaceMap(type, defaultValue);
  }

  /**
   * The angle (in quarter turns) at the target of the dart inside its face: the angle between the
   * twin and the next dart around the target, that is the multiplicity of the twin.
   */
  public void setSpacing(Edge edge, int angle) {
    Edge twin = context.mirrorOf(edge);
    setMultiplicity(twin != null ? twin : edge, angle);
  }

  /**
   * Gives every dart its text from its turns: the start dart leaves its source in the given
   * direction, the next dart around a source is turned clockwise by the multiplicity of the one
   * before, and a twin leaves opposite to the last segment of its dart. In a turn text '>' turns
   * clockwise and '<' counter-clockwise.
   */
  public void assignSide(@Nonnull com.syvoto.ylafc.util.ValueMap2 turns, @Nonnull Edge start, @Nonnull Direction direction) {
    Map<Edge, Direction> first = new HashMap<Edge, Direction>();
    java.util.ArrayDeque<Edge> queue = new java.util.ArrayDeque<Edge>();
    first.put(start, direction);
    queue.add(start);
    while (!queue.isEmpty()) {
      Edge dart = queue.poll();
      Object value = turns.get2(dart);
      String text = value != null ? value.toString() : "";
      Direction current = first.get(dart);
      StringBuilder label = new StringBuilder(current.toString());
      for (int i = 0; i < text.length(); i++) {
        current = text.charAt(i) == '>' ? current.clockwise() : current.counterClockwise();
        label.append(current.toString());
      }
      setLabel(dart, label.toString());
      Edge twin = context.mirrorOf(dart);
      if (twin != null && !first.containsKey(twin)) {
        first.put(twin, current.opposite());
        queue.add(twin);
      }
      Edge next = context.getNext(dart);
      if (next != null && !first.containsKey(next)) {
        Direction d = first.get(dart);
        for (int i = 0; i < getMultiplicity(dart) % 4; i++) {
          d = d.clockwise();
        }
        first.put(next, d);
        queue.add(next);
      }
    }
  }

  /** Takes the dart into the table (if it is not there yet) and makes its twin agree with it. */
  public void commit(Edge edge) {
    addEdge(edge);
    Edge twin = context.mirrorOf(edge);
    if (twin != null) {
      addEdge(twin);
    }
    updateEdge(edge);
  }

  /** Same as {@link #updateNode(Node)}: the angles at the node follow from the sides of its darts. */
  public void complete(Node node) {
    updateNode(node);
  }

  /** The dart that an edge is routed next to at the other end of the edge: its twin. */
  @Nullable
  public Edge getReference(Edge edge) {
    return getPartner(edge);
  }

  /** The other dart of the edge (its twin in the embedding). */
  @Nullable
  public Edge getPartner(Edge edge) {
    return context.mirrorOf(edge);
  }

  /**
   * Makes the twin of the dart agree with it: the twin runs the segments backwards, so its text is
   * the reversed text with every direction turned round, and it leaves its source in the opposite
   * of the direction of the dart's last segment.
   */
  public void updateEdge(Edge edge) {
    Row row = rows.get(edge);
    Edge twin = context.mirrorOf(edge);
    if (row == null || twin == null) {
      return;
    }
    String label = row.label;
    if (label.length() > 0) {
      StringBuilder sb = new StringBuilder(label.length());
      for (int i = label.length() - 1; i >= 0; i--) {
        sb.append(Direction.fromChar(label.charAt(i)).opposite().toString());
      }
      setLabel(twin, sb.toString());
    } else if (row.direction != null) {
      setDirection(twin, row.direction.opposite());
    }
  }

  public void refreshLabel(Edge edge) {
    updateEdge(edge);
  }

  /**
   * Recomputes the multiplicities of the out-darts of the node from their directions: each dart
   * gets the number of quarter turns clockwise to the next dart around the node (4 for a lone
   * dart, 0 for darts that leave on the same side).
   */
  public void updateNode(Node node) {
    List<Edge> darts = new ArrayList<Edge>();
    for (Edge edge : node.outEdges()) {
      if (getDirection(edge) != null) {
        darts.add(edge);
      }
    }
    int count = darts.size();
    for (int i = 0; i < count; i++) {
      Edge edge = darts.get(i);
      Edge next = darts.get((i + 1) % count);
      int turns = (getDirection(next).index() - getDirection(edge).index() + 4) % 4;
      if (turns == 0 && count == 1) {
        turns = 4;
      }
      setMultiplicity(edge, turns);
    }
  }

  /** A node of the input graph (not a dummy that the planarization or the routing added). */
  public boolean isLabeled(Node node) {
    return context.isVertex(node);
  }

  /** Same as {@link #isLabeled(Node)}: a node of the input, which keeps its place from the sketch. */
  public boolean isFixedNode(Node node) {
    return isLabeled(node);
  }

  /** Whether the node lies on the outer face (the pivot list): a dart of that face leaves it. */
  public boolean isPivot(Node node) {
    EdgeList outer = getPivotList();
    if (outer == null) {
      return false;
    }
    for (Edge edge : outer.getEdges()) {
      if (edge.source() == node) {
        return true;
      }
    }
    return false;
  }

  /** A bend dummy: a node that is no input node and only passes one edge through. */
  public boolean isFixed(Node node) {
    return !context.isVertex(node) && node.degree() == 2;
  }

  /** The faces of the embedding. */
  @Nonnull
  public Iterable<EdgeList> getComponents() {
    if (!valid) {
      revalidate();
    }
    return context.getEdgeLists();
  }

  @Override
  @Nonnull
  public Iterable<EdgeList> edgeLists() {
    return getComponents();
  }

  public void addConstraint(@Nonnull ConstraintPair constraint) {
    constraints.add(constraint);
  }

  @Nonnull
  public List<ConstraintPair> getConstraints() {
    return constraints;
  }

  /** Marks the faces as out of date after the embedding was edited. */
  public void invalidate() {
    valid = false;
  }

  /** Traces the faces anew if they are out of date. */
  public void revalidate() {
    if (!valid) {
      context.refresh();
      valid = true;
    }
  }

  /** Traces the faces anew. */
  public void refresh() {
    context.refresh();
    valid = true;
  }

  /**
   * Whether the dart is placed through its partner: a reversed dart, whose row follows the one of
   * its twin (see {@link #updateEdge}).
   */
  public boolean isPlaced(Edge edge) {
    return context.isReversed(edge) && context.getReversed(edge) != null;
  }

  /**
   * Marks the dart (and its twin) as one of the input: its weight is doubled once, so that the
   * compaction keeps it shorter than the darts the stages added.
   */
  public void markEdge(Edge edge) {
    for (Edge dart : new Edge[] {edge, context.getReversed(edge)}) {
      if (dart != null && marked.add(dart)) {
        setWeight(dart, 2 * getWeight(dart));
      }
    }
  }

  public boolean isMarked(Edge edge) {
    return marked.contains(edge);
  }

  /** The edge label helper that is finished when the representation is released, or null. */
  public void setIncrementalHelper(@Nullable IncrementalHelper incrementalHelper) {
    this.incrementalHelper = incrementalHelper;
  }

  /** Makes the twins agree with their darts and the multiplicities with the directions. */
  public void commit() {
    for (Edge edge : getGraph().getEdgeArray()) {
      if (!isPlaced(edge) && rows.containsKey(edge)) {
        updateEdge(edge);
      }
    }
    for (Node node : getGraph().getNodes()) {
      updateNode(node);
    }
  }

  /** Lets the attached edge label helper finish and forgets all rows, marks and constraints. */
  public void release() {
    if (incrementalHelper != null) {
      incrementalHelper.finish();
      incrementalHelper = null;
    }
    rows.clear();
    marked.clear();
    constraints.clear();
  }

  private static final class Row {
    int multiplicity = 1;
    int length = 1;
    double weight = 1.0;
    int minPosition;
    Direction direction;
    String label = "";
  }
}
