package com.syvoto.cytoscape.contrib.layout.internal;

import static com.syvoto.cytoscape.contrib.layout.internal.LayoutKind.*;
import static example.StandInViews.bends;
import static example.StandInViews.network;
import static example.StandInViews.node;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.*;
import static org.junit.jupiter.api.Assertions.*;

import example.StandInViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.AbstractCyEdit;
import org.cytoscape.work.undo.UndoSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each layout kind as the host runs it: LayoutTaskFactory -> TaskIterator -> StatisticsTask +
 * LayoutTask -> LayoutKind.createLayout() -> the library, on the example host's stand-in views.
 * The plug-in's objects are built as CyActivator builds them once the licence is accepted.
 */
@Timeout(120)
class LayoutTaskFactoryTest {
  private static final double EPS = 0.5;

  private final UsageStatistics statistics = UsageStatistics.create(new java.util.Properties());
  private final List<AbstractCyEdit> edits = new ArrayList<>();
  private final ServiceRegistry registry = new ServiceRegistry();

  {
    registry.putService(BendFactory.class, StandInViews.BENDS);
    registry.putService(HandleFactory.class, StandInViews.HANDLES);
    registry.putService(HelpLink.class, new HelpLink(appName(), "test", "0.0.0"));
    registry.putService(PropertyLookup.class, new PropertyLookup(CyActivator.class));
    registry.putService(UsageStatistics.class, statistics);
    registry.putService(UndoSupport.class, edits::add);
  }

