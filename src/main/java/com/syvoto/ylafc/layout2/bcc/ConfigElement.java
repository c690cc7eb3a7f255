package com.syvoto.ylafc.layout2.bcc;

/**
 * A part of the configuration of a circular layout that a layouter of the rings can be handed, such
 * as the splitter that orders the ring nodes of a grouped layout (layout3.RadialLayouter asks
 * whether its element is one).
 */
public interface ConfigElement {
}
