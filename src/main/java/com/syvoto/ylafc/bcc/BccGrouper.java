/*
 * Partitions the nodes of a graph into groups and builds a working graph whose nodes stand for
 * those groups and whose edges each bundle the original edges running between two groups.
 * buildGroups drives the pass. It fills groupOf and groupContents from a NODE_GROUPING data
 * provider, from centrality values, or from biconnected components and cut nodes. It then finds
 * each group's connecting members, may add temporary chain edges to the original graph, collects
 * the edges inside each group, and roots the working graph at the largest group. These steps share
 * node maps on the original graph and node and edge maps on the working graph, so they must run in
 * that order, and commit then removes the temporary edges and releases the original-graph maps.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.Centrality;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.layout.ShortestPathFinder;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * One instance serves one original graph: graph and workingGraph are fixed at construction, while
 * each buildGroups call creates groupOf, groupNodes, visitedNodes and extraEdges anew.
 */
final class BccGrouper {
   /**
    * Maps each group node of the working graph to the original nodes it contains; read when
    * choosing the root and when collecting edges inside groups.
    */
   private final Cache<Node, NodeList<Node>> groupContents;
   /**
    * Per group node, the original out-edges whose both ends lie in that group; the map is created
    * on the first assignNodeEdges call.
    */
   private Cache<Node, NodeList<Edge>> nodeEdges;
   /**
    * Maps each original node to its group node in the working graph; stays null for a node that no
    * grouping step placed.
    */
   private Cache<Node, Node> groupOf;
   /**
    * Per group node, the members that end some original edge bundled into a working edge, in the
    * order removeExtraEdges first meets them.
    */
   private Cache<Node, NodeList<Node>> groupNodes;
   /**
    * Marks original nodes already put into groupNodes, so each is listed at most once.
    */
   private Cache<Node, Boolean> visitedNodes;
   /**
    * Maps each working edge to the original edges it bundles.
    */
   private final Cache<Edge, NodeList<Edge>> edgeGroups;
   /**
    * Edges that addIsolatedEdges added to the original graph, marked TRUE; commit deletes them
    * again.
    */
   private Map<Edge, Boolean> extraEdges;
   private GraphEditor componentTree;
   private LabelIndex<Node> nodeSorter;
   /**
    * Working edges left out of the spanning tree built in buildComponentTree.
    */
   private NodeList<Edge> remainingEdges;
   private final Graph workingGraph;
   private final Graph graph;
   /**
    * Working node with the largest member list, set by chooseRoot.
    */
   private Node rootNode;

   BccGrouper(Graph graph) {
      this.graph = graph;
      this.workingGraph = new Graph();
      // Both maps live on the new working graph, so a group node or group edge reads null until a
      // grouping step stores a list for it.
      this.groupContents = this.getWorkingGraph().createNodeMap(NodeList.class, (NodeList<Node>)null);
      this.edgeGroups = this.getWorkingGraph().createEdgeMap(NodeList.class, (NodeList<Edge>)null);
   }

   final Graph getWorkingGraph() {
      return this.workingGraph;
   }

   final Graph getGraph() {
      return this.graph;
   }

   final TypedIterable<Node> getNodes() {
      return this.getWorkingGraph().nodes();
   }

   final TypedIterable<Edge> getEdges() {
      return this.getWorkingGraph().edges();
   }

   final NodeList<Node> getGroupContents(Node group) {
      return (NodeList)this.groupContents.get2(group);
   }

   final void setGroupContents(Node group, NodeList<Node> groupNodes) {
      this.groupContents.put2(group, groupNodes);
   }

   /**
    * Needs removeExtraEdges to have created groupNodes; each group node present at that point then
    * has a list, possibly empty.
    */
   final NodeList<Node> getGroupNodes(Node group) {
      return (NodeList)this.groupNodes.get2(group);
   }

