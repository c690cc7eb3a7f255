/*
 * Runs an iterative layout over a graph and writes the result back. apply wraps doLayout in the
 * context's stages. doLayout builds a model and a working state, then calls the node listeners,
 * the reducers and the before-layout steps. It then repeats one iteration of the current
 * LayoutData, a reduce and the after-layout steps until the data reports completion or the graph's
 * helper reports cancellation. The finish runs the before-routing steps while the model is still
 * attached, resets and commits the model, then notifies the graph listeners. The model, the
 * working state and the dirty flag are held in fields and shared by all phases of a run.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout2.LayoutContext2;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.routing4.LabelConfig;
import com.syvoto.ylafc.routing4.LabelPlacementStage;
import com.syvoto.ylafc.util.ApiMarker;

/**
 * Every list of listeners and steps is run in registration order by an index loop, and the add
 * methods accept duplicates; each remove method drops only the first equal entry and does nothing
 * for an absent one.
 */
@Deprecated
@ApiMarker
public class LayoutEngine implements com.syvoto.ylafc.layout2.LayoutContext {

    /**
     * An alias of the preferred-edge-length key from LayoutDataKeys, not a separate property.
     */
    public static final DefaultValueProperty<Double> DEFAULT_VALUE = LayoutDataKeys.preferredEdgeLength;
    public static final double DEFAULT_MARGIN = 50;

    public static final double DEFAULT_SPACING = 50d;
    public static final double EPSILON = 0.001;

    /**
     * Notified before any edge is marked and again after the result is committed.
     */
    private final List<LayoutListener> graphListeners;
    /**
     * Run once per layout, after the working state is created and before the reducer is prepared;
     * the constructor adds an EdgeLengthAssigner here and setRingStage adds its stage.
     */
    private final List<LayoutStep> nodeListeners;
    /**
     * Handed to the reducer as a list in runReducers, together with orderer and edgeRouter.
     */
    private final List<Displacer> edgeListeners;
    /**
     * Supplies each iteration's progress and decides when the loop stops; it is a PrepareStage
     * from the constructor until setCurrentData replaces it.
     */
    private LayoutData currentData;
    private final ForceCalculator orderer;
    private final SpringForce edgeRouter;
    private final Reducer reducer;
    private final List<LayoutStep> afterLayoutSteps;
    private final List<LayoutStep> beforeRoutingSteps;
    private final List<LayoutStep> beforeLayoutSteps;
    /**
     * Callbacks added through addStage(Callback), each applied to the engine before it is kept.
     */
    private final List<Callback> stages;

    /**
     * Created afresh by setupLayout for each run and left in place after the run ends.
     */
    protected LayoutContext workingState;
    private double minimumNodeDistance = DEFAULT_SPACING;
    private double minimumEdgeDistance = DEFAULT_SPACING;
    private boolean routingEnabled = true;
    private boolean boundsValid;
    /**
     * When true, prepareEdges marks every edge of the graph before layout.
     */
    private boolean outputFlag = true;
    /**
     * Holds the model only during a run: it is null before the first run, and detachGraph sets it
     * back to null once the model is committed.
     */
    private com.syvoto.ylafc.layout3.LayoutContext2 currentGraph;
    /**
     * True from the start of runLayoutLoop until finishLayout completes.
     */
    private boolean dirty;

    @Nonnull
    public final EdgeRoutingConfig getLayoutContext() {
        return getContext().get(EdgeRoutingConfig.class);
    }

    public final boolean isBoundsValid() {
        return boundsValid;
    }

    public final void setBoundsValid(boolean flag) {
        this.boundsValid = flag;
    }

    public final boolean isOutputFlag() {
        return outputFlag;
    }

    public final void setOutputFlag(boolean flag) {
        outputFlag = flag;
    }

    @Nonnull
    public final Orientation getLayoutOrderer() {
        return getLayoutContextFinder().getOrientation();
    }

    public final void setOrientation(@Nonnull Orientation orientation) {
        getLayoutContextFinder().setOrientation(orientation);
    }

    @Nonnull
    public final LayoutContext2 getContext() {
        return context;
    }

