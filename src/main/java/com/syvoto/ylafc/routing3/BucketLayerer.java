/*
 * Splits the graph into the components numbered by BiconnectedComponents.nodeComponents, lays out
 * each component separately with the configured component layerer, and merges the resulting layers
 * into the caller's layer list. run fills a temporary node map with component ids and groups the
 * nodes into one bucket per id. It lets sortBuckets reorder the buckets and then processes them in
 * that order. Each component is layered into a fresh child context, and placeWithAlignment copies
 * those layers into the result according to the alignment. The node map is removed in a finally
 * block, so it is removed even when a component layer run throws.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BucketLayerer implements LayoutStep {
    private LayoutStep componentLayerer;
    /**
     * Optional order for the component buckets; when it is null, the buckets stay in component-id
     * order.
     */
    private Comparator<NodeList<Node>> comparator;
    /**
     * Decides where each component's layers go relative to the layers already in the result; the
     * default ADD_RIGHT_TOP_ALIGNED starts every component at the result's first layer.
     */
    private LayerAlignment alignment;

    public BucketLayerer(@Nonnull LayoutStep componentLayerer) {
        this.alignment = LayerAlignment.ADD_RIGHT_TOP_ALIGNED;
        if(componentLayerer == null) {
            throw new IllegalArgumentException("Single component layerer must not be null");
        } else {
            this.componentLayerer = componentLayerer;
        }
    }

    @Override
    public final void run(Graph graph, GraphItemContext context) {
        LayoutStep layerer = this.getComponentLayerer();
        // Maps each node to its component id, with a default of 0. nodeComponents fills it and
        // LabelIndex reads it again, so it must stay registered until the loop ends; the finally
        // block removes it.
        Cache map = graph.createNodeMap(Integer.class, Integer.valueOf(0));

        try {
            // The length of the returned array is the number of components; after this, only the
            // ids written into the map are used.
            int componentCount = BiconnectedComponents.nodeComponents(graph, map).length;
            // A graph with a single component goes straight to the component layerer on the
            // caller's context, skipping the buckets and the merge.
            if(componentCount == 1) {
                layerer.run(graph, context);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            }

            NodeList[] componentNodes = new NodeList[componentCount];

            for(int index = 0; index < componentNodes.length; ++index) {
                componentNodes[index] = new NodeList<>();
                if(GraphItemContext.debugFlags != 0) {
                    return;
                }
            }

            collect:
            {
                Iterator nodes = graph.getNodes().iterator();

                while(nodes.hasNext()) {
                    Node node = (Node)nodes.next();
                    // Each node goes into the bucket at its component id, so before sorting,
                    // bucket i holds exactly the nodes of component i.
                    componentNodes[((Integer)map.getValue(node)).intValue()].add(node);
                    if(GraphItemContext.debugFlags != 0) {
                        break collect;
                    }
                }

                // Sorting runs only after every node is bucketed, because the comparator compares
                // whole node lists.
                this.sortBuckets(componentNodes, map);
            }

            LabelIndex graphIndex = new LabelIndex(graph, map);

            // lay out each component on its own and merge its layers into the result
            for(int index = 0; index < componentCount; ++index) {
                // The component id is read back from the bucket's first node instead of using the
                // loop index, because sortBuckets may have moved buckets away from their id
                // positions.
                graphIndex.select(Integer.valueOf(((Integer)map.getValue(componentNodes[index].getFirst())).intValue()));
                // Each component gets its own empty layer list, so the layerer numbers its layers
                // from zero regardless of the layers already merged.
                GraphItemContext componentContext = new GraphItemContext(context, new NodeList<Layer>());
                layerer.run(graph, componentContext);
                this.layerWithAlignment(graph, componentContext, context);
                if(GraphItemContext.debugFlags != 0) {
                    return;
                }
            }

            graphIndex.clearAll();
        } finally {
            graph.removeNodeMap(map);
        }

    }

    /**
     * Reorders the component buckets in place with the configured comparator and leaves them
     * untouched when none is set; the indices map is not read here but is available to overriding
     * implementations.
     */
    protected void sortBuckets(@Nonnull NodeList<Node>[] components, @Nonnull ValueMap2<Node, Integer> indices) {
        Comparator comparator = this.getComparator();
        if(comparator != null) {
            Collections2.sort(components, comparator);
        }

    }

    @Nonnull
    public final LayoutStep getComponentLayerer() {
        return this.componentLayerer;
    }

    public final void setComponentLayerer(@Nonnull LayoutStep componentLayerer) {
        if(componentLayerer == null) {
            throw new IllegalArgumentException("SingleComponentLayerer must not be null");
        } else {
            this.componentLayerer = componentLayerer;
        }
    }

    @Nullable
    public final Comparator<NodeList<Node>> getComparator() {
        return this.comparator;
    }

    public final void setComparator(@Nullable Comparator<NodeList<Node>> comparator) {
        this.comparator = comparator;
    }

    @Nonnull
    public final LayerAlignment getAlignment() {
        return this.alignment;
    }

    public final void setAlignment(@Nonnull LayerAlignment alignment) {
        this.alignment = alignment;
    }

    /**
     * Merges one component's layers into the result; this implementation ignores the graph and
     * applies the configured alignment.
     */
    protected void layerWithAlignment(@Nonnull Graph graph, @Nonnull GraphItemContext bucketContext, @Nonnull GraphItemContext resultContext) {
        placeWithAlignment(bucketContext, resultContext, this.getAlignment());
    }

    /**
     * Turns the alignment into a layer offset and a node-order flag for copyLayer; source layer i
     * lands at target layer i + offset. With 5 target layers and 3 source layers, bottom alignment
     * gives offset 2 (layers 2 to 4) and center gives (5 - 3) / 2 = 1. ADD_ABOVE gives -3, so
     * three new layers go on top, and the default case appends below at offset 5. The RIGHT
     * variants pass true and the LEFT ones pass false.
     */
    static void placeWithAlignment(GraphItemContext source, GraphItemContext target, @Nonnull LayerAlignment alignment) {
        Indexable srcItems = source.getItems();
        Indexable dstItems = target.getItems();
        switch(alignment) {
            default:
                copyLayer(source, target, dstItems.size(), true);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_ABOVE:
                copyLayer(source, target, -srcItems.size(), true);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_RIGHT_TOP_ALIGNED:
                copyLayer(source, target, 0, true);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_LEFT_TOP_ALIGNED:
                copyLayer(source, target, 0, false);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_RIGHT_BOTTOM_ALIGNED:
                copyLayer(source, target, dstItems.size() - srcItems.size(), true);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_LEFT_BOTTOM_ALIGNED:
                copyLayer(source, target, dstItems.size() - srcItems.size(), false);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_RIGHT_CENTER_ALIGNED:
                copyLayer(source, target, (dstItems.size() - srcItems.size()) / 2, true);
                if(GraphItemContext.debugFlags == 0) {
                    return;
                }
            case ADD_LEFT_CENTER_ALIGNED:
                copyLayer(source, target, (dstItems.size() - srcItems.size()) / 2, false);
        }

    }

    /**
     * Merges every source layer into the target layer at its index plus offset, creating layers at
     * either end as needed. With offset -2, two layers are first inserted at the top, leaving
     * offset 0. Source layers 0 and 1 then fill the new layers, and source layer 2 joins the old
     * first layer.
     */
    private static void copyLayer(GraphItemContext source, GraphItemContext target, int offset, boolean preserveOrder) {
        int srcOffset = 0;
        Indexable srcItems = source.getItems();

        // source layers that would land above the target's first layer get new layers on top
        while(offset < 0) {
            target.insertItem(((Layer)srcItems.getAt(srcOffset)).getType(), srcOffset);
            ++srcOffset;
            ++offset;
            if(GraphItemContext.debugFlags != 0) {
                break;
            }
        }

        int srcIndex = 0;

        nextLayer:
        while(srcIndex < srcItems.size()) {
            Layer srcLayer = (Layer)srcItems.getAt(srcIndex);
            int dstIndex = srcIndex + offset;

            // When the source reaches past the target's last layer, empty layers of the source
            // layer's type are appended until the destination index exists.
            while(target.getItems().size() <= dstIndex) {
                target.insertItem(srcLayer.getType(), target.getItems().size());
                if(GraphItemContext.debugFlags != 0) {
                    continue nextLayer;
                }
            }

            Layer dstLayer = target.getItems().getAt(dstIndex);
            Node2 link;
            // With preserveOrder set, the source nodes are passed to addNode from last to first.
            if(preserveOrder) {
                link = srcLayer.getNodes().getTailLink();

                while(link != null) {
                    dstLayer.addNode((Node)link.getValue());
                    link = link.getPrev();
                    if(GraphItemContext.debugFlags != 0) {
                        return;
                    }
                }
            } else {
                // Otherwise the nodes are passed from first to last, and after each addNode the
                // destination list's head link is detached and attached again.
                NodeList dstNodes = dstLayer.getNodes();
                link = srcLayer.getNodes().getHeadLink();

                while(link != null) {
                    dstLayer.addNode((Node)link.getValue());
                    Node2 sourceLink = dstNodes.getHeadLink();
                    dstNodes.detach(sourceLink);
                    dstNodes.attach(sourceLink);
                    link = link.getNextLink();
                    if(GraphItemContext.debugFlags != 0) {
                        return;
                    }
                }
            }

            ++srcIndex;
            if(GraphItemContext.debugFlags != 0) {
                return;
            }
        }

    }
}
