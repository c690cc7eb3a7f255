package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Iterator;

/**
 * Assigns layers to the nodes of a graph with a {@link LayoutStep} and reverses the edges
 * that lead from a higher to a lower layer.
 */
@Deprecated
@ApiMarker
public final class LayerAssigner implements PositionCalculator {
  /**
   * Creates a new {@link LayerAssigner}.
   *
   * @param layering The step that computes the layers.
   */
  public LayerAssigner(final LayoutStep layering) {
    // A null layering step is rejected at construction as well as in the setter.
    if (layering == null) {
      throw ArgumentExceptions.nullArgument();
    } else {
      this.layering = layering;
    }
  }

  /**
   * Sets the layer value of the given graph nodes.
   *
   * @param g           The graph (contains the nodes and edges).
   * @param layers      The layer bindings - output parameter!
   * @param reversedEdges Receives the edges that were reversed.
   * @param reset       If {@code true}, clears {@code reversedEdges} and reverses the edges leading to a lower layer.
   * @return The layer count.
   */
  public final int assignLayers(final com.syvoto.ylafc.graph.Graph g, final ValueMap2<com.syvoto.ylafc.graph.Node, Integer> layers, final NodeList<com.syvoto.ylafc.graph.Edge> reversedEdges, final boolean reset) {
    int debugFlags = GraphItemContext.debugFlags;
    // Every call builds a fresh context and gives each node a new PortLocator without incremental
    // mode, so layering sees a context for every node.
    ValueMap2 nodeContextMap = ValueMaps.withDefault(NodeInfo.class, (NodeInfo)null);
    ValueMap2 edgeContextMap = ValueMaps.withDefault(EdgeLayoutData.class, (EdgeLayoutData)null);
    GraphItemContext context = new GraphItemContext(nodeContextMap, edgeContextMap, new NodeList<Layer>());
    Iterator nodes = g.getNodes().iterator();
    while (true) {
      if (nodes.hasNext()) {
        com.syvoto.ylafc.graph.Node n = (com.syvoto.ylafc.graph.Node)nodes.next();
        PortLocator pgc = new PortLocator(null, null, IncrementalMode.NONE, null);
        try {
          nodeContextMap.put2(n, pgc);
          if (debugFlags != 0) {
            break;
          }
          if (debugFlags == 0) {
            continue;
          }
        } catch (IllegalArgumentException e) {
          throw e;
        }
      }
      this.layering.run(g, context);
      break;
    }

    int layer = 0;
    int sourceLayer;
    while (true) {
      Iterator iterator;
      edgesReady: {
        if (layer < context.getItems().size()) {
          // Each item of the context holds the nodes of one layer, and its index becomes their
          // layer number.
          iterator = context.getItems().elementAt(layer).getNodes().iterator();
          if (debugFlags != 0) {
            break edgesReady;
          }
          Iterator layerNodes = iterator;
          while (true) {
            if (layerNodes.hasNext()) {
              com.syvoto.ylafc.graph.Node n = (com.syvoto.ylafc.graph.Node)layerNodes.next();
              try {
                layers.put2(n, Integer.valueOf(layer));
                if (debugFlags != 0) {
                  break;
                }
                if (debugFlags == 0) {
                  continue;
                }
              } catch (IllegalArgumentException e) {
                throw e;
              }
            }
            layer++;
            break;
          }
          if (debugFlags == 0) {
            continue;
          }
        }

        try {
          // Without reset, only the layers are written; no edge is reversed and reversedEdges is
          // left as it is.
          if (!reset) {
            break;
          }
          reversedEdges.clear();
          iterator = g.getEdges().iterator();
        } catch (IllegalArgumentException e) {
          throw e;
        }
      }

      Iterator edges = iterator;
      while (edges.hasNext()) {
        com.syvoto.ylafc.graph.Edge edge = (com.syvoto.ylafc.graph.Edge)edges.next();
        try {
          sourceLayer = layers.get2(edge.getSource()).intValue();
          if (debugFlags != 0) {
            return sourceLayer;
          }
          // Only edges from a higher to a lower layer are turned around by swapping their ends;
          // same-layer edges stay. Afterwards no edge leads to a lower layer.
          if (sourceLayer > layers.get2(edge.getTarget()).intValue()) {
            g.changeEdge(edge, edge.getTarget(), edge.getSource(), (com.syvoto.ylafc.graph.Edge)null, Side.AFTER, (com.syvoto.ylafc.graph.Edge)null, Side.AFTER);
            reversedEdges.add(edge);
          }
        } catch (IllegalArgumentException e) {
          throw e;
        }

        if (debugFlags != 0) {
          break;
        }
      }
      break;
    }

    // The layer count is the number of items the layering step produced.
    return context.getItems().size();
  }

  /**
   * Assigns the layers and reverses the edges leading to a lower layer.
   *
   * @param g           The graph (contains the nodes and edges).
   * @param layers      The layer bindings - will be filled with values!
   * @param reversedEdges Receives the edges that were reversed.
   * @return The layer count.
   */
  @Override
  public final int position(com.syvoto.ylafc.graph.Graph g, ValueMap2<com.syvoto.ylafc.graph.Node, Integer> layers, final NodeList<com.syvoto.ylafc.graph.Edge> reversedEdges) {
    // Always resets, so reversedEdges holds only the edges reversed by this call.
    return this.assignLayers(g, layers, reversedEdges, true);
  }

  public final LayoutStep getLayering() {
    return this.layering;
  }

  public final void setLayering(final LayoutStep value) {
    try {
      if (value == null) {
        throw new IllegalArgumentException("null");
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    this.layering = value;
  }

  private LayoutStep layering;
}
