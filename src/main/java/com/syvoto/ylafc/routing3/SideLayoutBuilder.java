/*
 * Lays out the ports of the edges on one node side together with those of a paired builder, so
 * that both sides get matching parts in the same order. computeLayout groups this side's edges
 * into blocks with equal descriptors (fixed coordinate, aligned offset or independent). It merges
 * the paired builder's edges into those blocks as secondary edges and moves fixed blocks outside
 * the allowed range to the ends of the list. It then adds one part per group of edges to each of
 * two bundles. The paired builder's bundle is handed to it through setCachedResult, and this
 * side's bundle is returned.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.routing3.CaseMode;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DoubleUtils;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SpringEdge;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * owner, metrics, context, cache, labels and params are not declared here and come from
 * SegmentedLayerer; labels gives this side's edges in the order the blocks are built from.
 */
class SideLayoutBuilder extends SegmentedLayerer {
    /**
     * Used by descriptorOf to find aligned edge ends, and by independent blocks to test edges of
     * both sides against this builder's owner.
     */
    @Nonnull
    private final CaseMode alignment;

    /**
     * Builder of the opposite side; while it is null, computeLayout falls back to the inherited
     * layout and nothing is shared.
     */
    @Nonnull
    private SideLayoutBuilder other;

    /**
     * When true, each independent block is emitted as one paired part, without splitting out its
     * aligned edges.
     */
    private boolean enabled = true;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public SideLayoutBuilder(
            @Nonnull Node owner,
            @Nonnull NodeSide side,
            @Nonnull GraphItemContext context,
            @Nonnull BendConnectionCheck cache,
            @Nonnull CaseMode alignment) {
        super(owner, side, context, cache);
        this.alignment = alignment;
    }

    public final void setOther(@Nonnull SideLayoutBuilder other) {
        this.other = other;
    }

    /** Same as {@link #setOther(SideLayoutBuilder)}: the builder of the opposite side. */
    public final void setOpposite(@Nonnull SideLayoutBuilder opposite) {
        setOther(opposite);
    }

    /** Same as {@link #setEnabled(boolean)}: compact mode pairs independent blocks as a whole. */
    public final void setCompactMode(boolean value) {
        setEnabled(value);
    }

