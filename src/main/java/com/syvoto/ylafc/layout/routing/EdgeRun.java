/*
 * Holds an ordered list of edges with a turn count and a cost that starts at 10 and may be null.
 * toString prints the edges followed by "=turn[cost]".
 */
package com.syvoto.ylafc.layout.routing;

import com.syvoto.ylafc.layout.Intersections;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;
import java.util.Iterator;
import javax.annotation.Nullable;

public class EdgeRun {
  private Integer cost;
  private int turn;
  private final NodeList<Edge> edges;

  public EdgeRun() {
    setCost(Integer.valueOf(10));
    edges = new NodeList();
  }

  @Nullable
  public final Integer getCost() {
    return cost;
  }

  public final void setCost(@Nullable Integer cost) {
    this.cost = cost;
  }

  public final int getTurn() {
    return turn;
  }
  public final void setTurn(int turn) {
    this.turn = turn;
  }

  public final void addEdge(Edge edge) {
    edges.add(edge);
  }

  public final NodeList<Edge> getEdges() {
    return edges;
  }

  public final int getSpan() {
    // Edge count minus two, e.g. 5 edges give 3; fewer than two edges give a negative value.
    return edges.size() - 2;
  }

  @Override
  public String toString() {
    // When Intersections.abortFlag is set, only the first edge is printed, with no turn or cost.
    boolean debug = Intersections.abortFlag;
    String result = "";
    Iterator iterator = getEdges().iterator();

    while(iterator.hasNext()) {
      Edge edge = (Edge) iterator.next();
      result = result + edge + " ";
      if(debug) {
        return result;
      }

      if(debug) {
        break;
      }
    }

    result = result + "=" + getTurn() + "[" + getCost() + "]";
    return result;
  }
}
