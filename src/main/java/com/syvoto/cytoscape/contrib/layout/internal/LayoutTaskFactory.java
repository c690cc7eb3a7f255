package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.task.NetworkViewTaskFactory;
import org.cytoscape.view.layout.AbstractLayoutAlgorithm;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.undo.UndoSupport;

/** Creates new {@link TaskIterator} instances that run a yFiles layout. */
class LayoutTaskFactory extends AbstractLayoutAlgorithm implements NetworkViewTaskFactory {
    /**
     * Each factory is bound to exactly one layout kind for its whole lifetime.
     */
    private final LayoutKind layout;
    private final ServiceLocator registrar;

    /**
     * Creates a new instance.
     * @param layout The kind of layout to create.
     * @param registrar The service locator to use.
     */
    LayoutTaskFactory(final LayoutKind layout,
                      final ServiceLocator registrar) {
        // The id and name come from the kind, for example "yfiles.CircularLayout" and "yFiles
        // Circular Layout".
        super(layout.getAlgorithmId(), layout.getDisplayName(), registrar.getService(UndoSupport.class));
        this.layout = layout;
        this.registrar = registrar;
    }

    /**
     * Creates a new task iterator.
     * @param network The view whose network will be arranged.
     * @param context The layout context, which is not used.
     * @param nodes The nodes that will be arranged by layout.
     * @param column The layout attribute name.
     * @return A new {@link TaskIterator TaskIterator} whose tasks will perform the specified layout.
     */
    @Override
    public TaskIterator createTaskIterator(final CyNetworkView network,
                                           final Object context,
                                           final Set<View<CyNode>> nodes,
                                           final String column) {
        // The context argument is ignored. The node set and the column are passed through
        // unchanged.
        return newIterator(network, nodes, column);
    }

    /**
     * Creates a new task iterator.
     * @param network The view whose network will be arranged.
     * @return A new {@link TaskIterator TaskIterator} whose tasks will perform the specified layout.
     */
    @Override
    public TaskIterator createTaskIterator(final CyNetworkView network) {
        // Without a node set, all node views are arranged and the attribute name is empty.
        return newIterator(network, ALL_NODE_VIEWS, "");
    }

    /**
     * Returns whether this algorithm supports a particular view.
     *
     * @param network The view to check for support.
     * @return Whether this algorithm supports a particular view.
     */
    public boolean isReady(final CyNetworkView network) {
        // A null view, or a view without node views, is reported as not ready.
        return network != null && network.getNodeViews().size() > 0;
    }

    /**
     * Creates a task iterator that runs a {@link StatisticsTask} followed by a {@link LayoutTask}.
     * @param network The view whose network will be arranged.
     * @param nodes The nodes that will be arranged by layout.
     * @param column The layout attribute name.
     * @return A new {@link TaskIterator TaskIterator} with both tasks.
     */
    TaskIterator newIterator(final CyNetworkView network,
                             final Set<View<CyNode>> nodes,
                             final String column) {
        // Each iterator gets new task objects. The TaskIterator runs StatisticsTask first, then
        // LayoutTask.
        return new TaskIterator(new StatisticsTask(registrar), new LayoutTask(layout, network, nodes, column, registrar));
    }
}
