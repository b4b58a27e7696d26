// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a field onto a column; an empty name means the field's own name, length -1 means none. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";

    int length() default -1;

    boolean notNull() default false;

    boolean unique() default false;
}
