package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * One compaction run over an orthogonal representation. prepare builds the routing graph: a copy
 * of the graph with one straight edge per segment of every dart (the bends become bend nodes), each
 * with its direction and its length in grid cells: at least the dart's minimum position (1 in fast
 * mode), plus, in mode 0, the cells that half of each end node covers along the segment. bind
 * writes the result back: each node is centered at its grid point times the spacing, and each edge
 * gets the grid points of its bend nodes as bends. The sketch keeper (if any) hears that a dart was
 * replaced by its segments.
 * <p>
 * Where several darts leave a node on one side (a node of more than four darts), each of them
 * starts at its own port: the ports of the side lie on one line across the side, one cell apart in
 * clockwise order, held exactly that far apart, and the node sits on the line of the middle one. So
 * that the ports fit inside the node, the compaction then runs on a grid finer than the spacing.
 */
final class LayoutSession {
  private final Graph host;
  private final short mode;
  /** The grid spacing. */
  private final int spacing;
  @Nullable
  private final Bend2 listener;
  private boolean fastMode;
  private boolean debug;
  @Nullable
  private Graph routingGraph;
  private final Map<Node, Node> copies = new HashMap<Node, Node>();
  /** Each dart of the host and the bend nodes of its chain in the routing graph. */
  private final Map<Edge, List<Node>> chains = new LinkedHashMap<Edge, List<Node>>();
  private final NodeList<Node> bendNodes = new NodeList<Node>();
  /** Each out-dart of the host that starts at a port, and its port in the routing graph. */
  private final Map<Edge, Node> ports = new HashMap<Edge, Node>();
  /**
   * Each out-dart from a port other than the middle one of its side, and the way it steps outwards
   * along the side just outside the node: at least as many cells as its port lies away from the
   * middle one times the cells per spacing less one, so that its line lies as many spacings away
   * from the node center as its port lies ports away (a dart that bends runs on from there, clear
   * of the nodes beside its own). The step also leaves the line free to move further away from the
   * node.
   */
  private final Map<Edge, Direction> jogs = new HashMap<Edge, Direction>();
  private final Map<Edge, Integer> jogLengths = new HashMap<Edge, Integer>();
  /** How many compaction cells one spacing holds; more than 1 only when there are ports. */
  private int fine = 1;
  /** The most cells a spacing is split into, which keeps the compaction coordinates small. */
  private static final int MAX_FINE = 16;
  /** The part of half the node extent that the ports of one side may spread over. */
  private static final double PORT_SPREAD = 0.7;

  LayoutSession(@Nonnull Graph host, short mode, int spacing, @Nullable Bend2 listener) {
    this.host = host;
    this.mode = mode;
    this.spacing = Math.max(1, spacing);
    this.listener = listener;
  }

  public final void setFastMode(boolean fastMode) {
    this.fastMode = fastMode;
  }

  /** In debug mode prepare checks that no two segments leave a node in the same direction. */
  public final void setDebug(boolean debug) {
    this.debug = debug;
  }

  /** The length of one compaction cell. */
  private double unit() {
    return (double) spacing / fine;
  }

  private int cells(double extent) {
    return (int) Math.ceil(extent / unit());
  }

  /** The cells that half the node covers along the direction (0 for a node that is no vertex). */
  private int halfCells(Node node, Direction direction) {
    if (mode != 0 || !host.getContext().isVertex(node)) {
      return 0;
    }
    double extent = direction.isHorizontal() ? node.getLayout().getWidth() : node.getLayout().getHeight();
    return cells(extent / 2);
  }

  /** The cells that half the vertex covers along the direction, whatever the mode. */
  private int sizeCells(Node node, Direction direction) {
    if (!host.getContext().isVertex(node)) {
      return 0;
    }
    return cells((direction.isHorizontal() ? node.getLayout().getWidth() : node.getLayout().getHeight()) / 2);
  }

