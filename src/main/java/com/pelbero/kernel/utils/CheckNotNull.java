/*
 * Static helper reporting whether a given reference is null.
 */
package com.pelbero.kernel.utils;

public class CheckNotNull {
    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
