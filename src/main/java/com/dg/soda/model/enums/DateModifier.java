/*
 * Date modifier codes DueBy 0 and Floating 4, with two lookups that differ only in how unknown
 * codes are handled.
 */
package com.dg.soda.model.enums;

public enum DateModifier implements BaseEnum {

    DueBy(0),
    Floating(4);

    private DateModifier(int type) {
        this.mValue = type;
    }

    @Override
    public int value() {
        return this.mValue;
    }

    /**
     * Unknown codes such as 1 fall back to DueBy.
     */
    public static DateModifier getTaskType(int value) {
        DateModifier res = DateModifier.DueBy;
        for (DateModifier tt : DateModifier.values()) {
            if (tt.value() == value) {
                res = tt;
                break;
            }
        }

        return res;
    }

    /**
     * Returns null instead of a default when no constant has the code, for example 2.
     */
    public static DateModifier valueOf(int value) {
        for (DateModifier e : values()) {
            if (e.value() == value) {
                return e;
            }
        }

        return null;
    }

    private int mValue;
}
