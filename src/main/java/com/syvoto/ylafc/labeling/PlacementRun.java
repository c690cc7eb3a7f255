package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Improves placed labels by simulated annealing: each label is moved by random steps whose size
 * follows the falling temperature, and a move is kept when it lowers the overlaps of the label with
 * nodes and other labels (or, while the temperature is high, with a chance even when it does not).
 */
class PlacementRun {
  /** How much a step away from the placed position costs, per unit of distance. */
  private static final double MOVE_COST = 0.01;

  private final LabelState weights;
  private final SeededRandom random = new SeededRandom(28082024L);
  private double passes = 5.0;
  private double startTemperature = 35.0;
  private double step = 5.0;
  private boolean restart;
  private boolean shuffle;

  PlacementRun(@Nullable PlacementStrategy strategy) {
    this.weights = LabelState.create(strategy);
  }

  /** The number of passes over all labels. */
  final void setPasses(double passes) {
    this.passes = passes;
  }

  /** The largest step of the first pass. */
  final void setStartTemperature(double startTemperature) {
    this.startTemperature = startTemperature;
  }

  /** How much the temperature falls from one pass to the next (it never falls below one). */
  final void setStep(double step) {
    this.step = step;
  }

  /** Whether each pass starts from the best placement found so far. */
  final void setRestart(boolean restart) {
    this.restart = restart;
  }

  /** Whether the labels are visited in a new random order in each pass. */
  final void setShuffle(boolean shuffle) {
    this.shuffle = shuffle;
  }

  /** Moves the labels that the filters select (all labels for a null filter). */
  final void run(@Nonnull Graph graph, @Nullable ValueMap2<NodeLabel, Boolean> nodeFilter, @Nullable ValueMap2<Label, Boolean> labelFilter) {
    List<Label> labels = new ArrayList<>();
    List<Node> owners = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      for (NodeLabel l : n.getNodeLabels()) {
        if (nodeFilter == null || Boolean.TRUE.equals(nodeFilter.get2(l))) {
          labels.add(l);
          owners.add(n);
        }
      }
    }
    for (Edge e : graph.getEdges()) {
      for (Label l : e.getEdgeLabels()) {
        if (labelFilter == null || Boolean.TRUE.equals(labelFilter.get2(l))) {
          labels.add(l);
          owners.add(null);
        }
      }
    }
    if (labels.isEmpty()) {
      return;
    }
    List<Rectangle> nodeBoxes = new ArrayList<>();
    List<Node> nodes = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      nodes.add(n);
      nodeBoxes.add(n.getBox().getBounds());
    }
    Set<Label> moving = Collections.newSetFromMap(new IdentityHashMap<>());
    moving.addAll(labels);
    List<Bounds> others = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      for (NodeLabel l : n.getNodeLabels()) {
        if (!moving.contains(l)) {
          others.add(l.getLayoutBox());
        }
      }
    }
    for (Edge e : graph.getEdges()) {
      for (Label l : e.getEdgeLabels()) {
        if (!moving.contains(l)) {
          others.add(l.getLayoutBox());
        }
      }
    }

    int count = labels.size();
    OrientedRectangle[] start = new OrientedRectangle[count];
    OrientedRectangle[] current = new OrientedRectangle[count];
    for (int i = 0; i < count; i++) {
      start[i] = new OrientedRectangle(labels.get(i).getLayoutBox());
      current[i] = new OrientedRectangle(start[i]);
    }
    OrientedRectangle[] best = copy(current);
    double bestCost = totalCost(current, start, owners, nodes, nodeBoxes, others);

    GraphHelper helper = graph.getDataRegistry().getHelper();
    int[] order = new int[count];
    for (int i = 0; i < count; i++) {
      order[i] = i;
    }
    double temperature = startTemperature;
    for (int pass = 0; pass < passes && !helper.isCancelled(); pass++) {
      if (restart) {
        current = copy(best);
      }
      if (shuffle) {
        for (int i = count - 1; i > 0; i--) {
          int j = random.nextInt(i + 1);
          int t = order[i];
          order[i] = order[j];
          order[j] = t;
        }
      }
      for (int k = 0; k < count; k++) {
        int i = order[k];
        double before = labelCost(i, current, start, owners, nodes, nodeBoxes, others);
        OrientedRectangle moved = new OrientedRectangle(current[i]);
        moved.translate((random.nextDouble() * 2 - 1) * temperature, (random.nextDouble() * 2 - 1) * temperature);
        OrientedRectangle old = current[i];
        current[i] = moved;
        double after = labelCost(i, current, start, owners, nodes, nodeBoxes, others);
        double delta = after - before;
        // worse moves pass with a chance that shrinks with the temperature
        if (delta > 0 && random.nextDouble() >= Math.exp(-delta * startTemperature / Math.max(temperature, 1e-9))) {
          current[i] = old;
        }
      }
      double cost = totalCost(current, start, owners, nodes, nodeBoxes, others);
      if (cost < bestCost) {
        bestCost = cost;
        best = copy(current);
      }
      temperature = Math.max(1.0, temperature - step);
    }
    for (int i = 0; i < count; i++) {
      labels.get(i).setLayoutBox(best[i]);
    }
  }

  private static OrientedRectangle[] copy(OrientedRectangle[] boxes) {
    OrientedRectangle[] result = new OrientedRectangle[boxes.length];
    for (int i = 0; i < boxes.length; i++) {
      result[i] = new OrientedRectangle(boxes[i]);
    }
    return result;
  }

  private double totalCost(OrientedRectangle[] boxes, OrientedRectangle[] start, List<Node> owners, List<Node> nodes,
      List<Rectangle> nodeBoxes, List<Bounds> others) {
    double sum = 0;
    for (int i = 0; i < boxes.length; i++) {
      sum += labelCost(i, boxes, start, owners, nodes, nodeBoxes, others);
    }
    return sum;
  }

  /** The overlaps of one label with the nodes (except its own) and the other labels, and its move. */
  private double labelCost(int i, OrientedRectangle[] boxes, OrientedRectangle[] start, List<Node> owners, List<Node> nodes,
      List<Rectangle> nodeBoxes, List<Bounds> others) {
    OrientedRectangle box = boxes[i];
    double cost = 0;
    for (int n = 0; n < nodes.size(); n++) {
      if (nodes.get(n) != owners.get(i)) {
        cost += weights.nodeOverlapWeight() * OverlapCalculator.overlapRatioWithRect(box, nodeBoxes.get(n));
      }
    }
    for (int j = 0; j < boxes.length; j++) {
      if (j != i) {
        cost += weights.spanWeight() * OverlapCalculator.overlapRatio(box, boxes[j]);
      }
    }
    for (Bounds other : others) {
      cost += weights.spanWeight() * OverlapCalculator.overlapRatio(box, other);
    }
    cost += weights.positionWeight() * MOVE_COST * box.getCenter().distance(start[i].getCenter());
    return cost;
  }
}
