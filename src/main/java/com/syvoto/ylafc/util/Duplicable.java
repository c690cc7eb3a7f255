package com.syvoto.ylafc.util;

/**
 * Marks an object as duplicable via {@link Object#clone()}.
 */
@Deprecated
@ApiMarker
public interface Duplicable extends Cloneable {
}
