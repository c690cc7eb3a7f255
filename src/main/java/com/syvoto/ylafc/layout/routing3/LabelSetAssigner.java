/*
 * Chooses one label set for each labeled end of an edge, taken from the end's own style or, when
 * that is empty, from the labels attached to its node. One Selector is cached per end node, so the
 * use counts it keeps for node-label sets carry over across every edge at that node for the life
 * of this assigner. A selector treats the end's arrow set as preferred, returns it when no labels
 * exist or none are compatible, and otherwise picks, among compatible sets, the one with the
 * smallest priority that still has uses left. Free sets get a side, bottom at the source and top
 * at the target, and a chosen set's point is written onto the edge.
 */
package com.syvoto.ylafc.layout.routing3;

import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.NodeInfo;
import com.syvoto.ylafc.routing3.NodeType2;
import com.syvoto.ylafc.routing3.EdgeLayoutData;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Utility that distinguishes and assigns proper {@link LabelSet}s.
 * <p>
 * The assignment is done depending on the initial given point and direction.
 * </p>
 */
final class LabelSetAssigner {

  private final GraphItemContext context;
  private final ValueMap2<Node, NodeLabelValue> nodeLabels;
  /**
   * Filled lazily and keyed by the end node itself, proxy nodes included.
   */
  private final HashMap<Node, Selector> selectors = new HashMap<Node, Selector>();

  public LabelSetAssigner(GraphItemContext context, ValueMap2<Node, NodeLabelValue> nodeLabels) {
    this.context = context;
    this.nodeLabels = nodeLabels;
  }

  /**
   * Returns a {@link LabelSet} for the source or target of the given edge and records
   * it at the item factory of the given context.
   *
   * @param e      the edge to compute a candidate for
   * @param source whether we want a source or target candidate
   * @param register the context whose item factory records the chosen label set, may be <code>null</code>
   * @return      the computed label set or <code>null</code> if no such is available
   */
  public final LabelSet assignLabelSet(Edge e, GraphItemContext register, boolean source) {
    Node node = source ? e.getSource() : e.getTarget();
    // The selector is created only on first use of the node, so later edges at that node draw from
    // the same remaining counts.
    Selector selector = selectors.computeIfAbsent(node, this::createSelector);
    LabelSet ls = selectLabelSet(e, selector, source);
    // Nothing is recorded when no set was chosen or no context was given.
    if (ls != null && register != null) {
      register.getItemFactory().recordLabelSet(e, source, ls);
    }
    return ls;
  }

  /**
   * Returns a {@link LabelSet} for the source or target of the given edge.
   *
   * @param e      the edge to compute a candidate for
   * @param source whether we want a source or target oriented label set
   * @return      the computed label set or <code>null</code> if no such is available
   */
  public final LabelSet assignLabelSet(Edge e, boolean source) {
    return assignLabelSet(e, (GraphItemContext)null, source);
  }

  /**
   * True only when the edge end's own style has entries; node labels are not looked at here.
   */
  final boolean hasLabels(Edge e, boolean source) {
    EdgeLayoutData ed = context.getEdgeContext(e);
    ElementList endStyle = source ? ed.getSourceStyle() : ed.getTargetStyle();
    if (endStyle != null && !endStyle.entries.isEmpty()) {
      return true;
    }
    return false;
  }

  private boolean hasNodeLabel(Node node) {
    return nodeLabels != null &&
      nodeLabels.get2(node) != null;
  }

  public final boolean hasAnyLabel(Edge e, boolean source) {
    Node node = source ? e.getSource() : e.getTarget();
    return hasLabels(e, source) || hasNodeLabel(node);
  }

  public final void assignLabels(Edge edge, GraphItemContext register) {
    // Ends at PROXY_FOR_EDGE_AT_GROUP nodes are skipped, as are ends with neither style entries
    // nor a node label.
    if (context.getNodeContext(edge.getSource()).getKind() != NodeType2.PROXY_FOR_EDGE_AT_GROUP && hasAnyLabel(edge, true)) {
      assignLabelSet(edge, register, true);
    }
    if (context.getNodeContext(edge.getTarget()).getKind() != NodeType2.PROXY_FOR_EDGE_AT_GROUP && hasAnyLabel(edge, false)) {
      assignLabelSet(edge, register, false);
    }
  }

  private Selector createSelector(Node node) {
    NodeInfo info = context.getNodeContext(node);
    if (info.getKind() == NodeType2.PROXY_FOR_EDGE_AT_GROUP) {
      // Proxy nodes take their node-label sets from the node their info refers to.
      node = info.getNode();
    }
    if (nodeLabels != null) {
      NodeLabelValue value = nodeLabels.get2(node);
      if (value != null) {
        return new Selector(this, value);
      }
    }
    return new Selector(this);
  }

  private LabelSet selectLabelSet(Edge e, Selector selector, boolean source) {
    return selector.choose(e, source);
  }

