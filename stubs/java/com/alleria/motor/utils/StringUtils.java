/* Stand-in for the platform that loaded this module: only the members the module calls. */
package com.alleria.motor.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }
}
