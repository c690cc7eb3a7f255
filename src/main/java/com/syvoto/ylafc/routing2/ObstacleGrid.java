package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;

/**
 * Grid of obstacles and free space used to check where edge ends may be placed.
 */
final class ObstacleGrid {
  /** 
   * The outer boundary of the grid. May be <code>null</code> (to ignore this bounds).
   */
  Rectangle bounds;
  
  /**
   * The obstacles for this grid that must be avoided.
   */
  NodeList<Rectangle> obstacles;
  
  /** 
   * Allows the free space to shrink to a line through the center when only one
   * dimension fits. Only takes effect if <code>bounds</code> is set.
   */
  boolean allowBoundary;
  
  /**
   * An upper bound for the grid cost, given in the same unit as the grid size.
   */
  double maxCost = Double.MAX_VALUE;
  
  /**
   * Determines whether the free space limits the grid cost and the points
   * that are considered free.
   */
  boolean useDistance = true;
  
	private final NodeList<Rectangle> expandedObstacles;
	private Rectangle freeSpace;
	private int cost;
	
	boolean found;
  
  /**
   * Computes the free space and the expanded obstacles in grid units.
   * 
   * @param size The size by which the bounds are shrunk and the obstacles are grown.
   * @param gridSize The size of one grid cell.
   */
  final void computeFreeSpace(@Nonnull Rectangle size, double gridSize) {
  	final boolean debug = Flags.debug;
  	// First compute the free space
    final double offsetX = size.width / 2;
    final double offsetY = size.height / 2;
    freeSpaceCheck:
    if (bounds != null) {
      final Rectangle bounds = this.bounds;
      // The case where both dimensions fit is tried before the two boundary-line cases.
      if (size.width <= bounds.width && size.height <= bounds.height) {
        // Shrink the bounds by the size
        freeSpace = toGridRect(new Rectangle(bounds.x + offsetX, bounds.y + offsetY, bounds.width
            - size.width, bounds.height - size.height), gridSize, false);
        if (!debug) break freeSpaceCheck;
      }
      if (allowBoundary && size.width <= bounds.width) {
        // Only the width fits: use a horizontal line through the center
        freeSpace = toGridRect(new Rectangle(bounds.x + offsetX, bounds.y + bounds.height / 2,
            bounds.width - size.width, 0), gridSize, false);
        if (!debug) break freeSpaceCheck;
      }
      if (allowBoundary && size.height <= bounds.height) {
        // Only the height fits: use a vertical line through the center
        freeSpace = toGridRect(new Rectangle(bounds.x + bounds.width / 2, bounds.y + offsetY, 0,
            bounds.height - size.height), gridSize, false);
        freeSpace = debug ? null : freeSpace;
      } else {
        // A null free space together with non-null bounds is exactly what isFullyBlocked reports.
        freeSpace = null;
      }
    }

    // Now set up the blocked areas
  	if (obstacles != null) {
  		for (Rectangle r:obstacles) {
  			// Each obstacle grows by the whole size: half on the left or top, and half on the
  			// right or bottom.
  			r = new Rectangle(r.x - offsetX, r.y - offsetY, r.width + size.width, r.height + size.height);
  			// This only appends, so entries from earlier calls stay in the list.
  			expandedObstacles.add(toGridRect(r, gridSize, true));
  			if (debug) return;
  		}
  	}

    // An unset maxCost maps to Integer.MAX_VALUE instead of being divided. Otherwise partial cells
    // round up: maxCost 25 with gridSize 10 gives 3.
    cost = maxCost == Double.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.ceil(maxCost / gridSize);
  }

  @Nonnull
  private static Rectangle toGridRect(@Nonnull Rectangle area, double gridSize, boolean inflate) {
    // Obstacles round outwards so they cover every cell they touch. Example with gridSize 10: x=15
    // and width 12 become x=1 and width 3.
    if (inflate) {
      return new Rectangle((int) Math.floor(area.x / gridSize), (int) Math.floor(area.y / gridSize),
          (int) Math.ceil(area.width / gridSize) + 1, (int) Math.ceil(area.height / gridSize) + 1);
    } else {
      // Round inwards to whole grid cells, keeping at least one cell
      return new Rectangle((int) Math.ceil(area.x / gridSize),
          (int) Math.ceil(area.y / gridSize),
          Math.max(1, (int) Math.floor(area.width / gridSize) - 1),
          Math.max(1, (int) Math.floor(area.height / gridSize) - 1));
    }
  }

  /**
   * Checks whether bounds were given but leave no free space.
   * 
   * @return Whether this object is fully blocked.
   */
  final boolean isFullyBlocked() {
    return bounds != null && freeSpace == null;
  }

  /**
   * Returns the grid cost of this area.
   * @return The grid cost of this area.
   */
  final int getGridCost() {
    if (useDistance && freeSpace != null) {
      // Use the diagonal of the free space
      final Rectangle bounds = freeSpace;
      // The diagonal is measured in grid cells, so a 3x4 free space costs 5.
      int result = (int) Math.ceil(Math.sqrt(bounds.width * bounds.width + bounds.height * bounds.height));
      // Restrict the cost to the maximum
      return Math.min(cost, result);
    } else {
      return cost;
    }
  }
  
  /**
   * Checks if the specified point is free of obstructions.
   * @param point The point to check.
   * @return Whether the point can receive an edge end.
   */
  final boolean isPointFree(@Nonnull Point point) {
  	final boolean debug = Flags.debug;
  	// When useDistance is off, only the obstacles decide and the free space is ignored.
  	boolean checkFreeSpace = useDistance;
  	// First check the individual nodes
  	if (expandedObstacles != null) {
  		for (Rectangle r:expandedObstacles) {
  			boolean contained = containsPoint(r, point);
  			if (debug) {
  				checkFreeSpace = contained;
  				break;
  			}
  			if (contained) {
  				return false;
  			}
  		}
  	}
  	// Now check the free space
		return !checkFreeSpace || freeSpace == null || containsPoint(freeSpace, point);
	}
  
  private static boolean containsPoint(@Nonnull Rectangle r, @Nonnull Point point) {
  	// Points on the border count as contained.
  	return point.x >= r.x && point.x - r.x <= r.width && point.y >= r.y && point.y - r.y <= r.height;
  }

  /**
   * Initializes the object.
   */
	public ObstacleGrid() {
		obstacles = new NodeList<Rectangle>();
		// The expanded obstacle list is created once here and filled by computeFreeSpace.
		expandedObstacles = new NodeList<Rectangle>();
	}
}
