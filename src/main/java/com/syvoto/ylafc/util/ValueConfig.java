package com.syvoto.ylafc.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks which of the (up to three) type values of an annotated collection type are fixed by
 * the implementation (false) and which are supplied by the user (true).
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ValueConfig {
  boolean first() default true;

  boolean second() default true;

  boolean third() default true;
}
