package com.syvoto.ylafc.labeling;

/**
 * Candidate boxes given for an edge label, each with its weight (1 is the best); the labeling
 * weighs them together with the candidates it generates.
 */
public class EdgeLabelCandidateSet extends LabelCandidateSet {
}