    @Nonnull
    private OrientedLayouter getLayoutContextFinder() {
        return getContext().get(OrientedLayouter.class);
    }

    public LayoutEngine() {
        this(true);
    }

    /**
     * The lists are built first because installDefaultStages, addNodeListener and
     * installDefaultReducers add to them, and addStage calls back into the engine through apply.
     * The default reducer stage and the edge-length listener are installed whatever
     * installDefaults says; only SliderSettings depends on it.
     */
    public LayoutEngine(boolean installDefaults) {
        graphListeners = new ArrayList<LayoutListener>();
        nodeListeners = new ArrayList<LayoutStep>();
        edgeListeners = new ArrayList<Displacer>();

        orderer = new ForceCalculator();
        edgeRouter = new SpringForce();

        setCurrentData(new PrepareStage());

        reducer = new Reducer(false);

        afterLayoutSteps = new ArrayList<LayoutStep>();
        beforeRoutingSteps = new ArrayList<LayoutStep>();
        beforeLayoutSteps = new ArrayList<LayoutStep>();
        stages = new ArrayList<Callback>();

        if (installDefaults) {
            installDefaultStages();
        }

        addNodeListener(new EdgeLengthAssigner(this));

        installDefaultReducers();

        // Runs after every stage has been applied, so edge routing in the context ends up disabled
        // even if a stage enabled it.
        resetEngineState();
    }

    private void resetEngineState() {
        getContext().initialize();
        final EdgeRoutingConfig edgeContext = getContext().get(EdgeRoutingConfig.class);
        edgeContext.setEnabled(false);
    }

    protected final void installDefaultStages() {
        addStage(new SliderSettings());
    }

    protected final void installDefaultReducers() {
        addStage(new DefaultReducer());
    }

    /**
     * The stage is applied before it is recorded, so a stage whose apply throws is not kept.
     */
    public final void addStage(Callback stage) {
    	stage.apply(this);
        stages.add(stage);
    }

    public final List<Callback> getStageList() {
        return Collections.unmodifiableList(stages);
    }

