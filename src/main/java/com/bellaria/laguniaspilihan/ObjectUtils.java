/*
 * Equality that treats two nulls as equal and avoids null dereference.
 */
package com.bellaria.laguniaspilihan;

public class ObjectUtils {
    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
