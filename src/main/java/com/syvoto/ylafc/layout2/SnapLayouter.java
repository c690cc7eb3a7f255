/*
 * Lays out a graph by wrapping its nodes as layout nodes, finding shared snap lines for them and
 * running a force model that pulls the wrappers onto those lines. Without a chain index all root
 * nodes are handled in one flat pass. With one, nested chains are handled depth-first before their
 * parent, each chain's members are tied to a box node standing for the chain root, and shiftGroup
 * then pushes each root's recorded offset down to its members. Most state comes from the base
 * class: chain, snapper, styles, context, parentItem and the offsetX and offsetY arrays indexed by
 * node index.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ListUtils2;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Snaps the nodes of each chain to shared snap lines, chain by chain.
 */
class SnapLayouter extends SnapBase {
  @Override
  protected void layoutGraph(Graph graph) {
    // Edges are processed only when chains are enabled and no chain index is set, and
    // includeHidden is what limits the pass to the selection.
    buildChains(graph, includeHidden, enableChains && chain == null);
    if (parentItem != null) {
      finishParent();
    }
  }

  private void buildChains(Graph graph, boolean restrictToSelection, boolean processEdges) {
    boolean debug = AbstractLayouter.debug;
    if (chain == null) {
      // With no chain index the root is null, so no box node is created and the root nodes form a
      // single level.
      buildSnapNodes(null, null, graph.getRootNodes(), restrictToSelection, processEdges);
      if (!debug) {
        return;
      }
    }
    //noinspection ConstantConditions
    buildSnapNodes(chain, chain.getRoot(), chain.getChain(chain.getRoot()), restrictToSelection, processEdges);
    // This runs after all snapping, so the offsets recorded for each chain root are final before
    // they are pushed down to the nested chains.
    shiftGroup(chain.getRoot(), chain.getChain(chain.getRoot()));
  }


  /**
   * Wraps the nodes of a chain, handles their nested chains first and runs the snap passes on the wrappers.
   * @param chain the chain index, or null to use the graph's root nodes
   * @param root the root of the chain, or null
   * @param nodes the nodes of the chain
   * @param enabled whether the style-based pairs and lines are added
   */
  private void buildSnapNodes(ChainIndex chain, Node root, Indexable<Node> nodes, boolean enabled, boolean processEdges) {
    boolean debug = AbstractLayouter.debug;
    if (chain != null) {
      // Nested chains are built first with style pairs and lines turned off, so an inner chain is
      // laid out before the level that holds its root.
      for (Node node : nodes) {
        if (chain.hasChain(node)) {
          buildSnapNodes(chain, node, chain.getChain(node), false, processEdges);
        }
        if (debug) {
          break;
        }
      }
    }

    ArrayList<LayoutNode> allNodes = new ArrayList<>();

    BoxNode boxNode = null;
    if (root != null) {
      boxNode = new BoxNode(graph, root);
      allNodes.add(boxNode);
    }

    ArrayList<NodeWrapper> currentLevel = new ArrayList<>(nodes.size());
    for (Node node : nodes) {
      if (debug) {
        return;
      }
      // The layer is the index of the chain that holds the node, or -1 when there is no chain
      // index or no chain is found.
      int layer = (chain != null && chain.findChain(node) != null) ? chain.findChain(node).getIndex() : -1;
      NodeWrapper wrapper = createWrapper(graph, node, layer);
      allNodes.add(wrapper);
      currentLevel.add(wrapper);
      if (boxNode != null) {
        // Each member is linked to the box node, which ties the chain's members to the box of its
        // root.
        wrapper.linkTo(boxNode);
      }
      if (debug) {
        break;
      }
    }
    applySnapPass(currentLevel, allNodes, enabled, processEdges);
  }