    /**
     * The stages that wrap each run (those of {@link #getContext()}), as a list that can be added
     * to: an added stage takes the place of the context's stage of its class, or comes last.
     */
    public final List<com.syvoto.ylafc.layout2.LayoutContext> getStages() {
        // add ignores the index and replaces by class through put; set and remove are not
        // overridden, so AbstractList rejects them with UnsupportedOperationException.
        return new java.util.AbstractList<com.syvoto.ylafc.layout2.LayoutContext>() {
            @Override
            public com.syvoto.ylafc.layout2.LayoutContext get(int index) {
                return getContext().getStages().get(index);
            }

            @Override
            public int size() {
                return getContext().getStages().size();
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void add(int index, com.syvoto.ylafc.layout2.LayoutContext stage) {
                getContext().put((Class) stage.getClass(), stage);
            }
        };
    }

    /**
     * Sets the ring stage of this engine: it runs with the node listeners once the model is built
     * (so its ring sources take part in the run) and is released before the result is committed.
     */
    public final void setRingStage(RingLayoutStage stage) {
        // On the first call there is nothing to remove; later calls take out the previous stage
        // and its release step so neither runs twice.
        if (ringStage != null) {
            removeNodeListener(ringStage);
            removeBeforeRoutingStep(ringRelease);
        }
        ringStage = stage;
        // The release step captures this stage rather than the field, and it runs among the
        // before-routing steps, before the model is reset and committed.
        ringRelease = (lc, model) -> stage.release(model);
        addNodeListener(stage);
        addBeforeRoutingStep(ringRelease);
    }

    private RingLayoutStage ringStage;
    private LayoutStep ringRelease;

    @Override
    public void apply(Graph graph) {
        LayoutContext2.wrap(getContext().getStages(), this::doLayout).layout(graph);
    }

    protected void doLayout(Graph graph) {
        setupLayout(graph);
        runLayoutLoop(0);
        finishLayout(graph);
    }

    /**
     * The order matters: the model must exist before createWorkingState reads it, and the node
     * listeners and before-layout steps are handed both the working state and the model.
     */
    protected final void setupLayout(Graph graph) {
        prepareEdges(graph);
        setCurrentGraph(createModel(graph));
        workingState = createWorkingState();
        prepareWorkingState();
        runReducers();
        runBeforeLayoutSteps();
    }

    /**
     * Counts from step and returns the index after the last iteration, so if isFinished is already
     * true the call returns step unchanged. Cancellation is checked only between iterations.
     * Example: starting from 0 with completion after three iterations, steps 0, 1 and 2 run and 3
     * is returned.
     */
    protected final int runLayoutLoop(int step) {
        setDirty(true);
        int index = step;
        GraphHelper helper = getCurrentGraph().getGraph().getDataRegistry().getHelper();

        // iterate until the layout data reports completion or the run is cancelled
        while ((!isFinished() && !helper.isCancelled())) {
            runStep(index);
            reducer.reduce(workingState);
            runAfterLayoutSteps();
            onStepComplete();
            ++index;
        }

        return index;
    }

    /**
     * The before-routing steps run first because detachGraph clears the current model that they
     * are handed.
     */
    protected final void finishLayout(@Nonnull Graph graph) {
        runBeforeRoutingSteps();
        resetGraph();
        detachGraph(graph);
        workingState.finish();
        notifyAfterLayout(graph);
        setDirty(false);
    }

    protected final void detachGraph(Graph graph) {
        getCurrentGraph().commit(graph);
        setCurrentGraph((com.syvoto.ylafc.layout3.LayoutContext2) null);
    }

    /**
     * The step number is stored in the working state before iterate is given it, and iterate's
     * return value becomes the working state's progress.
     */
    protected void runStep(int step) {
        workingState.setStep(step);
        double progress = getCurrentData().iterate(workingState);
        workingState.setProgress(progress);
    }

    protected void onStepComplete() {
    }

    /**
     * Runs the steps registered with addAfterLayoutStep, once per iteration.
     */
    private void runAfterLayoutSteps() {

        for (int i = 0; i < afterLayoutSteps.size(); i++) {
            LayoutStep step = afterLayoutSteps.get(i);
            step.layout(workingState, getCurrentGraph());
        }
    }

    private void runBeforeRoutingSteps() {
        for (int i = 0; i < beforeRoutingSteps.size(); i++) {
            LayoutStep step = beforeRoutingSteps.get(i);
            step.layout(workingState, getCurrentGraph());
        }
    }

    /**
     * Runs the steps registered with addBeforeLayoutStep, once, before the loop starts.
     */
    private void runBeforeLayoutSteps() {
        for (int i = 0; i < beforeLayoutSteps.size(); i++) {
            LayoutStep t = beforeLayoutSteps.get(i);
            t.layout(workingState, getCurrentGraph());
        }
    }

    /**
     * Delegates to the current LayoutData with the working state, so replacing the data changes
     * when runs end.
     */
    protected boolean isFinished() {
        return getCurrentData().isFinished(workingState);
    }

    /**
     * Registers the displacers and the two built-in objects with the same reducer instance on each
     * run, then prepares it before the before-layout steps run.
     */
    protected final void runReducers() {
        reducer.register(edgeListeners);
        reducer.register(orderer);
        reducer.register(edgeRouter);
        reducer.prepare();
    }

    /**
     * Graph listeners are told before any edge is marked; with outputFlag false the edges are left
     * untouched.
     */
    protected final void prepareEdges(Graph graph) {

        notifyBeforeLayout(graph);

        if (isOutputFlag()) {
            Iterator<?> iterator = graph.getEdges().iterator();
            while (iterator.hasNext()) {
                Edge edge = (Edge) iterator.next();
                edge.setMarked(true);
            }
        }
    }

    /**
     * Returns the object held in workingState itself, which is null before the first run.
     */
    public final LayoutContext getWorkingState() {
        return getWorkingStateCopy();
    }

    final LayoutContext getWorkingStateCopy() {
        return workingState;
    }

    final void setWorkingState(LayoutContext state) {
        this.workingState = state;
    }

    protected final void resetGraph() {
        com.syvoto.ylafc.layout3.LayoutContext2 g = getCurrentGraph();
        g.reset();
    }

    public final com.syvoto.ylafc.layout3.LayoutContext2 createModel(Graph graph) {
        return new com.syvoto.ylafc.layout3.LayoutContext2(graph);
    }

    protected final void prepareWorkingState() {
        for (int i = 0; i < nodeListeners.size(); i++) {
            LayoutStep step = nodeListeners.get(i);
            step.layout(workingState, getCurrentGraph());
        }
    }

    protected final void notifyBeforeLayout(Graph graph) {
        for (int i = 0; i < graphListeners.size(); i++) {
            LayoutListener listener = graphListeners.get(i);
            listener.beforeLayout(graph);
        }
    }

    protected final void notifyAfterLayout(Graph graph) {
        for (int i = 0; i < graphListeners.size(); i++) {
            LayoutListener listener = graphListeners.get(i);
            listener.afterLayout(graph);
        }
    }

    /**
     * The routing and bounds flags are read here, so changing them during a run affects only the
     * next run.
     */
    protected final LayoutContext createWorkingState() {
        return new LayoutContext(getCurrentGraph(), this, isRoutingEnabled(), isBoundsValid());
    }

    public final double getMinimumEdgeDistance() {
        return minimumEdgeDistance;
    }

    public final void setMinimumEdgeDistance(double minimumEdgeDistance) {
        this.minimumEdgeDistance = minimumEdgeDistance;
    }

    /**
     * The distance at which the repulsion between two nodes has unit strength: the minimum edge
     * distance.
     */
    public final double getX() {
        return getMinimumEdgeDistance();
    }

    public final double getMinimumNodeDistance() {
        return minimumNodeDistance;
    }

    public final void setMinimumNodeDistance(double minimumNodeDistance) {
        this.minimumNodeDistance = minimumNodeDistance;
    }

    public final boolean isRoutingEnabled() {
        return routingEnabled;
    }

    public final void setRoutingEnabled(boolean routingEnabled) {
        this.routingEnabled = routingEnabled;
    }

    public final void addEdgeListener(Displacer listener) {
        edgeListeners.add(listener);
    }

    public final List<Displacer> getEdgeListeners() {
        return Collections.unmodifiableList(edgeListeners);
    }

    public final void removeEdgeListener(Displacer listener) {
        int ndx = edgeListeners.indexOf(listener);
        if (ndx < 0) {

            return;
        }

        edgeListeners.remove(ndx);
    }

    public final void addAfterLayoutStep(LayoutStep arg) {
        afterLayoutSteps.add(arg);
    }

    public final void removeAfterLayoutStep(LayoutStep arg) {
        int ndx = afterLayoutSteps.indexOf(arg);
        if (ndx < 0) {

            return;
        }

        afterLayoutSteps.remove(ndx);
    }

    public final void addBeforeRoutingStep(LayoutStep arg) {
        beforeRoutingSteps.add(arg);
    }

    public final void removeBeforeRoutingStep(LayoutStep arg) {
        int ndx = beforeRoutingSteps.indexOf(arg);
        if (ndx < 0) {

            return;
        }

        beforeRoutingSteps.remove(ndx);
    }

    public final void addBeforeLayoutStep(LayoutStep arg) {
        beforeLayoutSteps.add(arg);
    }

    /**
     * Same as addAfterLayoutStep: the step runs once per iteration, after the step's forces.
     */
    public final void addLayoutStep(LayoutStep arg) {
        addAfterLayoutStep(arg);
    }

    /**
     * A step that takes part in every iteration of the runs: the same as
     * {@link #addAfterLayoutStep(LayoutStep)}.
     */
    public final void addStage(LayoutStep stage) {
        addAfterLayoutStep(stage);
    }

    /** A force source that acts on the nodes in the following runs: an edge listener of the runs. */
    public final void addForce(ForceSource force) {
        addEdgeListener(force);
    }

    /**
     * Hands back a force source after the run it was added for: it leaves the engine's forces, so
     * that the following runs go without it.
     */
    public final void registerForce(ForceSource force) {
        removeEdgeListener(force);
    }

    /**
     * The distance at which the repulsion between two nodes has unit strength: the same as
     * {@link #setMinimumEdgeDistance(double)}.
     */
    public final void setSpacing(double spacing) {
        setMinimumEdgeDistance(spacing);
    }

    /**
     * Whether a run starts from the current positions of the nodes (the default). Otherwise
     * {@link #setGraph(Graph)} first scatters the nodes at random around the centre of their
     * bounds.
     */
    public final boolean isIncremental() {
        return incremental;
    }

    public final void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    private boolean incremental = true;

    /**
     * Runs the engine on the graph ({@link #apply(Graph)}). A non-incremental engine first places
     * the nodes at random (with a fixed seed) within a square around the centre of their bounds
     * whose side is the minimum node distance times the square root of the node count.
     */
    public final void setGraph(Graph graph) {
        // Skipped for incremental engines and for an empty graph, where the bounds below would
        // stay infinite.
        if (!incremental && graph.getNodes().size() > 0) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (com.syvoto.ylafc.graph.Node node : graph.getNodes()) {
                minX = Math.min(minX, node.getLayout().getX());
                minY = Math.min(minY, node.getLayout().getY());
                maxX = Math.max(maxX, node.getLayout().getX() + node.getLayout().getWidth());
                maxY = Math.max(maxY, node.getLayout().getY() + node.getLayout().getHeight());
            }
            // The centre of the box around all node rectangles, with their sizes included.
            double cx = (minX + maxX) / 2;
            double cy = (minY + maxY) / 2;
            // Example: 4 nodes with a minimum node distance of 50 give a side of 100, so each
            // centre lands within 50 of (cx, cy) on both axes.
            double side = getMinimumNodeDistance() * Math.sqrt(graph.getNodes().size());
            // The fixed seed makes the scatter the same on every call for the same node order.
            java.util.Random random = new java.util.Random(1337L);
            for (com.syvoto.ylafc.graph.Node node : graph.getNodes()) {
                node.getLayout().setCenterLocation(cx + (random.nextDouble() - 0.5) * side,
                        cy + (random.nextDouble() - 0.5) * side);
            }
        }
        // Runs in both cases, after any scatter.
        apply(graph);
    }

