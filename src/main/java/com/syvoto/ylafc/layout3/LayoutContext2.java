package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * The force model of one layout run. It holds a record (Flags) for each node of the graph with
 * the node's position, size and motion state, and a record (EdgeData) for each edge with its
 * preferred length. The forces work on these records; commit writes the positions back to the
 * graph.
 */
public class LayoutContext2 {

  /** Default preferred edge length; EdgeLengthAssigner replaces it. */
  static final double DEFAULT_LENGTH = 50.0;

  private final Graph graph;
  private final Map<Node, Flags> nodeData = new HashMap<>();
  private final List<Flags> nodeList = new ArrayList<>();
  private final Map<Edge, EdgeData> edgeData = new HashMap<>();
  private int mobileCount;
  private double energy = 1.0;
  private double displacement = Double.MAX_VALUE;
  private boolean boundsValid;
  private double minX;
  private double minY;
  private double maxX;
  private double maxY;

  /**
   * Builds a record for every node and edge of the graph. Each node starts at the centre of its
   * bounds, with a radius of half its diagonal.
   */
  public LayoutContext2(Graph graph) {
    this.graph = graph;
    for (Node node : graph.getNodes()) {
      Flags flags = new Flags(node);
      nodeData.put(node, flags);
      nodeList.add(flags);
    }
    for (Edge edge : graph.getEdges()) {
      edgeData.put(edge, new EdgeData(edge));
    }
    mobileCount = nodeList.size();
    initialExtent = extent();
  }

  /** The extent of the nodes when the model was built; see {@link #scale()}. */
  private final double initialExtent;