  public final void prepare() {
    com.syvoto.ylafc.graph.Graph copy = com.syvoto.ylafc.graph.Graph.create();
    LayoutContext context = new LayoutContext(copy);
    Graph result = new Graph(context);
    LayoutContext hostContext = host.getContext();
    for (Node node : host.getGraph().getNodes()) {
      copies.put(node, copy.createNode());
    }
    List<List<Edge>> crowded = new ArrayList<List<Edge>>();
    for (Node node : host.getGraph().getNodes()) {
      for (List<Edge> side : sides(node)) {
        if (side.size() > 1) {
          crowded.add(side);
        }
      }
    }
    fine = fineness(crowded);
    // The darts that leave a side nearer to its start in clockwise order and step (or, from the
    // middle port, turn) backwards, or nearer to its end and forwards, turn sooner: the first
    // segments of the others get extra cells, so that the turns do not cross.
    Map<Edge, Integer> extra = new HashMap<Edge, Integer>();
    for (List<Edge> side : crowded) {
      createPorts(result, side);
      Direction direction = sideOf(side.get(0));
      for (int i = 0; i < side.size(); i++) {
        String path = pathFrom(side.get(i));
        Direction turn = jogs.containsKey(side.get(i)) ? jogs.get(side.get(i))
            : path.length() > 1 ? Direction.fromChar(path.charAt(1)) : null;
        if (turn == null) {
          continue;
        }
        boolean backwards = turn.sameAs(direction.counterClockwise());
        extra.put(side.get(i), backwards ? i : side.size() - 1 - i);
      }
    }
    // Each dart that runs straight from a port gets a point on its line after the step; the points
    // of neighbouring darts of one side lie in clockwise order at least a spacing apart.
    Map<Edge, Node> separators = new HashMap<Edge, Node>();
    for (Edge dart : host.getGraph().getEdges()) {
      if (hostContext.isReversed(dart)) {
        continue;
      }
      String text = textOf(dart);
      if (text == null) {
        continue;
      }
      Edge twin = hostContext.getReversed(dart);
      int minimum = fine * (fastMode ? 1 : Math.max(1, host.getMinPosition(dart)));
      // the segments as (direction, length) parts; a jog at a port splits an end segment in three
      List<Direction> directions = new ArrayList<Direction>();
      List<Integer> lengths = new ArrayList<Integer>();
      for (int i = 0; i < text.length(); i++) {
        directions.add(Direction.fromChar(text.charAt(i)));
        lengths.add(minimum);
      }
      Direction first = directions.get(0);
      Direction last = directions.get(text.length() - 1);
      Direction sourceJog = jogs.get(dart);
      Direction targetJog = twin != null ? jogs.get(twin) : null;
      int sourceCells = halfCells(dart.source(), first) + (extra.containsKey(dart) ? extra.get(dart) : 0);
      int targetCells = halfCells(dart.target(), last) + (twin != null && extra.containsKey(twin) ? extra.get(twin) : 0);
      if (sourceJog != null) {
        lengths.set(0, minimum + sourceCells);
        directions.add(1, sourceJog);
        lengths.add(1, jogLengths.get(dart));
        directions.add(2, first);
        lengths.add(2, text.length() == 1 && targetJog == null ? minimum : 1);
      } else {
        lengths.set(0, lengths.get(0) + sourceCells);
      }
      int end = directions.size() - 1;
      if (targetJog != null) {
        lengths.set(end, Math.max(1, lengths.get(end) - minimum));
        directions.add(targetJog.opposite());
        lengths.add(jogLengths.get(twin));
        directions.add(last);
        lengths.add(minimum + targetCells);
      } else {
        lengths.set(end, lengths.get(end) + targetCells);
      }
      int sourceSeparator = -1;
      int targetSeparator = -1;
      if (ports.containsKey(dart) && text.length() == 1) {
        sourceSeparator = sourceJog != null ? 2 : 0;
        directions.add(sourceSeparator, first);
        lengths.add(sourceSeparator, 0);
      }
      if (twin != null && ports.containsKey(twin) && text.length() == 1) {
        int at = targetJog != null ? directions.size() - 2 : directions.size();
        directions.add(at, last);
        lengths.add(at, 0);
        targetSeparator = at - 1;
      }
      List<Node> bends = new ArrayList<Node>();
      Edge[] segments = new Edge[directions.size()];
      Node from = ports.containsKey(dart) ? ports.get(dart) : copies.get(dart.source());
      for (int i = 0; i < directions.size(); i++) {
        Node to;
        if (i == directions.size() - 1) {
          to = twin != null && ports.containsKey(twin) ? ports.get(twin) : copies.get(dart.target());
        } else {
          to = copy.createNode();
          context.markDummy(to);
          bends.add(to);
          bendNodes.add(to);
        }
        Edge segment = copy.createEdge(from, to);
        result.setDirection(segment, directions.get(i));
        result.setLength(segment, lengths.get(i));
        result.setWeight(segment, host.getWeight(dart));
        segments[i] = segment;
        from = to;
        if (i == sourceSeparator) {
          separators.put(dart, to);
        }
        if (i == targetSeparator) {
          separators.put(twin, to);
        }
      }
      chains.put(dart, bends);
      if (listener != null) {
        listener.replace(dart, segments);
      }
    }
    for (List<Edge> side : crowded) {
      Direction along = sideOf(side.get(0)).clockwise();
      Edge previous = null;
      for (Edge out : side) {
        Node separator = separators.get(out);
        if (separator == null) {
          // a dart that turns runs on between its neighbours, so no link may cross it
          previous = null;
          continue;
        }
        if (previous != null) {
          // a spacing, and room for the nodes at the other ends side by side (in either mode)
          Edge apart = copy.createEdge(separators.get(previous), separator);
          result.setDirection(apart, along);
          result.setLength(apart, Math.max(fine, sizeCells(previous.target(), along) + sizeCells(out.target(), along) + 1));
        }
        previous = out;
      }
    }
    separateFaces(result);
    if (debug) {
      for (Node node : copy.getNodes()) {
        boolean[] used = new boolean[4];
        for (Edge edge : node.getEdges()) {
          Direction direction = result.getDirection(edge);
          if (direction == null) {
            continue;
          }
          int side = edge.source() == node ? direction.index() : direction.opposite().index();
          if (used[side]) {
            throw new IllegalStateException("Two segments leave a node on side " + direction);
          }
          used[side] = true;
        }
      }
    }
    routingGraph = result;
  }

