/*
 * Priority levels ordered by code, from Top 3 down to Negative -1.
 */
package com.dg.soda.model.enums;

public enum Priority implements BaseEnum {
    Top(3),
    High(2),
    Medium(1),
    Low(0),
    Negative(-1);

    @Override
    public int value() {
        return _value;
    }

    Priority(int _value) {
        this._value = _value;
    }

    /**
     * Returns null for any code outside -1 to 3, for example 4.
     */
    public static Priority valueOf(int value) {
        for (Priority e : values()) {
            if (e.value() == value) {
                return e;
            }
        }

        return null;
    }

    private int _value;
}
