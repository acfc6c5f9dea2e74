// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model class and names its table. The id column is an INTEGER PRIMARY KEY AUTOINCREMENT
 * named by id. Not inherited: each stored class carries its own annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    String name();

    String id() default "Id";
}
