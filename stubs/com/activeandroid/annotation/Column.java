// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field as a column. The SQL type follows the Java field type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * SQLite conflict resolutions, used as written in "UNIQUE ON CONFLICT ...".
     */
    enum ConflictAction {
        ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
    }

    /**
     * ActiveAndroid gives name a default of the empty string and then uses the field name; here
     * every column must name itself.
     */
    String name();

    boolean unique() default false;

    /**
     * Only used when unique is true.
     */
    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    boolean index() default false;
}