   /**
    * Gives every group node the list of original edges that run between two of its members. Groups
    * are numbered from 1 in iteration order, and each member's node index is stamped with its
    * group's number. An edge is kept when its source and target carry the same number: with a and
    * b in group 1 and c in group 2, a→b is kept and a→c is dropped. Only outEdges are scanned, so
    * each edge is judged once, from its source.
    */
   final void assignNodeEdges() {
      // Each test of flag below branches away only when BccFlags.value is non-zero; with it at
      // zero every loop runs to completion.
      int flag = BccFlags.value;
      if (this.nodeEdges == null) {
         this.nodeEdges = this.getWorkingGraph().createNodeMap(NodeList.class, (NodeList<Edge>)null);
      }

      // Indexed by original node index; a node outside every group keeps 0 and so never matches a
      // group number, which starts at 1.
      int[] nodeGroupIndex = new int[this.getGraph().nodes().size() + 1];
      int groupIndex = 1;
      Iterator groupIterator = this.getWorkingGraph().nodes().iterator();
      groups:
      while(true) {
         Iterator pending = groupIterator;
         members:
         while(pending.hasNext()) {
            Node group = (Node)groupIterator.next();
            NodeList groupContents = this.getGroupContents(group);
            Iterator memberIterator = groupContents.iterator();
            while(memberIterator.hasNext()) {
               // All members are stamped before any edge is tested, so edges to members later in
               // the list are recognised.
               nodeGroupIndex[((Node)memberIterator.next()).index()] = groupIndex;
               if (flag != 0) {
                  continue groups;
               }

               if (flag != 0) {
                  break;
               }
            }

            // keep only the edges whose both ends lie in the same group
            NodeList<Edge> edgeSet = new NodeList();
            Iterator ni = groupContents.iterator();
            nodes:
            while(true) {
               int hasNext = ni.hasNext() ? 1 : 0;
               edges:
               while(hasNext != 0) {
                  Node node = (Node)ni.next();
                  int sourceIndex = nodeGroupIndex[node.index()];
                  pending = node.outEdges().iterator();
                  if (flag != 0) {
                     continue members;
                  }

                  Iterator edgeIterator = pending;
                  while(edgeIterator.hasNext()) {
                     Edge edge = (Edge)edgeIterator.next();
                     hasNext = nodeGroupIndex[edge.target().index()];
                     if (flag != 0) {
                        continue edges;
                     }

                     if (hasNext == sourceIndex) {
                        edgeSet.append(edge);
                     }

                     if (flag != 0) {
                        break;
                     }
                  }

                  if (flag != 0) {
                     break;
                  }

                  continue nodes;
               }

               // Stored even when empty, so every group node existing at this point gets a
               // non-null list.
               this.nodeEdges.put2(group, edgeSet);
               ++groupIndex;
               if (flag != 0) {
                  return;
               }

               continue groups;
            }
         }

         return;
      }
   }

