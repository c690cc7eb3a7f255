/*
 * Incrementally layers the selected nodes: all components that touch an existing layer are merged
 * into one and modeled as a helper graph in which each layer is a node chained to the next, plus
 * one node per selected node of that component, linked by its non-fixed edges. A cost minimization
 * orients the copied edges, a timed run assigns positions, empty layers are inserted for gaps, and
 * each selected node joins the layer at its position. Every other component is layered by the
 * delegate in its own subcontext and merged into the context top-aligned on the right.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.layout.TreeEdgeUtils;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Places the selected nodes that belong to the component of the existing layers
 * relative to those layers and adds all other components using a delegate step.
 */
final class SafeCollection implements LayoutStep {
  /**
   * Layers each component that does not touch the existing layers; it is never null, because
   * setDelegate rejects null.
   */
  private LayoutStep delegate;

  public SafeCollection() {
    this.delegate = new DefaultLayerer(null);
  }

  /**
   * Replaces the delegate only when the setting holds a LayoutStep; any other value, or no value,
   * keeps the current one.
   */
  final void configureFrom(Map<Object,Object> settings) {
    Object s = settings.get("IncrementalLayerer.separateComponentsLayerer");
    if (s instanceof LayoutStep) {
      LayoutStep stage = (LayoutStep) s;
      this.setDelegate(stage);
    }
  }

