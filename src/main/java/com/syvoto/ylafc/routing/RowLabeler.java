package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.util.NodeList;

/**
 * A node labeler that puts the labels of a node in rows; the rows are handed to the edge label
 * helper so that edge labels keep clear of them.
 */
interface RowLabeler extends NodeLabeler {
  /** The rows of labels, each a list of the labels in it. */
  NodeList getRows();
}