  static void applyPoint(LabelSet ls, Edge e, boolean source) {
    // The edge keeps its current end point when the set has no point.
    if (!ls.hasPoint()) {
      return;
    }
    if (source) {
      e.setSourcePoint(ls.getPoint());
      return;
    }
    e.setTargetPoint(ls.getPoint());
  }

  static LabelSet mirrorIfNeeded(LabelSet ls, boolean source) {
    // A free set is given BOTTOM at the source and TOP at the target; any other set is returned
    // unchanged.
    if (ls.isFree()) {
      ls = ls.withSide(source ? PortSide.BOTTOM : PortSide.TOP);
    }
    return ls;
  }

  /**
   * Tracks how many more times a label set of a node may still be chosen.
   */
  private static final class CandidateEntry {

    private final LabelSet labelSet;
    /**
     * Starts at the set's count and is decreased by pickBest each time the set is chosen.
     */
    public int remaining;

    public final LabelSet getLabelSet() {
      return labelSet;
    }

    public CandidateEntry(LabelSet labelSet) {
      this.labelSet = labelSet;
      this.remaining = labelSet.getCount();
    }

  }

  private static final class Selector {

    /**
     * Node-label entries still having uses, in comparator order; an entry leaves this list once
     * its count reaches zero.
     */
    private final NodeList<CandidateEntry> candidates;
    /**
     * Keeps every node-label entry even when used up, so pickBest can tell exhausted sets from
     * sets without a limit, which have no entry.
     */
    private final DefaultHashMap<LabelSet, CandidateEntry> byLabel;
    private final LabelSetAssigner owner;

    public Selector(LabelSetAssigner owner) {
      this(owner, null);
    }

    Selector(LabelSetAssigner owner, NodeLabelValue nodeLabels) {
      this.owner = owner;
      this.candidates = new NodeList<CandidateEntry>();
      this.byLabel = new DefaultHashMap<LabelSet, CandidateEntry>(CandidateEntry.class, null);
      // Without node labels both collections stay empty, so every set the selector meets has no
      // use limit.
      if (nodeLabels != null) {
        for (LabelSet ls : nodeLabels.labels) {
          CandidateEntry lc = new CandidateEntry(ls);
          candidates.add(lc);
          byLabel.put(ls, lc);
        }
        candidates.sort(createComparator());
      }
    }

    private static Comparator<CandidateEntry> createComparator() {
      // Orders by priority, then side flags, then place along the side: ascending x on TOP,
      // descending x on BOTTOM, ascending y on RIGHT, descending y otherwise; e.g. two TOP sets of
      // equal priority at x = 10 and x = 4 sort as 4, then 10.
      return Comparators.wrap((l, r) -> {
        LabelSet a = l.getLabelSet();
        LabelSet b = r.getLabelSet();
        int cmp = Comparators.compareInts(a.getPriority(), b.getPriority());
        if (cmp != 0) {
          return cmp;
        }
        PortSide as = a.getSide();
        PortSide bs = b.getSide();
        cmp = Comparators.compareInts(as.getFlags(), bs.getFlags());
        if (cmp != 0) {
          return cmp;
        }
        if (PortSide.TOP.equals(as)) {
          return Comparators.compareDoubles(a.getPoint().x, b.getPoint().x);
        }
        if (PortSide.BOTTOM.equals(as)) {
          return Comparators.compareDoubles(b.getPoint().x, a.getPoint().x);
        }
        if (PortSide.RIGHT.equals(as)) {
          return Comparators.compareDoubles(a.getPoint().y, b.getPoint().y);
        }
        return Comparators.compareDoubles(b.getPoint().y, a.getPoint().y);
      });
    }

    final LabelSet choose(Edge edge, boolean source) {
      // the label set explicitly requested for the edge end, e.g., via arrow
      LabelSet preferred = preferredArrow(edge, source);
      Point sl = source ? edge.getSourceLocation() : edge.getTargetLocation();
      // Uses the end's style, or a list built from the node's labels when that style is missing or
      // empty.
      ElementList labels = labelsFor(edge, source);
      // return preferred label if no labels are given
      if (labels == null || labels.entries.isEmpty()) {
        return preferred;
      }
      // gather the label sets compatible with the preferred one
      Collection<LabelSet> compat = filterCompatible(labels, preferred, sl);
      // No label matched the preferred set's point and side rules.
      if (compat.isEmpty()) {
        if (preferred != null) {
          // prefer explicitly requested (arrow-)item over label-sets
          return preferred;
        }
        LabelSet chosen = findLabel(labels, edge, source);
        LabelSet ls = LabelSetAssigner.mirrorIfNeeded(chosen != null ? chosen : pickBest(compat), source);
        LabelSetAssigner.applyPoint(ls, edge, source);
        return ls;
      }
      // Without a preferred set every label is compatible; a pick limited to the remaining
      // node-label candidates is tried first, and only for ends with their own style entries.
      if (preferred == null) {
        LabelSet explicit = findLabel(labels, edge, source);
        if (explicit != null) {
          return explicit;
        }
      }
      // return any other
      LabelSet chosen = LabelSetAssigner.mirrorIfNeeded(pickBest(compat), source);
      LabelSetAssigner.applyPoint(chosen, edge, source);
      return chosen;
    }