  /**
   * Keeps the faces free of overlaps (the constraints of a face refinement): a dart that ends at a
   * reflex corner of its face, run on, meets its front, the first later dart of the face that points
   * one quarter turn clockwise from it (next to ports, see frontOf). The front's line is held beyond
   * the corner by the half extents of the nodes and a cell (next to the ports of a side, which lie
   * one cell apart, a spacing may not fit); such a constraint (count 0) only bounds from below. The
   * outer face lies inside a frame, so that its corners meet a front too (or the frame, which bounds
   * nothing).
   */
  private void separateFaces(Graph result) {
    Map<Node, Node> hosts = new HashMap<Node, Node>();
    for (Map.Entry<Node, Node> entry : copies.entrySet()) {
      hosts.put(entry.getValue(), entry.getKey());
    }
    // the neighbour of each node on each side
    Map<Node, Node[]> ends = new LinkedHashMap<Node, Node[]>();
    for (Edge edge : result.getGraph().getEdges()) {
      Direction direction = result.getDirection(edge);
      if (direction != null && direction.index() >= 0 && edge.source() != edge.target()) {
        ends.computeIfAbsent(edge.source(), n -> new Node[4])[direction.index()] = edge.target();
        ends.computeIfAbsent(edge.target(), n -> new Node[4])[direction.opposite().index()] = edge.source();
      }
    }
    Map<Node, boolean[]> seen = new HashMap<Node, boolean[]>();
    Set<Node> inner = new HashSet<Node>(ports.values());
    Set<Node> steps = new HashSet<Node>();
    for (Edge out : jogs.keySet()) {
      steps.add(ports.get(out));
    }
    for (Node start : ends.keySet()) {
      for (int startSide = 0; startSide < 4; startSide++) {
        if (ends.get(start)[startSide] == null || seen.computeIfAbsent(start, n -> new boolean[4])[startSide]) {
          continue;
        }
        // the face on the right of the dart, as the node each dart ends at and its side; a U-turn
        // at an end is split into two left turns by a dart of length 0
        List<Node> tails = new ArrayList<Node>();
        List<Integer> sides = new ArrayList<Integer>();
        Node node = start;
        int side = startSide;
        do {
          seen.computeIfAbsent(node, n -> new boolean[4])[side] = true;
          Node next = ends.get(node)[side];
          tails.add(next);
          sides.add(side);
          int turn = 1;
          while (ends.get(next)[(side + turn + 4) % 4] == null) {
            turn--;
          }
          if (turn == -2) {
            tails.add(next);
            sides.add((side + 3) % 4);
          }
          node = next;
          side = (side + turn + 4) % 4;
        } while (node != start || side != startSide);
        // a vertex that the face runs straight past or turns left at (also a leaf it turns round)
        // holds its box into the face: the far corner of the box is a reflex one, whose run on into
        // the face meets a front too
        for (int i = tails.size() - 1; i >= 0; i--) {
          if (hosts.containsKey(tails.get(i)) && turn(sides, i) <= 0) {
            tails.add(i + 1, tails.get(i));
            sides.add(i + 1, (sides.get(i) + 1) % 4);
            tails.add(i + 2, tails.get(i));
            sides.add(i + 2, sides.get(i));
          }
        }
        // the outer face (its turns add up to -4) lies inside a frame: the first reflex corner whose
        // run on meets no front runs on to the frame, round it and back (frame corners are null)
        int total = 0;
        for (int i = 0; i < tails.size(); i++) {
          total += turn(sides, i);
        }
        for (int i = 0; total < 0 && i < tails.size(); i++) {
          if (turn(sides, i) == -1 && !inner.contains(tails.get(i)) && frontOf(tails, sides, inner, steps, hosts, i) < 0) {
            for (int t = 0; t < 7; t++) {
              tails.add(i + 1 + t, t < 6 ? null : tails.get(i));
              sides.add(i + 1 + t, (sides.get(i) + t) % 4);
            }
            total = 4;
          }
        }
        int size = tails.size();
        for (int i = 0; i < size; i++) {
          // a corner at a port is a step between the ports inside the vertex
          int j = turn(sides, i) == -1 && !inner.contains(tails.get(i)) ? frontOf(tails, sides, inner, steps, hosts, i) : -1;
          if (j < 0) {
            continue;
          }
          Direction direction = Direction.ofIndex(sides.get(i));
          Node corner = tails.get(i);
          Node front = tails.get(j);
          Node frontStart = tails.get((j + size - 1) % size);
          // a front to a port, or the run on to the frame, lies on the line of its other end; the
          // frame itself bounds nothing (a front from a port keeps its start: the run on meets it
          // before its end too)
          front = front != null && !inner.contains(front) ? front : frontStart;
          frontStart = frontStart != null ? frontStart : front;
          if (front == null) {
            continue;
          }
          int length = extent(hosts, corner, direction) + 1
              + Math.max(extent(hosts, front, direction), extent(hosts, frontStart, direction));
          addLowerBound(result, corner, front, direction, length);
          // the run on meets the front before the end of its straight run or the first node on it,
          // whose box lies beside the run (where that is the front, the first bound already holds
          // its box beyond the corner)
          int end = j;
          while (turn(sides, end) == 0 && !hosts.containsKey(tails.get(end)) && (end + 1) % size != i) {
            end = (end + 1) % size;
          }
          if (tails.get(end) != null && tails.get(end) != frontStart && !inner.contains(tails.get(end))) {
            Direction along = direction.clockwise();
            addLowerBound(result, corner, tails.get(end), along,
                extent(hosts, corner, along) + (tails.get(end) != front ? extent(hosts, tails.get(end), along) : 0)
                + 1);
          }
        }
      }
    }
  }

