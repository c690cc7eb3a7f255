/*
 * Callback interface with one method, which receives a Traversable to visit.
 */
package com.syvoto.ylafc.routing;

interface ListenerAction {
    void visit(Traversable traversable);
}
