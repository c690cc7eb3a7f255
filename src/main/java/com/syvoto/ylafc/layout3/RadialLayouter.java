/*
 * Arranges the graph's nodes on two concentric rings: a chosen set on an inner ring, with the rest
 * pushed outward by a force-driven LayoutEngine, and each ring's members finally placed by the
 * inherited circular layout. Both layoutNodes overloads build the engine with per-step size and
 * weight updates. They then pick the inner-ring nodes in one of three ways: by ranking the given
 * order (assignRanks), by compacting and group placement (layoutCircularSpread), or by distance
 * statistics around a splitter centre (layoutBetweenGroups). Finally they call layoutOuterRing.
 * The fixedNodes map is shared state marking nodes already assigned to a ring; the nested layout
 * steps read it. resultNodes() holds the current ring list, and each phase rewrites it.
 */
package com.syvoto.ylafc.layout3;

import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.NodeSpacer;
import com.syvoto.ylafc.layout2.ValueEnum;
import com.syvoto.ylafc.bcc.ConfigC;
import com.syvoto.ylafc.layout2.bcc.ConfigElement;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * The RadialLayouter places a number of nodes on an inner ring and arranges the remaining nodes
 * on an outer ring around it.
 */
@Deprecated
@ApiMarker
public class RadialLayouter extends ConfigC
{
   /**
    * Caps the ring-widening passes at the end of layoutOuterRing, so the outer ring grows by at
    * most five times its step.
    */
   private static final int ITERATION_LIMIT = 5;

   /**
    * When the graph's data map holds a list under this key, saveLayoutBounds copies the final ring
    * nodes into it.
    */
   static final NamedKey<NodeList<Node>> LAYOUT_KEY = LayoutDataKeys.RADIAL_NODES;
   /** The splitter that orders the ring nodes of a grouped layout around the groups' centre. */
   private static final ConfigElement GROUP_KEY = new Splitter();

   /* describes which nodes are fixed and which are not yet placed */
   private ValueMap2<Node, Boolean> fixedNodes;
   /**
    * Per-node displacement lengths that AnchorSpringLayout records during the inner-ring phase and
    * NodePusher averages to decide whether to widen the ring; layoutInnerRing creates it with
    * default 0.0 on each call.
    */
   private ValueMap2<Node, Double> nodeWeights;

   /**
    * Optional list of nodes that are placed on the inner ring.
    * @see #setSelectedNodes
    */
   private NodeList<Node> selectedNodes;
   /**
    * Ring spring currently acting in the engine; NodePusher changes its radius, and
    * layoutOuterRing replaces it with a new SpringDisplacer, so the field refers to whichever
    * spring was created last.
    */
   private SpringDisplacer pathLayout;
   /**
    * Total node count captured at the start of a layout; addBridgeNodes stops inserting once the
    * ring list reaches it.
    */
   private int nodeCount;
   /**
    * Radius that fits the inherited circumference, or the requested radius if larger;
    * layoutOuterRing shrinks incremental layouts back to it.
    */
   private double circleRadius;
   /**
    * Working node order; assignRanks measures neighbour gaps by position in this list, and
    * layoutBetweenGroups replaces it with the splitter's order.
    */
   private NodeList<Node> sortedNodes;
   /**
    * When set, the inner ring comes from layoutCircularSpread instead of rank selection.
    */
   private boolean compact;


   /**
    * Indicates whether the compact placement is used.
    * @return <code>true</code> if the compact placement is used
    * @see #setCompact
    */
   public final boolean isCompact()
   {
      return compact;
   }

   /**
    * Specifies whether the compact placement should be used.
    * @param compact   <code>true</code> if the compact placement should be used
    * @see #isCompact()
    */
   public final void setCompact(boolean compact)
   {
      this.compact = compact;
   }

   /**
    * Specifies the nodes that should be layouted on the inner circular ring.
    * @param nodes the nodes to be placed on the inner circular ring
    */
   public final void setSelectedNodes(NodeList<Node> nodes)
   {
      // Kept as given; in the first layoutNodes its size is a lower bound on the inner-ring count,
      // and assignRanks and layoutBetweenGroups mark these nodes fixed before anything else.
      selectedNodes = nodes;
   }


   /**
    * Sets the maximum time that is spent to animate the layout of the nodes.
    * @param engine    the layout engine which takes care of the animations
    * @param duration The maximum duration of the animation
    */
   public final void setAnimationDuration(LayoutEngine engine, @Nonnull Duration duration)
   {
      ((PrepareStage) engine.getCurrentData()).setDuration(duration);
   }


