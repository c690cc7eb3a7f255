/*
 * Prepares stacked placement for a rooted graph and undoes its temporary graph changes afterwards.
 * layoutStacks returns null unless some node has placement info in the context. Otherwise it
 * collects the placed roots, hangs spacer nodes between parents and their non-assistant children,
 * and gives nodes an integer stack type. It then builds a LayoutState, installs placers on the
 * node infos, and finally moves the spacer children back to their parents and deletes the spacers.
 * pendingNodes carries the spacers from markStackNodes to insertSpacers, so both must run in that
 * order within one layoutStacks call.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.HashSet;
import java.util.Set;

final class StackingEngine {

  private final Flags context;
  /**
   * Minimum child count, all of them leaves, for stack type 2 or 5.
   */
  private static final int MIN_STACK_SIZE = 4;

  StackingEngine(Flags context) {
    this.context = context;
  }

  final LayoutState layoutStacks(Graph graph) {
    if (!containsPlacedNode(graph)) {
      return null;
    }

    NodeList<Node> roots = collectRoots(graph);

    // Insert and mark spacer nodes below parents of assistant nodes.
    ValueMap2<Node, Boolean> marked = ValueMaps.forNodes(Boolean.class, Boolean.valueOf(false));
    markStackNodes(graph, marked);

    // 0 is the type for nodes that match no other rule in assignStackTypes.
    ValueMap2<Node, Integer> stackTypes = ValueMaps.forNodes(Integer.class, Integer.valueOf(0));
    assignStackTypes(graph, stackTypes, marked);

    CalculatorFactory factory = new CalculatorFactory();
    LayoutState calculator = factory.create(graph, roots, marked, stackTypes, context);
    // Placers use styles computed by the LayoutState, so this must follow factory.create.
    assignDirections(graph, calculator);

    // Spacers are removed only after the state is built, so the state was computed with them in
    // place.
    insertSpacers(graph);
    return calculator;
  }

  final void finishLayout(LayoutState calculator, Graph graph) {
    if (calculator != null) {
      calculator.finish();
    }
  }

  private boolean hasPlacement(Node node) {
    return context.getNodeInfo(node) != null;
  }

  private boolean containsPlacedNode(Graph graph) {
    for (Node n : graph.getNodes()) {
      boolean placed = hasPlacement(n);
      if (Flags.FLAG != 0) {
        return placed;
      }
      if (placed) {
        return true;
      }
      if (Flags.FLAG != 0) {
        return false;
      }
    }
    return false;
  }

  /**
   * Collects, in breadth-first order from the root, the placed nodes whose parent is not placed.
   */
  private NodeList<Node> collectRoots(Graph graph) {
    NodeList<Node> roots = new NodeList();
    Node r = GraphUtil.findRootNode(graph);

    {
      NodeList<Node> processed = new NodeList();
      // Breadth-first queue seeded with the root, so only nodes reachable through children are
      // examined.
      NodeList<Node> toBeProcesed = new NodeList<>(r);
      while (true) {
        if (toBeProcesed.count == 0) {
          processed.compact();
          break;
        }

        Node u = toBeProcesed.removeFirst();
        processed.add(u);
        toBeProcesed.addAll(u.getChildren());

        if (Flags.FLAG != 0) {
          break;
        }
      }
      for (Node u : processed) {
        // A node without incoming edges has no parent and counts as a root when placed.
        Node p = u.getInDegree() == 0 ? null : u.getParent();
        if (hasPlacement(u) && !(p != null && hasPlacement(p))) {
          roots.add(u);
        }
        if (Flags.FLAG != 0) {
          break;
        }
      }
    }
    return roots;
  }

  private void assignDirections(Graph graph, LayoutState calculator) {
    // Null when the graph provides no such data; then nothing is written back and no node is
    // stacked.
    ValueMap2<Node, StackHelper.StackType> stackTypes = graph.getDataProvider()
        .getValueMap(StackHelper.STACK_TYPE_KEY);
    for (Node p : graph.getNodes()) {
      // Nodes the calculator placed itself, and nodes without placement info, get no placer from
      // this loop.
      if (calculator.isPlaced(p) || !hasPlacement(p)) {
        if (Flags.FLAG != 0) {
          return;
        }
        continue;
      }
      LayoutStyle2 style = calculator.getStyle(p);
      StackHelper.StackType stackType = stackTypes == null ? null : stackTypes.get2(p);
      // Example: a stacked request with a computed ASSISTANT style is not stacked, and ASSISTANT
      // is recorded.
      boolean stacked = stackType != null && stackType.style == LayoutStyle2.STACKED && (style == LayoutStyle2.VERTICAL || style == LayoutStyle2.HORIZONTAL);
      // Only nodes with children get their style written back.
      if (stackTypes != null && p.getOutDegree() > 0) {
        stackTypes.put2(p, new StackHelper.StackType(stacked ? LayoutStyle2.STACKED : style));
      }
      StackHelper.NodeStack stack = context.getNodeInfo(p);

      if (style == LayoutStyle2.ASSISTANT) {
        AssistantPlacer b = new AssistantPlacer();
        stack.setPlacer(b);

        Node v = null;

        // The assistant placer's child placer is built from the first child the calculator placed;
        // with none, it is left unset.
        for (Node u : p.getChildren()) {
          boolean placed = calculator.isPlaced(u);
          if (Flags.FLAG != 0) {
            break;
          }
          if (placed) {
            v = u;
            break;
          }

        }
        if (v != null) {
          b.setChildSubtreePlacer(new StackHelper().createPlacer(v, calculator.getStyle(v), stacked));
        }
        if (Flags.FLAG != 0) {
          stack.setPlacer(stack.getHelper().createPlacer(p, style, stacked));
        }
      } else {
        stack.setPlacer(stack.getHelper().createPlacer(p, style, stacked));
      }
      if (Flags.FLAG != 0) {
        break;
      }
    }
  }

  private void insertSpacers(Graph graph) {
    if (!(this.pendingNodes.count != 0)) {
      return;
    }

    // Move the children of each spacer node back to its parent and remove the spacer.
    for (Node p : pendingNodes) {
      // The spacer's incoming edge, created in markStackNodes, leads to the original parent.
      Node v = p.getFirstInEdge().getSource();
      Edge a = p.getFirstOutEdge();
      do {
        if (null == a) {
          graph.removeNode(p);
          break;
        }
        // The next edge is read first because reconnecting moves a to the parent's out-edge list.
        Edge i = a.getNextOutEdge();
        graph.reconnectEdge(a, v, a.getTarget(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        a = i;
        if (Flags.FLAG != 0) {
          break;
        }
      } while (true);
      if (Flags.FLAG != 0) {
        break;
      }
    }
  }

  private static boolean isMarked(Node node, ValueMap2<Node, Boolean> marked) {
    // Nodes without incoming edges are never marked, and a null map means unmarked.
    return marked != null && node.getInDegree() != 0 ? marked.get2(node).booleanValue() : false;
  }

  private void markStackNodes(Graph graph, ValueMap2<Node, Boolean> marked) {
    // Without assistant flags no spacer is created and pendingNodes stays empty.
    ValueMap2<Node, Boolean> assistantNodes = graph.getDataProvider().getValueMap(AssistantPlacer.FLAG_KEY);
    if (assistantNodes == null) {
      return;
    }

    Set processed = new HashSet();
    for (Node u : graph.getNodes()) {
      // processed holds handled assistants and their assistant siblings, so a parent with several
      // assistants gets one spacer.
      if (!isMarked(u, assistantNodes) || !processed.add(u)) {
        if (Flags.FLAG != 0) {
          break;
        }
        continue;
      }
      // The in-edge exists because isMarked returns false for nodes without one.
      Node v = u.getFirstInEdge().getSource();
      Node d = graph.createNode((Node) null, (Rectangle) null);
      d.getLayout().setCenter(1.0D, 1.0D);
      {
        // The non-assistant children of the parent are moved below the spacer node.
        Edge a = v.getFirstOutEdge();
        do {
          if (null == a) {
            break;
          }

          Edge next = a.getNextOutEdge();
          Node w = a.getTarget();
          final boolean x = assistantNodes.get2(w);
          if (Flags.FLAG == 0) {
            if (!x) {
              graph.reconnectEdge(a, d, w, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              if (Flags.FLAG != 0) {
                processed.add(w);
              }
            } else {
              processed.add(w);
            }
          }

          a = next;
        } while (true);

      }
      // The spacer is kept only if some non-assistant child moved under it; e.g. children A
      // (assistant), B and C become parent to A, and parent to spacer to B and C.
      if (d.getOutDegree() > 0) {
        graph.createEdge(v, d, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        pendingNodes.add(d);
        // Marking feeds the spacer-specific types 4 and 5 in assignStackTypes.
        marked.put2(d, true);
        if (Flags.FLAG != 0) {
          graph.removeNode(d);
        }
      } else {
        graph.removeNode(d);
      }
      if (Flags.FLAG != 0) {
        break;
      }
    }
  }

  /**
   * Counts direct children that have no children themselves; a leaf yields 0.
   */
  static int countLeaves(Node node) {
    if (node.getOutDegree() == 0) {
      return 0;
    }
    int n = 0;
    for (Node p : node.getChildren()) {
      int d = p.getOutDegree();
      if (Flags.FLAG != 0) {
        return d;
      }
      if (d == 0) {
        n++;
      }
      if (Flags.FLAG != 0) {
        break;
      }
    }
    return n;
  }

  private void assignStackTypes(Graph graph,
      ValueMap2<Node, Integer> stackTypes,
      ValueMap2<Node, Boolean> marked) {

    ValueMap2<Node, Boolean> assistantNodes = graph.getDataProvider().getValueMap(AssistantPlacer.FLAG_KEY);
    for (Node p : graph.getNodes()) {

      // Rules are tried in order and the first match sets the type: an assistant child gives 1, a
      // single child 3, four or more leaf-only children 2 (5 if marked), and any other marked node
      // 4.
      do {
        if (hasMarkedChild(p, assistantNodes)) {
          stackTypes.put2(p, Integer.valueOf(1));
          if (Flags.FLAG == 0) {
            break;
          }
        }
        if (p.getOutDegree() == 1) {
          stackTypes.put2(p, Integer.valueOf(3));
          if (Flags.FLAG == 0) {
            break;
          }
        }
        // Example: five leaf children give 2, or 5 for a spacer; three leaf children fall through
        // to 0 or 4.
        int n = countLeaves(p);
        if (n == p.getOutDegree() && n >= MIN_STACK_SIZE) {
          if (marked.get2(p).booleanValue()) {
            stackTypes.put2(p, Integer.valueOf(5));
            if (Flags.FLAG == 0) {
              break;
            }
          }
          stackTypes.put2(p, Integer.valueOf(2));
          if (Flags.FLAG == 0) {
            break;
          }
        }
        if (marked.get2(p).booleanValue()) {
          stackTypes.put2(p, Integer.valueOf(4));
          if (Flags.FLAG != 0) {
            stackTypes.put2(p, Integer.valueOf(0));
          }
        } else {
          stackTypes.put2(p, Integer.valueOf(0));
        }
      } while (false);
      if (Flags.FLAG != 0) {
        break;
      }
    }
  }

  private static boolean hasMarkedChild(Node node, ValueMap2<Node, Boolean> marked) {
    // A null flag map means no child counts as an assistant.
    if (marked != null) {

      for (Node p : node.getChildren()) {
        boolean r = isMarked(p, marked);
        if (Flags.FLAG != 0) {
          return r;
        }
        if (r) {
          return true;
        }
        if (Flags.FLAG != 0) {
          return false;
        }
      }
    }
    return false;
  }

  private final NodeList<Node> pendingNodes = new NodeList();

}