  /** The app's name as CyActivator gives it when the bundle names none. */
  static String appName() {
    try {
      java.lang.reflect.Field name = CyActivator.class.getDeclaredField("defaultBundleName");
      name.setAccessible(true);
      return (String) name.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private void run(LayoutKind kind, CyNetworkView view, Set<View<CyNode>> nodes) throws Exception {
    TaskIterator tasks = new LayoutTaskFactory(kind, registry).createTaskIterator(view, null, nodes, "");
    while (tasks.hasNext()) {
      tasks.next().run(new TaskMonitor() { });
    }
  }

  private CyNetworkView layout(LayoutKind kind, CyNetworkView view) throws Exception {
    run(kind, view, Collections.emptySet());
    return view;
  }

  @Test
  void circularPutsEachCycleOnACircleAndComponentsApart() throws Exception {
    CyNetworkView view = layout(CIRCULAR, network(
        "a b", "b c", "c d", "d e", "e f", "f a", "p q", "q r", "r s", "s p"));
    for (String names : new String[] {"abcdef", "pqrs"}) {
      double[] m = circumcenter(center(view, names.charAt(0)), center(view, names.charAt(1)),
          center(view, names.charAt(2)));
      double r = dist(m, center(view, names.charAt(0)));
      assertTrue(r > 0, names + " not on a circle");
      for (char n : names.toCharArray()) {
        assertEquals(r, dist(m, center(view, n)), EPS, "distance of " + n + " from its circle's center");
      }
    }
    assertNoOverlaps(view);
    assertApart(view, "abcdef", "pqrs");
    for (View<CyEdge> edge : view.getEdgeViews()) {
      assertEquals(0, bends(edge).size(), "bundled or bent edge " + edge.getModel());
    }
    // a ring with a tree part: the ring keeps its articulation node c on its circle, x hangs outward
    view = layout(CIRCULAR, network("a b", "b c", "c d", "d a", "c x"));
    double[] m = circumcenter(center(view, 'a'), center(view, 'b'), center(view, 'd'));
    assertEquals(dist(m, center(view, 'a')), dist(m, center(view, 'c')), EPS, "distance of c from its ring's center");
    assertNoOverlaps(view);
    assertAvoidsNodes(view);
  }

  @Test
  void hierarchicPointsEveryEdgeDownAndRoutesOrthogonally() throws Exception {
    CyNetworkView view = layout(HIERARCHIC, network(
        "a b", "a c", "b d", "c d", "d e", "a e", "c f"));
    assertEdgesPointDown(view);
    assertNoOverlaps(view);
    assertOrthogonal(view);
    assertAvoidsNodes(layout(HIERARCHIC, network("a b", "b b"))); // the loop stays below a
    assertNoSharedLines(layout(HIERARCHIC, network("a a", "a a", "a b", "a b"))); // loops, parallel edges apart
  }

  @Test
  void incrementalHierarchicKeepsTheSketchAndInsertsTheSelectedNode() throws Exception {
    CyNetworkView view = network("a b", "a c", "b s");
    place(view, "a", 100, 0);
    place(view, "b", 0, 100); // left of c, where HIERARCHIC without the sketch puts c
    place(view, "c", 200, 100);
    place(view, "s", 300, -200); // selected: its sketch layer (above a) is to be replaced
    run(INCREMENTAL_HIERARCHIC, view, Collections.singleton(node(view, "s")));
    assertTrue(center(view, 'b')[0] < center(view, 'c')[0], "order of b and c from the sketch lost");
    assertTrue(box(node(view, "a"))[3] <= box(node(view, "b"))[1] + EPS, "a not above b");
    assertTrue(box(node(view, "a"))[3] <= box(node(view, "c"))[1] + EPS, "a not above c");
    assertTrue(box(node(view, "b"))[3] <= box(node(view, "s"))[1] + EPS, "selected s not inserted below b");
    assertNoOverlaps(view);

    view = network("a s", "s b"); // selected s between a and b: a new layer
    place(view, "a", 0, 0);
    place(view, "b", 0, 100);
    run(INCREMENTAL_HIERARCHIC, view, Collections.singleton(node(view, "s")));
    assertEdgesPointDown(view);

    // b13 interleaves with the part of b3 (the pairs of neighbours form a cycle); b5 lies wholly
    // right of the part b0 b6
    view = network("b5 450 165", "b13 100 240", "b3 100 85", "b8 350 240", "b11 50 245", "b10 50 320",
        "b0 0 160", "b6 150 325", "b3 b8", "b3 b11", "b10 b8", "b0 b6");
    run(INCREMENTAL_HIERARCHIC, view, Collections.emptySet());
    assertTrue(center(view, "b0")[0] < center(view, "b5")[0], "order of b0 and b5 from the sketch lost");

    view = network("a b", "c d"); // the component c d left of a b in the sketch
    place(view, "a", 100, 0);
    place(view, "b", 100, 100);
    place(view, "c", 0, 0);
    place(view, "d", 0, 100);
    run(INCREMENTAL_HIERARCHIC, view, Collections.emptySet());
    assertTrue(center(view, 'c')[0] < center(view, 'a')[0], "order of c and a from the sketch lost");
    assertTrue(center(view, 'd')[0] < center(view, 'b')[0], "order of d and b from the sketch lost");

    view = network("a 0 0", "b 0 100", "a a", "a a", "a b", "a b"); // loops and parallel edges drawn apart
    run(INCREMENTAL_HIERARCHIC, view, Collections.emptySet());
    assertNoSharedLines(view);
  }

  @Test
  void organicPullsNeighboursTogetherAndSpreadsTheRest() throws Exception {
    // nodes first listed out of ring order, so that the start grid puts neighbours apart
    CyNetworkView view = layout(ORGANIC, network("n0", "n4", "n1", "n5", "n2", "n6", "n3", "n7",
        "n0 n1", "n1 n2", "n2 n3", "n3 n4", "n4 n5", "n5 n6", "n6 n7", "n7 n0", "x y", "y z", "z x"));
    double adjacent = 0;
    double other = 0;
    for (int i = 0; i < 8; i++) {
      for (int j = i + 1; j < 8; j++) {
        double d = dist(center(view, "n" + i), center(view, "n" + j));
        if (j == i + 1 || j - i == 7) {
          adjacent += d / 8;
        } else {
          other += d / 20;
        }
      }
    }
    assertTrue(adjacent < other, "mean distance of neighbours " + adjacent + ", of others " + other);
    assertNoOverlaps(view);
    assertApart(view, "n0 n1 n2 n3 n4 n5 n6 n7", "x y z");

    // a ring of four and one of five with its edges out of ring order, started in a row, come out
    // convex: each corner turns the same way as the first
    for (String[] edges : new String[][] {{"a b", "b c", "c d", "d a"}, {"a b", "d e", "b c", "c d", "e a"}}) {
      CyNetworkView ring = layout(ORGANIC, network(edges));
      int n = edges.length;
      double[] turns = new double[n];
      for (int i = 0; i < n; i++) {
        double[] p = center(ring, "abcde".charAt(i));
        double[] q = center(ring, "abcde".charAt((i + 1) % n));
        double[] r = center(ring, "abcde".charAt((i + 2) % n));
        turns[i] = (q[0] - p[0]) * (r[1] - q[1]) - (q[1] - p[1]) * (r[0] - q[0]);
        assertTrue(turns[i] * turns[0] > 0,
            "ring " + String.join(", ", edges) + " crosses itself at " + "abcde".charAt((i + 1) % n));
      }
      assertNoOverlaps(ring);
    }
    // a network whose only edge is a self-loop
    assertNoOverlaps(layout(ORGANIC, network("a a", "b")));

    // a tree: each subtree is drawn away from its parent's parent
    CyNetworkView tree = layout(ORGANIC, network("r a", "a b", "b c", "b d", "a e"));
    assertAvoidsNodes(tree);
    for (char child : new char[] {'c', 'd'}) {
      assertTrue(dist(center(tree, 'a'), center(tree, child)) > dist(center(tree, 'a'), center(tree, 'b')),
          child + " folded back towards a");
    }
  }

  @Test
  void orthogonalRoutesHorizontalAndVerticalAroundNodes() throws Exception {
    // a ring of ten degree-2 nodes once folded onto itself
    CyNetworkView view = layout(ORTHOGONAL, network(
        "a b", "b c", "c d", "d a", "a c", "c e", "e f", "r0 r1", "r1 r2", "r2 r3", "r3 r4",
        "r4 r5", "r5 r6", "r6 r7", "r7 r8", "r8 r9", "r9 r0"));
    assertOrthogonal(view);
    assertNoOverlaps(view);
    assertAvoidsNodes(view);
    // a tree: its one face is the outer one, where the leaf t5 lies under the edge t0-t7
    view = layout(ORTHOGONAL, network("t0 t1", "t1 t2", "t1 t3", "t1 t4", "t4 t5", "t1 t6", "t0 t7"));
    assertAvoidsNodes(view);
    // n4 lies on a straight run of a face, one port beside the far run n1-n5
    view = layout(ORTHOGONAL, network("n0 n1", "n1 n2", "n2 n3", "n1 n4", "n3 n5", "n3 n4", "n4 n2",
        "n1 n5", "n5 n2", "n1 n3"));
    assertAvoidsNodes(view);
    // n3 -> n10 and n3 -> n13 leave neighbouring ports and must turn in order, clear of n8
    view = layout(ORTHOGONAL, network("n0", "n1", "n2", "n3", "n4", "n5", "n6", "n8", "n9", "n10", "n12", "n13",
        "n0 n1", "n0 n2", "n0 n3", "n3 n4", "n3 n5", "n3 n8", "n6 n9", "n8 n10", "n4 n12", "n3 n13", "n12 n10",
        "n2 n6", "n0 n8", "n13 n8", "n4 n2", "n2 n5", "n3 n10", "n8 n6", "n1 n9"));
    assertAvoidsNodes(view);
  }

  @Test
  void orthogonalLaysOutSelfLoopsAndParallelEdges() throws Exception {
    CyNetworkView view = layout(ORTHOGONAL, network(
        "a a", "a b", "a b", "b c", "c a", "c d", "d d", "d b", "d b"));
    assertNoOverlaps(view);
    // crossings split reversed darts, and their parallel edges follow the parts
    view = layout(ORTHOGONAL, network("n0", "n1", "n2", "n3", "n4", "n3 n1", "n4 n2", "n0 n3",
        "n4 n1", "n0 n4", "n2 n3", "n3 n4", "n1 n2", "n1 n4", "n2 n0", "n4 n2"));
    assertOrthogonal(view);
    assertNoOverlaps(view);
    assertAvoidsNodes(view);
    view = layout(ORTHOGONAL, network("a b", "a c", "a d", "a b", "a d", "b c"));
    assertNoOverlaps(view);
    assertAvoidsNodes(view);
    view = layout(ORTHOGONAL, network("a b", "a b", "b c", "b c", "b c"));
    assertAvoidsNodes(view);
    // the leaf n8 and the vertex n5 hold their boxes into the face beside them
    view = layout(ORTHOGONAL, network("n9 n3", "n6 n5", "n5 n2", "n8 n2", "n3 n5", "n9 n0", "n5 n9",
        "n5 n6", "n8 n2"));
    assertAvoidsNodes(view);
    // face bounds beside the ports of n5 that hold with their exact spacing
    view = layout(ORTHOGONAL, network("n0", "n1", "n2", "n3", "n4", "n5", "n6", "n5 n6", "n1 n3", "n3 n1",
        "n3 n5", "n0 n6", "n6 n2", "n4 n0", "n1 n5", "n1 n3", "n3 n1", "n4 n5", "n6 n5"));
    assertAvoidsNodes(view);
    // face bounds beside the ports of several crowded sides that hold with their exact spacing
    view = layout(ORTHOGONAL, network("n0", "n1", "n2", "n3", "n4", "n5", "n4 n2", "n1 n5", "n0 n1", "n5 n4",
        "n0 n3", "n5 n3", "n4 n3", "n1 n2", "n4 n3", "n2 n5", "n5 n0", "n3 n1", "n1 n2"));
    assertAvoidsNodes(view);
    // the first segment of a stepping port's dart is no front: the ports of a4 stay exact
    view = layout(ORTHOGONAL, network("a0", "a1", "a3", "a4", "a7", "a8", "a1 a3", "a4 a8", "a4 a7", "a1 a4",
        "a7 a0", "a1 a4", "a7 a8", "a3 a4", "a3 a4", "a3 a4"));
    assertAvoidsNodes(view);
  }

  @Test
  void radialPutsEachBfsLayerOnAWiderCircle() throws Exception {
    CyNetworkView view = layout(RADIAL, network(
        "c a1", "c a2", "c a3", "a1 b1", "a1 b2", "a2 b3", "a3 b4", "a3 b5"));
    double[] c = center(view, "c");
    double r1 = dist(c, center(view, "a1"));
    double r2 = dist(c, center(view, "b1"));
    for (String n : new String[] {"a2", "a3"}) {
      assertEquals(r1, dist(c, center(view, n)), EPS, "radius of " + n);
    }
    for (String n : new String[] {"b2", "b3", "b4", "b5"}) {
      assertEquals(r2, dist(c, center(view, n)), EPS, "radius of " + n);
    }
    assertTrue(0 < r1 && r1 < r2, "radii " + r1 + ", " + r2);
    assertNoOverlaps(view);
  }

  @Test
  void removeOverlapsSeparatesNodesAndKeepsTheirOrder() throws Exception {
    CyNetworkView view = network("a b", "c d", "e");
    double[][] start = {{0, 0}, {10, 5}, {20, 10}, {300, 0}, {0, 300}};
    String names = "abcde";
    for (int i = 0; i < 5; i++) {
      place(view, names.substring(i, i + 1), start[i][0], start[i][1]);
    }
    layout(REMOVE_OVERLAPS, view);
    assertNoOverlaps(view);
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        for (int k = 0; k < 2; k++) {
          if (start[i][k] < start[j][k]) {
            assertTrue(center(view, names.charAt(i))[k] <= center(view, names.charAt(j))[k],
                "order of " + names.charAt(i) + " and " + names.charAt(j) + " along axis " + k);
          }
        }
      }
    }
    assertTrue(dist(start[3], center(view, 'd')) < 30, "d overlapped nothing but moved far");
    assertTrue(dist(start[4], center(view, 'e')) < 30, "e overlapped nothing but moved far");
    for (View<CyEdge> edge : view.getEdgeViews()) {
      assertEquals(0, bends(edge).size(), "edge " + edge.getModel() + " changed");
    }
    // only a and b overlap: c, in b's way, moves right on its row, d stays
    CyNetworkView row = network("a", "b", "c", "d");
    double[] xs = {0, 30, 80, 300};
    for (int i = 0; i < 4; i++) {
      place(row, names.substring(i, i + 1), xs[i], 0);
    }
    layout(REMOVE_OVERLAPS, row);
    for (int i = 1; i < 4; i++) {
      assertEquals(0, center(row, names.charAt(i))[1], EPS, names.charAt(i) + " left its row");
      assertTrue(box(node(row, names.substring(i - 1, i)))[2] + 15 - EPS
          <= box(node(row, names.substring(i, i + 1)))[0], names.charAt(i) + " not 15 right of " + names.charAt(i - 1));
    }
    assertEquals(300, center(row, 'd')[0], EPS, "d overlapped nothing but moved");
  }