  /** The diagonal of the box around the current positions of the nodes, measured afresh. */
  private double extent() {
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Flags flags : nodeList) {
      minX = Math.min(minX, flags.getX());
      minY = Math.min(minY, flags.getY());
      maxX = Math.max(maxX, flags.getX());
      maxY = Math.max(maxY, flags.getY());
    }
    if (nodeList.isEmpty()) {
      return 0;
    }
    double w = maxX - minX;
    double h = maxY - minY;
    return Math.sqrt(w * w + h * h);
  }

  /**
   * How much the layout has grown since the model was built: the extent of the node positions
   * over the extent they had then; 1 while either is 0.
   */
  public double scale() {
    double current = extent();
    return initialExtent > 0 && current > 0 ? current / initialExtent : 1.0;
  }

  public Graph getGraph() {
    return graph;
  }

  public Graph graph() {
    return getGraph();
  }

  /**
   * The record of the node, or null if the node was not in the graph when the model was built.
   */
  public Flags getFlags(Node node) {
    return nodeData.get(node);
  }

  public Flags flagsOf(Node node) {
    return getFlags(node);
  }

  public Flags forceNode(Node node) {
    return getFlags(node);
  }

  public Flags getForceNode(Node node) {
    return getFlags(node);
  }

  public Flags forceNodeOf(Node node) {
    return getFlags(node);
  }

  public Flags getNodeData(Node node) {
    return getFlags(node);
  }

  public Flags findNode(Node node) {
    return getFlags(node);
  }

  public Flags forNode(Node node) {
    return getFlags(node);
  }

  /**
   * The record of the index-th node in the graph's node order.
   */
  public Flags getForceNodeAt(int index) {
    return nodeList.get(index);
  }

  /**
   * The record of the edge, or null if the edge was not in the graph when the model was built.
   */
  public EdgeData getEdgeData(Edge edge) {
    return edgeData.get(edge);
  }

  public EdgeData edgeOf(Edge edge) {
    return getEdgeData(edge);
  }

  public EdgeData getForceEdge(Edge edge) {
    return getEdgeData(edge);
  }

  public EdgeData findEdge(Edge edge) {
    return getEdgeData(edge);
  }

  public EdgeData getEdgeInfo(Edge edge) {
    return getEdgeData(edge);
  }

  /**
   * The model itself serves as the position store of its nodes.
   */
  public LayoutContext2 getPositions() {
    return this;
  }

  /**
   * Moves the node's record to the given position (copied).
   */
  public void setPosition(Node node, Point3D position) {
    Flags flags = getFlags(node);
    if (flags != null) {
      flags.setPosition(position);
    }
  }

  /**
   * Writes the position of each record back to the centre of its node in the given graph.
   */
  public void commit(Graph target) {
    for (Node node : target.getNodes()) {
      Flags flags = getFlags(node);
      if (flags != null) {
        node.getLayout().setCenterLocation(flags.getX() + flags.xOffset, flags.getY() + flags.yOffset);
      }
    }
  }

  /**
   * Puts every record back to its starting motion state (no force or velocity, full speed), keeping
   * the positions.
   */
  public void reset() {
    for (Flags flags : nodeList) {
      flags.force.setZero();
      flags.velocity.setZero();
      flags.speed = 1.0;
    }
    energy = 1.0;
    displacement = Double.MAX_VALUE;
    invalidateBounds();
  }

  public int getMobileCount() {
    return mobileCount;
  }

  public void setMobileCount(int count) {
    this.mobileCount = count;
  }

  /**
   * Sets each node's mass to its inertia, so that nodes with some inertia keep part of their
   * momentum (SpringForce) and nodes with inertia 1 count as fixed.
   */
  public void updateWeights() {
    for (Flags flags : nodeList) {
      flags.setMass(flags.getInertia());
    }
  }

  /**
   * The energy of the last step: the mean speed of the moved nodes, between 0 and 1.
   */
  public double getEnergy() {
    return energy;
  }

  void setEnergy(double energy) {
    this.energy = energy;
  }

  /**
   * The longest step of a node in the last step, relative to the minimum node distance.
   */
  public double getDisplacement() {
    return displacement;
  }

  void setDisplacement(double displacement) {
    this.displacement = displacement;
  }

  public void invalidateBounds() {
    boundsValid = false;
  }

  private void validateBounds() {
    if (boundsValid) {
      return;
    }
    minX = Double.MAX_VALUE;
    minY = Double.MAX_VALUE;
    maxX = -Double.MAX_VALUE;
    maxY = -Double.MAX_VALUE;
    for (Flags flags : nodeList) {
      minX = Math.min(minX, flags.getMinX());
      minY = Math.min(minY, flags.getMinY());
      maxX = Math.max(maxX, flags.getMaxX());
      maxY = Math.max(maxY, flags.getMaxY());
    }
    if (nodeList.isEmpty()) {
      minX = minY = maxX = maxY = 0;
    }
    boundsValid = true;
  }

  /**
   * Width of the box around all nodes. Bounds are cached until invalidateBounds.
   */
  public double getWidth() {
    validateBounds();
    return maxX - minX;
  }

  public double getHeight() {
    validateBounds();
    return maxY - minY;
  }

  public double getCenterX() {
    validateBounds();
    return (minX + maxX) * 0.5;
  }

  public double getCenterY() {
    validateBounds();
    return (minY + maxY) * 0.5;
  }

  /**
   * The centre of the box around all nodes, as a new vector with z 0.
   */
  public Point3D getCenter() {
    return new Point3D(getCenterX(), getCenterY(), 0);
  }

  /**
   * Per-node record of the force model.
   */
  public static class Flags {
    // Run switches read by the layout stages; all are off unless a caller sets them.
    public static boolean debug;
    public static boolean DEBUG;
    public static boolean enabled;
    public static boolean ENABLED;
    public static boolean flag;
    public static boolean FLAG;
    public static boolean altFlow;
    public static boolean cancelled;
    public static boolean STOP;
    public static boolean STOP_EARLY;
    public static boolean STOP_REQUESTED;
    public static boolean SINGLE_PASS;
    public static boolean shortCircuit;
    public static boolean skip;
    public static boolean ACTIVE;

    private final Node node;
    private final Point3D position = new Point3D();
    private final Point3D velocity = new Point3D();
    private final Point3D force = new Point3D();
    private final Point3D insets = new Point3D();
    private double width;
    private double height;
    private double size;
    private double radius;
    private double desiredRadius;
    private double mass;
    private double speed = 1.0;
    private double inertia;
    private double mobility = 1.0;
    double xOffset;
    double yOffset;
    private boolean fixed;
    private boolean cluster;
    private boolean marked;
    private boolean inRow;
    private boolean inColumn;
    private Flags parent;
    private Flags chainRoot;

    Flags(Node node) {
      this.node = node;
      BoundsRect layout = node.getLayout();
      this.width = layout.getWidth();
      this.height = layout.getHeight();
      this.size = Math.max(width, height);
      this.radius = 0.5 * Math.sqrt(width * width + height * height);
      this.desiredRadius = radius;
      position.set(layout.getCenterX(), layout.getCenterY(), 0);
    }

    public Node getNode() {
      return node;
    }

    public Node node() {
      return getNode();
    }

    /**
     * The live position vector; changing it moves the node.
     */
    public Point3D getPosition() {
      return position;
    }

    public Point3D position() {
      return getPosition();
    }

    public void setPosition(Point3D p) {
      position.set(p.getXComponent(), p.getYComponent(), p.getZComponent());
    }

    public double getX() {
      return position.getXComponent();
    }

    public void setX(double x) {
      position.setXComponent(x);
    }

    public double getY() {
      return position.getYComponent();
    }

    public void setY(double y) {
      position.setYComponent(y);
    }

    public double getZ() {
      return position.getZComponent();
    }

    public double getWidth() {
      return width;
    }

    public double getHeight() {
      return height;
    }

    /**
     * The larger side of the node.
     */
    public double getSize() {
      return size;
    }

    public void setSize(double size) {
      this.size = size;
    }

    public double getMinimumSize() {
      return Math.min(width, height);
    }

    public double getRadius() {
      return radius;
    }

    public double radius() {
      return getRadius();
    }

    public void setRadius(double radius) {
      this.radius = radius;
    }

    public void setDesiredRadius(double radius) {
      this.desiredRadius = radius;
    }

    /**
     * Gap between the node's box and its circle, on the leading (left) side.
     */
    public double getLeadingGap() {
      return Math.max(0, radius - width * 0.5);
    }

    public void setXOffset(double offset) {
      this.xOffset = offset;
    }

    public void setYOffset(double offset) {
      this.yOffset = offset;
    }

    public void setInsets(Point3D insets) {
      this.insets.set(insets.getXComponent(), insets.getYComponent(), insets.getZComponent());
    }

    public double getMinX() {
      return getX() + xOffset - width * 0.5 - insets.getXComponent();
    }

    /**
     * Moves the node so that its box (with insets) starts at x.
     */
    public void setMinX(double x) {
      setX(x - xOffset + width * 0.5 + insets.getXComponent());
    }

    public double getMaxX() {
      return getX() + xOffset + width * 0.5 + insets.getXComponent();
    }

    public double getMinY() {
      return getY() + yOffset - height * 0.5 - insets.getYComponent();
    }

    public void setMinY(double y) {
      setY(y - yOffset + height * 0.5 + insets.getYComponent());
    }

    public double getMaxY() {
      return getY() + yOffset + height * 0.5 + insets.getYComponent();
    }

    public double getMass() {
      return mass;
    }

    public void setMass(double mass) {
      this.mass = mass;
    }

    /**
     * A node's friction is its inertia: at 1 the node does not move at all.
     */
    public double getFriction() {
      return inertia;
    }

    public Point3D getVelocity() {
      return velocity;
    }

    /**
     * The force accumulated in the current step.
     */
    public Point3D getForce() {
      return force;
    }

    /**
     * Adds f to the force accumulated in the current step.
     */
    public void force(Point3D f) {
      force.add(f);
    }

    public double getSpeed() {
      return speed;
    }

    public void setSpeed(double speed) {
      this.speed = speed;
    }

    public double getInertia() {
      return inertia;
    }

    public void setInertia(double inertia) {
      this.inertia = inertia;
    }

    public double getMobility() {
      return mobility;
    }

    public void setMobility(double mobility) {
      this.mobility = mobility;
    }

    /**
     * The node's weight is its inertia: 1 marks a node that must not move.
     */
    public double getWeight() {
      return getInertia();
    }

    /** Same as {@link #setInertia(double)}: a weight of 1 keeps the node where it is. */
    public void setWeight(double weight) {
      setInertia(weight);
    }

    /** Same as {@link #getX()}. */
    public double getXPos() {
      return getX();
    }

    /** Same as {@link #getY()}. */
    public double getYPos() {
      return getY();
    }

    /** Adds the vector to the force that acts on the node in this step. */
    public void addComponents(double dx, double dy, double dz) {
      getForce().addComponents(dx, dy, dz);
    }

    public boolean isFixed() {
      return fixed;
    }

    public void setFixed(boolean fixed) {
      this.fixed = fixed;
    }

    /**
     * A node is frozen when it is fixed or cannot move (inertia 1 or mobility 0).
     */
    public boolean isFrozen() {
      return fixed || inertia >= 1.0 || mobility <= 0.0;
    }

    /**
     * Only free nodes scale with the layout.
     */
    public boolean isScalable() {
      return !isFrozen();
    }

    /**
     * The cluster this node belongs to, or null.
     */
    public Flags getParent() {
      return parent;
    }

    /**
     * Puts the node into the given cluster, which is marked as a cluster node.
     */
    public void setCluster(Flags cluster) {
      this.parent = cluster;
      if (cluster != null) {
        cluster.cluster = true;
      }
    }

    public boolean isCluster() {
      return cluster;
    }

    /**
     * A cluster node is pinned: the nodes inside it are bound to it.
     */
    public boolean isPinned() {
      return isCluster();
    }

    public void setChainRoot(Flags root) {
      this.chainRoot = root;
    }

    public void setMarked(boolean marked) {
      this.marked = marked;
    }

    public boolean isInRow() {
      return inRow;
    }

    public void markAsRow() {
      this.inRow = true;
    }

    public boolean isInColumn() {
      return inColumn;
    }

    public void markAsColumn() {
      this.inColumn = true;
    }
  }

  /**
   * Per-edge record of the force model: the preferred length of the edge.
   */
  public static class EdgeData {
    private final Edge edge;
    private double length = DEFAULT_LENGTH;

    EdgeData(Edge edge) {
      this.edge = edge;
    }

    public double getLength() {
      return length;
    }

    public void setLength(double length) {
      this.length = length;
    }

    public double getValue() {
      return getLength();
    }

    public void setValue(double value) {
      setLength(value);
    }
  }
}