    /**
     * Called on one builder of the pair, it produces the parts for both sides, so the two bundles
     * always hold the same number of parts with equal sizes at each index.
     */
    @Override
    protected EdgeBundle computeLayout(@Nonnull List<Edge> source, @Nonnull Interval allowedRange) {
        if (other == null) {
            return super.computeLayout(source, allowedRange);
        }

        // The flag is false here and true for the paired side, the same split as the isOther
        // argument of descriptorOf.
        EdgeBundle bundle = new EdgeBundle(owner, metrics, false);
        EdgeBundle otherBundle = new EdgeBundle(other.owner, other.metrics, true);

        // Blocks must be built and merged before partitioning, because mergeNeighborEdges walks
        // them in this side's label order.
        NodeList<Block> blocks = buildBlocks();
        // partition by interval
        partitionByInterval(blocks, allowedRange);
        for (Block block : blocks) {
            // add parts according to the kind and value of the block
            switch (block.descriptor().kind()) {
                // Both sides sit at the fixed value and share the widest single span. For example,
                // spans 2 and 5 here against 3 there give size 5 on both.
                // A side without an edge at this value counts as span 0.
                case FIXED: {
                    double blockValue = block.descriptor().value();
                    double primarySegmentSize = block.primary().stream().mapToDouble(e -> context.edgeSpanOf(e).getSpan()).max().orElse(0.0);
                    double secondarySegmentSize = block.secondary().stream().mapToDouble(e -> context.edgeSpanOf(e).getSpan()).max().orElse(0.0);
                    double segmentSize = Math.max(primarySegmentSize, secondarySegmentSize);
                    bundle.addPart(PortChunk.ofEdges(block.primary(), segmentSize, blockValue));
                    otherBundle.addPart(PortChunk.ofEdges(block.secondary(), segmentSize, blockValue));

                    break;
                }
                // Aligned blocks compare summed spans: spans 2 and 3 here against 4 there give
                // size 5 on both sides, each part with count 1.
                case ALIGNED: {
                    double primarySegmentSize = CollectionUtils.sum(CollectionUtils.map(block.primary(), e -> context.edgeSpanOf(e).getSpan()));
                    double secondarySegmentSize = CollectionUtils.sum(CollectionUtils.map(block.secondary(), e -> context.edgeSpanOf(e).getSpan()));
                    double segmentSize = Math.max(primarySegmentSize, secondarySegmentSize);
                    bundle.addPart(PortChunk.ofEdgesCounted(block.primary(), 1, segmentSize));
                    otherBundle.addPart(PortChunk.ofEdgesCounted(block.secondary(), 1, segmentSize));

                    break;
                }
                case INDEPENDENT: {
                    // Enabled is the compact mode set through setCompactMode.
                    if (isEnabled()) {
                        // the whole block becomes one pair of parts
                        addSplitParts(block.primary(), block.secondary(), bundle, otherBundle);

                        break;
                    }

                    // An edge counts as free when the alignment has no value for it at this owner;
                    // the same owner is used for secondary edges too.
                    int primaryFree = CollectionUtils.countMatching(block.primary(), e -> !alignment.hasValueAtNode(e, owner));
                    int secondaryFree = CollectionUtils.countMatching(block.secondary(), e -> !alignment.hasValueAtNode(e, owner));

                    // without aligned edges the whole block becomes one pair of parts
                    if (primaryFree == block.primary().size() && secondaryFree == block.secondary().size()) {
                        addSplitParts(block.primary(), block.secondary(), bundle, otherBundle);
                        break;
                    }

                    // Only this many pairs of free edges are matched; surplus edges of the longer
                    // side end up in the remaining single parts.
                    int freeCount = Math.min(primaryFree, secondaryFree);

                    // pair the unaligned edges of both sides; runs of aligned edges get parts of their own
                    ArrayList<Edge> primary = new ArrayList<>();
                    ArrayList<Edge> secondary = new ArrayList<>();
                    int pi = 0;
                    int si = 0;
                    // Example: primary [f1, a1, f2] and secondary [f3, f4], with a1 aligned, give
                    // freeCount 2. The first pass pairs f1 with f3. The second finds a1, flushes
                    // pair (f1, f3) and emits a1 alone. The third pairs f2 with f4, which is
                    // flushed after the loop.
                    for (; freeCount > 0; ) {
                        boolean isPrimaryAligned = alignment.hasValueAtNode(block.primary().get(pi), owner);
                        if (isPrimaryAligned) {
                            if (primary.size() > 0) {
                                addSplitParts(primary, secondary, bundle, otherBundle);
                                primary = new ArrayList<>();
                                secondary = new ArrayList<>();
                            }
                            primary.add(block.primary().get(pi++));
                            // Reads the element after the run, so an aligned run is only collected
                            // while another primary edge follows it.
                            while (alignment.hasValueAtNode(block.primary().get(pi), owner)) {
                                // collect the whole run of aligned primary edges
                                primary.add(block.primary().get(pi++));
                            }
                            // Each aligned run is laid out by itself, and the opposite bundle gets
                            // an empty part of the same size to keep the parts in step.
                            addSingleParts(primary, bundle, otherBundle);
                            primary = new ArrayList<>();
                            continue;
                        }

                        boolean isSecondaryAligned = alignment.hasValueAtNode(block.secondary().get(si), owner);
                        if (isSecondaryAligned) {
                            if (primary.size() > 0) {
                                addSplitParts(primary, secondary, bundle, otherBundle);
                                primary = new ArrayList<>();
                                secondary = new ArrayList<>();
                            }
                            secondary.add(block.secondary().get(si++));
                            while (alignment.hasValueAtNode(block.secondary().get(si), owner)) {
                                // collect the whole run of aligned secondary edges
                                secondary.add(block.secondary().get(si++));
                            }
                            // Bundles are swapped here so the secondary edges go into the paired
                            // bundle and the empty filler into this side's bundle.
                            addSingleParts(secondary, otherBundle, bundle);
                            secondary = new ArrayList<>();
                            continue;
                        }

                        primary.add(block.primary().get(pi++));
                        secondary.add(block.secondary().get(si++));
                        freeCount--;
                    }

                    // Flushes the last pending pair, which the loop only writes out when it meets
                    // an aligned run.
                    if (primary.size() > 0) {
                        addSplitParts(primary, secondary, bundle, otherBundle);
                        primary = new ArrayList<>();
                        secondary = new ArrayList<>();
                    }

                    // the remaining primary edges form a part of their own
                    if (pi < block.primary().size()) {
                        // After the loop pi and si point past the consumed edges; everything left
                        // on a side becomes one single part with an empty counterpart.
                        for (; pi < block.primary().size(); ) {
                            primary.add(block.primary().get(pi++));
                        }

                        addSingleParts(primary, bundle, otherBundle);
                    }

                    // the remaining secondary edges form a part of their own
                    if (si < block.secondary().size()) {
                        for (; si < block.secondary().size(); ) {
                            secondary.add(block.secondary().get(si++));
                        }

                        addSingleParts(secondary, otherBundle, bundle);
                    }
                    break;
                }
            }
        }

        // set the result to be used by opposite layerer
        other.setCachedResult(otherBundle);

        return bundle;
    }

