package com.dg.soda.model;

/**
 * A holder for a value that a callee can change, e.g. a flag to be reported back to the caller.
 */
public class MutablePrimitive<T> {
    private T value;

    public MutablePrimitive(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
