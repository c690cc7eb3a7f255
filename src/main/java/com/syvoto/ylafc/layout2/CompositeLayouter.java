package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ArrayLists;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A layout that delegates to a sequence of other layouts.
 */
public class CompositeLayouter implements LayoutContext {

	/**
	 * Creates a new instance.
	 * @param layouts The child layout algorithms.
	 */
	public CompositeLayouter(LayoutContext...layouts) {
		super();
		this.layouts = ArrayLists.copyOfIterable(Adapters.asIterable(layouts));
	}

	@Override
	public void apply(@Nonnull Graph graph) {
		// The debug flag is read once before the loop; when it is set, only the first child layout
		// runs and the rest are skipped.
		boolean stop = AbstractLayouter.debug;
		for(LayoutContext layout : this.getLayouts()) {
			layout.layout(graph);
			if(stop) {
				break;
			}
		}
	}
	
	
	/**
	 * The child layout algorithms.
	 */

	@Nonnull
	public final ArrayList<LayoutContext> getLayouts() {
		return layouts;
	}

	private final ArrayList<LayoutContext> layouts;
}
