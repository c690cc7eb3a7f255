package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.graph.Node;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of an agglomerative hierarchical clustering: a binary tree whose leaves are the nodes
 * of the graph and whose inner clusters record the two clusters merged and their dissimilarity.
 */
public final class Dendrogram {

  /** A cluster of the dendrogram: a leaf for one node, or the merge of two clusters. */
  public static final class Cluster {
    private final Node node;
    private final Cluster first;
    private final Cluster second;
    private final double dissimilarity;
    private final int size;

    /** A leaf for the given node. */
    public Cluster(@Nonnull Node node) {
      this.node = node;
      this.first = null;
      this.second = null;
      this.dissimilarity = 0;
      this.size = 1;
    }

    /** The merge of two clusters at the given dissimilarity. */
    public Cluster(@Nonnull Cluster first, @Nonnull Cluster second, double dissimilarity) {
      this.node = null;
      this.first = first;
      this.second = second;
      this.dissimilarity = dissimilarity;
      this.size = first.size + second.size;
    }

    /** The node of a leaf; null for a merged cluster. */
    @Nullable
    public Node getNode() {
      return node;
    }

    public boolean isLeaf() {
      return node != null;
    }

    /** The first of the two merged clusters; null for a leaf. */
    @Nullable
    public Cluster getFirst() {
      return first;
    }

    /** The second of the two merged clusters; null for a leaf. */
    @Nullable
    public Cluster getSecond() {
      return second;
    }

    /** The dissimilarity at which the two clusters were merged; 0 for a leaf. */
    public double getDissimilarity() {
      return dissimilarity;
    }

    /** The number of nodes in the cluster. */
    public int getSize() {
      return size;
    }
  }

  private final Cluster root;

  public Dendrogram(@Nonnull Cluster root) {
    this.root = root;
  }

  /** The cluster that holds all nodes. */
  @Nonnull
  public Cluster getRoot() {
    return root;
  }

  /** Same as {@link #getRoot()}. */
  @Nonnull
  public Cluster root() {
    return getRoot();
  }

  /** The two clusters merged into the given one; empty for a leaf. */
  @Nonnull
  public List<Cluster> children(@Nonnull Cluster cluster) {
    return cluster.isLeaf() ? Collections.emptyList() : Arrays.asList(cluster.getFirst(), cluster.getSecond());
  }

  /** The graph node of a leaf; null for a merged cluster. */
  @Nullable
  public Node originalNode(@Nonnull Cluster cluster) {
    return cluster.getNode();
  }
}
