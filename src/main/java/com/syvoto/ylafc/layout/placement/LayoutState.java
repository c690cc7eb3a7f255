package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static java.lang.Math.ceil;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Per-node placement state for one graph: grid sizes, coordinate tables, index arrays and orders.
 * Node data lives in a node map created here and released by dispose().
 */
final class LayoutState {

   /**
    * The size of a unit node.
    */
   private static final double ONE_A = 1d;
   /**
    * Vertical unit, the counterpart of ONE_A. Both are 1, so the grid scale and the limit casts
    * stay exact.
    */
   private static final double ONE_B = 1d;

   // number of x-values needed to represent all nodes of the graph
   private int limitX;

   // number of y-values needed to represent all nodes of the graph
   private int limitY;

   // maximum and minimum size of nodes needed for calculation of grid size
   double maxSize;
   double minSize;

   // flag if the bounds have been calculated, i.e. the method computeBounds()
   // has been executed.
   boolean boundsComputed;

   private final Graph graph;
   final Flags config;
   private final ValueMap2<Node, Boolean> filter;

   private final ValueMap2<Node, NodeData> nodeData;

   // if set, dispose() also removes BusLayouter.KEY from the graph's value mapping
   boolean ownsKey;

   private final Node root;

   // comparators taken from the graph's value mapping under Flags.COMPARATOR_KEY
   final ValueMap2<Node, Comparator<Edge>> comparators;

   private boolean ready;

   // sorts the edges of single nodes; the placers order a node's children with it
   final EdgeSorter sorter = new EdgeSorter();

   /**
    * Orders the in-edges of a node by the first comparator and its out-edges (the edges to its
    * children) by the second; a null comparator leaves that list as it is.
    */
   static final class EdgeSorter {
      final void sort(Node node, @Nullable Comparator<? super Edge> inComparator,
              @Nullable Comparator<? super Edge> outComparator) {
         if (inComparator != null) {
            node.sortInEdges(inComparator);
         }
         if (outComparator != null) {
            node.sortOutEdges(outComparator);
         }
      }
   }

   /**
    * Arrays and tables stay null until their setter runs. Orientation starts as HORIZONTAL and
    * slot starts at 0.
    */
   private static final class NodeData {
      int[] secondaryIndices;
      int[] primaryIndices;
      int order;

      IntTable yValues;
      IntTable xValues;

      IntTable[] tables;
      ValueMap2<Node, Integer>[] nodeMaps;

      SizeD size = new SizeD();
      SizeD overrideSize;

      LayoutStyle2 orientation = LayoutStyle2.HORIZONTAL;
      int slot;
   }

   //--------------------------------------------------------------------------
   LayoutState(Graph graph, ValueMap2<Node, Boolean> filter, Flags config) {
      this.graph = graph;

      this.root = GraphUtil.findRoot(graph);
      this.filter = filter;
      this.config = config;

      // Entries are created lazily by dataOf(), so a node has no data until it is first touched.
      this.nodeData = graph.createNodeMap(NodeData.class, null);

      this.comparators = graph.getDataRegistry().lookup(Flags.COMPARATOR_KEY);

      assignOrders();

      computeBounds();

      // A new state always starts not ready. Only setReady() changes that.
      setReady(false);
   }

   //--------------------------------------------------------------------------
   final boolean passesFilter(Node node) {
      // The Boolean is unboxed, so a node with no filter value throws NullPointerException.
      return this.filter.get2(node);
   }

