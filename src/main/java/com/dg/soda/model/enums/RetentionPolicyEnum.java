/*
 * Retention policy codes, AppDefaults -1 and PreventFromPurge 0, convertible from stored integers.
 */
package com.dg.soda.model.enums;

public enum RetentionPolicyEnum implements BaseEnum {
    AppDefaults(-1),
    PreventFromPurge(0);

    @Override
    public int value() {
        return mValue;
    }

    RetentionPolicyEnum(int value) {
        this.mValue = value;
    }

    /**
     * Unlike the other lookups here, an unknown code such as 1 throws IllegalArgumentException
     * rather than returning a default.
     */
    public static RetentionPolicyEnum valueOf(int value) {
        for (RetentionPolicyEnum e : RetentionPolicyEnum.values()) {
            if (e.value() == value) {
                return e;
            }
        }

        throw new IllegalArgumentException("Value:" + value);
    }


    private int mValue;

}
