package com.syvoto.ylafc.layout3;

/**
 * The handle of a node in an interactive organic run, registered under
 * {@code LayoutDataKeys.interactiveOrganicNodeHandle}. No stage of this library reads it.
 */
public interface NodeHandle {
}
