/*
 * Scores an array of edges against a node grouping with clazzCount classes, where each group must
 * lie in 0 to clazzCount-1. Concrete measures are reached only through the static factories, and
 * defaultMeasure blends three of them with weights 0.2, 0.4 and 0.4. The shared helpers count
 * nodes per class over the whole graph and count edge endpoints per class within the array.
 */
package com.syvoto.core.graph;

abstract class ImpurityMeasure {
    abstract double measure(Edge[] splitter, NodeGrouping classes, int clazzCount);

    static final ImpurityMeasure defaultMeasure(){
        return new WeightedMeasure(0.2, 0.4, 0.4);
    }

    static final ImpurityMeasure weightedMeasure(double averageWeight, double wRandIndexWeight, double varianceWeight){
        return new WeightedMeasure(averageWeight, wRandIndexWeight, varianceWeight);
    }

    static final ImpurityMeasure averageMeasure() {
        return new AverageMeasure();
    }

    static final ImpurityMeasure varianceMeasure() {
        return new VarianceMeasure();
    }

    static final ImpurityMeasure differentCountMeasure() {
        return new DifferentClassCount();
    }

    static final ImpurityMeasure sameCountMeasure() {
        return new SameClassCount();
    }

    static final ImpurityMeasure agreementMeasure() {
        return new AdjustedRandIndex();
    }



    /**
     * Counts every node of the graph by class. A group value outside 0 to clazzCount-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] countNodeClasses(Graph graph, NodeGrouping classes, int clazzCount) {
        int[] result = new int[clazzCount];
        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            Node node = nc.current();
            result[classes.group(node)]++;
        }
        return result;
    }

    /**
     * An edge inside one class adds 1 to row 0 for that class. An edge crossing classes adds 1 to
     * row 1 for each endpoint's class.
     */
    static final double[][] countEdgeClasses(Edge[] splitter, NodeGrouping classes, int clazzCount){
        double[][] result = new double[2][clazzCount]; // 1st array for intracluster edges, 2nd for intercluster edges
        for (int i = 0; i < splitter.length; i++) {
            Edge edge = splitter[i];
            if (classes.group(edge.source()) == classes.group(edge.target())) {
                result[0][classes.group(edge.source())]++;
            } else {
                result[1][classes.group(edge.source())]++;
                result[1][classes.group(edge.target())]++;
            }
        }
        return result;
    }

    private static class AdjustedRandIndex extends ImpurityMeasure {
        @Override
        double measure(Edge[] splitter, NodeGrouping classes, int clazzCount) {
            if (splitter.length == 0) {
                return 0.0;
            }
            // The graph is taken from the first edge, and node classes are counted over that
            // entire graph.
            Graph graph = splitter[0].source().getGraph();
            double a = sameCountMeasure().measure(splitter, classes, clazzCount);
            int[] nodesInClasses = countNodeClasses(graph, classes, clazzCount);
            int sumSquares = 0;
            for (int i = 0; i < nodesInClasses.length; i++) {
                if (nodesInClasses[i] > 0) {
                    // Sum of n(n-1) over class sizes n. For sizes 3 and 1, this gives 6 + 0 = 6.
                    sumSquares += nodesInClasses[i] * (nodesInClasses[i] - 1);
                }
            }
            // b reduces to (m - 2a) + sumSquares/2, where m is the edge count and a is the number
            // of same-class edges. With m=4, a=3 and sumSquares=6, b is -2 + 3 = 1, and with 4
            // nodes the result is 1 - (2/12)·1 ≈ 0.833.
            double b = ((1-2*a/splitter.length)*splitter.length+0.5*sumSquares);
            return 1-2.0/(graph.nodeCount()*(graph.nodeCount()-1))*b;
        }

    }

    /**
     * Counts edges whose endpoints share a class and returns the count as a double; clazzCount is
     * unused.
     */
    private static class SameClassCount extends ImpurityMeasure {
        @Override
        double measure(Edge[] splitter, NodeGrouping classes, int clazzCount) {
            int result = 0;
            for (Edge edge : splitter) {
                if (classes.group(edge.source()) ==
                        classes.group(edge.target())) {
                    result++;
                }
            }
            return result;
        }
    }

    /**
     * Complement of SameClassCount, so for any array the two counts add up to its length.
     */
    private static class DifferentClassCount extends ImpurityMeasure {
        @Override
        double measure(Edge[] splitter, NodeGrouping classes, int clazzCount) {
            int result = 0;
            for (Edge edge : splitter) {
                if (classes.group(edge.source()) !=
                        classes.group(edge.target())) {
                    result++;
                }
            }
            return result;
        }
    }


    private static class VarianceMeasure extends ImpurityMeasure {
        @Override
        double measure(Edge[] splitter, NodeGrouping classes, int clazzCount) {
            // An empty array yields -0.5 rather than 0.
            if (splitter.length == 0) {
                return -0.5;
            }
            double classWiseVariances = 0.0d;
            double[][] countResults = countEdgeClasses(splitter, classes, clazzCount);
            for (int i = 0; i < clazzCount; i++) {
                // Per class, the intra-edge share minus the squared share of endpoint counts over
                // 2m. With m=2, one intra edge in class 0 and one edge between classes 0 and 1,
                // class 0 gives 0.5 - 0.5625 and class 1 gives -0.0625, for a total of -0.125.
                classWiseVariances = classWiseVariances + (double) countResults[0][i] / (double) splitter.length -
                        ((2 * countResults[0][i] + countResults[1][i]) * (2 * countResults[0][i] + countResults[1][i])) / (
                                4.0d * (double) splitter.length * (double) splitter.length);
            }
            return classWiseVariances;
        }

    }

    private static class AverageMeasure extends ImpurityMeasure {
        @Override
        double measure(Edge[] splitter, NodeGrouping classes, int clazzCount) {
            // Fraction of edges inside one class. For example, 3 same-class edges out of 4 gives
            // 0.75.
            if (splitter.length == 0) {
                return 0.0;
            }
            return sameCountMeasure().measure(splitter, classes, clazzCount) / (double)splitter.length;
        }

    }

    /**
     * Linear combination of three component measures, each computed separately over the array.
     * With an empty array, only the variance term contributes, so the default weights give
     * 0.4·(-0.5) = -0.2.
     */
    private static class WeightedMeasure extends ImpurityMeasure {
        private final double averageWeight;
        private final double wRandIndexWeigth;
        private final double varianceWeight;
        private final AverageMeasure averageMeasure;
        private final AdjustedRandIndex randIndex;
        private final VarianceMeasure varianceMeasure;


        WeightedMeasure(double averageWeight, double wRandIndexWeigth, double varianceWeight) {
            this.averageWeight = averageWeight;
            this.wRandIndexWeigth = wRandIndexWeigth;
            this.varianceWeight = varianceWeight;
            averageMeasure = new AverageMeasure();
            randIndex = new AdjustedRandIndex();
            varianceMeasure = new VarianceMeasure();
        }

        @Override
        double measure(Edge[] splitter, NodeGrouping classes, int clazzCount) {
            return averageWeight * averageMeasure.measure(splitter, classes, clazzCount) +
                wRandIndexWeigth * randIndex.measure(splitter, classes, clazzCount) +
                varianceWeight * varianceMeasure.measure(splitter, classes, clazzCount);
        }

    }
}
