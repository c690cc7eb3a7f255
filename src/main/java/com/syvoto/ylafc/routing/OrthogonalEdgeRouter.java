/*
 * Turns a routing graph into grid coordinates for the nodes of its underlying graph. `apply`
 * stores the routing graph and the node graph it wraps, and `step` stores the scale. `reset` then
 * adds edges and nodes to the orthogonal structure, setting each edge's direction, multiplicity
 * and length: it splits edges, joins component corners, and builds a frame of segments around
 * nodes that have a size. Finally it runs a `LayoutPipeline` and multiplies the resulting grid
 * points by the scale to place the nodes. `apply` and `step` must both run before `reset`, and
 * `resolveBefore`, `resolveAfter` and `getMirror` only work once `reset` has set `portRegistry`.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.Iterator;

final class OrthogonalEdgeRouter implements Stepper {
  /**
   * Mode values pick the stage that runs before `ConstraintApplier` at the end of `reset`: 0 adds
   * `Compactor`, 1 adds `EdgeBalancer` and 2 adds `BendAssigner`. The switch has no default, so
   * any other value builds a pipeline with no stages.
   */
  public static final short MODE_DEFAULT = 0;
  public static final short MODE_SINGLE = 1;
  public static final short MODE_DOUBLE = 2;
  private short mode = MODE_DEFAULT;
  /**
   * Passed unchanged to `LayoutPipeline.setGridSpacing` on each `reset`.
   */
  private int gridSpacing = 3;
  private boolean compactMode;
  private Graph graph;
  private com.syvoto.ylafc.graph.Graph nodeGraph;
  /**
   * Node sizes are divided by this value to turn them into grid units, and the final grid points
   * are multiplied by it, so it must be set through `step` before `reset`.
   */
  public int scale;
  /**
   * Assigned from `graph.getContext()` early in `reset`, and every mirror lookup goes through it.
   */
  LayoutContext portRegistry;

  @Override
  public final void apply(Graph _graph) {
    // `reset` dereferences `nodeGraph` on its first line, so this call has to come first.
    this.graph = _graph;
    this.nodeGraph = this.graph.getGraph();
  }

  @Override
  public final void step(int _scale) {
    this.scale = _scale;
  }

  public final void setMode(short _mode) {
    this.mode = _mode;
  }

  public final int getGridSpacing() {
    return gridSpacing;
  }

  public final void setGridSpacing(int gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  public final boolean isCompactMode() {
    return compactMode;
  }

  public final void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  @Override
  public final void reset() {
    // Adds any edge of the node graph that the routing graph lacks, so that every edge can carry
    // direction, multiplicity and length below.
    Edge[] edges = this.nodeGraph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (!graph.containsEdge(e)) {
        graph.addEdge(e);
      }
    }
    // Maps each component to a Boolean; the unboxing in the component loops needs an entry for
    // every component the routing graph returns.
    ValueMap2 simpleEdges = (ValueMap2) nodeGraph.getDataRegistry().lookup(LayoutKeys.NODE_FACES_KEY);
    portRegistry = graph.getContext();
    ValueMap2 sizeInfo = null;
    Iterator edgelist_it = graph.getGraph().getEdges().iterator();
    while (edgelist_it.hasNext()) {
      Edge e = (Edge) edgelist_it.next();
      // Every edge starts at length 1; the splitting phases below overwrite the lengths of the
      // edges they create.
      graph.setLength(e, 1);
    }
    sizeInfo = (ValueMap2) nodeGraph.getDataRegistry().lookup(LayoutKeys.COMPONENT_SIZE_KEY);
    // All three augmentation phases depend on the component size map; without it, `reset` goes
    // straight to weighting and the pipeline.
    if (sizeInfo != null) {
      // split single edges at nodes with more than two outgoing edges
      Iterator ccList = graph.getComponents().iterator();
      while (ccList.hasNext()) {
        EdgeList ccEdges = (EdgeList) ccList.next();
        if (((Boolean) simpleEdges.get(ccEdges)).booleanValue()) {
          Iterator ccEdgeList = ccEdges.getEdges().iterator();
          while (ccEdgeList.hasNext()) {
            Edge e = (Edge) ccEdgeList.next();
            // Only edges with multiplicity 1 are split in this phase.
            if (graph.getMultiplicity(e) != 1) {
              continue;
            }
            if (e.source().outDegree() > 2) {
              // `rEdge` is the cyclic predecessor of `e` among its source's out-edges. If `e` and
              // `rEdge` are both vertical or both horizontal, `e` itself is split; otherwise the
              // mirror of `e`'s cyclic successor is split.
              Edge rEdge = resolveBefore(e);
              Direction dir = graph.getDirection(rEdge);
              Edge result;
              if (graph.getDirection(e).isVertical() == dir.isVertical()) {
                result = e;
              } else {
                Edge n = resolveAfter(e);
                n = getMirror(n);
                result = n;
              }
              portRegistry.registerEdge(result);
              // The new node `n` divides `result` into `e1` (source to `n`) and `e2` (`n` to
              // target).
              Node n = portRegistry.splitEdge(result);
              Edge e1 = result.source().connectTo(n);
              Edge e2 = n.connectTo(result.target());
              Direction dirResult = graph.getDirection(result);
              // Both multiplicities are read before any of the writes below, so the old values of
              // `result` and its mirror can still be copied onto the new halves.
              int multi1 = graph.getMultiplicity(result);
              int multi2 = graph.getMultiplicity(getMirror(result));
              if (result == e) {
                // When `e` itself was split, the first half turns counterclockwise and the second
                // keeps the original direction. When the successor's mirror was split, the first
                // half keeps the direction and the second turns clockwise.
                graph.setDirection(e1, dirResult.counterClockwise());
                graph.setDirection(e2, dirResult);
                graph.updateEdge(e1);
                graph.updateEdge(e2);
                graph.setMultiplicity(e2, 1);
                graph.setMultiplicity(e1, 2);
                graph.setMultiplicity(getMirror(e1), 3);
                graph.setMultiplicity(getMirror(e2), multi2);
                graph.setMultiplicity(rEdge, 1);

              } else {
                graph.setDirection(e1, dirResult);
                graph.setDirection(e2, dirResult.clockwise());
                graph.updateEdge(e1);
                graph.updateEdge(e2);
                graph.setMultiplicity(e2, 1);
                graph.setMultiplicity(e1, multi1);
                graph.setMultiplicity(getMirror(e1), 3);
                graph.setMultiplicity(getMirror(e2), 1);
                graph.setMultiplicity(e, 2);
              }

              // All four new half-edges get length 1.
              graph.setLength(e1, 1);
              graph.setLength(e2, 1);
              graph.setLength(getMirror(e1), 1);
              graph.setLength(getMirror(e2), 1);
            }
          }

          // Indexed by direction index, so each slot holds the source of a multiplicity-1 edge
          // with that direction; a later edge with the same direction overwrites an earlier one.
          Node[] nodes = new Node[4];
          Iterator it = ccEdges.getEdges().iterator();
          while (it.hasNext()) {
            Edge e = (Edge) it.next();

            if (graph.getMultiplicity(e) == 1) {
              nodes[graph.getDirection(e).index()] = e.source();
            }
          }
          int[] size = (int[]) sizeInfo.get(ccEdges);
          if (size != null) {
            // Converts the component size to grid units. For example, `size[0]` = 100 and `scale`
            // = 30 give floor(3.33) + 1 = 4. The horizontal constraint joins slots 1 and 0 with
            // the width, and the vertical one joins slots 2 and 1 with the height.
            int wid = (int) Math.floor(size[0] / (float) this.scale) + 1;
            int hei = (int) Math.floor(size[1] / (float) this.scale) + 1;
            ConstraintPair cp = new ConstraintPair(nodes[1], nodes[0], wid, 1, Direction.HORIZONTAL);
            graph.addConstraint(cp);
            ConstraintPair cp2 = new ConstraintPair(nodes[2], nodes[1], hei, 1, Direction.VERTICAL);
            graph.addConstraint(cp2);
          }
        }
      }

      // connect consecutive corners of a component with extra edges
      ccList = graph.getComponents().iterator();
      while (ccList.hasNext()) {
        EdgeList ccEdges = (EdgeList) ccList.next();
        if (((Boolean) simpleEdges.get(ccEdges)).booleanValue()) {
          // Moves the cursor to the first multiplicity-1 edge so the cyclic pass of `s` steps
          // starts there. `s` is read before the pass, so exactly `s` edges are visited, wrapping
          // around the end through `cyclicNext`.
          Buffer buffer = ccEdges.getEdges().cursor();
          int s = buffer.size();
          while (buffer.ok()) {
            Edge e = (Edge) buffer.current();
            if (graph.getMultiplicity(e) == 1) {
              break;
            }
            buffer.next();
          }

          // `last` holds the mirror of the `n` used by the most recent cross edge. A new cross
          // edge is added only at the start of a chain (no `last` and `p`'s target has in-degree
          // 2) or when `p` continues the previous one.
          Edge last = null;
          for (int i = 0; i < s; i++) {
            Edge e = (Edge) buffer.current();
            // `n` is the mirror of the cyclic successor of `e`'s mirror, and `p` is `e`'s cyclic
            // predecessor; a cross edge is considered only when their directions are opposite.
            Edge n = resolveAfter(portRegistry.mirrorOf(e));
            n = getMirror(n);

            Edge p = resolveBefore(e);
            if (graph.getDirection(n).opposite().sameAs(graph.getDirection(p))) {
              EdgeList regList = portRegistry.getComponent(n);
              if (((last == null && p.target().inDegree() == 2) || (last == p)) && n.source().inDegree() == 2) {

                last = getMirror(n);

                // The cross edge joins `p`'s target to `n`'s source. It takes `e`'s direction (its
                // mirror takes the direction of `e`'s mirror) and gets multiplicity 1 forward, 3
                // backward, and length 1 both ways.
                Edge cross = nodeGraph.createEdge(p.target(), n.source(), (Edge) null, Side.AFTER, (Edge) null,
                    Side.AFTER);
                portRegistry.registerEdge(cross);
                portRegistry.addEdge(regList, cross);
                graph.setMultiplicity(cross, 1);
                graph.setMultiplicity(getMirror(cross), 3);

                graph.setMultiplicity(n, 1);

                // The cross edge's cyclic predecessor loses one unit of multiplicity.
                graph.setMultiplicity(resolveBefore(cross), graph.getMultiplicity(resolveBefore(cross)) - 1);

                graph.setDirection(cross, graph.getDirection(e));
                graph.setDirection(getMirror(cross), graph.getDirection(getMirror(e)));
                graph.setLength(cross, 1);
                graph.setLength(getMirror(cross), 1);

                graph.invalidate();
                graph.revalidate();
                graph.refresh();
              }
              // With the flag set, the chain is cleared after every opposite pair, so each cross
              // edge must satisfy the start-of-chain test.
              if (Flags.alternate) {
                last = null;
              }
            } else {
              // Any edge whose `n` and `p` are not opposite breaks the chain.
              last = null;
            }
            CursorUtil.cyclicNext(buffer);
          }
        }
      }

      // add routing structures around nodes that have a size
      Iterator nodeIter = nodeGraph.getNodes().iterator();
      while (nodeIter.hasNext()) {
        Node start = (Node) nodeIter.next();

        SizeD size = (SizeD) nodeGraph.getDataRegistry().getProvider(LayoutKeys.NODE_SIZE_KEY).get(start);
        // Nodes without a size entry get no routing frame.
        if (size != null) {
          // Out-edges are copied into a list first, because `connectTo` adds new out-edges to
          // `start` while the loop runs.
          Iterator edgeIter = CollectionUtils2.toList(Edge.class, start.outEdges()).iterator();
          while (edgeIter.hasNext()) {
            Edge e = (Edge) edgeIter.next();
            Direction dir = graph.getDirection(e);
            int multi1 = graph.getMultiplicity(e);
            int multi2 = graph.getMultiplicity(getMirror(e));
            String name = graph.getLabel(e);
            // The mirror is split when `e` is mirrored. `e1`, from `start` to the new node, is
            // labelled with the direction and reaches half the node's extent. `e2` takes `e`'s old
            // label and length 1.
            Node crossNode = portRegistry.splitEdge(portRegistry.isMirrored(e) ? portRegistry
                .mirrorOf(e) : e);
            Edge e1 = e.source().connectTo(crossNode);
            Edge e2 = crossNode.connectTo(e.target());
            graph.setLabel(e1, dir.toString());
            graph.updateEdge(e1);
            graph.setLabel(e2, name);
            graph.updateEdge(e2);
            graph.setMultiplicity(portRegistry.mirrorOf(e2), multi2);
            graph.setMultiplicity(e1, multi1);
            graph.setMultiplicity(e2, 2);
            graph.setMultiplicity(portRegistry.mirrorOf(e1), 2);
            graph.setWeight(e1, 1.0);
            graph.setWeight(portRegistry.mirrorOf(e1), 1.0);
            graph.setWeight(e2, 1.0);
            graph.setWeight(portRegistry.mirrorOf(e2), 1.0);
            double dTemp;
            if (dir.isHorizontal()) {
              // Horizontal edges use half the width and vertical ones half the height; with the
              // flag set, horizontal ones also use half the height. Example: width 90 and scale 20
              // give floor(45 / 20) + 1 = 3.
              dTemp = Math.floor((0.5 * size.width) / (float) this.scale) + 1.0d;
              if (Flags.alternate) {
                dTemp = Math.floor((0.5 * size.height) / (float) this.scale) + 1.0d;
              }
            } else {
              dTemp = Math.floor((0.5 * size.height) / (float) this.scale) + 1.0d;
            }

            graph.setLength(e1, (int) dTemp);
            graph.setLength(portRegistry.mirrorOf(e1), (int) dTemp);
            graph.setLength(e2, 1);
            graph.setLength(portRegistry.mirrorOf(e2), 1);
            // With the flag set, only the first out-edge of the node is split.
            if (Flags.alternate) {
              break;
            }
          }
          // A node with a single out-edge gets a stub edge to a new node, pointing opposite to
          // that edge. The stub reaches half the node's extent along its axis.
          if (start.outDegree() == 1) {
            // stub node: attach an extra edge leading to a new node
            Edge e = start.lastOutEdge();
            EdgeList regList = portRegistry.getComponent(e);
            Direction dir = graph.getDirection(e);
            Node cross = nodeGraph.createNode((Node) null,
                (Rectangle) null);
            Edge crossEdge = nodeGraph.createEdge(start, cross, (Edge) null, Side.AFTER,
                (Edge) null, Side.AFTER);
            portRegistry.registerEdge(crossEdge);
            portRegistry.addStub(crossEdge, cross, regList);
            graph.setMultiplicity(crossEdge, 2);
            graph.setMultiplicity(getMirror(crossEdge), 4);
            graph.setMultiplicity(e, 2);

            graph.setDirection(crossEdge, dir.opposite());
            graph.updateEdge(crossEdge);
            // For example, height 50 and scale 10 give floor(2.5) + 1 = 3.
            int wid = (int) Math.floor((0.5 * size.width) / (float) this.scale) + 1;
            int hei = (int) Math.floor((0.5 * size.height) / (float) this.scale) + 1;
            if (dir.isVertical()) {
              graph.setLength(crossEdge, hei);
              graph.setLength(getMirror(crossEdge), hei);
              if (Flags.alternate) {
                graph.setLength(crossEdge, wid);
                graph.setLength(getMirror(crossEdge), wid);
              }
            }
            else {
              graph.setLength(crossEdge, wid);
              graph.setLength(getMirror(crossEdge), wid);
            }
          }
          // last starts at the final out-edge and then trails e, so each new edge joins the target
          // of the cyclically previous out-edge to the target of e.
          Edge last = start.lastOutEdge();
          Iterator outIter = CollectionUtils2.toList(Edge.class, start.outEdges()).iterator();
          while (outIter.hasNext()) {
            Edge e = (Edge) outIter.next();
            Direction dir = graph.getDirection(e);
            int multi1 = graph.getMultiplicity(e);
            Node n2 = e.target();
            Node n1 = last.target();
            EdgeList regList = portRegistry.getComponent(e);
            // `p1`, the mirror of the cyclic successor of `last`'s mirror, and `e` mark where
            // `cros` is inserted in the component. `q`, `multi2` and `multi3` are read before
            // `cros` is added.
            Edge p1 = resolveAfter(getMirror(last));
            p1 = getMirror(p1);
            Edge q = resolveBefore(getMirror(e));
            int multi3 = graph.getMultiplicity(q);
            Edge p2 = getMirror(last);
            int multi2 = graph.getMultiplicity(p2);
            Edge cros = nodeGraph.createEdge(n1, n2, (Edge) null, Side.AFTER,
                (Edge) null, Side.AFTER);
            portRegistry.registerEdge(cros);
            portRegistry.insertEdge(regList, cros, p1, e);
            // `e`'s multiplicity decides how `cros` is cut: 1 splits it once into two segments, 2
            // subdivides it into three, and 3 into four. Any other value leaves `cros` whole with
            // no label, multiplicity or length set here.
            if (multi1 == 1) {
              Node intermediate = portRegistry.splitEdge(cros);
              Edge e1 = cros.source().connectTo(intermediate);
              Edge e2 = intermediate.connectTo(cros.target());
              graph.setLabel(e1, dir.toString());
              graph.updateEdge(e1);
              graph.setLabel(e2, dir.counterClockwise().toString());
              graph.updateEdge(e2);
              graph.setMultiplicity(q, 1);
              graph.setMultiplicity(e1, 1);
              graph.setMultiplicity(getMirror(e1), 1);
              graph.setMultiplicity(e2, 3);
              graph.setMultiplicity(getMirror(e2), 1);
              graph.setMultiplicity(getMirror(last), 1);
              // The first half copies `last`'s length and the second copies `e`'s, and each mirror
              // copies its forward edge.
              graph.setLength(e1, graph.getLength(last));
              graph.setLength(portRegistry.mirrorOf(e1), graph.getLength(e1));
              graph.setLength(e2, graph.getLength(e));
              graph.setLength(portRegistry.mirrorOf(e2), graph.getLength(e2));
            }
            else if (multi1 == 2) {
              NodeList interms = portRegistry.subdivide(cros, 2);
              Edge e1 = (Edge) interms.pop();
              Edge e2 = (Edge) interms.pop();
              Edge e3 = (Edge) interms.pop();
              graph.setLabel(e1, dir.clockwise().toString());
              graph.updateEdge(e1);
              graph.setLabel(e2, dir.toString());
              graph.updateEdge(e2);
              graph.setLabel(e3, dir.counterClockwise().toString());
              graph.updateEdge(e3);
              graph.setMultiplicity(q, multi3 - 1);
              graph.setMultiplicity(e1, multi2 - 1);
              graph.setMultiplicity(portRegistry.mirrorOf(e1), 1);
              graph.setMultiplicity(e2, 3);
              graph.setMultiplicity(portRegistry.mirrorOf(e2), 1);
              graph.setMultiplicity(e3, 3);
              graph.setMultiplicity(portRegistry.mirrorOf(e3), 1);
              graph.setMultiplicity(portRegistry.mirrorOf(last), 1);
              // Uses the full size, with width and height swapped for a horizontal direction. For
              // example, 100 by 40 at scale 20 gives wid 6 and hei 3, swapped to 3 and 6. `e1` and
              // `e3` then get 3 / 2 + 1 = 2, and `e2` gets 6.
              int wid = (int) Math.floor((size.width) / (float) this.scale) + 1;
              int hei = (int) Math.floor((size.height) / (float) this.scale) + 1;
              if (dir.isHorizontal()) {
                int dTemp = wid;
                wid = hei;
                hei = dTemp;
              }

              graph.setLength(e1, wid / 2 + 1);
              graph.setLength(portRegistry.mirrorOf(e1), graph.getLength(e1));
              graph.setLength(e2, hei);
              graph.setLength(portRegistry.mirrorOf(e2), graph.getLength(e2));
              graph.setLength(e3, wid / 2 + 1);
              graph.setLength(portRegistry.mirrorOf(e3), graph.getLength(e3));
            }
            else if (multi1 == 3) {
              NodeList interms = portRegistry.subdivide(cros, 3);
              Edge e1 = (Edge) interms.pop();
              Edge e2 = (Edge) interms.pop();
              Edge e3 = (Edge) interms.pop();
              Edge e4 = (Edge) interms.pop();
              graph.setLabel(e1, dir.opposite().toString());
              graph.updateEdge(e1);
              graph.setLabel(e2, dir.clockwise().toString());
              graph.updateEdge(e2);
              graph.setLabel(e3, dir.toString());
              graph.updateEdge(e3);
              graph.setDirection(e4, dir.counterClockwise());
              graph.updateEdge(e4);
              graph.setMultiplicity(q, 1);
              graph.setMultiplicity(e1, 1);
              graph.setMultiplicity(portRegistry.mirrorOf(e1), 1);
              graph.setMultiplicity(e2, 3);
              graph.setMultiplicity(portRegistry.mirrorOf(e2), 1);
              graph.setMultiplicity(e3, 3);
              graph.setMultiplicity(portRegistry.mirrorOf(e3), 1);
              graph.setMultiplicity(e4, 3);
              graph.setMultiplicity(portRegistry.mirrorOf(e4), 1);
              graph.setMultiplicity(portRegistry.mirrorOf(last), 1);
              int wid = (int) Math.floor((size.width) / (float) this.scale) + 1;
              int hei = (int) Math.floor((size.height) / (float) this.scale) + 1;
              if (dir.isHorizontal()) {
                int dTemp = wid;
                wid = hei;
                hei = dTemp;
              }
              // The four segments get hei / 2 + 1, wid + 1, hei + 1 and wid / 2 + 1, using the
              // same swapped grid sizes as the three-segment case.
              graph.setLength(e1, hei / 2 + 1);
              graph.setLength(portRegistry.mirrorOf(e1), graph.getLength(e1));
              graph.setLength(e2, wid + 1);
              graph.setLength(portRegistry.mirrorOf(e2), graph.getLength(e2));
              graph.setLength(e3, hei + 1);
              graph.setLength(portRegistry.mirrorOf(e3), graph.getLength(e3));
              graph.setLength(e4, wid / 2 + 1);
              graph.setLength(portRegistry.mirrorOf(e4), graph.getLength(e4));
            }
            // The next iteration's `cros` starts at this edge's target, so consecutive out-edges
            // of `start` are linked around the node.
            last = e;
          }
        }
        // With the flag set, only the first node of the node graph is processed, whether or not it
        // has a size.
        if (Flags.alternate) {
          break;
        }
      }
    }
    // Every edge, including those created above, ends with weight 1.0 before the pipeline runs.
    Iterator edgeIter = graph.getGraph().getEdges().iterator();
    while (edgeIter.hasNext()) {
      Edge in = (Edge) edgeIter.next();
      graph.setWeight(in, 1.0);
    }

    // The mode-specific stage is added before `ConstraintApplier`; grid spacing and compact mode
    // are passed in first.
    LayoutPipeline alg = new LayoutPipeline();
    alg.setGridSpacing(gridSpacing);
    switch (mode) {
      case MODE_DEFAULT: {
        alg.addStage(new Compactor());
        alg.addStage(new ConstraintApplier());
        break;
      }
      case MODE_SINGLE: {
        alg.addStage(new EdgeBalancer());
        alg.addStage(new ConstraintApplier());
        break;
      }
      case MODE_DOUBLE: {
        alg.addStage(new BendAssigner());
        alg.addStage(new ConstraintApplier());
      }
    }
    // Starts every node at a default `Point`; `run` fills in grid coordinates.
    ValueMap2 pointMap = nodeGraph.createNodeMap(Point.class, new Point());
    alg.setGraph(graph);
    alg.setCompactMode(isCompactMode());

    alg.run(pointMap);
    // Grid points are scaled equally on both axes. For example, (3, 2) at scale 20 becomes (60,
    // 40), which is stored back and set as the node's layout location.
    int gW = scale;
    int gH = scale;
    Point p;
    Iterator it = nodeGraph.getNodes().iterator();
    while (it.hasNext()) {
      Node n = (Node) it.next();
      p = (Point) pointMap.get(n);
      p = new Point(p.x * gW, p.y * gH);
      pointMap.set(n, p);
      n.getLayout().setLocation(p.x, p.y);

      // With the flag set, `reset` returns after placing the first node, skipping the other nodes
      // and `disposeNodeMap`.
      if (Flags.alternate) {
        return;
      }
    }
    nodeGraph.disposeNodeMap(pointMap);
  }

  /**
   * Cyclic predecessor in the source's out-edge order, wrapping to the last out-edge. With
   * out-edges a, b, c: before(a) = c and before(b) = a.
   */
  final Edge resolveBefore(Edge e) {
    Edge dTemp;
    dTemp = e.prevOutEdge();
    if (dTemp == null) {
      dTemp = e.source().lastOutEdge();
    }
    return dTemp;
  }

  /**
   * Cyclic successor in the source's out-edge order, wrapping to the first out-edge: after(c) = a.
   */
  final Edge resolveAfter(Edge e) {
    Edge dTemp;
    dTemp = e.nextOutEdge();
    if (dTemp == null) {
      dTemp = e.source().firstOutEdge();
    }
    return dTemp;
  }

  /**
   * Needs `portRegistry`, which is set only once `reset` has started.
   */
  final Edge getMirror(Edge e) {
    return portRegistry.mirrorOf(e);
  }

}
