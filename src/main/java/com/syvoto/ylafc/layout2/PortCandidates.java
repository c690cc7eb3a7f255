package com.syvoto.ylafc.layout2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Matches the port candidates of an edge end with the port candidates of its node.
 */
public final class PortCandidates {

  private PortCandidates() {
  }

  /** A port taken on a node: the node's candidate set that holds it. */
  public interface NodePort {
    /** The candidate set of the node that holds the port, or null for a port not taken from a node set. */
    @Nullable
    LabelSet getNode();
  }

  /**
   * A possible port of an edge end: the candidate the edge prefers (may be null) and the candidate
   * that provides the port.
   */
  public static class Candidate implements NodePort {
    private final LabelSet preferredPort;
    private final LabelSet candidatePort;
    private final LabelSet node;

    /** A candidate that is not taken from a node set. */
    public Candidate(@Nullable LabelSet preferredPort, @Nonnull LabelSet candidatePort) {
      this(preferredPort, candidatePort, null);
    }

    public Candidate(@Nullable LabelSet preferredPort, @Nonnull LabelSet candidatePort, @Nullable LabelSet node) {
      this.preferredPort = preferredPort;
      this.candidatePort = candidatePort;
      this.node = node;
    }

    @Nullable
    public LabelSet getPreferredPort() {
      return preferredPort;
    }

    @Nonnull
    public LabelSet getCandidatePort() {
      return candidatePort;
    }

    @Nullable
    @Override
    public LabelSet getNode() {
      return node;
    }

    /** The port used: a fixed preferred port wins over the candidate port. */
    @Nonnull
    public LabelSet getPort() {
      return preferredPort != null && preferredPort.isFixed() ? preferredPort : candidatePort;
    }

    /** The sides allowed by both the preferred and the candidate port. */
    @Nonnull
    public PortSide getSide() {
      if (preferredPort == null) {
        return candidatePort.getSide();
      }
      PortSide common = preferredPort.getSide().and(candidatePort.getSide());
      return common.getBits() != 0 ? common : getPort().getSide();
    }

    /** Whether the port has a fixed location on the node. */
    public boolean isVisible() {
      return getPort().isFixed();
    }

    /** A candidate with a fixed port location: it wins over free ones when a port is picked. */
    public boolean isFlagged() {
      return isVisible();
    }

    /** A fixed port on a crossing leaves the edge no other way through it. */
    public boolean isBlocking() {
      return isVisible();
    }

    /** The port the edge prefers, may be null. */
    @Nullable
    public LabelSet getPrimaryLabels() {
      return getPreferredPort();
    }

    /** The port that the candidate provides. */
    @Nonnull
    public LabelSet getSecondaryLabels() {
      return getCandidatePort();
    }

    /** The cost of the preferred port plus the cost of the candidate port. */
    public double getCost() {
      return (preferredPort != null ? preferredPort.getCost() : 0) + candidatePort.getCost();
    }

    @Override
    public String toString() {
      return "Candidate[" + preferredPort + " -> " + candidatePort + "]";
    }
  }

  /**
   * Builds a candidate for each pair of a port of the edge end and a candidate set of the node that
   * share a side and, where both are fixed, the location. Sets whose bounds the given function can
   * not tell are skipped. With {@code byCost} the result is sorted by cost, cheapest first.
   *
   * @param owner not used for the matching; kept for the callers that pass the edge end's owner
   */
  @Nonnull
  public static ArrayList<Candidate> collect(@Nullable Object owner, boolean atSource, @Nonnull List<LabelSet> nodeSets,
                                             @Nonnull List<LabelSet> ports, @Nonnull Function<LabelSet, ?> boundsOf, boolean byCost) {
    ArrayList<Candidate> result = new ArrayList<>();
    for (LabelSet port : ports) {
      for (LabelSet set : nodeSets) {
        if (boundsOf.apply(set) == null) {
          continue;
        }
        if ((port.getSide().getBits() & set.getSide().getBits()) == 0) {
          continue;
        }
        if (port.isFixed() && set.isFixed() && !port.getOffset().equals(set.getOffset())) {
          continue;
        }
        result.add(new Candidate(port, set, set));
      }
    }
    if (byCost) {
      result.sort((a, b) -> Double.compare(a.getCost(), b.getCost()));
    }
    return result;
  }
}