    private LabelSet findLabel(
        ElementList labels,
        Edge edge,
        boolean source
    ) {
      // Ends labeled only through their node return null here and fall back to the caller's pick.
      if (owner.hasLabels(edge, source)) {
        LabelSet pick = pickBest(retainCandidates(labels));
        if (pick != null) {
          LabelSet ls = LabelSetAssigner.mirrorIfNeeded(pick, source);
          LabelSetAssigner.applyPoint(ls, edge, source);
          return ls;
        }
      }
      return null;
    }

    private LabelSet preferredArrow(Edge edge, boolean source) {
      return source
        ? owner.context.getEdgeContext(edge).getSourceArrow()
        : owner.context.getEdgeContext(edge).getTargetArrow();
    }

    private Collection<LabelSet> filterCompatible(
        ElementList labels,
        LabelSet preferred,
        @Nonnull Point sl
    ) {
      Collection<LabelSet> compat = new ArrayList<LabelSet>();
      for (LabelSet ls : labels.entries) {
        if (preferred == null || isCompatible(ls, preferred, sl)) {
          compat.add(ls);
        }
      }
      return compat;
    }

    private Collection<LabelSet> retainCandidates(ElementList labels) {
      Collection<LabelSet> retainable = new ArrayList<LabelSet>();
      // With no candidates left, or none from node labels, every label entry is returned
      // unfiltered.
      if (this.candidates.count == 0) {
        return labels.entries;
      }
      HashSet<LabelSet> avail = CollectionUtils.toHashSet(labels.entries);
      // Walking the sorted candidates keeps comparator order and drops sets that are not among the
      // labels.
      for (CandidateEntry lc : candidates) {
        LabelSet ls = lc.getLabelSet();
        if (avail.contains(ls)) {
          retainable.add(ls);
        }
      }
      return retainable;
    }

    private static boolean isCompatible(LabelSet ls, LabelSet preferred, @Nonnull Point sl) {
      PortSide side = ls.getSide();
      // check for compatible point
      Point pt = ls.hasPoint() ? ls.getPoint() : Point.ZERO;
      // If the preferred set has a point, ls needs its own point at or before sl; a free preferred
      // set accepts any side, otherwise sides must match. E.g. for a preferred TOP set with a
      // point, a TOP set with a point at or before sl passes, while a TOP set without a point or a
      // RIGHT set fails.
      boolean v = (!preferred.hasPoint() || (ls.hasPoint() && Point.isAtOrBefore(pt, sl))) &&
        (preferred.isFree() || side.equals(preferred.getSide()));
      return v;
    }

    /**
     * Picks the smallest priority among sets without an entry or with uses left; on equal priority
     * the first met wins, as the test is strict. E.g. for priorities 3, 1, 1 where the first 1 has
     * count 1, the first call returns that set and the next call with the same sets returns the
     * second 1.
     */
    private LabelSet pickBest(Collection<LabelSet> compat) {
      LabelSet bestLs = null;
      double bestCnt = -Double.MAX_VALUE;
      for (LabelSet ls : compat) {
        CandidateEntry col = byLabel.get(ls);
        if (col == null || col.remaining > 0) {
          double cost = -ls.getPriority();
          if (cost > bestCnt) {
            bestCnt = cost;
            bestLs = ls;
          }
        }
      }
      CandidateEntry col = bestLs == null ? null : byLabel.get(bestLs);
      if (col != null) {
        col.remaining -= 1;
        // An exhausted entry leaves the candidates list but stays in byLabel, so later calls skip
        // it.
        if (col.remaining <= 0) {
          candidates.remove(col);
        }
      }
      return bestLs;
    }

    private ElementList labelsFor(Edge e, boolean source) {
      EdgeLayoutData ed = owner.context.getEdgeContext(e);
      ElementList ls = source ? ed.getSourceStyle() : ed.getTargetStyle();
      // A node without labels leaves the result as it was: null when the style was missing, empty
      // when it had no entries.
      if (ls == null || ls.entries.isEmpty()) {
        {
          // check for node label
          Node node = source ? e.getSource() : e.getTarget();
          NodeLabelValue nlv = lookupNodeLabel(node, owner.nodeLabels);
          if (nlv != null) {
            ls = new ElementList();
            for (LabelSet item : nlv.labels) {
              ls.addItem(item);
            }
          }
        }
      }
      return ls;
    }

    private NodeLabelValue lookupNodeLabel(Node source, ValueMap2<Node, NodeLabelValue> nodeLabels) {
      return nodeLabels != null ? nodeLabels.get2(source) : null;
    }

  }

}
