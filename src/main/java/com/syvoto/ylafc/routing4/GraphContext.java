package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The obstacle grid of the router. It splits the routing area into axis-parallel cells
 * (NodeBounds) so that each cell lies either fully inside or fully outside of every item. A cell
 * knows the items that cover it and its neighbours, the cells that share a piece of its border.
 * <p>
 * Listeners hear when a cell is created (onPathAdded), when it is split into smaller cells
 * (onPathReplaced), when it is done and its items are final (onPathRemoved), and when a done cell
 * is opened again because a later item splits or covers it (onPathChanged).
 */
public final class GraphContext implements NodeQueryContext {
  private static final double EPSILON = 1e-9;

  private final ArrayList<PathListener> listeners = new ArrayList<PathListener>();
  /**
   * The cells covered by each item.
   */
  private final HashMap<CostedItem, List<NodeBounds>> itemCells = new HashMap<CostedItem, List<NodeBounds>>();
  /**
   * The items that cover each cell.
   */
  private final HashMap<NodeBounds, List<CostedItem>> cellItems = new HashMap<NodeBounds, List<CostedItem>>();
  private final ArrayList<CostedItem> items = new ArrayList<CostedItem>();
  private Region root;
  private Rectangle bounds = Rectangle.EMPTY;

  GraphContext() {
  }

  final void addListener(@Nonnull PathListener listener) {
    listeners.add(listener);
  }

  final void removeListener(@Nonnull PathListener listener) {
    listeners.remove(listener);
  }

  /**
   * Starts a new grid over the area and splits it at the given items. All cells are done
   * afterwards.
   */
  final void setItems(@Nonnull List<CostedItem> obstacles, @Nonnull Rectangle area) {
    clear();
    bounds = area;
    root = new Region(area, null);
    created(root);
    ArrayList<Region> fresh = new ArrayList<Region>();
    for (int i = 0; i < obstacles.size(); i++) {
      insert(root, obstacles.get(i), fresh);
    }
    finish(root);
  }

  /**
   * Adds one more item to the done grid. Where the item, grown by margin, lies outside of the area,
   * the area grows to take it in. The cells that the item overlaps are opened, split where it
   * only partly covers them, and done again.
   */
  public final void addItem(@Nonnull CostedItem item, double margin) {
    if (root == null) {
      ArrayList<CostedItem> list = new ArrayList<CostedItem>();
      list.add(item);
      setItems(list, item.getBounds().expand(margin));
      return;
    }
    grow(item.getBounds().expand(margin));
    ArrayList<Region> fresh = new ArrayList<Region>();
    insert(root, item, fresh);
    for (int i = 0; i < fresh.size(); i++) {
      finish(fresh.get(i));
    }
  }

  /**
   * The neighbours of the cell: the cells that share a piece of its border of more than zero
   * length.
   */
  @Nonnull
  @Override
  public final List<NodeBounds> getNodesOf(@Nonnull NodeBounds cell) {
    ArrayList<NodeBounds> result = new ArrayList<NodeBounds>();
    if (root == null) {
      return result;
    }
    ArrayList<NodeBounds> near = new ArrayList<NodeBounds>();
    collect(root, cell.getMinX(), cell.getMinY(), cell.getMaxX(), cell.getMaxY(), near);
    for (int i = 0; i < near.size(); i++) {
      NodeBounds other = near.get(i);
      if (other != cell && sharesBorder(cell, other)) {
        result.add(other);
      }
    }
    return result;
  }

  /**
   * The items that cover the cell.
   */
  @Nonnull
  @Override
  public final List<CostedItem> getItems(@Nonnull NodeBounds cell) {
    List<CostedItem> result = cellItems.get(cell);
    return result != null ? Collections.unmodifiableList(result) : Collections.<CostedItem>emptyList();
  }

  /**
   * The cells that the item covers.
   */
  @Nonnull
  @Override
  public final List<NodeBounds> getIncidentEdges(@Nonnull CostedItem item) {
    List<NodeBounds> result = itemCells.get(item);
    return result != null ? new ArrayList<NodeBounds>(result) : new ArrayList<NodeBounds>();
  }

  /**
   * The cells that touch or overlap the area.
   */
  @Nonnull
  @Override
  public final List<NodeBounds> getNodesInside(@Nonnull Rectangle area) {
    return getNodeListInside(area);
  }

  @Nonnull
  @Override
  public final ArrayList<NodeBounds> getNodeListInside(@Nonnull Rectangle area) {
    ArrayList<NodeBounds> result = new ArrayList<NodeBounds>();
    if (root != null) {
      collect(root, area.x, area.y, area.x + area.width, area.y + area.height, result);
    }
    return result;
  }

  /**
   * The routing area.
   */
  @Nonnull
  @Override
  public final Rectangle getBounds() {
    return bounds;
  }

  final List<CostedItem> getAllItems() {
    return Collections.unmodifiableList(items);
  }

  /**
   * Drops all cells and items.
   */
  final void clear() {
    root = null;
    bounds = Rectangle.EMPTY;
    items.clear();
    itemCells.clear();
    cellItems.clear();
  }

