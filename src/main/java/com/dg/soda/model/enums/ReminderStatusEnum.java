/*
 * Reminder states stored as codes 0 to 5, from Active through MissingDate, with a lookup from
 * stored codes.
 */
package com.dg.soda.model.enums;

public enum ReminderStatusEnum implements BaseEnum {

    Active(0),
    Snoozed(1),
    Fired(2),
    FiredReload(3),
    Dismissed(4),
    MissingDate(5);

    ReminderStatusEnum(int value) {
        this._reminderStatusValue = value;
    }

    @Override
    public int value() {
        return _reminderStatusValue;
    }

    /**
     * Codes outside 0 to 5 map to Active, so a stored -1 or 6 reads as an active reminder.
     */
    public static ReminderStatusEnum valueOf(int value) {
        ReminderStatusEnum res = ReminderStatusEnum.Active;
        for (ReminderStatusEnum rst : ReminderStatusEnum.values()) {
            if (rst.value() == value) {
                res = rst;
                break;
            }
        }

        return res;
    }

    private int _reminderStatusValue;
}
