/*
 * Holds two route segments and a weight, all set by the constructor. The getters are final, while
 * the fields stay protected for subclasses.
 */
package com.syvoto.ylafc.routing;

class WeightedNodePair {

	protected RouteSegment source;
	protected RouteSegment target;
	protected double weight;
	
	public final RouteSegment getSource() {
		return source;
	}

	public final RouteSegment getTarget() {
		return target;
	}

	public final double getWeight() {
		return weight;
	}
	
	public WeightedNodePair(RouteSegment source, RouteSegment target, double weight) {
		super();
		this.source = source;
		this.target = target;
		this.weight = weight;
	}
}
