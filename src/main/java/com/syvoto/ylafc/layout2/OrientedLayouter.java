/*
 * Runs a layout in a changed coordinate frame: before the run it rotates or mirrors node bounds,
 * edge offsets, bend points, child nodes and side-based label data into the frame where a plain
 * TOP_TO_BOTTOM mapping is the identity, and afterwards maps them back. doLayout registers the
 * instance in the graph data map, applies the forward steps through applyLayoutSteps and notifies
 * the listener. Its finally block then calls runDeferred, which applies the inverse mappings and
 * runs queued actions that reinstall the original data maps and providers. The orientation picks a
 * quarter-turn rotation, and when edgeLabelPosition shares a bit with that orientation's direction
 * (hasPortFlag) a mirrored variant is used instead. The point, side mask, inset and size mappings
 * all switch on these two settings, so the forward and backward steps must see the same values.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.bcc.CircularLayouter;
import com.syvoto.ylafc.bcc.ConfigB;
import com.syvoto.ylafc.bcc.ConfigC;
import com.syvoto.ylafc.edgerouting2.BendGeometry;
import com.syvoto.ylafc.edgerouting.Config;
import com.syvoto.ylafc.layout3.GridCell;
import com.syvoto.ylafc.layout3.LayoutContext3;
import com.syvoto.ylafc.layout3.LayoutEngine;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout.placement.EdgeRouter;
import com.syvoto.ylafc.layout.placement.Flags;
import com.syvoto.ylafc.layout.placement.TreeLayouter;
import com.syvoto.ylafc.routing.HierarchyLayouter;
import com.syvoto.ylafc.routing.LabelingLayouter;
import com.syvoto.ylafc.routing.OrthogonalLayout;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.BitFlags;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.KeyValueSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OrientedLayouter extends AbstractLayouter implements LayoutLookup {

  /**
   * Restore actions queued by the forward steps, each putting back a data map or provider that a
   * step replaced; runDeferred runs them in the order they were added and then clears the list, so
   * one final list serves every run of this instance.
   */
  private final ArrayList<Runnable> deferredActions;

  /**
   * Parameters a child node had before moveNodeAndStyle replaced them in the forward pass, looked
   * up again in the backward pass to put them back; non-null only while doLayout runs.
   */
  private HashMap<ChildNode, LabelParameters> originalStyles;
  /**
   * Maps an original LabelParameters to its copy with the mirrored node side, so child nodes
   * sharing one parameters object also share one copy; created and dropped together with
   * originalStyles.
   */
  private ValueMap2<LabelParameters, LabelParameters> styleCache;

  /**
   * Set of flow directions whose matching orientation uses the mirrored mapping instead of the
   * plain rotation, as tested by hasPortFlag; with the default BOTTOM_TO_TOP only that orientation
   * is mirrored.
   */
  private @Nonnull FlowDirection edgeLabelPosition = FlowDirection.BOTTOM_TO_TOP;
  /**
   * Union of the four flow directions; setEdgeLabelPosition rejects any non-NONE value that shares
   * no bit with it.
   */
  private static final @Nonnull FlowDirection allowedPortFlags = FlowDirection.TOP_TO_BOTTOM.or(FlowDirection.BOTTOM_TO_TOP).or(FlowDirection.LEFT_TO_RIGHT).or(FlowDirection.RIGHT_TO_LEFT);

  /**
   * Graph data key under which doLayout registers the running instance and which fromGraph reads;
   * assigned in the static initializer.
   */
  @Deprecated @ApiMarker public static final @Nonnull NamedKey<OrientedLayouter> layoutKey;
  private @Nonnull Orientation orientation;
  /**
   * Decides whether child nodes stored per edge under EdgeStyleKeys.EDGE_BENDS are moved and get
   * their node side swapped; child nodes stored per node are moved regardless.
   */
  private @Nonnull ConsiderPolicy2 considerMode = ConsiderPolicy2.CONSIDER;

  // Lookup tables indexed by the TOP/BOTTOM/LEFT/RIGHT bits of a side mask; each entry is the mapped mask.
  private static final int[] mirroredTopToBottomSides = {0, PortSide.TOP.getValue(), PortSide.BOTTOM.getValue(), PortSide.BOTTOM.or(PortSide.TOP).getValue(), PortSide.LEFT.getValue(), PortSide.TOP.or(PortSide.LEFT).getValue(),
      PortSide.BOTTOM.or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.LEFT).getValue(), PortSide.RIGHT.getValue(), PortSide.TOP.or(PortSide.RIGHT).getValue(), PortSide.BOTTOM.or(PortSide.RIGHT).getValue(),
      PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.RIGHT).getValue(), PortSide.RIGHT.or(PortSide.LEFT).getValue(), PortSide.TOP.or(PortSide.RIGHT).or(PortSide.LEFT).getValue(),
      PortSide.BOTTOM.or(PortSide.RIGHT).or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.RIGHT).or(PortSide.LEFT).getValue()};
  private static final int[] mirroredBottomToTopSides = {0, PortSide.BOTTOM.getValue(), PortSide.TOP.getValue(), PortSide.BOTTOM.or(PortSide.TOP).getValue(), PortSide.RIGHT.getValue(), PortSide.BOTTOM.or(PortSide.RIGHT).getValue(),
      PortSide.TOP.or(PortSide.RIGHT).getValue(), PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.RIGHT).getValue(), PortSide.LEFT.getValue(), PortSide.BOTTOM.or(PortSide.LEFT).getValue(), PortSide.TOP.or(PortSide.LEFT).getValue(),
      PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.LEFT).getValue(), PortSide.RIGHT.or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.RIGHT).or(PortSide.LEFT).getValue(),
      PortSide.TOP.or(PortSide.RIGHT).or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.RIGHT).or(PortSide.LEFT).getValue()};
  private static final int[] bottomToTopSides = {0, PortSide.BOTTOM.getValue(), PortSide.TOP.getValue(), PortSide.BOTTOM.or(PortSide.TOP).getValue(), PortSide.LEFT.getValue(), PortSide.BOTTOM.or(PortSide.LEFT).getValue(),
      PortSide.TOP.or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.LEFT).getValue(), PortSide.RIGHT.getValue(), PortSide.BOTTOM.or(PortSide.RIGHT).getValue(), PortSide.TOP.or(PortSide.RIGHT).getValue(),
      PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.RIGHT).getValue(), PortSide.RIGHT.or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.RIGHT).or(PortSide.LEFT).getValue(),
      PortSide.TOP.or(PortSide.RIGHT).or(PortSide.LEFT).getValue(), PortSide.BOTTOM.or(PortSide.TOP).or(PortSide.RIGHT).or(PortSide.LEFT).getValue()};
  private static final int[] leftToRightSides = {0, PortSide.RIGHT.getValue(), PortSide.LEFT.getValue(), PortSide.RIGHT.or(PortSide.LEFT).getValue(), PortSide.BOTTOM.getValue(), PortSide.RIGHT.or(PortSide.BOTTOM).getValue(),
      PortSide.LEFT.or(PortSide.BOTTOM).getValue(), PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.BOTTOM).getValue(), PortSide.TOP.getValue(), PortSide.RIGHT.or(PortSide.TOP).getValue(), PortSide.LEFT.or(PortSide.TOP).getValue(),
      PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.TOP).getValue(), PortSide.BOTTOM.or(PortSide.TOP).getValue(), PortSide.RIGHT.or(PortSide.BOTTOM).or(PortSide.TOP).getValue(),
      PortSide.LEFT.or(PortSide.BOTTOM).or(PortSide.TOP).getValue(), PortSide.RIGHT.or(PortSide.LEFT).or(PortSide.BOTTOM).or(PortSide.TOP).getValue()};
  private static final int[] mirroredLeftToRightSides = {0, PortSide.LEFT.getValue(), PortSide.RIGHT.getValue(), PortSide.RIGHT.or(PortSide.LEFT).getValue(), PortSide.BOTTOM.getValue(), PortSide.LEFT.or(PortSide.BOTTOM).getValue(),
      PortSide.RIGHT.or(PortSide.BOTTOM).getValue(), PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.BOTTOM).getValue(), PortSide.TOP.getValue(), PortSide.LEFT.or(PortSide.TOP).getValue(), PortSide.RIGHT.or(PortSide.TOP).getValue(),
      PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.TOP).getValue(), PortSide.BOTTOM.or(PortSide.TOP).getValue(), PortSide.LEFT.or(PortSide.BOTTOM).or(PortSide.TOP).getValue(),
      PortSide.RIGHT.or(PortSide.BOTTOM).or(PortSide.TOP).getValue(), PortSide.RIGHT.or(PortSide.LEFT).or(PortSide.BOTTOM).or(PortSide.TOP).getValue()};
  private static final int[] rightToLeftSides = {0, PortSide.LEFT.getValue(), PortSide.RIGHT.getValue(), PortSide.LEFT.or(PortSide.RIGHT).getValue(), PortSide.TOP.getValue(), PortSide.LEFT.or(PortSide.TOP).getValue(),
      PortSide.RIGHT.or(PortSide.TOP).getValue(), PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.TOP).getValue(), PortSide.BOTTOM.getValue(), PortSide.LEFT.or(PortSide.BOTTOM).getValue(), PortSide.RIGHT.or(PortSide.BOTTOM).getValue(),
      PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.BOTTOM).getValue(), PortSide.TOP.or(PortSide.BOTTOM).getValue(), PortSide.LEFT.or(PortSide.TOP).or(PortSide.BOTTOM).getValue(),
      PortSide.RIGHT.or(PortSide.TOP).or(PortSide.BOTTOM).getValue(), PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.TOP).or(PortSide.BOTTOM).getValue()};
  private static final int[] mirroredRightToLeftSides = {0, PortSide.RIGHT.getValue(), PortSide.LEFT.getValue(), PortSide.LEFT.or(PortSide.RIGHT).getValue(), PortSide.TOP.getValue(), PortSide.RIGHT.or(PortSide.TOP).getValue(),
      PortSide.LEFT.or(PortSide.TOP).getValue(), PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.TOP).getValue(), PortSide.BOTTOM.getValue(), PortSide.RIGHT.or(PortSide.BOTTOM).getValue(), PortSide.LEFT.or(PortSide.BOTTOM).getValue(),
      PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.BOTTOM).getValue(), PortSide.TOP.or(PortSide.BOTTOM).getValue(), PortSide.RIGHT.or(PortSide.TOP).or(PortSide.BOTTOM).getValue(),
      PortSide.LEFT.or(PortSide.TOP).or(PortSide.BOTTOM).getValue(), PortSide.LEFT.or(PortSide.RIGHT).or(PortSide.TOP).or(PortSide.BOTTOM).getValue()};
  /**
   * Indexed by the two in-flow side bits shifted down by 6, so it holds one entry for each
   * combination: neither bit, either one alone, or both.
   */
  private static final int[] mirroredFlowSides = {0, PortSide.LEFT_IN_FLOW.getValue(), PortSide.RIGHT_IN_FLOW.getValue(), PortSide.RIGHT_IN_FLOW.or(PortSide.LEFT_IN_FLOW).getValue()};

  public OrientedLayouter(@Nullable LayoutContext context) {
    this(context, Orientation.TOP_TO_BOTTOM);
  }

  public OrientedLayouter() {
    this((LayoutContext) null, Orientation.TOP_TO_BOTTOM);
  }

  /**
   * A null context is accepted and handed to the superclass; the other two constructors delegate
   * here with TOP_TO_BOTTOM.
   */
  public OrientedLayouter(@Nullable LayoutContext context, @Nonnull Orientation orientation) {
    super(context);
    deferredActions = new ArrayList<>();
    setOrientation(orientation);
  }

  @Deprecated @ApiMarker
  public static OrientedLayouter fromGraph(Graph graph) {
    // Reads the value stored under layoutKey; while a doLayout is running that is the running
    // instance.
    return graph.getDataMap().getValue(layoutKey);
  }

  @Deprecated
  @ApiMarker
  public static OrientedLayouter orientationOf(LayoutContext context) {
    // Tests the context against a fixed sequence of types and takes the LayoutLookup exposed by
    // the first type that matches, through getOrientation, getContext, getContainer or
    // getLayoutContext depending on the type. The order matters when a context implements more
    // than one of them, and a null context or one matching none leaves result null.
    LayoutLookup result = null;
    boolean isConfigA = context instanceof CircularLayouter;
    CircularLayouter configACast = null;

    try {
      configACast = isConfigA ? (CircularLayouter)context : null;
    } catch (IllegalArgumentException e) {
      throw e;
    }

    CircularLayouter configA = configACast;
    if (isConfigA) {
      result = configA.getOrientation();
    } else {
      boolean isConfigB = context instanceof ConfigB;
      ConfigB configBCast = null;

      try {
        configBCast = isConfigB ? (ConfigB)context : null;
      } catch (IllegalArgumentException e) {
        throw e;
      }

      ConfigB configB = configBCast;
      if (isConfigB) {
        result = configB.getOrientation();
      } else {
        boolean isConfigC = context instanceof ConfigC;
        ConfigC configCCast = null;

        try {
          configCCast = isConfigC ? (ConfigC)context : null;
        } catch (IllegalArgumentException e) {
          throw e;
        }

        ConfigC configC = configCCast;
        if (isConfigC) {
          result = configC.getOrientation();
        } else {
          boolean isLayoutMarker = context instanceof LayoutMarker;
          LayoutMarker layoutMarkerCast = null;

          try {
            layoutMarkerCast = isLayoutMarker ? (LayoutMarker)context : null;
          } catch (IllegalArgumentException e) {
            throw e;
          }

          LayoutMarker layoutMarker = layoutMarkerCast;
          if (isLayoutMarker) {
            result = layoutMarker.getOrientation();
          } else {
            boolean isAttributes = context instanceof Attributes2;
            Attributes2 attributesCast = null;

            try {
              attributesCast = isAttributes ? (Attributes2)context : null;
            } catch (IllegalArgumentException e) {
              throw e;
            }

            Attributes2 attributes = attributesCast;
            if (isAttributes) {
              result = attributes.getOrientation();
            } else {
              boolean isGridCell = context instanceof GridCell;
              GridCell gridCellCast = null;

              try {
                gridCellCast = isGridCell ? (GridCell)context : null;
              } catch (IllegalArgumentException e) {
                throw e;
              }

              GridCell gridCell = gridCellCast;
              if (isGridCell) {
                result = gridCell.getOrientation();
              } else {
                  boolean isLayoutEngine = context instanceof LayoutEngine;
                  LayoutEngine layoutEngineCast = null;

                  try {
                    layoutEngineCast = isLayoutEngine ? (LayoutEngine)context : null;
                  } catch (IllegalArgumentException e) {
                    throw e;
                  }

                  LayoutEngine layoutEngine = layoutEngineCast;
                  if (isLayoutEngine) {
                    result = layoutEngine.getContext();
                  } else {
                    boolean isLayoutContext3 = context instanceof LayoutContext3;
                    LayoutContext3 layoutContext3Cast = null;

                    try {
                      layoutContext3Cast = isLayoutContext3 ? (LayoutContext3)context : null;
                    } catch (IllegalArgumentException e) {
                      throw e;
                    }

                    LayoutContext3 layoutContext3 = layoutContext3Cast;
                    if (isLayoutContext3) {
                      result = layoutContext3.getOrientation();
                    } else {
                      boolean isHierarchy = context instanceof HierarchyLayouter;
                      HierarchyLayouter hierarchyCast = null;

                      try {
                        hierarchyCast = isHierarchy ? (HierarchyLayouter)context : null;
                      } catch (IllegalArgumentException e) {
                        throw e;
                      }

                      HierarchyLayouter hierarchy = hierarchyCast;
                      if (isHierarchy) {
                        result = hierarchy.getContext();
                      } else {
                        boolean isRoutingLayouter = context instanceof OrthogonalLayout;
                        OrthogonalLayout routingLayouterCast = null;

                        try {
                          routingLayouterCast = isRoutingLayouter ? (OrthogonalLayout)context : null;
                        } catch (IllegalArgumentException e) {
                          throw e;
                        }

                        OrthogonalLayout routingLayouter = routingLayouterCast;
                        if (isRoutingLayouter) {
                          result = routingLayouter.getOrientation();
                        } else {
                          boolean isLabeling = context instanceof LabelingLayouter;
                          LabelingLayouter labelingCast = null;

                          try {
                            labelingCast = isLabeling ? (LabelingLayouter)context : null;
                          } catch (IllegalArgumentException e) {
                            throw e;
                          }

                          LabelingLayouter labeling = labelingCast;
                          if (isLabeling) {
                            result = labeling.getLayoutContext();
                          } else {
                                boolean isBendGeometry = context instanceof BendGeometry;
                                BendGeometry bendGeometryCast = null;

                                try {
                                  bendGeometryCast = isBendGeometry ? (BendGeometry)context : null;
                                } catch (IllegalArgumentException e) {
                                  throw e;
                                }

                                BendGeometry bendGeometry = bendGeometryCast;
                                if (isBendGeometry) {
                                  result = bendGeometry.getOrientation();
                                } else {
                                  boolean isEdgeConfig = context instanceof Config;
                                  Config edgeConfigCast = null;

                                  try {
                                    edgeConfigCast = isEdgeConfig ? (Config)context : null;
                                  } catch (IllegalArgumentException e) {
                                    throw e;
                                  }

                                  Config edgeConfig = edgeConfigCast;
                                  if (isEdgeConfig) {
                                    result = edgeConfig.getOrientation();
                                  } else {
                                    boolean isEdgeRouter = context instanceof EdgeRouter;
                                    EdgeRouter edgeRouterCast = null;

                                    try {
                                      edgeRouterCast = isEdgeRouter ? (EdgeRouter)context : null;
                                    } catch (IllegalArgumentException e) {
                                      throw e;
                                    }

                                    EdgeRouter edgeRouter = edgeRouterCast;
                                    if (isEdgeRouter) {
                                      result = edgeRouter.getOrientation();
                                    } else {
                                      boolean isTreeLayouter = context instanceof TreeLayouter;
                                      TreeLayouter treeLayouterCast = null;

                                      try {
                                        treeLayouterCast = isTreeLayouter ? (TreeLayouter)context : null;
                                      } catch (IllegalArgumentException e) {
                                        throw e;
                                      }

                                      TreeLayouter treeLayouter = treeLayouterCast;
                                      if (isTreeLayouter) {
                                        result = treeLayouter.getContainer();
                                      } else {
                                        boolean isFlags = context instanceof Flags;
                                        Flags flagsCast = null;

                                        try {
                                          flagsCast = isFlags ? (Flags)context : null;
                                        } catch (IllegalArgumentException e) {
                                          throw e;
                                        }

                                        Flags flags = flagsCast;
                                        if (isFlags) {
                                          result = flags.getOrientation();
                                        }
                                      }
                                    }
                                  }
                                }
                          }
                        }
                      }
                    }
                  }
              }
            }
          }
        }
      }
    }

    // The found lookup is asked for an OrientedLayouter through asLayouter, so a lookup of another
    // kind yields null rather than a cast failure.
    try {
      return result != null ? result.asLayouter(OrientedLayouter.class) : null;
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  @Nullable
  @Override
  public <T> T asLayouter(@Nonnull Class<T> type) {
    // Returns this instance when it is of the requested type, otherwise null:
    // asLayouter(OrientedLayouter.class) gives this, while asking for an unrelated class gives
    // null.
    return type.isInstance(this) ? type.cast(this) : null;
  }

  public final @Nonnull Orientation getOrientation() {
    return this.orientation;
  }

  public final void setOrientation(@Nonnull Orientation value) {
    this.orientation = value;
  }

  public final @Nonnull FlowDirection getEdgeLabelPosition() {
    return this.edgeLabelPosition;
  }

  public final void setEdgeLabelPosition(@Nonnull FlowDirection position) {
    try {
      // NONE is accepted as it is; any other value must share at least one bit with
      // allowedPortFlags, so LEFT_TO_RIGHT combined with other bits passes, while a value holding
      // none of the four bits throws IllegalArgumentException and leaves the field unchanged.
      if (!FlowDirection.NONE.equals(position) && FlowDirection.NONE.equals(allowedPortFlags.and(position))) {
        throw new IllegalArgumentException();
      } else {
        this.edgeLabelPosition = position;
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  public final @Nonnull ConsiderPolicy2 getConsiderMode() {
    return this.considerMode;
  }

  public final void setConsiderMode(@Nonnull ConsiderPolicy2 mode) {
    this.considerMode = mode;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    // The layouter registered before this run is kept so that a nested run on the same graph can
    // hand the key back when this run ends.
    OrientedLayouter previous = fromGraph(graph);
    graph.getDataMap().set(OrientedLayouter.class, layoutKey, this);
    // When the graph has a partition grid, this instance is attached to it for the run and
    // detached again in the finally block.
    PartitionGrid layout = EdgePaths.getLayout(graph);

    try {
      if (layout != null) {
        layout.attach(this);
      }

      // Per-run state used by moveNodeAndStyle; it must exist before applyLayoutSteps and is
      // discarded only after runDeferred has used it to restore parameters.
      this.originalStyles = new HashMap<>();
      this.styleCache = ValueMaps.withDefault(LabelParameters.class, (LabelParameters)null);
      // All forward mappings happen here; between them and the backward mappings in runDeferred
      // only the listener notification runs.
      this.applyLayoutSteps(graph);
      if (this.getListener() != null) {
        this.notifyListener(graph);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    } finally {
      try {
        // Runs even when the block above throws; only the layouter registration below is then
        // left in place.
        this.runDeferred(graph);
        this.originalStyles = null;
        this.styleCache = null;
        if (layout != null) {
          layout.detach(this);
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }

    try {
      // Puts the earlier registration back when there was one; otherwise the key is removed so the
      // graph no longer points at this instance.
      if (previous != null) {
        graph.getDataMap().set(OrientedLayouter.class, layoutKey, previous);
        if (!debug) {
          return;
        }
      }

      graph.getDataMap().remove(layoutKey);
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  @Deprecated @ApiMarker
  public final boolean hasPortFlag(@Nonnull Orientation orientation) {
    boolean debugMode = debug;
    boolean result;
    // Tests the edge label position against the flow direction named like the given orientation,
    // and the answer selects the mirrored branch in every mapping method. Example: with the
    // default BOTTOM_TO_TOP position, BOTTOM_TO_TOP yields true and the other three orientations
    // yield false.
    switch (orientation) {
      case TOP_TO_BOTTOM:
        result = this.edgeLabelPosition.intersects(FlowDirection.TOP_TO_BOTTOM);
        if (!debugMode) {
          return result;
        }
      case RIGHT_TO_LEFT:
        result = this.edgeLabelPosition.intersects(FlowDirection.RIGHT_TO_LEFT);
        if (!debugMode) {
          return result;
        }
      case BOTTOM_TO_TOP:
        result = this.edgeLabelPosition.intersects(FlowDirection.BOTTOM_TO_TOP);
        if (!debugMode) {
          return result;
        }
      case LEFT_TO_RIGHT:
        result = this.edgeLabelPosition.intersects(FlowDirection.LEFT_TO_RIGHT);
        if (!debugMode) {
          return result;
        }
      default:
        return false;
    }
  }

  protected void applyLayoutSteps(@Nonnull Graph graph) {
    // Each step has a counterpart in runDeferred: node centers and edge geometry are mapped back
    // directly, child nodes through applyPortSides, and the replaced maps and providers through
    // the queued restore actions.
    this.mapNodeCentersForward(graph);
    this.mapNodePositions(graph);
    this.mapLabelOffsets(graph);
    this.mapPortLists(graph);
    this.applyEdgeStyles(graph);
    this.mapBoxes(graph);
    this.mapPortBounds(graph);
    this.mapInsets(graph);
  }

  private void mapInsets(Graph graph) {
    // Swaps width and height of minimum group node sizes for the horizontal orientations. The
    // original provider is reinstalled by a deferred action, and the replacement reads from it on
    // each lookup, so a key with no size still yields null.
    final ValueMap2 provider = graph.getDataMap().get(LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY);

    try {
      if (provider != null) {
        this.deferredActions.add((Runnable)() -> {
          graph.getDataMap().setProvider(SizeD.class, LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY, provider);
        });
        graph.getDataMap().register(SizeD.class, LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY, (key) -> {
          SizeD size = (SizeD)provider.get2(key);

          try {
            return size != null ? this.rotateInsets(size) : null;
          } catch (IllegalArgumentException e) {
            throw e;
          }
        }, (KeyValueSink)null);
      }

    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  private void mapBoxes(Graph graph) {
    // Same wrapping as mapInsets, applied to node margins, with each InsetsD passed through
    // rotateBoxForward.
    final ValueMap2 provider = graph.getDataMap().get(LayoutDefaults.NODE_MARGIN_KEY);

    try {
      if (provider != null) {
        this.deferredActions.add((Runnable)() -> {
          graph.getDataMap().setProvider(InsetsD.class, LayoutDefaults.NODE_MARGIN_KEY, provider);
        });
        graph.getDataMap().register(InsetsD.class, LayoutDefaults.NODE_MARGIN_KEY, (key) -> {
          InsetsD insets = (InsetsD)provider.get2(key);

          try {
            return insets != null ? this.rotateBoxForward(insets) : null;
          } catch (IllegalArgumentException e) {
            throw e;
          }
        }, (KeyValueSink)null);
      }

    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  private void mapPortBounds(Graph graph) {
    final ValueMap2 provider = graph.getDataMap().get(LayoutDefaults.GROUP_NODE_PADDING_KEY);

    try {
      // Group node padding is wrapped only when EdgePaths.isAcyclic reports true for the graph and
      // a provider exists; otherwise the provider stays untouched and no restore action is queued.
      if (EdgePaths.isAcyclic(graph) && provider != null) {
        this.deferredActions.add((Runnable)() -> {
          graph.getDataMap().setProvider(InsetsD.class, LayoutDefaults.GROUP_NODE_PADDING_KEY, provider);
        });
        graph.getDataMap().register(InsetsD.class, LayoutDefaults.GROUP_NODE_PADDING_KEY, (key) -> {
          InsetsD insets = (InsetsD)provider.get2(key);

          try {
            return insets != null ? this.rotateBoxBackward(insets) : null;
          } catch (IllegalArgumentException e) {
            throw e;
          }
        }, (KeyValueSink)null);
      }

    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  private void mapNodeCentersForward(Graph graph) {
    boolean debugMode = debug;

    for (Node node : graph.getNodes()) {
      // The center is read before the size swap, and setCenterLocation then places the swapped box
      // around the mapped center. Example, LEFT_TO_RIGHT without mirroring: a 40 by 20 box at
      // (0,0) has center (20,10); it becomes 20 by 40 with center (-10,20), so it is located at
      // (-20,0).
      Point point = node.getBounds().getCenter();

      try {
        if (this.getOrientation() == Orientation.LEFT_TO_RIGHT || this.getOrientation() == Orientation.RIGHT_TO_LEFT) {
          BoundsRect bounds = node.getBounds();
          bounds.setSize(bounds.getHeight(), bounds.getWidth());
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }

      Point rotated = this.rotatePointForward(point);
      node.getBounds().setCenterLocation(rotated.x, rotated.y);

      if (debugMode) {
        break;
      }
    }

  }

  protected void runDeferred(@Nonnull Graph graph) {
    boolean debugMode = debug;
    // Undoes applyLayoutSteps: nodes and edge geometry are mapped back first, child nodes next,
    // and only then are the replaced maps and providers reinstalled, in the order their steps
    // queued them.
    this.mapNodeCentersBackward(graph);
    this.mapEdgePaths(graph);
    this.applyPortSides(graph);
    Iterator<Runnable> actionIterator = this.deferredActions.iterator();

    while(actionIterator.hasNext()) {
      Runnable action = actionIterator.next();

      try {
        action.run();
        if (debugMode) {
          return;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }

    // Emptying the list after running keeps the next doLayout from replaying this run's restore
    // actions.
    this.deferredActions.clear();
  }

  private void mapNodeCentersBackward(Graph graph) {
    boolean debugMode = debug;

    // The same width and height swap as the forward pass undoes it for the horizontal
    // orientations, and the center is mapped with rotatePointBackward.
    for (Node node : graph.getNodes()) {
      Point point = node.getBounds().getCenter();

      try {
        if (this.getOrientation() == Orientation.LEFT_TO_RIGHT || this.getOrientation() == Orientation.RIGHT_TO_LEFT) {
          BoundsRect bounds = node.getBounds();
          bounds.setSize(bounds.getHeight(), bounds.getWidth());
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }

      Point rotated = this.rotatePointBackward(point);
      node.getBounds().setCenterLocation(rotated.x, rotated.y);

      if (debugMode) {
        break;
      }
    }

  }

  private void mapEdgePaths(Graph graph) {
    boolean debugMode = debug;

    for (Edge edge : graph.getEdges()) {
      // Offsets at both ends and each bend point go through rotatePointBackward, undoing the
      // forward mapping done by mapNodePositions.
      edge.setSourceOffset(this.rotatePointBackward(edge.getSourceOffset()));
      edge.setTargetOffset(this.rotatePointBackward(edge.getTargetOffset()));

      for (BendPoint bendP : edge.getBendPoints()) {
        bendP.setPoint(this.rotatePointBackward(bendP.getPoint()));
        if (debugMode) {
          break;
        }
      }

      if (debugMode) {
        return;
      }
    }

  }

  private void mapNodePositions(Graph graph) {
    boolean debugMode = debug;

    for (Edge edge : graph.getEdges()) {
      // Maps edge geometry forward: source and target offsets and every bend point go through
      // rotatePointForward; node bounds are handled separately by mapNodeCentersForward.
      edge.setSourceOffset(this.rotatePointForward(edge.getSourceOffset()));
      edge.setTargetOffset(this.rotatePointForward(edge.getTargetOffset()));

      for (BendPoint bendP : edge.getBendPoints()) {
        bendP.setPoint(this.rotatePointForward(bendP.getPoint()));
        if (debugMode) {
          break;
        }
      }

      if (debugMode) {
        return;
      }
    }

  }

  private @Nonnull Point transformPoint(@Nonnull Point point, boolean forward) {
    try {
      // True selects rotatePointForward and false selects rotatePointBackward; applyEdgeRouting
      // passes its reverse argument here unchanged, and that argument is true in the forward pass.
      if (forward) {
        return this.rotatePointForward(point);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    return this.rotatePointBackward(point);
  }

  // Maps a point from the requested orientation into the coordinate space of the core layout.
  @Nonnull
  final Point rotatePointForward(@Nonnull Point point) {
    // Mirrored branch: each of these four maps is its own inverse, which is why
    // rotatePointBackward uses the same formulas. Example with RIGHT_TO_LEFT: (2,7) becomes
    // (-7,-2), and applying the map again gives (2,7).
    if (this.hasPortFlag(this.getOrientation())) {
      switch (this.getOrientation()) {
        case TOP_TO_BOTTOM:
          return new Point(-point.x, point.y);
        case RIGHT_TO_LEFT:
          return new Point(-point.y, -point.x);
        case BOTTOM_TO_TOP:
          return new Point(point.x, -point.y);
        case LEFT_TO_RIGHT:
          return new Point(point.y, point.x);
        default:
          if (!debug) {
            return point;
          }
      }
    }

    // Plain quarter-turn rotations: TOP_TO_BOTTOM is the identity and BOTTOM_TO_TOP a half turn.
    // Example: RIGHT_TO_LEFT maps (2,7) to (7,-2).
    switch (this.getOrientation()) {
      case TOP_TO_BOTTOM:
        return point;
      case RIGHT_TO_LEFT:
        return new Point(point.y, -point.x);
      case BOTTOM_TO_TOP:
        return new Point(-point.x, -point.y);
      case LEFT_TO_RIGHT:
        return new Point(-point.y, point.x);
      default:
        return point;
    }
  }

  // Inverse of rotatePointForward.
  @Nonnull
  final Point rotatePointBackward(@Nonnull Point point) {
    if (this.hasPortFlag(this.getOrientation())) {
      switch (this.getOrientation()) {
        case TOP_TO_BOTTOM:
          return new Point(-point.x, point.y);
        case RIGHT_TO_LEFT:
          return new Point(-point.y, -point.x);
        case BOTTOM_TO_TOP:
          return new Point(point.x, -point.y);
        case LEFT_TO_RIGHT:
          return new Point(point.y, point.x);
        default:
          if (!debug) {
            return point;
          }
      }
    }

    // Example with RIGHT_TO_LEFT: (7,-2) maps to (2,7), recovering the point rotatePointForward
    // started from; LEFT_TO_RIGHT likewise turns (-7,2) back into (2,7).
    switch (this.getOrientation()) {
      case TOP_TO_BOTTOM:
        return point;
      case RIGHT_TO_LEFT:
        return new Point(-point.y, point.x);
      case BOTTOM_TO_TOP:
        return new Point(-point.x, -point.y);
      case LEFT_TO_RIGHT:
        return new Point(point.y, -point.x);
      default:
        return point;
    }
  }

  // Rotates the four geometric side bits via the lookup tables; the flow side bits are swapped only when mirrored.
  @Nonnull
  private PortSide rotateSideMask(@Nonnull PortSide side) {
    // The four geometric side bits select an entry of a 16-entry table, one entry per combination
    // of those bits. WITH_THE_FLOW and AGAINST_THE_FLOW are copied unchanged in every case, and
    // the in-flow side bits are either copied or remapped depending on the branch.
    int sideBits = PortSide.LEFT.or(PortSide.BOTTOM).or(PortSide.RIGHT).or(PortSide.TOP).getValue();
    int keptBits = PortSide.WITH_THE_FLOW.or(PortSide.AGAINST_THE_FLOW).getValue();
    int flowSideBits = PortSide.RIGHT_IN_FLOW.or(PortSide.LEFT_IN_FLOW).getValue();
    int nonRotatedBits = keptBits | flowSideBits;
    int[] table;
    int otherBits;
    // Mirrored orientations each have their own table, TOP_TO_BOTTOM included, and the in-flow
    // side bits are remapped through mirroredFlowSides.
    if (this.hasPortFlag(this.getOrientation())) {
      switch (this.getOrientation()) {
        case RIGHT_TO_LEFT:
          table = mirroredRightToLeftSides;
          break;
        case BOTTOM_TO_TOP:
          table = mirroredBottomToTopSides;
          break;
        case LEFT_TO_RIGHT:
          table = mirroredLeftToRightSides;
          break;
        default:
          table = mirroredTopToBottomSides;
          break;
      }

      int flowSideIndex = (side.getValue() & flowSideBits) >> 6;
      otherBits = side.getValue() & keptBits | mirroredFlowSides[flowSideIndex];
    } else {
      switch (this.getOrientation()) {
        case RIGHT_TO_LEFT:
          table = rightToLeftSides;
          break;
        case BOTTOM_TO_TOP:
          table = bottomToTopSides;
          break;
        case LEFT_TO_RIGHT:
          table = leftToRightSides;
          break;
        default:
          // Plain TOP_TO_BOTTOM leaves points unchanged, so the mask is returned as it is.
          return side;
      }

      otherBits = side.getValue() & nonRotatedBits;
    }

    // The table entry replaces only the geometric side bits and everything else comes from
    // otherBits, so a mask with no geometric side reads entry 0 and keeps only its other bits.
    return PortSide.fromValue(otherBits | table[side.getValue() & sideBits]);
  }

  private void applyPortSides(Graph graph) {
    // Backward pass for child nodes: passing false makes points go through rotatePointBackward and
    // makes moveNodeAndStyle restore the saved parameters.
    this.applyEdgeRouting(graph, false);
  }

  private void mapLabelOffsets(Graph graph) {
    boolean debugMode = debug;
    // The label lists under NODE_TYPE and EDGE_TYPE are both looked up per edge here; each
    // existing map is swapped for a fresh map of mapped copies, and a deferred action reinstalls
    // the original.
    ValueMap2 dict = graph.getDataMap().get(ElementList.NODE_TYPE);
    ValueMap2 edgeDict;
    transform: {
      if (dict != null) {
        this.deferredActions.add((Runnable)() -> {
          graph.getDataMap().setMap(ElementList.class, ElementList.NODE_TYPE, dict);
        });
        DefaultHashMap<Edge, ElementList> newDict = new DefaultHashMap<>(ElementList.class, (ElementList) null);
        // The new map is installed before it is filled; values are read from the captured
        // original, so replacing the graph entry does not change the source values.
        graph.getDataMap().setMap(ElementList.class, ElementList.NODE_TYPE, newDict);

        for (Edge edge : graph.getEdges()) {
          try {
            newDict.put(edge, this.transformLabel((ElementList)dict.get2(edge)));
            if (debugMode) {
              edgeDict = newDict;
              break transform;
            }
          } catch (IllegalArgumentException e) {
            throw e;
          }
        }
      }

      // EDGE_TYPE is read after NODE_TYPE has been replaced; the keys differ, so this still
      // returns the caller's map.
      edgeDict = graph.getDataMap().get(ElementList.EDGE_TYPE);
    }

    if (edgeDict != null) {
      final ValueMap2 originalEdgeDict = edgeDict;
      this.deferredActions.add((Runnable)() -> {
        graph.getDataMap().setMap(ElementList.class, ElementList.EDGE_TYPE, originalEdgeDict);
      });
      DefaultHashMap<Edge, ElementList> newDict = new DefaultHashMap<>(ElementList.class, (ElementList) null);
      graph.getDataMap().setMap(ElementList.class, ElementList.EDGE_TYPE, newDict);

      for (Edge edge : graph.getEdges()) {
        newDict.put(edge, this.transformLabel((ElementList)originalEdgeDict.get2(edge)));
        if (debugMode) {
          break;
        }
      }
    }

  }

  private ElementList transformLabel(ElementList list) {
    try {
      // A missing list stays null, so edges without one keep a null value; otherwise each entry is
      // mapped by transformPortPoint into a new list and the original list is left as it was.
      return list != null ? new ElementList(CollectionUtils.toList(CollectionUtils.mapList(list.entries, this::transformPortPoint))) : null;
    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  private LabelSet transformPortPoint(LabelSet labelSet) {
    try {
      // Plain TOP_TO_BOTTOM changes no sides, so the same label set object is returned.
      if (this.getOrientation() == Orientation.TOP_TO_BOTTOM && FlowDirection.NONE.equals(this.edgeLabelPosition.and(FlowDirection.TOP_TO_BOTTOM))) {
        return labelSet;
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    PortSide side = this.rotateSideMask(labelSet.getSides());
    // FIXED_OFFSET label sets carry a second side mask, which is mapped as well while the three
    // offsets are passed on as they are; every other mode only has its primary sides replaced
    // through withSides.
    if (labelSet.getOffsetMode() == LabelOffsetMode.FIXED_OFFSET) {
      return LabelSet.of(side, this.rotateSideMask(labelSet.getSecondarySides()), labelSet.getOffsetX(), labelSet.getOffsetY(), labelSet.getOffsetZ());
    } else {
      return labelSet.withSides(side);
    }
  }

  private void mapPortLists(Graph graph) {
    boolean debugMode = debug;
    // Node label values are replaced per node in the same way as the label lists, with the
    // original provider reinstalled by a deferred action.
    ValueMap2 dict = graph.getDataMap().get(NodeLabelValue.NODE_LABELS);
    if (dict != null) {
      this.deferredActions.add((Runnable)() -> {
        graph.getDataMap().setProvider(NodeLabelValue.class, NodeLabelValue.NODE_LABELS, dict);
      });
      DefaultHashMap<Node, NodeLabelValue> newDict = new DefaultHashMap<>(NodeLabelValue.class, (NodeLabelValue) null);
      graph.getDataMap().setProvider(NodeLabelValue.class, NodeLabelValue.NODE_LABELS, newDict);

      for (Node node : graph.getNodes()) {
        newDict.put(node, this.transformPorts((NodeLabelValue)dict.get2(node)));
        if (debugMode) {
          break;
        }
      }

    }
  }

  private NodeLabelValue transformPorts(NodeLabelValue value) {
    boolean debugMode = debug;

    try {
      // A node with no value keeps null in the new map instead of an empty NodeLabelValue.
      if (value == null) {
        return null;
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    NodeLabelValue result = new NodeLabelValue();

    for (LabelSet labelSet : value.getLabelSets()) {
      try {
        if (debugMode) {
          return result;
        }

        result.add(this.transformPortPoint(labelSet));
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }

    return result;
  }

  private void applyEdgeStyles(Graph graph) {
    // Forward pass for child nodes: true is the flag that transformPoint reads as forward, and it
    // makes moveNodeAndStyle install the mirrored parameters.
    this.applyEdgeRouting(graph, true);
  }

  private void applyEdgeRouting(Graph graph, boolean reverse) {
    try {
      // Child nodes stored per node are always moved, but those stored per edge only when the
      // consider mode is CONSIDER. Both passes read the mode, so it must stay the same between the
      // forward and backward steps for bend nodes to return to their place.
      this.applyNodeBounds(graph, reverse);
      if (this.getConsiderMode() == ConsiderPolicy2.CONSIDER) {
        this.applyEdgeBends(graph, reverse);
      }

    } catch (IllegalArgumentException e) {
      throw e;
    }
  }

  private void applyEdgeBends(Graph graph, boolean reverse) {
    boolean debugMode = debug;
    // Each edge may map to an array of child nodes; a null or empty array is skipped.
    ValueMap2 edgeBends = graph.getDataMap().get(EdgeStyleKeys.EDGE_BENDS);
    if (edgeBends != null) {
      for (Edge edge : graph.getEdges()) {
        ChildNode[] bendNodes = (ChildNode[])edgeBends.get2(edge);

        try {
          if (bendNodes != null && bendNodes.length > 0) {
            for (int i = 0; i < bendNodes.length; ++i) {
              this.moveNodeAndStyle(bendNodes[i], reverse);
              if (debugMode) {
                break;
              }
            }
          }
        } catch (IllegalArgumentException e) {
          throw e;
        }

        if (debugMode) {
          return;
        }
      }

    }
  }

  private void applyNodeBounds(Graph graph, boolean reverse) {
    boolean debugMode = debug;
    // Child nodes are looked up per node under NODE_CHILD_NODES; only their positions change here,
    // never their parameters.
    ValueMap2 childNodes = graph.getDataMap().get(EdgeStyleKeys.NODE_CHILD_NODES);
    if (childNodes != null) {
      for (Node node : graph.getNodes()) {
        ChildNode[] children = (ChildNode[])childNodes.get2(node);

        try {
          if (children != null && children.length > 0) {
            for (int i = 0; i < children.length; ++i) {
              this.moveNode(children[i], reverse);
              if (debugMode) {
                break;
              }
            }
          }
        } catch (IllegalArgumentException e) {
          throw e;
        }

        if (debugMode) {
          return;
        }
      }

    }
  }

  private void moveNode(ChildNode childNode, boolean reverse) {
    // The box center and the separate center point are mapped independently, then the box is
    // placed around its mapped center; width and height are not swapped. Example, plain
    // BOTTOM_TO_TOP forward: a 10 by 6 box at (4,2) has center (9,5), which maps to (-9,-5), so
    // the box moves to (-14,-8).
    Point position = this.transformPoint(new Point(childNode.getX() + childNode.getWidth() / 2.0, childNode.getY() + childNode.getHeight() / 2.0), reverse);
    Point relPos = this.transformPoint(new Point(childNode.getCenterPoint().getX(), childNode.getCenterPoint().getY()), reverse);
    Geometry.setCenterPosition(childNode.getCenterPoint(), relPos.x, relPos.y);
    childNode.setLocation(position.x - childNode.getWidth() / 2.0, position.y - childNode.getHeight() / 2.0);
  }

  private void moveNodeAndStyle(ChildNode childNode, boolean reverse) {
    Point position = this.transformPoint(new Point(childNode.getX() + childNode.getWidth() / 2.0, childNode.getY() + childNode.getHeight() / 2.0), reverse);
    Point relPos = this.transformPoint(new Point(childNode.getCenterPoint().getX(), childNode.getCenterPoint().getY()), reverse);
    Geometry.setCenterPosition(childNode.getCenterPoint(), relPos.x, relPos.y);
    childNode.setLocation(position.x - childNode.getWidth() / 2.0, position.y - childNode.getHeight() / 2.0);
    // Only mirrored orientations change parameters; under the plain rotations the node side is
    // left alone.
    if (this.hasPortFlag(this.getOrientation())) {
      if (reverse) {
        LabelParameters style = childNode.getParameters();
        // Starts from ANYWHERE and adds each allowed placement, left and right swapped by the
        // mirroring; when the result already equals the current node side, the parameters stay as
        // they are.
        NodeSide portSide = NodeSide.ANYWHERE;
        if (style.isOnEdgeAllowed()) {
          portSide = BitFlags.unionOf(portSide, NodeSide.ON_EDGE);
        }

        if (style.isRightOfEdgeAllowed()) {
          portSide = BitFlags.unionOf(portSide, NodeSide.LEFT_OF_EDGE);
        }

        if (style.isLeftOfEdgeAllowed()) {
          portSide = BitFlags.unionOf(portSide, NodeSide.RIGHT_OF_EDGE);
        }

        if (!style.getNodeSide().equals(portSide)) {
          // The original is recorded before it is replaced so that the backward pass, which
          // reaches this method with reverse false, can put it back.
          this.originalStyles.put(childNode, style);
          // A copy is made once per distinct original parameters object and reused from styleCache
          // afterwards.
          LabelParameters newStyle = this.styleCache.get2(style);
          if (newStyle == null) {
            newStyle = new LabelParameters(style);
            newStyle.setNodeSide(portSide);
            this.styleCache.put2(style, newStyle);
          }

          childNode.setParameters(newStyle);
        }

        if (!debug) {
          return;
        }
      }

      // Backward pass: child nodes whose side was never changed have no entry and keep their
      // current parameters.
      LabelParameters originalStyle = this.originalStyles.get(childNode);

      try {
        if (originalStyle != null) {
          childNode.setParameters(originalStyle);
        }

      } catch (IllegalArgumentException e) {
        throw e;
      }
    }
  }

  private @Nonnull InsetsD rotateBoxBackward(@Nonnull InsetsD insets) {
    try {
      // Each case only reorders the four inset values across the sides. The mirrored and the plain
      // cases use the same orders as rotateBoxForward, so padding is mapped the same way as
      // margins.
      if (this.hasPortFlag(this.getOrientation())) {
        switch (this.getOrientation()) {
          case LEFT_TO_RIGHT:
            return InsetsD.ofSides(insets.top, insets.left, insets.bottom, insets.right);
          case RIGHT_TO_LEFT:
            return InsetsD.ofSides(insets.bottom, insets.right, insets.top, insets.left);
          case BOTTOM_TO_TOP:
            return InsetsD.ofSides(insets.left, insets.bottom, insets.right, insets.top);
        }

        return InsetsD.ofSides(insets.right, insets.top, insets.left, insets.bottom);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    // Plain TOP_TO_BOTTOM returns the same insets object.
    switch (this.getOrientation()) {
      case LEFT_TO_RIGHT:
        return InsetsD.ofSides(insets.bottom, insets.left, insets.top, insets.right);
      case RIGHT_TO_LEFT:
        return InsetsD.ofSides(insets.top, insets.right, insets.bottom, insets.left);
      case BOTTOM_TO_TOP:
        return InsetsD.ofSides(insets.right, insets.bottom, insets.left, insets.top);
      default:
        return insets;
    }
  }

  private @Nonnull InsetsD rotateBoxForward(@Nonnull InsetsD insets) {
    try {
      // Used for node margins through mapBoxes; mirrored orientations use one set of reorderings
      // and the plain ones another, and plain TOP_TO_BOTTOM returns the argument unchanged.
      if (this.hasPortFlag(this.getOrientation())) {
        switch (this.getOrientation()) {
          case LEFT_TO_RIGHT:
            return InsetsD.ofSides(insets.top, insets.left, insets.bottom, insets.right);
          case RIGHT_TO_LEFT:
            return InsetsD.ofSides(insets.bottom, insets.right, insets.top, insets.left);
          case BOTTOM_TO_TOP:
            return InsetsD.ofSides(insets.left, insets.bottom, insets.right, insets.top);
        }

        return InsetsD.ofSides(insets.right, insets.top, insets.left, insets.bottom);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    switch (this.getOrientation()) {
      case LEFT_TO_RIGHT:
        return InsetsD.ofSides(insets.bottom, insets.left, insets.top, insets.right);
      case RIGHT_TO_LEFT:
        return InsetsD.ofSides(insets.top, insets.right, insets.bottom, insets.left);
      case BOTTOM_TO_TOP:
        return InsetsD.ofSides(insets.right, insets.bottom, insets.left, insets.top);
      default:
        return insets;
    }
  }

  private @Nonnull SizeD rotateInsets(@Nonnull SizeD size) {
    try {
      // Horizontal orientations exchange the two dimensions, so 100 by 30 becomes 30 by 100; every
      // other orientation gets a new SizeD with the same values, whether mirrored or not.
      switch (this.getOrientation()) {
        case LEFT_TO_RIGHT:
        case RIGHT_TO_LEFT:
          return new SizeD(size.height, size.width);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    }

    return new SizeD(size.width, size.height);
  }

  static {
    // The key is shared with LayoutDataKeys.partitionOrientation, so anything reading that key
    // during doLayout gets the running OrientedLayouter.
    layoutKey = LayoutDataKeys.partitionOrientation;
  }
}