  @Test
  void treePutsChildrenBelowParentsAndTreesApart() throws Exception {
    // c d is no tree edge: the tree has either a -> d or c -> d; both leave d below a
    // z x and w z are no tree edges either: the edge router leads them around y and w
    CyNetworkView view = layout(TREE, network(
        "r a", "r b", "a c", "a d", "b e", "c d", "s t", "s u", "x y", "y z", "z x", "y w", "w z"));
    String[][] below = {{"r", "a"}, {"r", "b"}, {"a", "c"}, {"a", "d"}, {"b", "e"}, {"s", "t"}, {"s", "u"},
        {"x", "y"}, {"y", "z"}, {"y", "w"}};
    for (String[] pair : below) {
      assertTrue(box(node(view, pair[0]))[3] <= box(node(view, pair[1]))[1] + EPS,
          pair[1] + " not below " + pair[0]);
    }
    assertNoOverlaps(view);
    assertApart(view, "r a b c d e", "s t u");
    assertAvoidsNodes(view);
  }

  @Test
  void orthogonalRouterKeepsNodesAndRoutesAroundThem() throws Exception {
    CyNetworkView view = network("a b", "a d", "c d");
    place(view, "a", 0, 0);
    place(view, "b", 300, 200);
    place(view, "c", 150, 100); // on the straight line of a b
    place(view, "d", 300, 0);
    Map<View<CyNode>, double[]> before = boxes(view);
    layout(ORTHOGONAL_ROUTER, view);
    assertUnmoved(view, before);
    assertOrthogonal(view);
    assertAvoidsNodes(view);
    // a b leaves a's bottom off a's center and enters b's side: drawn through its ports, not across c
    CyNetworkView ports = network("a 0 0 200 30", "b 90 200 30 30", "c 45 100 30 30", "a b");
    before = boxes(ports);
    layout(ORTHOGONAL_ROUTER, ports);
    assertUnmoved(ports, before);
    assertOrthogonal(ports);
    assertAvoidsNodes(ports);
    // edges that the search routes along one line (both a b, a y; x y and the end of a y; two
    // stacked a b; n1 n5 and n5 n2, which come to their shared line from opposite sides; both a1 a3,
    // found 2 below a3; the loops of a; both a2 a0, found beside a3 off a0's center line) run the
    // minimum spacing (10) apart and, as before, do not cross
    for (CyNetworkView view2 : Arrays.asList(network("a 0 0", "b 200 150", "c 100 75", "x 0 300", "y 300 300",
        "a b", "a b", "x y", "a y"), network("a 0 0", "b 0 100", "a b", "a b"),
        network("n0 0 0", "n1 60 0", "n2 120 0", "n5 0 60", "n6 60 60", "n1 n5", "n5 n2"),
        network("a2 60 0", "a1 0 0", "a3 120 0 49 46", "a1 a3", "a1 a3"),
        network("a 0 0", "b 0 100", "a a", "a a", "a b", "a b"),
        network("a2 0 0", "a3 60 0", "a0 120 0 79 62", "a2 a0", "a2 a0"))) {
      layout(ORTHOGONAL_ROUTER, view2);
      assertOrthogonal(view2);
      assertAvoidsNodes(view2);
      List<View<CyEdge>> edges = new ArrayList<>(view2.getEdgeViews());
      for (int i = 0; i < edges.size(); i++) {
        for (int j = i + 1; j < edges.size(); j++) {
          List<double[]> p = path(view2, edges.get(i));
          List<double[]> q = path(view2, edges.get(j));
          for (int k = 1; k < p.size(); k++) {
            for (int l = 1; l < q.size(); l++) {
              // a: the axis along a segment of p, c: the one across it
              int a = p.get(k)[0] == p.get(k - 1)[0] ? 1 : 0;
              int c = 1 - a;
              double[] p0 = p.get(k - 1), p1 = p.get(k), q0 = q.get(l - 1), q1 = q.get(l);
              double sideBySide = Math.min(Math.max(p0[a], p1[a]), Math.max(q0[a], q1[a]))
                  - Math.max(Math.min(p0[a], p1[a]), Math.min(q0[a], q1[a]));
              String msg = edges.get(i).getModel() + " " + Arrays.deepToString(p.toArray()) + " and "
                  + edges.get(j).getModel() + " " + Arrays.deepToString(q.toArray());
              if (q0[c] == q1[c] && sideBySide > 1) {
                assertTrue(Math.abs(p0[c] - q0[c]) >= 10 - EPS, msg + " too close");
              }
              assertFalse(q0[a] == q1[a] && Math.min(q0[c], q1[c]) < p0[c] && p0[c] < Math.max(q0[c], q1[c])
                  && Math.min(p0[a], p1[a]) < q0[a] && q0[a] < Math.max(p0[a], p1[a]), msg + " cross");
            }
          }
        }
      }
    }
    // both a0 a4 found in the gap between a0 and a1 and on within a0's inset: the second may move
    assertNoSharedLines(layout(ORTHOGONAL_ROUTER, network("a0 0 0 12 69", "a1 60 0 79 35", "a4 120 0", "a0 a4", "a0 a4")));
    // a f may not leave x = 15 (a's side, c's inset): c f, which may, keeps off it
    assertNoSharedLines(layout(ORTHOGONAL_ROUTER, network("a 0 0", "b 120 0", "c 0 60", "d 60 60 70 57", "e 0 120", "f 60 120",
        "g 120 120", "h 60 180 55 63", "e c", "a f", "c f", "b e", "c a")));
    // Writer2 once kept a shorter array of positions after a crowded channel and overran it in a
    // larger one after
    assertAvoidsNodes(layout(ORTHOGONAL_ROUTER, network("a0", "a1", "a2", "a3", "a4", "a5", "b4", "b2",
        "b1 180 60 24 58", "b3 240 60 86 39", "b0", "b19", "b14", "b17", "b18", "b11", "b8", "b9 120 180 72 36",
        "b15", "b13", "b7", "b10", "b16 120 240 80 27", "b6", "b12 240 240 29 63", "c1", "c2", "c3 120 300 78 78",
        "b1 b12", "b3 b9", "b0 b17", "b0 b15", "b14 b18", "b17 b7", "b4 b12", "b2 b13", "b18 b15", "b18 b16")));
  }