    /**
     * Example: three primary edges with span 1 each and one secondary edge with span 4 give count
     * 3 and size 4 for both parts.
     */
    private void addSplitParts(
            @Nonnull ArrayList<Edge> primary,
            @Nonnull ArrayList<Edge> secondary,
            @Nonnull EdgeBundle bundle,
            @Nonnull EdgeBundle otherBundle) {
        // both sides get a part sized for the larger of the two
        int primaryCount = primary.size();
        int secondaryCount = secondary.size();
        double primarySegmentSize = CollectionUtils.sum(CollectionUtils.map(primary, e -> context.edgeSpanOf(e).getSpan()));
        double secondarySegmentSize = CollectionUtils.sum(CollectionUtils.map(secondary, e -> context.edgeSpanOf(e).getSpan()));
        int count = Math.max(primaryCount, secondaryCount);
        double segmentSize = Math.max(primarySegmentSize, secondarySegmentSize);
        bundle.addPart(PortChunk.ofEdgesCounted(primary, count, segmentSize));
        otherBundle.addPart(PortChunk.ofEdgesCounted(secondary, count, segmentSize));
    }

    /**
     * The size and thickness of the empty part are taken from the laid-out part, so both sides
     * advance by the same amount.
     */
    private void addSingleParts(
            @Nonnull ArrayList<Edge> source,
            @Nonnull EdgeBundle bundle,
            @Nonnull EdgeBundle otherBundle) {
        // the other side gets an empty part of the same size
        PortChunk part = PortChunk.ofEdgesLaidOut(source, context);
        bundle.addPart(part);
        otherBundle.addPart(PortChunk.ofEmpty(part.getSize(), part.getThickness()));
    }

    /**
     * Both range ends are inclusive; the measure is taken as this side (isOther false).
     */
    private boolean isInRange(@Nonnull Edge e) {
        double value = metrics.measure(e, owner, false);
        return value >= params.getStart() && value <= params.getEnd();
    }

    /**
     * Groups the edges of this side into blocks of equal descriptors
     * and adds the edges of the other side to these blocks.
     */
    @Nonnull
    private NodeList<Block> buildBlocks() {
        // Merging needs the blocks from this side first, since the other side's edges are placed
        // relative to them.
        NodeList<Block> blocks = createBlocks();

        mergeNeighborEdges(blocks);

        return blocks;
    }

    @Nonnull
    private NodeList<Block> createBlocks() {
        // Consecutive edges with equal descriptors share a block; equal descriptors separated by a
        // different one get separate blocks.
        NodeList<Block> blocks = new NodeList<>();
        Block current = null;
        for (Edge e : labels) {
            BlockDescriptor cd = descriptorOf(e, false);
            // Fixed edges whose coordinate lies outside params are dropped from this side
            // entirely; other kinds are always kept.
            boolean addToPrimary = cd.kind() != BlockKind.FIXED || isInRange(e);
            if (!addToPrimary) {
                continue;
            }

            // sameAs compares values with DoubleUtils.doubleEquals, so nearly equal fixed
            // coordinates fall into one block.
            if (current == null
                    || !cd.sameAs(current.descriptor())) {
                current = new Block(cd);
                blocks.add(current);
            }

            current.primary().add(e);
        }

        return blocks;
    }

