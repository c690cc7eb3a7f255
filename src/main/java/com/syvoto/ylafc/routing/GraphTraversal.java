/*
 * Static walks over a tree of Traversable elements that call ListenerAction.visit on each element
 * they reach: breadth-first with a queue, pre-order depth-first with a stack, and recursive
 * post-order. The RoutingProvider overloads start from provider.getRouting(). No visited set is
 * kept, so an element reachable along two paths is visited once per path.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.util.NodeList;
import java.util.Iterator;

final class GraphTraversal {
    public static void traverseBreadth(ListenerAction visitor, Traversable source) {
        boolean abort = Flags.abort;
        NodeList<Traversable> queue = new NodeList<>();
        // first wave
        queue.append(source);
        // Children are appended and elements popped from the front, so all elements at one depth
        // are visited before the next depth.
        while (queue.count != 0) {
            Traversable current = queue.popFirst();
            visitor.visit(current);
            // next wave
            Iterator<Traversable> i = current.getChildren().iterator();
            while (i.hasNext()) {
                queue.append(i.next());
                if (abort) break;
                if (!abort)
                    continue;
            }
            if (abort) break;
        }
    }

    public static void traversePostOrder(ListenerAction visitor, RoutingProvider provider) {
        traversePostOrder(visitor, provider.getRouting());
    }

    public static void traverseDepth(ListenerAction visitor, Traversable source) {
        boolean abort = Flags.abort;
        NodeList<Traversable> nodeStack = new NodeList<>();
        // Prepending turns the list into a stack: children pushed in iteration order come off
        // last-first, e.g. children a, b, c are visited c, b, a, each with its subtree before the
        // next.
        nodeStack.prepend(source);
        while (nodeStack.count != 0) {
            Traversable current = nodeStack.popFirst();
            visitor.visit(current);
            Iterator<Traversable> i = current.getChildren().iterator();
            while (i.hasNext()) {
                nodeStack.prepend(i.next());
                if (abort) break;
                if (!abort)
                    continue;
            }
            if (abort) break;
        }
    }

    public static void traverseDepth(ListenerAction visitor, RoutingProvider visited) {
        // This overload walks in post-order rather than with the stack walk above.
        traversePostOrder(visitor, visited.getRouting());
    }

    public static void traverseBreadth(ListenerAction visitor, RoutingProvider visited) {
        traverseBreadth(visitor, visited.getRouting());
    }

    /**
     * Each node is visited after all of its children, with recursion depth equal to the tree
     * height.
     */
    public static void traversePostOrder(ListenerAction visitor, Traversable source) {
        boolean abort = Flags.abort;
        Traversable current = source;
        Iterator<Traversable> i = current.getChildren().iterator();
        while (i.hasNext()) {
            traversePostOrder(visitor, i.next());
            if (abort) return;
            if (abort) break;
        }
        visitor.visit(current);
    }
}