  @Test
  void organicRouterBendsOnlyEdgesThatCrossANode() throws Exception {
    CyNetworkView view = network("a b", "a d", "c");
    place(view, "a", 0, 0);
    place(view, "b", 300, 0);
    place(view, "c", 150, 0); // on the straight line of a b
    place(view, "d", 0, 200);
    Map<View<CyNode>, double[]> before = boxes(view);
    layout(ORGANIC_ROUTER, view);
    assertUnmoved(view, before);
    for (View<CyEdge> edge : view.getEdgeViews()) {
      boolean crossing = edge.getModel().getTarget().toString().equals("b");
      assertEquals(crossing, !bends(edge).isEmpty(), "bends of " + edge.getModel());
    }
    assertAvoidsNodes(view);
  }

  /** The task skips hidden nodes, posts an undoable edit of the old view, and counts the run. */
  @Test
  void layoutTaskLeavesHiddenNodesPostsUndoAndCountsTheRun() throws Exception {
    CyNetworkView view = network("a b", "b c", "c h");
    node(view, "h").setVisualProperty(NODE_VISIBLE, false);
    View<CyEdge> toHidden = edge(view, "h");
    Bend bend = StandInViews.BENDS.createBend();
    bend.insertHandleAt(0, StandInViews.HANDLES.createHandle(view, toHidden, 500, 500));
    toHidden.setVisualProperty(EDGE_BEND, bend);
    Map<View<CyNode>, double[]> before = boxes(view);

    layout(CIRCULAR, view);

    assertArrayEquals(before.get(node(view, "h")), box(node(view, "h")), "hidden node moved");
    assertSame(bend, toHidden.getVisualProperty(EDGE_BEND), "edge to the hidden node changed");
    assertTrue(view.getNodeViews().stream().anyMatch(n -> !Arrays.equals(before.get(n), box(n))),
        "layout moved nothing");
    assertEquals(1, edits.size(), "undoable edits posted");
    assertEquals(CIRCULAR.getDisplayName(), edits.get(0).getPresentationName());
    edits.get(0).undo();
    assertUnmoved(view, before);
    UsageStatistics.Counter counter = statistics.getPending().iterator().next();
    assertEquals(CIRCULAR.getAlgorithmId(), counter.name);
    assertEquals(1, counter.count);
    assertEquals(3, counter.total, "visible nodes counted");
    assertEquals(0, counter.failures);
  }

