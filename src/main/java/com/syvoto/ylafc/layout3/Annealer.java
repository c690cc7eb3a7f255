package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph2.ElementFlags;
import com.syvoto.ylafc.graph2.ElementPairs;
import com.syvoto.ylafc.layout2.Intersections;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.TriFunction;
import com.syvoto.ylafc.util.ValueHolder2;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Searches for node swaps that lower the cost of the cost model, using simulated annealing.
 */
final class Annealer {
  private static final double INITIAL_TEMPERATURE = 10;
  private static final double MIN_TEMPERATURE = 1.0;
  private static final double MOVES_PER_NODE = 2;
  private static final int MIN_POPULATION = 2;
  private static final double COOLING_RATE = 0.85;

  /**
   * The swap filter to limit the swapping of nodes.
   */
  private TriFunction<Node, Node, int[], Boolean> swapFilter = (a, b, indices) -> true;

  /**
   * Gets the swap filter.
   */
  public final TriFunction<Node, Node, int[], Boolean> getSwapFilter() {
    return swapFilter;
  }

  /**
   * Sets the swap filter to limit the swapping of nodes.
   */
  public final void setSwapFilter(TriFunction<Node, Node, int[], Boolean> value) {
    this.swapFilter = value;
  }

  private Consumer<SavedPositions> improvementListener = (x) -> {
  };

  /**
   * Gets the listener that is notified whenever a better solution is found.
   */
  public final Consumer<SavedPositions> getImprovementListener() {
    return improvementListener;
  }

  /**
   * Sets the listener that is notified whenever a better solution is found.
   */
  public final void setImprovementListener(Consumer<SavedPositions> value) {
    this.improvementListener = value;
  }

  /**
   * The cost model to use for calculating node costs.
   */
  private final EdgeLayouter costModel;

  /**
   * Gets the cost model to use for calculating node costs.
   */
  public final EdgeLayouter getCostModel() {
    return costModel;
  }

  private int iterationLimit = Integer.MAX_VALUE;
  /**
   * Limits the total number of moves of one annealing run.
   */
  final int getIterationLimit() {
    return this.iterationLimit;
  }
  /**
   * Limits the total number of moves of one annealing run.
   */
  final void setIterationLimit(int value) {
    this.iterationLimit = value;
  }

  private int sampleLimit = 1000;
  /**
   * Gets the sample limit.
   */
  final int getSampleLimit() {
    return this.sampleLimit;
  }
  /**
   * Sets the sample limit.
   */
  final void setSampleLimit(int value) {
    this.sampleLimit = value;
  }

  /**
   * The graph whose nodes are swapped.
   */
  private final Graph graph;

  /**
   * The random number generator to use.
   */
  private final SeededRandom random;

  public static final NamedKey<Boolean> FLAG_KEY = LayoutDataKeys.flagKey;

  /**
  * Creates a new instance.
  */
  public Annealer(Graph graph, SeededRandom random, EdgeLayouter costModel) {
    this.graph = graph;
    this.random = random;
    this.costModel = costModel;
  }

  /**
   * Performs simulated annealing by swapping nodes, keeping the given index array in sync.
   *
   * @return the cost of the resulting layout
   */
  private double anneal(
          ArrayList<ArrayList<Node>> moves,
          int[] indices, Supplier<Boolean> abort) {
    boolean again = LayoutContext2.Flags.ENABLED;
    getCostModel().layoutGraph(this.graph);

    double best = getCostModel().totalCost();
    // Twice the node count, but never below MIN_POPULATION, e.g. 7 nodes give 14 moves per
    // temperature and an empty graph gives 2.
    int movesPerTemperature = Math.max(MIN_POPULATION, (int)(MOVES_PER_NODE * this.graph.nodes().size()));

    // Starting at 10 and multiplied by 0.85 per round, the temperature first drops to 1.0 or below
    // after 15 rounds (10 * 0.85^15 is about 0.87), so at most 15 rounds run.
    double temperature = INITIAL_TEMPERATURE;
    int moveCount = 0;
    outer:
    while (temperature > MIN_TEMPERATURE) {
      attempts:
      while (moveCount < getIterationLimit() && !abort.get()) {
        for (int i = 0; i < movesPerTemperature; i++) {
          if (again) {
            continue attempts;
          }
          // Checked per move as well, so the run stops exactly at the iteration limit, even in the
          // middle of a round.
          if (moveCount >= getIterationLimit()) {
            break;
          }
          // Picks one of the move lists at random, then two different entries of it; every list is
          // expected to hold at least two nodes.
          Pair<Node, Node> nodes = pickPair(moves.get(random.nextInt(moves.size())));
          Node first = nodes.getFirst();
          Node second = nodes.getSecond();

          // The swap is applied before the cost is read and before the filter runs, so both see
          // the swapped layout and index array.
          swap(first, second, indices, getCostModel());
          double cost = getCostModel().totalCost();
          if (getSwapFilter().apply(first, second, indices)) {
            // A zero cost cannot be improved, so the swap is kept and the run ends at once.
            if (cost == 0.0)
              return cost;
            // best holds the cost of the last accepted move, not the lowest cost seen, because
            // worse moves can be accepted too.
            if (acceptMove(cost - best, temperature, random)) {
              best = cost;
              if (again) {
                swap(first, second, indices, getCostModel());
              }
            } else {
              // revert
              swap(first, second, indices, getCostModel());
            }
            if (again) {
              swap(first, second, indices, getCostModel());
            }
          } else {
            // revert
            swap(first, second, indices, getCostModel());
          }

          moveCount++;
        }
        // Cooling makes uphill moves less likely in later rounds.
        temperature *= COOLING_RATE;
        if (again) {
          return best;
        }
        continue outer;
      }
      break;
    }
    return best;
  }

