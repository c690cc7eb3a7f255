package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds placements for bounds.
 */
@Deprecated
@ApiMarker
public interface PlacementFinder {

	/**
	 * Finds a placement for {@code rect} near (x, y).
	 * @param rect The bounds to find a placement for.
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 * @param startDiameter The diameter in x direction. 
	 * @param contentHeight The diameter in y direction. 
	 * @return The position at which the bounds can be placed or {@code null} if there is none.
	 */
	@Nullable
	Point findPlacement(@Nonnull BoundsRect rect, double x, double y, double startDiameter, double contentHeight) ;
	
	
}
