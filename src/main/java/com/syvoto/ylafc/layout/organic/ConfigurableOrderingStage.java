/*
 * Runs an ordering step by handing the graph to a private ConfigB subclass, whose inherited
 * process method does the work. The minimum node distance is forwarded to that config as soon as
 * it is set, while the strict flag is copied in at the start of each run. When group nodes is on,
 * a node-spacing entry is added to the graph data before processing and removed after it, so it
 * exists only during the run.
 */
package com.syvoto.ylafc.layout.organic;

import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.bcc.ConfigB;

class ConfigurableOrderingStage extends OrderingStage {

  private final Config config = new Config();
  private boolean groupNodes;
  private boolean strict;

  public ConfigurableOrderingStage() {
  }

  public final boolean isGroupNodes() {
    return groupNodes;
  }

  public final void setGroupNodes( final boolean groupNodes ) {
    this.groupNodes = groupNodes;
  }

  public final boolean isStrict() {
    return strict;
  }

  public final void setStrict( final boolean strict ) {
    this.strict = strict;
  }

  final void setNodeDistance( double nodeDistance ) {
    config.setMinimumNodeDistance( nodeDistance );
  }

  final ConfigB getConfig() {
    return config;
  }

  @Override
  protected void execute( Graph graph ) {
    if ( isGroupNodes() ) {
      registerSpacing( graph );
    }
    // Copied on every run, so a call to setStrict takes effect on the next execute.
    config.setStrictMode( isStrict() );
    config.processContext( graph );
    if ( isGroupNodes() ) {
      unregisterSpacing( graph );
    }
  }

  private static final class Config extends ConfigB {

    /**
     * Gives the enclosing stage access to the inherited process method.
     */
    final void processContext( Graph graph ) {
      process( graph );
    }
  }

  private void registerSpacing( Graph graph ) {
    // Every node gets a zero InsetsD, because the lambda ignores its argument; no sink is passed.
    graph.getData().add( InsetsD.class, com.syvoto.ylafc.layout.LayoutKeys.NODE_SPACING, r -> new InsetsD( 0 ), (KeyValueSink) null);
  }

  private void unregisterSpacing( Graph graph ) {
    graph.getData().remove( (TypedKey) com.syvoto.ylafc.layout.LayoutKeys.NODE_SPACING);
  }
}