  /** A failure inside the task reaches the host, is counted, and leaves the view as it was. */
  @Test
  void layoutTaskCountsAFailureAndPassesItOn() throws Exception {
    IllegalStateException failure = new IllegalStateException("undo stack full");
    registry.putService(UndoSupport.class, edit -> {
      throw failure;
    });
    CyNetworkView view = network("a b", "b c");
    Map<View<CyNode>, double[]> before = boxes(view);
    assertSame(failure, assertThrows(IllegalStateException.class, () -> layout(CIRCULAR, view)));
    assertUnmoved(view, before);
    UsageStatistics.Counter counter = statistics.getPending().iterator().next();
    assertEquals(1, counter.failures);
    assertEquals(3, counter.total);
  }

  // --- geometry on the views: boxes are {left, top, right, bottom}

  private static void place(CyNetworkView view, String name, double x, double y) {
    node(view, name).setVisualProperty(NODE_X_LOCATION, x);
    node(view, name).setVisualProperty(NODE_Y_LOCATION, y);
  }

  private static double[] center(CyNetworkView view, Object name) {
    View<CyNode> n = node(view, name.toString());
    return new double[] {n.getVisualProperty(NODE_X_LOCATION), n.getVisualProperty(NODE_Y_LOCATION)};
  }

  private static double[] box(View<CyNode> n) {
    double x = n.getVisualProperty(NODE_X_LOCATION);
    double y = n.getVisualProperty(NODE_Y_LOCATION);
    double w = n.getVisualProperty(NODE_WIDTH) / 2;
    double h = n.getVisualProperty(NODE_HEIGHT) / 2;
    return new double[] {x - w, y - h, x + w, y + h};
  }

