package com.syvoto.ylafc.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Flags that can be attached to types, fields, methods and annotation types.
 */
@Target({ElementType.TYPE,ElementType.FIELD,ElementType.METHOD,ElementType.ANNOTATION_TYPE})
public @interface ElementFlags {
  // By default an element is not hidden, is enabled and is not optional.
  boolean hidden() default false;

  boolean enabled() default true;

  boolean optional() default false;

  // Markers set on value types and their fields; nothing reads them at run time.
  boolean exposed() default true;

  boolean derived() default false;

  boolean cached() default false;

  boolean exclude() default false;

  boolean applyToMembers() default true;

  boolean stripAfterObfuscation() default true;

  boolean immutable() default false;

  boolean mutable() default true;

  boolean nullable() default true;
}