   //--------------------------------------------------------------------------
   private void assignOrders() {
      // One zero-filled slot per node, so every order starts at 0 before assignIndices fills it
      // in.
      final ValueMap2<Node, Integer> orders = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0));

      GraphUtil.assignIndices(graph, orders);

      for (Node node : graph.getNodes()) {
         dataOf(node).order = orders.get2(node);
      }
   }

   /**
    * Creates the node's data on first access, so getters never see a null record. On an untouched
    * node they return the defaults.
    */
   private NodeData dataOf(Node node) {
      NodeData data = this.nodeData.get2(node);
      if (data == null) {
         data = new NodeData();
         this.nodeData.put2(node, data);
      }
      return data;
   }

   //--------------------------------------------------------------------------
   public final void dispose() {
      if (ownsKey) {
         graph.getDataRegistry().remove((TypedKey) LayoutDataKeys.compactSubtreeLayouterInstance);
      }

      graph.removeNodeMap(nodeData);
   }

   //--------------------------------------------------------------------------
   // we define a 'fine grid' using node sizes as scale.
   //
   // node sizes are discretised against the size range of all nodes.
   private void computeBounds() {
      // Starts at Integer.MAX_VALUE so the first node's dimension replaces it. With no nodes,
      // minSize stays at 2147483647 and maxSize at 0.
      minSize = 0x7fff_ffff;
      maxSize = 0.0;
      for (Node node : graph.getNodes()) {
         BoundsRect bounds = node.getBoundsRect();

         // Widths and heights share one range, so both axes are scaled against the same min and
         // max.
         minSize = min(minSize, bounds.getHeight());
         minSize = min(minSize, bounds.getWidth());

         maxSize = max(maxSize, bounds.getHeight());
         maxSize = max(maxSize, bounds.getWidth());
      }

      // A second pass is needed because toGridSize() depends on the final minSize and maxSize.
      for (Node node : graph.getNodes()) {
         dataOf(node).size = this.toGridSize(new SizeD(node.getBoundsRect().getWidth(), node.getBoundsRect().getHeight()));
      }

      // index space limited by number of nodes
      this.limitX = (int) (ONE_A * this.graph.getNodes().size()) + 1;
      // Each limit is the node count plus one: 10 nodes give limitX = limitY = 11.
      this.limitY = (int) (ONE_B * this.graph.getNodes().size()) + 1;

      this.boundsComputed = true;
   }

   //--------------------------------------------------------------------------
   @Nonnull
   final SizeD toGridSize(@Nonnull Rectangle m) {
      return toGridSize(new SizeD(m.width, m.height));
   }

   // gives a size value rounded by the current grid
   @Nonnull
   final SizeD toGridSize(@Nonnull SizeD e) {
      final double range = this.maxSize - this.minSize;
      // The zero-range guard covers nodes that all have the same size. In both branches ratio
      // evaluates to 0.
      final double ratio = range == 0.0 ? 0.0 : 0.0 / range;

      // Example with minSize 20 and maxSize 80: width 10 gives 1, width 50 gives ceil(1 + 0) = 1,
      // and width 200 gives ceil(200 / 80) = 3.
      return new SizeD(
              e.width < this.minSize
                      ? 1
                      : e.width > this.maxSize
                      ? ceil(ONE_A * e.width / this.maxSize)
                      : ceil(1 + ratio * (e.width - this.minSize))
              ,
              e.height < this.minSize
                      ? 1
                      : e.height > this.maxSize
                      ? ceil(ONE_B * e.height / this.maxSize)
                      : ceil(1 + ratio * (e.height - this.minSize))
      );
   }

   //--------------------------------------------------------------------------
   @Nonnull
   final SizeD fromGridSize(@Nonnull SizeD e) {
      final double scale = 0.0;
      // ratio is 0 either way, so a grid value of exactly 1 maps to ceil(maxSize).
      final double ratio = scale == 0.0 ? 0.0 : (this.maxSize - this.minSize) / scale;

      // Example with minSize 20 and maxSize 80: grid width 0.5 gives 20, 1 gives 80, and 3 gives
      // 240.
      return new SizeD(
              e.width < ONE_A
                      ? this.minSize
                      : e.width > ONE_A
                      ? ceil(this.maxSize * e.width / ONE_A)
                      : ceil(this.maxSize - ratio * (ONE_A - e.width))
              ,
              e.height < ONE_B
                      ? this.minSize
                      : e.height > ONE_B
                      ? ceil(this.maxSize * e.height / ONE_B)
                      : ceil(this.maxSize - ratio * (ONE_B - e.height))
      );
   }

   //--------------------------------------------------------------------------
   /// All tables are copied into arrays of IntTables.

   final void copyTables(Node[] nodes, IntTable[] yTables, IntTable[] xTables) {
      // Both arrays must be at least nodes.length long. Slot i receives the table references of
      // nodes[i].
      for (int i = 0; i < nodes.length; i++) {
         NodeData data = dataOf(nodes[i]);
         xTables[i] = data.xValues;
         yTables[i] = data.yValues;
      }
   }

   //--------------------------------------------------------------------------
   // retrieves an x-value for a node with given tablelenght from a table.
   final int lookupX(Node node, int tableLength, IntTable table) {
      if (table != null) {
         // Integer.MAX_VALUE marks an unset entry. Unset entries yield limitX + 1, one past the
         // limit.
         if (table.at(tableLength) != Integer.MAX_VALUE) {
            return table.at(tableLength);
         }
         else{
            return limitX + 1;

         }
      }
      else {
         // A null table falls back to the node's own x-table. If that is also null, the lookup
         // throws NullPointerException.
         final IntTable fallback = this.getXTable(node);
         if (fallback.at(tableLength) != Integer.MAX_VALUE) {
            return fallback.at(tableLength);
         }
         else{
            return limitX + 1;
         }
      }
   }

   //--------------------------------------------------------------------------
   // retrieves an y-value for a node with given tablelenght from a table.
   final int lookupY(Node node, int tableLength, IntTable table) {
      if (table != null) {
         if (table.at(tableLength) != Integer.MAX_VALUE) {
            return table.at(tableLength);
         }
         else {
            return limitY + 1;
         }
      }
      else {
         // Same fallback as lookupX, using the node's y-table.
         final IntTable fallback = dataOf(node).yValues;

         if (fallback.at(tableLength) != Integer.MAX_VALUE) {
            return fallback.at(tableLength);
         }
         else {
            return limitY + 1;
         }
      }
   }

   //--------------------------------------------------------------------------
   final int getLimitX() {
      return this.limitX;
   }

   //--------------------------------------------------------------------------
   final int getLimitY() {
      return this.limitY;
   }

   //--------------------------------------------------------------------------
   final IntTable getXTable(Node node) {
      return dataOf(node).xValues;
   }

   //--------------------------------------------------------------------------
   final void setXTable(Node node, IntTable table) {
      dataOf(node).xValues = table;
   }

   //--------------------------------------------------------------------------
   final IntTable getYTable(Node node) {
      return dataOf(node).yValues;
   }

   //--------------------------------------------------------------------------
   final void setYTable(Node node, IntTable table) {
      dataOf(node).yValues = table;
   }

   //--------------------------------------------------------------------------
   final IntTable[] getTables(Node node) {
      return dataOf(node).tables;
   }

   //--------------------------------------------------------------------------
   final void setTables(Node node, IntTable[] tables) {
      dataOf(node).tables = tables;
   }

   //--------------------------------------------------------------------------
   @Nonnull
   final SizeD getSize(Node node) {
      return dataOf(node).size;
   }

   //--------------------------------------------------------------------------
   final Node getRoot() {
      return this.root;
   }

   //--------------------------------------------------------------------------
   final Graph getGraph() {
      return graph;
   }

   //--------------------------------------------------------------------------
   final void setPrimaryIndex(int index, int position, Node node) {
      NodeData data = dataOf(node);
      int[] indices = data.primaryIndices;
      if (indices == null) {
         // Sized limitX on the first set, so position must lie in 0..limitX-1.
         indices = new int[limitX];
         data.primaryIndices = indices;
      }
      indices[position] = index;
   }

   //--------------------------------------------------------------------------
   final int getPrimaryIndex(int position, Node node) {
      // Throws NullPointerException if setPrimaryIndex() was never called for this node.
      return dataOf(node).primaryIndices[position];
   }

   //--------------------------------------------------------------------------
   final void setSecondaryIndex(int index, int position, Node node) {
      NodeData data = dataOf(node);
      int[] indices = data.secondaryIndices;
      if (indices == null) {
         indices = new int[limitX];
         data.secondaryIndices = indices;
      }
      indices[position] = index;
   }

   //--------------------------------------------------------------------------
   final int getSecondaryIndex(int position, Node node) {
      // Throws NullPointerException if setSecondaryIndex() was never called for this node.
      return dataOf(node).secondaryIndices[position];
   }

   //--------------------------------------------------------------------------
   final void setNodeMap(int position, ValueMap2<Node, Integer> map, Node node) {
      NodeData data = dataOf(node);
      ValueMap2<Node, Integer>[] maps = data.nodeMaps;
      if (maps == null) {
         // Raw generic array, sized limitX like the index arrays.
         maps = new ValueMap2[limitX];
         data.nodeMaps = maps;
      }
      maps[position] = map;
   }

   //--------------------------------------------------------------------------
   final ValueMap2<Node, Integer> getNodeMap(int position, Node node) {
      // Throws NullPointerException if setNodeMap() was never called for this node.
      return dataOf(node).nodeMaps[position];
   }

   //--------------------------------------------------------------------------
   // finds the first coordinate set in the node's x-table, or 0.
   final int getMinX(Node node) {
      IntTable xTable = getXTable(node);

      // Returns the value at the lowest set index, not the smallest value. A table with nothing
      // set gives 0.
      for (int i = 0; i < xTable.getLength(); i++) {
         if (xTable.at(i) != Integer.MAX_VALUE) {
            return xTable.at(i);
         }
      }
      return 0;
   }

   //--------------------------------------------------------------------------
   // finds the first coordinate set in the node's y-table, or 0.
   final int getMinY(Node node) {
      IntTable yTable = dataOf(node).yValues;

      for (int i = 0; i < yTable.getLength(); i++) {
         if (yTable.at(i) != Integer.MAX_VALUE) {
            return yTable.at(i);
         }
      }
      return 0;
   }

   //--------------------------------------------------------------------------
   final void setOrientation(Node node, @Nonnull LayoutStyle2 orientation) {
      dataOf(node).orientation = orientation;
   }

   //--------------------------------------------------------------------------
   @Nonnull
   final LayoutStyle2 getOrientation(Node node) {
      return dataOf(node).orientation;
   }

   //--------------------------------------------------------------------------
   final void setOverrideSize(Node node, @Nonnull SizeD size) {
      dataOf(node).overrideSize = size;
   }

   //--------------------------------------------------------------------------
   @Nullable
   final SizeD getOverrideSize(Node node) {
      // Stays null until setOverrideSize() is called for this node.
      return dataOf(node).overrideSize;
   }

   //--------------------------------------------------------------------------
   // retrieves the scaled order of a node.
   final int getScaledOrder(Node node) {
      // Scales the order by limitX / nodeCount. With 4 nodes, limitX is 5, so order 3 becomes
      // ceil(3 * 1.25) = 4.
      return (int) ceil(dataOf(node).order * (limitX / (double) this.graph.getNodes().size()));
   }

   //--------------------------------------------------------------------------
   final void setReady(boolean ready) {
      this.ready = ready;
   }

   //--------------------------------------------------------------------------
   final boolean isReady() {
      return this.ready;
   }

   //--------------------------------------------------------------------------
   final void setSlot(Node node, int slot) {
      dataOf(node).slot = slot;
   }

   //--------------------------------------------------------------------------
   final int getSlot(Node node) {
      return dataOf(node).slot;
   }

   //--------------------------------------------------------------------------
   // The placers reach the members above under these names too.

   /** Same as {@link #getScaledOrder(Node)}. */
   final int getCoordinate(Node node) {
      return getScaledOrder(node);
   }

   /** Same as {@link #getScaledOrder(Node)}. */
   final int getOrder(Node node) {
      return getScaledOrder(node);
   }

   /** Same as {@link #getSize(Node)}. */
   @Nonnull
   final SizeD sizeOf(Node node) {
      return getSize(node);
   }

   /** Same as {@link #getSize(Node)}. */
   @Nonnull
   final SizeD getNodeSize(Node node) {
      return getSize(node);
   }

   /** Same as {@link #copyTables(Node[], IntTable[], IntTable[])}. */
   final void initSlots(Node[] nodes, IntTable[] yTables, IntTable[] xTables) {
      copyTables(nodes, yTables, xTables);
   }

   /** Same as {@link #copyTables(Node[], IntTable[], IntTable[])}. */
   final void prepareChildren(Node[] nodes, IntTable[] yTables, IntTable[] xTables) {
      copyTables(nodes, yTables, xTables);
   }

   /** Same as {@link #getLimitX()}. */
   final int getLength() {
      return getLimitX();
   }

   /** Same as {@link #getLimitY()}. */
   final int getBound() {
      return getLimitY();
   }

   /** Same as {@link #getLimitY()}. */
   final int getMaxOffset() {
      return getLimitY();
   }

   /** Same as {@link #lookupX(Node, int, IntTable)}. */
   final int placeNode(Node node, int tableLength, IntTable table) {
      return lookupX(node, tableLength, table);
   }

   /** Same as {@link #lookupY(Node, int, IntTable)}. */
   final int computeSpan(Node node, int tableLength, IntTable table) {
      return lookupY(node, tableLength, table);
   }

   /** Same as {@link #getXTable(Node)}. */
   final IntTable getLeftTable(Node node) {
      return getXTable(node);
   }

   /** Same as {@link #getXTable(Node)}. */
   final IntTable getSizes(Node node) {
      return getXTable(node);
   }

   /** Same as {@link #getYTable(Node)}. */
   final IntTable getRightTable(Node node) {
      return getYTable(node);
   }

   /** Same as {@link #getYTable(Node)}. */
   final IntTable getPositions(Node node) {
      return getYTable(node);
   }

   /** Same as {@link #getTables(Node)}. */
   final IntTable[] getSlots(Node node) {
      return getTables(node);
   }

   /** Same as {@link #getNodeMap(int, Node)}. */
   final ValueMap2<Node, Integer> lookupSlots(int position, Node node) {
      return getNodeMap(position, node);
   }

   /** Same as {@link #getNodeMap(int, Node)}. */
   final ValueMap2<Node, Integer> createSlotMap(int position, Node node) {
      return getNodeMap(position, node);
   }

   /** Same as {@link #setSlot(Node, int)}. */
   final void setIndex(Node node, int slot) {
      setSlot(node, slot);
   }

   /** Same as {@link #setOrientation(Node, LayoutStyle2)}. */
   final void setStyle(Node node, @Nonnull LayoutStyle2 style) {
      setOrientation(node, style);
   }

   /** Same as {@link #getOrientation(Node)}. */
   @Nonnull
   final LayoutStyle2 getStyle(Node node) {
      return getOrientation(node);
   }

   /** Same as {@link #setOverrideSize(Node, SizeD)}. */
   final void setOffset(Node node, @Nonnull SizeD size) {
      setOverrideSize(node, size);
   }

   /** Same as {@link #setOverrideSize(Node, SizeD)}. */
   final void setPosition(Node node, @Nonnull SizeD size) {
      setOverrideSize(node, size);
   }

   /** Same as {@link #passesFilter(Node)}: the marked nodes count as placed. */
   final boolean isPlaced(Node node) {
      return passesFilter(node);
   }

   /** Same as {@link #dispose()}. */
   final void finish() {
      dispose();
   }
}