    public final void removeBeforeLayoutStep(LayoutStep arg) {
        int ndx = beforeLayoutSteps.indexOf(arg);
        if (ndx < 0) {

            return;
        }

        beforeLayoutSteps.remove(ndx);
    }

    public final boolean isDirty() {
        return dirty;
    }

    private final void setDirty(boolean value) {
        dirty = value;
    }

    public final com.syvoto.ylafc.layout3.LayoutContext2 getCurrentGraph() {
        return currentGraph;
    }

    private final void setCurrentGraph(com.syvoto.ylafc.layout3.LayoutContext2 graphData) {
        this.currentGraph = graphData;
    }

    public final LayoutData getCurrentData() {
        return currentData;
    }

    /**
     * Takes effect at the next isFinished or runStep call, including in the middle of a run.
     */
    public final void setCurrentData(LayoutData currentData) {
        this.currentData = currentData;
    }

    public final void addNodeListener(LayoutStep arg) {
        nodeListeners.add(arg);
    }

    public final void removeNodeListener(LayoutStep arg) {
        int ndx = nodeListeners.indexOf(arg);
        if (ndx < 0) {

            return;
        }

        nodeListeners.remove(ndx);
    }

    public final void addGraphListener(LayoutListener listener) {
        graphListeners.add(listener);
    }

    public final void removeGraphListener(LayoutListener listener) {
        int ndx = graphListeners.indexOf(listener);
        if (ndx < 0) {

            return;
        }

        graphListeners.remove(ndx);
    }

    /**
     * Initialised with the field declarations before any constructor body runs, so the
     * constructor's calls to getContext already see it even though the field is declared last.
     */
    private final LayoutContext2 context = new LayoutContext2();

    @Nonnull
    public final PortConfig getDataCollection() {
        return getContext().get(PortConfig.class);
    }

    @Nonnull
    public final LabelPlacementStage getNodeDataCollection() {
        return getContext()
                .get(LabelPlacementStage.class);
    }

    @Nonnull
    public final LabelConfig getEdgeDataCollection() {
        return getContext().get(LabelConfig.class);
    }
}