   /**
    * Collects, for each group, the members that touch an edge between groups. It walks every
    * working edge and, for each original edge that edge bundles, adds the source and the target to
    * the groupNodes list of the group that groupOf gives them. visitedNodes keeps a node that ends
    * three bundled edges from being listed three times. It relies on groupOf and on every working
    * edge's bundle being set, which buildGroups ensures by calling it after grouping.
    */
   final void removeExtraEdges() {
      int flag = BccFlags.value;
      this.groupNodes = this.getWorkingGraph().createNodeMap(NodeList.class, (NodeList<Node>)null);
      // Keyed by original nodes with default FALSE; commit disposes it.
      this.visitedNodes = this.getGraph().createNodeMap(Boolean.class, Boolean.FALSE);
      Iterator iterator = this.getWorkingGraph().nodes().iterator();

      while(true) {
         if (iterator.hasNext()) {
            Node group = (Node)iterator.next();
            // Every group starts with an empty list, so a group with no outside edges still has
            // one.
            this.groupNodes.put2(group, new NodeList());
            if (flag != 0) {
               break;
            }

            if (flag == 0) {
               continue;
            }
         }

         iterator = this.getWorkingGraph().edges().iterator();
         break;
      }

      groupEdges:
      while(true) {
         boolean hasNext = iterator.hasNext();
         while(hasNext) {
            Iterator edgeIterator = this.getEdgeGroup((Edge)iterator.next()).iterator();
            while(true) {
               if (edgeIterator.hasNext()) {
                  Edge edge = (Edge)edgeIterator.next();
                  Node source = edge.source();
                  Node targetx = edge.target();
                  hasNext = this.visitedNodes.get2(source);
                  if (flag != 0) {
                     break;
                  }

                  if (!hasNext) {
                     NodeList<Node> group = this.getGroupNodes(this.groupOf.get2(source));
                     group.add(source);
                     this.visitedNodes.put2(source, Boolean.TRUE);
                  }

                  if (!this.visitedNodes.get2(targetx)) {
                     NodeList<Node> group = this.getGroupNodes(this.groupOf.get2(targetx));
                     group.add(targetx);
                     this.visitedNodes.put2(targetx, Boolean.TRUE);
                  }

                  if (flag == 0) {
                     continue;
                  }
               }

               if (flag != 0) {
                  return;
               }

               continue groupEdges;
            }
         }

         return;
      }
   }

   final NodeList<Edge> getNodeEdges(Node node) {
      return (NodeList)this.nodeEdges.get2(node);
   }

   final NodeList<Edge> getEdgeGroup(Edge edge) {
      return (NodeList)this.edgeGroups.get2(edge);
   }

   final void setEdgeGroup(Edge edge, NodeList<Edge> group) {
      this.edgeGroups.put2(edge, group);
   }

   /**
    * Runs the whole grouping pass. A registered NODE_GROUPING data provider takes precedence over
    * groupingMode. Otherwise BCC_COMPACT groups nodes that share a centrality value, BCC_ISOLATED
    * groups by biconnected component, and any other mode leaves every node ungrouped. Groups must
    * exist before connecting members are collected. The temporary edges are added before nodeEdges
    * is filled, so those whose ends share a group are counted as inner edges. The root is chosen
    * last, from the finished working graph.
    */
   final void buildGroups(@Nonnull BccMode groupingMode) {
      int flag = BccFlags.value;
      // Recreated on each call, so a node that no strategy reaches maps to null.
      this.groupOf = this.getGraph().createNodeMap(Node.class, (Node)null);
      Cache nodeGrouping = this.getGraph().dataProviders().lookup(BccKeys.NODE_GROUPING);
      grouping: {
         if (nodeGrouping != null) {
            this.applyNodeGrouping(nodeGrouping);
            if (flag == 0) {
               break grouping;
            }
         }

         switch(groupingMode) {
         case BCC_COMPACT: {
            // Centrality.compute fills this map, whose values then act as grouping keys, so nodes
            // with equal values share one group; the map is disposed right after use.
            Cache<Node, Integer> centers = this.getGraph().createNodeMap(Integer.class, 0);
            Centrality.compute(this.getGraph(), centers);
            this.applyNodeGrouping(centers);
            this.getGraph().disposeNodeMap(centers);
            if (flag != 0) {
               this.groupIsolatedComponents();
            }
            break;
         }
         case BCC_ISOLATED:
            this.groupIsolatedComponents();
            break;
         default:
            break;
         }
      }

      // Built once the groups are known; addIsolatedEdges rebuilds it from groupOf afterwards.
      this.nodeSorter = new LabelIndex(this.getGraph(), this.groupOf);
      this.removeExtraEdges();
      // nodeGrouping is passed so temporary edges are added only when components, not a data
      // provider, defined the groups.
      this.addIsolatedEdges(groupingMode, nodeGrouping);
      this.assignNodeEdges();
      this.initRoot();
   }