  private static Map<View<CyNode>, double[]> boxes(CyNetworkView view) {
    Map<View<CyNode>, double[]> boxes = new HashMap<>();
    view.getNodeViews().forEach(n -> boxes.put(n, box(n)));
    return boxes;
  }

  private static View<CyNode> source(CyNetworkView view, View<CyEdge> e) {
    return node(view, e.getModel().getSource().toString());
  }

  private static View<CyNode> target(CyNetworkView view, View<CyEdge> e) {
    return node(view, e.getModel().getTarget().toString());
  }

  private static View<CyEdge> edge(CyNetworkView view, String targetName) {
    return view.getEdgeViews().stream()
        .filter(e -> e.getModel().getTarget().toString().equals(targetName)).findFirst().get();
  }

  private static double dist(double[] p, double[] q) {
    return Math.hypot(p[0] - q[0], p[1] - q[1]);
  }

  private static double[] circumcenter(double[] a, double[] b, double[] c) {
    double d = 2 * (a[0] * (b[1] - c[1]) + b[0] * (c[1] - a[1]) + c[0] * (a[1] - b[1]));
    double a2 = a[0] * a[0] + a[1] * a[1];
    double b2 = b[0] * b[0] + b[1] * b[1];
    double c2 = c[0] * c[0] + c[1] * c[1];
    return new double[] {(a2 * (b[1] - c[1]) + b2 * (c[1] - a[1]) + c2 * (a[1] - b[1])) / d,
        (a2 * (c[0] - b[0]) + b2 * (a[0] - c[0]) + c2 * (b[0] - a[0])) / d};
  }

