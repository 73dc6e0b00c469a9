/*
 * Maps each predefined reminder to its minute count and back, where valueOf(int) turns a stored
 * count into its constant.
 */
package com.dg.soda.model.enums;

/**
 * Predefined reminders: the value is the number of minutes before the date the reminder is based on.
 */
public enum ReminderEnum implements BaseEnum {

    OnTime(0),
    OneMinute(1),
    FiveMinutes(5),
    TenMinutes(10),
    QuarterHour(15),
    HalfHour(30),
    ThreeQuarterHour(45),
    Hour(60),
    HourAndAHalf(90),
    TwoHours(2 * 60),
    ThreeHours(3 * 60),
    FourHours(4 * 60),
    SixHours(6 * 60),
    EightHours(8 * 60),
    TenHours(10 * 60),
    TwelveHours(12 * 60),
    EighteenHours(18 * 60),
    Day(24 * 60),
    TwoDays(2 * 24 * 60),
    ThreeDays(3 * 24 * 60),
    FourDays(4 * 24 * 60),
    FiveDays(5 * 24 * 60),
    SixDays(6 * 24 * 60),
    SevenDays(7 * 24 * 60),
    FourteenDays(14 * 24 * 60),
    ThirtyDays(30 * 24 * 60);

    ReminderEnum(int value) {
        this._reminderValue = value;
    }

    @Override
    public int value() {
        return _reminderValue;
    }

    /**
     * Scans the constants in declaration order for an exact minute match and falls back to OnTime
     * when none has it: 120 gives TwoHours, while 20 gives OnTime, the same as 0.
     */
    public static ReminderEnum valueOf(int value) {
        ReminderEnum res = ReminderEnum.OnTime;
        for (ReminderEnum r : ReminderEnum.values()) {
            if (r.value() == value) {
                res = r;
                break;
            }
        }

        return res;
    }

    /**
     * Set only by the constructor.
     */
    private int _reminderValue;
}