  private void applySnapPass(ArrayList<NodeWrapper> childNodes, ArrayList<LayoutNode> allNodes, boolean enabled, boolean processEdges) {
    // A single combined pass runs when edges are processed or the mode is not SNAP_X_Y, and the
    // results are applied right away.
    if (processEdges || snapMode != SnapMode.SNAP_X_Y) {
      SnapLineFinder.SnapResult result = computeSnapResult(childNodes, snapMode);
      ForceModel model = createForceModel(allNodes, snapMode, enabled, result.yLines, result.xLines, processEdges);
      if (context.isCancelled()) {
        return;
      }
      model.run(null);
      applyResults(result, result);

      if (!AbstractLayouter.debug) {
        return;
      }
    }// snap vertically and horizontally in two separate passes
    SnapLineFinder.SnapResult result = computeSnapResult(childNodes, SnapMode.SNAP_Y);
    // Each pass gets a copy of allNodes because createForceModel may append snap pairs to the list
    // it is given, and the copy keeps one pass's pairs out of the other.
    ForceModel model = createForceModel(new ArrayList<>(allNodes), SnapMode.SNAP_Y, enabled, result.yLines, result.xLines, false);
    if (context.isCancelled()) {
      return;
    }
    model.run(null);
    // The X candidates are built only after the Y model has run.
    SnapLineFinder.SnapResult result2 = computeSnapResult(childNodes, SnapMode.SNAP_X);
    model = createForceModel(new ArrayList<>(allNodes), SnapMode.SNAP_X, enabled, result2.yLines, result2.xLines, false);
    if (context.isCancelled()) {
      return;
    }
    model.run(null);
    applyResults(result, result2);
  }


  private ArrayList<SnapLineFinder.SnapCandidate> filterMovable(ArrayList<SnapLineFinder.SnapCandidate> candidates) {
    boolean debug = AbstractLayouter.debug;
    ArrayList<SnapLineFinder.SnapCandidate> result = new ArrayList<>();
    for (int i = 0; i < candidates.size(); i++) {
      if (debug) {
        return candidates;
      }
      SnapLineFinder.SnapCandidate candidate = candidates.get(i);
      NodeWrapper wrapper = (NodeWrapper) candidate.getShape();
      // A node that roots a nested chain is left out of the list given to the snapper, but it
      // stays in the full candidate list used to build the result.
      if (chain == null || !chain.hasChain(wrapper.getNode())) {
        result.add(candidate);
      }
      if (debug) {
        break;
      }
    }
    return result;
  }


  /**
   * @param childNodes the wrappers of the nodes of one chain
   */
  private SnapLineFinder.SnapResult computeSnapResult(ArrayList<NodeWrapper> childNodes, @Nonnull SnapMode mode) {
    ArrayList<SnapLineFinder.SnapCandidate> candidates = toCandidates(childNodes);
    snapper.snap(filterMovable(candidates), mode);
    return buildSnapResult(mode, candidates);
  }


  private ForceModel createForceModel(ArrayList<LayoutNode> allNodes, @Nonnull SnapMode mode, boolean enabled, ArrayList<SnapLineFinder.SnapLine> yLines, ArrayList<SnapLineFinder.SnapLine> xLines, boolean processEdges) {

    if (enabled && styles != null) {
      // The number of snap pairs depends on how many source and target nodes parentItem has, so
      // parentItem must be set whenever enabled is true and styles exist.
      ListUtils2.addAllNonEmpty(allNodes, (Collection) createSnapPairs(parentItem.getSourceNodes().size(), parentItem.getTargetNodes().size(), mode));
    }

    ForceModel result = new ForceModel(allNodes, context);
    result.setEnabled(true);

    if (enabled && styles != null) {
      addLinesForMode(result, xLines, yLines, mode, processEdges);
    }
    addSnapLines(result, xLines, yLines);

    addSecondaryLines(result, xLines, yLines);

    if (!processEdges) {
      // Without edge processing, snap constraints are added in place of the remaining lines.
      addSnapConstraints(result, xLines, yLines, mode);

      if (!AbstractLayouter.debug) {
        return result;
      }
    }
    addRemainingLines(result, xLines, yLines);

    return result;
  }

