// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.util;

import com.activeandroid.Model;

public final class ReflectionUtils {
    private ReflectionUtils() {}

    public static boolean isModel(Class<?> type) {
        return isSubclassOf(type, Model.class) && !type.equals(Model.class);
    }

    public static boolean isSubclassOf(Class<?> type, Class<?> superClass) {
        return type != null && superClass.isAssignableFrom(type);
    }
}
