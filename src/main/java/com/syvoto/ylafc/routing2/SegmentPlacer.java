/*
 * Computes, for each node of a graph, a vertical band within which the node may be placed. layout
 * removes excluded and fixed nodes through a GraphEditor, drops negative-weight edges, runs a
 * GraphProcessor that fills a list of layers, and then records for each layer the vertical extent
 * and average center of its movable nodes. computeNodeBounds uses the nearest layers with movable
 * nodes on either side of a node's layer to bound where the node can go. The per-layer arrays and
 * the node-to-layer map are state filled by layout, so layout must run before getIndex or
 * computeNodeBounds.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.CompoundAction;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.routing3.DataKeys;
import com.syvoto.ylafc.routing3.EdgeLayoutData;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.layout2.routing3.GraphProcessor;
import com.syvoto.ylafc.routing3.IncrementalMode;
import com.syvoto.ylafc.routing3.Layer;
import com.syvoto.ylafc.routing3.NodeInfo;
import com.syvoto.ylafc.routing3.NodeSizer;
import com.syvoto.ylafc.routing3.PortLocator;
import com.syvoto.ylafc.layout2.routing3.StepConfig;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class SegmentPlacer {
    /**
     * Padding added on every side of the box that computeBounds derives from the chosen nodes.
     */
    private static final double MARGIN = 100.0;
    /**
     * Layer index of each node as recorded by layout; nodes that end up in no layer keep -1.
     */
    private ValueMap2<Node, Integer> segmentIndex;
    /**
     * Per layer, the smallest y of its movable nodes; seeded with the graph bounds' bottom so the
     * first movable node replaces it.
     */
    private double[] starts;
    private double[] ends;
    /**
     * Per layer, first the sum and then the mean of the movable nodes' center y values.
     */
    private double[] averages;
    /**
     * True for layers with at least one movable node; only these layers bound neighbouring nodes
     * in computeNodeBounds.
     */
    private boolean[] hasMovable;
    private double[] widths;
    /**
     * Gap kept between a node's band and the extents of neighbouring layers; it also pads the box
     * from computeBounds.
     */
    private final double spacing;

    SegmentPlacer(double spacing) {
        this.spacing = spacing;
    }

    public final void layout(Graph buffered, ChainIndex chains) {
        // Recreated on every call so that indexes from an earlier layout do not carry over.
        segmentIndex = ValueMaps.withDefault(Integer.class, 0);
        // Bounds are taken before any node is removed; their bottom and top seed each layer's
        // extent further down.
        Rectangle bounds = EdgeRouteUtils.computeGraphBounds(buffered, false, false, false);
        ValueMap2<Node, NodeInfo> nodeInfoValueMap = ValueMaps.withDefault(NodeInfo.class, null);
        ValueMap2<Edge, EdgeLayoutData> edgeLayoutValueMap = ValueMaps.withDefault(EdgeLayoutData.class, null);
        NodeList<Layer> layers = new NodeList<>();
        GraphItemContext itemContext = new GraphItemContext(nodeInfoValueMap, edgeLayoutValueMap, layers);
        Iterator nodeIterator = buffered.getNodes().iterator();

        Node node;
        while(nodeIterator.hasNext()) {
            node = (Node)nodeIterator.next();
            // Every node starts at -1, meaning no layer, until the per-layer scan assigns one.
            segmentIndex.put2(node, -1);
            PortLocator portLocator = new PortLocator(null, null, IncrementalMode.NONE, null);
            nodeInfoValueMap.put2(node, portLocator);
        }

        ValueMap2<Node, Boolean> fixedValues = buffered.getDataProvider().getMap(Flags.FIXED_KEY);
        GraphEditor editor = new GraphEditor(buffered);
        NodeList<Node> removedNodes = new NodeList<>();
        Iterator filterIterator = buffered.getNodes().iterator();

        while(filterIterator.hasNext()) {
            node = (Node)filterIterator.next();
            boolean excluded = chains.isExcluded(node);
            if (excluded) {
                editor.removeNodeWithEdges(node);
            } else if (fixedValues.get2(node)) {
                removedNodes.add(node);
                editor.removeNodeWithEdges(node);
            }
        }

        Iterator edgeIterator = buffered.getEdges().iterator();

        while(edgeIterator.hasNext()) {
            Edge edge = (Edge)edgeIterator.next();
            if (edge.isHidden()) {
                editor.addEdge(edge);
            }
        }

        NodeSizer nodeSizer = new NodeSizer();
        // The sizer runs with a maximum node size of 30.0 before layering.
        nodeSizer.setMaxNodeSize(30.0);
        nodeSizer.run(buffered, itemContext);
        editor.purgeNodes(removedNodes, true);
        ValueMap2<Edge, Double> weights = buffered.getDataProvider().getMap(Flags.WEIGHT_KEY);
        CompoundAction actions = new CompoundAction();
        edgeIterator = buffered.getEdges().iterator();

        while(edgeIterator.hasNext()) {
            Edge edge = (Edge)edgeIterator.next();
            Double weight = null;
            if (weights != null) {
                weight = weights.get2(edge);
            }

            // missing weights count as 1.0
            double w = weight != null ? weight : 1.0;
            // Hidden edges and edges of weight exactly 0.0 go to the editor, and positive weights
            // leave the edge alone; e.g. weight 2.5 keeps the edge, 0.0 hands it to the editor and
            // -1.0 removes it until the actions run.
            if (!edge.isHidden() && w != 0.0) {
                if (w < 0.0) {
                    // A negative weight drops the edge before processing, and its re-insertion is
                    // queued to run once processing is done.
                    buffered.removeEdge(edge);
                    actions.add(() -> {
                        buffered.reInsertEdge(edge);
                    });
                }
            } else {
                editor.addEdge(edge);
            }
        }

        // Resetting the fixed-node flag data is queued as well, so it runs together with the edge
        // re-insertions once processing ends.
        actions.addAll(buffered.getDataProvider().createResetAction(Boolean.class, DataKeys.FLAG, fixedValues));
        GraphProcessor processor = new GraphProcessor(new StepConfig((DefaultValueProperty)null));
        // Processing fills the layers list held by itemContext, while negative-weight edges are
        // absent from the graph.
        processor.run(buffered, itemContext);
        // The queued actions restore the negative-weight edges and the flag data before the
        // per-layer scan reads node bounds.
        actions.run();
        // All arrays are sized to the layer count; averages and widths start at 0 and hasMovable
        // at false.
        this.starts = new double[layers.size()];
        this.ends = new double[layers.size()];
        this.widths = new double[layers.size()];
        this.averages = new double[layers.size()];
        this.hasMovable = new boolean[layers.size()];

        for(int i = 0; i < layers.size(); ++i) {
            Layer layer = layers.get(i);
            // The interval starts inverted, from the graph bottom to its top, so any movable
            // node's extent replaces it; a layer without movable nodes keeps these inverted
            // values.
            this.starts[i] = Geometry.getBottom(bounds);
            this.ends[i] = bounds.y;
            int movableCount = 0;
            Iterator layerNodeIterator = layer.getNodes().iterator();

            boolean fixed;
            while(true) {
                if (!layerNodeIterator.hasNext()) {
                    // The sum becomes a mean only when a movable node exists, which avoids
                    // dividing by zero; e.g. centers 10 and 30 give 20.
                    if (movableCount > 0) {
                        this.hasMovable[i] = true;
                        this.averages[i] /= (double)movableCount;
                    }
                    break;
                }

                node = (Node)layerNodeIterator.next();
                // Every node, fixed or not, has its layer recorded and its height counted toward
                // the layer width.
                this.widths[i] = Math.max(this.widths[i], node.getBoundsRect().getHeight());
                this.segmentIndex.put2(node, i);
                fixed = fixedValues.get2(node);
                // Only movable nodes widen the layer's extent and add to its average.
                if (!fixed) {
                    ++movableCount;
                    this.averages[i] += node.getBoundsRect().getCenterY();
                    this.starts[i] = Math.min(this.starts[i], node.getBoundsRect().getY());
                    this.ends[i] = Math.max(this.ends[i], node.getBoundsRect().getY() + node.getBoundsRect().getHeight());
                    this.widths[i] = Math.max(this.widths[i], this.ends[i] - this.starts[i]);
                }
            }
        }

        editor.clear();
    }

    public final int getIndex(Node node) {
        // The stored value is unboxed, so a node missing from the map relies on the map's default
        // of 0.
        return this.segmentIndex.get2(node);
    }

    @Nullable
    final Rectangle computeNodeBounds(Node node, Graph graph, Set<GraphElement> nodes) {
        int index = this.getIndex(node);
        if (index < 0) {
            return null;
        } else {
            Rectangle nodeBounds = this.computeBounds(graph, node, nodes);
            double from = nodeBounds.y;
            // adaptedLo and adaptedHi are fallback limits taken from the neighbouring layers'
            // averages, used when the spacing-based gap is too small.
            double adaptedLo = nodeBounds.y;

            // nearest preceding layer that contains movable nodes
            for(int lo = index - 1; lo >= 0; --lo) {
                if (this.hasMovable[lo]) {
                    from = this.ends[lo] + this.spacing;
                    adaptedLo = this.averages[lo];
                    break;
                }
            }

            double to = Geometry.getBottom(nodeBounds);
            double adaptedHi = Geometry.getBottom(nodeBounds);

            // nearest following layer that contains movable nodes
            int hi;
            for(hi = index + 1; hi < this.hasMovable.length && !this.hasMovable[hi]; ++hi) {
                ;
            }

            if (hi < this.hasMovable.length) {
                to = this.starts[hi] - this.spacing;
                adaptedHi = this.averages[hi];
            }

            double height = node.getBoundsRect().getHeight();
            // compare is -1, 0 or 1 as the gap is smaller than, equal to or larger than the node
            // height; an equal gap also counts as too small.
            int compare = to - from < height ? -1 : (to - from == height ? 0 : 1);
            if (compare <= 0) {
                // E.g. averages 100 and 180 with height 40 give a span of 80, which exceeds 40, so
                // the band runs from 100 to 180.
                if (adaptedHi - adaptedLo > node.getBoundsRect().getHeight()) {
                    return new Rectangle(nodeBounds.x, adaptedLo, nodeBounds.width, adaptedHi - adaptedLo);
                } else {
                    // Otherwise the band is exactly the node height, centred on the midpoint of
                    // the averages: averages 100 and 120 with height 40 give shift 10 and a band
                    // from 90 to 130.
                    double shift = (adaptedLo - adaptedHi + node.getBoundsRect().getHeight()) * 0.5;
                    return new Rectangle(nodeBounds.x, adaptedLo - shift, nodeBounds.width, node.getBoundsRect().getHeight());
                }
            } else {
                // E.g. from 50 and to 200 with height 40 give a band starting at 50 with height
                // 150.
                return new Rectangle(nodeBounds.x, from, nodeBounds.width, to - from);
            }
        }
    }

    @Nonnull
    private Rectangle computeBounds(Graph routed, Node movedNode, Set<GraphElement> nodes) {
        SizeD sizeD = new SizeD(movedNode.getBoundsRect().getWidth(), movedNode.getBoundsRect().getHeight());
        boolean check = false;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // This constant equals -Double.MAX_VALUE, so the first matching node replaces both maxima.
        double maxX = -1.7976931348623157E308;
        double maxY = -1.7976931348623157E308;
        Iterator nodeIterator = routed.getNodes().iterator();

        while(nodeIterator.hasNext()) {
            Node node = (Node)nodeIterator.next();
            if (nodes == null || nodes.contains(node)) {
                BoundsRect ncon = node.getBoundsRect();
                minX = Math.min(minX, ncon.getX());
                minY = Math.min(minY, ncon.getY());
                maxX = Math.max(maxX, ncon.getX() + ncon.getWidth());
                maxY = Math.max(maxY, ncon.getY() + ncon.getHeight());
                check = true;
            }
        }

        // enlarge the covered area by spacing, margin and the moved node's size
        if (check) {
            return new Rectangle(minX - this.spacing - sizeD.width - MARGIN, minY - this.spacing - sizeD.height - MARGIN, maxX - minX + 2.0 * (this.spacing + MARGIN + sizeD.width), maxY - minY + 2.0 * (this.spacing + MARGIN + sizeD.height));
        } else {
            // With no matching node the result is a box of the moved node's size at the origin.
            return new Rectangle(0.0, 0.0, sizeD.width, sizeD.height);
        }
    }
}
