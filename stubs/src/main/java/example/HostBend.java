// Part of the example host for the stand-in Cytoscape API (not the real host).
package example;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.Handle;

/** The host's bend: its handles in order, each at absolute coordinates. */
final class HostBend implements Bend {
  final List<Point> handles = new ArrayList<>();

  @Override
  public synchronized void insertHandleAt(int index, Handle handle) {
    handles.add(index, (Point) handle);
  }

  @Override
  public synchronized String toString() {
    return handles.toString();
  }

  static final class Point implements Handle {
    final double x;
    final double y;

    Point(double x, double y) {
      this.x = x;
      this.y = y;
    }

    @Override
    public String toString() {
      return String.format(java.util.Locale.ROOT, "(%.1f, %.1f)", x, y);
    }
  }
}