   /**
    * Layouts the nodes in the given order on a circle shape.
    * @param nodeOrder   the list of nodes to be placed on the circle
    * @param radius the desired radius
    * @return the resulting radius
    */
   @Deprecated
   @ApiMarker
   @Override
   public double layoutNodes(NodeList<Node> nodeOrder, double radius)
   {
      // circumference() / 2π turns the inherited circumference into a radius, e.g. 628 gives 100,
      // so a requested 80 becomes 100.
      initNodes(nodeOrder);
      circleRadius = Math.max(circumference() / (2 * Math.PI), radius);

      // A null selection becomes an empty list so the size() call below works.
      if (selectedNodes == null)
      {
         selectedNodes = new NodeList<Node>();
      }

      Graph graph = graph();
      // Inner-ring count is about 4·(√n − 1) + 1, truncated: 25 nodes give 17, and 10 nodes give
      // 9.649, which becomes 9; a larger selection wins.
      int required_nodes = Math.max(selectedNodes.size(), (int)(4 * (Math.sqrt(graph.nodes().size()) - 1) + 1));
      nodeCount = graph.nodes().size();
      sortedNodes = new NodeList<Node>(nodeOrder);

      // Falls back to a single circle for 8 nodes or fewer, or when the required inner count
      // exceeds the node count, e.g. 5 selected nodes in a 9-node graph still pass because 9 > 4.
      if (graph.nodes().size() > 8 && graph.nodes().size() > required_nodes - 1)
      {
         // Every node starts unassigned (false); the ring phases set entries to true as nodes join
         // a ring.
         fixedNodes = graph.createNodeMap(Boolean.class, false);
         LayoutEngine engine = new LayoutEngine(false);
         SliderSettings force_settings = new SliderSettings();
         engine.addStage(force_settings);
         engine.setIncremental(true);

         // The animation duration grows with the number of nodes that are not yet placed.
         long duration = Math.max((long) (1000 * Math.pow(graph.nodes().size() - resultNodes().size(), 0.75)), 500);
         // Duration from the line above: 16 nodes not yet in resultNodes() give 1000·16^0.75 =
         // 8000 ms, and none give the 500 ms floor.
         PrepareStage animation = new PrepareStage();
         animation.setDuration(DurationUtils.fromMillis(duration));
         animation.setDamping(0.05);
         animation.setThreshold(0.03);
         engine.addStage(animation);

         // Before each engine step, each node's force radius is synced to its box and each ring
         // node's force weight is reset to 1.
         engine.addLayoutStep(new NodeSizeUpdater());
         engine.addLayoutStep(new SelectedNodeScaler(this));

         // Layout inner ring.
         double inner_ring_radius;

         // Compact layouts take the inner ring from layoutCircularSpread; otherwise rank selection
         // in layoutInnerRing decides it.
         if (isCompact())
         {
            inner_ring_radius = layoutCircularSpread();

            if (LayoutContext2.Flags.ACTIVE)
            {
               inner_ring_radius = layoutInnerRing(engine, radius, required_nodes, force_settings);
            }
         }
         else
         {
            inner_ring_radius = layoutInnerRing(engine, radius, required_nodes, force_settings);
         }

         // Layout outer ring.
         radius = layoutOuterRing(engine, inner_ring_radius, force_settings, getNodeSpacing());
         // Copies the final ring list to the data map before the map holding the fixed flags is
         // released.
         saveLayoutBounds();
         graph.releaseMap(fixedNodes);
      }
      else
      {
         // Passes 180/n degrees, e.g. 30 for 6 nodes, before placing all nodes in the given order
         // on one circle.
         setAngle(180 / (double) graph.nodes().size());
         setResultNodes(sortedNodes);
         radius = super.layoutNodes(sortedNodes, radius);
      }

      return radius;
   }