   /**
    * Used for the data-provider and centrality cases: groups nodes by value, then builds a
    * spanning tree over the resulting working graph.
    */
   private <T> void applyNodeGrouping(Cache<Node, T> nodeGrouping) {
      this.groupNodesByValue(nodeGrouping);
      this.buildComponentTree();
   }

   /**
    * Creates one group node per distinct non-null grouping value and a singleton group for each
    * node whose value is null, then bundles the original edges by group pair. With values a→1,
    * b→1, c→2 and d→null, the groups are {a,b}, {c} and {d}. An edge a→b stays inside a group and
    * adds nothing, while a→c and b→c both land on one working edge from {a,b} to {c}, whose bundle
    * then holds two original edges.
    */
   private <T> void groupNodesByValue(Cache<Node, T> nodeGrouping) {
      int flag = BccFlags.value;
      // Keyed by grouping value; equal values put nodes into the same group.
      DefaultHashMap<T, Node> groupByNeighbor = new DefaultHashMap(Node.class, (Node)null);
      Iterator iterator = this.getGraph().nodes().iterator();
      Object current = null;
      int onEdges;

      while(true) {
         if (iterator.hasNext()) {
            Node node = (Node)iterator.next();
            T v = nodeGrouping.get2(node);
            current = v;
            if (flag != 0) {
               onEdges = 1;
               break;
            }

            grouped: {
               if (current != null) {
                  if (!groupByNeighbor.containsKey(v)) {
                     Node groupNode = this.getWorkingGraph().createNode((Node)null, (Rectangle)null);
                     groupByNeighbor.put(v, groupNode);
                     NodeList<Node> groupContent = new NodeList();
                     this.groupContents.put2(groupNode, groupContent);
                     groupContent.add(node);
                     this.groupOf.put2(node, groupNode);
                     if (flag == 0) {
                        break grouped;
                     }
                  }

                  Node groupNode = groupByNeighbor.get(v);
                  this.groupContents.get2(groupNode).add(node);
                  this.groupOf.put2(node, groupNode);
                  if (flag == 0) {
                     break grouped;
                  }
               }

               // nodes without a grouping value get a group of their own
               Node groupNode = this.getWorkingGraph().createNode((Node)null, (Rectangle)null);
               NodeList<Node> groupContent = new NodeList();
               this.groupContents.put2(groupNode, groupContent);
               groupContent.add(node);
               this.groupOf.put2(node, groupNode);
            }

            if (flag == 0) {
               continue;
            }
         }

         // Second phase, over the original edges; current then holds the edge being bundled.
         iterator = this.getGraph().edges().iterator();
         onEdges = 0;
         break;
      }

      while(true) {
         if (onEdges != 0) {
            Edge origEdge = (Edge)current;
            Node group1 = this.groupOf.get2(origEdge.source());
            Node group2 = this.groupOf.get2(origEdge.target());
            // Edges whose ends share a group get no working edge.
            if (group1 != group2) {
               // An existing working edge from group1 to group2 is reused, so parallel original
               // edges collapse into one bundle.
               Edge e = group1.getEdgeTo(group2);
               if (e == null) {
                  e = this.getWorkingGraph().createEdge(group1, group2, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
                  NodeList<Edge> list = new NodeList();
                  list.add(origEdge);
                  this.setEdgeGroup(e, list);
                  if (flag != 0) {
                     this.getEdgeGroup(e).add(origEdge);
                  }
               } else {
                  this.getEdgeGroup(e).add(origEdge);
               }
            }

            if (flag == 0) {
               onEdges = 0;
               continue;
            }
         } else if (iterator.hasNext()) {
            current = iterator.next();
            onEdges = 1;
            continue;
         }

         return;
      }
   }

   /**
    * Keeps a minimum spanning tree of the working graph, with each edge weighted by 1/size², where
    * size is the number of original edges it bundles. A bundle of 1 weighs 1.0 and a bundle of 3
    * weighs about 0.111. The working edges outside the tree go into remainingEdges and are passed
    * to a GraphEditor over the working graph, and the weight map is disposed.
    */
   private void buildComponentTree() {
      int flag = BccFlags.value;
      Cache<Edge, Double> edgeWeight = this.getWorkingGraph().createEdgeMap(Double.class, 0.0);
      Iterator edgeIterator = this.getWorkingGraph().edges().iterator();

      // group edges bundling many original edges are cheaper
      while(true) {
         if (edgeIterator.hasNext()) {
            Edge edge = (Edge)edgeIterator.next();
            if (flag != 0) {
               break;
            }

            int size = this.getEdgeGroup(edge).size();
            // Each working edge made by groupNodesByValue starts with one original edge, so size
            // is at least 1 there and the division sees no zero.
            edgeWeight.put2(edge, 1.0D / (double)(size * size));
            if (flag == 0) {
               continue;
            }
         }

         break;
      }

      ArrayList shortestPaths = ShortestPathFinder.minimumSpanningTree(this.getWorkingGraph(), edgeWeight);
      // Indexed by working edge index; true marks an edge of the spanning tree.
      boolean[] edgeFlags = new boolean[this.getWorkingGraph().edges().size()];
      this.remainingEdges = new NodeList();
      Iterator pathIterator = shortestPaths.iterator();

      while(true) {
         if (pathIterator.hasNext()) {
            edgeFlags[((Edge)pathIterator.next()).index()] = true;
            if (flag != 0) {
               break;
            }

            if (flag == 0) {
               continue;
            }
         }

         pathIterator = this.getWorkingGraph().edges().iterator();
         break;
      }

      while(pathIterator.hasNext()) {
         Edge edge = (Edge)pathIterator.next();
         if (flag != 0) {
            return;
         }

         if (!edgeFlags[edge.index()]) {
            this.remainingEdges.add(edge);
         }

         if (flag != 0) {
            break;
         }
      }

      this.componentTree = new GraphEditor(this.getWorkingGraph());
      this.componentTree.addEdges(this.remainingEdges);
      this.getWorkingGraph().disposeEdgeMap(edgeWeight);
   }

   /**
    * Groups the graph by biconnected components. Each cut node forms a singleton group, and each
    * component becomes one group of its non-cut nodes. Working edges join every component group to
    * the groups of the cut nodes on it. A component made of one edge between two cut nodes gets no
    * group node; that edge joins the two cut-node groups directly. A node that is not a cut node
    * and ends no edge appears in no component list, so it is left without a group.
    */
   private void groupIsolatedComponents() {
      int flag = BccFlags.value;
      Cache<Node, Boolean> isCutNode = this.getGraph().createNodeMap(Boolean.class, Boolean.FALSE);
      // Component labels are written into this edge-indexed map, which starts at 0 for every edge;
      // the length of the returned array gives the component count.
      ValueMap2 edgeLabelMap = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Integer[this.getGraph().edges().size()], 0));
      int numComponents = BiconnectedComponents.splitEdgesByComponent(this.getGraph(), edgeLabelMap, isCutNode).length;
      // componentEdges[i] lists the original edges of component i.
      NodeList<Edge>[] componentEdges = BiconnectedComponents.bucketEdges(this.getGraph(), edgeLabelMap, numComponents);
      DefaultHashMap<Node, Node> nodeToIsolatedGroup = new DefaultHashMap(Node.class, (Node)null);
      // Indexed by original node index; stops a node from being added twice while its component's
      // edges are scanned, since a node ends several of them.
      boolean[] visited = new boolean[this.getGraph().nodes().size()];
      Iterator nodeIterator = this.getGraph().nodes().iterator();
      int value;

