/*
 * Configures an engine on top of the base routing setup: it installs DefaultReducer, appends a
 * centering stage, and registers one RingLayoutStage both as the engine's ring stage and as a
 * layout step.
 */
package com.syvoto.ylafc.layout3;

final class LayoutModule extends RoutingContext {
    @Override
    public void configure(LayoutEngine engine) {
        super.configure(engine);
        this.install(engine, DefaultReducer.class);
        engine.getStages().add(new CenteringStep());
        RingLayoutStage ringStage = new RingLayoutStage(engine);
        engine.setRingStage(ringStage);
        engine.addLayoutStep(new LayoutModule.ModuleListener(ringStage));
    }

    /**
     * Step wrapper that forwards each layout call's graph context to the ring stage's process
     * method; the plain context is not used.
     */
    private static final class ModuleListener implements LayoutStep {
        private final RingLayoutStage ringStage;

        public ModuleListener(RingLayoutStage ringStage) {
            this.ringStage = ringStage;
        }

        @Override
        public final void layout(LayoutContext context, LayoutContext2 graphContext) {
            this.ringStage.process(graphContext);
        }
    }
}