   /**
    * Compacts the graph (non-group case), centres it on the origin and lets a RadialGroupLayouter
    * pick and place the ring nodes; returns that layouter's radius.
    */
   private double layoutCircularSpread()
   {
      Graph graph = graph();

      if (!isGroupLayout())
      {
         setResultNodes(new NodeList<Node>());
         NodeList<Edge> bridges = new NodeList<Edge>();

         // Chain components are only looked for when the graph is not biconnected; otherwise the
         // list stays empty and no edges are removed below.
         if (!BiconnectedComponents.isBiconnected(graph))
         {
            bridges = BiconnectedComponents.chainComponents(graph);
         }

         ReduceSize reduce = new ReduceSize();

         // Compaction keeps nodes exactly one node spacing apart (min and max distance are equal)
         // and ignores edges and labels.
         reduce.setFactor(0.3);
         reduce.setAllowOverlap(true);
         reduce.setRestrict(true);
         reduce.setWeight(0.5);
         reduce.setMinDistance(getNodeSpacing());
         reduce.setMaxDistance(getNodeSpacing());
         reduce.setEdgeMode(IgnoreMode.IGNORE);
         reduce.setLabelMode(LabelMode.IGNORE);

         // The stepper runs first, then apply writes the result into the graph.
         reduce.getStepper().execute();
         reduce.apply(graph);

         if (bridges.size() > 0)
         {
            for (Edge b : bridges)
            {
               // The edges are removed from the graph itself, so every later phase works without
               // them.
               graph.removeEdge(b);
               if (LayoutContext2.Flags.ACTIVE)
               {
                  break;
               }
            }
         }

         // Non-incremental layouts are rescaled so the farthest node lands on the current radius,
         // e.g. current 200 and farthest 400 give spacing 0.5.
         if (!isIncremental())
         {
            double max_radius = getMaxRadius();

            NodeSpacer norm = new NodeSpacer();

            norm.setSpacing(getCurrentRadius() / max_radius);
            norm.apply(graph);
         }
      }

      // Shares fixedNodes as its marked-node map; auto radius is on only for incremental layouts.
      RadialGroupLayouter layouter = new RadialGroupLayouter();
      layouter.setMarkedNodes(fixedNodes);
      layouter.setAutoRadius(isIncremental());

      // Shift all nodes so that the center of their bounds lies at the origin.
      Rectangle bounds2d = EdgeRouteUtils.computeNodeBounds(graph.nodes());
      // Bounds are taken before the shift below; their width and height are unaffected by it.
      Point centroid = new Point(Geometry.centerX(bounds2d), Geometry.centerY(bounds2d));

      double c = centroid.x;
      double d = centroid.y;
      for (Node n : graph.nodes())
      {
         // After this shift, distance from the origin is what getMaxRadius and selectOuterNodes
         // treat as ring radius.
         n.box().setX(n.box().getX() + -c);
         n.box().setY(n.box().getY() + -d);
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      if (!isGroupLayout())
      {
         // Non-group layouts offset the ring by the largest node size.
         layouter.setRadiusOffset(getMaxNodeSize());
         layouter.setRepeatPass(false);
      }

      if (isGroupLayout() || LayoutContext2.Flags.ACTIVE)
      {
         // Group layouts offset by half the bounds diagonal, e.g. 400×300 bounds give √(150² +
         // 200²) = 250.
         double r = bounds2d.height / 2;
         double s = bounds2d.width / 2;
         layouter.setRadiusOffset(Math.sqrt(r * r + s * s));
         layouter.setRepeatPass(false);
      }

      if (!isIncremental())
      {
         // With auto radius off (non-incremental), the current radius is imposed.
         layouter.setRadius(getCurrentRadius());
      }

      layouter.layoutOn(graph);
      // The layouter's placed nodes become the ring list.
      setResultNodes(layouter.getPlacedNodes());

      return layouter.getRadius();
   }

   /**
    * Chooses and places the inner ring, adds its spring and pusher to the engine, then selects
    * everything near the farthest node as the new ring list and lays it out at that distance.
    * Returns the resulting radius.
    */
   private double layoutInnerRing(LayoutEngine engine, double radius, int required_nodes, SliderSettings force_settings)
   {
      Graph graph = graph();
      // Fresh map each call, so displacement lengths from an earlier run never leak into
      // NodePusher.
      nodeWeights = graph.createNodeMap(Double.class, 0.0);

      final ValueHolder2<Splitter> grp = new ValueHolder2<Splitter>();
      double inner_ring_radius;

      // GROUP_KEY is always a Splitter, so for group layouts extraction succeeds and the group
      // branch runs.
      if (isGroupLayout() && extractGroup(GROUP_KEY, grp))
      {
         layoutBetweenGroups(grp.value);
         Node first = resultNodes().first2();
         double c = grp.value.getCenter().x;
         double d = grp.value.getCenter().y;
         // Angle of the first ring node around the group centre, so the circle starts there; a
         // node directly at (c, d + 10) gives 90 degrees.
         double alpha = Math.atan2(first.box().getCenterY() - d, first.box().getCenterX() - c);

         setAngle(LineGeometry.toDegrees(alpha));
         inner_ring_radius = super.layoutNodes(resultNodes(), radius);
         if (LayoutContext2.Flags.ACTIVE)
         {
            assignRanks(required_nodes, graph.nodes().size());
            setAngle(180 / (double) resultNodes().cursor().count());
            inner_ring_radius = super.layoutNodes(resultNodes(), radius);
         }
      }
      else
      {
         // Rank selection fills resultNodes() with the inner ring in the given order.
         assignRanks(required_nodes, graph.nodes().size());
         // Half the angular step, e.g. 12 ring nodes give 15 degrees.
         setAngle(180 / (double) resultNodes().cursor().count());
         inner_ring_radius = super.layoutNodes(resultNodes(), radius);
      }

      // Every node not on the ring restarts at the origin before the forces act on it.
      resetUnfixedPositions();

      // Spring strength is 20% of the ring radius, e.g. radius 150 gives 30.
      pathLayout = new AnchorSpringLayout(this);
      pathLayout.setRadius(inner_ring_radius);
      pathLayout.setSpringStrength(0.2 * inner_ring_radius);
      ForceSource inner_ring = new ForceSource(pathLayout, ForceSource.LINEAR, 0, 1);
      inner_ring.setWeight(1);
      inner_ring.setMode(ForceSource.CLAMPED);
      engine.addForce(inner_ring);

      // The pusher starts at the ring radius with a threshold of 20% of it, and is added both as a
      // stage and as an after-layout step.
      NodePusher push = new NodePusher(this);
      engine.addStage(push);
      push.setDisplacement(inner_ring_radius);
      push.setForce(0.2 * inner_ring_radius);

      engine.setMinimumNodeDistance(getNodeSpacing());
      engine.setSpacing(getNodeSpacing());

      force_settings.setSize(2);
      engine.setGraph(graph);
      engine.addAfterLayoutStep(push);
      engine.registerForce(inner_ring);

      graph.releaseMap(nodeWeights);

      double max_radius = getMaxRadius();
      // Slack is the larger of half the largest node and the spacing, e.g. node 40 and spacing 30
      // give 30; nodes within 30 of the farthest are marked fixed.
      selectOuterNodes(max_radius, Math.max(getMaxNodeSize() / 2, getNodeSpacing()));
      addBridgeNodes();
      Node first = resultNodes().first2();
      // Starts the circle at the first ring node's current angle about the origin.
      setAngle(LineGeometry.toDegrees(Math.atan2(first.box().getCenterY(), first.box().getCenterX())));

      return super.layoutNodes(resultNodes(), max_radius);
   }

   /**
    * Out-parameter helper: grp.value is the splitter on success and null otherwise.
    */
   private static boolean extractGroup(ConfigElement root, ValueHolder2<Splitter> grp)
   {
      boolean retval = root instanceof Splitter;
      grp.value = retval ? (Splitter) root : null;
      return retval;
   }

   /**
    * Runs the outer-ring forces, selects the outermost nodes as the ring, places them, pushes
    * remaining nodes out, and widens the ring while nodes are still too close; returns the final
    * ring radius.
    */
   private double layoutOuterRing(LayoutEngine engine, double radius, SliderSettings
         force_settings, double edge_length)
   {
      if (isIncremental() && isGroupLayout())
      {
         // Incremental group layouts never use a radius below what the circumference needs.
         radius = Math.max(radius, circumference() / (2 * Math.PI));
      }

      Graph graph = graph();

      if (isIncremental() && radius > circleRadius)
      {
         // Shrinks positions back to circleRadius, e.g. 100 / 250 = 0.4, and continues with radius
         // 100.
         double weight = circleRadius / radius;
         NodeSpacer norm = new NodeSpacer();
         norm.setSpacing(weight);
         norm.setRetainPositions(false);
         norm.apply(graph);
         radius = circleRadius;
      }

      // Edge length becomes both the spacing and the minimum node distance for this phase.
      force_settings.setDistance(3);
      engine.setSpacing(edge_length);
      engine.setMinimumNodeDistance(edge_length);

      // Attractive inverse force whose range is the larger of edge length and largest node size.
      ForceSource edges = new ForceSource(new InverseForceModel(),
            ForceSource.INVERSE, 0, Math.max(edge_length, getMaxNodeSize()));
      ((InverseForceModel) edges.getDisplacer()).setForceScale(edge_length);
      edges.setWeight(0.25);
      edges.setMode(ForceSource.ATTRACTIVE);
      engine.addForce(edges);

      pathLayout = new SpringDisplacer();
      // Spring sits one slack inside the radius, e.g. edge 60 and node 40 give slack 30, so radius
      // 200 puts it at 170 with strength 30.
      double slack = Math.max(edge_length / 2, getMaxNodeSize() / 2);
      pathLayout.setRadius(radius - slack);
      pathLayout.setSpringStrength(slack);
      ForceSource outer_ring = new ForceSource(pathLayout, ForceSource.LINEAR, 0, 1);
      engine.addForce(outer_ring);
      outer_ring.setWeight(1);

      long duration;

      // Incremental non-compact runs keep the engine's current duration; all others derive it from
      // the count of nodes not yet on a ring. Either way it is floored at 200 ms.
      if (isIncremental() && !isCompact())
      {
         duration = engine.getWorkingState().getDuration().toMillis();

         if (LayoutContext2.Flags.ACTIVE)
         {
            duration = (long) (1000 * Math.pow(graph.nodes().size() - resultNodes().size(), 0.75));
         }
      }
      else
      {
         duration = (long) (1000 * Math.pow(graph.nodes().size() - resultNodes().size(), 0.75));
      }

      setAnimationDuration(engine, DurationUtils.fromMillis(Math.max(200, duration)));
      engine.setGraph(graph);

      if (isIncremental())
      {
         ValueEnum straightening = new ValueEnum();
         straightening.setLength(edge_length);
         straightening.apply(graph);
      }

      // The radius before measuring is kept as the reference for the scale factor below.
      double target_radius = radius;
      double outer_ring_radius = getMaxRadius();
      // Rewrites the ring list as all fixed nodes sorted by angle, after fixing those within half
      // the largest node size of the farthest node.
      selectOuterNodes(outer_ring_radius, getMaxNodeSize() / 2);

      Node first = resultNodes().first2();
      // Since the list is sorted by atan2, the first node is the one whose angle is nearest −180
      // degrees.
      double alpha = LineGeometry.toDegrees(Math.atan2(first.box().getCenterY(), first.box().getCenterX()));

      if (isIncremental())
      {
         setAngle(alpha);
         // Incremental runs place the ring at the measured radius and take the returned radius;
         // otherwise the void overload places it with radius 0 and the measured value is kept.
         outer_ring_radius = super.layoutNodes(resultNodes(), outer_ring_radius);

         if (LayoutContext2.Flags.ACTIVE)
         {
            setAngle(alpha);
            super.layoutNodes((TypedIterable<Node>) resultNodes(), 0);
         }
      }
      else
      {
         setAngle(alpha);
         super.layoutNodes((TypedIterable<Node>) resultNodes(), 0);
      }

      // r becomes the largest width or height among ring nodes.
      double r = 0;

      for (Node node : resultNodes())
      {
         r = Math.max(r, node.box().getHeight());
         r = Math.max(r, node.box().getWidth());
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      // For example outer 300, r 40 and target 200 give 1.3, moving non-ring nodes out by 30%; a
      // factor of 1 or less leaves them unchanged.
      double scale = (outer_ring_radius - r) / target_radius;

      if (scale > 1)
      {
         scaleUnfixedNodes(scale);
      }

      /*
       * Widen the ring step by step as long as node pairs are still closer
       * than the edge length.
       */
      if (isIncremental())
      {
         // Finds pairs whose boxes, padded by half the edge length on each side, intersect.
         NodeList<NodePair> overlaps = buildOverlapPairs(graph.nodes(), edge_length);

         // Keeps only pairs whose centres are still closer than the edge length.
         removeOverlaps(overlaps, edge_length);

         // Step is a fifth of the largest ring node, at least 5: r 40 gives 8, and r 10 gives 5.
         double delta = Math.max(r / 5, 5);
         int count = 0;

         // Each pass scales every node by new/old radius, e.g. 300 to 308 is ×1.0267, and rechecks
         // the stored pairs; it stops when none are close or after five passes.
         while (overlaps.count != 0 && count++ < ITERATION_LIMIT)
         {
            double new_radius = outer_ring_radius + delta;
            scaleNodes(new_radius / outer_ring_radius);
            removeOverlaps(overlaps, edge_length);
            outer_ring_radius = new_radius;
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }
      }

      return outer_ring_radius;
   }

   /**
    * Scales every node centre about the origin, fixed nodes included.
    */
   private void scaleNodes(double scale)
   {
      for (Node node : graph().nodes())
      {
         double x = node.box().getCenterX();
         double y = node.box().getCenterY() * scale;
         node.box().setCenterLocation(scale * x, y);
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }
   }

   @Nonnull
   private static Rectangle expandBounds(@Nonnull Rectangle bounds, double padding)
   {
      // Pads each side, e.g. a 10×20 box at (0,0) with padding 5 becomes (−5, −5, 20, 30).
      return new Rectangle(bounds.x - padding, bounds.y - padding, bounds.width + 2 * padding, bounds.height + 2 * padding);
   }

   /**
    * Filters candidates in place, dropping pairs that are no longer within max_size, so an empty
    * list ends the widening loop.
    */
   private void removeOverlaps(NodeList<NodePair> candidates, double max_size)
   {
      Buffer cursor = candidates.cursor();

      while (cursor.ok())
      {
         if (!((NodePair) cursor.current()).isWithin(max_size))
         {
            candidates.removeAt(cursor);
         }

         cursor.next();
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }
   }

   /**
    * Half the distance is padded onto each box, so two boxes intersect when their gap is under
    * about max_size; Intersections reports each such pair to the collector.
    */
   private NodeList<NodePair> buildOverlapPairs(TypedIterable<Node> nodes, double max_size)
   {
      NodeList<NodeWithBox> nodesWithBounds = new NodeList<NodeWithBox>();
      double padding = max_size * 0.5;

      for (Node node : nodes)
      {
         nodesWithBounds.add(new NodeWithBox(node, expandBounds(node.box().getBounds(), padding)));
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      PairCollector collector = new PairCollector();
      Intersections.intersect(nodesWithBounds, collector);
      return collector.getPairs();
   }


   /**
    * Marks nodes fixed for the inner ring and sets resultNodes() to them in the given order. The
    * selected nodes are always included, followed by the lowest-ranked nodes until minimal_nodes
    * are chosen, plus every further node with rank 0 or below. size is how many entries of the
    * rank-sorted array are examined.
    */
   private void assignRanks(int minimal_nodes, final int size)
   {
      Graph graph = graph();
      final ValueMap2<Node, Integer> rank = graph.createNodeMap(Integer.class, 0);
      final int gsize = graph.nodes().size();

      if (selectedNodes != null)
      {
         for (Node n : selectedNodes)
         {
            // Selected nodes are fixed first, so they get rank −1 below and sort to the front.
            fixedNodes.put2(n, true);
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }
      }

      Node[] nodes = CollectionUtils2.toArray(Node.class, sortedNodes);
      int query = 0;
      // Position of each node in sortedNodes; nodes missing from it keep the default 0.
      ValueMap2<Node, Integer> indexMap = graph.createNodeMap(Integer.class, 0);

      for (Node nx : sortedNodes)
      {
         indexMap.put2(nx, query++);
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      // When this check passes, degree-1 nodes get rank 0 and so qualify for the inner ring.
      boolean is_biconnected = GraphUtil.validate(graph, false);

      // Rank each node by the circular distance of its neighbours in the given order.
      for (int i = 0; i < nodes.length; i++)
      {
         boolean is_fixed = fixedNodes.get2(nodes[i]);
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }

         if (is_fixed)
         {
            rank.put2(nodes[i], -1);
            continue;
         }

         if (is_biconnected && nodes[i].degree() == 1)
         {
            rank.put2(nodes[i], 0);
            continue;
         }

         // Each neighbour adds its circular gap minus 1: with 10 nodes, i = 1 and a neighbour at 8
         // give min(7, 3) − 1 = 2, while adjacent neighbours add 0.
         int sum = 0;

         for (Edge e : nodes[i].incidentEdges())
         {
            int next = indexMap.get2(e.otherEnd(nodes[i]));

            if (i > next)
            {
               sum += Math.min(i - next, next + gsize - i) - 1;
            }
            else
            {
               sum += Math.min(next - i, gsize + i - next) - 1;
            }
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }

         rank.put2(nodes[i], sum);
      }

      // Ascending by rank: fixed nodes (−1) come first, then nodes whose neighbours are all
      // adjacent (0).
      Collections2.sort(nodes, (n1, n2) -> Comparators.compareInts(rank.get2(n1), rank.get2(n2)));

      /* Now select as much as requested ranks to be layouted on the selected ring. */
      query = 0;

      for (int i = 0; i < size; i++)
      {
         Node n = nodes[i];

         // The first minimal_nodes entries are always taken; after that, only nodes with rank 0 or
         // below are taken.
         if (query < minimal_nodes || rank.get2(n) <= 0)
         {
            fixedNodes.put2(n, true);
            query++;
         }
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      // Builds the ring list in the original order, not rank order, so the inner ring keeps the
      // given sequence.
      NodeList<Node> fixedNodesList = new NodeList<Node>();
      for (Node n : sortedNodes)
      {
         if (fixedNodes.get2(n))
         {
            fixedNodesList.add(n);
         }
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }
      setResultNodes(fixedNodesList);
      query = resultNodes().size();

      if (query <= size)
      {
         // Tries to add unfixed nodes that bridge two consecutive ring members.
         addBridgeNodes();
      }

      graph.releaseMap(rank);
      graph.releaseMap(indexMap);
   }

   /**
    * Adds each unfixed node with exactly two fixed neighbours that follow each other in the ring
    * list, inserting it beside them. Returns as soon as the list holds every node.
    */
   private void addBridgeNodes()
   {
      NodeList<Node> fixedNodesList = resultNodes();
      // Nothing to add once the ring holds all nodes.
      if (fixedNodesList.size() >= nodeCount)
      {
         return;
      }

      final NodeList<Node> unfixed = new NodeList<Node>();

      for (Node n : graph().nodes())
      {
         boolean is_fixed = fixedNodes.get2(n);
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
         if (!is_fixed)
         {
            unfixed.add(n);
         }
      }

      // Insert unfixed nodes between two fixed neighbours that follow each other in the ring,
      // repeating until a pass makes no progress.
      boolean progress = true;

      // A node inserted in one pass is fixed, which can give another unfixed neighbour its second
      // fixed neighbour in the next pass; passes repeat until one adds nothing.
      while (progress)
      {
         progress = false;

         Node2 node = unfixed.firstNode();

         while (node != null)
         {
            // next is read before the current entry may be unlinked below. Walking forwards
            // through next links therefore stays valid after unlink().
            Node2 next = node.getNextLink();
            Node n = (Node) node.getValue();
            final NodeList<Node> neighbors = new NodeList<Node>();
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }

            for (Node p : n.neighbors())
            {
               boolean is_fixed = fixedNodes.get2(p);
               if (LayoutContext2.Flags.ACTIVE)
               {
                  break;
               }
               if (is_fixed)
               {
                  neighbors.add(p);
               }
            }

            // Nodes with one fixed neighbour or with three or more stay unfixed.
            if (neighbors.size() == 2)
            {
               Node n1 = neighbors.first2();
               Node n2 = neighbors.last2();
               Node2 f1 = fixedNodesList.findNode(n1);
               Node2 f2 = fixedNodesList.findNode(n2);

               // The node is anchored at whichever of the two neighbours comes first in ring
               // order.
               if (fixedNodesList.successor(f1) == f2)
               {
                  fixedNodesList.put(n, f1);
                  fixedNodes.put2(n, true);
                  unfixed.unlink(node);
                  progress = true;
               }
               else if (fixedNodesList.successor(f2) == f1)
               {
                  fixedNodesList.put(n, f2);
                  fixedNodes.put2(n, true);
                  unfixed.unlink(node);
                  progress = true;
               }
            }

            if (fixedNodesList.size() >= nodeCount)
            {
               return;
            }

            node = next;
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }
      }
   }

   /**
    * Scales only nodes not on a ring about the origin, leaving ring nodes where the circle put
    * them.
    */
   private void scaleUnfixedNodes(double scale)
   {
      for (Node n : graph().nodes())
      {
         boolean is_fixed = fixedNodes.get2(n);

         if (!is_fixed)
         {
            double x = n.box().getCenterX();
            double y = n.box().getCenterY() * scale;
            n.box().setCenterLocation(scale * x, y);
         }
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }
   }


   /**
    * Largest distance of a node centre from the origin, e.g. a centre at (30, 40) gives 50; an
    * empty graph gives 0.
    */
   private double getMaxRadius()
   {
      double max_radius = 0;
      double x;
      double y;

      for (Node n : graph().nodes())
      {
         x = n.box().getCenterX();
         y = n.box().getCenterY();
         max_radius = Math.max(max_radius, Math.sqrt(x * x + y * y));
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      return max_radius;
   }


   /**
    * Marks as fixed the nodes within slack of outer_ring_radius, then makes every fixed node,
    * including earlier inner-ring ones, the ring list sorted by angle. For example radius 200 and
    * slack 20 fix a node at distance 185.
    */
   private void selectOuterNodes(double outer_ring_radius, double slack)
   {
      NodeList<Node> outer_nodes = new NodeList<Node>();

      for (Node n : graph().nodes())
      {
         double x = n.box().getCenterX();
         double y = n.box().getCenterY();
         double radius = Math.sqrt(x * x + y * y);
         if (LayoutContext2.Flags.ACTIVE)
         {
            return;
         }

         if (radius >= outer_ring_radius - slack)
         {
            fixedNodes.put2(n, true);
         }

         if (fixedNodes.get2(n))
         {
            outer_nodes.add(n);
         }
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      outer_nodes.sort(new Comparator<Node>()
      {
         @Override
         public int compare(Node n1, Node n2)
         {
            // atan2 angles run from −π to π, so the order goes counter-clockwise in y-up
            // coordinates, starting near the negative x axis; equal angles compare as equal.
            double d1 = Math.atan2(n1.box().getCenterY(), n1.box().getCenterX());
            double d2 = Math.atan2(n2.box().getCenterY(), n2.box().getCenterX());
            if (d1 < d2)
            {
               return -1;
            }
            if (d1 > d2)
            {
               return 1;
            }

            return 0;
         }
      });

      setResultNodes(outer_nodes);
   }

   /**
    * Void entry point with no radius result: ranks with a minimum inner count of 8, and derives
    * edge length as current radius / √n, e.g. 300 over 25 nodes gives 60.
    */
   @Deprecated
   @ApiMarker
   @Override
   public void layoutNodes(TypedIterable<Node> childNodes, double radius)
   {
      Graph graph = graph();
      fixedNodes = graph.createNodeMap(Boolean.class, false);
      sortedNodes = new NodeList<Node>(childNodes);

      LayoutEngine engine = new LayoutEngine(false);
      SliderSettings force_settings;

      force_settings = new SliderSettings();
      engine.addStage(force_settings);
      engine.setIncremental(true);

      engine.addLayoutStep(new NodeSizeUpdater());
      engine.addLayoutStep(new SelectedNodeScaler(this));

      nodeCount = graph.nodes().size();

      if (!isCompact())
      {
         assignRanks(8, nodeCount);

         // Two rings are used only for more than 8 nodes when some nodes are left off the ranked
         // ring.
         if (graph.nodes().size() > 8 && graph.nodes().size() > resultNodes().size())
         {
            // Half step of the inner ring, e.g. 10 ring nodes give 18 degrees.
            setAngle(180 / (double) resultNodes().size());
            super.layoutNodes((TypedIterable<Node>) resultNodes(), 0);
            // Nodes off the ring restart at the origin before the outer-ring forces act.
            resetUnfixedPositions();
            layoutOuterRing(engine, getCurrentRadius(), force_settings,
                  getCurrentRadius() / Math.sqrt(graph.nodes().size()));

         }
         else
         {
            // Single-circle fallback releases the map and saves the ring itself, since the shared
            // exit below is skipped.
            setAngle(180 / (double) graph.nodes().size());
            super.layoutNodes((TypedIterable<Node>) sortedNodes, 0);
            setResultNodes(sortedNodes);
            graph.releaseMap(fixedNodes);
            saveLayoutBounds();
            return;
         }

         if (LayoutContext2.Flags.ACTIVE)
         {
            layoutCircularSpread();

            layoutOuterRing(engine, getCurrentRadius(), force_settings,
                  getCurrentRadius() / Math.sqrt(graph.nodes().size()));
         }
      }
      else
      {
         // Compact layouts skip ranking and take the ring from layoutCircularSpread.
         layoutCircularSpread();

         layoutOuterRing(engine, getCurrentRadius(), force_settings,
               getCurrentRadius() / Math.sqrt(graph.nodes().size()));
      }

      graph.releaseMap(fixedNodes);
      saveLayoutBounds();
   }


   /**
    * Does nothing when the data map has no list under the key.
    */
   private void saveLayoutBounds()
   {
      NodeList<Node> save = graph().dataMap().getValue(LAYOUT_KEY);

      if (save != null)
      {
         save.copyFrom(resultNodes().cursor());
      }
   }

   /**
    * Moves the centre of every node not on a ring to the origin.
    */
   final void resetUnfixedPositions()
   {
      for (Node n : graph().nodes())
      {
         boolean is_fixed = fixedNodes.get2(n);
         if (!is_fixed)
         {
            n.box().setCenterLocation(0, 0);
         }
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }
   }

   /**
    * Estimates the mean and sample standard deviation of node distances from the centroid. It
    * removes nodes beyond two deviations, lets a RadialGroupLayouter place the rest, then
    * recomputes centre and mean from the placed nodes. Nodes at or beyond mean minus the largest
    * node size, plus the selected nodes, are fixed. The splitter then orders the graph, and the
    * fixed nodes in that order become the ring list.
    */
   private void layoutBetweenGroups(Splitter splitter)
   {
      Graph graph = graph();
      Point center = computeCentroid(graph.nodes());
      double avg_distance = 0;
      double var_distance = 0;
      // Holds the node count n for the variance formula.
      double sum_forces = graph.nodes().size();

      for (Node n : graph.nodes())
      {
         double dist = center.distanceTo(n.box().getCenter());
         avg_distance += dist;
         var_distance += dist * dist;
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      // Sample variance from the sum and the sum of squares of the distances.
      var_distance = (sum_forces * var_distance - avg_distance * avg_distance) / (sum_forces * (sum_forces - 1));
      // For distances 1 and 3: n 2, sum 4 and sum of squares 10 give (20 − 16) / 2 = 2, and mean
      // 2.
      avg_distance /= sum_forces;

      // Rounding can leave a tiny negative variance, which would make sqrt return NaN.
      if (var_distance < 0)
      {
         var_distance = 0;
      }

      double std_distance = Math.sqrt(var_distance);
      NodeList<Node> outsiders = new NodeList<Node>();

      // With a spread of 0.1 or less no node is treated as an outsider.
      if (std_distance > 0.1)
      {
         for (Node n : graph.nodes())
         {
            double dist = center.distanceTo(n.box().getCenter());
            // Mean 100 and deviation 10 remove nodes outside 80 to 120.
            if (dist < avg_distance - 2 * std_distance ||
                  dist > avg_distance + 2 * std_distance)
            {
               outsiders.add(n);
            }
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }
      }

      GraphEditor editor = new GraphEditor(graph);
      // The outsiders are removed through the editor while the group layouter runs; clear() is
      // called once the placed nodes have been read.
      editor.removeNodes(outsiders);

      RadialGroupLayouter layouter = new RadialGroupLayouter();
      layouter.setRepeatPass(true);
      layouter.setCenter(center);
      layouter.setMarkedNodes(fixedNodes);
      layouter.setAutoRadius(false);
      // Radius and offset are both the mean distance, with auto radius off.
      layouter.setRadius(avg_distance);
      layouter.setRadiusOffset(avg_distance);
      layouter.setRepeatPass(true);

      layouter.layoutOn(graph);

      NodeList<Node> result = layouter.getPlacedNodes();
      editor.clear();

      // The centre is recomputed from the placed nodes only.
      center = computeCentroid(result);

      double local_avg_distance = 0;
      sum_forces = result.size();

      for (Node n : result)
      {
         local_avg_distance += center.distanceTo(n.box().getCenter());
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      local_avg_distance /= sum_forces;
      avg_distance = local_avg_distance;

      for (Node n : graph.nodes())
      {
         double dist = center.distanceTo(n.box().getCenter());
         // For example mean 120 and largest node 30 fix every node at distance 90 or more.
         double ref_distance = avg_distance - getMaxNodeSize();
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }

         if (dist >= ref_distance)
         {
            fixedNodes.put2(n, true);
         }
      }

      if (selectedNodes != null)
      {
         for (Node n : selectedNodes)
         {
            fixedNodes.put2(n, true);
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }
      }

      setResultNodes(new NodeList<Node>());
      // The splitter works around the new centre, and its order replaces sortedNodes.
      splitter.setCenter(new Point(center.x, center.y));
      sortedNodes = new NodeList<Node>(splitter.split(graph));

      for (Node n : sortedNodes)
      {
         if (fixedNodes.get2(n))
         {
            resultNodes().append(n);
         }
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }
   }


   /**
    * Mean of node centres; an empty input yields NaN coordinates, since 0.0 / 0 is NaN.
    */
   @Nonnull
   private Point computeCentroid(TypedIterable<Node> nodes)
   {
      double centroid_x = 0;
      double centroid_y = 0;

      for (Node n : nodes)
      {
         centroid_x += n.box().getCenterX();
         centroid_y += n.box().getCenterY();
         if (LayoutContext2.Flags.ACTIVE)
         {
            break;
         }
      }

      centroid_x /= nodes.size();
      centroid_y /= nodes.size();

      return new Point(centroid_x, centroid_y);
   }

   /**
    * Engine step that widens the inner ring under pressure. It averages the recorded displacement,
    * weighted by force weight / scale, over nodes not on the ring. When that average times the
    * force times the remaining progress reaches the force, it grows the ring radius by that
    * amount. The spring is moved to the new radius, and each ring node's force components are
    * increased in proportion.
    */
   static final class NodePusher implements LayoutStep
   {
      
      private final RadialLayouter owner;

      public final double getForce()
      {
         return force;
      }

      public final void setForce(double force)
      {
         this.force = force;
      }

      public final double getDisplacement()
      {
         return displacement;
      }

      public final void setDisplacement(double displacement)
      {
         this.displacement = displacement;
      }

      @Override
      public final void layout(LayoutContext context, LayoutContext2 state)
      {
         Graph graph = state.graph();
         NodeList<Node> outerNodes = owner.resultNodes();

         // No unassigned nodes means nothing pushes, and this also keeps the division below from
         // dividing by zero.
         if (graph.nodes().size() - outerNodes.size() <= 0)
         {
            return;
         }

         double danger = 0;
         double inverse_scale = 1.0 / state.scale();

         for (Node n : graph.nodes())
         {
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }

            boolean is_fixed = owner.fixedNodes.get2(n);
            if (!is_fixed)
            {
               double weight = state.forceNodeOf(n).getWeight() * inverse_scale;
               danger += owner.nodeWeights.get2(n) * weight;
            }
         }

         danger /= graph.nodes().size() - outerNodes.size();

         double dangerThreshold = getForce();
         // Force 30, danger 2 and progress 0.25 give 45 ≥ 30, so radius 150 becomes 195 and scale
         // is 1.3.
         double force = danger * getForce() * (1.0 - context.getProgress());

         if (danger != 0 && force >= dangerThreshold)
         {
            double old_radius = getDisplacement();
            setDisplacement(getDisplacement() + force);
            owner.pathLayout.setRadius(getDisplacement());
            double scale = getDisplacement() / old_radius;

            for (Node n : outerNodes)
            {
               LayoutContext2.Flags ln = state.forceNodeOf(n);
               // Adds each ring node's position times the ratio to its force components.
               ln.addComponents(ln.getXPos() * scale, ln.getYPos() * scale, 0);
               if (LayoutContext2.Flags.ACTIVE)
               {
                  break;
               }
            }
         }
      }

      NodePusher(RadialLayouter owner)
      {
         this.owner = owner;
      }

      /**
       * Both the push factor and the threshold that a push must reach.
       */
      private double force;
      /**
       * Current ring radius; each push raises it.
       */
      private double displacement;
   }

   /**
    * Spring displacer that also stores each node's displacement length in nodeWeights for
    * NodePusher.
    */
   static final class AnchorSpringLayout extends SpringDisplacer
   {
      private final RadialLayouter owner;

      @Override
      public Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D result)
      {
         super.displace(node, context, result);
         owner.nodeWeights.put2(node.getNode(), result.length());
         return result;
      }

      AnchorSpringLayout(RadialLayouter owner)
      {
         super();
         this.owner = owner;
      }
   }


   /**
    * Each step resets the force weight of every ring node to 1.
    */
   static final class SelectedNodeScaler implements LayoutStep
   {
         private final RadialLayouter owner;

         @Override
         public final void layout(LayoutContext context, LayoutContext2 state)
         {
            for (Node n : owner.resultNodes())
            {
               state.forceNodeOf(n).setWeight(1);
               if (LayoutContext2.Flags.ACTIVE)
               {
                  break;
               }
            }
         }

         SelectedNodeScaler(RadialLayouter owner)
         {
            super();
            this.owner = owner;
         }
   }


   /**
    * Each step sets each node's force radius to its larger side, e.g. 40 for a 40×20 box.
    */
   static final class NodeSizeUpdater implements LayoutStep
   {
      @Override
      public final void layout(LayoutContext context, LayoutContext2 state)
      {
         for (Node n : state.graph().nodes())
         {
            state.forceNodeOf(n).setRadius(Math.max(n.box().getWidth(), n.box().getHeight()));
            if (LayoutContext2.Flags.ACTIVE)
            {
               break;
            }
         }
      }
   }


   /**
    * Pairs a node with padded bounds for Intersections; the bounds are fixed at construction, so
    * later moves of the node do not change them.
    */
   static final class NodeWithBox implements BoundsProvider
   {
      NodeWithBox(Node node, @Nonnull Rectangle bounds)
      {

         this.node = node;
         this.bounds = bounds;
      }

      public final Node getNode()
      {
         return node;
      }

      @Override
      @Nonnull
      public final Rectangle getBounds()
      {
         return bounds;
      }

      private final Node node;
      private final Rectangle bounds;
   }


   static final class NodePair
   {

      NodePair(Node first, Node second)
      {

         this.first = first;
         this.second = second;
      }

      /**
       * A positive max_size compares centre distance, e.g. centres 50 apart are within 60; zero or
       * less tests whether the current boxes overlap.
       */
      final boolean isWithin(double max_size)
      {
         if (max_size > 0)
         {
            double center_distance =
                  Geometry.centerDistance(first.box().getBounds(), second.box().getBounds());
            return center_distance < max_size;
         }
         else
         {
            return Geometry.boxesOverlap(first.box().getBounds(), second.box().getBounds());
         }
      }

      Node first;
      Node second;
   }



   /**
    * Turns each intersecting pair reported by Intersections into a NodePair, in report order.
    */
   static final class PairCollector implements Intersections.IntersectionHandler
   {

      public final NodeList<NodePair> getPairs()
      {
         return pairs;
      }

      @Override
      public final void accept(Object first, Object second)
      {
         NodeWithBox n1 = (NodeWithBox) first;
         NodeWithBox n2 = (NodeWithBox) second;
         getPairs().add(new NodePair(n1.getNode(), n2.getNode()));
      }

      public PairCollector()
      {
      }

      private final NodeList<NodePair> pairs = new NodeList<NodePair>();
   }


}
