package com.syvoto.ylafc.layout2;

/**
 * The owner of a scope of data registrations, as opened with
 * {@link com.syvoto.ylafc.graph.DataRegistry#open(Object)}; it only names who opened the scope.
 */
public interface Owner {
}
