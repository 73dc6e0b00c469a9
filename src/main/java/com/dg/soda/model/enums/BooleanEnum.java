/*
 * Two-constant enum that stores True as 1 and False as 0.
 */
package com.dg.soda.model.enums;

public enum BooleanEnum implements BaseEnum {

    True(1),
    False(0);

    @Override
    public int value() {
        return mValue;
    }

    BooleanEnum(int value) {
        this.mValue = value;
    }

    /**
     * Any code other than 1, such as 0, 2 or -1, yields False.
     */
    public static BooleanEnum valueOf(int value) {
        BooleanEnum res = BooleanEnum.False;
        for (BooleanEnum be : BooleanEnum.values()) {
            if (be.value() == value) {
                res = be;
                break;
            }
        }

        return res;

    }

    private int mValue;
}
