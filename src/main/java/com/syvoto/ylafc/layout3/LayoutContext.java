package com.syvoto.ylafc.layout3;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * The protected constructor leaves graph, engine, batches and random null, and only startTime is
 * set.
 */
class LayoutContext {

    private Instant startTime = Instant.now();
    private LayoutContext2 graph;
    private LayoutEngine engine;
    private int step;
    private double progress;
    private com.syvoto.ylafc.util.TaskRunner2 primaryBatch;
    private com.syvoto.ylafc.util.TaskRunner2 secondaryBatch;
    private com.syvoto.ylafc.util.SeededRandom random;


    protected LayoutContext() {
    }

    LayoutContext(LayoutContext2 graph, LayoutEngine engine) {
        this(graph, engine, true, true);
    }

    LayoutContext(LayoutContext2 graph, LayoutEngine engine,
                  boolean seeded, boolean useCurrentRunner) {
        this.graph = graph;
        this.engine = engine;
        this.startTime = Instant.now();
        // A seeded context uses the fixed seed 1337 so that runs repeat. When the debug flag is
        // set, or seeded is false, it uses an unseeded random instead.
        if (seeded) {
            this.random = new com.syvoto.ylafc.util.SeededRandom(1337L);
            if (!LayoutContext2.Flags.debug) {
                this.primaryBatch = com.syvoto.ylafc.util.TaskRunner.IMMEDIATE.createBatch();
                // With useCurrentRunner false, both batches are the same object, so shutting down the
                // secondary one also shuts down the primary.
                this.secondaryBatch = useCurrentRunner ? com.syvoto.ylafc.util.TaskRunner.getCurrent().createBatch() : this.primaryBatch;
                return;
            }
        }
        this.random = new com.syvoto.ylafc.util.SeededRandom();
        this.primaryBatch = com.syvoto.ylafc.util.TaskRunner.IMMEDIATE.createBatch();
        this.secondaryBatch = useCurrentRunner ? com.syvoto.ylafc.util.TaskRunner.getCurrent().createBatch() : this.primaryBatch;
    }

    LayoutEngine getEngine() {
        return this.engine;
    }

    @Nonnull
    public Instant getStartTime() {
        return this.startTime;
    }

    public double getProgress() {
        return this.progress;
    }

    void setProgress(double progress) {
        this.progress = progress;
    }

    public LayoutContext2 getGraph() {
        return this.graph;
    }

    void setGraph(LayoutContext2 graph) {
        this.graph = graph;
    }

    public int getStep() {
        return this.step;
    }

    void setStep(int step) {
        this.step = step;
    }

    public com.syvoto.ylafc.util.SeededRandom getRandom() {
        return this.random;
    }

    @Nonnull
    public Duration getElapsed() {
        return com.syvoto.ylafc.util.TimeUtil.durationSince(this.startTime);
    }

    /** Same as {@link #getElapsed()}: how long the run has taken so far. */
    @Nonnull
    public Duration getDuration() {
        return getElapsed();
    }

    public double getX() {
        return this.engine.getX();
    }

    public double getMinimumNodeDistance() {
        return this.engine.getMinimumNodeDistance();
    }

    com.syvoto.ylafc.util.TaskRunner2 getPrimaryBatch() {
        return this.primaryBatch;
    }

    com.syvoto.ylafc.util.TaskRunner2 getSecondaryBatch() {
        return this.secondaryBatch;
    }

    /**
     * Ends the run: the same as reset.
     */
    void finish() {
        reset();
    }

    /**
     * Shuts down the secondary batch and then drops both batches. The primary batch is not shut
     * down here. A second call throws NullPointerException, because secondaryBatch is then null.
     */
    void reset() {
        this.primaryBatch = null;
        this.secondaryBatch.shutdown();
        this.secondaryBatch = null;
    }
}
