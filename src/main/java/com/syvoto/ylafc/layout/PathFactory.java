package com.syvoto.ylafc.layout;

/**
 * Creates the paths of routed edges. The routing context holds one; none of its callers asks it for
 * anything yet.
 */
public interface PathFactory {
}
