package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

/**
 * Creates the proxy node that stands for the nodes of a substructure while the force engine runs.
 * Registered with the graph under {@link #FACTORY_KEY}; without one a plain node is created.
 */
interface ProxyFactory {

  NamedKey<ProxyFactory> FACTORY_KEY = new NamedKey<>("com.syvoto.ylafc.layout3.ProxyFactory.FactoryKey");

  /** Creates a new node in the graph. */
  Node createProxy(Graph graph);
}
