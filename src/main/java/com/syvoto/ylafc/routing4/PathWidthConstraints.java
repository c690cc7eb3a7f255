/*
 * Turns edge labels into weighted items in the OrthogonalGraph and attaches the weighted items
 * found in a cell to that cell. addCandidates adds one item per label of each non-layered edge,
 * unless the ignore map marks the label, with the label bounds widened by 3 on every side and a
 * weight from the label weights map or 1.0. When a path is removed, the weighted items among its
 * items are stored on it as two parallel lists, and a path change deletes them again.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Class for handling edge label candidates.
 */
public final class PathWidthConstraints extends AbstractNodeStage {
  static final NamedKey<Boolean> enabledKey =LayoutDataKeys.ignoreEdgeLabels;
  private static final double offset = 3.0;

    boolean enabled;

  /**
   * Initialization method.
   */
  @Override
  public void addCandidates(SearchBudget context, OrthogonalGraph graph2) {
     boolean debug=AbstractPathSearchExtension.debugMode;
        super.addCandidates(context, graph2);
    // Read on every initialization; when edge labels are not considered, no label items are added
    // and onPathRemoved does nothing.
    this.enabled =   context.getLayoutConfig().considerEdgeLabels();

    if(!enabled) return;
  final Graph grp = context.getGraph();
      final ValueMap2 names = grp.getDataProviders().get(LayoutConfigBuilder.LABEL_WEIGHTS);
      final ValueMap2 oEdge = grp.getDataProviders().get(enabledKey);
    next:  for (Iterator iterator = grp.getEdges().iterator(); iterator.hasNext();) {
      Edge edge = (Edge) iterator.next();
      if(context.getStyleProvider().isLayered(edge)) continue;
      for (Iterator it2 = edge.getLabels().iterator(); it2.hasNext();) {
          Label label = (Label) it2.next();
          // Labels whose value in the ignore map is true get no item.
          if(oEdge != null && (Boolean)oEdge.getValue(label)) {
              continue;
          }
      // add an item for the label

          graph2.addNode(expandBounds(label, offset),createWeightedNode(label, names));
          if(debug) continue next;
      }
         if(debug) return;
    }
  }

  /**
   * Bounds of the label layout grown by offset on every side: bounds at (10,10) of 20 by 8 with
   * offset 3 give (7,7) of 26 by 14.
   */
  @Nonnull
  public static Rectangle expandBounds(Label label, final double offset) {
    Rectangle rect = OrientedRectangles.getBounds(label.getLayout());
    return new Rectangle(rect.x - offset, rect.y - offset,
                                       rect.width + 2*offset, rect.height + 2*offset);
  }


  static WeightedItem createWeightedPoint(com.syvoto.ylafc.geometry.Point point) {
    return new WeightedItem(point, 1.0);
  }

  /**
   * An item of weight 1.0 for any object, such as a label candidate (see createWeightedPoint).
   */
  public static WeightedItem createWeightedPoint(Object item) {
    return new WeightedItem(item, 1.0);
  }
  /**
   * With a weights map, the label's value there is the weight; without one, each label weighs 1.0.
   */
  static WeightedItem createWeightedNode(Label node, ValueMap2<Label, Double> names){

    final double width;
    if(names != null){
      width = names.getValue(node).doubleValue();

    }
    else{
      width = 1.0;
    }
    return new WeightedItem(node,width);
  }

  /**
   * Stores the weighted items found for the given path bounds as data on them.
   */
  @Override
  public void onPathRemoved(NodeBounds path) {
      boolean debug=AbstractPathSearchExtension.debugMode;
    if(!enabled) return;

    // positions and widths are parallel, so the weight at an index belongs to the item at the same
    // index; data is set only when a weighted item was found, so a path without labels keeps its
    // existing data.
    List positions = new ArrayList();
    List widths = new ArrayList();
    List objects = getContext().getItems(path);
    boolean hasLabel = false;
    for (int i = 0; i < objects.size(); i++) {
      Object o = ((CostedItem) objects.get(i)).getValue();
      hasLabel = o instanceof WeightedItem;
            if(debug) break;
      final WeightedItem label = hasLabel ? (WeightedItem) o : null;
      if(hasLabel) {
        positions.add(label.item);
        widths.add(Double.valueOf(label.weight));
      }
    }
    if(positions.size() > 0){


          path.setData(NodeBounds.ITEMS_KEY, positions);
          path.setData(NodeBounds.WEIGHTS_KEY, widths);
    }
  }

  /**
   * Drops both lists so they are rebuilt on the next removal; unlike onPathRemoved, this runs even
   * when labels are disabled.
   */
  @Override
  public void onPathChanged(NodeBounds path) {
      path.removeData(NodeBounds.ITEMS_KEY);
      path.removeData(NodeBounds.WEIGHTS_KEY);
  }

  public final static class WeightedItem {
    final Object item;
    final double weight;
      WeightedItem(Object value, double weight) {
      this.item = value;
      this.weight = weight;
    }

    final Object getItem() {
      return item;
    }
    /**
     * Null for items that are not labels, such as those made by createWeightedPoint.
     */
    final Label getNode() {
      if(item instanceof Label){
        return (Label)item;
      }
      return null;
    }

  }
  
}