  /**
   * The front of the reflex corner i of the face: the first later dart that points one quarter turn
   * clockwise from the corner's one (the turns between add up to 1); -1 if a whole round meets none.
   * The links of a crowded side (port to port, vertex to middle port) lie inside the vertex and are
   * no front. Nor is the first segment of a dart from a port that steps (in steps) where the step
   * turns away from the face: it ends short of the dart of the next port of the side, and the run on
   * from its end meets that dart, an earlier one of the face, where it first turns or reaches a node.
   */
  private static int frontOf(List<Node> tails, List<Integer> sides, Set<Node> inner, Set<Node> steps,
                             Map<Node, Node> hosts, int i) {
    int size = sides.size();
    if (steps.contains(tails.get((i + size - 1) % size))) {
      // back over the links and along the straight run of the next port's dart
      int n = (i + size - 1) % size;
      while (n != i && (inner.contains(tails.get(n))
          || turn(sides, n) == 0 && !hosts.containsKey(tails.get(n)))) {
        n = (n + size - 1) % size;
      }
      return n != i && tails.get(n) != null ? n : -1;
    }
    int sum = -1;
    for (int k = 1; k < size; k++) {
      int j = (i + k) % size;
      Node from = tails.get((j + size - 1) % size);
      Node to = tails.get(j);
      boolean link = (inner.contains(from) || inner.contains(to))
          && (inner.contains(from) || hosts.containsKey(from)) && (inner.contains(to) || hosts.containsKey(to));
      boolean step = steps.contains(from) && !inner.contains(to) && turn(sides, j) == -1;
      if (sum == 1 && !link && !step) {
        return j;
      }
      sum += turn(sides, j);
    }
    return -1;
  }

