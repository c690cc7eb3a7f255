package com.syvoto.ylafc.layout;

/**
 * The path factory a routing context starts with.
 */
public class DefaultPathFactory implements PathFactory {
}