  private static boolean overlap(double[] p, double[] q) {
    return p[0] < q[2] - 0.01 && q[0] < p[2] - 0.01 && p[1] < q[3] - 0.01 && q[1] < p[3] - 0.01;
  }

  /** Every edge's target lies in a layer below its source. */
  private static void assertEdgesPointDown(CyNetworkView view) {
    for (View<CyEdge> edge : view.getEdgeViews()) {
      assertTrue(box(source(view, edge))[3] <= box(target(view, edge))[1] + EPS,
          "target not in a layer below its source: " + edge.getModel());
    }
  }

  private static void assertNoOverlaps(CyNetworkView view) {
    List<View<CyNode>> nodes = new ArrayList<>(view.getNodeViews());
    for (int i = 0; i < nodes.size(); i++) {
      for (int j = i + 1; j < nodes.size(); j++) {
        assertFalse(overlap(box(nodes.get(i)), box(nodes.get(j))), "overlap of "
            + nodes.get(i).getModel() + " " + Arrays.toString(box(nodes.get(i))) + " and "
            + nodes.get(j).getModel() + " " + Arrays.toString(box(nodes.get(j))));
      }
    }
  }

  /** The bounding boxes of two groups of nodes (names split by spaces, or one letter each) are apart. */
  private static void assertApart(CyNetworkView view, String group1, String group2) {
    double[][] b = new double[2][];
    String[] groups = {group1, group2};
    for (int g = 0; g < 2; g++) {
      b[g] = new double[] {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
      for (String n : groups[g].contains(" ") ? groups[g].split(" ") : groups[g].split("")) {
        double[] nb = box(node(view, n));
        b[g] = new double[] {Math.min(b[g][0], nb[0]), Math.min(b[g][1], nb[1]),
            Math.max(b[g][2], nb[2]), Math.max(b[g][3], nb[3])};
      }
    }
    assertFalse(overlap(b[0], b[1]), "components not side by side: " + Arrays.toString(b[0])
        + " and " + Arrays.toString(b[1]));
  }

  private static void assertUnmoved(CyNetworkView view, Map<View<CyNode>, double[]> before) {
    for (View<CyNode> n : view.getNodeViews()) {
      assertArrayEquals(before.get(n), box(n), 1e-6, "node " + n.getModel() + " moved");
    }
  }

  /**
   * The path of an edge as the view draws it from its ports on: the source center unless the first
   * handle is a port (in the source's box), the handles, the target center unless the last is one.
   */
  private static List<double[]> path(CyNetworkView view, View<CyEdge> e) {
    List<double[]> path = new ArrayList<>(bends(e));
    double[] s = box(source(view, e));
    double[] t = box(target(view, e));
    if (path.isEmpty() || !in(path.get(0), s)) {
      path.add(0, new double[] {(s[0] + s[2]) / 2, (s[1] + s[3]) / 2});
    }
    if (!in(path.get(path.size() - 1), t)) {
      path.add(new double[] {(t[0] + t[2]) / 2, (t[1] + t[3]) / 2});
    }
    return path;
  }

  /** Each segment of each edge's path is horizontal or vertical. */
  private static void assertOrthogonal(CyNetworkView view) {
    for (View<CyEdge> e : view.getEdgeViews()) {
      List<double[]> p = path(view, e);
      String msg = "edge " + e.getModel() + " not orthogonal: " + Arrays.deepToString(p.toArray());
      for (int i = 1; i < p.size(); i++) {
        assertTrue(Math.abs(p.get(i)[0] - p.get(i - 1)[0]) < 0.01
            || Math.abs(p.get(i)[1] - p.get(i - 1)[1]) < 0.01, msg);
      }
    }
  }

  /** No two edges run along one line: no two of their horizontal or vertical pieces share more than 1 unit. */
  private static void assertNoSharedLines(CyNetworkView view) {
    List<View<CyEdge>> edges = new ArrayList<>(view.getEdgeViews());
    for (int i = 0; i < edges.size(); i++) {
      for (int j = i + 1; j < edges.size(); j++) {
        List<double[]> p = bends(edges.get(i));
        List<double[]> q = bends(edges.get(j));
        for (int a = 1; a < p.size(); a++) {
          for (int b = 1; b < q.size(); b++) {
            for (int c = 0; c < 2; c++) { // the coordinate that stays along the pieces
              double[] p0 = p.get(a - 1), p1 = p.get(a), q0 = q.get(b - 1), q1 = q.get(b);
              if (Math.abs(p0[c] - p1[c]) < 0.01 && Math.abs(q0[c] - q1[c]) < 0.01 && Math.abs(p0[c] - q0[c]) < EPS) {
                double from = Math.max(Math.min(p0[1 - c], p1[1 - c]), Math.min(q0[1 - c], q1[1 - c]));
                double to = Math.min(Math.max(p0[1 - c], p1[1 - c]), Math.max(q0[1 - c], q1[1 - c]));
                assertTrue(to - from <= 1, "edges " + edges.get(i).getModel() + " " + Arrays.deepToString(p.toArray())
                    + " and " + edges.get(j).getModel() + " " + Arrays.deepToString(q.toArray()) + " share a line");
              }
            }
          }
        }
      }
    }
  }

  private static boolean in(double[] p, double[] box) {
    return box[0] - 0.01 <= p[0] && p[0] <= box[2] + 0.01 && box[1] - 0.01 <= p[1] && p[1] <= box[3] + 0.01;
  }

  /** No segment of an edge runs through a node other than its ends. */
  private static void assertAvoidsNodes(CyNetworkView view) {
    for (View<CyEdge> e : view.getEdgeViews()) {
      List<double[]> p = path(view, e);
      for (View<CyNode> n : view.getNodeViews()) {
        if (n == source(view, e) || n == target(view, e)) {
          continue;
        }
        double[] b = box(n);
        double[] inner = {b[0] + 1, b[1] + 1, b[2] - 1, b[3] - 1};
        for (int i = 1; i < p.size(); i++) {
          assertFalse(crosses(p.get(i - 1), p.get(i), inner), "edge " + e.getModel() + " "
              + Arrays.deepToString(p.toArray()) + " runs through " + n.getModel() + " " + Arrays.toString(b));
        }
      }
    }
  }

  /** Liang-Barsky: whether segment p-q meets the open box. */
  private static boolean crosses(double[] p, double[] q, double[] b) {
    double t0 = 0;
    double t1 = 1;
    double dx = q[0] - p[0];
    double dy = q[1] - p[1];
    double[] dir = {-dx, dx, -dy, dy};
    double[] room = {p[0] - b[0], b[2] - p[0], p[1] - b[1], b[3] - p[1]};
    for (int i = 0; i < 4; i++) {
      if (dir[i] == 0) {
        if (room[i] <= 0) {
          return false;
        }
      } else if (dir[i] < 0) {
        t0 = Math.max(t0, room[i] / dir[i]);
      } else {
        t1 = Math.min(t1, room[i] / dir[i]);
      }
    }
    return t0 < t1;
  }
}
