/*
 * Reminder kinds where the custom variants use negative codes and Predefined uses 0; lookups work
 * either by code or by declaration position.
 */
package com.dg.soda.model.enums;

public enum ReminderTypeEnum implements BaseEnum {

    Geofence(-4),
    CustomTime(-1),
    CustomDateTime(-2),
    CustomReminder(-3),
    Predefined(0);

    ReminderTypeEnum(int value) {
        this._reminderTypeValue = value;
    }

    @Override
    public int value() {
        return _reminderTypeValue;
    }

    /**
     * Unknown codes, including positive ones like 3, map to Predefined.
     */
    public static ReminderTypeEnum valueOf(int value) {
        ReminderTypeEnum res = ReminderTypeEnum.Predefined;
        for (ReminderTypeEnum rt : ReminderTypeEnum.values()) {
            if (rt.value() == value) {
                res = rt;
                break;
            }
        }

        return res;
    }

    /**
     * Position is the declaration index: 0 is Geofence, 1 CustomTime, 2 CustomDateTime and 3
     * CustomReminder, while 4 and above return Predefined.
     */
    public static ReminderTypeEnum valueOfPosition(int position) {
        if (position >= Predefined.ordinal()) {
            return Predefined;
        }

        return ReminderTypeEnum.values()[position];
    }

    private int _reminderTypeValue;
}
