/*
 * Keeps the search budget and graph passed to addCandidates so subclasses can read them through
 * getState and getContext, then sets both to null in finish; before addCandidates or after finish
 * both getters return null. The path notification callbacks do nothing, so subclasses override
 * only those they need.
 */
package com.syvoto.ylafc.routing4;

import java.util.List;

/**
 * Base class for stages that keep the graph and the state they were started with.
 */
abstract class AbstractNodeStage implements CandidateStage {

        private OrthogonalGraph context;

        public AbstractNodeStage(){
        }

        protected final OrthogonalGraph getContext() {
                return context;
        }

        private final void setContext(OrthogonalGraph value) {
                context = value;
        }

        private SearchBudget state;

        protected final SearchBudget getState() {
                return state;
        }

        private final void setState(SearchBudget value) {
                state = value;
        }

        @Override
        public void onPathAdded(NodeBounds node) {
        }

        @Override
        public void onPathReplaced(NodeBounds old, List<NodeBounds> new0) {
        }

        @Override
        public void onPathRemoved(NodeBounds old) {
        }

        @Override
        public void onPathChanged(NodeBounds node) {
        }

        /**
         * Because the setters are private, an override must call this method or the getters stay
         * null.
         */
        @Override
        public void addCandidates(SearchBudget state, OrthogonalGraph context) {
                setState(state);
                setContext(context);
        }

        @Override
        public void finish() {
                setState(null);
                setContext(null);
        }
}
