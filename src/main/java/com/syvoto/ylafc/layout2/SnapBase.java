package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the snap stage: after the core layout has run, the nodes are wrapped chain by chain,
 * grouped into snap lines ({@link SnapLineFinder}) and moved onto them by a constraint model
 * ({@link ForceModel}); {@link #applyResults} then moves the nodes of the graph. The subclass walks
 * the chains in {@link #layoutGraph(Graph)} and adds each node's neighbour constraints in
 * {@link #addNodeToModel}.
 * <p>
 * When the graph's nodes carry cells of one {@link PartitionGrid}, each row and column is
 * represented in the model by a pair of borders ({@link #createSnapPairs}); the snap lines of a
 * cell stay between the borders of its row or column, and {@link #finishParent()} writes the
 * borders back to the grid.
 */
abstract class SnapBase extends AbstractLayouter {

  /** The hierarchy of the graph's nodes; null for a graph without group nodes. */
  @Nullable
  protected ChainIndex chain;
  /** Whether the top level of chains gets the grid borders and lines. */
  protected boolean includeHidden = true;
  /** Whether a graph without chain index is snapped in one pass over both axes. */
  protected boolean enableChains = true;
  /** The grid whose rows and columns bound the snap lines; null without grid. */
  @Nullable
  protected GridInfo parentItem;
  protected Graph graph;
  @Nullable
  protected GraphHelper context;
  @Nonnull
  protected SnapMode snapMode = SnapMode.SNAP_X_Y;
  /** Joins coaxial candidates into chains before the lines are found. */
  @Nonnull
  protected Snapper snapper = SnapUtil::applySnap;
  /** The cell of each node; null without grid. */
  @Nullable
  protected GridInfo styles;
  /** The spacing kept between a node and its neighbours on the next line. */
  protected double spacingKey = 10;
  /** How far apart nodes may lie and still share a snap line. */
  protected double snapDistance = 10;
  /** How far each node was moved, indexed by the node index. */
  protected double[] offsetX;
  protected double[] offsetY;

  /** The border pairs of the rows and the columns, from the last model that had them. */
  private ArrayList<Border> rowBorders = new ArrayList<>();
  private ArrayList<Border> columnBorders = new ArrayList<>();
  private final HashMap<Integer, Layer> layers = new HashMap<>();

  protected SnapBase() {
    super(null);
  }

  /** Sorts candidates into chains of coaxial nodes. */
  interface Snapper {
    void snap(@Nonnull ArrayList<SnapLineFinder.SnapCandidate> candidates, @Nonnull SnapMode mode);
  }

  // ------------------------------------------------------------------ settings

  public SnapMode getSnapMode() {
    return snapMode;
  }

  public void setSnapMode(@Nonnull SnapMode snapMode) {
    this.snapMode = snapMode;
  }

  public double getSnapDistance() {
    return snapDistance;
  }

  public void setSnapDistance(double snapDistance) {
    this.snapDistance = snapDistance;
  }

  public double getSpacing() {
    return spacingKey;
  }

  public void setSpacing(double spacing) {
    this.spacingKey = spacing;
  }

  public void setContext(@Nullable GraphHelper context) {
    this.context = context;
  }

  // ------------------------------------------------------------------ driver

  /** Runs the core layout, then snaps the nodes. */
  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    this.graph = graph;
    if (context == null) {
      context = new GraphHelper();
    }
    int size = 0;
    for (Node node : graph.getNodes()) {
      size = Math.max(size, node.getIndex() + 1);
    }
    offsetX = new double[size];
    offsetY = new double[size];
    layers.clear();
    rowBorders = new ArrayList<>();
    columnBorders = new ArrayList<>();

    boolean grouped = false;
    for (Node node : graph.getNodes()) {
      if (graph.isGroupNode(node)) {
        grouped = true;
        break;
      }
    }
    chain = grouped ? ChainIndex.of(graph) : null;

    GridInfo grid = GridInfo.of(graph);
    parentItem = grid;
    styles = grid;

    layoutGraph(graph);
  }

  /** Snaps the nodes of the graph. */
  protected abstract void layoutGraph(Graph graph);

  /**
   * Adds the constraints between the node of a candidate and the shapes of its neighbours, in the
   * given direction.
   */
  protected abstract void addNodeToModel(ForceModel model, @Nonnull Direction2 direction,
                                         SnapLineFinder.SnapCandidate candidate, LayoutNode node);

  /** The grid cell of the line's nodes, or null if it lies in none. */
  @Nullable
  protected abstract PartitionGrid.GridCell findGridCell(SnapLineFinder.SnapLine group);

  /** Whether the members of the line are aligned. */
  protected abstract boolean acceptsGroup(SnapLineFinder.SnapLine candidate);

  // ------------------------------------------------------------------ wrappers and candidates

  /** Wraps the node; {@code layer} is the index of the chain holding it, -1 for none. */
  @Nonnull
  protected NodeWrapper createWrapper(Graph graph, Node node, int layer) {
    Layer l = layers.get(layer);
    if (l == null) {
      l = new Layer(layer);
      layers.put(layer, l);
    }
    return new NodeWrapper(graph, node, l);
  }

  /** One candidate per wrapper, snapping at its center, in list order. */
  @Nonnull
  protected ArrayList<SnapLineFinder.SnapCandidate> toCandidates(ArrayList<NodeWrapper> wrappers) {
    ArrayList<SnapLineFinder.SnapCandidate> result = new ArrayList<>(wrappers.size());
    for (int i = 0; i < wrappers.size(); i++) {
      result.add(new WrapperCandidate(wrappers.get(i), snapMode, i));
    }
    return result;
  }

  /**
   * Finds the snap lines of the candidates in the mode and links each line member with the
   * members of the following lines that it faces.
   */
  @Nonnull
  protected SnapLineFinder.SnapResult buildSnapResult(@Nonnull SnapMode mode,
                                                      ArrayList<SnapLineFinder.SnapCandidate> candidates) {
    SnapLineFinder finder = new SnapLineFinder(candidates, snapDistance, mode,
        context != null ? context : new GraphHelper());
    SnapLineFinder.SnapResult result = finder.computeSnapLines();
    if (mode != SnapMode.SNAP_Y) {
      SnapLineFinder.linkNeighbors(result.xLines, false);
    }
    if (mode != SnapMode.SNAP_X) {
      SnapLineFinder.linkNeighbors(result.yLines, true);
    }
    return result;
  }

  // ------------------------------------------------------------------ grid borders

  /**
   * Creates a start and an end border for each of the first {@code rowCount} rows (unless the
   * mode snaps X only) and the first {@code columnCount} columns (unless it snaps Y only), at the
   * current bounds of the row or column.
   */
  @Nonnull
  protected ArrayList<LayoutNode> createSnapPairs(int rowCount, int columnCount, @Nonnull SnapMode mode) {
    ArrayList<LayoutNode> result = new ArrayList<>();
    if (parentItem == null) {
      return result;
    }
    if (mode != SnapMode.SNAP_X) {
      rowBorders = new ArrayList<>();
      NodeList<PartitionGrid.NodeOrder> rows = parentItem.getSourceNodes();
      for (int i = 0; i < rowCount; i++) {
        PartitionGrid.NodeOrder row = rows.get(i);
        rowBorders.add(new Border(new Rectangle(0, row.getY(), 0, 0)));
        rowBorders.add(new Border(new Rectangle(0, row.getY() + row.getHeight(), 0, 0)));
      }
      result.addAll(rowBorders);
    }
    if (mode != SnapMode.SNAP_Y) {
      columnBorders = new ArrayList<>();
      NodeList<PartitionGrid.Column> columns = parentItem.getTargetNodes();
      for (int i = 0; i < columnCount; i++) {
        PartitionGrid.Column column = columns.get(i);
        columnBorders.add(new Border(new Rectangle(column.getX(), 0, 0, 0)));
        columnBorders.add(new Border(new Rectangle(column.getX() + column.getWidth(), 0, 0, 0)));
      }
      result.addAll(columnBorders);
    }
    return result;
  }

  /**
   * Keeps the borders of the rows and columns in order, and the members of each line whose cell
   * {@link #findGridCell} names between the borders of the cell's row (Y lines) or column (X lines),
   * at the row's or column's insets.
   */
  protected void addLinesForMode(ForceModel model, ArrayList<SnapLineFinder.SnapLine> xLines,
                                 ArrayList<SnapLineFinder.SnapLine> yLines, @Nonnull SnapMode mode, boolean processEdges) {
    if (mode != SnapMode.SNAP_X) {
      model.addSeparation(rowBorders, Direction2.VERTICAL, 0);
      NodeList<PartitionGrid.NodeOrder> rows = parentItem.getSourceNodes();
      for (SnapLineFinder.SnapLine line : yLines) {
        PartitionGrid.GridCell cell = findGridCell(line);
        if (cell != null && cell.getRow() != null && 2 * cell.getRow().getIndex() + 1 < rowBorders.size()) {
          int index = cell.getRow().getIndex();
          PartitionGrid.NodeOrder row = rows.get(index);
          List<LayoutNode> shapes = shapesOf(line);
          model.addOrdering(Collections.singletonList(rowBorders.get(2 * index)), shapes, Direction2.VERTICAL, row.getTopInset());
          model.addOrdering(shapes, Collections.singletonList(rowBorders.get(2 * index + 1)), Direction2.VERTICAL, row.getBottomInset());
        }
      }
    }
    if (mode != SnapMode.SNAP_Y) {
      model.addSeparation(columnBorders, Direction2.HORIZONTAL, 0);
      NodeList<PartitionGrid.Column> columns = parentItem.getTargetNodes();
      for (SnapLineFinder.SnapLine line : xLines) {
        PartitionGrid.GridCell cell = findGridCell(line);
        if (cell != null && cell.getColumn() != null && 2 * cell.getColumn().getIndex() + 1 < columnBorders.size()) {
          int index = cell.getColumn().getIndex();
          PartitionGrid.Column column = columns.get(index);
          List<LayoutNode> shapes = shapesOf(line);
          model.addOrdering(Collections.singletonList(columnBorders.get(2 * index)), shapes, Direction2.HORIZONTAL, column.getLeftInset());
          model.addOrdering(shapes, Collections.singletonList(columnBorders.get(2 * index + 1)), Direction2.HORIZONTAL, column.getRightInset());
        }
      }
    }
  }

  /** Moves the rows and columns of the grid to their borders. */
  protected void finishParent() {
    NodeList<PartitionGrid.NodeOrder> rows = parentItem.getSourceNodes();
    for (int i = 0; 2 * i + 1 < rowBorders.size() && i < rows.size(); i++) {
      double start = rowBorders.get(2 * i).getPosition().y;
      double end = rowBorders.get(2 * i + 1).getPosition().y;
      rows.get(i).setY(start);
      rows.get(i).setHeight(end - start);
    }
    NodeList<PartitionGrid.Column> columns = parentItem.getTargetNodes();
    for (int i = 0; 2 * i + 1 < columnBorders.size() && i < columns.size(); i++) {
      double start = columnBorders.get(2 * i).getPosition().x;
      double end = columnBorders.get(2 * i + 1).getPosition().x;
      columns.get(i).setX(start);
      columns.get(i).setWidth(end - start);
    }
  }

  // ------------------------------------------------------------------ lines

  /**
   * Aligns the centers of the members of every accepted line: on x for the X lines, on y for the
   * Y lines.
   */
  protected void addSnapLines(ForceModel model, ArrayList<SnapLineFinder.SnapLine> xLines,
                              ArrayList<SnapLineFinder.SnapLine> yLines) {
    for (SnapLineFinder.SnapLine line : xLines) {
      if (acceptsGroup(line)) {
        model.addAlignment(shapesOf(line), Direction2.HORIZONTAL);
      }
    }
    for (SnapLineFinder.SnapLine line : yLines) {
      if (acceptsGroup(line)) {
        model.addAlignment(shapesOf(line), Direction2.VERTICAL);
      }
    }
  }

  /** Keeps the lines of each axis in their order: the center of each line not before that of the line before it. */
  protected void addSecondaryLines(ForceModel model, ArrayList<SnapLineFinder.SnapLine> xLines,
                                   ArrayList<SnapLineFinder.SnapLine> yLines) {
    addLineOrder(model, xLines, Direction2.HORIZONTAL);
    addLineOrder(model, yLines, Direction2.VERTICAL);
  }

  private static void addLineOrder(ForceModel model, ArrayList<SnapLineFinder.SnapLine> lines, Direction2 direction) {
    for (int i = 0; i + 1 < lines.size(); i++) {
      LayoutNode a = firstShape(lines.get(i));
      LayoutNode b = firstShape(lines.get(i + 1));
      if (a != null && b != null) {
        double sizeA = direction == Direction2.HORIZONTAL ? a.getPosition().width : a.getPosition().height;
        double sizeB = direction == Direction2.HORIZONTAL ? b.getPosition().width : b.getPosition().height;
        // center(b) >= center(a), written as b at least this gap after the far side of a
        model.addSpacing(a, b, -(sizeA + sizeB) / 2, direction);
      }
    }
  }

  /**
   * Keeps each member of the lines of the snapped axes before the members of the following lines
   * that it faces (the neighbours that {@link #buildSnapResult} linked), through
   * {@link #addNodeToModel}.
   */
  protected void addSnapConstraints(ForceModel model, ArrayList<SnapLineFinder.SnapLine> xLines,
                                    ArrayList<SnapLineFinder.SnapLine> yLines, @Nonnull SnapMode mode) {
    if (mode != SnapMode.SNAP_Y) {
      for (SnapLineFinder.SnapLine line : xLines) {
        for (Object member : line.members) {
          SnapLineFinder.SnapCandidate candidate = (SnapLineFinder.SnapCandidate) member;
          addNodeToModel(model, Direction2.HORIZONTAL, candidate, candidate.getShape());
        }
      }
    }
    if (mode != SnapMode.SNAP_X) {
      for (SnapLineFinder.SnapLine line : yLines) {
        for (Object member : line.members) {
          SnapLineFinder.SnapCandidate candidate = (SnapLineFinder.SnapCandidate) member;
          addNodeToModel(model, Direction2.VERTICAL, candidate, candidate.getShape());
        }
      }
    }
  }

  /**
   * Keeps consecutive lines of each axis apart: the member of each line that reaches furthest
   * towards the next line stays the spacing before the member of the next line that reaches
   * furthest back.
   */
  protected void addRemainingLines(ForceModel model, ArrayList<SnapLineFinder.SnapLine> xLines,
                                   ArrayList<SnapLineFinder.SnapLine> yLines) {
    addLineSpacing(model, xLines, Direction2.HORIZONTAL);
    addLineSpacing(model, yLines, Direction2.VERTICAL);
  }

  private void addLineSpacing(ForceModel model, ArrayList<SnapLineFinder.SnapLine> lines, Direction2 direction) {
    for (int i = 0; i + 1 < lines.size(); i++) {
      SnapLineFinder.SnapCandidate far = lines.get(i).first;
      SnapLineFinder.SnapCandidate near = lines.get(i + 1).last;
      if (far != null && near != null) {
        model.addSpacing(far.getShape(), near.getShape(), spacingKey, direction);
      }
    }
  }

  // ------------------------------------------------------------------ results

  /**
   * Moves each wrapped node of the two results to the position of its wrapper and adds the move to
   * the node's offset.
   */
  protected void applyResults(SnapLineFinder.SnapResult first, SnapLineFinder.SnapResult second) {
    IdentityHashMap<LayoutNode, Boolean> done = new IdentityHashMap<>();
    applyResults(first, done);
    applyResults(second, done);
  }

  private void applyResults(SnapLineFinder.SnapResult result, IdentityHashMap<LayoutNode, Boolean> done) {
    for (SnapLineFinder.SnapCandidate candidate : result.nodes) {
      LayoutNode shape = candidate.getShape();
      if (!(shape instanceof NodeWrapper) || done.put(shape, Boolean.TRUE) != null) {
        continue;
      }
      NodeWrapper wrapper = (NodeWrapper) shape;
      Node node = wrapper.getNode();
      BoundsRect item = node.getItem();
      Point location = item.getPosition();
      Rectangle position = wrapper.getPosition();
      item.setPosition(position.x, position.y);
      offsetX[node.getIndex()] += position.x - location.x;
      offsetY[node.getIndex()] += position.y - location.y;
    }
  }

  // ------------------------------------------------------------------ helpers

  @Nonnull
  private static List<LayoutNode> shapesOf(SnapLineFinder.SnapLine line) {
    ArrayList<LayoutNode> shapes = new ArrayList<>(line.members.size());
    for (Object member : line.members) {
      shapes.add(((SnapLineFinder.SnapCandidate) member).getShape());
    }
    return shapes;
  }

  @Nullable
  private static LayoutNode firstShape(SnapLineFinder.SnapLine line) {
    return line.members.isEmpty() ? null : ((SnapLineFinder.SnapCandidate) line.members.get(0)).getShape();
  }

  /** A wrapper as a snap candidate: its box, snapping at the box center. */
  private static final class WrapperCandidate extends SnapLineFinder.SnapCandidate {
    private final NodeWrapper wrapper;

    WrapperCandidate(NodeWrapper wrapper, SnapMode mode, int order) {
      super(wrapper.getPosition(), centerOf(wrapper.getPosition()), wrapper.getSnapLayer(), mode, order);
      this.wrapper = wrapper;
    }

    private static Point centerOf(Rectangle r) {
      return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    @Override
    public LayoutNode getShape() {
      return wrapper;
    }
  }

  /** A start or end border of a grid row or column: a point-sized item that the model moves. */
  private static final class Border extends AbstractLayoutItem {
    private Rectangle position;

    Border(Rectangle position) {
      super(null);
      this.position = position;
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
    public boolean isHidden() {
      return false;
    }
  }

  /**
   * The partition grid of the graph and the cells of its nodes. Its rows are the "source" stripes
   * and its columns the "target" stripes of the border pairs.
   */
  static final class GridInfo {
    private final PartitionGrid grid;
    private final ValueMap2<Node, PartitionGrid.GridCell> cells;

    private GridInfo(PartitionGrid grid, ValueMap2<Node, PartitionGrid.GridCell> cells) {
      this.grid = grid;
      this.cells = cells;
    }

    /** The grid that the cells of the graph's nodes name, or null if there is none. */
    @Nullable
    static GridInfo of(Graph graph) {
      ValueMap2<Node, PartitionGrid.GridCell> cells = graph.getDataRegistry().getMap(PartitionGrid.GRID_KEY);
      if (cells == null) {
        return null;
      }
      for (Node node : graph.getNodes()) {
        PartitionGrid.GridCell cell = cells.get2(node);
        if (cell != null && cell.getGrid() != null) {
          return PartitionGrid.isValid(graph, cell.getGrid()) ? new GridInfo(cell.getGrid(), cells) : null;
        }
      }
      return null;
    }

    @Nullable
    PartitionGrid.GridCell styleOf(Node node) {
      return cells.get2(node);
    }

    @Nonnull
    NodeList<PartitionGrid.NodeOrder> getSourceNodes() {
      return grid.getRows();
    }

    @Nonnull
    NodeList<PartitionGrid.Column> getTargetNodes() {
      return grid.getColumns();
    }
  }
}
