package com.syvoto.ylafc.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for API elements, retained in the class files only.
 */
@Retention(RetentionPolicy.CLASS)
@Target({
        // Can be placed on packages, constructors, fields, methods and types. CLASS retention
        // keeps it out of runtime reflection.
        ElementType.PACKAGE,
        ElementType.CONSTRUCTOR, ElementType.FIELD,
        ElementType.METHOD, ElementType.TYPE})
public @interface ApiMarker {

}
