/*
 * Holds a node and its level; order and weight start at zero.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

final class NodeRecord {
   Node node;
   int level;
   int order;
   int weight;

   NodeRecord(Node node, int level) {
      this.node = node;
      this.level = level;
   }
}
