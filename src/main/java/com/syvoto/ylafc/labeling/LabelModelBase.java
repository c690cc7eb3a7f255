package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.util.NodeList;

abstract class LabelModelBase {
  public static final int KIND_NONE = 0;

  public static final int KIND_ONE = 1;

  /**
   * The candidate positions of this label.
   */
  protected NodeList<Candidate> candidates;

  protected int index;

  private boolean enabled;
  private final int kind;
  protected final PlacementStrategy owner;
  /**
   * Starts with a state created for a null owner, until setState replaces it.
   */
  private LabelState state = LabelState.create((PlacementStrategy) null);

  /**
   * A new model starts disabled, and its candidates stay null until setCandidates is called.
   */
  protected LabelModelBase(int kind, PlacementStrategy owner) {
    this.kind = kind;
    setEnabled(false);
    this.owner = owner;
  }

  /**
   * Gets the kind of this label model.
   */
  public final int getKind() {
    return kind;
  }

  /**
   * Get all candidate positions of this label.
   */
  public final NodeList<Candidate> getCandidates() {
    return candidates;
  }

  // Returns true if this model is enabled
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Enables or disables this model.
   */
  public final void setEnabled(boolean e) {
    enabled = e;
  }

  // stores the candidates and assigns this model to each of them
  final void setCandidates(NodeList<Candidate> candidates) {
    // Every candidate is linked back to this model. A null list throws here when iterated.
    this.candidates = candidates;
    for (Candidate candidate : getCandidates()) {
      candidate.setModel(this);
    }
  }

  /**
   * Forces updating the label's properties.
   */
  public abstract void update();

  /**
   * Applies the label position defined by the given candidate.
   */
  public abstract void apply(Candidate param);

  final LabelState getState() {
    return state;
  }

  final void setState(LabelState state) {
    this.state = state;
  }

  abstract PlacementStrategy getSource();
}
