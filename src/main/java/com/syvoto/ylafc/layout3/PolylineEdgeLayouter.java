/*
 * Routes a graph's edges in one call, with all spacings and minimum segment lengths set to zero
 * and labels integrated into routing. Edges use the orthogonal style, except the target end, which
 * is routed as polyline.
 */
package com.syvoto.ylafc.layout3;

final class PolylineEdgeLayouter implements com.syvoto.ylafc.layout2.LayoutContext
{
	@Override
	public final void apply(com.syvoto.ylafc.graph.Graph graph)
	{
		com.syvoto.ylafc.routing3.Attributes2 attributes = new com.syvoto.ylafc.routing3.Attributes2();
		attributes.setSpacing(0.0);
		com.syvoto.ylafc.routing3.OrthogonalRoutingSettings orthogonalSettings = attributes.getOrthogonalSettings();
		orthogonalSettings.setMinDistance(0.0);
		orthogonalSettings.setMinEdgeLength(0.0);
		orthogonalSettings.setMinFirstSegmentLength(0.0);
		orthogonalSettings.setMinLastSegmentLength(0.0);

		com.syvoto.ylafc.routing3.PortEdgeSettings portSettings = new com.syvoto.ylafc.routing3.
				PortEdgeSettings(com.syvoto.ylafc.routing3.EdgeRoutingStyle.ORTHOGONAL, false);
		// Only the target style is switched to polyline, and the rest keeps the orthogonal style
		// given to the constructor.
		portSettings.setTargetStyle(com.syvoto.ylafc.routing3.EdgeRoutingStyle.POLYLINE);

		orthogonalSettings.setRoutingStyle(portSettings);
		attributes.setLabelMode(com.syvoto.ylafc.layout2.LabelMode.INTEGRATED);

		attributes.route(graph);
	}
}