  /**
   * Swaps the positions and indices of two nodes, detaching them from the cost model before
   * and attaching them again afterwards.
   */
  private static void swap(Node first, Node second, int[] indices, EdgeLayouter cost) {
    // The nodes leave the cost model while their centers change and rejoin afterwards, so the
    // model's totals always match the positions.
    cost.detachNodes(first, second);

    Point temp = first.getLayout().getCenter();
    first.getLayout().setCenter(second.getLayout().getCenter());
    second.getLayout().setCenter(temp);

    // indices is addressed by Node.getIndex(), so it needs one entry per node of the graph.
    int indexOnGraphTemp = indices[first.getIndex()];
    indices[first.getIndex()] = indices[second.getIndex()];
    indices[second.getIndex()] = indexOnGraphTemp;

    cost.attachNodes(first, second);
  }

  /**
   * Determines whether a move will be accepted given the cost difference and the current temperature.
   *
   * @param costDiff The cost difference caused by the move.
   * @param temperature The current temperature.
   * @return True if the move will be accepted; False otherwise.
   */
  private boolean acceptMove(double costDiff, double temperature, SeededRandom random) {
    if (costDiff < 0) {
      return true;
    } else {
      // Uphill moves pass with probability exp(-diff / temperature), e.g. a cost rise of 2 passes
      // about 82% of the time at temperature 10 and about 19% at 1.2.
      return Math.exp(-costDiff / temperature) >= random.nextDouble();
    }
  }

  /**
   * Picks two different nodes from the supplied list.
   *
   * @param nodes the list of nodes, permuted in-place
   * @return the Pair of nodes
   */
  private Pair<Node, Node> pickPair(ArrayList<Node> nodes) {
    int i = random.nextInt(nodes.size());
    Node first = nodes.get(i);
    // swap the picked node with last node, un-picking it
    nodes.set(i, nodes.get(nodes.size() - 1));
    nodes.set(nodes.size() - 1, first);
    Node second = nodes.get(random.nextInt(nodes.size() - 1));
    return new Pair<>(first, second);
  }

  /**
   * Lays out the graph along the given moves and evolves a population of copies of the current positions.
   *
   * @param moves         the lists of nodes that may be swapped with each other
   * @param sample        the size of the initial population
   * @param generations   a limit for the number of population generations
   * @param keepTheBest   the maximum number of candidates kept for a generation
   * @param abort         a callback to abort the process
   * @return the best member found
   */
  final SavedPositions optimize(
          ArrayList<ArrayList<Node>> moves,
          int sample, int generations, int keepTheBest, Supplier<Boolean> abort) {

    // The population is copied from this layout, so it has to be computed first.
    this.getCostModel().layoutWithPaths(this.graph, moves);
    return this.evolve(moves, createPopulation(sample), generations, keepTheBest, abort);
  }

  /**
   * Derives an initial population from the current layout by generating 'sample' number of copies.
   * @param sample the number of copies
   * @return a list of {@link SavedPositions} instances with the identity order and the current cost
   */
  private ArrayList<SavedPositions> createPopulation(int sample) {
    boolean momentToSeeOnce = LayoutContext2.Flags.ENABLED;
    ArrayList<SavedPositions> population = new ArrayList<>();
    double cost = getCostModel().totalCost();
    // Identity order: every member starts equal, and only the random annealing in evaluateAll
    // makes them differ.
    int[] indices = new int[this.graph.nodes().size()];
    for (int i = 0; i < indices.length; ) {
      indices[i] = i++;
      if (momentToSeeOnce)
        break;
    }

    for (int i = 0; i < sample; i++) {
      if (momentToSeeOnce)
        return population;
      population.add(new SavedPositions(this.graph, indices, cost));
    }
    return population;
  }

