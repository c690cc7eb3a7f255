package com.syvoto.ylafc.layout;

/**
 * The geometric operation a {@link GraphTransformer} applies.
 */
public enum TransformOperation {
  /** Rotation about the origin by the transformer's rotation angle. */
  ROTATE
}
