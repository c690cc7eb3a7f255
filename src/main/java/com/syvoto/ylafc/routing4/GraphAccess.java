package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Graph access interface for the router. Gives access to nodes, edges and the overall bounds of the graph.
 */
public interface GraphAccess {
  /**
   * Returns the neighboring nodes of the given node.
   *
   * @param v the node to find neighbors for
   * @return list of neighboring nodes
   */
  @Nonnull
  default List<NodeBounds> getNeighbors(@Nonnull NodeBounds v) {
    return getNodesOf(v);
  }

  @Nonnull
  List<NodeBounds> getNodesOf(@Nonnull NodeBounds v);

  /**
   * Returns the items (obstacles) that cover the given node.
   */
  @Nonnull
  List<CostedItem> getItems(@Nonnull NodeBounds v);

  /**
   * Returns the nodes that the given item covers.
   */
  @Nonnull
  List<NodeBounds> getIncidentEdges(@Nonnull CostedItem item);

  /**
   * Returns the nodes inside the specified rectangle.
   *
   * @param bounds the rectangle to search within
   * @return list of nodes inside the bounds
   */
  @Nonnull
  List<NodeBounds> getNodesInside(@Nonnull Rectangle bounds);

  /**
   * Returns the overall bounding rectangle of the graph.
   *
   * @return the bounding rectangle of the graph
   */
  @Nonnull
  Rectangle getBounds();

  /**
   * Returns the edges connected to the given node.
   *
   * @param v the node to find incident edges for
   * @return list of incident edges
   */
  @Nonnull
  default List<CostedItem> getIncidentEdges(@Nonnull NodeBounds v) {
    return getItems(v);
  }

  /**
   * Returns the endpoint nodes of the given edge.
   *
   * @param edge the edge to get endpoints for
   * @return list containing the endpoint node bounds
   */
  @Nonnull
  default List<NodeBounds> getEndpoints(@Nonnull CostedItem edge) {
    return getIncidentEdges(edge);
  }

  /**
   * The nodes (cells) that the item covers; same as getIncidentEdges(CostedItem).
   */
  default List<NodeBounds> getNodes(@Nonnull CostedItem item) {
    return getIncidentEdges(item);
  }

  /**
   * True if one item (obstacle) covers the whole area, for example when both ends of a search lie
   * inside the same node.
   */
  default boolean isInside(@Nonnull Rectangle area) {
    for (NodeBounds cell : getNodesInside(area)) {
      for (CostedItem item : getItems(cell)) {
        Rectangle b = item.getBounds();
        if (b.x <= area.x && b.y <= area.y && b.getMaxX() >= area.getMaxX() && b.getMaxY() >= area.getMaxY()) {
          return true;
        }
      }
    }
    return false;
  }
}