  @Override
  public final void run(Graph g, GraphItemContext context) {
    ArrayList<Node> nodes=new ArrayList<Node>(64);
    ValueMap2<Node, Boolean> selectedMap= g.getDataProviders().get(DataKeys.SELECTED);
    // Without a selection provider nothing is layered, not even the separate components.
    if (selectedMap == null) {
      return;
    }
    for (Node n : g.nodes()) {
      if (selectedMap.get2(n)) {
        nodes.add(n);
      }
    }
    Graph sg= Graph.create();
    sg.getDataProviders().register(g.getDataProviders().getFactory());
    ValueMap2<Node, Integer> map= g.createNodeMap(Integer.class, 0);
    // map receives each node's component index; components starts as the identity, so entry i
    // names component i until it is redirected below.
    int[] components=new int[BiconnectedComponents.nodeComponents(g, map).length];
    for (int i= 0; i < components.length; i++) {
      components[i]= i;
    }
    // maps each original node to its node in the helper graph
    Node[] targetMap=new Node[g.nodes().size()];
    // length holds each helper edge's minimum span and edgeDirection its weight; both default to
    // 0.
    ValueMap2<Edge, Integer> length= sg.createEdgeMap(Integer.class, 0);
    ValueMap2<Edge, Integer> edgeDirection= sg.createEdgeMap(Integer.class, 0);
    ValueMap2<Node, Integer> orderMap= sg.createNodeMap(Integer.class, 0);
    Indexable _layers= context.getItems();
    // one helper node per existing layer
    Node[] _layerMap=new Node[_layers.size()];
    // edges that chain the layer nodes in their order
    NodeList<Edge> chainEdges= new NodeList<Edge>();
    // Components touching a layer are redirected to the component of the first node in the first
    // layer; with no layers this is -1, which matches no component, so every component goes to the
    // delegate and no selected node is placed directly.
    int newComponent= _layers.size() > 0 ? map.get2(((Layer) _layers.get3(0)).getNodes().first2()) : -1;
    for (int al= 0; al < _layerMap.length; al++) {
      Node n1D= sg.createNode(null, null);
      _layerMap[al]= n1D;
      // Sum of the degrees of this layer's nodes, used as the weight of the chain edge that enters
      // its layer node.
      int orderSize= 0;
      TypedIterable<Node> nodesInChain= ((Layer) _layers.get3(al)).getNodes();
      for (Node n1 : nodesInChain) {
        orderSize+= n1.degree();
        // Every node already in a layer maps to its layer's helper node, so edges from selected
        // nodes to it attach there.
        targetMap[n1.getIndex()]= n1D;
        components[map.get2(n1)]= newComponent;
      }
      if (al > 0) {
        // Consecutive layer nodes are joined with span 1, keeping the existing layers in order and
        // at least one level apart.
        Edge e= sg.createEdge(_layerMap[al - 1], _layerMap[al], null, Side.AFTER, null, Side.AFTER);
        chainEdges.add(e);
        length.put2(e, 1);
        edgeDirection.put2(e, orderSize);
      }
    }
    // put all old nodes into a new component (so they will be recognized as old)
    for (Node n: g.nodes()) {
      // Rewrites map so each node of a redirected component carries newComponent, merging all
      // components that share a layer into one.
      if (components[map.get2(n)] == newComponent) {
        map.put2(n, newComponent);
      }
    }
    // copy the selected nodes of the existing component and their edges into the helper graph
    List<Edge> newEdges=new ArrayList<Edge>(nodes.size() + 32);
    for (Node n : nodes) {
      // Only selected nodes connected to the existing layers get a helper node here; the others
      // are left to the delegate.
      if (map.get2(n) == newComponent) {
        Node nD= sg.createNode(null, null);
        targetMap[n.getIndex()]= nD;
        // copy all outgoing edges of selected nodes
        for (Edge e = n.firstOut(); e != null; e= e.nextOut()) {
          if (!e.isFixed()) {
            // Only endpoints already in the helper graph are linked, so an edge to a selected node
            // handled later is picked up by that node's incoming loop.
            Node mapoftarget= targetMap[e.target().getIndex()];
            if (mapoftarget != null) {
              // A parallel edge between the same helper nodes raises the existing edge's weight by
              // one instead of adding another edge.
              Edge edgefrom = mapoftarget.edgeTo(nD);
              if (edgefrom == null) {
                Edge ed = sg.createEdge(mapoftarget, nD, null, Side.AFTER, null, Side.AFTER);
                newEdges.add(ed);
                edgeDirection.put2(ed, 1);
                length.put2(ed, 1);
              } else {
                edgeDirection.put2(edgefrom, edgeDirection.get2(edgefrom) + 1);
              }
            }
          }
        }
        // copy all incoming edges of selected nodes
        for (Edge e = n.firstIn(); e != null; e= e.nextIn()) {
          if (!e.isFixed()) {
            Node mapofsource= targetMap[e.source().getIndex()];
            if (mapofsource != null) {
              Edge edgefrom = nD.edgeTo(mapofsource);
              if (edgefrom == null) {
                Edge ed = sg.createEdge(nD, mapofsource, null, Side.AFTER, null, Side.AFTER);
                newEdges.add(ed);
                edgeDirection.put2(ed, 1);
                length.put2(ed, 1);
              } else {
                edgeDirection.put2(edgefrom, edgeDirection.get2(edgefrom) + 1);
              }
            }
          }
        }
      }
    }
    ValueMap2<Edge,Double> priority= ValueMaps.forEdges(Double.class, 0.0);
    int maxPrio=1;
    // Chain edges get the edge count plus one, for example 6 with 5 helper edges, which exceeds
    // the summed priority 1 of all copied edges.
    maxPrio*=sg.edges().size() + 1;
    // chain edges get highest priority
    for (Edge e : chainEdges) {
      priority.put2(e, (double) maxPrio);
    }
    // normal aligned edges get lower priority
    for (int i= 0; i < newEdges.size(); i++) {
      Edge e = newEdges.get(i);
      priority.put2(e, 1.0);
    }
    ValueMap2<Edge,Boolean> direction= ValueMaps.withDefault(Boolean.class, false);

    // minimizeCost flags edges in direction; only copied edges are checked afterwards, so chain
    // edges keep their orientation.
    TreeEdgeUtils.minimizeCost(sg, direction, priority);
    NodeList<Edge> flippedEdges=new NodeList<Edge>();
    for (Edge e : newEdges) {
      if (direction.get2(e)) {
        sg.changeEdge(e, e.source(), e.target(), null, Side.AFTER, null, Side.AFTER);
        flippedEdges.add(e);
      }
    }

    // orderMap receives a position for each helper node, read below as a layer index.
    LayoutTimer.runTimed(sg, orderMap, edgeDirection, length, null, null, null, false);

    // change the flipped edges once more
    for (Edge e : flippedEdges) {
      sg.changeEdge(e, e.source(), e.target(), null, Side.AFTER, null, Side.AFTER);
    }

    // Positions are shifted so that the smallest becomes 0.
    int minPosition= Integer.MAX_VALUE;
    for (Node n : sg.nodes()) {
      minPosition= Math.min(minPosition, orderMap.get2(n));
    }
    int layerpos= 0;
    // Inserts empty layers where layer nodes are spread apart: with positions 0 and 2, the first
    // stays at index 0, then an empty layer is inserted at 1 and the old second layer moves to 2.
    for (int al= 0; al < _layerMap.length; al++) {
      int pos = orderMap.get2(_layerMap[al]) - minPosition;
      while (pos > layerpos) {
        // add additional layer
        context.insertItem(NodeType.REGULAR, layerpos);
        layerpos++;
      }
      layerpos++;
    }
    // now place selected nodes in its layers
    for (Node n : nodes) {
      if (map.get2(n) == newComponent) {
        Node nD = targetMap[n.getIndex()];
        // A merged-component node without a helper node goes into the first layer, which is
        // created if the context has none.
        if (nD == null) {
          if (_layers.size() == 0) {
            // must create a fresh layer
            context.insertItem(NodeType.REGULAR, 0);
          }
          ((Layer) _layers.get3(0)).addNode(n);
        } else {
          int pos = orderMap.get2(nD) - minPosition;
          // Appends layers at the end until the position exists.
          while (pos >= _layers.size()) {
            // add additional layer
            context.insertItem(NodeType.REGULAR, _layers.size());
          }
          Layer layer= (Layer) _layers.get3(pos);
          layer.addNode(n);
        }
      }
    }
    // reinsert the separated components by running the delegate layerer
    LabelIndex<Integer> index= new LabelIndex<Integer>(g, map);
    for (int i= 0; i < components.length; i++) {
      if (components[i] != newComponent) {
        index.add(components[i]);
        // Each component is layered into a fresh, empty layer list and then merged into the main
        // context top-aligned on the right.
        GraphItemContext subcontext = new GraphItemContext(context, new NodeList<Layer>());
        delegate.run(g, subcontext);
        BucketLayerer.placeWithAlignment(subcontext, context, LayerAlignment.ADD_RIGHT_TOP_ALIGNED);
      }
    }
    index.clearAll();
    g.disposeNodeMap(map);
  }

  public final LayoutStep getDelegate() {
    return delegate;
  }

  public final void setDelegate(LayoutStep delegate) {
    // Null is rejected so that run always has a delegate.
    if (delegate == null) {
      throw new IllegalArgumentException();
    }
    this.delegate = delegate;
  }
}