  /** Holds the line of to at least length cells beyond the one of from in the direction. */
  private static void addLowerBound(Graph result, Node from, Node to, Direction direction, int length) {
    boolean ascending = direction.sameAs(Direction.RIGHT) || direction.sameAs(Direction.DOWN);
    result.addConstraint(ascending ? new ConstraintPair(to, from, length, 0, direction)
        : new ConstraintPair(from, to, length, 0, direction));
  }

  /** The quarter turns clockwise from the dart of the face to the next one (-1, 0 or 1). */
  private static int turn(List<Integer> sides, int i) {
    int turn = (sides.get((i + 1) % sides.size()) - sides.get(i) + 4) % 4;
    return turn == 3 ? -1 : turn;
  }

  /** The cells that half the vertex a node of the routing graph stands for covers (0 for others). */
  private int extent(Map<Node, Node> hosts, Node node, Direction direction) {
    Node host = hosts.get(node);
    return host != null ? sizeCells(host, direction) : 0;
  }

  /** The segments of the non-reversed dart as a text, or null if it has none. */
  @Nullable
  private String textOf(Edge dart) {
    String text = host.getText(dart);
    if (text.length() == 0) {
      Direction direction = host.getDirection(dart);
      if (direction == null) {
        return null;
      }
      text = direction.toString();
    }
    return text;
  }

  /**
   * The segments that the out-dart is drawn with, seen from its source: its own text, or for a
   * reversed dart the text of its twin backwards with each direction turned round. Empty if the
   * dart is not drawn.
   */
  @Nonnull
  private String pathFrom(Edge out) {
    LayoutContext context = host.getContext();
    if (!context.isReversed(out)) {
      String text = textOf(out);
      return text != null ? text : "";
    }
    Edge twin = context.getReversed(out);
    String text = twin != null && !context.isReversed(twin) ? textOf(twin) : null;
    if (text == null) {
      return "";
    }
    StringBuilder path = new StringBuilder(text.length());
    for (int i = text.length() - 1; i >= 0; i--) {
      path.append(Direction.fromChar(text.charAt(i)).opposite().toString());
    }
    return path.toString();
  }

