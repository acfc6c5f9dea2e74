// Stand-in for the ActiveAndroid library (not served by any registry), written from the app's calls.
package com.activeandroid.util;

import com.activeandroid.Model;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * True for Model and its subclasses, whose values are stored by id.
     */
    public static boolean isModel(Class<?> type) {
        return isSubclassOf(type, Model.class);
    }

    /**
     * True when superType is type itself or one of its superclasses (interfaces are not checked).
     */
    public static boolean isSubclassOf(Class<?> type, Class<?> superType) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.equals(superType)) {
                return true;
            }
        }
        return false;
    }
}
