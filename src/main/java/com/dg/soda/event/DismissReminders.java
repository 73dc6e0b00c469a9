package com.dg.soda.event;

/**
 * Event fired to dismiss reminder notifications and, if requested, cancel the alarm.
 */
public class DismissReminders extends AbstractBusEvent {
    public final int[] notificationsToDismiss;
    public final boolean cancelAlarm;

    public DismissReminders(final int[] notificationsToDismiss, final boolean cancelAlarm) {
        this.notificationsToDismiss = notificationsToDismiss;
        this.cancelAlarm = cancelAlarm;
    }
}
