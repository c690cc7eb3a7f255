/*
 * Declares an annotation, kept at runtime, for types, methods and fields; it carries a label, a
 * key, a size mode and class references. Because of @Inherited, a class annotation also applies to
 * its subclasses.
 */
package com.syvoto.ylafc.property;

import com.syvoto.ylafc.util.ElementFlags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nullable;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@ElementFlags(exclude = false)
public @interface Property {
    @Nullable
    @ElementFlags(exclude = false, applyToMembers = true)
    String label() default "";

    @ElementFlags(exclude = false, applyToMembers = true)
    SizeMode mode() default SizeMode.AUTO;

    @ElementFlags(exclude = false, applyToMembers = true)
    String key() default "";

    // type and fallback default to Object.class, and excludes defaults to an array holding only
    // Object.class rather than an empty array.
    @ElementFlags(exclude = false, applyToMembers = true)
    Class type() default java.lang.Object.class;

    @ElementFlags(exclude = false, applyToMembers = true)
    Class fallback() default java.lang.Object.class;

    @ElementFlags(exclude = false, applyToMembers = true)
    Class[] excludes() default {java.lang.Object.class};
}