  // building

  /**
   * Puts the item into the region: a leaf that the item covers takes it; a leaf that it only
   * overlaps is split at the item's borders first. New leaves are added to fresh.
   */
  private void insert(Region region, CostedItem item, ArrayList<Region> fresh) {
    if (!items.contains(item)) {
      items.add(item);
    }
    Rectangle r = item.getBounds();
    insert(region, item, r.x, r.y, r.x + r.width, r.y + r.height, fresh);
  }

  private void insert(Region region, CostedItem item, double x0, double y0, double x1, double y1,
      ArrayList<Region> fresh) {
    if (!overlaps(region, x0, y0, x1, y1)) {
      return;
    }
    if (region.children != null) {
      for (int i = 0; i < region.children.size(); i++) {
        insert(region.children.get(i), item, x0, y0, x1, y1, fresh);
      }
      return;
    }
    double cx0 = Math.max(region.minX, x0);
    double cy0 = Math.max(region.minY, y0);
    double cx1 = Math.min(region.maxX, x1);
    double cy1 = Math.min(region.maxY, y1);
    if (cx0 <= region.minX && cy0 <= region.minY && cx1 >= region.maxX && cy1 >= region.maxY) {
      // the item covers the whole leaf
      if (region.done) {
        changed(region);
        fresh.add(region);
      }
      addItemToCell(region.cell, item);
      return;
    }
    if (region.done) {
      changed(region);
    }
    ArrayList<Region> parts = new ArrayList<Region>(5);
    if (cx0 > region.minX) {
      parts.add(new Region(region.minX, region.minY, cx0, region.maxY, region.cellItems()));
    }
    if (cx1 < region.maxX) {
      parts.add(new Region(cx1, region.minY, region.maxX, region.maxY, region.cellItems()));
    }
    if (cy0 > region.minY) {
      parts.add(new Region(cx0, region.minY, cx1, cy0, region.cellItems()));
    }
    if (cy1 < region.maxY) {
      parts.add(new Region(cx0, cy1, cx1, region.maxY, region.cellItems()));
    }
    Region center = new Region(cx0, cy0, cx1, cy1, region.cellItems());
    parts.add(center);
    split(region, parts, fresh);
    addItemToCell(center.cell, item);
  }

  private void split(Region region, ArrayList<Region> parts, ArrayList<Region> fresh) {
    NodeBounds old = region.cell;
    List<CostedItem> oldItems = cellItems.remove(old);
    if (oldItems != null) {
      for (int i = 0; i < oldItems.size(); i++) {
        List<NodeBounds> cells = itemCells.get(oldItems.get(i));
        if (cells != null) {
          cells.remove(old);
        }
      }
    }
    region.children = parts;
    region.cell = null;
    fresh.remove(region);
    ArrayList<NodeBounds> newCells = new ArrayList<NodeBounds>(parts.size());
    for (int i = 0; i < parts.size(); i++) {
      Region part = parts.get(i);
      List<CostedItem> inherited = part.cellItems();
      part.inherited = null;
      for (int j = 0; j < inherited.size(); j++) {
        addItemToCell(part.cell, inherited.get(j));
      }
      newCells.add(part.cell);
      fresh.add(part);
      created(part);
    }
    for (int i = listeners.size() - 1; i >= 0; i--) {
      listeners.get(i).onPathReplaced(old, newCells);
    }
  }

  /**
   * Grows the area so that it holds the rectangle: a strip is added on each side where it sticks
   * out.
   */
  private void grow(Rectangle r) {
    double minX = Math.min(bounds.x, r.x);
    double minY = Math.min(bounds.y, r.y);
    double maxX = Math.max(bounds.x + bounds.width, r.x + r.width);
    double maxY = Math.max(bounds.y + bounds.height, r.y + r.height);
    if (minX >= bounds.x && minY >= bounds.y && maxX <= bounds.x + bounds.width
        && maxY <= bounds.y + bounds.height) {
      return;
    }
    Region old = root;
    Region top = new Region(minX, minY, maxX, maxY, null);
    top.cell = null;
    top.children = new ArrayList<Region>(5);
    top.children.add(old);
    ArrayList<Region> strips = new ArrayList<Region>(4);
    if (minX < old.minX) {
      strips.add(new Region(minX, minY, old.minX, maxY, new ArrayList<CostedItem>()));
    }
    if (maxX > old.maxX) {
      strips.add(new Region(old.maxX, minY, maxX, maxY, new ArrayList<CostedItem>()));
    }
    if (minY < old.minY) {
      strips.add(new Region(old.minX, minY, old.maxX, old.minY, new ArrayList<CostedItem>()));
    }
    if (maxY > old.maxY) {
      strips.add(new Region(old.minX, old.maxY, old.maxX, maxY, new ArrayList<CostedItem>()));
    }
    top.children.addAll(strips);
    root = top;
    bounds = new Rectangle(minX, minY, maxX - minX, maxY - minY);
    // the done cells next to the new strips get new neighbours
    ArrayList<NodeBounds> border = new ArrayList<NodeBounds>();
    collect(old, old.minX, old.minY, old.maxX, old.maxY, border);
    for (int i = 0; i < border.size(); i++) {
      NodeBounds cell = border.get(i);
      if (cell.getMinX() <= old.minX || cell.getMinY() <= old.minY
          || cell.getMaxX() >= old.maxX || cell.getMaxY() >= old.maxY) {
        for (int j = listeners.size() - 1; j >= 0; j--) {
          listeners.get(j).onPathChanged(cell);
        }
        for (int j = listeners.size() - 1; j >= 0; j--) {
          listeners.get(j).onPathRemoved(cell);
        }
      }
    }
    for (int i = 0; i < strips.size(); i++) {
      Region strip = strips.get(i);
      strip.inherited = null;
      created(strip);
      finish(strip);
    }
  }

