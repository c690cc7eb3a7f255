package com.syvoto.ylafc.labeling;

/**
 * Candidate boxes given for a node label, each with its weight (1 is the best); the labeling
 * weighs them together with the candidates of the label's model.
 */
public class NodeLabelCandidateSet extends LabelCandidateSet {
}
