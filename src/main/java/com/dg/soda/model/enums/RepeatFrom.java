/*
 * Two repeat-from options coded 0 and 1, with a lookup from stored codes.
 */
package com.dg.soda.model.enums;

public enum RepeatFrom implements BaseEnum {

    repeat_from_due(0),
    repeat_from_completion(1);

    @Override
    public int value() {
        return mValue;
    }

    RepeatFrom(int value) {
        this.mValue = value;
    }

    /**
     * Any code other than 1 returns repeat_from_due, for example 2 or -1.
     */
    public static RepeatFrom valueOf(int value) {
        RepeatFrom res = RepeatFrom.repeat_from_due;
        for (RepeatFrom rt : RepeatFrom.values()) {
            if (rt.value() == value) {
                res = rt;
                break;
            }
        }

        return res;
    }


    private int mValue;
}