  private void addItemToCell(NodeBounds cell, CostedItem item) {
    List<CostedItem> list = cellItems.get(cell);
    if (list == null) {
      list = new ArrayList<CostedItem>();
      cellItems.put(cell, list);
    }
    if (!list.contains(item)) {
      list.add(item);
    }
    List<NodeBounds> cells = itemCells.get(item);
    if (cells == null) {
      cells = new ArrayList<NodeBounds>();
      itemCells.put(item, cells);
    }
    if (!cells.contains(cell)) {
      cells.add(cell);
    }
  }

  private void created(Region region) {
    for (int i = listeners.size() - 1; i >= 0; i--) {
      listeners.get(i).onPathAdded(region.cell);
    }
  }

  private void changed(Region region) {
    region.done = false;
    for (int i = listeners.size() - 1; i >= 0; i--) {
      listeners.get(i).onPathChanged(region.cell);
    }
  }

  /**
   * Marks every leaf below the region as done and tells the listeners.
   */
  private void finish(Region region) {
    if (region.children != null) {
      for (int i = 0; i < region.children.size(); i++) {
        finish(region.children.get(i));
      }
      return;
    }
    if (region.done) {
      return;
    }
    region.done = true;
    for (int i = listeners.size() - 1; i >= 0; i--) {
      listeners.get(i).onPathRemoved(region.cell);
    }
  }

  // queries

  private static void collect(Region region, double x0, double y0, double x1, double y1, List<NodeBounds> result) {
    if (region.minX > x1 + EPSILON || region.maxX < x0 - EPSILON
        || region.minY > y1 + EPSILON || region.maxY < y0 - EPSILON) {
      return;
    }
    if (region.children == null) {
      result.add(region.cell);
      return;
    }
    for (int i = 0; i < region.children.size(); i++) {
      collect(region.children.get(i), x0, y0, x1, y1, result);
    }
  }

  /**
   * True if the rectangle overlaps the region with an area of more than zero; a rectangle without
   * width or height overlaps where it runs through the region's inside.
   */
  private static boolean overlaps(Region region, double x0, double y0, double x1, double y1) {
    boolean xs = x1 > x0 ? x0 < region.maxX && x1 > region.minX : x0 > region.minX && x0 < region.maxX;
    boolean ys = y1 > y0 ? y0 < region.maxY && y1 > region.minY : y0 > region.minY && y0 < region.maxY;
    return xs && ys;
  }

  private static boolean sharesBorder(NodeBounds a, NodeBounds b) {
    boolean touchX = Math.abs(a.getMaxX() - b.getMinX()) <= EPSILON || Math.abs(b.getMaxX() - a.getMinX()) <= EPSILON;
    boolean touchY = Math.abs(a.getMaxY() - b.getMinY()) <= EPSILON || Math.abs(b.getMaxY() - a.getMinY()) <= EPSILON;
    double overlapX = Math.min(a.getMaxX(), b.getMaxX()) - Math.max(a.getMinX(), b.getMinX());
    double overlapY = Math.min(a.getMaxY(), b.getMaxY()) - Math.max(a.getMinY(), b.getMinY());
    return (touchX && overlapY > EPSILON) || (touchY && overlapX > EPSILON);
  }

  /**
   * A node of the split tree: a leaf holds a cell, an inner node the regions it was split into.
   */
  private final class Region {
    final double minX;
    final double minY;
    final double maxX;
    final double maxY;
    NodeBounds cell;
    ArrayList<Region> children;
    List<CostedItem> inherited;
    boolean done;

    Region(Rectangle r, List<CostedItem> inherited) {
      this(r.x, r.y, r.x + r.width, r.y + r.height, inherited);
    }

    Region(double minX, double minY, double maxX, double maxY, List<CostedItem> inherited) {
      this.minX = minX;
      this.minY = minY;
      this.maxX = maxX;
      this.maxY = maxY;
      this.inherited = inherited;
      this.cell = new NodeBounds(minX, minY, maxX - minX, maxY - minY, GraphContext.this);
    }

    /**
     * The items of the leaf's cell; a new region holds the items it takes over from its parent.
     */
    List<CostedItem> cellItems() {
      if (inherited != null) {
        return inherited;
      }
      List<CostedItem> list = cellItems.get(cell);
      return list != null ? new ArrayList<CostedItem>(list) : new ArrayList<CostedItem>();
    }
  }
}
