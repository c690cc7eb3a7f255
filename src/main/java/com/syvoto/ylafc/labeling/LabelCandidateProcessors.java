package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NodeLabel;

import javax.annotation.Nonnull;

/**
 * The hooks that check the candidate boxes of a label before the labeling chooses among them;
 * a candidate a processor rejects is not used.
 */
public final class LabelCandidateProcessors {
  private LabelCandidateProcessors() {
  }

  /** Checks the candidates of an edge label. */
  @FunctionalInterface
  public interface EdgeProcessor {
    boolean accept(@Nonnull Label label, @Nonnull Bounds candidate);
  }

  /** Checks the candidates of a node label. */
  @FunctionalInterface
  public interface NodeProcessor {
    boolean accept(@Nonnull NodeLabel label, @Nonnull Bounds candidate);
  }
}