    /**
     * Walks the other side's edges with a cursor into the block list, which only moves forward or
     * onto a newly inserted block, so the other side's order is kept.
     */
    private void mergeNeighborEdges(@Nonnull NodeList<Block> blocks) {
        Node2<Block> currentLink = blocks.firstCell();
        for (Edge e : other.labels) {
            BlockDescriptor od = other.descriptorOf(e, true);

            // When the list is empty or the cursor has passed its end, a block with the edge's own
            // descriptor is appended; each case below then finds it and adds the edge to it.
            if (currentLink == null) {
                blocks.add(new Block(od));
                currentLink = blocks.lastCell();
            }

            switch (od.kind()) {
                case FIXED: {
                    // find the block in current list with the value equal to the other descriptor value
                    double valueToSearch = od.value();

                    // the previous block may already refer the same value
                    Node2<Block> prevLink = currentLink.getPrev();
                    // A new fixed block is inserted before the cursor without advancing it, so the
                    // next other-side edge with the same value finds that block here as the
                    // predecessor and joins it.
                    if ((prevLink != null ? prevLink.getValue().descriptor().kind() : null) == BlockKind.FIXED
                            && currentLink.getPrev().getValue().descriptor().value() == valueToSearch) {
                        currentLink.getPrev().getValue().secondary().add(e);
                        break;
                    }

                    // Skips independent blocks and stops at the first aligned block or at a fixed
                    // block whose value is not smaller, keeping fixed values ascending before the
                    // next aligned block.
                    while (true) {
                        // insert a new block before an aligned block or at the end of the list
                        if (currentLink == null
                                || currentLink.getValue().descriptor().kind() == BlockKind.ALIGNED) {
                            Block nb = new Block(od);
                            nb.secondary().add(e);
                            blocks.insertBefore(nb, currentLink);
                            break;
                        }

                        // independent blocks are skipped
                        if (currentLink.getValue().descriptor().kind() == BlockKind.INDEPENDENT) {
                            currentLink = currentLink.getNextLink();
                            continue;
                        }

                        // Only fixed blocks reach this point, since aligned blocks stop the loop
                        // and independent ones are skipped.
                        double currentValue = currentLink.getValue().descriptor().value();
                        if (valueToSearch < currentValue) {
                            Block nb = new Block(od);
                            nb.secondary().add(e);
                            blocks.insertBefore(nb, currentLink);
                            break;
                        }

                        // Equal values here are compared exactly, not with the tolerance of
                        // sameAs.
                        if (valueToSearch == currentValue) {
                            // current block refers the same value
                            currentLink.getValue().secondary().add(e);
                            currentLink = currentLink.getNextLink();
                            break;
                        }

                        currentLink = currentLink.getNextLink();
                    }

                    break;
                }
                // Aligned edges of the other side are matched to this side's aligned blocks by
                // order of appearance, not by offset value.
                case ALIGNED:
                    // the edge joins the next aligned block
                    while (currentLink.getValue().descriptor().kind() != BlockKind.ALIGNED) {
                        currentLink = currentLink.getNextLink();
                    }

                    currentLink.getValue().secondary().add(e);
                    currentLink = currentLink.getNextLink();
                    break;
                // The cursor does not advance after joining, so a run of independent other-side
                // edges collects in the same block.
                case INDEPENDENT: {
                    if (currentLink.getValue().descriptor().kind() == BlockKind.INDEPENDENT) {
                        currentLink.getValue().secondary().add(e);
                        break;
                    }

                    // insert a new block if current is not independent
                    Block nb = new Block(od);
                    nb.secondary().add(e);
                    // The cursor moves onto the inserted block, so following independent edges
                    // join it instead of creating more blocks.
                    currentLink = blocks.insertBefore(nb, currentLink);
                    break;
                }
            }
        }
    }

    @Nonnull
    private BlockDescriptor descriptorOf(@Nonnull Edge e, boolean isOther) {
        // Each builder calls this with its own owner, cache, metrics and alignment, so other-side
        // edges are classified from the other node's point of view.
        boolean isOwnerSource = e.getSource() == owner;
        // A fixed end takes precedence over an alignment offset; edges with neither get the shared
        // independent descriptor.
        if (cache.isFixed(e, context, isOwnerSource)) {
            double fixedValue = metrics.measure(e, owner, isOther);
            return new BlockDescriptor(BlockKind.FIXED, fixedValue);
        } else if (alignment.hasOffset(e, isOwnerSource)) {
            // The integer offset is stored as the descriptor value, so aligned blocks split
            // wherever the offset changes.
            int offset = alignment.offsetOf(e, isOwnerSource);
            return new BlockDescriptor(BlockKind.ALIGNED, offset);
        } else {
            return DEFAULT_DESCRIPTOR;
        }
    }