  @Override
  protected void addNodeToModel(ForceModel model, @Nonnull Direction2 direction, SnapLineFinder.SnapCandidate candidate, LayoutNode node) {
    boolean debug = AbstractLayouter.debug;
    ArrayList<LayoutNode> part1 = new ArrayList<>();
    part1.add(node);
    ArrayList<AbstractLayoutItem> part2 = new ArrayList<>();
    ArrayList<SnapLineFinder.SnapCandidate> neighbors = candidate.neighbors;
    for (int i = 0; i < neighbors.size(); i++) {
      // The node makes up one side and the shapes of the candidate's neighbors make up the other
      // side of the node added under spacingKey.
      part2.add((AbstractLayoutItem) neighbors.get(i).getShape());
      if (debug) {
        return;
      }
      if (debug) {
        break;
      }
    }
    model.addNode(part1, part2, direction, spacingKey);
  }

  private void shiftGroup(Node root, TypedIterable<Node> nodes) {
    boolean debug = AbstractLayouter.debug;
    double offsetX = 0, offsetY = 0;

    // The top chain root keeps a zero offset. Any other root moves its members by its own offset
    // and adds that offset to theirs, so a nested root is shifted by the sum. For example, a root
    // at (10,0) with a nested root member at (5,2) gives that member (15,2), and the recursion
    // below then applies (15,2) to the nested root's own members.
    if (root != chain.getRoot()) {
      offsetX = this.offsetX[root.getIndex()];
      offsetY = this.offsetY[root.getIndex()];
      for (Node node : nodes) {
        if (debug) {
          break;
        }
        Point location = node.getItem().getPosition();
        node.getItem().setPosition(location.x + offsetX, location.y + offsetY);
        this.offsetX[node.getIndex()] += offsetX;
        this.offsetY[node.getIndex()] += offsetY;
      }
    }

    // Recursion comes after the loop above, so each nested root's offset already includes its
    // parent's offset when it is read.
    for (Node node : nodes) {
      if (chain.isChainRoot(node)) {
        shiftGroup(node, chain.getChain(node));
      }
      if (debug) {
        break;
      }
    }
  }


  @Override
  protected PartitionGrid.GridCell findGridCell(SnapLineFinder.SnapLine group) {
    boolean debug = AbstractLayouter.debug;
    for (int i = 0; i < group.members.size(); i++) {
      // The first member whose style gives a grid cell that is not the default wins, and null is
      // returned when styles are missing or every cell is the default.
      Node node = ((NodeWrapper) ((SnapLineFinder.SnapCandidate) group.members.get(i)).getShape()).getNode();
      PartitionGrid.GridCell grid = null;
      if (styles != null) {
        grid = styles.styleOf(node);
      }
      if (grid != null && !grid.isDefault()) {
        return grid;
      }
      if (debug) {
        break;
      }
    }
    return null;
  }

  @Override
  protected boolean acceptsGroup(SnapLineFinder.SnapLine candidate) {
    return true;
  }

  private static class BoxNode extends GroupNode {

    private Rectangle bounds;

    BoxNode(Graph graph, Node group) {
      super(graph, group, true);
      bounds = group.getItem().getBox();
    }

    @Nonnull
    @Override
    public Rectangle getPosition() {
      return bounds;
    }

    @Override
    public boolean isExpandable() {
      return true;
    }

    @Override
    public boolean isCollapsible() {
      return false;
    }

    @Override
    public void setPosition(@Nonnull Rectangle bounds) {
      this.bounds = bounds;
      // The model works with bounds, but the root item is updated by size and center. For example,
      // x=10 and width=40 give centerX 30.
      double centerX = bounds.x + bounds.width / 2.0;
      double centerY = bounds.y + bounds.height / 2.0;
      getNode().getItem().setSize(bounds.width, bounds.height);
      getNode().getItem().setCenter(centerX, centerY);
    }
  }
}
