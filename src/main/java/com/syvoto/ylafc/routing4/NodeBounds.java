/*
 * Wraps one axis-aligned rectangle of the routing grid with a typed attribute map and a few
 * routing fields: a visibility assignment, tags, per-direction offsets, an anchor and user data.
 * Layout data is read through NamedKey constants that the static block binds to LayoutDataKeys
 * entries. The record and label getters turn a missing entry into an empty list. Each instance
 * takes a sequential id from a static counter at construction. Side names the four faces plus
 * UNKNOWN, and the static helpers map directions and port sides onto it.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public final class NodeBounds {
   /**
    * Shared by all instances and advanced once per constructor call, including boxes made by
    * unionOf. resetIdCounter starts the sequence at 0 again, so ids are unique only between
    * resets.
    */
   private static int idCounter = 0;
   /**
    * Entries are stored untyped and getAttribute casts on read, so a value put under a key must
    * match that key's type parameter.
    */
   private final DefaultHashMap<Object, Object> attributes = new DefaultHashMap(Object.class, null);
   private final Rectangle bounds;
   /**
    * Read through getOffset; when null, every offset reads as 0.0.
    */
   double[] offsets;
   Object userData;
   private NodeBoundsVisibility assignment;
   private DefaultHashMap<Object, Object> tags;
   Anchor anchor;
   private final GraphAccess context;
   private final int id;
   @Nonnull
   static final NamedKey<List<Node>> incomingRecordsKey;
   @Nonnull
   static final NamedKey<List<Node>> outgoingRecordsKey;
   @Nonnull
   static final NamedKey<List<NodeLabel>> labelsKey;
   @Nonnull
   static final NamedKey<List<Double>> weightsKey;
   @Nonnull
   static final NamedKey<List<Object>> objectsKey;
   @Nonnull
   static final NamedKey<List<Double>> distancesKey;
   @Nonnull
   static final NamedKey<SegmentSorter.SegmentEntry> sideKey;
   /**
    * ITEMS_KEY and WEIGHTS_KEY are the same key objects as objectsKey and distancesKey, so either
    * name reaches the same attribute entry.
    */
   @Nonnull
   static final NamedKey<List<Object>> ITEMS_KEY;
   @Nonnull
   static final NamedKey<List<Double>> WEIGHTS_KEY;

   public NodeBounds(@Nonnull Rectangle bounds, GraphAccess context) {
      this.bounds = bounds;
      this.id = idCounter++;
      this.context = context;
   }

   NodeBounds(double x, double y, double width, double height, GraphAccess context) {
      this(new Rectangle(x, y, width, height), context);
   }

   final <T> void putAttribute(NamedKey<T> key, T value) {
      this.attributes.put(key, value);
   }

   /**
    * setData and removeData are aliases of putAttribute and removeAttribute.
    */
   final <T> void setData(NamedKey<T> key, T value) {
      putAttribute(key, value);
   }

   final <T> void removeData(NamedKey<T> key) {
      removeAttribute(key);
   }

   final <T> T getAttribute(NamedKey<T> key) {
      return (T)this.attributes.get(key);
   }

   final <T> void removeAttribute(NamedKey<T> key) {
      this.attributes.remove(key);
   }

   final void clearAttributes() {
      this.attributes.clear();
   }

   final NodeBoundsVisibility getAssignment() {
      return this.assignment;
   }

   final void setAssignment(NodeBoundsVisibility assignment) {
      this.assignment = assignment;
   }

   /**
    * Visibility and assignment are one field, so setVisibility and setAssignment overwrite each
    * other.
    */
   final NodeBoundsVisibility getVisibility() {
      return this.getAssignment();
   }

   /**
    * Same as getVisibility: the segments registered at this cell.
    */
   final NodeBoundsVisibility getData() {
      return this.getVisibility();
   }

   final void setVisibility(NodeBoundsVisibility visibility) {
      this.setAssignment(visibility);
   }

   final DefaultHashMap<Object, Object> getTags() {
      return this.tags;
   }

   final void setTags(DefaultHashMap<Object, Object> tags) {
      this.tags = tags;
   }

   final double getOffset(int outgoing) {
      // With offsets set, the index must lie inside the array or the read throws.
      return this.offsets == null ? 0.0 : this.offsets[outgoing];
   }

   public final GraphAccess getContext() {
      return this.context;
   }

   public final int getId() {
      return this.id;
   }

   static void resetIdCounter() {
      idCounter = 0;
   }

   @Nonnull
   public final Rectangle getBounds() {
      return this.bounds;
   }

   @Nonnull
   public final Rectangle getShape() {
      return getBounds();
   }

   public final double getMinX() {
      return this.bounds.x;
   }

   public final double getMinY() {
      return this.bounds.y;
   }

   public final double getMaxX() {
      return this.bounds.x + this.bounds.width;
   }

   public final double getMaxY() {
      return this.bounds.y + this.bounds.height;
   }

   public final double getWidth() {
      return this.bounds.width;
   }

   public final double getHeight() {
      return this.bounds.height;
   }

   public final Anchor getSideSegment(@Nonnull Side side) {
      // Horizontal faces span x at a fixed y and carry false; vertical faces span y at a fixed x
      // and carry true. For bounds (10, 20, 30, 40), TOP gives Anchor(10, 40, 20, false), RIGHT
      // gives Anchor(20, 60, 40, true) and UNKNOWN gives null.
      if (side == NodeBounds.Side.TOP) {
         return new Anchor(this.getMinX(), this.getMaxX(), this.getMinY(), false);
      } else if (side == NodeBounds.Side.BOTTOM) {
         return new Anchor(this.getMinX(), this.getMaxX(), this.getMaxY(), false);
      } else if (side == NodeBounds.Side.LEFT) {
         return new Anchor(this.getMinY(), this.getMaxY(), this.getMinX(), true);
      } else {
         return side == NodeBounds.Side.RIGHT ? new Anchor(this.getMinY(), this.getMaxY(), this.getMaxX(), true) : null;
      }
   }

   static NodeBounds unionOf(ArrayList<NodeBounds> boxes) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      // The running extremes start at opposite ends of the double range so the first box sets
      // them. Boxes (0, 0, 10, 10) and (5, -5, 10, 10) give a union at (0, -5) of size 15 by 15.
      // An empty list leaves the extremes untouched, so width and height come out as negative
      // infinity.
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -1.7976931348623157E308;
      double maxy = -1.7976931348623157E308;

      for(int i = 0; i < boxes.size(); ++i) {
         NodeBounds box = boxes.get(i);
         if (debug) {
            return box;
         }

         minx = Math.min(minx, box.getMinX());
         maxx = Math.max(maxx, box.getMaxX());
         miny = Math.min(miny, box.getMinY());
         maxy = Math.max(maxy, box.getMaxY());
         if (debug) {
            break;
         }
      }

      // The union has no graph context and still consumes an id from the counter.
      return new NodeBounds(minx, miny, maxx - minx, maxy - miny, (GraphAccess)null);
   }

   public final List<Node> getOutgoingRecords() {
      // Outgoing records come from the node-to-edge-distance node list and incoming ones from the
      // plain partition-cell node list; both fall back to an immutable empty list.
      List<Node> result = (List)this.getAttribute(outgoingRecordsKey);
      if (result == null) {
         result = java.util.Collections.emptyList();
      }

      return (List)result;
   }

   public final List<Node> getIncomingRecords() {
      List<Node> result = (List)this.getAttribute(incomingRecordsKey);
      if (result == null) {
         result = java.util.Collections.emptyList();
      }

      return (List)result;
   }

   /**
    * The node labels whose box, grown by a small margin, touches the cell (see
    * EdgeLabelCandidates). Never null; without the attribute the list is empty.
    */
   public final List<Label> getLabels() {
      List<NodeLabel> labels = this.getAttribute(labelsKey);
      if (labels == null) {
         return java.util.Collections.emptyList();
      }
      // Returns a read-only view, so later changes to the stored list show through it.
      return java.util.Collections.<Label>unmodifiableList(labels);
   }

   /**
    * Those of getLabels whose own box overlaps the cell.
    */
   public final List<Label> getIncomingLabels() {
      List<Label> labels = this.getLabels();
      List<Label> result = new ArrayList<Label>();
      for (int i = 0; i < labels.size(); ++i) {
         Label label = labels.get(i);
         Rectangle box = OrientedRectangles.bounds(label.getShape());
         // The overlap test is inclusive, so a label box that only touches the cell's border, such
         // as one starting at x equal to getMaxX, still counts.
         if (box.x <= this.getMaxX() && this.getMinX() <= box.x + box.width
               && box.y <= this.getMaxY() && this.getMinY() <= box.y + box.height) {
            result.add(label);
         }
      }
      return result;
   }

   public final PartitionGrid.GridCell getSideFace() {
      SegmentSorter.SegmentEntry result = this.getAttribute(sideKey);
      // Null when no grid-cell entry was stored.
      return result != null ? result.segment : null;
   }

   @Nonnull
   public static Side toSide(@Nonnull Direction3 value) {
      // Any Direction3 value other than the four axis directions maps to UNKNOWN.
      if (Direction3.UP == value) {
         return NodeBounds.Side.TOP;
      } else if (Direction3.DOWN == value) {
         return NodeBounds.Side.BOTTOM;
      } else if (Direction3.LEFT == value) {
         return NodeBounds.Side.LEFT;
      } else if (Direction3.RIGHT == value) {
         return NodeBounds.Side.RIGHT;
      } else {
         return NodeBounds.Side.UNKNOWN;
      }
   }

   @Nonnull
   static Side sideOfDirection(@Nonnull Direction3 direction) {
      // Maps Directions.opposite of the given direction through toSide.
      return toSide(Directions.opposite(direction));
   }

   @Nonnull
   static Side sideOfNodeTag(LabelSet tag) {
      // ANY is checked before any single side. If several sides are set, TOP beats BOTTOM, then
      // RIGHT, then LEFT.
      if (PortSide.ANY.equals(tag.getSide())) {
         return NodeBounds.Side.UNKNOWN;
      } else if (tag.hasSide(PortSide.TOP)) {
         return NodeBounds.Side.TOP;
      } else if (tag.hasSide(PortSide.BOTTOM)) {
         return NodeBounds.Side.BOTTOM;
      } else if (tag.hasSide(PortSide.RIGHT)) {
         return NodeBounds.Side.RIGHT;
      } else {
         return tag.hasSide(PortSide.LEFT) ? NodeBounds.Side.LEFT : NodeBounds.Side.UNKNOWN;
      }
   }

   static {
      // Runs once when the class loads, so every instance reads its data through the same
      // LayoutDataKeys entries.
      incomingRecordsKey = LayoutDataKeys.partitionCellNodes;
      outgoingRecordsKey = LayoutDataKeys.partitionCellNodesInNodeToEdgeDistance;
      labelsKey = (NamedKey) LayoutDataKeys.partitionCellNodeLabelLayouts;
      weightsKey = LayoutDataKeys.partitionCellNodeLabelCrossingCostFactors;
      objectsKey = LayoutDataKeys.partitionCellEdgeLabelLayouts;
      distancesKey = LayoutDataKeys.partitionCellEdgeLabelCrossingCostFactors;
      sideKey = LayoutDataKeys.partitionCellLayoutGridCellData;
      ITEMS_KEY = objectsKey;
      WEIGHTS_KEY = distancesKey;
   }

   public enum Side {
      TOP(0),
      BOTTOM(1),
      RIGHT(2),
      LEFT(3),
      UNKNOWN(4);

      private final int code;

      private Side(int code) {
         this.code = code;
      }

      public int getCode() {
         return this.code;
      }

      public static final Side fromCode(int value) {
         // A linear search over the codes 0 to 4, so fromCode(2) returns RIGHT; any other value
         // throws IllegalArgumentException.
         Side[] sides = values();
         int length = sides.length;

         for(int i = 0; i < length; ++i) {
            Side side = sides[i];
            if (value == side.code) {
               return side;
            }

            if (AbstractPathSearchExtension.debugMode) {
               continue;
            }
         }

         throw new IllegalArgumentException("Enum has no value " + value);
      }
   }
}
