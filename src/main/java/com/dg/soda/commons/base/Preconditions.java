/*
 * Argument and state checks that throw IllegalArgumentException or IllegalStateException when the
 * expression is false. The message object becomes text through String.valueOf, so a null message
 * reads "null".
 */
package com.dg.soda.commons.base;

public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }
}
