/*
 * Stores int values in a fixed rectangular grid addressed by row and column; getForNodes uses the
 * two segments' index() values as row and column.
 */
package com.syvoto.ylafc.routing;

final class IntMatrix {
  public IntMatrix(int size) {
    cells = new int[size][size];
  }

  public IntMatrix(int sourceSize, int targetSize) {
    cells = new int[sourceSize][targetSize];
  }

  public final void set(int i, int j, int value) {
    cells[i][j] = value;
  }

  public final int get(int i, int j) {
    return cells[i][j];
  }

  public final int getForNodes(RouteSegment sourceChain, RouteSegment targetChain) {
    return get(sourceChain.index(), targetChain.index());
  }

  private final int[][] cells;
}