  /** The side of its source that the out-dart leaves on, or null if it is not drawn. */
  @Nullable
  private Direction sideOf(Edge out) {
    String path = pathFrom(out);
    return path.length() > 0 ? Direction.fromChar(path.charAt(0)) : null;
  }

  /**
   * The drawn out-darts of the node, grouped by the side they leave on, each group in clockwise
   * order. The cyclic order around the node is read from the start of a side, so no group wraps.
   */
  private List<List<Edge>> sides(Node node) {
    List<Edge> darts = new ArrayList<Edge>();
    for (Edge out : node.outEdges()) {
      if (sideOf(out) != null) {
        darts.add(out);
      }
    }
    int start = -1;
    for (int i = 0; i < darts.size() && start < 0; i++) {
      if (!sideOf(darts.get(i)).sameAs(sideOf(darts.get((i + darts.size() - 1) % darts.size())))) {
        start = i;
      }
    }
    if (start < 0) {
      // all on one side: the side starts after the dart with the full turn to the next
      int full = 0;
      for (int i = 1; i < darts.size(); i++) {
        if (host.getMultiplicity(darts.get(i)) > host.getMultiplicity(darts.get(full))) {
          full = i;
        }
      }
      start = darts.isEmpty() ? 0 : (full + 1) % darts.size();
    }
    Collections.rotate(darts, -start);
    List<List<Edge>> sides = new ArrayList<List<Edge>>();
    List<Edge> side = null;
    for (Edge dart : darts) {
      if (side == null || !sideOf(side.get(0)).sameAs(sideOf(dart))) {
        side = new ArrayList<Edge>();
        sides.add(side);
      }
      side.add(dart);
    }
    return sides;
  }

  /** The index of the port of a side of k darts that the node sits on: the middle one. */
  private static int middle(int k) {
    return (k - 1) / 2;
  }

  /**
   * The cells per spacing that let the ports of every crowded side lie within the given part of
   * half the node extent across the side, the ports being one cell apart; 1 without such sides.
   */
  private int fineness(List<List<Edge>> crowded) {
    int result = 1;
    for (List<Edge> side : crowded) {
      Node node = side.get(0).source();
      int reach = side.size() - 1 - middle(side.size());
      double extent = sideOf(side.get(0)).isHorizontal() ? node.getLayout().getHeight() : node.getLayout().getWidth();
      double room = PORT_SPREAD * extent / 2;
      int needed = room > 0 ? (int) Math.floor(reach * spacing / room) + 1 : MAX_FINE;
      result = Math.max(result, Math.min(MAX_FINE, needed));
    }
    return result;
  }

  /**
   * Creates the ports of a crowded side in the routing graph: a chain of ports in clockwise order
   * along the side, one cell apart and held so by constraints, and a segment of length 0 from the
   * node to the middle port, so that the node lies on its line and no further out than the ports.
   */
  private void createPorts(Graph result, List<Edge> side) {
    com.syvoto.ylafc.graph.Graph copy = result.getGraph();
    Direction direction = sideOf(side.get(0));
    Direction along = direction.clockwise();
    boolean ascending = along.sameAs(Direction.RIGHT) || along.sameAs(Direction.DOWN);
    Node[] chain = new Node[side.size()];
    for (int i = 0; i < chain.length; i++) {
      chain[i] = copy.createNode();
      result.getContext().markDummy(chain[i]);
      ports.put(side.get(i), chain[i]);
      int offset = i - middle(chain.length);
      if (offset != 0) {
        jogs.put(side.get(i), offset < 0 ? along.opposite() : along);
        jogLengths.put(side.get(i), Math.abs(offset) * (fine - 1));
      }
      if (i > 0) {
        Edge link = copy.createEdge(chain[i - 1], chain[i]);
        result.setDirection(link, along);
        result.setLength(link, 1);
        // the later port lies exactly one cell after the earlier one along the side
        result.addConstraint(ascending ? new ConstraintPair(chain[i], chain[i - 1], 1, 1, along)
            : new ConstraintPair(chain[i - 1], chain[i], 1, 1, along));
      }
    }
    Edge link = copy.createEdge(copies.get(side.get(0).source()), chain[middle(chain.length)]);
    result.setDirection(link, direction);
    result.setLength(link, 0);
  }

