/*
 * Base class for elements that stand in for a DefaultTreeNode. Depth, leaf and root come straight
 * from the dual node. The parent and the children are dual tree nodes, which are turned back into
 * elements through the factory's lookup. Both dual and factory must be set before any Traversable
 * method is called.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.util.CollectionUtils;

abstract class AbstractDualElement implements Traversable {

	protected DefaultTreeNode dual;
	protected TopologyCache factory;

	public final DefaultTreeNode getDual() {
		return dual;
	}
	
	public final void setDual(DefaultTreeNode value) {
		this.dual = value;
	}

	public final TopologyCache getFactory() {
		return factory;
	}
	
	public final void setFactory(TopologyCache value) {
		this.factory = value;
	}
	
	public AbstractDualElement() {
	}
	
	@Override
	public final Iterable<Traversable> getChildren() {
		return CollectionUtils.map(dual.getChildren(), child -> {
			DefaultTreeNode node = (DefaultTreeNode) child;
			return factory.lookup(node);
		});
	}
	
	@Override
	public final int getDepth() {
		return dual.getDepth();
	}
	
	@Override
	public final Traversable getParent() {
		DefaultTreeNode parent = dual.getParent();
		return factory.lookup(parent);
	}
	
	@Override
	public final boolean isLeaf() {
		return dual.isLeaf();
	}
	
	@Override
	public final boolean isRoot() {
		return dual.isRoot();
	}
	
}
