/*
 * Null-tolerant equality and a varargs hash: equal(null, null) is true, and hashCode combines the
 * arguments in order through Arrays.hashCode.
 */
package com.dg.soda.commons.base;

import java.util.Arrays;

public final class Objects {

    private Objects() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hashCode(Object... objects) {
        return Arrays.hashCode(objects);
    }
}