      // every cut node becomes a group of its own
      while(true) {
         if (nodeIterator.hasNext()) {
            Node node = (Node)nodeIterator.next();
            value = isCutNode.get2(node) ? 1 : 0;
            if (flag != 0) {
               break;
            }

            if (value != 0) {
               Node groupNode = this.getWorkingGraph().createNode((Node)null, (Rectangle)null);
               NodeList<Node> groupContent = new NodeList();
               groupContent.add(node);
               this.groupContents.put2(groupNode, groupContent);
               nodeToIsolatedGroup.put(node, groupNode);
               this.groupOf.put2(node, groupNode);
            }

            if (flag == 0) {
               continue;
            }
         }

         value = componentEdges.length;
         break;
      }

      // Entries stay null for components handled as a single cut-to-cut edge, and the linking pass
      // below skips those.
      Node[] componentGroups = new Node[value];
      int componentIndex = 0;

      while(true) {
         int componentProbe = componentIndex;
         components:
         while(true) {
            int size;
            if (componentProbe < componentEdges.length) {
               NodeList edgeGroup = componentEdges[componentIndex];
               size = edgeGroup.size();
               if (flag == 0) {
                  grouped: {
                     // a single edge between two cut nodes links their groups directly
                     if (size == 1) {
                        Edge onlyEdge = (Edge)edgeGroup.first();
                        if (isCutNode.get2(onlyEdge.source()) && isCutNode.get2(onlyEdge.target())) {
                           Edge e = this.getWorkingGraph().createEdge(nodeToIsolatedGroup.get(onlyEdge.source()), nodeToIsolatedGroup.get(onlyEdge.target()), (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
                           NodeList<Edge> list = new NodeList();
                           list.add(onlyEdge);
                           this.setEdgeGroup(e, list);
                           if (flag == 0) {
                              break grouped;
                           }
                        }
                     }

                     // Only non-cut endpoints join, because cut nodes already own a group; a
                     // component whose endpoints are all cut nodes still gets a group node, with
                     // an empty member list.
                     Node groupNode = this.getWorkingGraph().createNode((Node)null, (Rectangle)null);
                     NodeList<Node> groupMembers = new NodeList();

                     for(Edge edge : (NodeList<Edge>)edgeGroup) {
                        Node node = edge.source();
                        componentProbe = visited[node.index()] ? 1 : 0;
                        if (flag != 0) {
                           continue components;
                        }

                        if (componentProbe == 0 && !isCutNode.get2(node)) {
                           groupMembers.add(node);
                           visited[node.index()] = true;
                           this.groupOf.put2(node, groupNode);
                        }

                        Node target = edge.target();
                        if (!visited[target.index()] && !isCutNode.get2(target)) {
                           groupMembers.add(target);
                           visited[target.index()] = true;
                           this.groupOf.put2(target, groupNode);
                        }

                        if (flag != 0) {
                           break;
                        }
                     }

                     this.groupContents.put2(groupNode, groupMembers);
                     componentGroups[componentIndex] = groupNode;
                  }

                  ++componentIndex;
                  if (flag == 0) {
                     break;
                  }

                  size = this.getGraph().edges().size();
               }
            } else {
               size = this.getGraph().edges().size();
            }

            // connect each component group to the groups of its cut nodes
            NodeList[] edgeComponents = new NodeList[size];
            Node[] endPoints = new Node[2];
            int linkIndex = 0;

            while(true) {
               int linkProbe = linkIndex;
               links:
               while(true) {
                  if (linkProbe < componentEdges.length) {
                     NodeList edgeGroup = componentEdges[linkIndex];
                     Node componentGroup = componentGroups[linkIndex];
                     if (flag != 0) {
                        return;
                     }

                     if (componentGroup != null || flag != 0) {
                        Iterator edgeIterator = edgeGroup.iterator();
                        while(true) {
                           if (edgeIterator.hasNext()) {
                              edgeComponents[((Edge)edgeIterator.next()).index()] = edgeGroup;
                              if (flag == 0) {
                                 if (flag == 0) {
                                    continue;
                                 }

                                 edgeIterator = edgeGroup.iterator();
                              }
                           } else {
                              edgeIterator = edgeGroup.iterator();
                           }

                           scan:
                           while(true) {
                              boolean hasNext = edgeIterator.hasNext();
                              connect:
                              while(hasNext) {
                                 Edge edge = (Edge)edgeIterator.next();
                                 endPoints[0] = edge.source();
                                 endPoints[1] = edge.target();
                                 linkProbe = 0;
                                 if (flag != 0) {
                                    continue links;
                                 }

                                 int endIndex = linkProbe;
                                 while(true) {
                                    int endProbe = endIndex;
                                    ends:
                                    while(true) {
                                       if (endProbe < 2) {
                                          Node endPoint = endPoints[endIndex];
                                          Node targetGroupNode = nodeToIsolatedGroup.get(endPoint);
                                          hasNext = isCutNode.get2(endPoint);
                                          if (flag != 0) {
                                             continue connect;
                                          }

                                          // For each cut-node endpoint where getEdgeTo finds no
                                          // edge to this component group, a working edge from the
                                          // component group to the cut-node group is created. Its
                                          // bundle holds the cut node's edges in this component
                                          // whose other end is not a cut node. For a cut node c
                                          // with edges to non-cut x and y and to cut node d in the
                                          // component, the bundle is c–x and c–y.
                                          if (hasNext && targetGroupNode.getEdgeTo(componentGroup) == null) {
                                             NodeList<Edge> list = new NodeList();

                                             for(Edge edgex : endPoint.edges()) {
                                                endProbe = isCutNode.get2(edgex.opposite(endPoint)) ? 1 : 0;
                                                if (flag != 0) {
                                                   continue ends;
                                                }

                                                if (endProbe == 0 && edgeComponents[edgex.index()] == edgeGroup) {
                                                   list.add(edgex);
                                                }

                                                if (flag != 0) {
                                                   break;
                                                }
                                             }

                                             this.setEdgeGroup(this.getWorkingGraph().createEdge(componentGroup, targetGroupNode, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER), list);
                                          }

                                          ++endIndex;
                                          if (flag == 0) {
                                             break;
                                          }
                                       }

                                       if (flag != 0) {
                                          break connect;
                                       }

                                       continue scan;
                                    }
                                 }
                              }

                              break;
                           }

                           break;
                        }
                     }

                     ++linkIndex;
                     if (flag == 0) {
                        break;
                     }
                  }

                  // isCutNode is read only inside this method, so it is disposed before returning.
                  this.getGraph().disposeNodeMap(isCutNode);
                  return;
               }
            }
         }
      }
   }

   /**
    * Runs only in BCC_ISOLATED mode without a data provider. For each working edge bundling more
    * than one original edge, the first member of the target group serves as pivot, and the far
    * ends of the bundled edges are chained in bundle order. In this mode such edges run from a
    * component group to a cut node's singleton group, so the pivot is the cut node. With bundle
    * c–x, c–y, c–z, edges x→y and y→z are added to the original graph where getEdgeTo finds none,
    * and each is marked for commit to delete. The label index is rebuilt from groupOf in every
    * mode.
    */
   private void addIsolatedEdges(@Nonnull BccMode groupingMode, Cache<Node, Object> nodeGrouping) {
      int flag = BccFlags.value;
      this.extraEdges = new DefaultHashMap(Boolean.class, Boolean.FALSE);
      if (groupingMode == BccMode.BCC_ISOLATED && nodeGrouping == null) {
         edges:
         for(Edge orgEdge : this.getWorkingGraph().edges()) {
            chain:
            while(true) {
               Edge groupEdge = orgEdge;
               NodeList<Edge> edgeGroup = this.getEdgeGroup(groupEdge);
               if (flag != 0) {
                  return;
               }

               if (edgeGroup.size() > 1) {
                  Buffer buffer = edgeGroup.cursor();
                  Node offset = this.getGroupContents(groupEdge.target()).first();
                  Node neighbor0 = ((Edge)buffer.current()).opposite(offset);
                  buffer.next();

                  // chain consecutive neighbors with temporary edges where none exist
                  do {
                     if (!buffer.ok()) {
                        break;
                     }

                     Node neighbor = ((Edge)buffer.current()).opposite(offset);
                     orgEdge = neighbor0.getEdgeTo(neighbor);
                     if (flag != 0) {
                        continue chain;
                     }

                     if (orgEdge == null) {
                        Edge isolatedEdge = this.getGraph().createEdge(neighbor0, neighbor, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
                        this.extraEdges.put(isolatedEdge, Boolean.TRUE);
                     }

                     // Each neighbour is linked only to the next one, so the added edges form a
                     // path rather than joining every pair.
                     neighbor0 = neighbor;
                     buffer.next();
                  } while(flag == 0);
               }

               if (flag != 0) {
                  break edges;
               }

               break;
            }
         }
      }

      this.nodeSorter.rebuild(this.groupOf);
   }

   /**
    * Deletes from the original graph each edge marked in extraEdges, which are the edges
    * addIsolatedEdges created.
    */
   private void removeExtraEdgesNoop() {
      int flag = BccFlags.value;

      for(Edge e : this.getGraph().edges()) {
         if (this.extraEdges.containsKey(e)) {
            this.getGraph().removeEdge(e);
         }

         if (flag != 0) {
            break;
         }
      }
   }

   /**
    * Needs extraEdges and visitedNodes, so buildGroups must have run first; afterwards the groupOf
    * and visitedNodes maps on the original graph are disposed.
    */
   final void commit() {
      this.removeExtraEdgesNoop();
      this.getGraph().disposeNodeMap(this.groupOf);
      this.getGraph().disposeNodeMap(this.visitedNodes);
   }

   /**
    * best starts at -1, so the first group qualifies even when empty. The strict comparison keeps
    * the earliest group on a tie, and with no group nodes the root stays null.
    */
   private void chooseRoot() {
      int flag = BccFlags.value;
      int best = -1;
      Node root = null;
      Iterator iterator = this.getWorkingGraph().nodes().iterator();
      Node chosen;

      // the group with the most members becomes the root
      while(true) {
         if (iterator.hasNext()) {
            Node n = (Node)iterator.next();
            chosen = n;
            if (flag != 0) {
               break;
            }

            if (this.getGroupContents(chosen).size() > best) {
               root = n;
               best = this.getGroupContents(n).size();
            }

            if (flag == 0) {
               continue;
            }
         }

         chosen = root;
         break;
      }

      this.setRootNode(chosen);
   }

   final Node getRootNode() {
      return this.rootNode;
   }

   private final void setRootNode(Node rootNode) {
      this.rootNode = rootNode;
   }

   /**
    * Runs last in buildGroups, after all working edges exist, and roots the working graph at the
    * chosen group through GraphUtil.rootAt.
    */
   private void initRoot() {
      this.chooseRoot();
      GraphUtil.rootAt(this.getWorkingGraph(), this.getRootNode());
   }

   /**
    * This method and the three below forward to nodeSorter, which exists only after buildGroups;
    * calling any of them earlier throws a NullPointerException.
    */
   final void sortNodes() {
      this.nodeSorter.addAllNodes();
   }

   final void sortEdges() {
      this.nodeSorter.clear();
   }

   final void insertNode(Node groupNode) {
      this.nodeSorter.removeKey(groupNode);
   }

   final void removeNode(Node node) {
      this.nodeSorter.addKey(node);
   }

   /**
    * Returns null for a node that no grouping step placed in a group.
    */
   final Node getGroupOf(Node node) {
      return this.groupOf.get2(node);
   }
}
