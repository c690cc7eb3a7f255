/*
 * Holds seven graph clustering strategies, each a fixed chain of EdgeAcceptor wrappers around a
 * core algorithm, and hands them out through allAlgorithms. Each core class has two accept
 * overloads: the SearchConfig one decides whether the strategy applies, and the Graph one runs it
 * and fills newIds with ClusterStatistics entries. In most of them, graph nodes become leaves
 * under inner cluster entries that hang from one root. The shared helpers isEligible and
 * hasZeroWeights drive most of the applicability tests. WrappingAlgorithm and
 * PriorityBasedAlgorithm pass a node filter to each other through graph data keys, which are put
 * before the inner call and removed after it.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.Dendrogram;
import com.syvoto.ylafc.graph2.DistanceMetric;
import com.syvoto.ylafc.graph2.LinkageType;
import com.syvoto.ylafc.graph2.SimilarityKind;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.KeyValueSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@Deprecated
@ApiMarker
public final class ClusteringAlgorithms {
   private ClusteringAlgorithms() {
   }

   @Deprecated
   @ApiMarker
   public static List<EdgeAcceptor> allAlgorithms() {
      // A new list is built on each call, so callers may change it without touching the shared
      // static instances; the order of adds is the order callers see.
      List<EdgeAcceptor> algorithms = new ArrayList();
      algorithms.add(priorityBasedRanked);
      algorithms.add(louvainModularity);
      algorithms.add(priorityBased);
      algorithms.add(labelPropagation);
      algorithms.add(edgeBetweenness);
      algorithms.add(hierarchicalClustering);
      algorithms.add(kMeansClustering);
      return algorithms;
   }

   /**
    * Treats a missing map and edges whose value is null or 0.0 alike. For example, values {null,
    * 0.0, 0.0} give true, and one 0.3 gives false at once. With no edges the loop never runs and
    * the result is true.
    */
   static boolean hasZeroWeights(Graph graph, Cache<Edge, Double> weights) {
      // The abort flag is copied once on entry, so a change to Intersections.abortFlag during the
      // loop is not seen; the same pattern recurs in every method below.
      boolean abortFlag = Intersections.abortFlag;
      if (weights == null) {
         return true;
      } else {
         for(Edge edge : graph.edges()) {
            Double w = weights.get(edge);
            if (w != null && w != 0.0) {
               return false;
            }

            // On abort the loop ends early and the method falls through to true, even though edges
            // after that point were never checked.
            if (abortFlag) {
               break;
            }
         }

         return true;
      }
   }

   /**
    * STRUCTURAL similarity is never eligible whatever the graph, and otherwise only undirected
    * graphs are; many accept(SearchConfig) methods below test the negation.
    */
   static boolean isEligible(SearchConfig config) {
      return config.getKind() == SimilarityKind.STRUCTURAL ? false : !config.getGraph().isDirected();
   }

   /**
    * The two outermost wrappers are the same in all seven chains. This one uses mode 0, so it runs
    * only when config.isActive() is true and its filter comes from biconnected-component counts.
    */
   static final EdgeAcceptor priorityBased = new RecursiveGroupAggregation(new SeparateTypeAggregation(new UniformClustering(new WrappingAlgorithm(new PriorityBasedAlgorithm(), (byte)0)), true));
   /**
    * Mode 1 runs without the isActive check and takes the five highest-ranked nodes as its filter;
    * FilterWrapper and ReplaceInnerOrigNodes sit around it in addition.
    */
   static final EdgeAcceptor priorityBasedRanked = new RecursiveGroupAggregation(new SeparateTypeAggregation(new ReplaceInnerOrigNodes(new UniformClustering(new WrappingAlgorithm(new FilterWrapper(new PriorityBasedAlgorithm()), (byte)1))), true));
   static final EdgeAcceptor louvainModularity = new RecursiveGroupAggregation(new SeparateTypeAggregation(new UniformClustering(new PartlySeparateTypeAggregation(new FilterWrapper(new LouvainModularityAlgorithm())))));
   static final EdgeAcceptor labelPropagation = new RecursiveGroupAggregation(new SeparateTypeAggregation(new UniformClustering(new PartlySeparateTypeAggregation(new FilterWrapper(new LabelPropagationAlgorithm())))));
   static final EdgeAcceptor edgeBetweenness = new RecursiveGroupAggregation(new SeparateTypeAggregation(new UniformClustering(new PartlySeparateTypeAggregation(new FilterWrapper(new EdgeBetweennessAlgorithm())))));
   /**
    * Unlike the Louvain, label and betweenness chains, this one has no FilterWrapper.
    */
   static final EdgeAcceptor hierarchicalClustering = new RecursiveGroupAggregation(new SeparateTypeAggregation(new UniformClustering(new PartlySeparateTypeAggregation(new HierarchicalClusteringAlgorithm()))));
   /**
    * ReplaceInnerOrigNodes takes the place that FilterWrapper holds in the Louvain, label and
    * betweenness chains.
    */
   static final EdgeAcceptor kMeansClustering = new RecursiveGroupAggregation(new SeparateTypeAggregation(new UniformClustering(new PartlySeparateTypeAggregation(new ReplaceInnerOrigNodes(new KMeansClusteringAlgorithm())))));

   /**
    * Picks a set of seed nodes, publishes it as a node filter under two graph data keys, runs the
    * wrapped acceptor, and removes the keys again.
    */
   private static class WrappingAlgorithm implements EdgeAcceptor {
      static final byte MODE_DEFAULT = 0;
      static final byte MODE_PRIORITY = 1;
      private static final double clusterSizeLimit = 5.0;

      WrappingAlgorithm(EdgeAcceptor acceptor, byte mode) {
         // Only the two MODE_ constants are accepted; any other byte fails fast here instead of
         // falling into the default branch of accept.
         if (mode != 1 && mode != 0) {
            throw new IllegalArgumentException();
         } else {
            this.delegate = acceptor;
            this.mode = mode;
         }
      }

      @Override
      public final boolean accept(SearchConfig config) {
         // In mode 1 the delegate's own test always decides, while in mode 0 an inactive config is
         // rejected first.
         return this.mode != 0 || config.isActive() ? this.delegate.accept(config) : false;
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         boolean abortFlag = Intersections.abortFlag;
         try {
            Cache<Node, Boolean> oldFilter = null;
            // A precomputed top-level node map is reused only when config.isEnabled() is true;
            // otherwise a filter is derived from the graph itself.
            if (!config.isEnabled() || graph.data().get(LayoutDataKeys.layoutGraphAggregationTopLevelNodes) == null) {
               switch (this.mode) {
                  case 1:
                     // Mode 1 ranks nodes by a weighted measure that uses node weights, edge
                     // weights and edge directedness values, then keeps the top of the ranking.
                     Cache<Node, Double> measures = graph.createMap(Double.class, 0.0);
                     Cache<Edge, Double> labels = (Cache)graph.data().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
                     Cache<Edge, Double> weights = (Cache)graph.data().get(LayoutDataKeys.layoutGraphAggregationEdgeWeight);
                     GraphMeasures.runWeightedLayout(graph, measures, null, graph.data().get(LayoutDataKeys.layoutGraphAggregationNodeWeight), weights, labels, 0.85, 0.001);
                     Node[] nodes = graph.nodeArray();
                     // highest measure first
                     ArrayUtil.sort(nodes, (o1, o2) -> -Comparators.compareDoubles(measures.get(o1), measures.get(o2)));
                     // Releasing the measure map is only valid here because the sort, the only
                     // user of its comparator, has already finished.
                     graph.releaseMap(measures);
                     Cache<Node, Boolean> topFilter = ValueMaps.forNodes(Boolean.class, false);

                     // Marks at most five nodes. A graph of three nodes marks all three, and every
                     // other node keeps the map default of false.
                     for(int i = 0; i < 5.0 && i < nodes.length; ++i) {
                        topFilter.set(nodes[i], true);
                        if (abortFlag) {
                           break;
                        }
                     }

                     oldFilter = topFilter;
                     break;
                  default:
                     // Mode 0 writes a per-node index from the biconnected count, whose return
                     // value bounds those indices for groupNodesByKey.
                     Cache<Node, Integer> indicesMap = graph.createMap(Integer.class, 0);
                     int cc = BiconnectedComponents.countBiconnected(graph, indicesMap);
                     HashSet<Node> set = CollectionUtils.toSet(groupNodesByKey(graph, indicesMap, cc));
                     // The filter is a view over the HashSet, so it answers true only for members
                     // of the collected group and false for every other node.
                     oldFilter = Cache.fromFunction(set::contains, (KeyValueSink)null);
                     graph.releaseMap(indicesMap);
               }
            } else {
               // The top-level map is used unchanged as the filter, without any size cap.
               oldFilter = (Cache)graph.data().get(LayoutDataKeys.layoutGraphAggregationTopLevelNodes);
            }

            // The same filter goes under both keys, because FilterWrapper and
            // PriorityBasedAlgorithm each read their own key.
            graph.data().put(Boolean.class, FilterWrapper.FILTER_KEY, oldFilter);
            graph.data().put(Boolean.class, PriorityBasedAlgorithm.booleanKey, oldFilter);
            // Both keys are removed straight after the delegate returns, so later algorithms on
            // the same graph do not see a stale filter.
            boolean success = this.delegate.accept(graph, newIds, config);
            graph.data().remove(PriorityBasedAlgorithm.booleanKey);
            graph.data().remove(FilterWrapper.FILTER_KEY);
            if (success) {
               return true;
            } else {
               return false;
            }
         } catch (RuntimeException ex) {
            // Any runtime failure, including one thrown by the delegate, is reported as false
            // instead of being passed on.
            return false;
         }
      }

      // Collects the nodes of the highest keys until at least five nodes are gathered.
      private static NodeList<Node> groupNodesByKey(Graph graph, Cache<Node, Integer> keys, int max) {
         boolean abortFlag = Intersections.abortFlag;
         // Every key in the map must lie in 0..max, or the bucket index goes out of range.
         NodeList<Node>[] keySets = new NodeList[max + 1];

         for(Node node : graph.nodes()) {
            int key = keys.get(node);
            if (keySets[key] == null) {
               keySets[key] = new NodeList();
            }

            keySets[key].add(node);
            if (abortFlag) {
               break;
            }
         }

         NodeList<Node> group = new NodeList();
         int i = max;

         // Key 0 is never collected because the loop stops above it. Whole buckets are added, so
         // with max 3, a bucket of 2 at key 3 and a bucket of 4 at key 2 give 6 nodes.
         while(i > 0 && group.size() < 5.0) {
            if (keySets[i] != null) {
               group.appendAll(keySets[i]);
            }

            --i;
            if (abortFlag) {
               break;
            }
         }

         return group;
      }

      @Override
      public String toString() {
         return "PriorityBasedAlgorithm{}";
      }

      private final EdgeAcceptor delegate;
      /**
       * The constructor always overwrites this default with a validated mode.
       */
      private byte mode = 0;
   }

   /**
    * Core of both priority chains: it forwards the filter set by WrappingAlgorithm, together with
    * newIds, to a PriorityRun through graph data keys.
    */
   private static class PriorityBasedAlgorithm implements EdgeAcceptor {
      @Override
      public final boolean accept(SearchConfig config) {
         // Applies exactly where the shared eligibility test fails, that is, for STRUCTURAL
         // similarity or directed graphs.
         return !isEligible(config);
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         try {
            // Reads the filter that WrappingAlgorithm put under booleanKey; if that key is absent,
            // null is forwarded as the flag.
            Cache<Node, Boolean> flag = (Cache)graph.data().get(booleanKey);
            // PriorityRun reads its inputs from graph data instead of parameters, so both keys
            // must be in place before apply and are cleared after it.
            graph.data().put(Boolean.class, PriorityRun.FLAG_KEY, flag);
            graph.data().put(ClusterStatistics.class, PriorityRun.VALUE_KEY, newIds);
            PriorityRun run = new PriorityRun();
            run.setFlag(false);
            run.setLimit(config.getLimit());
            run.setThreshold(config.getThreshold());
            run.apply(graph);
            graph.data().remove(PriorityRun.FLAG_KEY);
            graph.data().remove(PriorityRun.VALUE_KEY);
            return true;
         } catch (RuntimeException ex) {
            return false;
         }
      }

      @Override
      public String toString() {
         return "PriorityBasedAlgorithm{}";
      }

      /**
       * WrappingAlgorithm writes the filter under this key, and it equals
       * LayoutDataKeys.priorityNodes.
       */
      static final TypedKey<Boolean> booleanKey;

      static {
         booleanKey = LayoutDataKeys.priorityNodes;
      }
   }

   private static class LabelPropagationAlgorithm implements EdgeAcceptor {
      @Override
      public final boolean accept(SearchConfig config) {
         Graph graph = config.getGraph();
         Cache<Edge, Double> labels = (Cache)graph.data().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
         // Rejected when enabled; otherwise it needs an ineligible config and no nonzero edge
         // directedness value.
         return config.isEnabled() ? false : !isEligible(config) && ClusteringAlgorithms.hasZeroWeights(graph, labels);
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         boolean abortFlag = Intersections.abortFlag;
         try {
            Cache<Node, Integer> labels = graph.createMap(Integer.class, 0);
            // Node and edge weights from graph data feed the propagation; the returned count sizes
            // the group array.
            int cc = Centrality.labelPropagation(graph, labels, null, graph.data().get(LayoutDataKeys.layoutGraphAggregationNodeWeight), graph.data().get(LayoutDataKeys.layoutGraphAggregationEdgeWeight), (Cache)null);
            NodeList<Node>[] groups = this.groupByLabel(graph, labels, cc);
            graph.releaseMap(labels);
            // Builds a three-level tree: one root, one inner entry per label group, and a leaf
            // entry for each grouped node.
            ClusterStatistics root = new ClusterStatistics((ClusterStatistics)null, true);

            for(NodeList<Node> group : groups) {
               ClusterStatistics current = new ClusterStatistics(root, true);
               if (abortFlag) {
                  break;
               }

               Iterator iterator = group.iterator();

               while(iterator.hasNext()) {
                  Node n = (Node)iterator.next();
                  newIds.set(n, new ClusterStatistics(current, false));
                  if (abortFlag) {
                     break;
                  }
               }

               if (abortFlag) {
                  break;
               }
            }

            return true;
         } catch (RuntimeException ex) {
            return false;
         }
      }

      @Override
      public String toString() {
         return "LabelPropagationAlgorithm{}";
      }

      /**
       * Maps raw labels to dense slots in order of first appearance. Labels 7, 3, 7 give slot 0 =
       * {n1, n3} and slot 1 = {n2}.
       */
      private NodeList<Node>[] groupByLabel(Graph graph, Cache<Node, Integer> groups, int max) {
         boolean abortFlag = Intersections.abortFlag;
         // The array has length max, so it holds at most max distinct labels; any slot past the
         // number of distinct labels stays null.
         NodeList<Node>[] nodes = new NodeList[max];
         int index = 0;
         HashMap<Integer, Integer> labels = new HashMap();

         for(Node node : graph.nodes()) {
            int label = groups.get(node);
            // Nodes labelled -1 are left out of every group and so receive no entry in newIds.
            if (label != -1) {
               if (!labels.containsKey(label)) {
                  labels.put(label, index);
                  nodes[index++] = new NodeList();
               }

               nodes[labels.get(label)].add(node);
            }

            if (abortFlag) {
               break;
            }
         }

         return nodes;
      }
   }

   /**
    * Builds a full dendrogram over node positions and copies its shape into newIds, one
    * ClusterStatistics per tree node.
    */
   private static class HierarchicalClusteringAlgorithm implements EdgeAcceptor {
      @Override
      public final boolean accept(SearchConfig config) {
         Graph graph = config.getGraph();
         if (!config.isHierarchical()) {
            return false;
         } else if (graph.nodes().size() > 200) {
            return false;
         } else if (!ClusteringAlgorithms.isEligible(config)) {
            return false;
         } else {
            // When enabled with a top-level node map present, the work is left to other
            // strategies.
            Cache<Node, Boolean> flag = (Cache)graph.data().get(LayoutDataKeys.layoutGraphAggregationTopLevelNodes);
            return !config.isEnabled() || flag == null;
         }
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         boolean abortFlag = Intersections.abortFlag;
         try {
            // A single node becomes a lone leaf entry with no parent, without building a tree.
            if (graph.nodes().size() == 1) {
               ClusterStatistics cs = new ClusterStatistics((ClusterStatistics)null, false);
               newIds.set(graph.nodes().first(), cs);
               return true;
            } else {
               // Average linkage over the distance between the two nodes' layout positions.
               Dendrogram tree = com.syvoto.ylafc.algorithms.Clustering.hierarchicalClustering(graph, (a, b) -> Point.distance(a.layout().position(), b.layout().position()), LinkageType.AVERAGE);
               // Links each dendrogram cluster to its statistics entry, so a child can find its
               // parent's entry when the child is dequeued.
               Cache<Dendrogram.Cluster, ClusterStatistics> dict = ValueMaps.forObjects(ClusterStatistics.class, (ClusterStatistics)null);
               Dendrogram.Cluster root = tree.root();
               dict.set(root, new ClusterStatistics((ClusterStatistics)null, true));
               NodeList<Dendrogram.Cluster> queue = new NodeList(root);

               // Walks the tree from the root. A child is added to the queue only after its
               // parent's entry exists, so every lookup on dequeue finds a value.
               while(queue.count != 0) {
                  Dendrogram.Cluster src = queue.poll();
                  ClusterStatistics srs = dict.get(src);
                  // Abort returns true with only the part of the tree walked so far copied into
                  // newIds.
                  if (abortFlag) {
                     return true;
                  }

                  Iterator iterator = tree.children(src).iterator();

                  while(iterator.hasNext()) {
                     Dendrogram.Cluster tgt = (Dendrogram.Cluster)iterator.next();
                     Node ctgt = tree.originalNode(tgt);
                     if (abortFlag) {
                        break;
                     }

                     // tree nodes without an original node are inner clusters
                     ClusterStatistics trs = new ClusterStatistics(srs, ctgt == null);
                     dict.set(tgt, trs);
                     queue.add(tgt);
                     // Only dendrogram leaves carry a graph node; inner clusters exist only in the
                     // dict and as parents.
                     if (ctgt != null) {
                        newIds.set(ctgt, trs);
                     }

                     if (abortFlag) {
                        break;
                     }
                  }

                  if (abortFlag) {
                     return true;
                  }
               }

               return true;
            }
         } catch (RuntimeException ex) {
            return false;
         }
      }

      @Override
      public String toString() {
         return "HierarchicalClusteringAlgorithm{}";
      }
   }

   /**
    * Groups nodes by k-means on layout positions, and when top-level nodes are flagged, attaches
    * the other nodes to their nearest flagged node.
    */
   private static class KMeansClusteringAlgorithm implements EdgeAcceptor {
      @Override
      public final boolean accept(SearchConfig config) {
         // Unlike the label, Louvain and betweenness cores, this one accepts exactly the eligible
         // configs.
         return ClusteringAlgorithms.isEligible(config);
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         boolean abortFlag = Intersections.abortFlag;

         try {
            // An empty graph succeeds without writing anything to newIds.
            if (graph.nodes().size() == 0) {
               return true;
            } else if (graph.nodes().size() == 1) {
               ClusterStatistics cs = new ClusterStatistics((ClusterStatistics)null, false);
               newIds.set(graph.nodes().first(), cs);
               return true;
            } else {
               Cache<Node, Integer> labels = graph.createMap(Integer.class, 0);
               // The cluster count is capped at 10 even when config.getLimit() is larger. A limit
               // of 20 gives k = 10, while the size test below still uses 20.
               int limit = Math.min(config.getLimit(), 10);
               // Positions are read live from each node's layout instead of being copied into a
               // map.
               Cache<Node, Point> positions = Cache.fromFunction((n) -> {
                  return n.layout().position();
               }, (KeyValueSink<Node, Point>)null);
               // The returned count cc bounds the labels, which must lie in 0..cc-1 for the stats
               // array and splitByIndex.
               int cc = com.syvoto.ylafc.algorithms.Clustering.kMeansClustering(graph, labels, positions, DistanceMetric.EUCLIDEAN, limit, 100, (Point[])null);
               ClusterStatistics root = new ClusterStatistics((ClusterStatistics)null, true);
               Cache<Node, Boolean> flag = (Cache)graph.data().get(LayoutDataKeys.layoutGraphAggregationTopLevelNodes);
               // This branch is used only when enabled with a top-level map; if no node is
               // flagged, control falls through to the plain k-means tree below.
               if (config.isEnabled() && flag != null) {
                  NodeList<Node> clusters = new NodeList();
                  NodeList<Node> others = new NodeList();

                  for(Node node : graph.nodes()) {
                     if (flag.get(node)) {
                        clusters.add(node);
                     } else {
                        others.add(node);
                     }

                     if (abortFlag) {
                        break;
                     }
                  }

                  // Flagged nodes become direct children of the root and then act as anchors for
                  // the unflagged nodes.
                  if (clusters.count != 0) {
                     for(Node node : clusters) {
                        newIds.set(node, new ClusterStatistics(root, false));
                        if (abortFlag) {
                           break;
                        }
                     }

                     if (others.count == 0) {
                        graph.releaseMap(labels);
                        return true;
                     }

                     // assigns every unflagged node to its nearest flagged node
                     Cache<Node, NodeList<Node>> requeue = graph.createMap(NodeList.class, null);

                     // The clusters list is not empty here, so findNearest always has a candidate.
                     for(Node node : others) {
                        Node nst = this.findNearest(node, clusters, positions);
                        NodeList<Node> ch = (NodeList)requeue.get(nst);
                        if (abortFlag) {
                           break;
                        }

                        if (ch == null) {
                           ch = new NodeList();
                           requeue.set(nst, ch);
                        }

                        ((NodeList)ch).add(node);
                     }

                     for(Node node : clusters) {
                        NodeList<Node> arr = (NodeList)requeue.get(node);
                        // The abort path releases both scratch maps before returning, like the
                        // normal exit.
                        if (abortFlag) {
                           graph.releaseMap(requeue);
                           graph.releaseMap(labels);
                           return true;
                        }

                        if (arr == null) {
                           if (abortFlag) {
                              break;
                           }
                        } else {
                           ClusterStatistics srs = newIds.get(node);
                           // Up to getLimit() attached nodes hang directly under the anchor's
                           // entry; larger sets are split by their k-means labels.
                           if (arr.size() <= config.getLimit()) {
                              for(Node n : arr) {
                                 newIds.set(n, new ClusterStatistics(srs, false));
                                 if (abortFlag) {
                                    break;
                                 }
                              }

                              continue;
                           }

                           // For example, with limit 4 and six attached nodes labelled 0, 0, 1, 2,
                           // 1, 0, this gives three sub-lists of 3, 2 and 1 nodes, in first-seen
                           // label order.
                           NodeList<Node>[] subClusters = this.splitByIndex(arr, labels, cc);
                           int i = 0;

                           while(i < subClusters.length) {
                              // Each sub-list gets its own inner entry under the anchor, and its
                              // nodes become leaves beneath that entry.
                              ClusterStatistics ss = new ClusterStatistics(srs, true);

                              for(Node nd : subClusters[i]) {
                                 newIds.set(nd, new ClusterStatistics(ss, false));
                                 if (abortFlag) {
                                    break;
                                 }
                              }

                              ++i;
                              if (abortFlag) {
                                 break;
                              }
                           }

                           if (abortFlag) {
                              break;
                           }
                        }
                     }

                     graph.releaseMap(requeue);
                     graph.releaseMap(labels);
                     return true;
                  }
               }

               // Plain case: one inner entry per k-means cluster under the root, with each node as
               // a leaf under the entry for its label.
               ClusterStatistics[] stats = new ClusterStatistics[cc];

               for(int i = 0; i < cc; ++i) {
                  stats[i] = new ClusterStatistics(root, true);
                  if (abortFlag) {
                     break;
                  }
               }

               for(Node n : graph.nodes()) {
                  ClusterStatistics st = stats[labels.get(n)];
                  newIds.set(n, new ClusterStatistics(st, false));
                  if (abortFlag) {
                     break;
                  }
               }

               graph.releaseMap(labels);
               return true;
            }
         } catch (RuntimeException ex) {
            return false;
         }
      }

      /**
       * Buckets the collection by label and returns only the non-empty buckets, in the order their
       * labels first appear.
       */
      private NodeList<Node>[] splitByIndex(NodeList<Node> collection, Cache<Node, Integer> indices, int maxIndex) {
         boolean abortFlag = Intersections.abortFlag;
         // Indexed by label, so every label must be below maxIndex.
         NodeList<Node>[] array = new NodeList[maxIndex];
         // Keeps first-seen order, since the array alone would leave gaps for labels that never
         // occur.
         NodeList<NodeList<Node>> list = new NodeList();
         Iterator iterator = collection.iterator();

         do {
            if (!iterator.hasNext()) {
               return (NodeList[])CollectionUtils2.toArray(NodeList.class, list);
            }

            Node n = (Node)iterator.next();
            int label = indices.get(n);
            if (array[label] == null) {
               array[label] = new NodeList();
               list.add(array[label]);
            }

            array[label].add(n);
         } while(!abortFlag);

         return (NodeList[])CollectionUtils2.toArray(NodeList.class, list);
      }

      /**
       * Linear scan over the candidate nodes. A strict less-than keeps the first of equally
       * distant candidates, and on abort the current candidate is returned.
       */
      private Node findNearest(Node node, NodeList<Node> centroids, Cache<Node, Point> positions) {
         boolean abortFlag = Intersections.abortFlag;
         Point pt = positions.get(node);
         Node nst = null;
         double distance = Double.MAX_VALUE;

         for(Node nd : centroids) {
            if (abortFlag) {
               return nd;
            }

            Point pn = positions.get(nd);
            double dx = Point.distance(pt, pn);
            if (dx < distance) {
               nst = nd;
               distance = dx;
            }

            if (abortFlag) {
               break;
            }
         }

         return nst;
      }

      @Override
      public String toString() {
         return "KMeansClusteringAlgorithm{}";
      }
   }

   /**
    * Clusters by edge betweenness and writes a flat two-level tree: the root, one inner entry per
    * group, and the nodes as leaves.
    */
   private static class EdgeBetweennessAlgorithm implements EdgeAcceptor {
      @Override
      public final boolean accept(SearchConfig config) {
         try {
            if (config.isEnabled()) {
               return false;
            } else {
               // Applies only when not enabled, for ineligible configs, and when the graph has
               // fewer than 500 edges.
               return ClusteringAlgorithms.isEligible(config) ? false : config.getGraph().edges().size() < 500;
            }
         } catch (RuntimeException ex) {
            throw ex;
         }
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         boolean abortFlag = Intersections.abortFlag;

         try {
            Cache<Node, Integer> groups = graph.createMap(Integer.class, 0);
            Cache<Edge, Double> labels = (Cache)graph.data().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
            // Any nonzero edge directedness value turns the boolean argument on for the clustering
            // call.
            boolean flag = !ClusteringAlgorithms.hasZeroWeights(graph, labels);
            int cc = com.syvoto.ylafc.algorithms.Clustering.edgeBetweennessClustering(graph, groups, flag, 0, graph.nodes().size(), null);
            ClusterStatistics root = new ClusterStatistics((ClusterStatistics)null, true);
            // Group numbers written into groups must lie in 0..cc-1 to index this array.
            ClusterStatistics[] stats = new ClusterStatistics[cc];

            for(int i = 0; i < cc; ++i) {
               stats[i] = new ClusterStatistics(root, true);
               if (abortFlag) {
                  break;
               }
            }

            for(Node n : graph.nodes()) {
               ClusterStatistics st = stats[groups.get(n)];
               newIds.set(n, new ClusterStatistics(st, false));
               if (abortFlag) {
                  break;
               }
            }

            graph.releaseMap(groups);
            return true;
         } catch (RuntimeException ex) {
            return false;
         }
      }

      @Override
      public String toString() {
         return "EdgeBetweennessAlgorithm{}";
      }
   }

   /**
    * Hands clustering to a LayoutSolver with edge weights from graph data and gives it newIds
    * directly, so no hierarchy is built in this class.
    */
   private static class LouvainModularityAlgorithm implements EdgeAcceptor {
      @Override
      public final boolean accept(SearchConfig config) {
         try {
            // Rejected when enabled; otherwise it applies to configs that fail the shared
            // eligibility test.
            return config.isEnabled() ? false : !ClusteringAlgorithms.isEligible(config);
         } catch (RuntimeException ex) {
            throw ex;
         }
      }

      @Override
      public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> newIds, SearchConfig config) {
         try {
            Cache<Node, Integer> indices = graph.createMap(Integer.class, 0);
            Cache<Edge, Double> weights = (Cache)graph.data().get(LayoutDataKeys.layoutGraphAggregationEdgeWeight);
            LayoutSolver solver = new LayoutSolver();
            // The indices map is scratch space passed to the solver and is released right after it
            // returns.
            solver.assignRanks(graph, indices, weights, newIds);
            graph.releaseMap(indices);
            return true;
         } catch (RuntimeException ex) {
            return false;
         }
      }

      @Override
      public String toString() {
         return "LouvainModularityAlgorithm{}";
      }
   }
}
