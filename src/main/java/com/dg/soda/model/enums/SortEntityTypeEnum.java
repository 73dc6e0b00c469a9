/*
 * Entity kinds Task 1, Notebook 2 and Note 3 used as integer codes, with a lookup that never
 * returns null.
 */
package com.dg.soda.model.enums;

public enum SortEntityTypeEnum implements BaseEnum {

    Task(1),
    Notebook(2),
    Note(3);

    SortEntityTypeEnum(int value) {
        this.mValue = value;
    }

    @Override
    public int value() {
        return mValue;
    }

    /**
     * Falls back to Task for unknown codes, including 0.
     */
    public static SortEntityTypeEnum valueOf(int value) {
        SortEntityTypeEnum res = SortEntityTypeEnum.Task;
        for (SortEntityTypeEnum b : SortEntityTypeEnum.values()) {
            if (b.value() == value) {
                res = b;
                break;
            }
        }

        return res;
    }

    private int mValue;
}