  final SavedPositions evolve(ArrayList<ArrayList<Node>> moves,
                              ArrayList<SavedPositions> population,
                              int generations,
                              int keepTheBest,
                              Supplier<Boolean> abort) {
    boolean again = LayoutContext2.Flags.ENABLED;

    SavedPositions best = population.get(0);
    int generation = 0;
    int counter = generation;
    int bound = generations;
    genloop:
    while (counter < bound && !abort.get()) {
      population = evaluateAll(moves, population, abort);
      if (population.isEmpty())
        break;
      // Ascending by the value the annealing run returned, so the cheapest member comes first.
      Collections2.sort(population, (q1, q2) -> Double.compare(q1.temperature, q2.temperature));

      SavedPositions current = population.get(0);
      // Ties also replace best, as long as the member is a different object, and the listener is
      // notified then as well.
      if (current.temperature <= best.temperature && current != best) {
        best = current;
        getImprovementListener().accept(best);
      }
      // stop once a zero-cost solution is found
      if (best.temperature == 0 && !again)
        break;
      for (SavedPositions p : population)
      {
        // counter and bound serve only as scratch values here; both are reset to the generation
        // counters at the end of the loop body.
        counter = p.minValue;
        bound = Integer.MAX_VALUE;
        if (again)
          continue genloop;
        // A minValue of Integer.MAX_VALUE is treated as unset and becomes 5. Otherwise it counts
        // down once per generation, and evaluateAll keeps a member that does not improve only
        // while its count is above 0.
        if (counter == bound) {
          p.minValue = 5;
          if (again)
            --p.minValue;
        } else
          --p.minValue;
        if (again)
          break;
      }

      // keep the best candidates
      population = AddAllHelper.copyRange(population, 0, Math.min(population.size(), keepTheBest));
      // add the best one again
      population.add(best);
      generation++;

      if (again)
        break;
      counter = generation;
      bound = generations;
    }

    // The graph is left in the positions of the returned member.
    best.restorePositions();
    return best;
  }

  /**
   * Counts overlaps between a node and an edge that does not end at that node, and crossings
   * between two edges that share no end node.
   */
  public static int countViolations(Graph graph) {
    boolean breath = LayoutContext2.Flags.ENABLED;
    Iterable pairs = Intersections.pairsOf(graph, ElementFlags.EDGE.or(ElementFlags.NODE), (Iterable) null);
    int violations = 0;
    for (ElementPairs.NodeAndParallel pair : (Iterable<ElementPairs.NodeAndParallel>) pairs) {
      Object first = pair.getFirst();
      boolean firstIsNode = first instanceof Node;
      if (breath)
        return firstIsNode ? 1 : 0;
      Node nodeA = firstIsNode ? (Node) first : null;
      ValueHolder2<Edge> edgeA = new ValueHolder2<>();
      if (firstIsNode && tryEdgeFirst(pair.getSecond(), edgeA) && edgeA.value.getSource() != nodeA
          && edgeA.value.getTarget() != nodeA) {
        violations++;
      }

      Object second = pair.getSecond();
      boolean secondIsNode = second instanceof Node;
      Node nodeB = secondIsNode ? (Node) second : null;
      ValueHolder2<Edge> edgeB = new ValueHolder2<>();
      if (secondIsNode && tryEdgeSecond(pair.getFirst(), edgeB) && edgeB.value.getSource() != nodeB
          && edgeB.value.getTarget() != nodeB) {
        violations++;
      }

      Object secondElement = pair.getSecond();
      boolean secondIsEdge = secondElement instanceof Edge;
      Edge edge1 = secondIsEdge ? (Edge) secondElement : null;
      ValueHolder2<Edge> edge2 = new ValueHolder2<>();
      if (secondIsEdge && tryEdgeThird(pair.getFirst(), edge2) && edge1.getSource() != edge2.value.getSource()
          && edge1.getSource() != edge2.value.getTarget()
          && edge1.getTarget() != edge2.value.getSource() && edge1.getTarget() != edge2.value.getTarget()) {
        violations++;
      }

      if (breath)
        break;
    }
    return violations;
  }

  private static boolean tryEdgeFirst (Object object, ValueHolder2<Edge> edge)
  {
    return (edge.value = (object instanceof Edge) ? (Edge)object : null) != null;
  }

  private static boolean tryEdgeSecond (Object object, ValueHolder2<Edge> edge)
  {
    return (edge.value = (object instanceof Edge) ? (Edge)object : null) != null;
  }

  private static boolean tryEdgeThird (Object object, ValueHolder2<Edge> edge)
  {
    return (edge.value = (object instanceof Edge) ? (Edge)object : null) != null;
  }

  private ArrayList<SavedPositions> evaluateAll(ArrayList<ArrayList<Node>> moves, ArrayList<SavedPositions> population, Supplier<Boolean> abort) {
    boolean single = LayoutContext2.Flags.ENABLED;
    ArrayList<SavedPositions> candidates = new ArrayList<>();
    for (SavedPositions p : population) {
      if (abort.get())
        return candidates;
      // A copy of the indices, so the annealing run does not change the member it starts from.
      int[] indices = new int[p.indices.length];
      AddAllHelper.copyInto(p.indices, indices, 0);

      // Each run starts from this member's positions, not from whatever the previous run left in
      // the graph.
      p.restorePositions();
      double temperature = anneal(moves, indices, abort);

      // keep the previous candidate unless the cost dropped or its attempts are used up
      SavedPositions improved = new SavedPositions(this.graph, indices, temperature);
      if (improved.temperature >= p.temperature && p.minValue > 0)
        improved = p;
      candidates.add(improved);

      // The remaining members are dropped from the next population once a zero-cost member is
      // found.
      if (improved.temperature == 0)
        break; // no need to anneal further
      if (single)
        break;
    }
    return candidates;
  }
}
