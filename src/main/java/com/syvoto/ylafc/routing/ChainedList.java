/*
 * Measures the drawing's edge angles, turns them into per-node turn costs and hands these to an
 * IndexHeap run over the routing graph. run() first stores each unmarked edge's angle against
 * north and splits each node's out edges into runs with a turn and a cost (computeAngles). It then
 * marks mirror edges at fixed nodes (markMirrorEdges), gives every edge one rank and runs
 * IndexHeap, which fills an edge label map. Last, it tries the four sides on the first edge
 * against the measured angles (assignSides). setRoutingGraph must be called before run(), which
 * reads both nodeGraph and routingGraph.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.routing.EdgeRun;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.Iterator;

class ChainedList implements LabelPlacer, LabelMetrics {

  private static final boolean flag = false;

  protected Graph nodeGraph;
  protected com.syvoto.ylafc.routing.Graph routingGraph;

  /**
   * Edges marked true here get no angle and take part in no run or score; the constructor's
   * constant map marks no edge.
   */
  protected ValueMap2<Edge, Boolean> edgeMarks;
  /**
   * The IndexHeap result of the last run(), returned by getResult(); it stays 0 until run()
   * finishes.
   */
  private int total;
  private int defaultCost = 10;
  private long timeLimit = Long.MAX_VALUE;
  private int bendPenalty = 5;
  private int spacing = 2;

  public ChainedList() {
    edgeMarks = ValueMap2.constant(false);
  }

  public final long getTimeLimit() {
    return timeLimit;
  }
  @Override
  public final void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  @Override
  public final void setRoutingGraph(com.syvoto.ylafc.routing.Graph g) {
    // nodeGraph is always taken from the routing graph, so the two fields never point at unrelated
    // graphs.
    routingGraph = g;
    nodeGraph = routingGraph.getGraph();
  }

  public final int getResult() {
    return total;
  }

  public final void setEdgeMarks(ValueMap2<Edge, Boolean> edgeMarks) {
    this.edgeMarks = edgeMarks;
  }

  /** Same as {@link #setEdgeMarks}: the edges that have no place in the sketch. */
  public final void setMarkMap(ValueMap2<Edge, Boolean> markMap) {
    setEdgeMarks(markMap);
  }

  /** Same as {@link #setBendPenalty}: the larger of the two values that the costs come from. */
  public final void setMaximum(int maximum) {
    setBendPenalty(maximum);
  }

  /** Same as {@link #setSpacing}: the smaller of the two values that the costs come from. */
  public final void setMinimum(int minimum) {
    setSpacing(minimum);
  }

  public final int getDefaultCost() {
    return defaultCost;
  }
  public final void setDefaultCost(int defaultCost) {
    this.defaultCost = defaultCost;
  }

  public final int getBendPenalty() {
    return bendPenalty;
  }
  public final void setBendPenalty(int bendPenalty) {
    this.bendPenalty = bendPenalty;
  }

  public final int getSpacing() {
    return spacing;
  }
  public final void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  @Override
  public final void run() {
    boolean debug = Flags.debug;
    Graph g = nodeGraph;

    // Filled by computeAngles with one list of EdgeRuns per node, then handed to IndexHeap as its
    // flags.
    ValueMap2 flagMap = g.createNodeMap(NodeList.class, null);
    ValueMap2<Edge, Double> angleMap = g.createEdgeMap(Double.class, 0.0);
    computeAngles(g, angleMap, edgeMarks, flagMap);

    ValueMap2<Edge, Boolean> markMap = g.createEdgeMap(Boolean.class, false);
    markMirrorEdges(markMap);

    // With the defaults (bend penalty 5, spacing 2) every edge gets rank 2 * (5 + 2) = 14.
    int rank = 2 * (getBendPenalty() + getSpacing());
    ValueMap2<Edge, Integer> rankMap = g.createEdgeMap(Integer.class, 0);
    Iterator iterator = g.getEdges().iterator();
    while(iterator.hasNext()) {
      rankMap.put2((Edge) iterator.next(), rank);
      if(debug) break;
    }

    IndexHeap algorithm = new IndexHeap();
    algorithm.init(routingGraph);
    algorithm.setFlags(flagMap);
    algorithm.setTimeLimit(getTimeLimit());
    algorithm.setMarks(markMap);
    algorithm.setRanks(rankMap);
    algorithm.setReverse(false);

    // Starts with null for every edge; IndexHeap writes the labels that assignSides then scores.
    ValueMap2<Edge, String> labelMap = nodeGraph.createEdgeMap(String.class, null);
    algorithm.setLabels(labelMap);
    algorithm.run();

    assignSides(labelMap, angleMap);
    // The helper is cleared only after assignSides, which is the last step that reads the labels.
    routingGraph.setIncrementalHelper((IncrementalHelper) null);

    // All five temporary maps are released only after the algorithm and assignSides have read
    // them.
    nodeGraph.releaseMap(labelMap);
    nodeGraph.releaseMap(angleMap);
    nodeGraph.releaseMap(flagMap);
    nodeGraph.releaseMap(markMap);

    total = algorithm.getResult();

    g.releaseMap(rankMap);
  }

  /**
   * For each fixed node, marks true the mirror edge of every adjacent edge whose source is neither
   * a pivot nor a fixed node. Edges whose source is special are left unmarked.
   */
  private void markMirrorEdges(ValueMap2<Edge, Boolean> mirrorMarks) {
    boolean debug = Flags.debug;
    Iterator iterator = nodeGraph.getNodes().iterator();
    while(true) {
      boolean hasNext = iterator.hasNext();
      iteration:
      while(true) {
        if(hasNext) {
          Node node = (Node) iterator.next();
          if(routingGraph.isFixedNode(node)) {
            Iterator adjacent = node.getAdjacentEdges().iterator();
            do {
              if(!adjacent.hasNext()) {
                break;
              }
              Edge edge = (Edge) adjacent.next();
              // hasNext is reused for the per-edge test; it is read again from the node iterator
              // once the edge loop ends.
              hasNext = isSpecial(edge.getSourceNode());
              if(debug) continue iteration;
              if(!hasNext) {
                mirrorMarks.put2(routingGraph.getMirrorEdge(edge), true);
              }
            } while(!debug);
          }
          if(!debug) {
            break;
          }
        }
        return;
      }
    }
  }

  // Tries all four directions on the first edge and keeps the one with the smallest angular deviation.
  private void assignSides(ValueMap2<Edge, String> labelMap, ValueMap2<Edge, Double> angles) {
    boolean debug = Flags.debug;
    Direction bestVector = null;
    double bestScore = Double.MAX_VALUE;
    Edge edge = nodeGraph.getEdges().first();
    int index = 0;

    while(true) {
      if(index < 4) {
        Direction v = Direction.ofIndex(index);
        // Each trial writes its side into labelMap, so the routing graph's directions for every
        // edge reflect that trial before the score is summed.
        routingGraph.assignSide(labelMap, edge, v);
        double score = 0.0D;
        if(debug) {
          break;
        }

        Iterator angle = nodeGraph.getEdges().iterator();
        int compare;
        while(true) {
          if(angle.hasNext()) {
            Edge e = (Edge) angle.next();
            // Edges whose own mark or whose mirror edge's mark is set are left out of the score.
            compare = edgeMarks.get2(e).booleanValue()?1:0;
            if(debug) {
              break;
            }

            if(compare != 0 || edgeMarks.get2(routingGraph.getMirrorEdge(e)).booleanValue() && !debug) {
              continue;
            }

            // The segment angle is scaled by π/2, so a value of 1 counts as π/2 radians against
            // the measured angle.
            double angle1 = routingGraph.getDirections(e).getSegment(2).getAngle()*Math.PI/2.0D;
            double a = angles.get2(e).doubleValue();
            // NaN angles are skipped so that one undefined edge does not make the whole score NaN.
            if(Double.isNaN(a) && !debug) {
              continue;
            }
            double delta = Vector2D.normalizeAngle(angle1, -a);
            // Folds the difference into [0, π], so the deviation is measured the short way round:
            // 3π/2 counts as π/2.
            if(delta > Math.PI) {
              delta = 6.283185307179586D - delta;
            }

            score += delta;
            if(!debug) {
              continue;
            }
          }

          // Only a strictly lower score replaces the best side, so on a tie the lower index wins.
          // Scores are finite, so index 0 always sets the first best.
          if(score < bestScore) {
            compare = -1;
          } else if(score == bestScore) {
            compare = 0;
          } else {
            compare = 1;
          }
          break;
        }

        if(compare < 0) {
          bestScore = score;
          bestVector = v;
        }

        ++index;
        if(!debug) {
          continue;
        }
      }
      break;
    }

    // Writes the best side again, since the loop leaves the labels in the state of its last trial
    // (index 3).
    routingGraph.assignSide(labelMap, edge, bestVector);
  }

  private boolean isSpecial(Node node) {
    return routingGraph.isPivot(node) || routingGraph.isFixedNode(node);
  }

  // Records the angle of every unmarked edge, then splits each node's unmarked edges into runs
  // with the turn between consecutive edges and its cost.
  private void computeAngles(Graph g, ValueMap2<Edge, Double> angleMap, ValueMap2<Edge, Boolean> mirrorMap, ValueMap2<Node, NodeList<EdgeRun>> out) {
    boolean debug = Flags.debug;
    // Indexed by edge index, so the array length assumes the indices run from 0 to the edge count
    // minus one.
    double[] angles = new double[g.getEdges().size()];
    Vector2D north = new Vector2D(0.0D, 1.0D);
    Iterator iterator = g.getEdges().iterator();

    boolean special = false;
    int state;
    while(true) {
      if(iterator.hasNext()) {
        Edge edge = (Edge) iterator.next();
        special = mirrorMap.get2(edge).booleanValue();
        if(debug) {
          state = 1;
          break;
        }
        if(special && !debug) {
          continue;
        }
        // The edge's anchor offset serves as its direction vector; the angle is measured from
        // north (0, 1).
        Vector2D vec = new Vector2D(edge.getAnchorX(), edge.getAnchorY());
        double angle = Vector2D.angle(north, vec);
        angles[edge.getIndex()] = angle;
        // Marked edges keep the map default 0.0, and assignSides skips them anyway.
        angleMap.put2(edge, angle);
        if(!debug) {
          continue;
        }
      }
      iterator = g.getNodes().iterator();
      state = 0;
      break;
    }

    nodes:
    while(true) {
      if(state != 0) {
        if(special) {
          Node node = (Node) iterator.next();
          NodeList edgeRuns = new NodeList();
          int unmarkedCount = 0;
          Iterator adjacent = node.outEdges().iterator();
          int count;
          while(true) {
            if(adjacent.hasNext()) {
              count = mirrorMap.get2((Edge) adjacent.next()).booleanValue()?1:0;
              if(debug) {
                break;
              }
              if(count == 0) {
                ++unmarkedCount;
              }
              if(!debug) {
                continue;
              }
            }
            count = unmarkedCount;
            break;
          }

          runs:
          {
            // Nodes with fewer than two unmarked out edges get an empty run list, since no turn
            // exists between one edge and itself.
            if(count >= 2) {
              Buffer<Edge> currentEdge = new NodeList<Edge>(node.outEdges()).cursor();
              // Moves the cursor to the first unmarked out edge. The count of at least two ensures
              // one exists.
              while((Boolean) ((ValueMap2) mirrorMap).get2(currentEdge.current())) {
                currentEdge.next();
                if(debug) {
                  break runs;
                }
                if(debug) {
                  break;
                }
              }

              EdgeRun run = new EdgeRun();
              run.addEdge(currentEdge.current());
              Edge[] angle = new Edge[2];
              angle[0] = currentEdge.current();
              currentEdge.next();
              int step = 0;

              // Goes outDegree steps round the cyclic edge order, so the last step returns to the
              // start edge and closes the cycle. Unmarked edges a, b, c give runs (a, b), (b, c),
              // (c, a).
              do {
                if(step >= node.outDegree()) {
                  break;
                }
                angle[1] = currentEdge.current();
                run.addEdge(angle[1]);
                special = mirrorMap.get2(angle[1]).booleanValue();
                if(debug) {
                  state = 1;
                  continue nodes;
                }

                // A marked edge is added to the open run but does not end it; the next unmarked
                // edge measures its turn from angle[0].
                if(!special) {
                  double angle1 = Vector2D.normalizeAngle(angles[angle[1].getIndex()], -angles[angle[0].getIndex()]);
                  int turn;
                  // A zero angle difference would round to turn -1. Here the midpoints decide
                  // instead: counterclockwise keeps -1, otherwise the turn becomes 3.
                  if(angle1 == 0.0D) {
                    if(Vector2D.isCounterClockwiseFrom(new Vector2D(angle[0].getMidpoint()), new Vector2D(angle[1].getMidpoint()))) {
                      turn = -1;
                      if(debug) {
                        turn = 3;
                      }
                    } else {
                      turn = 3;
                    }

                    if(debug) {
                      turn = toInt(Math.floor(2.0D*angle1/Math.PI + 0.5D)) - 1;
                    }
                  } else {
                    // Rounds the difference to quarter turns minus one. For example, π/2 gives
                    // floor(1.5) - 1 = 0, π gives 1 and 3π/2 gives 2.
                    turn = toInt(Math.floor(2.0D*angle1/Math.PI + 0.5D)) - 1;
                  }

                  run.setTurn(turn);
                  cost:
                  {
                    // At a fixed node, turn 0 costs 2 * (bendPenalty - spacing) and turn 2 costs
                    // the reverse, both clamped at 0. With the defaults 5 and 2 these are 6 and 0.
                    // Other turns, and every turn at other nodes, cost defaultCost.
                    if(routingGraph.isFixedNode(node)) {
                      if(turn == 0) {
                        run.setCost(Integer.valueOf(Math.max(0, 2*(getBendPenalty() - getSpacing()))));
                        if(!debug) {
                          break cost;
                        }
                      }

                      if(turn == 2) {
                        run.setCost(Integer.valueOf(Math.max(0, 2*(getSpacing() - getBendPenalty()))));
                        if(!debug) {
                          break cost;
                        }
                      }

                      run.setCost(Integer.valueOf(defaultCost));
                      if(debug) {
                        run.setCost(Integer.valueOf(defaultCost));
                      }
                    } else {
                      run.setCost(Integer.valueOf(defaultCost));
                    }
                  }

                  edgeRuns.add(run);
                  // Each new run starts with the edge that closed the previous one, so
                  // neighbouring runs share an edge.
                  run = new EdgeRun();
                  run.addEdge(angle[1]);
                  angle[0] = angle[1];
                }

                ++step;
                CursorUtil.cyclicNext(currentEdge);
              } while(!debug);
            }

            out.put2(node, edgeRuns);
          }

          if(debug) {
            return;
          }
          state = 0;
          continue;
        }
        return;
      }

      // The node loop alternates: this step reads whether another node exists, and the branch
      // above processes it or returns.
      special = iterator.hasNext();
      state = 1;
    }
  }

  /**
   * Clamps to the int range and maps NaN to 0; for example, 3.0E9 becomes Integer.MAX_VALUE.
   */
  private static int toInt(double d) {
    return Double.isNaN(d)?0:(d >= 2.147483647E9D?Integer.MAX_VALUE:(d <= -2.147483648E9D?Integer.MIN_VALUE:(int)d));
  }
}