  @Nonnull
  public final Graph getRoutingGraph() {
    if (routingGraph == null) {
      prepare();
    }
    return routingGraph;
  }

  /** The bend nodes of the routing graph. */
  @Nonnull
  public final NodeList<Node> getNodes() {
    return bendNodes;
  }

  private Point place(ValueMap2 nodeValues, Node copy) {
    Object value = nodeValues.get2(copy);
    Point grid = value instanceof Point ? (Point) value : new Point(0, 0);
    return new Point(grid.getX() * unit(), grid.getY() * unit());
  }

  /**
   * Where the path of the out-dart leaves the center of its source: at its port, the point on the
   * port's line that lies straight across the side from the center; else the center itself.
   */
  @Nonnull
  private Point leave(ValueMap2 nodeValues, Edge out, Point center) {
    Node port = out != null ? ports.get(out) : null;
    if (port == null) {
      return center;
    }
    Point at = place(nodeValues, port);
    return sideOf(out).isHorizontal() ? new Point(center.getX(), at.getY()) : new Point(at.getX(), center.getY());
  }

  /**
   * Adds the point unless it repeats the last one; a last point that lies straight between the one
   * before it and the new one is no bend (a jog of length 0) and is dropped.
   */
  private static void add(List<Point> path, Point p) {
    if (!path.isEmpty()) {
      Point last = path.get(path.size() - 1);
      if (last.getX() == p.getX() && last.getY() == p.getY()) {
        return;
      }
      if (path.size() > 1 && between(path.get(path.size() - 2), last, p)) {
        path.remove(path.size() - 1);
      }
    }
    path.add(p);
  }

  private static boolean between(Point a, Point b, Point c) {
    if (a.getX() == b.getX() && b.getX() == c.getX()) {
      return (a.getY() - b.getY()) * (b.getY() - c.getY()) >= 0;
    }
    if (a.getY() == b.getY() && b.getY() == c.getY()) {
      return (a.getX() - b.getX()) * (b.getX() - c.getX()) >= 0;
    }
    return false;
  }

  /**
   * Writes the grid points (times the cell length) to the nodes and bends of the graph; the paths of
   * darts at ports get the step from the node center to the port's line.
   */
  public final void bind(@Nonnull ValueMap2 nodeValues, @Nonnull com.syvoto.ylafc.graph.Graph graph) {
    for (Map.Entry<Node, Node> entry : copies.entrySet()) {
      if (entry.getKey().getGraph() == graph) {
        entry.getKey().getLayout().setCenter(place(nodeValues, entry.getValue()));
      }
    }
    for (Map.Entry<Edge, List<Node>> entry : chains.entrySet()) {
      Edge dart = entry.getKey();
      if (dart.getGraph() != graph) {
        continue;
      }
      // a dart that starts or ends at a port runs from the center across the side to the port's line
      List<Point> path = new ArrayList<Point>();
      Point source = dart.source().getLayout().getCenter();
      Point target = dart.target().getLayout().getCenter();
      add(path, source);
      add(path, leave(nodeValues, dart, source));
      for (Node bend : entry.getValue()) {
        add(path, place(nodeValues, bend));
      }
      add(path, leave(nodeValues, host.getContext().getReversed(dart), target));
      add(path, target);
      if (path.size() < 2) {
        path.add(target);
      }
      dart.setPath(path.toArray(new Point[0]));
    }
  }
}
