package com.syvoto.ylafc.routing;

/**
 * A step that adds constraints to the segment graphs before the coordinates are computed.
 */
interface EdgeMerger extends LayoutStep {
}