    /**
     * Example: with range 10 to 20, fixed blocks at 5, 15, 25 and 8 in that order become 5, 8, 15,
     * 25. Blocks at or below the start keep their relative order at the front, and blocks at or
     * above the end move to the back.
     */
    private static void partitionByInterval(@Nonnull NodeList<Block> blocks, @Nonnull Interval range) {
        // fixed blocks below the range move to the front, those above it to the back
        Node2<Block> lastBelow = null;
        Node2<Block> end = null;
        Node2<Block> node = blocks.firstCell();
        // end marks the first block moved to the back; reaching it again stops the walk, so moved
        // blocks are not visited twice.
        for (; node != end && node != null;) {
            BlockDescriptor d = node.getValue().descriptor();
            if (d.kind() != BlockKind.FIXED) {
                node = node.getNextLink();
                continue;
            }

            double value = d.value();
            // lastBelow tracks the last block moved to the front, so each further one goes after
            // it rather than before it.
            if (value <= range.getStart()) {
                Node2<Block> n = node.getNextLink();
                blocks.unlink(node);
                if (lastBelow == null) {
                    blocks.setFirst(node);
                } else {
                    blocks.insertAfter(node, lastBelow);
                }
                lastBelow = node;
                node = n;
                continue;
            }

            if (value >= range.getEnd()) {
                Node2<Block> n = node.getNextLink();
                blocks.unlink(node);
                blocks.setLast(node);
                // Only the first block moved to the back is remembered, as everything after it has
                // already been moved there.
                end = end != null ? end : node;
                node = n;
                continue;
            }

            node = node.getNextLink();
        }
    }

    /**
     * The codes feed BlockDescriptor.hashCode; fromCode maps them back.
     */
    private static enum BlockKind {
        FIXED(0),
        ALIGNED(1),
        INDEPENDENT(2);

        private final int code;

        BlockKind(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Any code other than 0, 1 or 2 throws IllegalArgumentException.
         */
        public static final BlockKind fromCode(int code) {
            return switch (code) {
                case 0 -> FIXED;
                case 1 -> ALIGNED;
                case 2 -> INDEPENDENT;
                default -> throw new IllegalArgumentException("Enum has no value " + code);
            };
        }
    }

    /**
     * Shared by all independent edges; its value 0.0 is never compared, since independent blocks
     * are matched by kind alone.
     */
    private static final BlockDescriptor DEFAULT_DESCRIPTOR = new BlockDescriptor(BlockKind.INDEPENDENT, 0.0);

    /**
     * Kind plus value: the measured coordinate for fixed blocks, the alignment offset for aligned
     * blocks, unused for independent ones.
     */
    private static class BlockDescriptor {
        private final BlockKind kind;

        private final double value;

        public BlockDescriptor(@Nonnull BlockKind kind, double value) {
            this.kind = kind;
            this.value = value;
        }

        @Nonnull
        public final BlockKind kind() {
            return this.kind;
        }

        public final double value() {
            return this.value;
        }

        /**
         * Kinds must match exactly; values are compared through DoubleUtils.doubleEquals rather
         * than with ==.
         */
        private boolean sameAs(@Nonnull BlockDescriptor other) {
            return kind() == other.kind()
                    && DoubleUtils.doubleEquals(value(), other.value());
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (SpringEdge.isSame(null, o)) return false;
            if (SpringEdge.isSame(this, o)) return true;
            if (o.getClass() != getClass()) {
                return false;
            }

            BlockDescriptor other = (BlockDescriptor) o;
            return sameAs(other);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kind().getCode(), value());
        }

        @Override
        public String toString() {
            return switch (kind()) {
                case FIXED -> "Fixed(" + value() + ")";
                case ALIGNED -> "Aligned(" + value() + ")";
                case INDEPENDENT -> "Independent";
                default -> "Invalid BlockDescriptor";
            };
        }
    }

    /**
     * Primary holds this side's edges and secondary the paired side's edges that share the
     * descriptor; both lists are filled in place through their getters.
     */
    private static class Block {
        private final BlockDescriptor descriptor;

        private final ArrayList<Edge> primary = new ArrayList<Edge>();

        private final ArrayList<Edge> secondary = new ArrayList<Edge>();

        public Block(@Nonnull BlockDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Nonnull
        public final BlockDescriptor descriptor() {
            return this.descriptor;
        }

        @Nonnull
        public final ArrayList<Edge> primary() {
            return this.primary;
        }

        @Nonnull
        public final ArrayList<Edge> secondary() {
            return this.secondary;
        }

        @Override
        public String toString() {
            return "Block: {" + descriptor() + ", " + primary() + ", " + secondary() + "}";
        }
    }

}
